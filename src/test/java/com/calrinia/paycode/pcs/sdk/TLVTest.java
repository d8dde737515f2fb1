/*
 * Tests the TLV codec: parsing hex and Base64 into tag, length and value trees, building nested
 * TLVs, re-encoding to hex, bytes and Base64, pretty printing, and rejecting malformed input. Hex
 * parsing throws on bad data, while fromBase64 returns decoding and parse failures inside a
 * Result.
 */
package com.calrinia.paycode.pcs.sdk;

import com.calrinia.rm.unbreakable.Result;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.*;

class TLVTest {

    /**
     * Two top-level TLVs: tag 85, length 5, text CPV01; then template 61 of length 0x0F = 15,
     * holding 4F (2 header + 7 value = 9 bytes) and 5A (2 + 4 = 6 bytes), 9 + 6 = 15.
     */
    private static final String PAYLOAD = "85054350563031610F4F07A00000000410105A0412345678";

    @Test
    void parsesHexPayloadWithTemplatesAndTwoByteTags() {
        // The suffix adds a third top-level item with the two-byte tag 5F2A, length 2 and value
        // 0840.
        List<TLV> tlvs = TLV.fromHex(PAYLOAD + "5F2A020840");

        assertEquals(3, tlvs.size());
        assertEquals("85", tlvs.get(0).hexStringTag());
        assertEquals("CPV01", tlvs.get(0).unsafeStringValue());
        List<TLV> children = tlvs.get(1).children();
        assertEquals("61", tlvs.get(1).hexStringTag());
        assertEquals(2, children.size());
        assertEquals("A0000000041010", children.get(0).unsafeHexStringValue());
        assertEquals("5A", children.get(1).hexStringTag());
        assertEquals("5F2A", tlvs.get(2).hexStringTag());
        assertEquals("0840", tlvs.get(2).unsafeHexStringValue());
        assertEquals(PAYLOAD, TLV.hexStringRepr(TLV.of(PAYLOAD).toArray(new TLV[0])));
        // A template of length zero parses and encodes back unchanged.
        assertEquals("6100", TLV.fromHex("6100").get(0).toHexRepr());
    }

    @Test
    void parsesBase64PayloadIntoResult() {
        Result<Exception, List<TLV>> result = TLV.fromBase64("hQVDUFYwMWEPTwegAAAABBAQWgQSNFZ4");

        assertTrue(result.isSuccess());
        assertEquals(PAYLOAD, TLV.hexStringRepr(result.unsafeGet().toArray(new TLV[0])));
    }

    @Test
    void buildsAndEncodesTlvs() {
        TLV name = TLV.with(new byte[]{(byte) 0x85}, 5, "CPV01".getBytes(StandardCharsets.UTF_8));
        TLV template = TLV.with(new byte[]{0x61}, 15, null)
                .appendChild(TLV.with(new byte[]{0x4F}, 7, TLV.hexStringToByteArray("A0000000041010")))
                .appendChild(TLV.with(new byte[]{0x5A}, 4, TLV.hexStringToByteArray("12345678")));

        assertEquals("85054350563031", name.toHexRepr());
        assertArrayEquals(TLV.hexStringToByteArray("85054350563031"), name.toBytesRepr());
        assertEquals(TLV.base64StringRepr(name), name.toBase64Repr());
        assertEquals("85054350563031", TLV.fromBase64(name.toBase64Repr()).unsafeGet().get(0).toHexRepr());
        assertEquals(PAYLOAD, TLV.hexStringRepr(name, template));
        assertArrayEquals(TLV.hexStringToByteArray(PAYLOAD), TLV.bytesRepr(name, template));
        assertEquals("hQVDUFYwMWEPTwegAAAABBAQWgQSNFZ4", TLV.base64StringRepr(name, template));
        // The declared length 0 is not what gets encoded: after one child the template is written
        // with length 04, the child's 2 header bytes plus 2 value bytes.
        assertEquals("61045A021234", TLV.with(new byte[]{0x61}, 0, null)
                .appendChild(TLV.with(new byte[]{0x5A}, 2, new byte[]{0x12, 0x34})).toHexRepr());
        assertNull(TLV.hexStringRepr((TLV[]) null));
    }

    @Test
    void readsTagLengthChildrenAndValues() {
        List<TLV> tlvs = TLV.fromHex(PAYLOAD);
        TLV name = tlvs.get(0);
        TLV template = tlvs.get(1);

        assertEquals(5, name.length);
        assertEquals("CPV01", name.stringValue().unsafeGet());
        assertEquals("4350563031", name.hexStringValue().unsafeGet());
        assertEquals(15, template.length);
        assertEquals(2, template.children().size());
        // A template carries children rather than a plain value, so asking for its text throws.
        assertThrows(NoSuchElementException.class, template::unsafeStringValue);
    }

    @Test
    void prettyPrintsTreeAsHexOrText() {
        List<TLV> tlvs = TLV.fromHex(PAYLOAD + "5F2A020840");

        assertEquals("85 05 CPV01", tlvs.get(0).prettyPrint(false));
        // With true every byte prints as hex followed by a space, and each child starts a new line
        // indented six spaces.
        assertEquals("61 0F \n      4F 07 A0 00 00 00 04 10 10 \n      5A 04 12 34 56 78 ",
                tlvs.get(1).prettyPrint(true));
        assertEquals("5F 2A 02 08 40 ", tlvs.get(2).prettyPrint(true));
    }

    @Test
    void convertsBetweenHexAndBytes() {
        byte[] bytes = TLV.hexStringToByteArray("9f0aFF");

        assertArrayEquals(new byte[]{(byte) 0x9F, 0x0A, (byte) 0xFF}, bytes);
        assertEquals("9F0AFF", TLV.bytesToHex(bytes));
        // Non-hex characters are rejected; the mixed-case input above shows case does not matter.
        assertThrows(TLVParseExceptions.RawDataException.class, () -> TLV.hexStringToByteArray("85ZZ"));
    }

    @Test
    void rejectsMalformedPayloads() {
        // An odd digit count fails as raw data; empty input, a two-byte tag cut after one byte, a
        // tag with no length, and 3 value bytes against a declared 5 fail as length errors.
        assertThrows(TLVParseExceptions.RawDataException.class, () -> TLV.fromHex("850"));
        assertThrows(TLVParseExceptions.DataLengthException.class, () -> TLV.fromHex(""));
        assertThrows(TLVParseExceptions.DataLengthException.class, () -> TLV.fromHex("5F"));
        assertThrows(TLVParseExceptions.DataLengthException.class, () -> TLV.fromHex("85"));
        assertThrows(TLVParseExceptions.DataLengthException.class, () -> TLV.fromHex("8505435056"));

        // The Base64 decoder's IllegalArgumentException comes back inside a failed Result rather
        // than being thrown.
        Result<Exception, List<TLV>> badBase64 = TLV.fromBase64("not base64!");
        assertFalse(badBase64.isSuccess());
        assertInstanceOf(IllegalArgumentException.class, badBase64.unsafeGetError());
        // Here decoding succeeds, but the bytes are too short for their TLV, so the length error
        // is returned.
        Result<Exception, List<TLV>> badData = TLV.fromBase64("hQVDUA==");
        assertInstanceOf(TLVParseExceptions.DataLengthException.class, badData.unsafeGetError());
    }

    @Test
    void rejectsLengthOutsideOneByte() {
        // The length must fit in one byte, 0 to 255.
        assertThrows(RuntimeException.class, () -> TLV.with(new byte[]{0x5A}, 256, new byte[0]));
        assertThrows(RuntimeException.class, () -> TLV.with(new byte[]{0x5A}, -1, new byte[0]));
    }
}
