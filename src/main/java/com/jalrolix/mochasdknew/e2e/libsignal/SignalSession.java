package com.jalrolix.mochasdknew.e2e.libsignal;

import org.whispersystems.libsignal.DuplicateMessageException;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.InvalidMessageException;
import org.whispersystems.libsignal.LegacyMessageException;
import org.whispersystems.libsignal.SessionBuilder;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.UntrustedIdentityException;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;

import java.nio.charset.StandardCharsets;

/**
 * One E2E text exchange with a peer. Every message opens its own session from the peer's pre key
 * bundle, so each one travels as a PreKeySignalMessage that the peer can decrypt with nothing but
 * its stored keys (the store is rebuilt from its serialized form for every message).
 */
public class SignalSession {
    private final SignalProtocolStore store;
    private final PreKeyBundle preKeyBundle;
    private final SignalProtocolAddress address;

    public SignalSession(SignalProtocolStore store, PreKeyBundle preKeyBundle, SignalProtocolAddress address) {
        this.store = store;
        this.preKeyBundle = preKeyBundle;
        this.address = address;
    }

    /** Encrypts UTF-8 text for the peer; returns the serialized PreKeySignalMessage. */
    public byte[] encryptV2(String content) throws InvalidKeyException, UntrustedIdentityException {
        new SessionBuilder(store, address).process(preKeyBundle);
        return new SessionCipher(store, address).encrypt(content.getBytes(StandardCharsets.UTF_8)).serialize();
    }

    /** Decrypts a message the peer built with encryptV2. */
    public String decrypt(PreKeySignalMessage message) throws DuplicateMessageException, LegacyMessageException,
            InvalidMessageException, InvalidKeyIdException, InvalidKeyException, UntrustedIdentityException {
        return new String(new SessionCipher(store, address).decrypt(message), StandardCharsets.UTF_8);
    }
}
