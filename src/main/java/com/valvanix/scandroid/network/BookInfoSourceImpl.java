/*
 * Looks up book data and page titles over HTTP for the BookInfoSource contract. Each public method
 * builds or takes a URL and hands it to the inherited execute() together with a parser. It then
 * adapts the parser's result back onto the caller's Callback. Parsers are created lazily on first
 * use and kept on the instance, one for book lookups and one per title-buffer mode, so later
 * requests reuse them.
 */
package com.valvanix.scandroid.network;

import android.content.Context;

import com.valvanix.http.ApiResponse;
import com.valvanix.http.BaseApiClient;
import com.valvanix.dac_core.common.callback.Callback;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.scandroid.data.GABookItems;

/**
 * BookInfo 에 대한 데이터 소스를 제공받을 객체를 얻기위한 클래스
 *
 */
public class BookInfoSourceImpl extends BaseApiClient implements BookInfoSource {

    private static final String TAG = BookInfoSourceImpl.class.getSimpleName();

    private BookItemParser bookItemParser;

    private TitleParser titleParser;
    private TitleParser largeTitleParser;


    /**
     * Constructor
     *
     * @param context
     *      Context
     */
    public BookInfoSourceImpl(Context context){
        // Every request made through this client goes through ApiRequester's execute().
        super(context, 2);
    }


    /**
     * titleParser 객체를 얻는다.
     *
     * @param largeBuffer
     *      large buffer 유무 flag
     * @return
     *      parser [TitleParser]
     */
    private TitleParser getTitleParser(boolean largeBuffer){
        TitleParser responseParser;
        // Two cached parsers exist because the buffer mode is fixed in each TitleParser's
        // constructor. true maps to largeTitleParser and false to titleParser, and each is built
        // only on its first request.
        if(largeBuffer){
            if(largeTitleParser == null){
                largeTitleParser = new TitleParser(true);
            }
            responseParser = largeTitleParser;
        }
        else{
            if(titleParser == null){
                titleParser = new TitleParser(false);
            }
            responseParser = titleParser;
        }
        return responseParser;
    }


    /**
     * BookItemParser 객체를 얻는다.
     *
     * @return
     *      parser [BookItemParser]
     */
    private BookItemParser getBookItemParser(){
        if(bookItemParser == null){
            bookItemParser = new BookItemParser();
        }
        return bookItemParser;
    }


    @Override
    public void fetchBookInfo(String isbn, final Callback<GABookItems.VolumeInfo> callback) {
        Logger.debug(TAG, "Trying to find book info of isbn: " + isbn);
        // The ISBN fills %1$s in the Google Books volumes query, and the fields parameter trims
        // the JSON reply to the volumeInfo members that GABookItems reads.
        String url = String.format("https://www.googleapis.com/books/v1/volumes?q=isbn:%1$s&" +
                "fields=items(volumeInfo(title,subtitle,authors,publisher,publishedDate,pageCount,categories,averageRating,imageLinks,infoLink))", isbn);
        // Results and errors from execute() go straight to the caller's callback without change.
        execute(url, getBookItemParser(), new ApiResponse<GABookItems.VolumeInfo>() {
            @Override
            public void onSuccess(GABookItems.VolumeInfo response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }


    @Override
    public void extractTitle(final String url, boolean largeBuffer, final Callback<String[]> callback) {
        Logger.debug(TAG, "Trying to extract title from url: " + url);
        execute(url, getTitleParser(largeBuffer), new ApiResponse<String>() {
            @Override
            public void onSuccess(String response) {
                // Callers receive a two-element array: index 0 holds the parsed title and index 1
                // the requested url, captured as a final parameter.
                String[] result = new String[]{response, url};
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

}
