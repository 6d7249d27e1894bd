/*
 * Turns a Google Books JSON reply into the first volume's VolumeInfo and serves as the
 * ResponseParser for book lookups.
 */
package com.valvanix.scandroid.network;

import okhttp3.ResponseBody;

import com.valvanix.http.MediaTypeUtils;
import com.valvanix.http.MediaTypes;
import com.valvanix.http.ResponseParser;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.scandroid.ScanResultParser;
import com.valvanix.scandroid.data.GABookItems;

import java.io.IOException;

class BookItemParser implements ResponseParser{

    private static final String TAG = BookItemParser.class.getSimpleName();


    @Override
    public Object parse(ResponseBody response) throws IOException{
        return parseBookItem(response);
    }

    public GABookItems.VolumeInfo parseBookItem(ResponseBody response) throws IOException{
        GABookItems.VolumeInfo volume = null;
        GABookItems book;
        // Only a JSON content type is read. Any other type, a null Gson result, a missing items
        // list or an empty one yields null rather than an exception. With three items returned,
        // only items.get(0).volumeInfo is kept.
        if(MediaTypeUtils.areEqual(response.contentType(), MediaTypes.APPLICATION_JSON)){
            book = ScanResultParser.newGson().fromJson(response.string(), GABookItems.class);
            Logger.debug(TAG, "Got Book item: " + book);
            if(book != null && book.items != null && book.items.size() > 0){
                volume = book.items.get(0).volumeInfo;
            }
            else{
                Logger.info(TAG, "Empty parsed book item");
            }
        }
        else{
            Logger.info(TAG, "Empty content-type");
        }
        return volume;
    }
}
