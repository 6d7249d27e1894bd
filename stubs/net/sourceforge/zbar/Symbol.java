// Stands in for ZBar's Java binding class of the same name; decoding is handed to ZXing (see ImageScanner).
package net.sourceforge.zbar;

/** One decoded barcode: its text and its ZBar type code. */
public class Symbol {
    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    /** ZBar type code, e.g. 13 for EAN-13, 64 for QR (see ScanResultParser.getFormatName). */
    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
