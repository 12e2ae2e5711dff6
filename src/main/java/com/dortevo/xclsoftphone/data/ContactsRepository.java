/*
 * Queries every phone number row from the device contacts provider, sorted by display name, and
 * groups the rows by contact id into one Contact per contact. Each Contact gets a lookup URI built
 * from its id and lookup key, and each row appends a type label and a number in cursor order. The
 * work runs synchronously on the calling thread.
 */
package com.dortevo.xclsoftphone.data;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dortevo.xclsoftphone.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device contacts, one Contact per contact with all its phone numbers. The LiveData
 * holds a mutable list when returned.
 */
public class ContactsRepository {
    private final Application mApplication;

    public ContactsRepository(Application application) {
        mApplication = application;
    }

    /**
     * Empty without READ_CONTACTS.
     */
    public LiveData<List<Contact>> fetchContacts() {
        List<Contact> contacts = new ArrayList<>();

        if (AppUtils.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
            // LinkedHashMap keeps first-seen order, so the result stays sorted by the name on each
            // contact's first row.
            Map<Long, Contact> contactMap = new LinkedHashMap<>();
            String[] projection = {Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL};
            try (Cursor cursor = mApplication.getContentResolver().query(Phone.CONTENT_URI, projection,
                    null, null, Phone.DISPLAY_NAME)) {
                while (cursor != null && cursor.moveToNext()) {
                    long contactId = cursor.getLong(0);
                    // A contact with two numbers gives two rows with the same id; the second finds
                    // the existing Contact and only appends its number.
                    Contact contact = contactMap.get(contactId);
                    if (contact == null) {
                        contact = new Contact(cursor.getString(2),
                                ContactsContract.Contacts.getLookupUri(contactId, cursor.getString(1)));
                        contactMap.put(contactId, contact);
                    }
                    // getTypeLabel returns the localized type name, or the label column when the
                    // type is custom.
                    CharSequence type = Phone.getTypeLabel(mApplication.getResources(), cursor.getInt(4), cursor.getString(5));
                    contact.addPhoneNumber(type.toString(), cursor.getString(3));
                }
            }
            contacts.addAll(contactMap.values());
        }

        return new MutableLiveData<>(contacts);
    }
}
