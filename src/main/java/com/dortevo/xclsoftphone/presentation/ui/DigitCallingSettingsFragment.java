/*
 * Lets the user view and change the area code used for digit calling. On each resume it registers
 * for call-state updates and asks the presenter to load the settings. The presenter answers
 * through setAreaCode and onUpdateSuccess, and both post their view work to the UI thread. Leaving
 * by the toolbar or the back button runs saveSettings, which navigates up at once when no access
 * token is stored and otherwise passes a non-empty area code to the presenter. After a save, the
 * screen closes only when the presenter reports no messages. A ringing call also closes it.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.Call;
import com.dortevo.VCPResponse;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.DigitCallingSettingsContract;
import com.dortevo.xclsoftphone.databinding.FragmentDigitCallingSettingsBinding;
import com.dortevo.xclsoftphone.presentation.presenter.DigitCallingSettingsPresenter;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.List;

/**
 * This fragment is to enable user to input or change the area code to use for digit calling.
 */
public class DigitCallingSettingsFragment extends Fragment
        implements
        DigitCallingSettingsContract.View, WebPhoneControllerInterface.OnCallStateUpdatedListener {

    private static final String TAG = "DigitCallingSettingsFragment";

    /**
     * Set in onCreateView and read by the callbacks below, which all assume the view exists.
     */
    private FragmentDigitCallingSettingsBinding mBinding;
    /**
     * Created with this fragment as its view, so load and save results come back through
     * setAreaCode and onUpdateSuccess.
     */
    private DigitCallingSettingsPresenter mPresenter;
    private WebPhonePresenter mWebPhonePresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mBinding = FragmentDigitCallingSettingsBinding.inflate(inflater, container, false);
        mPresenter = new DigitCallingSettingsPresenter(this);
        mWebPhonePresenter = new WebPhonePresenter();
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar's up arrow saves instead of navigating, so leaving depends on the save
        // result.
        mBinding.digitCallingSettingsToolbar.setNavigationOnClickListener(v -> {
            saveSettings();
        });

        // save settings when the user presses the back button.
        if (getActivity() != null) {
            // Tied to the view lifecycle owner, so the callback is removed with the view. Created
            // enabled, so it takes every back press while the screen shows.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                    new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            saveSettings();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the area code is reloaded whenever the screen comes back.
        registerListener();
        loadDigitCalling();
    }

    /**
     * Implements DigitCallingSettingsContract.View
     *
     */
    @Override
    public void setAreaCode(String areaCode) {
        // The text is set on the UI thread, so the presenter may call this from any thread.
        // Nothing happens while the fragment is detached.
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                mBinding.areaCodeEditTextNumber.setText(areaCode);
            });
        }
    }

    /**
     * Implements DigitCallingSettingsContract.View#onUpdateSuccess
     *
     */

    @Override
    public void onUpdateSuccess(List<VCPResponse.VCPMessage> messageList) {
        // messageList must not be null, since size() is called on it.
        XLogger.d("DigitCallingSettingsFragment::onUpdateSuccess","message count: " + messageList.size());

        if (getActivity() != null) {

            requireActivity().runOnUiThread(() -> {

                // An empty list counts as success and closes the screen. Any message keeps the
                // screen open and shows a dialog.
                if (messageList.isEmpty()) {
                    // no error or warning messages, so success case.
                    AppNavigator.navigateUp();
                } else {
                    // There is warning or error message

                    // show the messages in an error dialog
                    StringBuilder messages = new StringBuilder();
                    XLogger.d("DigitCallingSettingsFragment::onUpdateSuccess","update failed. There is warning or error messages");
                    for (VCPResponse.VCPMessage warningMessage : messageList) {
                        XLogger.d("DigitCallingSettingsFragment::onUpdateSuccess", "warningMessage: " + warningMessage.getMessage() +
                                " type: " + warningMessage.getMessageType());
                        // Each message is followed by a blank line. For two messages A and B the
                        // text is "A\n\nB\n\n".
                        messages.append(warningMessage.getFormattedMessage()).append("\n\n");
                    }

                    // Checked again because this lambda runs later, when the activity may be gone.
                    if (getActivity() != null) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(AppUtils.getString(R.string.save_failed_title_message))
                                .setIcon(R.drawable.ic_error_24dp)
                                .setMessage(messages.toString())
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    dialog.dismiss();
                                });

                        builder.show();
                    }
                }
            });
        }
    }

       /*
     *  Implements WebPhoneControllerInterface.OnCallstateUpdatedListener
     */
    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d(TAG + "::onCallStateUpdated", "");
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // Only a ringing call closes the screen. Other states and a null call are ignored.
                if (call != null && call.getCallState() == Call.CallState.RINGING) {
                    // when there is a ringing call, leave the settings screen.
                    XLogger.d(TAG + "::onCallStateUpdated", "digitCalling to main fragment");
                    AppNavigator.navigateUp();
                }
            });
        }
    }


    private void registerListener() {
        if (mWebPhonePresenter != null) {
            mWebPhonePresenter.addCallStateListener(1, this);
        }
    }
    private void loadDigitCalling() {
        XLogger.d(TAG + "::loadDigitCalling", "");
        if (mPresenter != null) {
            mPresenter.loadDigitCallingSettings();
        }
    }

    private void saveSettings() {
        // With no stored token, nothing is sent and the screen just closes.
        String vcpAccessToken = SharedPreferenceHelper.getStringValue("VCPAccessToken");
        if (vcpAccessToken == null || vcpAccessToken.isEmpty()) {
            AppNavigator.navigateUp();
        } else {
            if (getActivity() != null) {
                // getText() may return null, and then nothing is saved.
                Editable areaCode = mBinding.areaCodeEditTextNumber.getText();
                if (areaCode != null) {
                    String areaCodeString = areaCode.toString();
                    // An empty area code is only logged, so the screen stays open.
                    if (!areaCodeString.isEmpty()) {
                        XLogger.d("DigitCallingSettingsFragment::saveSettings", "areaCode: " + areaCodeString);
                        mPresenter.saveAreaCode(areaCodeString);
                    } else {
                        XLogger.d("DigitCallingSettingsFragment::saveSettings", "empty area code!");
                    }
                }
            }
        }
    }

}
