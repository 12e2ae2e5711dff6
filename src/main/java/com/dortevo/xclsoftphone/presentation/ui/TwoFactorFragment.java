/*
 * Shows a code entry screen whose title and message depend on whether login asked for a two-factor
 * code or a security code. Navigation arguments give the code type, domain, login token, user id
 * and password; the last three are handed to a TwoFactorPresenter, which the verify button drives.
 * The presenter answers through the View callbacks, each of which posts its UI work with
 * runOnUiThread and does nothing once the fragment has no activity. Success stores the extension
 * and navigates to the main screen with the domain and extension.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.TwoFactorContract;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.databinding.FragmentTwoFactorBinding;
import com.dortevo.xclsoftphone.model.TwoFactorType;
import com.dortevo.xclsoftphone.presentation.presenter.TwoFactorPresenter;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

/**
 * Asks for the two-factor or security code that login requested, sends it through the presenter,
 * then goes to the main screen; an expired login goes back to the login screen.
 */
public class TwoFactorFragment extends Fragment implements TwoFactorContract.View, View.OnClickListener {
    private static final String TAG = "TwoFactorFragment";
    private FragmentTwoFactorBinding mBinding;
    private TwoFactorPresenter mPresenter;
    private TwoFactorType mCodeType;
    private String mDomain;

    public TwoFactorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        XLogger.d(TAG + "::onCreateView", "");
        mBinding = FragmentTwoFactorBinding.inflate(inflater, container, false);

        TwoFactorFragmentArgs args = TwoFactorFragmentArgs.fromBundle(getArguments());
        mCodeType = args.getCodeType();
        mDomain = args.getDomain();
        // The presenter needs the token, user id and password set here before any code is sent,
        // since the click handler only passes the code.
        mPresenter = new TwoFactorPresenter(this);
        mPresenter.setLoginToken(args.getLoginToken());
        mPresenter.setUserId(args.getUserId());
        mPresenter.setPassword(args.getPassword());

        // Any code type other than TWO_FACTOR_CODE shows the security code texts.
        if (mCodeType == TwoFactorType.TWO_FACTOR_CODE) {
            mBinding.titleTextview.setText(AppUtils.getString(R.string.two_factor_title));
            mBinding.codeMessageTextview.setText(AppUtils.getString(R.string.two_factor_code_message));
        } else {
            mBinding.titleTextview.setText(AppUtils.getString(R.string.security_code_title));
            mBinding.codeMessageTextview.setText(AppUtils.getString(R.string.security_code_message));
        }

        mBinding.twoFactorToolbar.setNavigationOnClickListener(v -> AppNavigator.navigateUp());
        mBinding.verifyButton.setOnClickListener(this);

        return mBinding.getRoot();
    }

    @Override
    public void onClick(View view) {
        // Surrounding whitespace is trimmed; an empty code is still sent to the presenter.
        String code = mBinding.codeEdittext.getText().toString().trim();
        // The previous error is cleared first so a later failure shows only its own message.
        mBinding.errorTextview.setText("");
        if (mCodeType == TwoFactorType.TWO_FACTOR_CODE) {
            mPresenter.sendTwoFactorCode(code);
        } else {
            mPresenter.sendSecurityCode(code);
        }
    }

    @Override
    public void onSendCodeSuccess(String extension) {
        XLogger.d(TAG + "::onSendCodeSuccess", "extension " + extension);
        // getActivity is checked because requireActivity throws once the fragment is detached; in
        // that case the result is dropped.
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                LoginPreference.setExtension(extension);
                mBinding.errorTextview.setText("");
                // Hides the keyboard from the code field before leaving the screen.
                InputMethodManager imm = ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(mBinding.codeEdittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                AppNavigator.navigateToMain(mDomain, extension);
            });
        }
    }

    @Override
    public void onTwoFactorCodeFailed(String message) {
        showError(message);
    }

    @Override
    public void onSecurityCodeFailed(String message) {
        showError(message);
    }

    @Override
    public void onLoginExpired(String message) {
        XLogger.d(TAG + "::onLoginExpired", "message " + message);
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                AppUtils.toastMessage(message);
                AppNavigator.navigateUp();
            });
        }
    }

    /**
     * Shared by both failure callbacks; the message replaces the error text on the UI thread.
     */
    private void showError(String message) {
        XLogger.d(TAG + "::showError", "message " + message);
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> mBinding.errorTextview.setText(message));
        }
    }
}
