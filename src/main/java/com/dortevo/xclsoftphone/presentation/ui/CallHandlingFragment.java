/*
 * Edits the account's call-handling settings: call forwarding, caller-id and anonymous blocking,
 * do-not-disturb, call waiting, captcha, low-confidence blocking and music on hold. On every
 * resume the presenter loads the settings and reports them back through the set methods, which
 * post their changes to the UI thread. Leaving through the toolbar or the back key goes through
 * saveSettings, which reads every control and passes the values to the presenter. The presenter
 * answers with onUpdateSuccess: an empty message list leaves the screen, and any messages are
 * shown in a dialog so the user stays on the screen. A ringing call leaves the screen at once,
 * without saving.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.Call;
import com.dortevo.VCPResponse;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.CallHandlingContract;
import com.dortevo.xclsoftphone.databinding.FragmentCallHandlingBinding;
import com.dortevo.xclsoftphone.presentation.presenter.CallHandlingPresenter;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.List;

public class CallHandlingFragment extends Fragment
        implements CallHandlingContract.View, WebPhoneControllerInterface.OnCallStateUpdatedListener {

    private static final String TAG = "CallHandlingFragment";

    private FragmentCallHandlingBinding mBinding;
    private CallHandlingPresenter mPresenter;
    private WebPhonePresenter mWebPhonePresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBinding = FragmentCallHandlingBinding.inflate(inflater, container, false);
        // The presenter is given this fragment as its view, and it calls the set methods below
        // once the settings are loaded or saved.
        mPresenter = new CallHandlingPresenter(this);
        mWebPhonePresenter = new WebPhonePresenter();

        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar's up button saves instead of navigating. The screen is left later, either in
        // onUpdateSuccess or directly when no access token is stored.
        mBinding.callHandlingToolbar.setNavigationOnClickListener(v -> saveSettings());

        if (getActivity() != null) {
            // The callback is tied to the view's lifecycle owner, so it is removed with the view.
            // Because it is created enabled, the back key never pops the screen by itself and
            // always goes through saveSettings.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    saveSettings();
                }
            });
        }

        initMainToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();

        XLogger.d(TAG + "::onResume", "");
        // Settings are reloaded on every resume, so the switches show fresh values after returning
        // to this screen. This also overwrites any edits that were not saved.
        loadCallHandlingSettings();
        // Adds the call-state listener again on each resume.
        registerListener();
    }

    @Override
    public void setForwardIncomingCalls(boolean enabled, String reason) {
        // Each set method may be called from a presenter thread after the fragment has detached,
        // so it checks for an activity and changes the views only on the UI thread. The same
        // pattern is used by every setter below.
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                mBinding.forwardIncomingCallsSwitch.setChecked(enabled);
                mBinding.forwardIncomingCallEditText.setText(reason);
            });
        }
    }

    @Override
    public void setUnansweredCalls(boolean enabled, String reason) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                mBinding.forwardUnansweredCallSwitch.setChecked(enabled);
                mBinding.forwardUnansweredCallEditText.setText(reason);
            });
        }
    }

    @Override
    public void setForwardFailOverCalls(boolean enabled, String reason) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                mBinding.forwardFailOverCallSwitch.setChecked(enabled);
                mBinding.forwardFailOverCallEditText.setText(reason);
            });
        }
    }

    @Override
    public void setBlockCallerId(boolean blocked) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> mBinding.blockCallerIdSwitch.setChecked(blocked));
        }
    }

    @Override
    public void setBlockAnonymousCalls(boolean blocked) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> mBinding.blockAnonymousCallSwitch.setChecked(blocked));
        }
    }

    @Override
    public void setBlockLowConfidenceCalls(boolean supported, boolean blocked) {
        // The support flag goes to the presenter before the UI changes, so the presenter knows the
        // option's state.
        if (mPresenter != null) {
            mPresenter.setBlockLowConfidenceCallsSupport(supported);
        }

        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // When the option is unsupported, only the layout is hidden. The switch is still
                // set, and saveSettings still reads its value.
                mBinding.blockConfidenceCallsLayout.setVisibility(supported ? View.VISIBLE : View.GONE);
                mBinding.blockConfidenceCallsSwitch.setChecked(blocked);
            });
        }
    }

    @Override
    public void setDnd(boolean enabled) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> mBinding.dndSwitch.setChecked(enabled));
        }
    }

    @Override
    public void setDisableCallWaiting(boolean enabled) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> mBinding.disableCallWaitingSwitch.setChecked(enabled));
        }
    }

    @Override
    public void setCaptcha(boolean enabled) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> mBinding.captchaSwitch.setChecked(enabled));
        }
    }

    @Override
    public void setDisableMusicOnHold(boolean supported, boolean enabled) {
        // Works like the low-confidence option: support goes to the presenter, and an unsupported
        // option hides its layout but keeps the switch's value.
        if (mPresenter != null) {
            mPresenter.setDisableMusicOnHoldSupport(supported);
        }

        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                mBinding.disableMusicOnHoldLayout.setVisibility(supported ? View.VISIBLE : View.GONE);
                mBinding.disableMusicOnHoldSwitch.setChecked(enabled);
            });
        }
    }

    @Override
    public void setFailOverDisabledOnUpdate(boolean unavailable) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // These update callbacks only ever turn a forwarding switch off. For example, a
                // checked switch with unavailable true becomes unchecked, and unavailable false
                // changes nothing.
                if (mBinding.forwardFailOverCallSwitch.isChecked() && unavailable) {
                    mBinding.forwardFailOverCallSwitch.setChecked(false);
                }
            });
        }
    }

    @Override
    public void setUnansweredCallsOnUpdate(boolean unavailable) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                if (mBinding.forwardUnansweredCallSwitch.isChecked() && unavailable) {
                    mBinding.forwardUnansweredCallSwitch.setChecked(false);
                }
            });
        }
    }

    @Override
    public void setCallForwardOnUpdate(boolean unavailable) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                if (mBinding.forwardIncomingCallsSwitch.isChecked() && unavailable) {
                    mBinding.forwardIncomingCallsSwitch.setChecked(false);
                }
            });
        }
    }

    @Override
    public void onUpdateSuccess(List<VCPResponse.VCPMessage> messages) {
        XLogger.d(TAG + "::onUpdateSuccess", AppUtils.getString(R.string.settings_update_success));

        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // An empty list means the save went through with no messages, so the screen
                // closes.
                if (messages.isEmpty()) {
                    AppNavigator.navigateUp();
                } else {
                    StringBuilder warningMessage = new StringBuilder();

                    XLogger.d(TAG + "::onUpdateSuccess", "update failed. There is warning or error messages");
                    for (VCPResponse.VCPMessage message : messages) {
                        XLogger.d(TAG + "::onUpdateSuccess","warningMessage: " + message.getMessage() + " type: " + message.getMessageType());
                        // Each message's formatted text is followed by a blank line, so two
                        // messages appear as two paragraphs in the dialog.
                        warningMessage.append(message.getFormattedMessage()).append("\n\n");
                    }

                    // The activity is checked again inside the posted task, because it may have
                    // gone between posting and running.
                    if (getActivity() != null) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(AppUtils.getString(R.string.save_failed_title_message))
                                .setIcon(R.drawable.ic_error_24dp)
                                .setMessage(warningMessage.toString())
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                        builder.show();
                    }
                }
            });
        }
    }

    @Override
    public void onCallStateUpdated(Call call) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // Only a RINGING call leaves the screen. It navigates up directly, skipping
                // saveSettings, so unsaved edits are lost.
                if (call != null && call.getCallState() == Call.CallState.RINGING) {
                    XLogger.d(TAG + "::onCallStateUpdated", "call handling to main fragment!!!!!!!!!!!");
                    AppNavigator.navigateUp();
                }
            });
        }
    }

    private void registerListener() {
        // Guarded because the presenter exists only after onCreateView has run.
        if (mWebPhonePresenter != null) {
            mWebPhonePresenter.addCallStateListener(1, this);
        }
    }

    private void loadCallHandlingSettings() {
        XLogger.d(TAG + "::loadCallHandlingSettings", "");
        mPresenter.loadCallHandlingSettings();
    }

    private void initMainToolbar() {
        mBinding.callHandlingToolbar.getMenu();
    }

    private void saveSettings() {
        XLogger.d(TAG + "::saveSettings", "");

        // The token is read from shared preferences under the key VCPAccessToken on every save
        // attempt.
        String vcpAccessToken = SharedPreferenceHelper.getStringValue("VCPAccessToken");

        // Without an access token the settings cannot be saved, so just leave the screen
        if (vcpAccessToken == null || vcpAccessToken.isEmpty()) {
            AppNavigator.navigateUp();
            return;
        }

        // Without an activity nothing is saved and the screen stays open. Otherwise the values are
        // collected in the same order as the presenter method's parameters, switch before number
        // for each forwarding kind, so the two must change together.
        if (getActivity() != null) {
            boolean forwardIncomingCall = mBinding.forwardIncomingCallsSwitch.isChecked();
            String forwardIncomingCallNumber = mBinding.forwardIncomingCallEditText.getText().toString();
            boolean forwardUnansweredCall = mBinding.forwardUnansweredCallSwitch.isChecked();
            String forwardUnansweredCallNumber = mBinding.forwardUnansweredCallEditText.getText().toString();
            boolean forwardFailoverCall = mBinding.forwardFailOverCallSwitch.isChecked();
            String forwardFailoverCallNumber = mBinding.forwardFailOverCallEditText.getText().toString();

            boolean blockCallerId = mBinding.blockCallerIdSwitch.isChecked();
            boolean blockAnonymousCall = mBinding.blockAnonymousCallSwitch.isChecked();

            boolean dnd = mBinding.dndSwitch.isChecked();
            boolean disableCallWaiting = mBinding.disableCallWaitingSwitch.isChecked();
            boolean captcha = mBinding.captchaSwitch.isChecked();
            // Switches whose layouts are hidden as unsupported are still sent, with whatever value
            // was last set.
            boolean blockForLowConfidenceCall = mBinding.blockConfidenceCallsSwitch.isChecked();
            boolean disableHoldMusic = mBinding.disableMusicOnHoldSwitch.isChecked();

            XLogger.d(TAG + "::saveSettings", "try update call handling settings. ");

            mPresenter.saveCallHandlingSettings(
                    forwardIncomingCall,
                    forwardIncomingCallNumber,
                    forwardUnansweredCall,
                    forwardUnansweredCallNumber,
                    forwardFailoverCall,
                    forwardFailoverCallNumber,
                    blockCallerId,
                    blockAnonymousCall,
                    dnd,
                    disableCallWaiting,
                    captcha,
                    blockForLowConfidenceCall,
                    disableHoldMusic
            );
        }
    }
}
