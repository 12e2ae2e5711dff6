/*
 * An in-memory SQLite content provider that stands in for the device's contacts and call log in
 * Robolectric tests. install() registers the class under both the ContactsContract and CallLog
 * authorities and adds a contacts viewer activity. The static phone() and call() helpers insert
 * rows through the application's ContentResolver. Each row lands in a table chosen by the URI's
 * authority. Queries pass their projection, selection and sort order straight to SQLite, so the
 * app's own column names and filters run against these rows.
 */
package com.dortevo.xclsoftphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test stand-in for the device's contacts and call log providers (in-memory SQLite) and its contacts app. */
public class DeviceProvider extends ContentProvider {
    /**
     * Created in onCreate; it lives only in memory, so rows last only as long as this provider
     * instance.
     */
    private SQLiteDatabase db;

    /** Registers both providers and an activity that views a contact. */
    public static void install() {
        // Both authorities are served by this class, and table() tells them apart per request.
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A fake contacts app: without a matching activity, an ACTION_VIEW on a content: URI
        // resolves to nothing.
        ComponentName viewer = new ComponentName("com.android.contacts", "ContactViewer");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents sent with startActivity only match filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /** A phone row of contact id (lookup key "key<id>"); type as Phone.TYPE. */
    public static void phone(long id, String name, String number, int type) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        // The lookup key is derived from the id, so id 1 gives "key1".
        v.put("lookup", "key" + id);
        v.put("display_name", name);
        v.put("data1", number);
        v.put("data2", type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** A call log row; type as Calls.TYPE. */
    public static void call(String name, String number, int type, long date, String lookupUri) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("number", number);
        v.put("type", type);
        v.put("date", date);
        // Every call row gets the same 65-second duration.
        v.put("duration", 65);
        v.put("lookup_uri", lookupUri);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // data1, data2 and data3 are the raw columns behind Phone.NUMBER, Phone.TYPE and
        // Phone.LABEL; data3 is never filled by phone(), so it stays null.
        db.execSQL("CREATE TABLE phones (contact_id INTEGER, lookup TEXT, display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        db.execSQL("CREATE TABLE calls (name TEXT, number TEXT, type INTEGER, date INTEGER, duration INTEGER, lookup_uri TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // Any authority other than CallLog's falls through to the phones table.
        return uri.getAuthority().equals(CallLog.AUTHORITY) ? "calls" : "phones";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI's path and parameters are ignored, so every contacts URI reads the same phones
        // table with no grouping.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        db.insert(table(uri), null, values);
        // Hands back the table URI that was passed in, not the URI of the new row.
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
