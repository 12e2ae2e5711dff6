/*
 * Runs the main phone screen: a toolbar whose status icon is tinted by web phone registration
 * state, a three-tab pager, and a back-to-call button. onViewCreated takes the domain, extension
 * and start flag from navigation arguments, falling back to LoginPreference for empty strings, and
 * may ask the registration service to start the web phone. It then wires up the toolbar and pager.
 * onResume re-registers listeners, re-applies the current registration status and may open the
 * call screen. A REGISTERED or XCL_PHONE_READY status starts a login state check; a failed check
 * with no credentials stops the web phone and arms a flag that makes the next service state change
 * log the user out and go to the login screen.
 */
package com.dortevo.xclsoftphone.ui.main;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.LoginStateListener;
import com.dortevo.LoginStateManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.WebPhoneControllerInterfaceManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.LoginStateContract;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.databinding.FragmentMainBinding;
import com.dortevo.xclsoftphone.presentation.presenter.LoginStatePresenter;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.presentation.ui.widget.SimpleEditText;
import com.dortevo.xclsoftphone.service.ServiceState;
import com.dortevo.xclsoftphone.service.ServiceStateManager;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.NetworkManager;
import com.dortevo.xclsoftphone.util.PhoneAudioManager;
import com.dortevo.xclsoftphone.util.PhoneBluetoothManager;
import com.dortevo.xclsoftphone.util.RingManager;
import com.dortevo.xclsoftphone.util.WebPhoneServiceStub;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.List;
import java.util.Map;

/**
 * The fragment acts as its own listener for clicks, registration, call state, audio, service
 * state, network and login events. Each listener is added and removed at its own lifecycle point,
 * so callbacks can arrive while the view is gone.
 */
public class MainFragment extends Fragment
        implements View.OnClickListener, WebPhoneControllerInterface.OnRegistrationUpdatedListener,
        WebPhoneControllerInterface.OnCallStateUpdatedListener, SimpleEditText.OnBackPressedListener, PhoneAudioManager.OnBluetoothScoStateChangedListener,
        ServiceStateManager.OnServiceStatesChangedListener, NetworkManager.OnNetworkStateChangedListener, LoginStateListener,
        LoginStateContract.View {
    /**
     * Used as the log tag and as the key under which onPause and onResume record this fragment's
     * running state in ServiceStateManager.
     */
    public static final String TAG = "MainFragment";

    /**
     * Resolved when the fragment instance is built; onConfigureTab indexes it directly by pager
     * position, so it covers positions 0 to 2.
     */
    private final String[] mTabTitles = new String[]{
            AppUtils.getString(R.string.keypad),
            AppUtils.getString(R.string.contacts),
            AppUtils.getString(R.string.recent)
    };
    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated when the fragment
     * is recreated.
     */
    private static final String KEY_HAS_CALL = "KEY_HAS_CALL";
    private static final String KEY_EXTENSION = "KEY_EXTENSION";
    private static final String KEY_IS_IN_BACKGROUND = "KEY_IS_IN_BACKGROUND";

    /**
     * Created in onCreateView and set to null in onDestroyView; the UI helpers that can run from
     * late callbacks check it for null first.
     */
    private FragmentMainBinding mBinding;

    /**
     * Set in onPause and cleared in onResume after the registration status is re-applied; it is
     * also restored from saved state, where it is always stored as true.
     */
    private boolean isInBackground;

    /**
     * Stays false until the first onPageSelected, which is the initial page shown on attach, so
     * keyboard hiding only starts with real tab switches.
     */
    private boolean isFirstInit;

    /**
     * Registered in onCreateView, before the fragment reaches STARTED, as the Activity Result API
     * requires.
     */
    private ActivityResultLauncher<String[]> mActivityResultLauncher;

    private WebPhonePresenter mWebPhonePresenter;

    private LoginStatePresenter mLoginStatePresenter;

    private MainPagerAdapter mMainPagerAdapter;

    private TabLayoutMediator mTablayoutMediator;

    /**
     * Taken from CallManager in onResume, or from the incoming call in updateUiOnIncomingCall when
     * it is the only active call.
     */
    private Call mCurrentCall;

    private boolean mHasCall;

    /**
     * Shown as the toolbar subtitle in onResume; saved state overrides the argument or preference
     * value.
     */
    private String mExtension;

    private boolean mIsShowKeyPad = false;

    /**
     * Becomes true on the first registered status and is never cleared here;
     * updateUiOnWebPhoneUnRegistered checks it.
     */
    private boolean mIsWebPhoneIsAlreadyRunning = false;

    /**
     * When true, OnServiceStatesChanged kills the process as soon as WebPhoneForegroundService
     * reports it is not running.
     */
    private boolean mCloseApp = false;

    /**
     * Set by onLoginStateFailed when there is neither an access token nor a device line account;
     * it forces one pass through the logout branch of OnServiceStatesChanged, which then clears
     * it.
     */
    private boolean mIsUserUnauthorized = false;

    /**
     * Guard so checkUserState has at most one checkState request in flight; both login state
     * result callbacks clear it.
     */
    private boolean mIsTryingToCheckState = false;

    /**
     * Sent with ACTION_START_WEBPHONE to the registration service in onViewCreated and
     * onLoginSuccess.
     */
    private String mDomain;

    /**
     * Navigation argument; onViewCreated starts the web phone only when it is true.
     */
    private boolean mStartWebPhone;

    /**
     * Refreshed from the activity intent's EXTRA_SHOW_CALL extra on every resume; onResume clears
     * it when the controller reports no call view to show.
     */
    private boolean mShowCall;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The presenters are created with the view, but the login listener added here is removed
        // only in onDestroy, so it outlives any single view.
        XLogger.d("MainFragment::onCreateView", "");
        mBinding = FragmentMainBinding.inflate(inflater, container, false);
        mWebPhonePresenter = new WebPhonePresenter();
        mLoginStatePresenter = new LoginStatePresenter(this);
        View view = mBinding.getRoot();
        mBinding.backToCallButton.setOnClickListener(this);
        LoginStateManager.getInstance().addListener(this);
        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> result) {
                XLogger.d("MainFragment::onActivityResult", "");
                // Each granted or denied permission is logged; only BLUETOOTH_CONNECT and
                // RECORD_AUDIO are told apart.
                for (Map.Entry<String, Boolean> permission : result.entrySet()) {
                    XLogger.d(TAG, "key: " + permission.getKey() + ", value: " + permission.getValue());
                    if (permission.getKey().equals(Manifest.permission.BLUETOOTH_CONNECT) && permission.getValue()) {
                        XLogger.d("MainFragment::onActivityResult", "Bluetooth connect is granted.");
                    } else if (permission.getKey().equals(Manifest.permission.RECORD_AUDIO)) {
                        boolean isMicrophoneGranted = permission.getValue();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XLogger.d("MainFragment::onViewCreated", "");
        // Safe Args parses the bundle on each of the three calls. Empty domain or extension
        // strings are replaced by the stored login values below.
        mDomain = MainFragmentArgs.fromBundle(getArguments()).getDomain();
        mExtension = MainFragmentArgs.fromBundle(getArguments()).getExtension();
        mStartWebPhone = MainFragmentArgs.fromBundle(getArguments()).getStartWebPhone();
        getArguments();
        XLogger.d("MainFragment::onViewCreated", "  mDomain " + mDomain + " mExtension " + mExtension + " mStartWebPhone " + mStartWebPhone);
        if (mDomain.isEmpty()) {
            mDomain = LoginPreference.getDomain();
        }
        if (mExtension.isEmpty()) {
            mExtension = LoginPreference.getExtension();
        }
        // Listeners go in before the start decision, so a status change caused by the start
        // command reaches onRegistrationUpdated.
        registerWebPhoneListeners();
        XLogger.d("MainFragment::onViewCreated", "needsSetup " + mWebPhonePresenter.needsSetup() + " registrationStatus: " + mWebPhonePresenter.getRegistrationStatus());
        // Starts the web phone only on a fresh creation, not after recreation such as rotation,
        // and only with a known domain, an unregistered phone and the start flag set. For example,
        // a domain from preferences, an UNREGISTERED phone and mStartWebPhone true sends
        // ACTION_START_WEBPHONE.
        if (mDomain != null && !mDomain.isEmpty() && savedInstanceState == null && mWebPhonePresenter != null
                && !mWebPhonePresenter.isWebPhoneRegistered() && mStartWebPhone) {
            XLogger.d("MainFragment::onViewCreated", "init webPhone!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_START_WEBPHONE", mDomain);
        } else {
            XLogger.d("MainFragment::onViewCreated", "  mDomain " + mDomain + " mExtension " + mExtension +
                    " mStartWebPhone " + mStartWebPhone + " isWebPhoneRegistered " + mWebPhonePresenter.isWebPhoneRegistered());
            // In the other branch nothing is started; the case of a phone that is already set up
            // but UNREGISTERED is only logged.
            if (!mWebPhonePresenter.needsSetup() && mWebPhonePresenter.getRegistrationStatus() == WebPhone.RegistrationStatus.UNREGISTERED) {
                XLogger.e("MainFragment::onViewCreated", "need to wakeup device!!");
            }
        }

        // Saved values are applied after the start decision. Because isInBackground always comes
        // back true, the first onResume after recreation re-applies the registration status.
        if (savedInstanceState != null) {
            XLogger.d("MainFragment::onViewCreated", "savedInstanceState is not null");
            isInBackground = savedInstanceState.getBoolean(KEY_IS_IN_BACKGROUND);
            mExtension = savedInstanceState.getString(KEY_EXTENSION);
            mHasCall = savedInstanceState.getBoolean(KEY_HAS_CALL);
        }
        // The toolbar comes first, then the service and network listeners, and the pager last,
        // which also attaches the tab titles.
        initMainToolbar();
        ServiceStateManager.registerListener(this);
        NetworkManager.registerListener(this);
        initMainPager();
    }

    private void initShowCall() {
        XLogger.d("MainFragment::initShowCall", "");
        // Without extras, mShowCall keeps whatever value it had from an earlier resume.
        if (getActivity() != null) {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                boolean showCall = extras.getBoolean("EXTRA_SHOW_CALL", false);
                XLogger.d("MainFragment::initShowCall", "activity extra EXTRA_SHOW_CALL " + showCall);
                mShowCall = showCall;
            } else {
                XLogger.d("MainFragment::initShowCall", "activity extra EXTRA_SHOW_CALL NOT FOUND!!!!!");
            }
        }
    }

    private void initMainPager() {
        XLogger.d("MainFragment::initMainPager", "");
        // The page-change callback keeps the adapter's current page up to date; checkUserState
        // later asks the adapter whether the call history page is visible.
        mMainPagerAdapter = new MainPagerAdapter(this);
        mBinding.mainViewpager.setAdapter(mMainPagerAdapter);
        mBinding.mainViewpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                XLogger.d("MainFragment::onPageScrolled", "position: " + position);
                // During a swipe, position is the leftmost page on screen, so the adapter's page
                // can change before onPageSelected fires.
                mMainPagerAdapter.setCurrentPage(position);
            }

            @Override
            public void onPageSelected(int position) {
                XLogger.d("MainFragment::onPageSelected", "position: " + position);
                mMainPagerAdapter.setCurrentPage(position);
                // The first selection is the initial page set on attach. It only sets the flag, so
                // the keyboard is left alone at startup; later tab changes hide it.
                if (isFirstInit) {
                    // hide keyboard when user switches tabs
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // The focused view's window token is needed to hide the keyboard, so
                        // nothing happens when no view has focus.
                        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getViewTreeObserver() != null) {
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                } else {
                    isFirstInit = true;
                    super.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // The mediator builds one tab per adapter page and labels it from mTabTitles. attach()
        // needs the adapter, so it must run after setAdapter.
        mTablayoutMediator = new TabLayoutMediator(mBinding.mainTablayout, mBinding.mainViewpager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        tab.setText(mTabTitles[position]);

                    }
                });
        mTablayoutMediator.attach();

    }


    private void requestRequiredPermission() {
        // When RECORD_AUDIO is missing, it either shows an indefinite Snackbar whose action
        // launches the request, if the system wants a rationale, or launches the request at once.
        if (AppUtils.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            XLogger.d("MainFragment::requestRequiredPermission", "RECORD_AUDIO Permission is already granted.");
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {

                Snackbar.make(mBinding.getRoot(), "To use microphone during call, allow Record Audio permission to use microphone", Snackbar.LENGTH_INDEFINITE)
                        .setAction("SETTINGS", view -> mActivityResultLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO}))
                        .show();
            } else {
                mActivityResultLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO});
            }
        }

        // A second check that launches the RECORD_AUDIO request when the permission is already
        // granted.
        if (AppUtils.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            XLogger.d("MainFragment::requestRequiredPermission", "Requesting RECORD_AUDIO Permission");
            mActivityResultLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO});
        }

    }

    private void initMainToolbar() {
        Menu menu = mBinding.mainToolbar.getMenu();
        // The settings item holds a submenu; the call handling, caller ID and digit calling
        // entries each navigate to their own screen.
        MenuItem item = menu.findItem(R.id.menu_item_settings);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem callHandlingItem = subMenu.findItem(R.id.menu_item_call_handling);
                callHandlingItem.setOnMenuItemClickListener(menuItem -> {
                    if (getActivity() != null) {
                        requireActivity().runOnUiThread(() -> AppNavigator.navigateToCallHandling());
                        XLogger.d("MainFragment::initMainToolbar", "navigate to call handlings!!!!!!!");
                    }
                    // Returning false leaves the menu's default handling of the click in place.
                    return false;
                });


                MenuItem callerIdItem = subMenu.findItem(R.id.menu_item_caller_id);
                callerIdItem.setOnMenuItemClickListener(menuItem -> {
                    if (getActivity() != null) {
                        requireActivity().runOnUiThread(() -> AppNavigator.navigateToCallerIdSettings());
                    }
                    return false;
                });

                MenuItem digitCallingItem = subMenu.findItem(R.id.menu_digit_calling);
                digitCallingItem.setOnMenuItemClickListener(menuItem -> {
                    if (getActivity() != null) {
                        requireActivity().runOnUiThread(() -> AppNavigator.navigateToDigitCallingSettings());
                    }
                    return false;
                });

            }
        }


        // The about and exit items sit on the top-level menu rather than in the settings submenu.
        menu.findItem(R.id.menu_item_about).setOnMenuItemClickListener(menuItem -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> AppNavigator.navigateToAbout());
            }
            return false;
        });

        menu.findItem(R.id.menu_item_exit).setOnMenuItemClickListener(menuItem -> {
            // The exit item goes through onCloseApp, which refuses to close while calls are
            // active.
            onCloseApp();
            return false;
        });
    }

    /**
     * Called from onLoginStateSuccess, possibly after the view is destroyed, so every step of the
     * menu lookup is null-checked.
     */
    private void showCallerIdSettings(boolean show) {
        if (mBinding != null) {
            Menu menu = mBinding.mainToolbar.getMenu();
            MenuItem item = menu.findItem(R.id.menu_item_settings);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    MenuItem callerIdItem = subMenu.findItem(R.id.menu_item_caller_id);
                    if (callerIdItem != null) {
                        callerIdItem.setVisible(show);
                    }
                }
            }
        } else {
            XLogger.d("MainFragment::showCallerIdSettings", "binding is null");
        }
    }

    private void onCloseApp() {
        // With no active calls, exiting first deletes the Firebase messaging token. Only when that
        // succeeds does it clear the stored token, exit the presenter and kill the process. On
        // failure it logs and the app stays open.
        if (CallManager.getActiveCallList().isEmpty()) {
            if (mWebPhonePresenter != null) {
                XLogger.d("MainFragment::onCloseApp", "firebase delete token");
                FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            XLogger.e("MainFragment::onCloseApp::onComplete", "FCM delete token failed", task.getException());
                            return;
                        }
                        XLogger.d("MainFragment::onCloseApp::onComplete", "FCM delete token success");
                        LoginPreference.clearToken();
                        mWebPhonePresenter.exit();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        } else {
            // With any active call, it only shows a dialog that can be dismissed, and nothing is
            // shut down.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(AppUtils.getString(R.string.exit))
                    .setMessage(AppUtils.getString(R.string.exit_message))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    });
            builder.create().show();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is cleared here, while the login listener stays until onDestroy and the
        // call-state listener is not removed at all.
        mBinding = null;
        XLogger.d("MainFragment::onDestroyView", "");
        unregisterWebPhoneListeners();
        ServiceStateManager.unregisterListener(this);
        NetworkManager.unregisterListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        XLogger.d("MainFragment::onPause", "");
        unregisterWebPhoneListeners();
        PhoneBluetoothManager.getInstance().unregisterBluetoothScoStateChangedListener(this);
        isInBackground = true;
        // Records this fragment as not running under TAG in ServiceStateManager; onResume records
        // it as running again.
        ServiceStateManager.findOrCreate(TAG, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ServiceStateManager.findOrCreate(TAG, true);
        // initShowCall runs before the call checks below so that mShowCall reflects the intent
        // that brought the activity forward.
        initShowCall();
        XLogger.d("MainFragment::onResume", "EXTRA_SHOW_CALL: mShowCall: " + mShowCall);
        // The registration listener is re-added here because onPause removed it.
        registerWebPhoneListeners();

        PhoneBluetoothManager.getInstance().registerBluetoothScoStateChangedListener(this);
        mBinding.mainToolbar.setSubtitle(mExtension);
        List<Call> calls = CallManager.getCallList();
        XLogger.d("MainFragment::onResume", "calls " + calls.size());
        // Returning from the background re-applies the status that may have changed while the
        // listener was removed. The unconditional call at the end re-applies it again, so this
        // case runs it twice.
        if (isInBackground) {
            onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
            isInBackground = false;
        }
        showBackToCall(CallManager.getCurrentCall() != null);
        if (CallManager.getCurrentCall() != null) {
            mCurrentCall = CallManager.getCurrentCall();
            if (mCurrentCall != null) {
                XLogger.d("MainFragment::onResume", "currentCall " + mCurrentCall.getCallId());
                onCallStateUpdated(mCurrentCall);

                boolean showCallView = WebPhoneControllerInterfaceManager.getShowCallView();
                XLogger.d("MainFragment::onResume", "mShowCall: " + mShowCall + " showCallView: " + showCallView);
                // The controller's call-view flag decides navigation. For example, mShowCall true
                // with showCallView false resets mShowCall to false and does not navigate;
                // showCallView true navigates whatever mShowCall is.
                if (!showCallView) {
                    mShowCall = false;
                    XLogger.d("MainFragment::onResume", "reset mShowCall");
                }
                if (mShowCall || showCallView) {
                    XLogger.d("MainFragment::onResume", "navigate to call");
                    AppNavigator.navigateToCall();
                }
            }
        } else {
            // With no current call, the stale reference is dropped and any reconnect sound is
            // stopped.
            mCurrentCall = null;
            RingManager.stopReconnectSound();
        }
        onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
    }

    private void showBackToCall(boolean show) {
        XLogger.d("MainFragment::showBackToCall", "show " + show);
        // mBinding is dereferenced without a null check, so callers must run while the view
        // exists.
        mBinding.backToCallButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        XLogger.d("MainFragment::onSaveInstanceState", "");
        // Always stored as true so that a recreated fragment behaves as if returning from the
        // background on its first resume.
        outState.putBoolean(KEY_IS_IN_BACKGROUND, true);
        outState.putString(KEY_EXTENSION, mExtension);
        // The call flag is read from CallManager at save time, not from mHasCall.
        outState.putBoolean(KEY_HAS_CALL, CallManager.getCurrentCall() != null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        XLogger.d("MainFragment::onDestroy", "");
        // Paired with the addListener call in onCreateView.
        LoginStateManager.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View view) {
        XLogger.d("MainFragment::onClick", "");
        if (view.getId() == R.id.back_to_call_button) {
            AppNavigator.navigateToCall();
        }
    }

    private void registerWebPhoneListeners() {
        // Runs from both onViewCreated and onResume, so it is called twice on first display. The
        // call-state listener is added with the argument 1.
        mWebPhonePresenter.addRegistrationListener(this);
        mWebPhonePresenter.addCallStateListener(1, this);
    }

    private void unregisterWebPhoneListeners() {
        // Only the registration listener is removed, so onCallStateUpdated can still fire while
        // the fragment is paused or its view is destroyed.
        mWebPhonePresenter.removeRegistrationListener(this);
    }


    private void updateUiOnWebPhoneRegistered() {
        XLogger.d("MainFragment::updateUiOnWebPhoneRegistered", "");
        // The flag is one-way: once the phone has registered, later unregistered updates are
        // treated as a drop from a running phone.
        if (!mIsWebPhoneIsAlreadyRunning) {
            mIsWebPhoneIsAlreadyRunning = true;
        }

        if (mBinding != null) {
            Menu menu = mBinding.mainToolbar.getMenu();
            MenuItem menuItem = menu.findItem(R.id.menu_item_status);
            // Green marks a registered phone, yellow an in-progress registration and red an
            // unregistered one; all three tint the same status icon.
            AppUtils.setDrawableColorTint(menuItem.getIcon(), R.color.green_500);
        } else {
            XLogger.d("MainFragment::updateUiOnWebPhoneRegistered", "binding is null");
        }
        // A successful registration ends any reconnect sound that a lost registration may have
        // started.
        RingManager.stopReconnectSound();
    }

    private void updateUiOnWebPhoneInProgress() {
        XLogger.d("MainFragment::updateUiOnWebPhoneInProgress", "");
        if (mBinding != null) {
            Menu menu = mBinding.mainToolbar.getMenu();
            MenuItem menuItem = menu.findItem(R.id.menu_item_status);
            AppUtils.setDrawableColorTint(menuItem.getIcon(), R.color.yellow);
        } else {
            XLogger.d("MainFragment::updateUiOnWebPhoneInProgress", "binding is null");
        }
    }

    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus status) {
        XLogger.d("MainFragment::onRegistrationUpdated", "status " + status);
        // Updates may arrive on any thread, so the switch runs on the UI thread. With no activity
        // attached, the update is dropped.
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                switch (status) {
                    case UNREGISTERED:
                        updateUiOnWebPhoneUnRegistered();
                        break;
                    case IN_PROGRESS:
                        updateUiOnWebPhoneInProgress();
                        break;
                    // REGISTERED and XCL_PHONE_READY are handled alike: the icon turns green and a
                    // login state check begins.
                    case REGISTERED:
                    case XCL_PHONE_READY:
                        updateUiOnWebPhoneRegistered();
                        checkUserState();
                        break;
                    default:
                        break;
                }
            });
        }
    }

    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d("MainFragment:::onCallStateUpdated", "callId " + call.getCallId() + "  callState " + call.getCallState() + " callerIdName "
                + call.getCallerIdName() + " callerIdNumber " + call.getCallerIdNumber());
        // The proximity sensor is handled for every state change before the state is inspected.
        AppUtils.handleProximitySensor();
        if (call == null) return;
        switch (call.getCallState()) {
            case TERMINATED:
                // The button is hidden only when the terminated call was the last active one, so
                // ending one of two calls keeps it visible.
                List<Call> callList = CallManager.getActiveCallList();
                if (callList.isEmpty()) {
                    RingManager.stopReconnectSound();
                    if (getActivity() != null && mBinding != null) {
                        // The view may be gone by the time this runs.
                        getActivity().runOnUiThread(() -> {
                            // Checked again inside the runnable because the view can be destroyed
                            // between posting and running.
                            if (mBinding != null) {
                                mBinding.backToCallButton.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                break;
            case RINGING:
                // A ringing call always leads to the call screen through updateUiOnIncomingCall.
                updateUiOnIncomingCall(call);
                break;
            default:
                // don't need to do anything here yet.
                XLogger.d("MainFragment::onCallStateUpdated", "call state not supported or no need to be handled");
                break;
        }
    }


    @Override
    public void onBackPressed() {
        XLogger.d("MainFragment::onBackPressed", "");
    }


    private boolean isCurrentCallRinging() {
        return mCurrentCall != null && mCurrentCall.getCallState() == Call.CallState.RINGING;
    }

    private void updateUiOnWebPhoneUnRegistered() {
        XLogger.d("MainFragment::updateUiOnWebPhoneUnRegistered", "");
        if (mBinding != null) {
            Menu menu = mBinding.mainToolbar.getMenu();
            MenuItem menuItem = menu.findItem(R.id.menu_item_status);
            AppUtils.setDrawableColorTint(menuItem.getIcon(), R.color.red);
        } else {
            XLogger.d("MainFragment::updateUiOnWebPhoneUnRegistered", "binding is null");
        }
        // In the background, or before the phone has ever registered, only the icon colour
        // changes.
        if (getActivity() != null && !isInBackground) {
            if (mIsWebPhoneIsAlreadyRunning) {
                getActivity().runOnUiThread(() -> {
                });
            }
        }

    }

    private void updateUiOnIncomingCall(Call call) {
        XLogger.d("MainFragment::updateUiOnIncomingCall", "callId " + call.getCallId());
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                List<Call> calls = CallManager.getActiveCallList();
                // mCurrentCall follows the new call only when it is the single active call; a
                // second incoming call during an existing one leaves mCurrentCall on the first.
                // Navigation to the call screen happens in both cases.
                if (calls.size() == 1) {
                    mCurrentCall = call;
                }
                AppNavigator.navigateToCall();
            });
        }
    }

    private void checkUserState() {
        XLogger.d("MainFragment::checkUserState", "");
        // While the call history page is showing, no check is made; a later registered status will
        // try again.
        if (mMainPagerAdapter.isPageVisible(MainPagerAdapter.Page.CALL_HISTORY)) {
            XLogger.d("MainFragment::checkUserState", "Page is currently Call History.");
        } else {
            // The flag blocks overlapping requests until onLoginStateSuccess or onLoginStateFailed
            // clears it.
            if (!mIsTryingToCheckState) {
                mIsTryingToCheckState = true;
                XLogger.d("MainFragment::checkUserState", "trying to check state.");
                mLoginStatePresenter.checkState();
            } else {
                XLogger.d("MainFragment::checkUserState", "already trying to check state.");
            }
        }

    }

    @Override
    public void onStateChanged(PhoneAudioManager.BluetoothScoState state) {
        // Only START and STOP are told apart, and each is just logged.
        if (state == PhoneAudioManager.BluetoothScoState.START) {
            XLogger.d("MainFragment::onStateChanged", "bluetooth sco started");
        } else if (state == PhoneAudioManager.BluetoothScoState.STOP) {
            XLogger.d("MainFragment::onStateChanged", "bluetooth sco stopped");
        }
    }

    @Override
    public void OnServiceStatesChanged(Map<String, ServiceState> serviceStates) {
        XLogger.d("MainFragment::OnServiceStatesChanged", "");
        boolean isAuthenticated = LoginPreference.isAccessTokenAvailable();
        String deviceLine = SettingsPreference.getDeviceLineAccount();
        XLogger.d("MainFragment::OnServiceStatesChanged", "token: " + isAuthenticated + " deviceLine:" + deviceLine + " isEmpty: " + deviceLine);
        XLogger.d("MainFragment::OnServiceStatesChanged", "app is in login? " + AppNavigator.isLoginFragmentActive());
        // Nothing happens while the user is not flagged and holds an access token or a device line
        // account, or while the login screen is active. The logout scan runs once
        // mIsUserUnauthorized is set, or when no credentials exist and the login screen is not up.
        if (!mIsUserUnauthorized && (isAuthenticated || SettingsPreference.isDeviceLineAccountAvailable() ||
                AppNavigator.isLoginFragmentActive())) {
            XLogger.d("MainFragment::OnServiceStatesChanged", "isUnauthorized: " + mIsUserUnauthorized);
        } else {
            // Cleared before scanning, so one flagged state change triggers at most one logout
            // pass even if the service is still running.
            mIsUserUnauthorized = false;

            XLogger.d("MainFragment::OnServiceStatesChanged", "service count: " + serviceStates.entrySet().size());
            for (Map.Entry<String, ServiceState> entry : serviceStates.entrySet()) {
                String serviceName = entry.getKey();
                ServiceState serviceState = entry.getValue();
                XLogger.d("MainFragment::OnServiceStatesChanged", "service: " + serviceName + " isRunning? " + serviceState.isRunning());
                // Only the registration foreground service being stopped triggers the logout;
                // other services in the map are ignored here.
                if (serviceName.equals("WebPhoneRegistrationForegroundService") && !serviceState.isRunning()) {
                    XLogger.d("MainFragment::OnServiceStatesChanged", serviceName + " is not running anymore. navigate to login.");
                    if (getActivity() != null) {
                        requireActivity().runOnUiThread(() -> {
                            // The message defaults to session expired. A stored notification
                            // message replaces it, except that a stored refresh_token_not_found
                            // message maps to the token-expired text.
                            String lastMessage = AppUtils.getString(R.string.session_expired_message);
                            String message = SettingsPreference.getNotificationMessage();
                            if (!message.isEmpty()) {
                                if (message.equals(AppUtils.getString(R.string.refresh_token_not_found))) {
                                    lastMessage = AppUtils.getString(R.string.login_token_expired_message);
                                } else {
                                    lastMessage = message;
                                }
                            }
                            WebPhone webPhone = WebPhone.getInstance();
                            if (webPhone != null) {
                                // The registration status is reset before leaving, so the next
                                // login starts from an unregistered phone; the stored message is
                                // cleared so it is shown once.
                                webPhone.resetRegistrationStatus();
                            }
                            XLogger.d("MainFragment::OnServiceStatesChanged", "we are logging out. message:: " + lastMessage);
                            AppUtils.toastMessage(lastMessage);
                            SettingsPreference.clearNotificationMessage();
                            ServiceState appState = ServiceStateManager.find("ApplicationLifecycleObserver");
                            if (appState != null) {
                                XLogger.d("MainFragment::OnServiceStatesChanged", "appState running? " + appState.isRunning());
                            }
                            AppNavigator.navigateToLogin();
                        });
                    }

                }
            }
        }
        // This check runs independently of the logout branch above, on every service state change.
        if (mCloseApp) {
            for (Map.Entry<String, ServiceState> entry : serviceStates.entrySet()) {
                String serviceName = entry.getKey();
                ServiceState serviceState = entry.getValue();
                if (serviceName.equals("WebPhoneForegroundService")) {
                    if (!serviceState.isRunning()) {
                        XLogger.d("MainFragment::OnServiceStatesChanged", "closing the app now. no more service running");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }

            }

        }
    }

    @Override
    public void onAvailableConnection() {
        XLogger.d("MainFragment::onAvailableConnection", "NETWORK IS AVAILABLE NOW!!!!");
    }

    @Override
    public void onLostConnection() {
        XLogger.d("MainFragment::onLostConnection", "NETWORK LOST CONNECTION!!!!");
    }

    @Override
    public void onLoginSuccess() {
        Log.d("MainFragment::onLoginSuccess", "");
        // Restarts the web phone after a login when the domain is known and the phone is
        // UNREGISTERED. Unlike onViewCreated, it ignores mStartWebPhone and saved state.
        if (mDomain != null && !mDomain.isEmpty() && mWebPhonePresenter != null && mWebPhonePresenter.getRegistrationStatus() == WebPhone.RegistrationStatus.UNREGISTERED) {
            XLogger.d("MainFragment::onLoginSuccess", "init webPhone!");
            WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_START_WEBPHONE", mDomain);
        }
    }

    @Override
    public void onLoginFailed(String message) {
        XLogger.e("MainFragment::onLoginFailed", message);
    }

    @Override
    public void onLoginStateFailed(String message) {
        XLogger.d("MainFragment::onLoginStateFailed", message);
        // The guard is cleared first so a later registered status can start a new check.
        mIsTryingToCheckState = false;
        String domain = LoginPreference.getDomain();
        boolean isAuthenticated = LoginPreference.isAccessTokenAvailable();
        boolean isDeviceLineIsAvailable = SettingsPreference.isDeviceLineAccountAvailable();
        XLogger.d("MainFragment::onLoginStateFailed", "domain: " + domain + " accessToken? " + isAuthenticated + " deviceLine? " + isDeviceLineIsAvailable + " deviceLineAccount:." + SettingsPreference.getDeviceLineAccount() + ".");
        // Only the absence of both an access token and a device line account ends the session. The
        // phone is stopped with a null domain, and the flag makes the next OnServiceStatesChanged
        // take the logout branch.
        if (!isAuthenticated && !isDeviceLineIsAvailable) {
            mIsUserUnauthorized = true;
            mWebPhonePresenter.exit();
            WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_STOP_REGISTERED", null);
        }
    }

    @Override
    public void onLoginStateSuccess() {
        XLogger.d("MainFragment::onLoginStateSuccess", "");
        // Clears the in-flight guard so the next registered status can check again.
        mIsTryingToCheckState = false;
        XLogger.d("MainFragment::onLoginStateSuccess", "show caller id settings? " + SettingsPreference.isShowCallerIdSettings());
        if (getActivity() != null) {
            // The caller ID menu item's visibility follows the preference on each successful
            // check; showCallerIdSettings copes with a destroyed view.
            requireActivity().runOnUiThread(() -> showCallerIdSettings(SettingsPreference.isShowCallerIdSettings()));
        }
    }
}
