/*
 * Converts Signal prekey bundles to and from a Base64 string, and creates a new local bundle whose
 * key pairs go into the protocol store. preKeyBundle2String writes fixed ints and length-prefixed
 * byte blocks in one fixed order, and string2PreKeyBundle reads them back in that same order.
 * string2PreKeyBundle uses readBytes to check each length before reading the block. A bundle from
 * getPreKey is the kind of value preKeyBundle2String turns into text. The matching private keys
 * stay in the store under the bundle's ids.
 */
package com.jalrolix.mochasdknew.e2e.libsignal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.ecc.ECKeyPair;
import org.whispersystems.libsignal.ecc.ECPublicKey;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;

import timber.log.Timber;

public class SignalUtils {
    /**
     * Positions of the eight bundle fields, in the same order that preKeyBundle2String writes them
     * and string2PreKeyBundle reads them.
     */
    private static final int REGISTRATION_ID_INDEX = 0;
    private static final int DEVICE_ID_INDEX = 1;
    private static final int PREKEY_ID_INDEX = 2;
    private static final int PREKEY_PUBLIC_INDEX = 3;
    private static final int SIGNED_PREKEY_ID_INDEX = 4;
    private static final int SIGNED_PREKEY_PUBLIC_INDEX = 5;
    private static final int SIGNED_PREKEY_SIGNATURE_INDEX = 6;
    private static final int IDENTITY_KEY_INDEX = 7;

    /**
     * The ints are 4-byte big-endian. After them come the prekey, signed prekey, signature and
     * identity blocks, each preceded by its length. With 33-byte keys and a 64-byte signature,
     * that is 8 ints (32 bytes) plus 163 bytes, so 195 bytes in all, which Base64 turns into 260
     * characters.
     */
    public static String preKeyBundle2String(PreKeyBundle preKey) throws IOException {
        String result = "";
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(preKey.getRegistrationId());
            dos.writeInt(preKey.getDeviceId());

            dos.writeInt(preKey.getPreKeyId());
            // The bundle must carry a one-time prekey, because the format has no way to mark one
            // as absent.
            byte[] preKeyPublic = preKey.getPreKey().serialize();
            dos.writeInt(preKeyPublic.length);
            dos.write(preKeyPublic);


            dos.writeInt(preKey.getSignedPreKeyId());
            byte[] signedPreKeyPublic = preKey.getSignedPreKey().serialize();
            dos.writeInt(signedPreKeyPublic.length);
            dos.write(signedPreKeyPublic);


            byte[] signedPreKeySignature = preKey.getSignedPreKeySignature();
            dos.writeInt(signedPreKeySignature.length);
            dos.write(signedPreKeySignature);


            byte[] identityKey = preKey.getIdentityKey().serialize();
            dos.writeInt(identityKey.length);
            dos.write(identityKey);


            result = Base64.encodeBytes(baos.toByteArray());
        } finally {
            if (baos != null) baos.close();
            if (dos != null) dos.close();
        }

        return result;
    }

    /**
     * Parses the output of preKeyBundle2String field by field in its exact order. Input that is
     * truncated or laid out differently fails in one of two ways: with an IOException from readInt
     * or readBytes, or with an InvalidKeyException when a key is decoded.
     */
    public static PreKeyBundle string2PreKeyBundle(String encodedKey) throws IOException, InvalidKeyException{
        PreKeyBundle preKeyBundle = null;
        DataInputStream dis = null;
        try {
            byte[] data = Base64.decode(encodedKey);
            dis = new DataInputStream(new ByteArrayInputStream(data));


            int registrationId= dis.readInt();
            int deviceId = dis.readInt();


            int preKeyId = dis.readInt();
            int preKeyPublicLength = dis.readInt();
            byte[] preKeyPublic = readBytes(dis, preKeyPublicLength);

            int signedPreKeyId = dis.readInt();
            int signedPreKeyPublicLength = dis.readInt();
            byte[] signedPreKeyPublic = readBytes(dis, signedPreKeyPublicLength);


            int signedPreKeySignatureLength = dis.readInt();
            byte[] signedPreKeySignature = readBytes(dis, signedPreKeySignatureLength);

            int identityKeyLength = dis.readInt();
            byte[] identityKey = readBytes(dis, identityKeyLength);


            // Offset 0 is used because each block holds exactly one serialized key, starting with
            // its type byte.
            ECPublicKey pk_preKeyPublic = Curve.decodePoint(preKeyPublic, 0);
            ECPublicKey pk_signedPreKeyPublic = Curve.decodePoint(signedPreKeyPublic, 0);
            IdentityKey pk_identityKey = new IdentityKey(identityKey, 0);


            preKeyBundle = new PreKeyBundle(registrationId, deviceId, preKeyId, pk_preKeyPublic,
                    signedPreKeyId, pk_signedPreKeyPublic, signedPreKeySignature, pk_identityKey);

        } catch (IOException e) {
            throw e;
        } catch (InvalidKeyException e) {
            throw e;
        } finally {
            if (dis != null) {
                dis.close();
            }
        }
        return preKeyBundle;
    }

    /**
     * ByteArrayInputStream reports the bytes that are left through available(). A corrupt length
     * that is negative, or larger than what remains (for example 33 when only 10 bytes are left),
     * is rejected before any array is allocated.
     */
    private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        if (length < 0 || length > dis.available()) {
            throw new IOException("Invalid length: " + length);
        }
        byte[] bytes = new byte[length];
        dis.readFully(bytes);
        return bytes;
    }


    /**
     * Builds a bundle from freshly generated key pairs on every call, and only their public halves
     * go into it; the pairs are stored in protocolStore under the given ids. The signature covers
     * the serialized signed prekey public key and is made with the stored identity private key, so
     * a peer can check it against the identity key in the same bundle. The device id is always 1.
     * Returns null when InvalidKeyException is thrown.
     */
    public static PreKeyBundle getPreKey(int preKeyId, int signedPreKeyId, SignalProtocolStore protocolStore) {
        PreKeyBundle myPreKey = null;
        try {
            // The identity public key and the signing private key both come from this stored pair,
            // so the store must already hold one.
            IdentityKeyPair identityKeyPair = protocolStore.getIdentityKeyPair();
            IdentityKey identityKey = identityKeyPair.getPublicKey();

            ECKeyPair preKeyPair =  Curve.generateKeyPair();
            ECKeyPair signedPreKeyPair = Curve.generateKeyPair();
            byte[] signedPreKeypPublicSig = Curve.calculateSignature(identityKeyPair.getPrivateKey(),
                    signedPreKeyPair.getPublicKey().serialize());


            int registrationId = protocolStore.getLocalRegistrationId();
            int deviceId = 1;
            ECPublicKey preKeyPublic = preKeyPair.getPublicKey();
            ECPublicKey signedPreKeyPublic = signedPreKeyPair.getPublicKey();

            myPreKey = new PreKeyBundle(registrationId, deviceId, preKeyId, preKeyPublic,
                    signedPreKeyId, signedPreKeyPublic, signedPreKeypPublicSig, identityKey);
            // The one-time prekey and the signed prekey are stored under the same ids the bundle
            // carries. The signature and a timestamp are kept with the signed prekey.
            protocolStore.storePreKey(preKeyId, new PreKeyRecord(preKeyId, preKeyPair));
            protocolStore.storeSignedPreKey(signedPreKeyId, new SignedPreKeyRecord(signedPreKeyId,
                    System.currentTimeMillis(), signedPreKeyPair, signedPreKeypPublicSig));
        } catch (InvalidKeyException e){
            // InvalidKeyException can come from calculateSignature, which runs before either
            // record is stored. In that case nothing is saved and null is returned.
            Timber.e("E2E", "E2E--" + e.getMessage());
        }
        return myPreKey;
    }
}
