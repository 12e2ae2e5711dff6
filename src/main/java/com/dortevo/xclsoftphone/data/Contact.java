package com.dortevo.xclsoftphone.data;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact with its numbers and their type labels. A directory contact has a phone and maybe a
 * speed dial code; a device contact has a lookup URI.
 */
public class Contact {
    private final String mName;
    private final String mPhone;
    private final String mSpeedDialCode;
    private Uri mLookupUri;
    private final List<String> mPhoneNumbers = new ArrayList<>();
    private final List<String> mPhoneTypes = new ArrayList<>();

    /**
     * The phone only marks the contact as remote; numbers are added with addPhoneNumber.
     */
    public Contact(String name, String phone, String speedDialCode) {
        mName = name;
        mPhone = phone;
        mSpeedDialCode = speedDialCode;
    }

    public Contact(String name, Uri lookupUri) {
        this(name, "", "");
        mLookupUri = lookupUri;
    }

    public String getName() {
        return mName;
    }

    public void addPhoneNumber(String type, String number) {
        mPhoneTypes.add(type);
        mPhoneNumbers.add(number);
    }

    public String getPhone(int position) {
        return mPhoneNumbers.get(position);
    }

    public String getPhoneTypeString(int position) {
        return mPhoneTypes.get(position);
    }

    public int getContactPhoneCount() {
        return mPhoneNumbers.size();
    }

    /**
     * Null for a contact not on the device.
     */
    public Uri getLookupUri() {
        return mLookupUri;
    }

    public boolean isContactRemote() {
        return !mPhone.isEmpty();
    }

    public boolean isContactSpeedDial() {
        return !mSpeedDialCode.isEmpty();
    }
}
