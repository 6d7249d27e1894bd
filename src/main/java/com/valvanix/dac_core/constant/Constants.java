package com.valvanix.dac_core.constant;

import java.nio.charset.Charset;

public class Constants {

    /**
     * Charset used when a response names none.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
}
