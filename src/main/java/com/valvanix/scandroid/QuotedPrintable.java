package com.valvanix.scandroid;

import com.valvanix.dac_core.text.Charsets;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.BitSet;

public class QuotedPrintable {
    private static final BitSet SAFE_CHARACTERS = new BitSet(256);

    static {
        // printable ASCII except '=', plus tab and space

        for (int i = 0x21; i <= 0x3c; i++) {
            QuotedPrintable.SAFE_CHARACTERS.set(i);
        }
        for (int i = 0x3e; i <= 0x7e; i++) {
            QuotedPrintable.SAFE_CHARACTERS.set(i);
        }

        QuotedPrintable.SAFE_CHARACTERS.set(0x09);
        QuotedPrintable.SAFE_CHARACTERS.set(0x20);
    }

    private final Charset charset;

    private final boolean strict;

    /**
     * Creates a new quoted-printable encoder/decoder with the
     * default charset and non-strict decoding
     */
    public QuotedPrintable() {
        this(Charsets.DEFAULT, false);
    }

    /**
     * Creates a new quoted-printable encoder/decoder with the specified charset
     * and non-strict decoding
     *
     * @param charset charset to use
     */
    public QuotedPrintable(final Charset charset) {
        this(charset, false);
    }

    /**
     * Accepts 0-9, a-f and A-F; any other byte raises DecodingException.
     */
    private static int hexDigit(final byte b) throws DecodingException {
        final int i = Character.digit((char) b, 16);
        if (i == -1) {
            throw new DecodingException("Invalid URL encoding: not a valid digit (radix 16): " + b);
        }
        return i;
    }

    /**
     * Decodes a quoted-printable byte array.
     *
     * @param bytes the bytes to decode
     * @return a byte array containing the binary representation of the quoted-printable bytes
     * @throws DecodingException if there was a problem in the decoding process
     */
    public static final byte[] decodeQuotedPrintable(final byte[] bytes) throws DecodingException {
        if (bytes == null) {
            return null;
        }
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // The index advances inside the body, so one pass can use up to three bytes.
            for (int i = 0; i < bytes.length; ) {
                byte b = bytes[i];
                if (b == '=') { // if found the equal char, we take this as start of quoted-printable sequence
                    // take the following 2 bytes unless a CR follows (soft line break)
                    i++;
                    // For "=\r" nothing is written; the CR is skipped by the i++ below and the LF
                    // by the branch below.
                    if (bytes[i] != '\r') {
                        // A '=' as the last byte, or one followed by a single byte, indexes past
                        // the end; the catch below turns that into DecodingException.
                        int u = hexDigit(bytes[i]);
                        i++;
                        int l = hexDigit(bytes[i]);
                        // High nibble then low: "=3D" gives (3 << 4) + 13 = 61, the byte for '='.
                        buffer.write((char) ((u << 4) + l));
                    }
                } else if (b != '\r' && b != '\n') { // skip CR and LF
                    buffer.write(b);
                }
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DecodingException("Invalid quoted-printable encoding", e);
        }

        return buffer.toByteArray();
    }

    private static byte[] toBytes(final String str) {
        // Encoding uses Charsets.ENCODED, not the instance charset.
        return toBytes(str, Charsets.ENCODED);
    }

    private static byte[] toBytes(final String str, final Charset charset) {
        return str == null ? null : str.getBytes(charset);
    }

    /**
     * Decodes a String containing characters in the simplified
     * quoted-printable format for the default character set
     *
     * @param str the string to decode
     * @return the decoded string
     * @throws DecodingException if the string contains illegal
     *                           characters for the default charset
     */
    public String decodeString(final String str) throws DecodingException {
        return decodeString(str, getCharset());
    }

    /**
     * Decodes a String containing characters in the simplified
     * quoted-printable format for the specified character set
     *
     * @param str     the string to decode
     * @param charset the charset of the decoded string
     * @return the decoded string
     * @throws DecodingException if the string contains illegal
     *                           characters for the specified charset
     */
    public String decodeString(final String str, final Charset charset) throws DecodingException {
        // Encoded text is turned into bytes with Charsets.ENCODED; only the decoded bytes use the
        // given charset.
        return str == null ? null : new String(decodeBytes(toBytes(str)), charset);
    }

    /**
     * Creates a new quoted-printable encoder/decoder with the specified charset
     * and decoding policy
     *
     * @param charset charset to use
     * @param strict  whether decoding is strict
     */
    public QuotedPrintable(final Charset charset, final boolean strict) {
        this.charset = charset;
        this.strict = strict;
    }

    /**
     * Get the Charset used for string decodings.
     *
     * @return Returned charset
     */
    public Charset getCharset() {
        return charset;
    }

    public byte[] decodeBytes(final byte[] binary) throws DecodingException {
        // Static decode; the instance charset and strict flag play no part.
        return decodeQuotedPrintable(binary);
    }

    /**
     * Exception thrown if an illegal character for a given charset
     * is encountered during decoding a plain text String
     */
    public static class DecodingException extends Exception {
        /**
         * Construct a new exception with the specified detail
         * message and cause.
         *
         * @param message exception message
         * @param cause   exception cause
         */
        public DecodingException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Construct a new exception with the specified detail
         * message.
         *
         * @param message exception message
         */
        public DecodingException(String message) {
            super(message);
        }
    }
}
