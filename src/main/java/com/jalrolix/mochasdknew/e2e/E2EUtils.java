/*
 * Keeps this device's Signal protocol key state for end-to-end encryption. getSignalProtocolStore
 * rebuilds the store from bytes saved in encrypted preferences, and when none are saved,
 * registerPreKey generates new keys, saves the store and the public pre-key bundle, and uploads
 * the bundle. Both paths take the pre-key ids from the hash codes of "PRE_" and "SIGNED_" joined
 * to the user's number, so the ids used to save match those used to reload. The upload runs on its
 * own thread, guarded by sendingPrekey, and a success is recorded as KEY_REGISTER_E2E.
 */
package com.jalrolix.mochasdknew.e2e;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.jalrolix.core.handler.ReengAccountHandler;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.core.xmpp.XMPPManager;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.e2e.libsignal.Base64;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalEntity;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalProtocolStore;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalUtils;
import com.jalrolix.util.LogDebugHelper;

import java.io.IOException;
import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQInfo;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.state.PreKeyBundle;

import timber.log.Timber;

public class E2EUtils {
    private static final String TAG = E2EUtils.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static E2EUtils instance;
    private final Context context;
    private SignalProtocolStore signalProtocolStore;
    private HashMap<String, PreKeyBundle> hashMapEncrypt = new HashMap<>();
    /**
     * Decoded store bytes cached for the instance; once non-null, getSignalProtocolStore no longer
     * reads preferences or calls registerPreKey.
     */
    private byte[] e2eSerialize;
    /**
     * True while an upload is in flight or after one succeeded; reset to false only when the reply
     * is not a RESULT or the send throws, which lets a later call retry.
     */
    public boolean sendingPrekey;


    public E2EUtils(Context context) {
        this.context = context;
        getSignalProtocolStore();
    }


    /**
     * Creates the shared instance on the first call and keeps that caller's context; contexts
     * passed on later calls are ignored.
     */
    public static E2EUtils getInstance(Context mContext) {
        if (instance == null) {
            instance = new E2EUtils(mContext);
        }
        return instance;
    }


    public HashMap<String, PreKeyBundle> getHashMapEncrypt() {
        return hashMapEncrypt;
    }

    public void setHashMapEncrypt(HashMap<String, PreKeyBundle> hashMapEncrypt) {
        this.hashMapEncrypt = hashMapEncrypt;
    }

    public SignalProtocolStore getSignalProtocolStore() {
        try {
            if (e2eSerialize == null) {
                EncryptSharePreferenceUtil pref = EncryptSharePreferenceUtil.Companion.getInstance(context);
                // registerPreKey saves the store as Base64 text under KEY_SIGNAL_STORE; an empty
                // value means nothing has been saved yet.
                String serialize = pref.getString("KEY_SIGNAL_STORE", "");
                if (!TextUtils.isEmpty(serialize)) {
                    e2eSerialize = Base64.decode(serialize);
                } else {
                    // On the generate path this fills e2eSerialize, so the block below rebuilds
                    // the store from the fresh bytes; on its early returns e2eSerialize stays null
                    // and the method returns whatever signalProtocolStore already holds.
                    registerPreKey();
                }
            }
            if (e2eSerialize != null) {
                String mMsisdn = ReengAccountHandler.Companion.getInstance(context).getMyNumber();
                int registerPre = ("PRE_" + mMsisdn).hashCode();
                int registerSigned = ("SIGNED_" + mMsisdn).hashCode();
                // Builds a new store from the bytes on every call, so the returned object holds
                // only the identity, registration id and the two pre-key records the bytes carry.
                signalProtocolStore = SignalProtocolStore.from(registerPre, registerSigned, e2eSerialize);
            }
        } catch (IOException | InvalidKeyException e) {
            Timber.e(e);
        } catch (NoClassDefFoundError e) {
            Timber.e(e);
        } catch (Exception e) {
            Timber.e(e);
        }
        return signalProtocolStore;
    }

    public void registerPreKey() {
        Timber.d("registerPreKey");
        try {
            EncryptSharePreferenceUtil pref = EncryptSharePreferenceUtil.Companion.getInstance(context);
            boolean registerE2e = pref.getBoolean("KEY_REGISTER_E2E", false);
            String myPreKey = pref.getString("MY_PREKEY_E2E", "");
            if (registerE2e && !TextUtils.isEmpty(myPreKey)) {
                return;
            }
            // A saved bundle that the server has not yet accepted is re-sent as is, without new
            // keys; for example, KEY_REGISTER_E2E false with a stored bundle takes this branch,
            // while both set return above.
            if (!TextUtils.isEmpty(myPreKey)) {
                sendMyPrekey(myPreKey);
                return;
            }
            String mMsisdn = ReengAccountHandler.Companion.getInstance(context).getMyNumber();
            // Same derivation as in getSignalProtocolStore; SignalEntity stores the records under
            // these ids and serialize loads them back by them.
            int registerPre = ("PRE_" + mMsisdn).hashCode();
            int registerSigned = ("SIGNED_" + mMsisdn).hashCode();
            SignalEntity entity = new SignalEntity(registerPre, registerSigned, mMsisdn);
            this.signalProtocolStore = entity.getStore();
            this.e2eSerialize = signalProtocolStore.serialize(registerPre, registerSigned);
            PreKeyBundle preKeyBundle = entity.getPreKey();
            String preKeyBundleString = SignalUtils.preKeyBundle2String(preKeyBundle);

            //luu local me
            pref.putString("KEY_SIGNAL_STORE", Base64.encodeBytes(e2eSerialize));
            // Saved before the upload, so after a failed send the next call re-sends this bundle
            // through the branch above instead of generating new keys.
            pref.putString("MY_PREKEY_E2E", preKeyBundleString);
            XMPPManager.Companion.getInstance(context).updatePreKey(preKeyBundleString);
            sendMyPrekey(preKeyBundleString);
        } catch (NoClassDefFoundError e) {
            Timber.e(e);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void sendMyPrekey(String myPreKey) {
        Timber.d("sendMyPrekey");
        if (!TextUtils.isEmpty(myPreKey)) {
            if (sendingPrekey) {
                if (LogDebugHelper.getInstance() != null) {
                    LogDebugHelper.getInstance().logDebugContent("sendingPrekey: " + myPreKey);
                }
                return;
            }
            // Without an authenticated connection this returns before setting sendingPrekey, so a
            // later call can still send.
            if (!MochaSDKManager.Companion.getInstance().getXmppManager().isAuthenticated()) return;
            // Set before the thread starts, so a second call made while the request is pending
            // returns at the check above.
            sendingPrekey = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os
                            .Process.THREAD_PRIORITY_BACKGROUND);
                    IQInfo iqInfo = new IQInfo("reeng:iq:e2e");
                    iqInfo.setType(IQ.Type.SET);
                    iqInfo.addElements("clientType", "Android");
                    iqInfo.addElements("e2e_prekey", myPreKey);
                    try {
                        IQ iqResponse = MochaSDKManager.Companion.getInstance().getXmppManager().sendPacketThenWaitingResponse(iqInfo, false);
                        if (iqResponse != null && iqResponse.getType() != null && iqResponse.getType() == IQ.Type.RESULT) {
                            if (LogDebugHelper.getInstance() != null) {
                                LogDebugHelper.getInstance().logDebugContent("--------- upload key success: " + myPreKey);
                            }
                            EncryptSharePreferenceUtil pref = EncryptSharePreferenceUtil.Companion.getInstance(context);
                            // From now on registerPreKey returns early; sendingPrekey stays true,
                            // so this instance tries no further upload.
                            pref.putBoolean("KEY_REGISTER_E2E", true);
                        } else {
                            if (LogDebugHelper.getInstance() != null) {
                                LogDebugHelper.getInstance().logDebugContent("sendingPrekey false " + myPreKey);
                            }
                            sendingPrekey = false;
                        }
                    } catch (Exception e) {
                        sendingPrekey = false;
                        if (LogDebugHelper.getInstance() != null) {
                            LogDebugHelper.getInstance().logDebugContent("sendingPrekey false exception " + myPreKey);
                        }
                    }
                }
            }).start();
        }
    }
}
