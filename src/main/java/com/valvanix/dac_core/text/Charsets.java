package com.valvanix.dac_core.text;

import java.nio.charset.Charset;

public class Charsets {

    public static final Charset DEFAULT = Charset.forName("UTF-8");

    /**
     * The alphabet of encoded (quoted-printable) text.
     */
    public static final Charset ENCODED = Charset.forName("US-ASCII");
}
