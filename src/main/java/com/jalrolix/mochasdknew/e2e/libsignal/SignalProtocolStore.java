/*
 * Extends the library's in-memory store with a byte format for saving and restoring what this app
 * generates: the identity key pair, the registration id, one pre-key record and one signed pre-key
 * record. The record ids are not written, so callers pass the same two ids to serialize and to
 * from. Other in-memory state, such as sessions, is not written either, so a store rebuilt from
 * bytes starts without it.
 */
package com.jalrolix.mochasdknew.e2e.libsignal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.state.impl.InMemorySignalProtocolStore;

public class SignalProtocolStore extends InMemorySignalProtocolStore {
    public SignalProtocolStore(IdentityKeyPair identityKeyPair, int registrationId) {
        super(identityKeyPair, registrationId);
    }

    // Layout: identity length + bytes, registration id, pre key length + bytes, signed pre key length + bytes
    public static SignalProtocolStore from(int registerPre, int registerSigned, byte[] serialize) throws IOException, InvalidKeyException {
        // Reads the fields in the order serialize writes them; each int is four big-endian bytes
        // from DataInputStream, and each length sizes the array that is read next.
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream(new ByteArrayInputStream(serialize));
            int identityLen = inputStream.readInt();
            byte[] identity = new byte[identityLen];
            inputStream.read(identity, 0, identityLen);

            int regId = inputStream.readInt();

            int preKeyLen = inputStream.readInt();
            byte[] preKey = new byte[preKeyLen];
            inputStream.read(preKey, 0, preKeyLen);

            int signedPreKeyLen = inputStream.readInt();
            byte[] signedPreKey = new byte[signedPreKeyLen];
            inputStream.read(signedPreKey, 0, signedPreKeyLen);

            // The library constructors throw on bytes they cannot parse, and those exceptions
            // propagate to the caller.
            IdentityKeyPair identityKeyPair = new IdentityKeyPair(identity);
            PreKeyRecord unsignedPreKeyRecord = new PreKeyRecord(preKey);
            SignedPreKeyRecord signedPreKeyRecord = new SignedPreKeyRecord(signedPreKey);
            SignalProtocolStore protocolStore = new SignalProtocolStore(identityKeyPair, regId);
            // The records are stored again under the caller's ids, so from must receive the ids
            // that were used when saving.
            protocolStore.storePreKey(registerPre, unsignedPreKeyRecord);
            protocolStore.storeSignedPreKey(registerSigned, signedPreKeyRecord);
            return protocolStore;
        } catch (IOException ex) {
            throw ex;
        } catch (InvalidKeyException ex) {
            throw ex;
        } finally {
            if (inputStream != null) inputStream.close();
        }
    }


    /**
     * Loads both records by id first, which throws InvalidKeyIdException if either is absent,
     * before anything is written. For example, a 100-byte identity, a 60-byte pre-key and a
     * 150-byte signed pre-key give 4+100+4+4+60+4+150 = 326 bytes.
     */
    public byte[] serialize(int registerPre, int registerSigned) throws InvalidKeyIdException, IOException {
        IdentityKeyPair identityKeyPair = getIdentityKeyPair();
        int regIdProtocol = getLocalRegistrationId();
        PreKeyRecord unsignedPreKeyRecord = loadPreKey(registerPre);
        SignedPreKeyRecord signedPreKeyRecord = loadSignedPreKey(registerSigned);

        byte[] identity = identityKeyPair.serialize();
        byte[] preKey = unsignedPreKeyRecord.serialize();
        byte[] signedPreKey = signedPreKeyRecord.serialize();
        ByteArrayOutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;

        try {
            outputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);

            dataOutputStream.writeInt(identity.length);
            dataOutputStream.write(identity);

            dataOutputStream.writeInt(regIdProtocol);

            dataOutputStream.writeInt(preKey.length);
            dataOutputStream.write(preKey);

            dataOutputStream.writeInt(signedPreKey.length);
            dataOutputStream.write(signedPreKey);

            // DataOutputStream passes each write straight to the backing stream, so the copy taken
            // here already holds every field without a flush.
            byte[] byteArrays = outputStream.toByteArray();
            outputStream.close();
            dataOutputStream.close();
            return byteArrays;
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (outputStream != null) outputStream.close();
            if (dataOutputStream != null) dataOutputStream.close();
        }
    }
}
