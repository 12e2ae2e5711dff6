/*
 * Static helpers for an Android softphone, all sharing one Context kept in a singleton that init
 * creates. They cover permission and network checks, opening system settings screens, vibration,
 * screen wake-up, resource and theme lookups, user-agent text, downloads and notifications. init
 * must run before any other call: most methods dereference sInstance with no null check and throw
 * NullPointerException if it is missing, while getString, activateProximitySensor and
 * downloadAudioFile check for it. The one piece of mutable state is the proximity wake lock, which
 * shouldActivateProximitySensor, handleProximitySensor and activateProximitySensor drive from the
 * app's lifecycle state and current calls.
 */
package com.dortevo.xclsoftphone.util;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.service.ServiceState;
import com.dortevo.xclsoftphone.service.ServiceStateManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUtils {

    private final static String TAG = "AppUtils";
    /**
     * Set once by init and never replaced or cleared, so the first Context passed in is used for
     * the life of the process.
     */
    private static AppUtils sInstance;
    private final Context mContext;
    /**
     * Created lazily on the first activation and then reused, so every acquire and release acts on
     * the same lock object.
     */
    @Nullable private PowerManager.WakeLock mSensorWakeLock;

    private AppUtils(Context context) {
        this.mContext = context;
    }

    /***
     * This method must be called once on application start
     */
    public static void init(Context context) {
        // Later calls are ignored, even with a different Context, so repeated init calls are
        // harmless but cannot swap the context.
        if (sInstance == null) {
            sInstance = new AppUtils(context);
        }
    }

    public static boolean isPermissionGranted(String permission) {
        XLogger.d(TAG + "::isPermissionGranted", permission);
        // Checks against the stored context, so the answer is for this app's package; the
        // permission name is logged before the check.
        return ActivityCompat.checkSelfPermission(sInstance.mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable() {
        // Uses getActiveNetwork, the default network only; another connected network that is not
        // the default is not seen here.
        ConnectivityManager connectivityManager = (ConnectivityManager) sInstance.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // A network can vanish between the two calls, which leaves the capabilities null; that
            // counts as no network.
            if (capabilities == null) {
                XLogger.d(TAG+"::isNetworkAvailable", "There is no default network or cannot find for some reason.");
                return false;
            }
            // Only Wi-Fi, cellular and Ethernet transports count as available; any other transport
            // reaches the final false return.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                XLogger.d(TAG+"::isNetworkAvailable", "Wifi network is available");
                return true;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                XLogger.d(TAG+"::isNetworkAvailable", "Cellular/Mobile network is available");
                return true;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                XLogger.d(TAG+"::isNetworkAvailable", "Ethernet network is available");
                return true;
            }
        } else {
            XLogger.d(TAG+"::isNetworkAvailable", "There is no default network or cannot find for some reason.");
            return false;
        }
        XLogger.d(TAG+"::isNetworkAvailable", "Network capability did not found.");
        return false;
    }

    /**
     * Go to device's application settings.
     */
    public static void showAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A new-task flag is needed when the stored context is not an Activity; without it
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Builds a package: URI for this app, which the application details screen uses to pick
        // the app to show.
        Uri uri = Uri.fromParts("package", sInstance.mContext.getPackageName(), null);
        intent.setData(uri);
        sInstance.mContext.startActivity(intent);
    }

    public static void showNetworkSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sInstance.mContext.startActivity(intent);
    }

    public static void showBluetoothSettings() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed activity handles the intent, so the call
        // is skipped and logged instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(sInstance.mContext.getPackageManager()) != null) {
            sInstance.mContext.startActivity(intent);
        } else {
            XLogger.e(TAG+"::showBluetoothSettings", "Can not handle Settings.ACTION_BLUETOOTH_SETTINGS");
        }
    }

    public static void showContactInfo(Uri contactUri) {
        XLogger.d(TAG+"::showContactInfo", "contactUri " + contactUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Whatever app handles ACTION_VIEW for the given URI is opened; when none does, only an
        // error is logged.
        if (intent.resolveActivity(sInstance.mContext.getPackageManager()) != null) {
            sInstance.mContext.startActivity(intent);
        } else {
            XLogger.e(TAG+"::showContactInfo", "Can not handle ACTION_VIEW contactUri");
        }
    }

    public static void killAppProcess() {
        XLogger.d(TAG+"::killAppProcess", "");
        PackageManager pm = sInstance.mContext.getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        ActivityManager activityManager = (ActivityManager) sInstance.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        String myPackage = sInstance.mContext.getPackageName();
        for (ApplicationInfo packageInfo: packages) {
            XLogger.d(TAG+"::killAppProcess","packageName " + packageInfo.packageName);
            if(packageInfo.packageName.equals(myPackage)) {
                XLogger.d(TAG+"::killAppProcess"," " + packageInfo.packageName);
            }
        }
    }

    /**
     * Returns the Vibrator so the caller can later pass it to stopVibrate; createOneShot rejects a
     * duration of zero or less with IllegalArgumentException.
     */
    public static Vibrator vibrate(long millisecond) {
        Vibrator v = (Vibrator) sInstance.mContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(VibrationEffect.createOneShot(millisecond, VibrationEffect.DEFAULT_AMPLITUDE));
        return v;
    }

    /**
     * Null-tolerant, so a caller may pass whatever vibrate returned, or nothing if it never
     * started vibrating.
     */
    public static void stopVibrate(Vibrator vibrator) {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * True on API 31 and every later release, not only on Android 12.
     */
    public static boolean isDeviceAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Unlike the other version checks this is an exact match: true only on API 26 or 27, false on
     * everything newer.
     */
    public static boolean isDeviceAndroidOreo() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    public static boolean isDeviceAndroidTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isDeviceAndroid14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static boolean isDeviceAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Turns the screen on for up to one minute if the device is not interactive.
     * @return true if a wake-up was requested
     */
    public static boolean wakeUpDevice(String tag) {
        // When the screen is already interactive nothing is acquired and false is returned.
        PowerManager powerManager = (PowerManager) sInstance.mContext.getSystemService(Context.POWER_SERVICE);
        boolean needToWakeUp = !powerManager.isInteractive();
        if (needToWakeUp) {
            XLogger.d(TAG+"::wakeUpDevice", "need to wake up!!!!!!!!!!!!!!!!");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and ON_AFTER_RELEASE
            // keeps it on a little longer once the lock ends.
            final PowerManager.WakeLock wakeLock =  powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE
                            | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, tag);
            // The lock is not stored anywhere, so the timeout is the only thing that releases it,
            // 60000 ms after acquiring.
            wakeLock.acquire(60 * 1000L /*1 minute*/);
        } else {
            XLogger.d(TAG+"::wakeUpDevice", "no need to wake up!!!!!!!!!!!!!");
        }
        return needToWakeUp;
    }

    public static void activateProximitySensor(boolean activate) {
        // Quietly does nothing before init, so it can be called from code that runs before the app
        // is set up.
        if (sInstance != null) {
            PowerManager powerManager = (PowerManager) sInstance.mContext.getSystemService(
                    Context.POWER_SERVICE);
            // Devices lacking a proximity-driven screen-off lock skip everything, including
            // release, so the field stays null there.
            if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                XLogger.d(TAG+"::activateProximitySensor",
                        "device does not support proximity sensor.");
                return;
            }
            if (activate) {
                XLogger.d(TAG+"::activateProximitySensor", "trying to acquire sensor wakelock");
                if (sInstance.mSensorWakeLock == null) {
                    sInstance.mSensorWakeLock = powerManager.newWakeLock(
                            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "com.dortevo.xclsoftphone::SensorWakeLock");
                }
                // The isHeld check means repeated activations acquire the reference-counted lock
                // at most once, so a single release later frees it.
                if (!sInstance.mSensorWakeLock.isHeld()) {
                    XLogger.d(TAG+"::activateProximitySensor", "acquiring sensor wakelock");
                    // Acquired with no timeout, so it stays held until a call with activate false
                    // releases it.
                    sInstance.mSensorWakeLock.acquire();
                } else {
                    XLogger.d(TAG+"::activateProximitySensor", "sensor wakelock is already active");
                }
            } else {
                XLogger.d(TAG+"::activateProximitySensor", "trying to release sensor wakelock");
                if (sInstance.mSensorWakeLock != null && sInstance.mSensorWakeLock.isHeld()) {
                    XLogger.d(TAG+"::activateProximitySensor", "releasing sensor wakelock");
                    // Release can still throw here; the exception is caught and logged so the
                    // caller goes on.
                    try {
                        sInstance.mSensorWakeLock.release();
                    } catch (Exception e) {
                        XLogger.e(TAG+"::activateProximitySensor",
                                "TRYING TO RELEASE SENSOR BUT GET ERROR Sometimes! Even after checking if held");
                       XLogger.e(TAG+"::activateProximitySensor", e.getLocalizedMessage());
                    }
                } else {
                    XLogger.d(TAG+"::activateProximitySensor", "no sensor wakelock held");
                }
            }
        }
    }

    /**
     * shouldActivateProximitySensor is evaluated twice, once for the log and once for the action,
     * so the logged value comes from a separate check that may differ if call state changes in
     * between.
     */
    public static void handleProximitySensor() {
        XLogger.d(TAG+"::handleProximitySensor", "activate sensor: " + shouldActivateProximitySensor());
        activateProximitySensor(shouldActivateProximitySensor());
    }

    public static boolean shouldActivateProximitySensor() {
        XLogger.d(TAG+"::shouldActivateProximitySensor", "");
        // The sensor is used only while the state stored under this key exists and reports
        // running; a missing entry counts as not running.
        ServiceState appState = ServiceStateManager.find("ApplicationLifecycleObserver");
        if (appState != null && appState.isRunning()) {
            XLogger.d(TAG+"::shouldActivateProximitySensor", "app is in foreground");
            boolean hasConnectedCall = CallManager.findConnected() != null;
            boolean hasHoldCall = CallManager.findHoldCall() != null;
            boolean hasRingingCall = CallManager.findRinging() != null;
            XLogger.d(TAG+"::shouldActivateProximitySensor", "hasConnectedCall: "+hasConnectedCall + " hasRingingCall: "+hasRingingCall+" hasHold: "+hasHoldCall);
            // A ringing call always disables the sensor so the screen stays usable for answering.
            // For example connected true, held false, ringing false gives true; connected true and
            // ringing true gives false.
            if((hasConnectedCall || hasHoldCall) && !hasRingingCall){
                XLogger.d(TAG+"::shouldActivateProximitySensor", "should activate proximity!!!!!!!!!!!!!!!");
                return true;
            }
        }
        XLogger.d(TAG+"::shouldActivateProximitySensor", "should not activate proximity!!!!!!!!!!!!!!!");
        return false;
    }

    public static boolean isDarkMode() {
        // Masks uiMode down to its night bits, so only an explicit night-yes counts as dark mode;
        // night-no and undefined both return false.
        int currentNightMode = sInstance.mContext.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static String getBuildVersionName() {
        return "1.3";
    }

    public static String getAppBuildDate() {
        return "202410241420";
    }

    public static String getAppVersion() {
        // The label comes from resources, so it is empty if called before init, as getString
        // returns an empty string then.
        return getString(R.string.version) + " " + getBuildVersionName();
    }

    public static String getAppUserAgent() {
        final String TAG_KEY = "Build";
        String appName = getString(R.string.app_name);
        String ua = appName + "/" + getBuildVersionName();
        // Produces text of the form appName/1.3 (Android SDK 34; Android 14; brand; model)
        // Version/1.3  Build/ followed by the build date, with two spaces before Build.
        ua += " (Android SDK " + Build.VERSION.SDK_INT + "; Android " + Build.VERSION.RELEASE;
        ua += "; " + Build.BRAND + "; " + Build.MODEL + ")";
        ua += " Version/" + getBuildVersionName() + "  "+TAG_KEY+"/" + getAppBuildDate();
        return ua;
    }

    public static Boolean isMessageNetworkError(String message) {
        final String getHostByNameErrorMsg = getString(R.string.hostname_not_found);
        final String socketExceptionConnectTimeoutMsg = getString(R.string.timeout_message);
        final String certificateNotFound = getString(R.string.certificate_not_found);
        final String invalidHost = getString(R.string.invalid_host);
        // True when any of the localized error texts appears as a substring. The timeout text is
        // also tried in lower case, so a message carrying that text in lower case still matches;
        // the other texts must match case exactly.
        return (message.contains(getHostByNameErrorMsg)
                || message.contains(socketExceptionConnectTimeoutMsg)
                || message.contains(socketExceptionConnectTimeoutMsg.toLowerCase())
                || message.contains(certificateNotFound)
                || message.contains(invalidHost)
        );
    }

    /**
     * Supposed to return non-empty string in language resource.
     * */
    @NonNull
    public static String getString(int resId) {
        // Before init this logs and returns an empty string instead of throwing, so the non-null
        // contract holds either way.
        if (sInstance != null) {
            return sInstance.mContext.getString(resId);
        }
        String stringNotFound = "";
        XLogger.e("AppUtils", "::getString called when not initialized! requested string id: " + resId);
        return stringNotFound;
    }

    /**
     * Supposed to return string if *value* is not *null* or *empty*
     * */
    public static String getString(@Nullable String value, int fallbackStringId) {
        // Falls back both for null and for an empty string, for example getString("", id) returns
        // the resource text for id.
        if (value == null || value.isEmpty()) {
            return getString(fallbackStringId);
        }
        return value;
    }

    /**
     * Supposed to return proper color integer.
     * */
    public static int getDrawableColorInt(int colorId) {
        // Resolved against the context theme, so colors defined through theme attributes pick up
        // the current theme's values.
        return ResourcesCompat.getColor(sInstance.mContext.getResources(), colorId, sInstance.mContext.getTheme());
    }

    public static void setDrawableColorTint(Drawable drawable, int colorId){
        int color = ContextCompat.getColor(sInstance.mContext, colorId);
        DrawableCompat.setTint(drawable, color);
    }

    public static int getThemeColor(int attributeId){
        int color;
        TypedValue typedValue = new TypedValue();
        // a.getColor(0, 0) below returns 0 when the attribute is not set, so callers get 0 rather
        // than an exception.
        TypedArray a = sInstance.mContext.obtainStyledAttributes(typedValue.data, new int[] { attributeId });
        color = a.getColor(0, 0);
        // The TypedArray must be recycled after reading; the value is copied into color first so
        // it stays valid afterward.
        a.recycle();
        return color;
    }

    public static void setDrawableThemeColorTint(Drawable drawable, int attributeId){
        int color = getThemeColor(attributeId);
        DrawableCompat.setTint(drawable, color);
    }

    public static void toastMessage(String message){
        Toast.makeText(sInstance.mContext, message, Toast.LENGTH_LONG).show();
    }

    public static void setImageDrawable(ImageView imageView, int resId) {
        imageView.setImageDrawable(ResourcesCompat.getDrawable(sInstance.mContext.getResources(), resId, sInstance.mContext.getTheme()));
    }

    public static void setTextViewTextColor(TextView textView, int colorId) {
        int color = ContextCompat.getColor(sInstance.mContext, colorId);
        textView.setTextColor(color);
    }

    public static void setBackgroundTint(View view, int colorId) {
        int color = ContextCompat.getColor(sInstance.mContext, colorId);
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }

    public static void setLayoutBackgroundColor(View view, int colorId) {
        // A colorId of 0 is passed straight through as the color int 0, which is fully
        // transparent, so callers can clear a background; other ids are looked up as color
        // resources.
        if(colorId == 0)
            view.setBackgroundColor(colorId);
        else{
            int color = ContextCompat.getColor(sInstance.mContext, colorId);
            view.setBackgroundColor(color);
        }
    }

    public static int getDimensionInPixel(int dimenId) {
        // getDimensionPixelSize rounds the scaled value to whole pixels, with a nonzero dimension
        // never becoming zero.
        return sInstance.mContext.getResources().getDimensionPixelSize(dimenId);
    }

    public static String getTimeDiff(Date future, Date past)
    {
        // Whole seconds only, with any leftover milliseconds dropped. For example a 125500 ms gap
        // gives duration 125, min 2, sec 5, and the text 02:05.
        long duration  = (future.getTime() - past.getTime())/1000;
        long min = duration/60;
        long sec = duration%60;
        // Values from 0 to 9 get a leading zero; minutes above 99 print every digit, so 6000
        // seconds gives 100:00.
        return (min > 9 ? String.valueOf(min) : "0"+min) + ":" + (sec > 9 ? String.valueOf(sec) : "0"+sec);
    }

    /**
     * Download audio file into the public Downloads directory.
     * @return the download id, or -1 if not initialized.
     */
    public static long downloadAudioFile(String appUserAgent, String media, HashMap<String, String> requestHeaders, String fileName) {
        long id = -1L;
        if(sInstance != null) {
            DownloadManager downloadManager = (DownloadManager) sInstance.mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // The file goes to the public Downloads folder under fileName, and the system
            // notification stays visible while downloading and after it completes.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(media))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // User-Agent is added before the extra headers, and requestHeaders may be null, in
            // which case only User-Agent is sent.
            request.addRequestHeader("User-Agent", appUserAgent);
            if (requestHeaders != null) {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    request.addRequestHeader(entry.getKey(), entry.getValue());
                }
            }
            // enqueue only queues the request; the returned id is what callers need to query or
            // cancel the download later.
            id = downloadManager.enqueue(request);
        }
        return id;
    }

    public static File getFilesDirectory() {
        return sInstance.mContext.getFilesDir();
    }

    public static void cancelNotification(int notificationId) {
        XLogger.d(TAG+"::cancelNotification", "cancel notificationId: " + notificationId);
        NotificationManager manager = (NotificationManager)sInstance.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
    public static boolean isNotificationExist(int notificationId) {
        NotificationManager manager = (NotificationManager) sInstance.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications lists only this app's posted notifications, and the match below
        // compares ids alone, ignoring any tag.
        StatusBarNotification[] notifications = manager.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            if (notification.getId() == notificationId) {
                return true; // Notification exists
            }
        }
        return false;
    }
    public static int generateUniqueCode() {
        // The cast keeps only the low 32 bits of the millisecond clock, so the result can be
        // negative, and calls within the same millisecond return the same value.
        return (int) System.currentTimeMillis();
    }

}
