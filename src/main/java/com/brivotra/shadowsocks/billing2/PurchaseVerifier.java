/*
 * Checks Play purchase data against its signature using SHA1withRSA and an RSA public key supplied
 * as Base64-encoded X.509 text. verifyPurchase screens out empty inputs, builds the key with
 * decodePublicKey and passes it to verify. verify decodes the Base64 signature and runs
 * java.security.Signature over the data bytes. A malformed signature or key yields false, a bad
 * key spec becomes an IOException, and a missing algorithm becomes a RuntimeException.
 */
package com.brivotra.shadowsocks.billing2;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class PurchaseVerifier {
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String KEY_ALGORITHM = "RSA";
    private static final String LOG_TAG = "IABUtil/Security";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty treats null as empty, so a null or empty key, data or signature
        // returns false before any decoding.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
            PublicKey key = decodePublicKey(base64PublicKey);
            return verify(key, signedData, signature);
        }

        return false;
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Flag 0 is Base64.DEFAULT. Invalid Base64 throws IllegalArgumentException, which
            // counts as a failed check here.
            signatureBytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            return false;
        }

        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // getBytes with no argument encodes with the platform default charset, which is UTF-8
            // on Android.
            signatureAlgorithm.update(signedData.getBytes());
            return !signatureAlgorithm.verify(signatureBytes) ? false : true;
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA1withRSA implementation is an environment failure, so it escapes
            // unchecked rather than reading as a bad signature.
            throw new RuntimeException(e);
        } catch (SignatureException | InvalidKeyException e) {
            return false;
        }
    }

    public static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Base64.decode is outside the caught exceptions, so invalid Base64 in the key
            // propagates as IllegalArgumentException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }
}
