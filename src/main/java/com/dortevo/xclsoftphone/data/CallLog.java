package com.dortevo.xclsoftphone.data;

import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * One call history entry. The type codes are those of the device call log; the date is epoch
 * milliseconds and the duration seconds, both as text.
 */
public class CallLog {
    private String mName;
    private String mNumber;
    private int mType;
    private String mFullDate;
    private String mFullDuration;
    private Uri mContactUri;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getFullDate() {
        return mFullDate;
    }

    public void setFullDate(String fullDate) {
        mFullDate = fullDate;
    }

    public String getFullDuration() {
        return mFullDuration;
    }

    public void setFullDuration(String fullDuration) {
        mFullDuration = fullDuration;
    }

    /**
     * Null when the entry is not linked to a device contact.
     */
    public Uri getContactUri() {
        return mContactUri;
    }

    public void setContactUri(Uri contactUri) {
        mContactUri = contactUri;
    }

    public boolean isInboundCall() {
        return mType == Calls.INCOMING_TYPE;
    }

    public boolean isOutboundCall() {
        return mType == Calls.OUTGOING_TYPE;
    }

    public boolean isMissedCall() {
        return mType == Calls.MISSED_TYPE;
    }

    public boolean isVoiceMail() {
        return mType == Calls.VOICEMAIL_TYPE;
    }
}
