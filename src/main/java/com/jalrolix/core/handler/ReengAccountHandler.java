package com.jalrolix.core.handler;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalrolix.core.handler.contact.ContactHandler;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.database.entity.PhoneNumber;
import com.jalrolix.database.entity.ReengAccount;
import com.jalrolix.mochasdknew.common.MochaSDKManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the logged-in account. The account is kept as JSON in the encrypted preferences, so it
 * survives restarts: saveAccount writes it, loadAccount reads it back, logout removes it.
 * Written in Java so Kotlin callers may use both the property and the getter form.
 */
public class ReengAccountHandler {

    private static final String KEY_ACCOUNT = "ms_reeng_account";

    private static volatile ReengAccountHandler instance;

    /**
     * Lets Java callers write ReengAccountHandler.Companion.getInstance(context).
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public ReengAccountHandler getInstance(Context context) {
            return ReengAccountHandler.getInstance(context);
        }

        public ReengAccountHandler getInstanceNullAble() {
            return ReengAccountHandler.getInstanceNullAble();
        }
    }

    public static ReengAccountHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (ReengAccountHandler.class) {
                if (instance == null) {
                    instance = new ReengAccountHandler(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The handler only when something already created it; no context is needed.
     */
    public static ReengAccountHandler getInstanceNullAble() {
        return instance;
    }

    private final Context context;
    private final Gson gson = new Gson();
    private ReengAccount reengAccount;
    private final List<PhoneNumber> listPhoneNumberOfMe = new ArrayList<>();
    private final List<PhoneNumber> listPhoneNumberOther = new ArrayList<>();

    private ReengAccountHandler(Context context) {
        this.context = context;
    }

    public ReengAccount getReengAccount() {
        return reengAccount;
    }

    public void setReengAccount(ReengAccount reengAccount) {
        this.reengAccount = reengAccount;
    }

    /**
     * Reads the stored account; no stored account leaves it null.
     */
    public synchronized void loadAccount() {
        String json = EncryptSharePreferenceUtil.Companion.getInstance(context).getString(KEY_ACCOUNT);
        if (!TextUtils.isEmpty(json)) {
            try {
                reengAccount = gson.fromJson(json, ReengAccount.class);
            } catch (Exception e) {
                reengAccount = null;
            }
        }
    }

    public synchronized void saveAccount() {
        if (reengAccount == null) return;
        EncryptSharePreferenceUtil.Companion.getInstance(context).putString(KEY_ACCOUNT, gson.toJson(reengAccount));
    }

    public synchronized void logout() {
        EncryptSharePreferenceUtil.Companion.getInstance(context).clear(KEY_ACCOUNT);
        release();
    }

    public void release() {
        reengAccount = null;
        listPhoneNumberOfMe.clear();
        listPhoneNumberOther.clear();
    }

    /**
     * A usable account has a number.
     */
    public boolean isValidAccount() {
        return reengAccount != null && !TextUtils.isEmpty(reengAccount.getNumber());
    }

    public String getMyNumber() {
        return reengAccount != null ? reengAccount.getNumber() : "";
    }

    /**
     * The session token given by the chat server; before login, an empty string.
     */
    public String getToken() {
        String token = reengAccount != null ? reengAccount.getToken() : null;
        return token != null ? token : "";
    }

    public String getLanguage() {
        return reengAccount != null ? reengAccount.getLanguage() : MochaSDKManager.Companion.getInstance().getLanguageCode();
    }

    /**
     * The account's country code, else the SDK's.
     */
    public String getRegionCode() {
        if (reengAccount != null && !TextUtils.isEmpty(reengAccount.getCountryCode())) {
            return reengAccount.getCountryCode();
        }
        return MochaSDKManager.Companion.getInstance().getCountryCode();
    }

    public int getUsingDesktop() {
        return reengAccount != null ? reengAccount.getUsingDesktop() : 0;
    }

    /**
     * Stores the desktop-login flag that the server sends in presences.
     */
    public void updateUsingDesktop(int usingDesktop) {
        if (reengAccount != null && reengAccount.getUsingDesktop() != usingDesktop) {
            reengAccount.setUsingDesktop(usingDesktop);
            saveAccount();
        }
    }

    public List<PhoneNumber> getListPhoneNumberOfMe() {
        return listPhoneNumberOfMe;
    }

    public List<PhoneNumber> getListPhoneNumberOther() {
        return listPhoneNumberOther;
    }

    /**
     * Refreshes the cached phone number entry of the logged-in user.
     */
    public void setListPhoneNumberOfMe() {
        listPhoneNumberOfMe.clear();
        if (isValidAccount()) {
            listPhoneNumberOfMe.add(ContactHandler.Companion.getInstance(context).findPhoneNumberInMem(getMyNumber(), ""));
        }
    }

    /**
     * Refreshes the cached list of known numbers other than the user's own.
     */
    public void setListPhoneNumberOther() {
        listPhoneNumberOther.clear();
        List<PhoneNumber> all = ContactHandler.Companion.getInstance(context).getListPhoneNumber();
        if (all == null) return;
        String myNumber = getMyNumber();
        for (PhoneNumber phoneNumber : all) {
            if (!myNumber.equals(phoneNumber.getJidNumber())) listPhoneNumberOther.add(phoneNumber);
        }
    }
}
