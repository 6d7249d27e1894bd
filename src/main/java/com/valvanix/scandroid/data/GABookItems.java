/*
 * Models a JSON response that holds a list of books, each with details such as title, authors,
 * publisher, page count, rating, cover image addresses and an info link. Gson maps each JSON key
 * named in @SerializedName onto a public field. The data nests from the root "items" array into
 * Item, then VolumeInfo, then ImageLinks. Each toString embeds its children's toString, so
 * printing the root prints the whole tree.
 */
package com.valvanix.scandroid.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GABookItems {

    @Expose
    @SerializedName("items")
    public List<Item> items = new ArrayList<>();

    @Override
    public String toString() {
        return "GABookItems{items=" + items +
                '}';
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing GABookItems; it only
     * wraps the volumeInfo object of one entry.
     */
    public class Item {
        @Expose
        @SerializedName("volumeInfo")
        public VolumeInfo volumeInfo;

        @Override
        public String toString() {
            return "Item{volumeInfo=" + volumeInfo +
                    '}';
        }
    }

    public class VolumeInfo {
        @Expose
        @SerializedName("title")
        public String title;
        @Expose
        @SerializedName("subtitle")
        public String subtitle;
        @Expose
        @SerializedName("authors")
        public List<String> authors;
        @Expose
        @SerializedName("publisher")
        public String publisher;
        @Expose
        @SerializedName("publishedDate")
        public String publishedDate;
        /**
         * Boxed Integer, so a book with no page count stays null instead of reading as 0.
         */
        @Expose
        @SerializedName("pageCount")
        public Integer pageCount;
        @Expose
        @SerializedName("categories")
        public List<String> categories;
        /**
         * Boxed Double for the same reason: a missing rating is null, not 0.0.
         */
        @Expose
        @SerializedName("averageRating")
        public Double averageRating;
        /**
         * A nested object; it stays null when the entry has no image links, so callers reach
         * smallThumbnail or thumbnail only after a null check.
         */
        @Expose
        @SerializedName("imageLinks")
        public ImageLinks imageLinks;
        @Expose
        @SerializedName("infoLink")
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

    public class ImageLinks {
        @Expose
        @SerializedName("smallThumbnail")
        public String smallThumbnail;
        @Expose
        @SerializedName("thumbnail")
        public String thumbnail;

        @Override
        public String toString() {
            return "ImageLinks{smallThumbnail='" + smallThumbnail + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    '}';
        }
    }
}
