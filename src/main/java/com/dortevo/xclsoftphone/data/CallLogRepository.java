/*
 * Queries the device call log content provider for the calls of one type and turns each row into a
 * CallLog, returned in a LiveData that already holds the finished list. The query runs
 * synchronously on the calling thread, and the permission check alone decides whether any rows are
 * read.
 */
package com.dortevo.xclsoftphone.data;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dortevo.xclsoftphone.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device call log. The LiveData holds its list when returned.
 */
public class CallLogRepository {
    private final Application mApplication;

    public CallLogRepository(Application application) {
        mApplication = application;
    }

    /**
     * Entries of one Calls type, newest first. Empty without READ_CALL_LOG.
     */
    public LiveData<List<CallLog>> fetchCallLogs(int type) {
        List<CallLog> callLogs = new ArrayList<>();

        if (AppUtils.isPermissionGranted(Manifest.permission.READ_CALL_LOG)) {
            // The column order here fixes the indexes 0 to 5 read below; reordering it without
            // changing the getters reads the wrong columns.
            String[] projection = {Calls.CACHED_NAME, Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION, Calls.CACHED_LOOKUP_URI};
            // try-with-resources closes the cursor, and a null cursor ends the loop at once,
            // leaving the list empty.
            try (Cursor cursor = mApplication.getContentResolver().query(Calls.CONTENT_URI, projection,
                    Calls.TYPE + " = ?", new String[]{String.valueOf(type)}, Calls.DEFAULT_SORT_ORDER)) {
                while (cursor != null && cursor.moveToNext()) {
                    CallLog callLog = new CallLog();
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    // A call with no cached name shows its number, as the server history does.
                    callLog.setName(name != null && !name.isEmpty() ? name : number);
                    callLog.setNumber(number);
                    callLog.setType(cursor.getInt(2));
                    // Date and duration are kept as the decimal text of the raw longs, so a
                    // 95-second call stores "95", which CallLogView parses back.
                    callLog.setFullDate(String.valueOf(cursor.getLong(3)));
                    callLog.setFullDuration(String.valueOf(cursor.getLong(4)));
                    String lookupUri = cursor.getString(5);
                    // A row with no cached lookup URI leaves the contact URI null.
                    if (lookupUri != null) {
                        callLog.setContactUri(Uri.parse(lookupUri));
                    }
                    callLogs.add(callLog);
                }
            }
        }

        return new MutableLiveData<>(callLogs);
    }
}
