/*
 * Checks PurchaseVerifier.verifyPurchase with a fresh RSA key pair. The data is signed with
 * SHA1withRSA, and the public key and signature are passed as Base64 text. The first test expects
 * true only for the exact signed data, and false for changed data, a signature that is not Base64,
 * or an empty one. The second expects an IOException for a key that does not decode as RSA.
 */
package com.brivotra.shadowsocks.billing2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseVerifierTest {

    private static final String DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"vip_month\"}";

    @Test
    public void acceptsOnlyTheSignedPurchaseData() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(DATA.getBytes());
        // Base64.DEFAULT wraps lines, so the verifier must accept wrapped Base64.
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(PurchaseVerifier.verifyPurchase(key, DATA, signature));
        // Changing one word breaks the signature while the key stays valid.
        assertFalse(PurchaseVerifier.verifyPurchase(key, DATA.replace("month", "year"), signature));
        assertFalse(PurchaseVerifier.verifyPurchase(key, DATA, "not base64 !"));
        // An empty signature must give false, not an exception.
        assertFalse(PurchaseVerifier.verifyPurchase(key, DATA, ""));
    }

    @Test(expected = IOException.class)
    public void aKeyThatIsNotAnRsaKeyIsAnError() throws Exception {
        PurchaseVerifier.verifyPurchase(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT), DATA, "c2ln");
    }
}
