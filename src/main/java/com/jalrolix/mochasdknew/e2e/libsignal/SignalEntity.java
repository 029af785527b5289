/*
 * Creates a new Signal identity for one account: a random identity key pair and registration id, a
 * one-time pre-key, and a signed pre-key whose public key is signed with the identity private key.
 * The public halves go into a PreKeyBundle for upload, and the private records go into a new
 * SignalProtocolStore under the ids the caller passes, so the store can later be serialized by
 * those same ids.
 */
package com.jalrolix.mochasdknew.e2e.libsignal;

import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.ecc.ECKeyPair;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.util.KeyHelper;

public class SignalEntity {
    private final SignalProtocolAddress address;
    private final SignalProtocolStore store;
    private final PreKeyBundle preKey;

    public SignalEntity(int registerPre, int registerSigned, String pn) throws InvalidKeyException, NoClassDefFoundError {
        address = new SignalProtocolAddress(pn, 1);
        IdentityKeyPair identityKeyPair = KeyHelper.generateIdentityKeyPair();
        int registrationId = KeyHelper.generateRegistrationId(false);
        store = new SignalProtocolStore(identityKeyPair, registrationId);
        IdentityKeyPair identity = store.getIdentityKeyPair();
        int regId = store.getLocalRegistrationId();
        ECKeyPair preKeyPair = Curve.generateKeyPair();
        ECKeyPair signedPreKeyPair = Curve.generateKeyPair();
        long timestamp = System.currentTimeMillis();
        byte[] signature = Curve.calculateSignature(identity.getPrivateKey(), signedPreKeyPair.getPublicKey().serialize());
        // Device id is fixed at 1, matching the address, and the pre-key ids are the caller's ids
        // rather than random ones.
        preKey = new PreKeyBundle(regId, 1,
                registerPre, preKeyPair.getPublicKey(),
                registerSigned, signedPreKeyPair.getPublicKey(),
                signature, store.getIdentityKeyPair().getPublicKey());

        PreKeyRecord unsignedPreKeyRecord = new PreKeyRecord(preKey.getPreKeyId(), preKeyPair);
        SignedPreKeyRecord signedPreKeyRecord = new SignedPreKeyRecord(registerSigned, timestamp, signedPreKeyPair, signature);

        // Stored under the same ids as in the bundle; SignalProtocolStore.serialize loads the
        // records by these ids and throws if it is given different ones.
        store.storePreKey(registerPre, unsignedPreKeyRecord);
        store.storeSignedPreKey(registerSigned, signedPreKeyRecord);
    }


    public SignalProtocolStore getStore() {
        return store;
    }

    public PreKeyBundle getPreKey() {
        return preKey;
    }

    public SignalProtocolAddress getAddress() {
        return address;
    }
}
