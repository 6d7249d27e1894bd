// Stands in for ZBar's Java binding class of the same name; decoding is handed to ZXing (see ImageScanner).
package net.sourceforge.zbar;

/** Configuration keys for ImageScanner.setConfig. */
public class Config {
    /** Value 1 enables a symbology, 0 disables it. */
    public static final int ENABLE = 0;
    /** Scan density across; accepted and ignored. */
    public static final int X_DENSITY = 0x100;
    /** Scan density down; accepted and ignored. */
    public static final int Y_DENSITY = 0x101;
}
