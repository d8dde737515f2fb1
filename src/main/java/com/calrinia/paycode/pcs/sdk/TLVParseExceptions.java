/*
 * Unchecked parse errors raised by the TLV parser. The factories return the base type, so callers
 * can catch a single class, while the two subclasses separate malformed hex text from input
 * shorter than a record requires.
 */
package com.calrinia.paycode.pcs.sdk;

public class TLVParseExceptions extends RuntimeException {

    TLVParseExceptions(String message) {
        super(message);
    }

    public static TLVParseExceptions rawDataException(String raw) {
        return new TLVParseExceptions.RawDataException(raw);
    }

    /**
     * realLength is the number of bytes available, and expectedLength is the number of bytes the
     * current record needs.
     */
    public static TLVParseExceptions unexpectedDataLength(int realLength, int expectedLength) {
        return new TLVParseExceptions.DataLengthException(realLength, expectedLength);
    }

    public static class RawDataException extends TLVParseExceptions {
        private String raw;

        RawDataException(String raw) {
            super("raw data can't be parsed. raw = " + raw);
        }
    }

    public static class DataLengthException extends TLVParseExceptions {
        public DataLengthException(int realLength, int expectedLength) {
            super(String.format("data length is not expected\u3002real\uff1a%d, expected: %d", realLength, expectedLength));
        }
    }
}
