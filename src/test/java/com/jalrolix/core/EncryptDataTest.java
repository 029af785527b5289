/*
 * Checks the core's crypto helpers against independent computation: XXTEA decryption of server
 * replies, the RSA-encrypted security field, MD5, and a libsignal session opened from a published
 * pre-key bundle. The RSA check decrypts with the local server's private key from test resources,
 * so EncryptData must encrypt to its public counterpart.
 */
package com.jalrolix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.jalrolix.core.encrypt.EncryptUtil;
import com.jalrolix.core.encrypt.XXTEACrypt;
import com.jalrolix.core.utils.EncryptData;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalEntity;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalProtocolStore;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalSession;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.util.KeyHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class EncryptDataTest {

    @Test
    public void serverReplyDataIsXxteaUnderTheToken() throws Exception {
        // The published XXTEA test vector: the codec interoperates with other XXTEA implementations.
        assertEquals("Hello World! 你好，中国！", XXTEACrypt.decryptBase64StringToString(
                "QncB1C0rHQoZ1eRiPM4dsZtRi9pNrp7sqvX76cFXvrrIHXL6", "1234567890"));

        // A reply carries code and data, where data is the JSON XXTEA-encrypted under the token
        // and Base64-encoded; a different key gives null rather than garbled text.
        String json = "{\"code\":200,\"contacts\":[{\"cmsisdn\":\"0912345678\"}]}";
        String data = XXTEACrypt.encryptToBase64String(json, "tok3n");
        String reply = new JSONObject().put("code", 200).put("data", data).toString();
        assertEquals(json, EncryptData.INSTANCE.decryptResponse(reply, "tok3n"));
        assertNull(EncryptData.INSTANCE.decryptResponse(reply, "other"));
        // A 401 reply gives null even though its data decrypts under the right token.
        String failed = new JSONObject().put("code", 401).put("data", data).toString();
        assertNull(EncryptData.INSTANCE.decryptResponse(failed, "tok3n"));
    }

    @Test
    public void securityFieldIsRsaOfTokenAndMd5() throws Exception {
        // Number, regid, token and time are joined with no separator; the md5 field must be the
        // MD5 of this whole string.
        String signed = "0912345678" + "regid" + "tok3n" + "1700000000000";
        String security = EncryptData.INSTANCE.encryptDataV2(RuntimeEnvironment.getApplication(), signed, "tok3n");

        // RSA with PKCS#1 v1.5 padding; the plaintext is a JSON object holding the token and the
        // md5.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, testServerKey());
        JSONObject plain = new JSONObject(new String(cipher.doFinal(Base64.decode(security, Base64.DEFAULT)), StandardCharsets.UTF_8));
        assertEquals("tok3n", plain.getString("token"));
        assertEquals(EncryptUtil.encryptMD5(signed), plain.getString("md5"));
        // Pins encryptMD5 to the lowercase hex of standard MD5, using the well-known digest of
        // abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.encryptMD5("abc"));
    }

    @Test
    public void publishedPreKeyBundleOpensThePeersFirstMessage() throws Exception {
        // An publishes a bundle of keys made for his store; Binh opens a session with it and sends the first message.
        SignalProtocolStore an = new SignalProtocolStore(KeyHelper.generateIdentityKeyPair(), KeyHelper.generateRegistrationId(false));
        // The bundle is turned into a string and back, as when it is published and fetched, so the
        // round trip must keep every key.
        PreKeyBundle published = SignalUtils.string2PreKeyBundle(SignalUtils.preKeyBundle2String(SignalUtils.getPreKey(7, 8, an)));
        SignalEntity binh = new SignalEntity(3, 4, "0912000002");
        // A session built from a bundle sends a PreKeySignalMessage first, which the receiving
        // store opens with no existing session.
        byte[] sent = new SignalSession(binh.getStore(), published, new SignalProtocolAddress("0912000001", 1)).encryptV2("Xin chào");
        assertEquals("Xin chào", new SignalSession(an, null, binh.getAddress()).decrypt(new PreKeySignalMessage(sent)));
    }

    private static PrivateKey testServerKey() throws Exception {
        try (InputStream in = EncryptDataTest.class.getResourceAsStream("/com/jalrolix/citizens/localserver/rsa_private_key.txt");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The first line of the key file is skipped; the second holds the Base64 PKCS#8 key.
            scanner.nextLine();
            byte[] der = Base64.decode(scanner.nextLine(), Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }
}
