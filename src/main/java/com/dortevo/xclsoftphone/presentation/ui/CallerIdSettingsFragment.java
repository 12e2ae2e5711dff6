/*
 * Lets the user pick a default caller ID from radio buttons and saves the pick when leaving the
 * screen. Each resume registers for call-state updates and asks the presenter to load the IDs; the
 * presenter calls back loadCallerIds, which rebuilds the radio group and maps each generated view
 * id to its entry. The toolbar arrow and the system back button both go through saveSettings,
 * which sends the checked value through the presenter. onUpdateSuccess then closes the screen or
 * lists the returned messages in a dialog, and a ringing call also closes it.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.Call;
import com.dortevo.CallerIdSettingsResponse;
import com.dortevo.VCPResponse;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.CallerIdSettingsContract;
import com.dortevo.xclsoftphone.databinding.FragmentCallerIdSettingsBinding;
import com.dortevo.xclsoftphone.presentation.presenter.CallerIdSettingsPresenter;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallerIdSettingsFragment extends Fragment implements CallerIdSettingsContract.View, WebPhoneControllerInterface.OnCallStateUpdatedListener {
    private static final String TAG = "CallerIdSettingsFragment";
    private FragmentCallerIdSettingsBinding mBinding;
    private CallerIdSettingsPresenter mPresenter;
    private WebPhonePresenter mWebPhonePresenter;
    private List<CallerIdSettingsResponse.CallerId> mCallerIds = new ArrayList<>();
    /**
     * Keys are the generated radio-button view ids; it is rebuilt on each load and read by
     * saveSettings to find the checked entry.
     */
    HashMap<Integer, CallerIdSettingsResponse.CallerId> mCallerIdMap = new HashMap<>();
    /**
     * Id of the entry marked selected in the latest load, or null when none is.
     */
    private String mSelectedCallerId;

    public CallerIdSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBinding = FragmentCallerIdSettingsBinding.inflate(inflater, container, false);
        // The presenter is given this view so it can call back loadCallerIds and onUpdateSuccess.
        mPresenter = new CallerIdSettingsPresenter(this);
        mWebPhonePresenter = new WebPhonePresenter();

        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar back button click listener
        mBinding.callerIdSettingsToolbar.setNavigationOnClickListener(v -> {
            // save selected caller id if there is any
            saveSettings();
        });

        // Setup OnBackPressedCallback to override the back button using AndroidX's OnBackPressedDispatcher
        if (getActivity() != null) {
            // Enabled from the start and tied to the view lifecycle, so while the view exists the
            // system back button runs saveSettings instead of the default pop; closing then
            // happens in saveSettings or onUpdateSuccess.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Override the back arrow press behavior
                    saveSettings();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        XLogger.d(TAG + "::onResume", "");

        registerListener();

        // Runs on every resume, so the list is rebuilt each time the screen returns.
        loadCallerIdSettings();
    }

    private void loadCallerIdSettings() {
        if (mPresenter != null) {
            mPresenter.loadCallerIdSettings();
        }
    }

    @Override
    public void loadCallerIds(List<CallerIdSettingsResponse.CallerId> callerIdList,
                              CallerIdSettingsResponse.CallerId selectedCallerId) {
        // callerIdList must be non-null. selectedCallerId is null when none is selected.
        mSelectedCallerId = selectedCallerId != null ? selectedCallerId.getId() : null;
        XLogger.d(TAG + "::loadCallerIds", "callerIds: " + callerIdList.size() + " selected: " + mSelectedCallerId);

        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // The screen may be gone by the time this runs, e.g. when left as the list arrived.
                if (getContext() == null) {
                    return;
                }
                // Clearing the check, the buttons and the map before rebuilding keeps a repeated
                // load from adding duplicate buttons or leaving stale ids in the map.
                mBinding.callerIdRadioGroup.clearCheck();
                mBinding.callerIdRadioGroup.removeAllViews();
                mCallerIdMap.clear();

                for (CallerIdSettingsResponse.CallerId callerId : callerIdList) {
                    RadioButton radioButton = new RadioButton(getContext());
                    // Each generated id is unique among generated ids and serves as the map key
                    // that links the button to its entry.
                    int viewId = View.generateViewId();  // Generate a unique ID
                    radioButton.setId(viewId);
                    radioButton.setText(callerId.getDisplayName());
                    // The initial selection comes from the response's selected flag on each entry.
                    radioButton.setChecked(callerId.isSelected());
                    radioButton.setPadding(AppUtils.getDimensionInPixel(R.dimen.default_view_padding),
                            AppUtils.getDimensionInPixel(R.dimen.default_view_padding),
                            AppUtils.getDimensionInPixel(R.dimen.default_view_padding),
                            AppUtils.getDimensionInPixel(R.dimen.default_view_padding));

                    mCallerIdMap.put(viewId, callerId);
                    mBinding.callerIdRadioGroup.addView(radioButton);
                }
            });
        }
    }

    @Override
    public void onUpdateSuccess(List<VCPResponse.VCPMessage> vcpMessageList) {
        XLogger.d(TAG + "::onUpdateSuccess", "message count: " + vcpMessageList.size());

        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // No messages means the save went through with nothing to report, so the screen
                // closes; otherwise it stays open behind the dialog so the user can change the
                // choice.
                if (vcpMessageList.isEmpty()) {
                    // navigate to back behavior
                    AppNavigator.navigateUp();
                } else {
                    // we need to display warning/error messages if there is any
                    StringBuilder errorMessageBuilder = new StringBuilder();
                    XLogger.d(TAG + "::onUpdateSuccess", "update failed. There is warning or error messages");
                    for (VCPResponse.VCPMessage message : vcpMessageList) {
                        XLogger.d(TAG + "::onUpdateSuccess", "warningMessage: " + message.getMessage() + " type: " + message.getMessageType());
                        // Each message is shown in its formatted form, separated from the next by
                        // a blank line.
                        errorMessageBuilder.append(message.getFormattedMessage()).append(("\n\n"));
                    }

                    if (getActivity() != null) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(AppUtils.getString(R.string.save_failed_title_message))
                                .setIcon(R.drawable.ic_error_24dp)
                                .setMessage(errorMessageBuilder.toString())
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    dialog.dismiss();
                                });
                        builder.show();
                    }
                    return;
                }
            });
        }
    }

    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d(TAG + "::onCallStateUpdated", "");
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // Only a non-null call in RINGING state closes the screen; other state changes are
                // ignored.
                if (call != null && call.getCallState() == Call.CallState.RINGING) {
                    XLogger.d(TAG + "::onCallStateUpdated", "callerId to main fragment");
                    AppNavigator.navigateUp();
                }
            });
        }
    }

    private void saveSettings() {
        XLogger.d(TAG + "::saveSettings", "");

        // Without a stored token the screen closes without saving.
        String vcpToken = SharedPreferenceHelper.getStringValue("VCPAccessToken");
        if (vcpToken == null || vcpToken.isEmpty()) {
            AppNavigator.navigateUp();
            return;
        }

        // With no activity attached nothing runs, so the screen stays where it is.
        if (getActivity() != null) {
            int checkedRadioButtonId = mBinding.callerIdRadioGroup.getCheckedRadioButtonId();
            // When nothing is checked, the id is -1 and no entry matches: there is nothing to save,
            // so the screen just closes.
            CallerIdSettingsResponse.CallerId selectedCallerId = mCallerIdMap.get(checkedRadioButtonId);

            if (selectedCallerId != null) {
                XLogger.d(TAG + "::setNavigationOnClickListener", "try save callerId: " + selectedCallerId.getDisplayName() + " : " + selectedCallerId.getValue());
                // API call to save default caller id
                if (mPresenter != null) {
                    // Nothing navigates here; onUpdateSuccess closes the screen or shows messages
                    // once the presenter reports back.
                    mPresenter.saveDefaultCallerId(selectedCallerId.getValue());
                }
            } else {
                AppNavigator.navigateUp();
            }
        }
    }

    private void registerListener() {
        if (mWebPhonePresenter != null) {
            mWebPhonePresenter.addCallStateListener(1, this);
        }
    }
}
