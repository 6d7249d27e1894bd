package com.valvanix.scandroid.network;

import com.valvanix.dac_core.common.callback.Callback;
import com.valvanix.scandroid.data.GABookItems;

/**
 * BookInfo 에 대한 데이터 소스를 제공받을 인터페이스
 *
 */
public interface BookInfoSource {

    /**
     * ISBN에 해당하는 BookInfo 를 얻게되는 작업 수행
     *
     * @param isbn
     *      isbn
     * @param callback
     *      receives the found volume info
     */
    void fetchBookInfo(String isbn, final Callback<GABookItems.VolumeInfo> callback);


    /**
     * title extract
     *
     * @param url
     *      url
     * @param largeBuffer
     *      extract flag
     * @param callback
     *      receives the extracted title and the url [String[]]
     */
    void extractTitle(final String url, boolean largeBuffer, final Callback<String[]> callback);

}
