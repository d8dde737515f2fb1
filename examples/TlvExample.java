/*
 * Parses the hex string in the first argument into TLVs, prints each as a hex tree, then
 * re-encodes them to Base64 and prints how many parse back.
 */
import com.calrinia.paycode.pcs.sdk.TLV;

import java.util.List;

public class TlvExample {

    public static void main(String[] args) {
        List<TLV> tlvs = TLV.fromHex(args[0]);
        for (TLV tlv : tlvs) {
            System.out.println(tlv.prettyPrint(true));
        }

        String base64 = TLV.base64StringRepr(tlvs.toArray(new TLV[0]));
        System.out.println("Base64: " + base64);
        System.out.println("TLVs read back from Base64: " + TLV.fromBase64(base64).unsafeGet().size());
    }
}
