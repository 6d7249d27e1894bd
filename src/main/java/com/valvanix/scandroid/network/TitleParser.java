/*
 * Pulls the text of an HTML page's title element out of a response body. Depending on the flag
 * fixed at construction, it reads either a short prefix of the document or keeps reading until a
 * title match appears. It then collapses whitespace and angle brackets in the match and passes the
 * result through HtmlUtils.htmlToText. Non-HTML replies and pages without a match give null.
 */
package com.valvanix.scandroid.network;

import okhttp3.ResponseBody;

import com.valvanix.http.MediaTypeUtils;
import com.valvanix.http.MediaTypes;
import com.valvanix.http.ResponseParser;
import com.valvanix.dac_core.constant.Constants;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.HtmlUtils;
import com.valvanix.dac_core.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TitleParser implements ResponseParser{

    private static final String TAG = TitleParser.class.getSimpleName();
    /**
     * DOTALL lets the title span lines and CASE_INSENSITIVE accepts <TITLE>. Group 1 is the text
     * between the tags.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title.*>(.*)<\\/title>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Runs of whitespace, '<' or '>' become one space, so "  Home\n  Page " turns into "Home Page"
     * after trim().
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("[\\s\\<>]+");

    private final boolean largeBuffer;

    TitleParser(boolean largeBuffer){
        this.largeBuffer = largeBuffer;
    }


    @Override
    public Object parse(ResponseBody response) throws IOException{
        return extractTitle(response);
    }


    public String extractTitle(ResponseBody from) throws IOException{
        String title = null;
        Logger.verbose(TAG, "contentType: " + from.contentType());
        if(MediaTypeUtils.areEqual(from.contentType(), MediaTypes.TEXT_HTML)){
            InputStream is = from.byteStream();
            // The charset comes from the Content-Type header, falling back to
            // Constants.DEFAULT_CHARSET when the header names none.
            Charset charset = from.contentType().charset(Constants.DEFAULT_CHARSET);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
            // Read only top of the document unless a large buffer is requested
            StringBuilder builder = new StringBuilder(largeBuffer ? (512 * 1024) : (1024));

            try{
                int charRead;
                // In short mode the count is checked before each read of at most 1024 chars. Eight
                // full reads reach 8192 and end the loop, while shorter reads can push the total
                // up to 8192 plus 1023.
                if(!largeBuffer){
                    char[] chars = new char[1024];
                    int totalRead = 0;
                    // only read the first 8192 chars
                    while(totalRead < (8192) && (charRead = reader.read(chars, 0, chars.length)) != -1){
                        builder.append(chars, 0, charRead);
                        totalRead += charRead;
                    }
                }
                else{
                    char[] chars = new char[8192];
                    int totalRead = 0;

                    // In large mode the whole buffer is re-matched after every read of up to 8192
                    // chars, and reading ends at the first match or at end of stream.
                    while((charRead = reader.read(chars, 0, chars.length)) != -1){
                        builder.append(chars, 0, charRead);
                        totalRead += charRead;
                        Matcher matcher = TITLE_PATTERN.matcher(builder);
                        if(matcher.find()){
                            break;
                        }
                    }
                }
            }
            finally{
                // The reader is closed even if a read throws.
                ResourceUtils.closeQuietly(reader);
            }

            Matcher matcher = TITLE_PATTERN.matcher(builder);
            if(matcher.find()){
                Matcher mSpace = WHITESPACE_PATTERN.matcher(matcher.group(1));
                title = HtmlUtils.htmlToText(mSpace.replaceAll(" ").trim());
                Logger.debug(TAG, "Extracted title: " + title);
            }
            else{
                Logger.info(TAG, "Could't find title tag in given response: " + builder);
            }
        }
        else{
            Logger.info(TAG, "Empty content-type");
        }
        return title;
    }

}
