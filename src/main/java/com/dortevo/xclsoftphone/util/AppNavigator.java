/*
 * Routes the app between its screens through one Android Navigation controller kept in a static
 * instance that init creates. Each navigate method reads the current destination's label, compares
 * it with the label constants, and fires a graph action only from the screens it allows; from any
 * other screen it logs or does nothing. Until init has run, the helpers return false or an empty
 * label. setInitialData has no such guard and needs init first. navigateToMain(Bundle) weighs the
 * current label, CallManager's active call list, a show-call flag in the bundle and the stored
 * access token to decide whether to stay, go up, open the call screen or reload the graph.
 */
package com.dortevo.xclsoftphone.util;

import android.os.Bundle;
import android.util.Log;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.model.TwoFactorType;
import com.dortevo.xclsoftphone.presentation.ui.LoginFragmentDirections;
import com.dortevo.xclsoftphone.presentation.ui.TwoFactorFragmentDirections;

import java.util.Iterator;
import java.util.Set;

public class AppNavigator {

    private static final String TAG = "AppNavigator";

    /**
     * Host the controller came from; kept only so printFragmentCount can reach its child fragment
     * manager.
     */
    private final NavHostFragment mNavHostFragment;
    private final NavController mNavController;
    /**
     * Shared instance; null until the first init, and each init replaces it.
     */
    private static AppNavigator sInstance;

    /**
     * Routing only works while these strings match the labels set on the graph's destinations,
     * because every check compares them with the label's toString().
     */
    public final static String LABEL_MAIN_FRAGMENT = "fragment_main";
    public final static String LABEL_CALL_FRAGMENT = "fragment_call";
    public final static String LABEL_LOGIN_FRAGMENT = "fragment_login";
    public final static String LABEL_TWO_FACTOR_FRAGMENT = "fragment_two_factor";
    public final static String LABEL_ABOUT_FRAGMENT = "fragment_about";

    private AppNavigator(NavHostFragment navHostFragment) {
        this.mNavHostFragment = navHostFragment;
        mNavController = mNavHostFragment.getNavController();
    }

    /**
     * A second call drops the earlier instance, so all later navigation drives the newest host.
     */
    public static void init(NavHostFragment navHostFragment) {
        sInstance = new AppNavigator(navHostFragment);
    }

    /**
     * Logs each bundle key, then sets the navigation_main graph with data as the start
     * destination's arguments, which starts navigation over from that start destination. A null
     * bundle skips the logging but still sets the graph.
     */
    public static void setInitialData(Bundle data) {
        if (data != null) {
            Set<String> keys = data.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                XLogger.d(TAG + "::setInitialData", "key " + key);
            }
        }
        sInstance.mNavController.setGraph(R.navigation.navigation_main, data);
    }

    /**
     * Counts the fragments attached to the host's child fragment manager. The log line labels this
     * figure backStackEntryCount.
     */
    public static void printFragmentCount() {
        XLogger.d(TAG + "::printFragmentCount", "");
        if (sInstance != null) {
            int fragmentCount = sInstance.mNavHostFragment.getChildFragmentManager().getFragments().size();
            XLogger.d(TAG + "::printFragmentCount", "backStackEntryCount " + fragmentCount);
        }
    }

    /**
     * Returns false with no instance, otherwise whatever the controller reports, which is false
     * when there is nothing to go up to.
     */
    public static boolean navigateUp() {
        XLogger.d(TAG + "::navigateUp", "");
        if (sInstance != null) {
            return sInstance.mNavController.navigateUp();
        }
        return false;
    }

    /**
     * From main this uses the explicit action. From two-factor it goes up one level, which lands
     * on login when two-factor was opened by navigateToTwoFactor. Any other screen only logs.
     */
    public static void navigateToLogin() {
        XLogger.d(TAG + "::navigateToLogin", "");
        if (sInstance != null) {
            String destinationLabel = getCurrentDestinationLabel();
            XLogger.d(TAG + "::navigateToLogin", "destinationLabel " + destinationLabel + " to Login");
            if (getCurrentDestinationLabel().equals(LABEL_MAIN_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToLogin", "navigating from mainFragment to loginFragment");
                sInstance.mNavController.navigate(R.id.action_mainFragment_to_loginFragment);
            } else if (destinationLabel.equals(LABEL_TWO_FACTOR_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToLogin", "navigating from twoFactorFragment to loginFragment");
                navigateUp();
            } else {
                XLogger.d(TAG + "::navigateToLogin", "navigating failed, from " + destinationLabel + " to loginFragment");
            }
        }
    }

    /**
     * The domain and extension go to main as destination arguments, with startWebPhone set to
     * true. Only login and two-factor have such an action; from anywhere else the call is logged
     * and ignored.
     */
    public static void navigateToMain(String domain, String extension) {
        XLogger.d(TAG + "::navigateToMain", extension + "@" + domain);
        if (sInstance != null) {
            String destinationLabel = getCurrentDestinationLabel();
            XLogger.d(TAG + "::navigateToMain", "destinationLabel " + destinationLabel + " to Main");
            if (destinationLabel.equals(LABEL_LOGIN_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToMain", "navigating from login to main fragment");
                LoginFragmentDirections.ActionLoginFragmentToMainFragment action =
                        LoginFragmentDirections.actionLoginFragmentToMainFragment()
                                .setDomain(domain)
                                .setExtension(extension)
                                .setStartWebPhone(true);
                sInstance.mNavController.navigate(action);
            } else if (destinationLabel.equals(LABEL_TWO_FACTOR_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToMain", "navigating from two factor to main fragment");
                TwoFactorFragmentDirections.ActionTwoFactorFragmentToMainFragment action =
                        TwoFactorFragmentDirections.actionTwoFactorFragmentToMainFragment()
                                .setDomain(domain)
                                .setExtension(extension)
                                .setStartWebPhone(true);
                sInstance.mNavController.navigate(action);
            } else {
                XLogger.d(TAG + "::navigateToMain", "navigateToMain(domain, extension) must be called when in login or two factor fragment");
            }
        }
    }

    /**
     * The log shows only whether a token exists, never its value.
     */
    public static void navigateToTwoFactor(String loginToken, String userId, String password, String domain, TwoFactorType codeType) {
        XLogger.d(TAG + "::navigateToTwoFactor", "loginToken " + (loginToken == null ? "null" : "***"));
        if (sInstance != null) {
            XLogger.d(TAG + "::navigateToTwoFactor", "destinationLabel " + getCurrentDestinationLabel());
            if (getCurrentDestinationLabel().equals(LABEL_LOGIN_FRAGMENT)) {
                // A null token is passed on as an empty string, so the destination never receives
                // null for it. The user id, password, domain and code type pass through unchanged.
                LoginFragmentDirections.ActionLoginFragmentToTwoFactorFragment action =
                        LoginFragmentDirections.actionLoginFragmentToTwoFactorFragment()
                                .setLoginToken(loginToken == null ? "" : loginToken)
                                .setUserId(userId)
                                .setPassword(password)
                                .setDomain(domain)
                                .setCodeType(codeType);
                sInstance.mNavController.navigate(action);
            } else {
                XLogger.d(TAG + "::navigateToTwoFactor", "must be called when in Login Fragment");
            }
        }
    }

    /**
     * The branches are tried in order, and the first match wins.
     */
    public static void navigateToMain(Bundle data) {
        XLogger.d(TAG + "::navigateToMain", "");
        if (sInstance != null) {
            String currentDestinationLabel = getCurrentDestinationLabel();
            XLogger.d(TAG + "::navigateToMain", "currentDestinationLabel: " + currentDestinationLabel);
            // An empty label (no current destination, or one without a label) makes the whole call
            // a no-op.
            if (!currentDestinationLabel.isEmpty()) {
                // On the call screen with a call still active, nothing moves, so an ongoing call's
                // screen is not left.
                if (currentDestinationLabel.equals(LABEL_CALL_FRAGMENT)
                        && !CallManager.getActiveCallList().isEmpty()) {
                    XLogger.d(TAG + "::navigateToMain", "call fragment, hasActiveCall");
                    // do nothing!!!
                } else if (currentDestinationLabel.equals(LABEL_CALL_FRAGMENT)
                        && hasCall(data) && CallManager.getActiveCallList().isEmpty()) {
                    XLogger.d(TAG + "::navigateToMain", "call fragment, hasCall, !hasActiveCall");
                    sInstance.mNavController.navigateUp();
                } else if (currentDestinationLabel.equals(LABEL_ABOUT_FRAGMENT)
                        && (hasCall(data) || !CallManager.getActiveCallList().isEmpty())) {
                    XLogger.d(TAG + "::navigateToMain", "call fragment, in about page: has call incoming or active call");
                    sInstance.mNavController.navigate(R.id.action_global_callFragment);
                } else if (!currentDestinationLabel.equals(LABEL_ABOUT_FRAGMENT)
                        && (!currentDestinationLabel.equals(LABEL_CALL_FRAGMENT))) {
                    if (currentDestinationLabel.equals(LABEL_MAIN_FRAGMENT)
                            || (currentDestinationLabel.equals(LABEL_LOGIN_FRAGMENT)
                            && !CallManager.getActiveCallList().isEmpty())
                            || (LoginPreference.isAccessTokenAvailable())) {
                        setInitialData(data);
                    }
                } else {
                    XLogger.d(TAG + "::navigateToMain", "navigateUp if no call at all!!! " + currentDestinationLabel);
                    sInstance.mNavController.navigateUp();
                }

            }
        }
    }

    /**
     * Each of the next five openers works only from main. From any other screen they do nothing.
     */
    public static void navigateToCallHandling() {
        XLogger.d(TAG + "::navigateToCallHandling", "");
        if (sInstance != null) {
            String currentDestinationLabel = getCurrentDestinationLabel();
            if (currentDestinationLabel.equals(LABEL_MAIN_FRAGMENT)) {
                XLogger.d(TAG + "navigateToCallHandling", "navigate to call handling!");
                sInstance.mNavController.navigate(R.id.action_mainFragment_to_callHandlingFragment);
            }
        }
    }

    public static void navigateToCallerIdSettings() {
        XLogger.d(TAG + "::navigateToCallerIdSettings", "");
        if (sInstance != null) {
            String currentDestinationLabel = getCurrentDestinationLabel();
            if (currentDestinationLabel.equals(LABEL_MAIN_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToCallerIdSettings", "navigate to caller id settings");
                sInstance.mNavController.navigate(R.id.action_mainFragment_to_callerIdSettingsFragment);
            }
        }
    }

    public static void navigateToDigitCallingSettings() {
        XLogger.d(TAG + "::navigateToCallerIdSettings", "");
        if (sInstance != null) {
            String currentDestinationLabel = getCurrentDestinationLabel();
            if (currentDestinationLabel.equals(LABEL_MAIN_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToCallerIdSettings", "navigate to caller id settings");
                sInstance.mNavController.navigate(R.id.action_mainFragment_to_digitCallingSettingsFragment);
            }
        }
    }

    public static void navigateToVoicemail() {
        XLogger.d(TAG + "::navigateToVoicemail", "");
        if (sInstance != null) {
            String currentDestinationLabel = getCurrentDestinationLabel();
            if (currentDestinationLabel.equals(LABEL_MAIN_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToVoicemail", "navigate to voicemail");
                sInstance.mNavController.navigate(R.id.action_mainFragment_to_voicemailFragment);
            }
        }
    }

    public static void navigateToAbout() {
        XLogger.d(TAG + "::navigateToAbout", "");
        if (sInstance != null) {
            String currentDestinationLabel = getCurrentDestinationLabel();
            XLogger.d(TAG + "::navigateToAbout", "destLabel: " + currentDestinationLabel);
            if (currentDestinationLabel.equals(LABEL_MAIN_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToAbout", "fragment");
                sInstance.mNavController.navigate(R.id.action_mainFragment_to_aboutFragment);
            }
        }
    }

    /**
     * Unlike the other openers, this one is also allowed from about. It uses the global call
     * action, so a single action serves both screens.
     */
    public static void navigateToCall() {
        XLogger.d(TAG + "::navigateToCall", "");
        if (sInstance != null) {
            String destinationLabel = getCurrentDestinationLabel();
            XLogger.d(TAG + "::navigateToCall", "destinationLabel " + destinationLabel);
            if (destinationLabel.equals(LABEL_MAIN_FRAGMENT) || destinationLabel.equals(LABEL_ABOUT_FRAGMENT)) {
                XLogger.d(TAG + "::navigateToCall", "fragment");
                sInstance.mNavController.navigate(R.id.action_global_callFragment);
            }
        }
    }

    /**
     * Reads the boolean extra "EXTRA_SHOW_CALL", defaulting to false. A null bundle also gives
     * false.
     */
    public static boolean hasCall(Bundle data) {
        XLogger.d(TAG + "::hasCall", "");
        if (data != null) {
            boolean extraShowCall = data.getBoolean("EXTRA_SHOW_CALL", false);
            XLogger.d(TAG + "::hasCall", "extraShowCall " + extraShowCall);
            return extraShowCall;
        }
        return false;
    }

    /**
     * True only on main or login. With no instance the label is empty, so the result is false.
     */
    public static boolean shouldMoveToBackground() {
        XLogger.d(TAG + "::shouldMoveToBackground", "");
        return getCurrentDestinationLabel().equals(LABEL_MAIN_FRAGMENT) || getCurrentDestinationLabel().equals(LABEL_LOGIN_FRAGMENT);
    }

    /**
     * Never returns null. It gives an empty string when there is no instance, no current
     * destination or no label, so callers can call equals on it directly.
     */
    public static String getCurrentDestinationLabel() {
        XLogger.d(TAG + "::getCurrentDestinationLabel", "");
        String destinationLabel = "";
        if (sInstance != null) {
            NavDestination currentDestination = sInstance.mNavController.getCurrentDestination();

            if (currentDestination != null && currentDestination.getLabel() != null) {
                destinationLabel = currentDestination.getLabel().toString();
            }
        }
        return destinationLabel;
    }

    public static boolean isMainFragmentActive() {
        if (sInstance != null) {
            return getCurrentDestinationLabel().equals(LABEL_MAIN_FRAGMENT);
        }
        return false;
    }

    public static boolean isCallFragmentActive() {
        if (sInstance != null) {
            return getCurrentDestinationLabel().equals(LABEL_CALL_FRAGMENT);
        }
        return false;
    }

    /**
     * Counts two-factor as part of login, so the result is true on either screen.
     */
    public static boolean isLoginFragmentActive() {
        if (sInstance != null) {
            String dest = getCurrentDestinationLabel();
            Log.d(TAG + "::isLoginFragmentActive", "destination: " + dest);
            return (dest.equals(LABEL_TWO_FACTOR_FRAGMENT) || dest.equals(LABEL_LOGIN_FRAGMENT));
        }
        return false;
    }

    /**
     * Unlike isLoginFragmentActive, this returns false while two-factor is showing.
     */
    public static boolean isLoginFragmentOnlyActive() {
        if (sInstance != null) {
            String dest = getCurrentDestinationLabel();
            Log.d(TAG + "::isLoginFragmentOnlyActive", "destination: " + dest);
            return dest.equals(LABEL_LOGIN_FRAGMENT);
        }
        return false;
    }
}
