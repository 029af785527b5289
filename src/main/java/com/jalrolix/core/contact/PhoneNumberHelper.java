package com.jalrolix.core.contact;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone number rules on top of libphonenumber. A jid number (the chat id of a user) is the
 * national form with a leading 0 for numbers of the SDK's region ("+84912345678" gives
 * "0912345678" for VN) and the E.164 form for any other country.
 */
public final class PhoneNumberHelper {
    private static final String VIETTEL = "viettel";
    private static final String[] VIETTEL_PREFIXES = {
            "086", "096", "097", "098", "032", "033", "034", "035", "036", "037", "038", "039"};

    private static volatile PhoneNumberHelper instance;

    private String regionCode = "VN";

    private PhoneNumberHelper() {
    }

    public static PhoneNumberHelper getInstant() {
        if (instance == null) {
            synchronized (PhoneNumberHelper.class) {
                if (instance == null) instance = new PhoneNumberHelper();
            }
        }
        return instance;
    }

    public void setRegionCode(String regionCode) {
        if (!TextUtils.isEmpty(regionCode)) this.regionCode = regionCode.toUpperCase();
    }

    /** Parses a number as typed or stored on the device; null when it can't be parsed. */
    public Phonenumber.PhoneNumber getPhoneNumberProtocol(PhoneNumberUtil util, String rawNumber, String regionCode) {
        if (TextUtils.isEmpty(rawNumber)) return null;
        try {
            return util.parse(rawNumber, regionCode);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public boolean isValidPhoneNumber(PhoneNumberUtil util, Phonenumber.PhoneNumber phoneNumber) {
        return phoneNumber != null && util.isValidNumber(phoneNumber);
    }

    /** A jid number (or any typed number) is valid when it parses to a valid number of the region. */
    public boolean isValidPhoneNumber(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        return isValidPhoneNumber(util, getPhoneNumberProtocol(util, number, regionCode));
    }

    /** The number shown to the user: national format inside the region, international outside. */
    public String getRawNumber(PhoneNumberUtil util, Phonenumber.PhoneNumber phoneNumber, String regionCode) {
        PhoneNumberUtil.PhoneNumberFormat format =
                phoneNumber.getCountryCode() == util.getCountryCodeForRegion(regionCode)
                        ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                        : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;
        return util.format(phoneNumber, format);
    }

    public String getNumberJidFromNumberE164(String numberE164) {
        if (TextUtils.isEmpty(numberE164)) return null;
        String prefix = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode);
        if (numberE164.startsWith(prefix)) {
            return "0" + numberE164.substring(prefix.length());
        }
        return numberE164;
    }

    /** The operator sent by the server decides; without one the number's prefix does. */
    public boolean isViettel(String operator, String number) {
        if (!TextUtils.isEmpty(operator)) return VIETTEL.equalsIgnoreCase(operator);
        return isViettelNumber(number);
    }

    public boolean isViettelNumber(String number) {
        if (TextUtils.isEmpty(number)) return false;
        String jid = number;
        if (jid.startsWith("+84")) jid = "0" + jid.substring(3);
        else if (jid.startsWith("84")) jid = "0" + jid.substring(2);
        for (String prefix : VIETTEL_PREFIXES) {
            if (jid.startsWith(prefix)) return true;
        }
        return false;
    }
}
