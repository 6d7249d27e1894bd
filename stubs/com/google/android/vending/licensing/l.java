// Stand-in for the Play licensing client's policy (shrunk name "l"). It only keeps what it is
// given; the answer always comes from the licence server's stand-in in LicenseChecker.
package com.google.android.vending.licensing;

import android.content.Context;

public class l {
    /** The not-licensed reason the licence server's stand-in always answers with. */
    public static final int NOT_LICENSED = 0x0231;

    private final Context context;
    private final AESObfuscator obfuscator;

    public l(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
