// Stands in for ZBar's Java binding class of the same name; decoding is handed to ZXing core
// (Y800 bytes as luminance, HybridBinarizer, MultiFormatReader with TRY_HARDER).
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Scans Y800 images for barcodes; results are reported under ZBar's type codes. */
public class ImageScanner {
    /** ZBar type code to ZXing format, for the codes ScanResultParser.getFormatName lists. */
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();
    private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(8, BarcodeFormat.EAN_8);
        FORMATS.put(9, BarcodeFormat.UPC_E);
        FORMATS.put(12, BarcodeFormat.UPC_A);
        FORMATS.put(13, BarcodeFormat.EAN_13);
        FORMATS.put(25, BarcodeFormat.ITF);
        FORMATS.put(34, BarcodeFormat.RSS_14);
        FORMATS.put(35, BarcodeFormat.RSS_EXPANDED);
        FORMATS.put(38, BarcodeFormat.CODABAR);
        FORMATS.put(39, BarcodeFormat.CODE_39);
        FORMATS.put(57, BarcodeFormat.PDF_417);
        FORMATS.put(64, BarcodeFormat.QR_CODE);
        FORMATS.put(93, BarcodeFormat.CODE_93);
        FORMATS.put(128, BarcodeFormat.CODE_128);
        for (Map.Entry<Integer, BarcodeFormat> e : FORMATS.entrySet()) {
            TYPES.put(e.getValue(), e.getKey());
        }
    }

    // Every symbology starts enabled.
    private final List<BarcodeFormat> enabled = new ArrayList<>(FORMATS.values());
    private MultiFormatReader reader;
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    /**
     * Only Config.ENABLE has an effect: symbology 0 addresses all of them, any other value the
     * one type code. Type codes not in the table and other settings (densities) are ignored.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config != Config.ENABLE) {
            return;
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        if (symbology == 0) {
            formats.addAll(FORMATS.values());
        } else if (FORMATS.containsKey(symbology)) {
            formats.add(FORMATS.get(symbology));
        }
        enabled.removeAll(formats);
        if (value != 0) {
            enabled.addAll(formats);
        }
        reader = null;
    }

    /** Returns the number of symbols found; getResults() then holds them. */
    public int scanImage(Image image) {
        results = new SymbolSet(Collections.<Symbol>emptyList());
        if (enabled.isEmpty()) {
            return 0;
        }
        if (reader == null) {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(enabled));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            reader = new MultiFormatReader();
            reader.setHints(hints);
        }
        LuminanceSource source = new Y800Source(image.data, image.width, image.height);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return 0;
        } finally {
            reader.reset();
        }
        Integer type = TYPES.get(result.getBarcodeFormat());
        if (type == null) {
            return 0;
        }
        results = new SymbolSet(Collections.singletonList(new Symbol(type, result.getText())));
        return results.size();
    }

    /** The symbols of the last scan. */
    public SymbolSet getResults() {
        return results;
    }

    /**
     * The first width * height bytes as luminance. It can turn a quarter turn, so ZXing's 1D
     * readers (with TRY_HARDER) also try bars running the other way, as ZBar scans both ways.
     */
    private static final class Y800Source extends LuminanceSource {
        private final byte[] data;

        Y800Source(byte[] data, int width, int height) {
            super(width, height);
            this.data = data;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            int width = getWidth();
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(data, y * width, row, 0, width);
            return row;
        }

        @Override
        public byte[] getMatrix() {
            int size = getWidth() * getHeight();
            if (data.length == size) {
                return data;
            }
            byte[] matrix = new byte[size];
            System.arraycopy(data, 0, matrix, 0, size);
            return matrix;
        }

        @Override
        public boolean isRotateSupported() {
            return true;
        }

        @Override
        public LuminanceSource rotateCounterClockwise() {
            int width = getWidth();
            int height = getHeight();
            byte[] rotated = new byte[width * height];
            // Column width-1-y of this image becomes row y of the rotated one.
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < height; x++) {
                    rotated[y * height + x] = data[x * width + width - 1 - y];
                }
            }
            return new Y800Source(rotated, height, width);
        }
    }
}
