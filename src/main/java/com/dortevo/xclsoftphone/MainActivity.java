/*
 * Hosts the app's navigation container and decides, on launch, recreation and each resume, whether
 * to ask for permissions, run a login-state check or go straight to the main screen. Results come
 * back through the login-state, login, call-state and registration callbacks. These send start,
 * wakeup, stop or unregister commands to the registration service via WebPhoneServiceStub, and
 * retry a failed start after a delay with a counter. The flags isInitialStarted and
 * isTryingToReconnect carry decisions from onCreate and onRequestPermissionsResult into onResume,
 * and onPause clears both. Dial data from incoming intents is kept under the ACTION_DIAL_DATA
 * preference key until onDestroy empties it.
 */
package com.dortevo.xclsoftphone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.LoginStateListener;
import com.dortevo.LoginStateManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.WebPhoneControllerInterfaceManager;
import com.dortevo.xclsoftphone.contract.LoginStateContract;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.databinding.ActivityMainBinding;
import com.dortevo.xclsoftphone.presentation.presenter.LoginStatePresenter;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.service.ServiceState;
import com.dortevo.xclsoftphone.service.ServiceStateManager;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Constants;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.WebPhoneServiceStub;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the login-state presenter's view and as a listener for login, call-state and
 * registration events. UI work inside these callbacks is posted with runOnUiThread, so it runs on
 * the main thread whichever thread delivers the callback.
 */
public class MainActivity extends AppCompatActivity implements LoginStateContract.View, LoginStateListener,
        WebPhoneControllerInterface.OnCallStateUpdatedListener, WebPhoneControllerInterface.OnRegistrationUpdatedListener {
    private static final String TAG = "MainActivity";
    /**
     * The same code is used for every permission request here. onRequestPermissionsResult never
     * reads it, so any result leads to the same follow-up.
     */
    private static final int requestCode = 101;
    /**
     * Blocks a retry only together with no network. Once reconnectTries reaches 8 and
     * AppUtils.isNetworkAvailable() is false, onLoginFailed shows a no-internet toast instead of
     * scheduling a start. With network, retries go on past 8.
     */
    private static final int RECONNECT_TRIES_MAX = 8;
    /**
     * Delay in milliseconds between a start failure and the retried ACTION_START_WEBPHONE command.
     */
    private static final long sWebPhoneStartDelayMilli = 1000L;

    private ActivityMainBinding binding;

    private LoginStatePresenter mLoginStatePresenter;
    private WebPhonePresenter mWebPhonePresenter;

    /**
     * Checked again on every resume. onCreate replaces it with a two-entry array on devices where
     * AppUtils reports Tiramisu.
     */
    private String[] permissions = {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * While true, wakeupWebPhoneIfNeeded will not send the wakeup command. It is set for a fresh
     * launch and cleared by onPause and by the paths that go straight to the main screen.
     */
    private boolean isInitialStarted = false;
    /**
     * True while a login-state check started here is outstanding; onResume then skips both wakeup
     * and the login-page check. Cleared by either login-state callback and by onPause.
     */
    private boolean isTryingToReconnect = false;
    /**
     * Counts delayed start retries from onLoginFailed. Reset on REGISTERED or XCL_PHONE_READY, on
     * the unauthorized message, and when the token or the device line is missing.
     */
    private int reconnectTries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XLogger.d(TAG + "::onCreate", "");

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        // Must run before any other AppNavigator call, including getCurrentDestinationLabel in the
        // recreation branch below.
        AppNavigator.init(navHostFragment);

        mWebPhonePresenter = new WebPhonePresenter();
        mLoginStatePresenter = new LoginStatePresenter(this);
        // The login-state listener added here is removed in onDestroy.
        LoginStateManager.getInstance().addListener(this);
        mWebPhonePresenter.addCallStateListener(3, this);
        mWebPhonePresenter.addRegistrationListener(this);

        // On these devices POST_NOTIFICATIONS is requested together with RECORD_AUDIO, so both
        // must be granted before hasPermissions passes.
        if (AppUtils.isDeviceAndroidTiramisu()) {
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS,
            };
        }

        // The token arrives asynchronously, after onCreate has returned.
        firebaseInit();

        // A null bundle means a fresh launch; otherwise the activity is being recreated, for
        // example after a configuration change.
        if (savedInstanceState == null) {
            isInitialStarted = true;
            // The login check starts when every permission is granted. Otherwise a permission
            // denied before shows its rationale, and a first start asks for them.
            if (hasPermissions(this, permissions)) {
                XLogger.d(TAG + "::onCreate", "hasPermissions! intent: " + getIntent());
                if (isLoginNeeded(getIntent())) {
                    XLogger.d(TAG + "::onCreate", "savedInstance is null, login is needed");
                    // Set before checkState so that the onResume following this launch does not
                    // also wake the phone or jump to login while the check runs.
                    isTryingToReconnect = true;
                    mLoginStatePresenter.checkState();
                } else {
                    XLogger.d(TAG + "::onCreate", "savedInstance is null, login is not needed");
                    // Clearing the flag lets a later onResume send the wakeup command when the
                    // phone is not registered.
                    isInitialStarted = false;
                    navigateToMainFragment(getIntent());
                }
            } else {
                // A rationale is offered only after the user has denied the permission once. The
                // snackbar's ENABLE action requests just that one permission. Until it is granted,
                // onResume keeps sending the user to login.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    isInitialStarted = false;
                    isTryingToReconnect = false;
                    Snackbar.make(binding.getRoot(), AppUtils.getString(R.string.record_audio_permission), Snackbar.LENGTH_INDEFINITE).setAction("ENABLE", (view) -> {
                        checkPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
                    }).show();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS) && AppUtils.isDeviceAndroidTiramisu()) {
                    isInitialStarted = false;
                    isTryingToReconnect = false;
                    Snackbar.make(binding.getRoot(), AppUtils.getString(R.string.notification_permission), Snackbar.LENGTH_INDEFINITE).setAction("ENABLE", (view) -> {
                        checkPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
                    }).show();
                } else {
                    isInitialStarted = true;
                    isTryingToReconnect = true;
                    XLogger.d(TAG + "::onCreate", "checkPermissions, requesting at the first time");
                    // The full list is requested. onRequestPermissionsResult then starts the login
                    // check or navigates to main.
                    checkPermissions(permissions, requestCode);
                }
            }
        } else {
            // A recreated activity never counts as a reconnect in progress, so its onResume runs
            // wakeup and the login-page check.
            isTryingToReconnect = false;

            String currentLabel = AppNavigator.getCurrentDestinationLabel();

            // A two-factor screen is not restored after recreation; the user is sent back to the
            // login screen.
            if (currentLabel.equals("fragment_two_factor")) {
                AppNavigator.navigateToLogin();
            } else {
                if (isLoginNeeded(getIntent())) {
                    // Nothing is started here. The following onResume handles wakeup and the login
                    // redirect.
                    XLogger.d(TAG + "::onCreate", "savedInstance is not null login is needed");
                } else {
                    XLogger.d(TAG + "::onCreate", "savedInstance is not null login is not needed");
                    isInitialStarted = false;
                    navigateToMainFragment(getIntent());
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        XLogger.d(TAG + "::onStart", "");

        Intent intent = getIntent();
        if (intent != null) {
            XLogger.d(TAG + "::onStart", "fetching intent data...");
            Uri data = intent.getData();
            if (data != null) {
                // Percent escapes are decoded before storing, for example tel:%2B15550100 becomes
                // tel:+15550100.
                String out = Uri.decode(data.toString());
                XLogger.d(TAG + "::onStart", "data:" + out);
                SharedPreferenceHelper.setStringValue("ACTION_DIAL_DATA", out);
            }
        }

        LoginStateManager.getInstance().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        XLogger.d(TAG + "::onResume", "");
        XLogger.d(TAG + "::onResume", "isTryingToReconnect: " + isTryingToReconnect);

        // Permissions can be revoked in system settings while the app is in the background. Any
        // missing one sends the user to login and skips wakeup and the screen flag.
        if (!hasPermissions(this, permissions)) {
            XLogger.d(TAG + "::onResume", "missing permission");
            AppNavigator.navigateToLogin();
            return;
        }

        if (!isTryingToReconnect) {
            XLogger.d(TAG + "::onResume", "wakeup device, isTryingToReconnect: " + isTryingToReconnect + " isInitialStarted: " + isInitialStarted);
            // Wakeup runs first so that a start command can be sent before tryShowLoginIfNeeded
            // decides whether to show the login page.
            wakeupWebPhoneIfNeeded();
            tryShowLoginIfNeeded();
        } else {
            XLogger.d(TAG + "::onResume", "didn't wakeup device, isTryingToReconnect: " + isTryingToReconnect + " isInitialStarted: " + isInitialStarted);
        }

        // Runs on every resume so the keep-screen-on flag matches the current active call list.
        tryKeepScreenOn();
    }

    @Override
    protected void onPause() {
        super.onPause();

        XLogger.d(TAG + "::onPause", "");

        // Clearing both flags means the next resume, such as a return from the background, always
        // runs wakeup and the login check.
        isInitialStarted = false;
        isTryingToReconnect = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        XLogger.d(TAG + "::onStop", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        XLogger.d(TAG + "::onDestroy", "");

        // Empties the stored dial data so it does not outlive this activity.
        SharedPreferenceHelper.setStringValue("ACTION_DIAL_DATA", "");

        mWebPhonePresenter.removeCallStateListener(this);
        LoginStateManager.getInstance().removeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        XLogger.d(TAG + "::onNewIntent", "");

        if (intent != null) {
            // Replaces the activity's intent so later getIntent calls, in isLoginNeeded and
            // onLoginStateSuccess, see this intent and its action.
            setIntent(intent);

            XLogger.d(TAG + "::onNewIntent", "fetching intent data...");
            Uri data = intent.getData();
            if (data != null) {
                String out = Uri.decode(data.toString());
                XLogger.d(TAG + "::onNewIntent", "data:" + out);
                SharedPreferenceHelper.setStringValue("ACTION_DIAL_DATA", out);
            }
        }

        // Acts only on ACTION_SHOW_WEBPHONE or tel: data; any other intent is just logged.
        navigateToMainFragment(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XLogger.d(TAG + "::onRequestPermissionResult", "");
        XLogger.d(TAG + "::onRequestPermissionResult", "  permissions: " + String.join(",", permissions));
        XLogger.d(TAG, "  grantResults: " + Arrays.toString(grantResults));

        // Grant results are logged only and do not steer the next step.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                XLogger.d(TAG + "::onRequestPermissionResult", "  " + permissions[i] + " is permission granted");
            else XLogger.d(TAG + "::onRequestPermissionResult", "  " + permissions[i] + " is not permission granted");
        }

        // Continues whatever was granted. If a permission is still missing, onResume redirects to
        // login.
        if (isLoginNeeded(getIntent())) {
            XLogger.e(TAG + "::onRequestPermissionsResult", "checking login state.");
            isTryingToReconnect = true;
            mLoginStatePresenter.checkState();
        } else {
            XLogger.d(TAG + "::onRequestPermissionsResult", "currentLabel: " + AppNavigator.getCurrentDestinationLabel() + " " + AppNavigator.isMainFragmentActive());
            navigateToMainFragment(getIntent());
        }
    }

    @Override
    public void onBackPressed() {
        XLogger.d(TAG + "::onBackPressed", "");

        // On screens where AppNavigator asks for it, back sends the whole task to the background
        // instead of finishing the activity.
        if (AppNavigator.shouldMoveToBackground()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigateUp() {
        return AppNavigator.navigateUp();
    }

    /**
     * Requests the messaging token. The listener runs later and hands the token to the presenter
     * on success; a failure is only logged.
     */
    private void firebaseInit() {
        XLogger.d(TAG + "::firebaseInit", "firebase add completeListener token");
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            XLogger.d(TAG + "::firebaseInit::onComplete", "token received");
                            mWebPhonePresenter.setFireBaseToken(token);
                        } else {
                            XLogger.d(TAG + "::firebaseInit::onComplete", "FCM registration token failed", task.getException());
                        }
                    }
                });
    }

    /**
     * Returns true only when it sent a command. If setup is needed and the stored login is valid,
     * it sends a start with the stored domain. If setup is done and the phone is registered, it
     * sends nothing. If setup is done and the phone is not registered, it sends a wakeup, unless
     * the login screen is active or isInitialStarted is set.
     */
    private boolean wakeupWebPhoneIfNeeded() {
        XLogger.d(TAG + "::wakeupWebPhoneIfNeeded", "");

        if (mWebPhonePresenter.needsSetup() || mWebPhonePresenter.isWebPhoneRegistered()) {
            XLogger.d(TAG + "::wakeupWebPhoneIfNeeded", "WebPhone is not setup yet OR WebPhone still active");
            if (mWebPhonePresenter.needsSetup()) {
                String domain = LoginPreference.getDomain();
                XLogger.d(TAG + "::wakeupWebPhoneIfNeeded", "trying to initialize webphone domain: " + domain);
                if (LoginPreference.isLoginValid()) {
                    XLogger.d(TAG + "::wakeupWebPhoneIfNeeded", "starting webphone domain and access token exists!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_START_WEBPHONE", domain);
                    return true;
                }
            }
            // Covers both a registered phone and a setup that is needed but has no valid login.
            return false;
        } else {
            XLogger.d(TAG + "::wakeupWebPhoneIfNeeded", "destination: " + AppNavigator.getCurrentDestinationLabel());
            if (AppNavigator.isLoginFragmentActive()) {
                XLogger.e(TAG + "::wakeupWebPhoneIfNeeded", "Don't wakeup device if in page login or two factor");
                return false;
            }

            XLogger.d(TAG + "::wakeupWebPhoneIfNeeded", "try waking up the WebPhone isInitialStarted: " + isInitialStarted);
            // On a fresh launch the wakeup waits until onPause or a direct navigation to main
            // clears the flag.
            if (!isInitialStarted) {
                XLogger.d(TAG + "::wakeupWebPhoneIfNeeded", "waking up the WebPhone!");
                WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_WAKEUP_WEBPHONE", null);
                isInitialStarted = false;
                return true;
            } else {
                XLogger.e(TAG + "::wakeupWebPhoneIfNeeded", "did not wakeup web phone at this point isInitialStarted: " + isInitialStarted + " return false");
                return false;
            }
        }
    }

    private boolean isWebPhoneAlive() {
        // Alive means set up and registered; isLoginNeeded treats anything else as needing login.
        return !mWebPhonePresenter.needsSetup() && mWebPhonePresenter.isWebPhoneRegistered();
    }

    /**
     * Opens the main screen for an ACTION_SHOW_WEBPHONE intent or any tel: URI. For example,
     * action VIEW with data tel:123 qualifies, while a plain launcher intent does nothing. A null
     * intent is ignored.
     */
    private void navigateToMainFragment(Intent intent) {
        XLogger.d(TAG + "::navigateToMainFragment", "");

        if (intent == null) return;

        boolean handleScheme = false;

        Uri data = intent.getData();
        String action = intent.getAction();

        if (data != null) {
            String scheme = data.getScheme();
            XLogger.e(TAG + "::navigateToMainFragment", "scheme: " + scheme + " ....");
            handleScheme = "tel".equals(scheme);
        }

        if ((action != null && action.equals("ACTION_SHOW_WEBPHONE")) || handleScheme) {
            XLogger.d(TAG, "::navigateToMainFragment action_show_softphone");

            // A full-screen request cancels the dismissable call notification, wakes the device
            // and lets the window show over the lock screen. That window flag is not cleared here.
            boolean isFullScreen = intent.getBooleanExtra("EXTRA_FULL_SCREEN", false);

            if (isFullScreen) {
                XLogger.d(TAG + "::navigateToMainFragment", "show in lockscreen");

                AppUtils.cancelNotification(Constants.NOTIFICATION_DISMISSABLE_CALL);

                AppUtils.wakeUpDevice("com.dortevo.xclsoftphone::WakeLock");

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }

            // EXTRA_SHOW_CALL is only logged; the whole extras bundle goes to navigateToMain.
            if (intent.hasExtra("EXTRA_SHOW_CALL")) {
                XLogger.d(TAG + "::navigateToMainFragment", "EXTRA_SHOW_CALL " + intent.getBooleanExtra("EXTRA_SHOW_CALL", false));
            } else {
                XLogger.d(TAG + "::navigateToMainFragment", "EXTRA_SHOW_CALL DID NOT FOUND!!!!");
            }

            // Posted to the UI thread because this method is also reached from login-state
            // callbacks.
            runOnUiThread(() -> {
                // Skips navigation when main is already shown, so a repeated intent does not stack
                // another main destination.
                if (AppNavigator.isMainFragmentActive()) {
                    XLogger.d(TAG + "::navigateToMainFragment", "app is currently on the main fragment");
                } else {
                    XLogger.d(TAG + "::navigateToMainFragment", "navigating to main!");
                    AppNavigator.navigateToMain(intent.getExtras());
                }
            });
        } else if (action != null) {
            XLogger.d(TAG + "::navigateToMainFragment", "action " + intent.getAction());
        }
    }

    /**
     * An ACTION_SHOW_WEBPHONE intent never needs login. Any other intent, including null, needs
     * login unless the phone is alive. For example, a launcher intent while unregistered returns
     * true.
     */
    private boolean isLoginNeeded(Intent intent) {
        XLogger.d(TAG + "::isLoginNeeded", "intent: " + intent);

        if (intent != null) {
            String action = intent.getAction();
            XLogger.d(TAG + "::isLoginNeeded", "action " + action);
            if ("ACTION_SHOW_WEBPHONE".equals(action)) return false;
        }

        return !isWebPhoneAlive();
    }

    /**
     * Returns true for a null context, a null array or an empty array. Otherwise it stops at the
     * first permission not granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        XLogger.d(TAG + "::hasPermissions", "");
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    XLogger.d(TAG + "::hasPermissions", permission + " is not granted");
                    return false;
                }
                XLogger.d(TAG + "::hasPermissions", permission + " is granted");
            }
        }
        return true;
    }

    private void checkPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * Tries a wakeup or start first, then ends the reconnect state. It navigates to login only
     * when the stored login is invalid and the login screen is not already showing; the snackbar
     * appears only for a non-empty message.
     */
    @Override
    public void onLoginStateFailed(String message) {
        XLogger.d(TAG + "::onLoginStateFailed", message);
        wakeupWebPhoneIfNeeded();

        isTryingToReconnect = false;

        XLogger.d(TAG + "::onLoginStateFailed", "trying to initialize web phone domain: " + LoginPreference.getDomain());
        XLogger.d(TAG + "::onLoginStateFailed", "is mainfragment visible: " + AppNavigator.isMainFragmentActive());

        if (!LoginPreference.isLoginValid() && !AppNavigator.isLoginFragmentActive()) {
            XLogger.e(TAG + "::onLoginStateFailed", "no domain and no access token, web phone still need to setup!");

            runOnUiThread(() -> {
                if (message != null && !message.isEmpty()) {
                    Snackbar.make(binding.getRoot(), message, Snackbar.LENGTH_LONG).show();
                }
                AppNavigator.navigateToLogin();
            });
        }
    }

    @Override
    public void onLoginStateSuccess() {
        XLogger.d(TAG + "::onLoginStateSuccess", "");
        isTryingToReconnect = false;

        runOnUiThread(() -> {
            XLogger.d(TAG + "::onLoginStateSuccess", "navigate to main");
            Intent intent = getIntent();
            // Setting this action on the current intent makes navigateToMainFragment accept it,
            // and makes later isLoginNeeded calls return false for it.
            intent.setAction("ACTION_SHOW_WEBPHONE");
            XLogger.d(TAG + "::onLoginStateSuccess", "currentDestination: " + AppNavigator.getCurrentDestinationLabel() + "!!!!!!!!!!!!!!!!!!!!!!!");
            if (!AppNavigator.isMainFragmentActive()) {
                navigateToMainFragment(intent);
            }
        });
    }

    @Override
    public void onLoginSuccess() {
        XLogger.d(TAG + "::onLoginSuccess", "");
    }

    /**
     * Routes by the current screen. On two-factor it stops registration. On the main or call
     * screen it acts by comparing the message text with string resources. On any other screen it
     * stops registration.
     */
    @Override
    public void onLoginFailed(String message) {
        XLogger.e(TAG + "::onLoginFailed", message);

        XLogger.d(TAG + "::onLoginFailed", "current fragment: " + AppNavigator.getCurrentDestinationLabel());

        if (AppNavigator.getCurrentDestinationLabel().equals("fragment_two_factor")) {
            WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_STOP_REGISTERED", null);
        } else if (AppNavigator.isMainFragmentActive() || AppNavigator.isCallFragmentActive()) {
            XLogger.d(TAG + "::onLoginFailed", "we are in main fragment lost connection somehow. " + message);
            // Start failure: retries the start with a delay, or tears down the session when there
            // are no credentials to retry with.
            if (message.equals(AppUtils.getString(R.string.webphone_start_failed))) {
                XLogger.d(TAG + "::onLoginFailed", "try to restart webPhone again!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
                runOnUiThread(() -> {

                    String domain = LoginPreference.getDomain();
                    String deviceLine = SettingsPreference.getDeviceLineAccount();
                    boolean tokenExists = LoginPreference.isAccessTokenAvailable();
                    boolean deviceLineValid = SettingsPreference.isDeviceLineAccountAvailable();

                    XLogger.d(TAG + "::onLoginFailed", "domain: " + domain + " token: " + tokenExists + " deviceLine:" + deviceLine + "(" + deviceLineValid + ")");
                    XLogger.d(TAG + "::onLoginFailed", "reconnectTries: " + reconnectTries + " networkAvailable: " + AppUtils.isNetworkAvailable());
                    // For example, with reconnectTries at 8 and no network, only a toast is shown
                    // and the counter stays at 8. With network, a retry is scheduled and the
                    // counter becomes 9.
                    if (reconnectTries >= RECONNECT_TRIES_MAX && !AppUtils.isNetworkAvailable()) {
                        XLogger.d(TAG + "::onLoginFailed", "no internet at the moment. prevent restarting webphone.");
                        AppUtils.toastMessage(AppUtils.getString(R.string.no_internet_message));
                    } else if (!domain.isEmpty() && (tokenExists || deviceLineValid)) {
                        ServiceState state = ServiceStateManager.find("ApplicationLifecycleObserver");

                        // Retries only while the ApplicationLifecycleObserver state reports
                        // running; otherwise a later resume can wake the phone instead.
                        if (state != null && state.isRunning()) {
                            XLogger.d(TAG + "::onLoginFailed", "try to restart webphone now !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ");

                            // The restart toast appears only on the first retry of a run, and only
                            // when no call is active.
                            if (reconnectTries == 0) {
                                if (CallManager.getActiveCallList().isEmpty()) {
                                    AppUtils.toastMessage(AppUtils.getString(R.string.restart_webphone_connection_message));
                                } else {
                                    XLogger.d(TAG + "::onLoginFailed", "there is call don't display restarting webphone");
                                }
                            }

                            reconnectTries++;
                            // Timer runs the task on its own background thread after 1000 ms; each
                            // retry creates a new Timer.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    XLogger.d(TAG + "::onLoginFailed", "restart webphone with delay");
                                    WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_START_WEBPHONE", domain);
                                }
                            }, sWebPhoneStartDelayMilli);

                        } else {
                            XLogger.d(TAG + "::onLoginFailed", "maybe it is in the background? no need to start webphone, we can refresh it on resume if needed");
                        }
                    } else {
                        XLogger.d(TAG + "::onLoginFailed", "we have token? " + tokenExists + ", or deviceLine? " + deviceLineValid);
                        // Reached when the domain is empty or both credentials are missing. It
                        // resets unless both exist, so an empty domain with a token and a valid
                        // device line keeps the count.
                        if (!tokenExists || !deviceLineValid) {
                            resetTries();
                        }

                        Call call = CallManager.getCurrentCall();
                        if (call != null) {
                            XLogger.d(TAG + "::onLoginFailed", "terminate call cause failed no refresh token!!!!!!!!!!!!!!!!!!!!");
                            // The call is marked terminated and the update is dispatched before
                            // clearCalls, so listeners still receive this call.
                            call.setCallState(Call.CallState.TERMINATED);
                            WebPhoneControllerInterfaceManager.getInstance().onCallStateUpdated(call);
                        }

                        CallManager.clearCalls();

                        // The unauthorized message is stored, then the phone exits and
                        // registration is stopped.
                        LoginPreference.setMessage(AppUtils.getString(R.string.unauthorized_message));
                        WebPhone.getInstance().exit();

                        WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_STOP_REGISTERED", null);
                    }
                });
            } else if (message.equals(AppUtils.getString(R.string.unauthorized_message))) {
                XLogger.d(TAG + "::onLoginFailed", "we are in access denied message. so show message and navigate to user login.");
                LoginPreference.setMessage(AppUtils.getString(R.string.unauthorized_message));

                // Resetting means a later start failure shows the restart toast again, since that
                // toast depends on reconnectTries being 0.
                resetTries();

                runOnUiThread(() -> {
                    WebPhone.getInstance().exit();

                    WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_STOP_REGISTERED", null);
                });
            } else {
                XLogger.d(TAG + "::onLoginFailed", "stop register. message is  " + message + " .we keep foreground with unregistered state.");
                // Any other message unregisters without the full stop sent in the other branches.
                WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_UNREGISTERED", null);
            }
        } else {
            XLogger.d(TAG + "::onLoginFailed", "stop register. we are currently on " + AppNavigator.getCurrentDestinationLabel());
            WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_STOP_REGISTERED", null);
        }
    }

    // WebPhoneControllerInterface.OnCallStateUpdatedListener
    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d(TAG + "::onCallStateUpdated", "");

        // Proximity handling and the screen flag are refreshed on every call-state change.
        AppUtils.handleProximitySensor();

        tryKeepScreenOn();
    }

    // WebPhoneControllerInterface.OnRegistrationUpdatedListener
    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus status) {
        XLogger.d(TAG + "::onRegistrationUpdated", "status " + status);

        // Either status ends a retry run, so the next failure starts counting from 0 again.
        if (status == WebPhone.RegistrationStatus.REGISTERED || status == WebPhone.RegistrationStatus.XCL_PHONE_READY) {
            XLogger.d(TAG + "::onRegistrationUpdated", "reset reconnect tries");
            resetTries();
        }
    }

    /**
     * Called from onResume when no reconnect is pending. It sends the user to login with a
     * session-expired snackbar when the stored login is invalid and the login screen is not
     * already shown.
     */
    private void tryShowLoginIfNeeded() {
        boolean tokenExists = LoginPreference.isAccessTokenAvailable();
        boolean domainExists = LoginPreference.isDomainAvailable();
        XLogger.e(TAG + "::tryShowLoginIfNeeded", "token " + tokenExists + " domain: " + domainExists);

        if (!LoginPreference.isLoginValid() && !AppNavigator.isLoginFragmentActive()) {
            XLogger.e(TAG + "::tryShowLoginIfNeeded", "no domain or no access token, navigate to login.");

            runOnUiThread(() -> {
                Snackbar.make(binding.getRoot(), AppUtils.getString(R.string.session_expired_message), Snackbar.LENGTH_LONG).show();
                AppNavigator.navigateToLogin();
            });
        } else {
            XLogger.d(TAG + "::tryShowLoginIfNeeded", "login is valid or we are in login page.");
        }
    }

    private void resetTries() {
        XLogger.d(TAG + "::resetTries", "reset tries 0");
        reconnectTries = 0;
    }

    /**
     * Posted to the UI thread because call-state callbacks also call it. The window stays on while
     * any call is active, and the flag is cleared once the list is empty.
     */
    private void tryKeepScreenOn() {
        XLogger.d(TAG + "::tryKeepScreenOn", "");

        runOnUiThread(() -> {
            List<Call> calls = CallManager.getActiveCallList();

            if (!calls.isEmpty()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
