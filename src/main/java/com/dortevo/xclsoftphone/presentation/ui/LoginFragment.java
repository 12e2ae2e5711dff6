/*
 * Runs the login screen. A tap on the login button checks the microphone permission, the
 * notification permission (Tiramisu and later) and the network, cleans the domain, and passes
 * domain, user id and password to a LoginPresenter built in onCreateView. The presenter answers
 * through the LoginContract.View callbacks. Each callback moves to the UI thread, clears
 * mIsLoggingIn, updates the form and either navigates through AppNavigator or shows the error.
 * Separately, onResume and each accepted registration update call tryNavigateMain, which skips the
 * form when a saved access token and the required permissions exist.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.dortevo.xclsoftphone.util.AppUtils.isDeviceAndroidTiramisu;
import static com.dortevo.xclsoftphone.util.AppUtils.isPermissionGranted;
import static com.dortevo.xclsoftphone.util.AppUtils.showAppSettings;
import static com.dortevo.xclsoftphone.util.AppUtils.showNetworkSettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.WebPhoneControllerInterfaceManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.LoginContract;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.databinding.FragmentLoginBinding;
import com.dortevo.xclsoftphone.model.TwoFactorType;
import com.dortevo.xclsoftphone.presentation.presenter.LoginPresenter;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Utils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Map;

public class LoginFragment extends Fragment implements LoginContract.View, View.OnClickListener, WebPhoneControllerInterface.OnRegistrationUpdatedListener {
    private static final String TAG = "LoginFragment";
    private FragmentLoginBinding mBinding;
    private LoginContract.Presenter mPresenter;
    /**
     * Registered in onCreateView. Its callback only logs each permission result, with an extra
     * line for a granted RECORD_AUDIO, and does not start a login or a navigation.
     */
    private ActivityResultLauncher<String[]> mActivityResultLauncher;
    /**
     * These hold the values of the last tap, stored even when a field was empty. The two-factor
     * callbacks pass them on because by then the edit texts have been cleared.
     */
    private String mUserId;
    private String mPassword;
    private String mDomain;

    /**
     * Each presenter callback checks this before calling requireActivity, which throws once the
     * fragment is detached. When it is false, the callback's UI work is dropped.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isActivityAvailable() {
        return (getActivity() != null);
    }

    /**
     * Set to true when onClick calls the presenter. Only the four presenter callbacks set it back
     * to false, so while a login is pending, later taps only log and never call login a second
     * time.
     */
    private Boolean mIsLoggingIn = false;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        XLogger.d("LoginFragment::onCreateView", "");
        // Inflate the layout for this fragment
        mPresenter = new LoginPresenter(this);
        mBinding = FragmentLoginBinding.inflate(inflater, container, false);

        mBinding.useridEdittext.setInputType(146);
        mBinding.loginButton.setOnClickListener(this);

        // Registration updates can arrive at any time, not just after a tap here. Each one may
        // trigger tryNavigateMain, until onDestroy removes the listener.
        WebPhoneControllerInterfaceManager.getInstance().addRegistrationListener(this);

        // Init activity result launcher for permission
        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    XLogger.d("LoginFragment::onActivityResult", "");
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        XLogger.d("LoginFragment::onActivityResult", "  key: " + entry.getKey() + ", value: " + entry.getValue());
                        if (entry.getKey().equals(RECORD_AUDIO) && entry.getValue()){
                            XLogger.d("LoginFragment::onActivityResult", "  permission RECORD_AUDIO permission is granted!");
                        }
                    }
                }
            });

        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        XLogger.d("LoginFragment::onViewCreated", "");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        XLogger.d("LoginFragment::onResume", "");
        // Both calls run on every resume, so coming back to this screen refills the saved
        // credentials and then, if a token and the permissions are present, leaves again at once.
        initLoginCredentials();
        tryNavigateMain();
    }

    @Override
    public void onPause() {
        super.onPause();
        XLogger.d("LoginFragment::onPause", "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLogger.d("LoginFragment::onDestroy", "onDestroy");
        // Pairs with addRegistrationListener in onCreateView, so registration updates stop
        // reaching this fragment once it is destroyed.
        WebPhoneControllerInterfaceManager.getInstance().removeRegistrationListener(this);
    }

    @Override
    public void onSuccessLogin(String extension) {
        XLogger.d("LoginFragment::onSuccessLogin", "extension " + extension);

        // The presenter may call back from any thread, so all view changes are posted to the UI
        // thread. Without an activity the result is ignored.
        if (isActivityAvailable()) {
            requireActivity().runOnUiThread(() -> {
                mIsLoggingIn = false;
                // saveLoginCredentials reads the edit texts, so it runs while they still hold the
                // submitted user id and the filtered domain.
                saveLoginCredentials();
                LoginPreference.setExtension(extension);
                mBinding.errorMessageTextview.setText("");
                mBinding.loadingProgressBar.setVisibility(View.GONE);
                hideKeyboard();

                // The domain is read from the field that onClick overwrote with the filtered,
                // trimmed value. A typed domain with surrounding spaces therefore arrives here
                // trimmed.
                AppNavigator.navigateToMain(mBinding.domainEdittext.getText().toString(), extension);
            });
        }
    }

    @Override
    public void onRequestTwoFactorCode(String loginToken) {
        XLogger.d("LoginFragment::onRequestTwoFactorCode", "");

        if (isActivityAvailable()) {
            requireActivity().runOnUiThread(() -> {
                mIsLoggingIn = false;
                mBinding.loadingProgressBar.setVisibility(View.GONE);
                // Must come before the fields are cleared below; otherwise saveLoginCredentials
                // would read empty strings and save nothing.
                saveLoginCredentials();
                mBinding.domainEdittext.setText("");
                mBinding.useridEdittext.setText("");
                mBinding.passwordEdittext.setText("");
                mBinding.errorMessageTextview.setText("");
                hideKeyboard();

                // User id, password and domain come from the fields captured in onClick, because
                // the edit texts were just emptied.
                AppNavigator.navigateToTwoFactor(loginToken, mUserId, mPassword, mDomain, TwoFactorType.TWO_FACTOR_CODE);
            });
        }
    }

    @Override
    public void onRequestSecurityCode() {
        XLogger.d("LoginFragment::onRequestTwoFactorCode", "");

        if (isActivityAvailable()) {
            requireActivity().runOnUiThread(() -> {
                mIsLoggingIn = false;
                mBinding.loadingProgressBar.setVisibility(View.GONE);
                saveLoginCredentials();
                mBinding.domainEdittext.setText("");
                mBinding.useridEdittext.setText("");
                mBinding.passwordEdittext.setText("");
                mBinding.errorMessageTextview.setText("");
                hideKeyboard();

                // Same flow as onRequestTwoFactorCode, except that there is no login token and the
                // type is SECURITY_CODE.
                AppNavigator.navigateToTwoFactor(null, mUserId, mPassword, mDomain, TwoFactorType.SECURITY_CODE);
            });
        }
    }

    @Override
    public void onLoginFailed(String message) {
        // Lowercased once, and the resource text is lowercased too, so the match below ignores
        // case on both sides.
        final String messageLower = message.toLowerCase();
        if(isActivityAvailable()) {
            requireActivity().runOnUiThread(() -> {
                XLogger.d("LoginFragment::onLoginFailed", "message " + message);
                mIsLoggingIn = false;
                // When another destination is showing, the failure is not displayed. Only
                // mIsLoggingIn is reset, which lets a later tap retry.
                if (!AppNavigator.isLoginFragmentOnlyActive()) {
                    XLogger.d("LoginFragment::onLoginFailed", "fragment not active anymore " + AppNavigator.getCurrentDestinationLabel());
                    return;
                }

                mBinding.loadingProgressBar.setVisibility(View.GONE);

                // The password is cleared only when the message contains the
                // credentials-not-recognized text somewhere, ignoring case. Any other failure
                // keeps all three fields as typed.
                if (messageLower.contains(AppUtils.getString(R.string.credentials_not_recognized).toLowerCase())) {
                    mBinding.passwordEdittext.setText("");
                }
                mBinding.domainEdittext.setVisibility(View.VISIBLE);
                mBinding.useridEdittext.setVisibility(View.VISIBLE);
                mBinding.passwordEdittext.setVisibility(View.VISIBLE);

                mBinding.errorMessageTextview.setText(message);
            });
        }

    }

    @Override
    public void onClick(View view) {
        // The checks run in a fixed order: microphone, then notifications on Tiramisu or later,
        // then network. Each failing check shows an indefinite snackbar and returns, so only the
        // first missing requirement is reported.
        if (!isPermissionGranted(RECORD_AUDIO)) {
            Snackbar.make(mBinding.getRoot(), AppUtils.getString(R.string.record_audio_permission_message), Snackbar.LENGTH_INDEFINITE)
                    .setAction("ENABLE", (v) -> showAppSettings()).show();
            return;
        }

        if (isDeviceAndroidTiramisu() && !isPermissionGranted(POST_NOTIFICATIONS)) {
            Snackbar.make(mBinding.getRoot(), AppUtils.getString(R.string.notification_permission), Snackbar.LENGTH_INDEFINITE)
                    .setAction("ENABLE", (v) -> showAppSettings()).show();
            return;
        }

        if (!AppUtils.isNetworkAvailable()) {
            Snackbar.make(mBinding.getRoot(), AppUtils.getString(R.string.no_internet_message), Snackbar.LENGTH_INDEFINITE)
                    .setAction(AppUtils.getString(R.string.settings), (v) -> showNetworkSettings()).show();
            return;
        }

        String domain = mBinding.domainEdittext.getText().toString();
        String userId = mBinding.useridEdittext.getText().toString();
        String password = mBinding.passwordEdittext.getText().toString();

        // The cleaned domain is written back to the field. The shown text, mDomain and the value
        // sent to the presenter are then the same string.
        domain = Utils.filterDomain(domain).trim();
        XLogger.d("LoginFragment::onClick", "domain:" + domain);

        mBinding.domainEdittext.setText(domain);
        // Stored before validation, so an incomplete submission still replaces the previous
        // values.
        mUserId = userId;
        mPassword = password;
        mDomain = domain;

        // Only the domain is trimmed before this test. A user id or password made only of spaces
        // passes and is sent as typed.
        if (domain.isEmpty() || userId.isEmpty() || password.isEmpty()) {
            mBinding.errorMessageTextview.setText(AppUtils.getString(R.string.enter_credentials_message));
        } else {
            XLogger.d("LoginFragment::onClick", "trying to login with " + userId + '@' + domain);

            if (!mIsLoggingIn) {
                mIsLoggingIn = true;
                mBinding.loadingProgressBar.setVisibility(View.VISIBLE);
                mBinding.errorMessageTextview.setText("");
                mPresenter.login(domain, userId, password);
            } else {
                XLogger.d("LoginFragment::onClick", "user is already in process of login.");
            }
        }

    }

    private void hideKeyboard() {
        if (isActivityAvailable()) {
            InputMethodManager imm = ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
            // The soft keyboard is hidden using the password field's window token. Focus is then
            // cleared from all three fields.
            mBinding.passwordEdittext.requestFocus();
            imm.hideSoftInputFromWindow(mBinding.passwordEdittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mBinding.passwordEdittext.clearFocus();
            mBinding.domainEdittext.clearFocus();
            mBinding.useridEdittext.clearFocus();
        }
    }


    /**
     * Posted to the UI thread because the edit texts are touched; without an activity the prefill
     * is skipped. A saved value replaces whatever the field holds, and a field with no saved value
     * is left alone.
     */
    private void initLoginCredentials() {
        XLogger.d("LoginFragment::initLoginCredentials", "");
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            // Prefill the saved username and domain
            if (LoginPreference.isUsernameAvailable()) {
                mBinding.useridEdittext.setText(LoginPreference.getUsername());
            }
            if (LoginPreference.isDomainAvailable()) {
                mBinding.domainEdittext.setText(LoginPreference.getDomain());
            }
        });

    }

    /**
     * Empty fields are skipped, so an empty submission never erases a username or domain saved
     * earlier.
     */
    private void saveLoginCredentials() {
        XLogger.d("LoginFragment::saveLoginCredentials", "");
        String username = mBinding.useridEdittext.getText().toString();
        String domain = mBinding.domainEdittext.getText().toString();

        XLogger.d("LoginFragment::saveLoginCredentials", "saving login credentials " + username + '@' + domain);

        if (!username.isEmpty()) {
            LoginPreference.setUsername(username);
        }

        if (!domain.isEmpty()) {
            LoginPreference.setDomain(domain);
        }

    }

    /**
     * Needs an attached activity, a saved access token and the same permissions onClick demands.
     * Domain and extension come from LoginPreference, not from the form. It is called on resume
     * and on registration updates, so it can navigate without any tap.
     */
    private void tryNavigateMain() {
        XLogger.d("LoginFragment::tryNavigateMain", "try navigate main");
        if (isActivityAvailable() && LoginPreference.isAccessTokenAvailable() && isRequiredPermissionGranted()) {
            requireActivity().runOnUiThread(() -> {
                mBinding.errorMessageTextview.setText("");
                mBinding.loadingProgressBar.setVisibility(View.GONE);
                hideKeyboard();

                AppNavigator.navigateToMain(LoginPreference.getDomain(), LoginPreference.getExtension());
            });
        }
    }

    /**
     * On Tiramisu and later, both RECORD_AUDIO and POST_NOTIFICATIONS must be granted; earlier
     * releases need only RECORD_AUDIO. This matches the checks in onClick.
     */
    private boolean isRequiredPermissionGranted() {
        boolean result;
        if (isDeviceAndroidTiramisu()) {
            boolean recordAudioPermission = isPermissionGranted(RECORD_AUDIO);
            boolean postNotificationsPermission = isPermissionGranted(POST_NOTIFICATIONS);
            result = recordAudioPermission && postNotificationsPermission;
        }else {
            result = isPermissionGranted(RECORD_AUDIO);
        }
        return result;
    }

    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus status) {
        // Other statuses are ignored. The two accepted ones only start the check, which still
        // needs a saved access token and the permissions.
        if (status == WebPhone.RegistrationStatus.REGISTERED || status == WebPhone.RegistrationStatus.XCL_PHONE_READY){
            tryNavigateMain();
        }
    }
}
