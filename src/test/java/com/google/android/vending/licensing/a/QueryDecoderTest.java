/*
 * Pins down how the query decoder must turn a URI's query into name/value pairs, percent-decoded
 * in the charset it is given. Malformed pairs and an unknown charset must both end in
 * IllegalArgumentException.
 */
package com.google.android.vending.licensing.a;

import org.junit.Test;

import java.net.URI;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The licensing library's URI query decoder (a/d.java). */
public class QueryDecoderTest {

    /**
     * Returns the list's toString, so each case compares one line of the form [name=value, ...].
     */
    private static String decode(String uri, String charset) {
        return d.a(URI.create(uri), charset).toString();
    }

    @Test
    public void decodesQueryIntoNameValuePairs() {
        // Traced: %3D and %26 decode to = and &, and + decodes to a space. A name without = and a
        // name with an empty value both print the value null, while an empty name with a value is
        // kept.
        assertEquals("[responseCode=0, signedData=a=b&c d, signature=x y, extra=null, flag=null, =v]",
                decode("http://h/p?responseCode=0&signedData=a%3Db%26c+d&signature=x%20y&extra&flag=&=v", "UTF-8"));
        assertEquals("[name=é]", decode("http://h/?name=%C3%A9", "UTF-8"));
        // With a null charset each escaped byte becomes its own character, so the two UTF-8 bytes
        // of é show as two characters.
        assertEquals("[name=Ã©]", decode("http://h/?name=%C3%A9", null));
        assertTrue(d.a(URI.create("http://h/p"), null).isEmpty());
        // A trailing ? with nothing after it yields an empty list, the same as having no query.
        assertTrue(d.a(URI.create("http://h/p?"), null).isEmpty());
    }

    @Test
    public void refusesBadParameters() {
        // A lone = after a pair and a second = inside a pair must both be refused with the message
        // "bad parameter".
        for (String query : new String[]{"a=1&=", "a=1=2"}) {
            try {
                List<c> pairs = d.a(URI.create("http://h/?" + query), null);
                fail(query + " gave " + pairs);
            } catch (IllegalArgumentException expected) {
                assertEquals("bad parameter", expected.getMessage());
            }
        }
        try {
            d.a(URI.create("http://h/?a=1"), "no-such-charset");
            fail();
        } catch (IllegalArgumentException expected) {
            // An unknown charset name must surface as IllegalArgumentException wrapping
            // UnsupportedEncodingException.
            assertTrue(expected.getCause() instanceof java.io.UnsupportedEncodingException);
        }
    }
}
