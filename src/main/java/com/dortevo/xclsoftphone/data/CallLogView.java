/*
 * Wraps one CallLog for a list row, adding a mutable expanded flag and formatting the date and
 * duration through Utils on each call.
 */
package com.dortevo.xclsoftphone.data;

import com.dortevo.xclsoftphone.util.Utils;

import java.util.concurrent.TimeUnit;

/**
 * A call log row with its expanded state.
 */
public class CallLogView {
    private final CallLog mCallLog;
    private boolean mIsVisible;

    public CallLogView(CallLog callLog) {
        mCallLog = callLog;
    }

    public CallLog getCallLog() {
        return mCallLog;
    }

    public String getName() {
        return mCallLog.getName();
    }

    public String getNumber() {
        return mCallLog.getNumber();
    }

    public String getFormattedDate() {
        return Utils.getFormattedDate(mCallLog.getFullDate());
    }

    public String getFormattedDuration() {
        // The stored duration is seconds, converted to milliseconds before formatting, so "95"
        // becomes 95000; text that is not a number throws NumberFormatException.
        return Utils.getFormattedDuration(TimeUnit.SECONDS.toMillis(Long.parseLong(mCallLog.getFullDuration())));
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisibility(boolean visible) {
        mIsVisible = visible;
    }
}
