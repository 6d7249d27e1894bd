package com.valvanix.scandroid.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a book lookup response. Only fields marked with Expose are mapped when Gson is set
 * to exclude fields without that annotation.
 */
public class GABookItems {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("items")
    public List<Item> items = new ArrayList<>();

    @Override
    public String toString() {
        return "GABookItems{items=" + items +
                '}';
    }

    /**
     * This is a non-static inner class, so every instance holds a reference to an enclosing
     * GABookItems.
     */
    public class Item {
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("volumeInfo")
        public VolumeInfo volumeInfo;

        @Override
        public String toString() {
            return "Item{volumeInfo=" + volumeInfo +
                    '}';
        }
    }

    /**
     * Any field is null when the response omits it. pageCount and averageRating are boxed, so a
     * missing value stays null instead of becoming 0.
     */
    public class VolumeInfo {
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("title")
        public String title;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("subtitle")
        public String subtitle;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("authors")
        public List<String> authors;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("publisher")
        public String publisher;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("publishedDate")
        public String publishedDate;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("pageCount")
        public Integer pageCount;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("categories")
        public List<String> categories;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("averageRating")
        public Double averageRating;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("imageLinks")
        public ImageLinks imageLinks;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("infoLink")
        public String infoLink;

        @Override
        public String toString() {
            return "VolumeInfo{title='" + title + '\'' +
                    ", subtitle='" + subtitle + '\'' +
                    ", authors=" + authors +
                    ", publisher='" + publisher + '\'' +
                    ", publishedDate='" + publishedDate + '\'' +
                    ", pageCount=" + pageCount +
                    ", categories=" + categories +
                    ", averageRating=" + averageRating +
                    ", imageLinks=" + imageLinks +
                    ", infoLink=" + infoLink +
                    '}';
        }
    }

    /**
     * Holds the thumbnail addresses as plain strings; they are not parsed or checked here.
     */
    public class ImageLinks {
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("smallThumbnail")
        public String smallThumbnail;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("thumbnail")
        public String thumbnail;

        @Override
        public String toString() {
            return "ImageLinks{smallThumbnail='" + smallThumbnail + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    '}';
        }
    }
}
