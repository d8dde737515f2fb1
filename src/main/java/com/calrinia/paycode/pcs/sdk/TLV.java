/*
 * Parses and builds simple tag-length-value records. Hex or Base64 text is turned into bytes, then
 * initFromBytes reads one record and recurses on the remaining bytes to collect siblings, and on
 * the value of constructed tags 0x61 to 0x64 to collect children. Records are immutable:
 * appendChild returns a new record instead of changing the receiver. Serialization walks the same
 * tree back out to bytes, hex or Base64, writing the tag, one length byte and then either the raw
 * value or each child in order. prettyPrint renders the tree indented for reading.
 */
package com.calrinia.paycode.pcs.sdk;

import com.calrinia.rm.unbreakable.Option;
import com.calrinia.rm.unbreakable.Result;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class TLV {

    /**
     * One or two bytes, chosen during parsing from the value of the first byte.
     */
    private final byte[] tag;
    /**
     * Single length byte, kept within 0..255 by the constructor; for a parsed constructed record
     * it is the byte size of all nested records.
     */
    public final int length;
    /**
     * Null for parsed constructed records, which sends the serializers down the children path.
     */
    private final byte[] value;
    /**
     * Null when built by with(); an empty list for every parsed record, even primitive ones.
     */
    private final List<TLV> children;

    private TLV(byte[] tag, int length, byte[] value, List<TLV> children) {
        this.tag = tag;
        // Rejecting values outside one unsigned byte keeps the single-byte length write in
        // bytesRepresentation lossless.
        if (length > 255 || length < 0) {
            throw new RuntimeException("TLV#length only support 1Byte now, it's length is from 0 to 255");
        }
        this.length = length;
        this.value = value;
        this.children = children;
    }

    /**
     * Makes a leaf record; length is taken as given and not checked against value.length.
     */
    public static TLV with(byte[] tag, int length, byte[] value) {
        return new TLV(tag, length, value, null);
    }

    public static byte[] bytesRepr(TLV... tlvList) {
        if (tlvList == null) {
            return null;
        }

        // Concatenates each record's encoding in order, and no records yield an empty array. Each
        // reduce step copies both arrays, so the cost grows quadratically with the number of
        // records.
        return Arrays.stream(tlvList)
                .map(TLV::toBytesRepr)
                .reduce(new byte[0], (a, b) -> ByteBuffer.allocate(a.length + b.length).put(a).put(b).array());
    }

    public static String hexStringRepr(TLV... tlvList) {
        if (tlvList == null) {
            return null;
        }

        return bytesToHex(bytesRepr(tlvList));
    }

    public static String base64StringRepr(TLV... tlvList) {
        if (tlvList == null) {
            return null;
        }

        return Base64.getEncoder().encodeToString(bytesRepr(tlvList));
    }

    /**
     * Copies the child list so the receiver stays unchanged. When value is null, length becomes
     * the encoded size of all children: children 9F02 01 xx and 5A 01 yy give 4 + 3 = 7. When
     * value is set, the old length is kept, and serialization still writes value, not the
     * children.
     */
    public TLV appendChild(TLV tlv) {
        List<TLV> newChildren = new ArrayList<>();
        if (children != null) {
            newChildren.addAll(children);
        }
        newChildren.add(tlv);
        int newLength = value == null ? bytesRepr(newChildren.toArray(new TLV[0])).length : length;
        return new TLV(tag, newLength, value, newChildren);
    }

    @Deprecated
    public static List<TLV> of(String hex) {
        return fromHex(hex);
    }

    /**
     * Throws RawDataException for bad hex and DataLengthException for empty or truncated input,
     * instead of wrapping errors the way fromBase64 does.
     */
    public static List<TLV> fromHex(String hex) {
        byte[] bytes = hexStringToByteArray(hex);
        List<TLV> acc = new ArrayList<>();
        initFromBytes(bytes, acc);
        return acc;
    }

    /**
     * Any decoding or parsing exception is captured in the Result instead of being thrown.
     */
    public static Result<Exception, List<TLV>> fromBase64(String base64) {
        return Result.trying(() -> {
            byte[] bytes = Base64.getDecoder().decode(base64);
            List<TLV> acc = new ArrayList<>();
            initFromBytes(bytes, acc);
            return acc;
        });
    }

    /**
     * Parses the first record in bytes into acc and recurses on what follows, so acc ends up
     * holding the siblings in input order. Recursion depth grows with the number of records.
     */
    private static void initFromBytes(byte[] bytes, List<TLV> acc) {
        if (bytes.length < 1) {
            throw TLVParseExceptions.unexpectedDataLength(bytes.length, 1);
        }

        // tags starting with 0x9F or 0x5F take two bytes
        byte[] tag;
        if ((bytes[0] & 0xFF) == 0x9F || (bytes[0] & 0xFF) == 0x5F) {
            if (bytes.length < 2) {
                throw TLVParseExceptions.unexpectedDataLength(bytes.length, 2);
            }
            tag = new byte[2];
            tag[0] = bytes[0];
            tag[1] = bytes[1];
        } else {
            tag = new byte[1];
            tag[0] = bytes[0];
        }

        // Ensures a length byte follows the tag.
        if (bytes.length < tag.length + 1) {
            throw TLVParseExceptions.unexpectedDataLength(bytes.length, tag.length + 1);
        }

        // Masked so that 0x80..0xFF read as 128..255 instead of negative numbers.
        int length = bytes[tag.length] & 0xFF;

        // Example: tag 9F02 with length byte 06 gives 2 + 1 + 6 = 9 bytes for the whole record.
        int tlvTotalLength = tag.length + 1 + length;

        if (bytes.length < tlvTotalLength) {
            throw TLVParseExceptions.unexpectedDataLength(bytes.length, tlvTotalLength);
        }

        byte[] value = new byte[length];
        System.arraycopy(bytes, tag.length + 1, value, 0, value.length);

        List<TLV> children = new ArrayList<>();

        // tags 0x61..0x64 hold nested TLVs
        if (tag.length == 1 &&
                ((tag[0] & 0xFF) == 0x61
                        || (tag[0] & 0xFF) == 0x62
                        || (tag[0] & 0xFF) == 0x63
                        || (tag[0] & 0xFF) == 0x64)) {
            // An empty constructed value is skipped because initFromBytes throws on zero bytes.
            if (length > 0) {
                initFromBytes(value, children);
            }
            // Dropping the raw bytes marks the record as constructed for the serializers, which
            // then emit the children instead.
            value = null;
        }

        acc.add(new TLV(
                tag,
                length,
                value,
                children
        ));

        // Any trailing bytes must form another complete record, otherwise a length exception is
        // thrown.
        if (bytes.length > tlvTotalLength) {
            byte[] rest = new byte[bytes.length - tlvTotalLength];
            System.arraycopy(bytes, tlvTotalLength, rest, 0, rest.length);
            initFromBytes(rest, acc);
        }
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "9F" gives 9 * 16 + 15 = 159,
     * stored as (byte) 0x9F. An odd length or any non-hex character throws RawDataException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if (len % 2 != 0) {
            throw TLVParseExceptions.rawDataException(s);
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            if (Character.digit(s.charAt(i), 16) < 0 || Character.digit(s.charAt(i + 1), 16) < 0) {
                throw TLVParseExceptions.rawDataException(s);
            }
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Uppercase, two digits per byte, with no separators.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Decodes the raw value as UTF-8; the value is null for parsed constructed records.
     */
    public Option<String> stringValue() {
        return Option.lift(value)
                .map(x -> new String(x, StandardCharsets.UTF_8));
    }

    public String unsafeStringValue() {
        return stringValue().unsafeGet();
    }

    public Option<String> hexStringValue() {
        return Option.lift(value)
                .map(TLV::bytesToHex);
    }

    public String unsafeHexStringValue() {
        return hexStringValue().unsafeGet();
    }

    public String hexStringTag() {
        return bytesToHex(tag);
    }

    public List<TLV> children() {
        return children;
    }

    /**
     * Each nesting level starts on a new line and is indented by six more spaces; hex true shows
     * values as spaced hex pairs, false shows them as UTF-8 text.
     */
    public String prettyPrint(Boolean hex) {
        StringBuffer buf = new StringBuffer();
        buildPrettyPrint(buf, 0, hex);
        return buf.toString();
    }

    public String toHexRepr() {
        StringBuffer buf = new StringBuffer();
        hexRepresentation(buf);
        return buf.toString();
    }

    public String toBase64Repr() {
        return Base64.getEncoder().encodeToString(toBytesRepr());
    }

    public byte[] toBytesRepr() {
        List<byte[]> buf = new ArrayList<>();
        bytesRepresentation(buf);
        return buf.stream()
                .reduce(new byte[0], (a, b) -> ByteBuffer.allocate(a.length + b.length).put(a).put(b).array());
    }

    private void buildPrettyPrint(StringBuffer buf, int level, Boolean hex) {
        String xTag = hexStringTag();
        // Two-byte tags are split for readability, so 9F02 becomes 9F 02.
        if (xTag.length() == 4) {
            xTag = xTag.substring(0, 2) + " " + xTag.substring(2, 4);
        }

        buf.append(spaces(level)).append(xTag);

        String xLen = String.format("%02X", length);

        buf.append(" ");
        buf.append(xLen);
        buf.append(" ");

        // Children are printed only when value is null, the same rule the serializers follow.
        if (value == null && children != null) {
            children.forEach(x -> {
                buf.append("\n");
                x.buildPrettyPrint(buf, level + 1, hex);
            });
        } else {
            buf.append(hex ? spacedHexString(unsafeHexStringValue()) : unsafeStringValue());
        }
    }

    private void hexRepresentation(StringBuffer buf) {
        String xTag = hexStringTag();
        buf.append(xTag);

        String xLen = String.format("%02X", length);
        buf.append(xLen);

        if (value == null && children != null) {
            children.forEach(x -> x.hexRepresentation(buf));
        } else {
            buf.append(unsafeHexStringValue());
        }
    }

    private void bytesRepresentation(List<byte[]> buf) {
        buf.add(tag);
        // Only the low eight bits are written, which is exact because of the constructor's 0..255
        // check.
        buf.add(new byte[]{((byte) (length & 0xff))});
        if (value == null && children != null) {
            children.forEach(x -> x.bytesRepresentation(buf));
        } else {
            buf.add(value);
        }
    }

    private String spaces(int count) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < count; i++) {
            buf.append("      ");
        }
        return buf.toString();
    }

    /**
     * Expects an even-length string, which bytesToHex always produces.
     */
    private String spacedHexString(String hex) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            buf.append(hex.substring(i, i + 2)).append(" ");
        }
        return buf.toString();
    }

}
