package com.dortevo.xclsoftphone.presentation.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.databinding.FragmentDialerBinding;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.presentation.ui.widget.SimpleEditText;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.XLogger;


/**
 * This {@link Fragment} subclass has logic to listen to the following events from {@link WebPhone}
 * <p>
 * 1. Calling Out
 * 2. Registration
 * 3. Update Message Waiting ( Voicemail)
 */
public class DialerFragment extends Fragment implements View.OnClickListener,
                                                        WebPhoneControllerInterface.OnRegistrationUpdatedListener,
                                                        WebPhoneControllerInterface.OnAgentStatusUpdatedListener,
                                                        WebPhoneControllerInterface.OnVoicemailUpdatedListener,
                                                        SimpleEditText.OnBackPressedListener, ViewTreeObserver.OnWindowFocusChangeListener, WebPhoneControllerInterface.OnCallStateUpdatedListener {

    private static final String TAG = "DialerFragment";

    private FragmentDialerBinding mBinding;

    private WebPhonePresenter mWebPhonePresenter;

    /**
     * Holds the result of showSoftInput, so it stays false if the input method did not show. In
     * that case the next toggle tries to show again instead of hiding.
     */
    private boolean mIsShowKeyPad;
    /**
     * While true, the next showKeyPad waits mShowKeypadDelayMilli before opening. onDestroyView
     * and refreshFragment set it back to true.
     */
    private boolean mIsFirstTimeKeypadLoad = true;
    /**
     * Delay before the first automatic keypad display: 2000 ms, used only while
     * mIsFirstTimeKeypadLoad is true.
     */
    private long mShowKeypadDelayMilli = 2000L;


    public DialerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        XLogger.d(TAG + "::onCreateView", "");
        mBinding = FragmentDialerBinding.inflate(inflater, container, false);

        mWebPhonePresenter = new WebPhonePresenter();

        mBinding.callButton.setOnClickListener(this);
        mBinding.keypadButton.setOnClickListener(this);
        mBinding.voicemailButton.setOnClickListener(this);
        mBinding.voicemailIcon.setOnClickListener(this);
        mBinding.phoneEdittext.setOnBackPressedListener(this);

        return mBinding.getRoot();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XLogger.d(TAG + "::onViewCreated", "");

        registerWebPhoneListeners();
        // getView() is only non-null once onCreateView has returned, so the focus listener is
        // added here and not in onCreateView.
        monitorWindowFocused(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        XLogger.d(TAG + "::onDestroyView", "");
        // clean up binding
        mBinding = null;
        // Callbacks that arrive after this point find mBinding null and skip their UI work.
        unregisterWebPhoneListeners();
        monitorWindowFocused(false);
        XLogger.d(TAG + "::onDestroyView", "firstTimeKeypadLoad: " + mIsFirstTimeKeypadLoad);
        // we reset the value of mIsFirstTimeKeypadLoad, so we show keypad
        // next time when this fragment is loaded.
        mIsFirstTimeKeypadLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        XLogger.d(TAG + "::onResume", "");
        // update latest status
        registerWebPhoneListeners();

        // Events are missed while the listeners are removed in onPause, so the current state is
        // pulled and applied directly.
        onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
        onAgentStatus(mWebPhonePresenter.getAgentStatus());
        onMessages(mWebPhonePresenter.getNewMessages(), mWebPhonePresenter.getTotalMessages());

        // On the first load this opens the keypad after the delay, and on later loads it opens at
        // once.
        showKeyPad();
    }

    /**
     * Refreshes the dialer and shows the keypad again when the main fragment is active.
     */
    public void refreshFragment() {
        XLogger.d(TAG + "::refreshFragment", "");

        // Only show the keypad when the main fragment is active.
        XLogger.d(TAG + "::refreshFragment", "currentDestinationLabel: " + AppNavigator.getCurrentDestinationLabel());
        if (AppNavigator.isMainFragmentActive()) {
            XLogger.d(TAG + "::refreshFragment", "show keypad in mainFragment only");
            // With the first-load flag set and mIsShowKeyPad false, showKeyPad schedules a delayed
            // toggle, and that toggle always opens the keypad rather than closing it.
            mIsFirstTimeKeypadLoad = true;
            mIsShowKeyPad = false;
            showKeyPad();
        } else {
            XLogger.d(TAG + "::refreshFragment", "dont show keypad when not in mainFragment");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        XLogger.d(TAG + "::onPause", "");
        unregisterWebPhoneListeners();

        // hideKeyPad clears the pending dial data even when the keypad is not showing.
        hideKeyPad();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.call_button) {
            onCallButtonClicked();
        } else if (id == R.id.keypad_button) {
            onKeyPadButtonClicked();
        } else if (id == R.id.voicemail_button || id == R.id.voicemail_icon) {
            onVoicemailButtonClicked();
        }
    }

    /**
     * Monitor window focus change
     *
     * @param focus true to add the focus listener, false to remove it
     */
    private void monitorWindowFocused(boolean focus) {
        // getView() is null before the view exists or after it is gone. Then nothing is added or
        // removed.
        if (getView() != null && getView().getViewTreeObserver() != null) {
            if (focus) {
                getView().getViewTreeObserver().addOnWindowFocusChangeListener(this);
            } else {
                getView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean isFocus) {
        XLogger.d(TAG + "::onWindowFocusChanged", "isFocus: " + isFocus);
        if (!isFocus) {
            return; //nothing to do if focus is lost
        }

        // Only show the keypad in mainFragment.
        if (AppNavigator.isMainFragmentActive()) {
            // show keypad when mainfragment is showing only
            XLogger.d(TAG + "::onWindowFocusChanged", "show keypad when mainfragment is showing only");
            // showKeyPad only toggles while mIsShowKeyPad is false, so repeated focus gains never
            // close an open keypad.
            showKeyPad();
        } else {
            XLogger.d(TAG + "::onWindowFocusChanged", "dont show keypad when not in mainFragment");
        }

    }

    private void registerWebPhoneListeners() {
        mWebPhonePresenter.addRegistrationListener(this);
        mWebPhonePresenter.addAgentStatusListener(this);
        mWebPhonePresenter.addVoicemailListener(this);
        mWebPhonePresenter.addCallStateListener(0,  this);
    }

    /**
     * Removes the registration, agent status and voicemail listeners. The call state listener
     * added in registerWebPhoneListeners is not removed here.
     */
    private void unregisterWebPhoneListeners() {
        mWebPhonePresenter.removeRegistrationListener(this);
        mWebPhonePresenter.removeAgentStatusListener(this);
        mWebPhonePresenter.removeVoicemailListener(this);
    }

    private void updateUiOnWebPhoneRegistered() {
        if (mBinding != null) {
            // set voicemail icon tint
            AppUtils.setDrawableColorTint(
                    mBinding.voicemailIcon.getDrawable(),
                    R.color.blue_500);

            // change voicemail text color
            mBinding.voicemailTextview.setTextColor(AppUtils.getDrawableColorInt(R.color.blue_500));
        }
    }

    private void updateUiOnWebPhoneUnRegistered() {
        XLogger.d(TAG + "::updateUiOnWebPhoneUnRegistered", "");
        if (mBinding != null) {
            // set voicemail icon tint to red color
            AppUtils.setDrawableColorTint(
                    mBinding.voicemailIcon.getDrawable(),
                    R.color.red);

            AppUtils.setTextViewTextColor(
                    mBinding.voicemailTextview,
                    R.color.red);

            // hide agent status icon
            mBinding.agentStatusIcon.setVisibility(View.INVISIBLE);
        }
    }


    /*
     * Implements OnRegistrationUpdatedListener
     */
    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus status) {
        XLogger.d(TAG + "::onRegistrationUpdated", status.toString());

        if (getActivity() != null && mBinding != null) {
            // mBinding is checked before posting. REGISTERED and XCL_PHONE_READY share the same
            // UI, and any other status leaves the UI unchanged.
            requireActivity().runOnUiThread(() -> {
                switch (status) {
                    case REGISTERED:
                    case XCL_PHONE_READY:
                        updateUiOnWebPhoneRegistered();
                        break;
                    case UNREGISTERED:
                        updateUiOnWebPhoneUnRegistered();
                        break;
                    default:
                        break;
                }
            });
        } else {
            XLogger.d(TAG + "::onRegistrationUpdated", "binding might be null.");
        }

    }

    /*
     * Implements OnAgentStatusUpdatedListener
     */
    @Override
    public void onAgentStatus(String agentStatus) {
        XLogger.d(TAG + "::onAgentStatus", "agentStatus " + agentStatus);

        if (getActivity() != null && mBinding != null) {
            requireActivity().runOnUiThread(() -> {
                // The view may be gone by the time this runs, e.g. when a settings screen opened.
                if (mBinding == null) {
                    return;
                }

                // An agent status not listed here leaves the icon as it is.
                switch (agentStatus) {
                    case "AgentReadyEvent":
                        // shown green color image
                        mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                        AppUtils.setImageDrawable(mBinding.agentStatusIcon,
                                R.drawable.ic_person_green_24);
                        break;
                    case "AgentLoggedOffEvent": // hide agent status icon
                        mBinding.agentStatusIcon.setVisibility(View.INVISIBLE);
                        break;
                    case "AgentLoggedOnEvent":
                        // show break icon
                        mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                        AppUtils.setImageDrawable(mBinding.agentStatusIcon,
                                R.drawable.ic_local_cafe_24dp);
                        break;
                    case "AgentBusyEvent":
                        // set busy icon
                        mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                        AppUtils.setImageDrawable(mBinding.agentStatusIcon, R.drawable.ic_phone_in_talk_yellow_24dp);
                        break;
                    case "AgentNotReadyEvent":
                        // set not ready icon
                        mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                        AppUtils.setImageDrawable(mBinding.agentStatusIcon,
                                R.drawable.ic_warning_24dp);
                        break;
                    case "AgentWorkingAfterCallEvent":
                        // set wrap up icon
                        mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                        AppUtils.setImageDrawable(mBinding.agentStatusIcon,
                                R.drawable.ic_wrap_up_24dp);
                        break;
                    default:
                }
            });
        } else {
            XLogger.d(TAG + "::onAgentStatus", "binding might be null.");
        }

    }

    /*
     * Implements OnVoicemailUpdatedListener
     */
    @Override
    public void onMessages(int newMessages, int totalMessages) {
        // The second argument carries the total count. For example, 2 new of 5 total shows "2/5".
        XLogger.d(TAG + "::onMessages", "new: " + newMessages + " total: " + totalMessages);

        if (getActivity() != null && mBinding != null) {
            requireActivity().runOnUiThread(() -> {
                // The view may be gone by the time this runs, e.g. when the main screen is created again.
                if (mBinding == null) {
                    return;
                }

                // change voicemail button icon if there are new messages
                if (newMessages > 0) {
                    AppUtils.setImageDrawable(mBinding.voicemailIcon, R.drawable.ic_email_unread_24dp);
                    AppUtils.setDrawableColorTint(mBinding.voicemailIcon.getDrawable(),
                            R.color.new_voicemail_color);

                    AppUtils.setDrawableColorTint(mBinding.voicemailButton.getDrawable(),
                            R.color.white);
                    mBinding.voicemailButton.setBackgroundResource(R.color.new_voicemail_color);
                } else {
                    AppUtils.setImageDrawable(mBinding.voicemailIcon, R.drawable.ic_mail_24dp);
                    AppUtils.setDrawableColorTint(mBinding.voicemailIcon.getDrawable(),
                            R.color.blue_500);
                    // change voicemail button tint back to normal
                    AppUtils.setDrawableColorTint(mBinding.voicemailButton.getDrawable(),
                            R.color.white);
                    mBinding.voicemailButton.setBackgroundResource(R.color.gray);
                }
                mBinding.voicemailTextview.setText(
                        String.format("%d/%d", newMessages, totalMessages));

            });
        } else {
            XLogger.d(TAG + "::onMessages", "binding might be null.");
        }
    }

    /*
    * Implements OnCallStateUpdatedListener
    * */
    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d(TAG+":::onCallStateUpdated", "");
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // refreshFragment reopens the keypad only when the main fragment is active.
                if (call.getCallState() == Call.CallState.TERMINATED) {
                    refreshFragment();
                } else if (call.getCallState() == Call.CallState.RINGING) {
                    // when there is ringing inbound call, hide keypad if any.
                    hideKeyPad();
                }
            });
        }
    }

    /*
     * Implements OnBackPressedListener
     */
    @Override
    public void onBackPressed() {
        XLogger.d(TAG + "::onBackPressed", "");
        // Closes the keypad and discards any pending dial number.
        hideKeyPad();
    }


    private void onCallButtonClicked() {
        XLogger.d(TAG + "::onCallButtonClicked", "");

        // All three checks must pass. An empty number then does nothing, with no message.
        if (mWebPhonePresenter.isWebPhoneRegistered()
                && AppUtils.isNetworkAvailable()
                && CallManager.canMakeOutboundCall()) {
            String destinationNumber = mBinding.phoneEdittext.getText().toString();
            if (!destinationNumber.isEmpty()) {
                // make outbound call
                mWebPhonePresenter.callOut(destinationNumber);
                // reset data
                mBinding.phoneEdittext.setText("");
                // hide keypad
                hideKeyPad();
                // navigate to call fragment
                AppNavigator.navigateToCall();
            }
        } else {
            // show error message
            XLogger.d(TAG + "::onCallButtonClicked",
                    "Failed to dial out number. isRegistered? "
                            + mWebPhonePresenter.isWebPhoneRegistered()
                            + " isNetworkAvailable? "
                            + AppUtils.isNetworkAvailable());
            // The ongoing-call message takes precedence over the unregistered one. A failure
            // caused only by the network shows neither toast.
            if (getActivity() != null) {
                requireActivity().runOnUiThread(() -> {
                    if (!CallManager.canMakeOutboundCall()) {
                        AppUtils.toastMessage(AppUtils.getString(R.string.ongoing_call_exist));
                    } else if (!mWebPhonePresenter.isWebPhoneRegistered()) {
                        AppUtils.toastMessage(AppUtils.getString(R.string.xclphone_unregistered));
                    }
                });
            }
            if (!AppUtils.isNetworkAvailable() && getActivity() != null) {
                requireActivity().runOnUiThread(() -> {
                });
            }
        }
    }

    /**
     * This method is used to show or hide keypad in Dialer Fragment
     */
    private void onKeyPadButtonClicked() {
        // Toggles the keypad: it opens while mIsShowKeyPad is false and closes otherwise. All view
        // work is posted to the UI thread, where it runs at once when already there.
        XLogger.d(TAG + "::onKeyPadButtonClicked", "");

        if (getActivity() != null && mBinding != null) {

            String dialDataNumber = SharedPreferenceHelper.getStringValue(
                    "ACTION_DIAL_DATA");

            XLogger.d(TAG + "::onKeyPadButtonClicked", "dialDataNumber: " + dialDataNumber);

            getActivity().runOnUiThread(() -> {

                // mBinding is checked again because the view can be destroyed between posting and
                // running.
                if (mBinding == null) {
                    Log.e(TAG + "::onKeyPadButtonClicked", "mBinding is null!!!!!!!!!");
                    return;
                }

                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (!mIsShowKeyPad) {

                    if (dialDataNumber != null && !dialDataNumber.isEmpty()) {
                        // show the pending dial number, digits only
                        mBinding.phoneEdittext.setText(dialDataNumber.replaceAll("[^0-9]", ""));
                    } else {
                        // normal workflow, user enter number by clicking
                        // number in the keypad
                        mBinding.phoneEdittext.setText("");
                    }
                    mBinding.phoneEdittext.setVisibility(View.VISIBLE);
                    // The field is made focusable before requestFocus, because requestFocus does
                    // not move focus to a view that cannot take it.
                    mBinding.phoneEdittext.setFocusableInTouchMode(true);
                    mBinding.phoneEdittext.setInputType(InputType.TYPE_CLASS_PHONE);
                    mBinding.phoneEdittext.setFocusable(true);
                    mBinding.callButton.setVisibility(View.VISIBLE);
                    mBinding.voicemailButton.setVisibility(View.VISIBLE);
                    // set focus
                    if (!mBinding.phoneEdittext.isFocused()) {
                        mBinding.phoneEdittext.requestFocus();
                    }

                    mIsShowKeyPad = imm.showSoftInput(mBinding.phoneEdittext, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    // make sure phoneEdittext and buttons are visible before hiding the keypad
                    mBinding.phoneEdittext.setVisibility(View.VISIBLE);
                    mBinding.callButton.setVisibility(View.VISIBLE);
                    mBinding.voicemailButton.setVisibility(View.VISIBLE);

                    mBinding.phoneEdittext.requestFocus();

                    // On this branch the hide uses the token of whatever view currently has focus.
                    // If nothing is focused, no hide call is made.
                    if (AppUtils.isDeviceAndroidOreo()) {
                        if (getActivity() != null) {
                            if (getActivity().getCurrentFocus() != null) {
                                if (getActivity().getCurrentFocus().getWindowToken() != null) {
                                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                            }
                        }
                    } else {
                        imm.hideSoftInputFromWindow(mBinding.phoneEdittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // always reset the pending dial data
                    SharedPreferenceHelper.setStringValue(
                            "ACTION_DIAL_DATA", "");
                    // The flag is cleared whether or not the hide call succeeded.
                    mIsShowKeyPad = false;

                    mBinding.phoneEdittext.setText("");
                    // hide phoneEdittext and Callbutton, voicemailButton
                    mBinding.phoneEdittext.setVisibility(View.INVISIBLE);
                    mBinding.callButton.setVisibility(View.GONE);
                    mBinding.voicemailButton.setVisibility(View.GONE);
                }
            });
        } else {
            XLogger.d(TAG + "onKeyPadButtonClicked", "activity is not null or binding is null");
        }
    }

    private void onVoicemailButtonClicked() {
        XLogger.d(TAG + "::onVoicemailButtonClicked", "");
        // navigate to Voicemail Screen.
        AppNavigator.navigateToVoicemail();
    }

    private void hideKeyPad() {
        XLogger.d(TAG + "::hideKeypad", "");
        // always reset the pending dial data
        SharedPreferenceHelper.setStringValue(
                "ACTION_DIAL_DATA", "");

        // The toggle is only called when the keypad is shown, because otherwise it would open it.
        if (mIsShowKeyPad) {
            onKeyPadButtonClicked();
        }
    }

    private void showKeyPad() {
        XLogger.d(TAG + "::showKeyPad", "");

        // on first load, wait before showing numeric keypad.
        if (mIsFirstTimeKeypadLoad) {
            // The task runs on the main thread, like the toggle it calls, so two tasks due together
            // see each other's flags. It checks mIsShowKeyPad again when it fires, not when it was
            // scheduled.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mIsShowKeyPad) {
                        onKeyPadButtonClicked();
                        mIsFirstTimeKeypadLoad = false;
                        // If the view was destroyed before the task ran, the toggle did
                        // nothing, so the delayed first load is kept for the next time.
                        if (mBinding == null) {
                            mIsFirstTimeKeypadLoad = true; // try to show keypad on the next time.
                        }
                    }

                }
            }, mShowKeypadDelayMilli);
        } else {

            if (!mIsShowKeyPad) {
                onKeyPadButtonClicked();
            }

        }


    }
}
