/*
 * Drives the in-call screen. It turns call, registration, agent, voicemail, login, service,
 * Bluetooth and sensor events into button visibility, caller-ID text and icon tints on one view
 * binding, usually posting the work to the UI thread. Taps and the two bottom sheets are routed to
 * presenter actions (dial, answer, hang up, hold, resume, transfer) or to audio routing through
 * PhoneAudioManager and PhoneBluetoothManager. The handlers share mCurrentCall, the call the main
 * controls act on, which each update method re-picks from the presenter's call count. Web-phone
 * listeners are added in onResume and mostly removed in onPause; the call-state, login, service
 * and network listeners stay attached until onDestroyView.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.LoginStateListener;
import com.dortevo.LoginStateManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.WebPhoneControllerInterfaceManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.databinding.FragmentCallNewBinding;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.presentation.ui.adapter.CallListViewAdapter;
import com.dortevo.xclsoftphone.presentation.ui.widget.SimpleEditText;
import com.dortevo.xclsoftphone.service.ServiceState;
import com.dortevo.xclsoftphone.service.ServiceStateManager;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Constants;
import com.dortevo.xclsoftphone.util.DTMFWatcher;
import com.dortevo.xclsoftphone.util.NetworkManager;
import com.dortevo.xclsoftphone.util.PhoneAudioManager;
import com.dortevo.xclsoftphone.util.PhoneBluetoothManager;
import com.dortevo.xclsoftphone.util.PhoneSensorManager;
import com.dortevo.xclsoftphone.util.RingManager;
import com.dortevo.xclsoftphone.util.WebPhoneServiceStub;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as listener for every event source and sheet it uses, so each interface
 * callback below is registered with `this`. All of them end up in the shared updateUi… methods,
 * which must tolerate being reached from background threads and after the view is gone.
 */
public class CallFragment extends Fragment implements
        View.OnClickListener,
        WebPhoneControllerInterface.OnRegistrationUpdatedListener,
        WebPhoneControllerInterface.OnAgentStatusUpdatedListener,
        WebPhoneControllerInterface.OnCallStateUpdatedListener,
        CallListViewAdapter.CallListItemClickListener,
        SimpleEditText.OnBackPressedListener,
        NetworkManager.OnNetworkStateChangedListener,
        ServiceStateManager.OnServiceStatesChangedListener,
        PhoneAudioManager.OnBluetoothScoStateChangedListener,
        ActiveCallActionsBottomFragment.OnCallActionClickListener,
        CallAudioModeFragment.OnCallModeAudioClickListener,
        View.OnLongClickListener,
        WebPhoneControllerInterface.OnVoicemailUpdatedListener,
        LoginStateListener,
        PhoneSensorManager.OnSensorChangedListener {
    /**
     * Passed as the key to ServiceStateManager.findOrCreate and as the tag when registering the
     * accelerometer listener, so it must stay stable between those calls.
     */
    public final static String TAG = "CallFragment";

    /**
     * Bundle keys read back in onViewCreated when the fragment is recreated with saved state.
     */
    private static final String KEY_IS_IN_BACKGROUND = "KEY_IS_IN_BACKGROUND";
    private static final String KEY_EXTENSION = "KEY_EXTENSION";
    private FragmentCallNewBinding mBinding;
    private WebPhonePresenter mWebPhonePresenter;
    private CallListViewAdapter mCallListAdapter;
    /**
     * Set only by onKeyPadButtonClicked. hideKeyPad reads this flag to decide whether calling the
     * toggle will close the keypad; if the two ever disagree, the toggle opens the keypad instead
     * of closing it.
     */
    private boolean mIsShowKeyPad = false;
    /**
     * Becomes true the first time registration reaches REGISTERED or XCL_PHONE_READY. Nothing in
     * this class clears it, so afterwards it only tells updateUiOnWebPhoneUnRegistered that the
     * phone has been up at least once.
     */
    private boolean mIsWebPhoneIsAlreadyRunning = false;
    private String mDomain;
    private String mExtension;
    /**
     * True between onPause and the next onResume. onResume uses it to replay the registration and
     * agent status that were missed while listeners were detached, and
     * updateUiOnWebPhoneUnRegistered checks it too.
     */
    private boolean isInBackground;
    /**
     * Bound to the main looper, so the timer runnable always touches views on the UI thread, even
     * when onResume posts it.
     */
    private Handler mMainHandler;
    private Runnable mUpdateTimerRunnable;
    /**
     * The call that the answer, hang-up, hold, resume, transfer and timer logic act on. Each
     * state-update method reassigns it depending on whether one call or several exist, and
     * onResume restores it from CallManager.
     */
    private Call mCurrentCall;
    /**
     * When true, OnServiceStatesChanged kills the process once the web-phone foreground service
     * reports it is no longer running.
     */
    private boolean mCloseApp;
    /**
     * Used by onBluetoothButtonClick to request BLUETOOTH_CONNECT. It is registered in
     * onCreateView because the Activity Result API requires registration before the fragment is
     * started.
     */
    private ActivityResultLauncher<String[]> mActivityResultLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        XLogger.d("CallFragment::onCreateView", "");
        // Inflated with attachToRoot false, so the fragment manager attaches the root itself.
        // onDestroyView sets it to null, and most handlers check that before touching views.
        mBinding = FragmentCallNewBinding.inflate(inflater, container, false);
        // A new presenter is built with each view. The same instance is handed to the list adapter
        // and the DTMF watcher, so all three see the same calls and listener registrations.
        mWebPhonePresenter = new WebPhonePresenter();
        mMainHandler = new Handler(Looper.getMainLooper());
        // Redraws elapsed time as the difference between now and the current call's start time,
        // then re-posts itself one second later. When mCurrentCall is null it neither updates nor
        // re-posts, so the loop stops by itself. onResume restarts it and onPause removes it.
        mUpdateTimerRunnable = new Runnable() {
            @Override
            public void run() {
                Date currentTime = Calendar.getInstance().getTime();
                if(mCurrentCall != null) {
                    mBinding.callTimerTextview.setText(AppUtils.getTimeDiff(currentTime, mCurrentCall.getStartTime()));
                    mMainHandler.postDelayed(this, 1000);
                }
            }
        };
        ConstraintLayout view = mBinding.getRoot();
        mBinding.callButton.setOnClickListener(this);
        mBinding.answerButton.setOnClickListener(this);
        mBinding.hangupButton.setOnClickListener(this);
        mBinding.silenceButton.setOnClickListener(this);
        mBinding.keypadButton.setOnClickListener(this);
        mBinding.voicemailButton.setOnClickListener(this);
        mBinding.holdButton.setOnClickListener(this);
        mBinding.resumeButton.setOnClickListener(this);
        mBinding.audioButton.setOnClickListener(this);
        mBinding.muteButton.setOnClickListener(this);
        mBinding.moreButton.setOnClickListener(this);
        // The more button has two gestures: a tap goes through onClick to a blind transfer, while
        // a long press goes through onLongClick, which may open the call-actions sheet.
        mBinding.moreButton.setOnLongClickListener(this);
        mCallListAdapter = new CallListViewAdapter(mWebPhonePresenter);
        mCallListAdapter.setCallListItemClickListener(this);
        mBinding.callListRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        mBinding.callListRecyclerview.setAdapter(mCallListAdapter);
        // Each edit of the number field is passed to a DTMFWatcher that holds the presenter.
        // Clearing the field with setText("") in the keypad toggle is an edit too.
        mBinding.phoneEdittext.addTextChangedListener(new DTMFWatcher(mWebPhonePresenter));
        // The keyboard's Done action closes the keypad. Returning true consumes it; any other
        // action returns false and keeps the default handling.
        mBinding.phoneEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                XLogger.d("CallFragment::onEditionAction", "actionId "+actionId);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyPad();
                    return true;
                }
                return false;
            }
        });
        mBinding.phoneEdittext.setOnBackPressedListener(this);

        // The returned string replaces every inserted chunk, keeping only digits, '?', '*' and
        // '#'. For example, pasting "+1 (555)-0100" inserts "15550100", and typing a letter
        // inserts nothing.
        InputFilter filter = (source, start, end, dest, dstart, dend) ->
                source.toString().replaceAll("[^0-9?*#]", "");
        mBinding.phoneEdittext.setFilters(new InputFilter[]{filter});

        // The result map lists each requested permission with its grant. When BLUETOOTH_CONNECT
        // comes back granted, onBluetoothButtonClick runs again, so the tap that triggered the
        // request goes on to check the adapter and headset. A denial ends the flow silently.
        mActivityResultLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        XLogger.d("CallFragment::onActivityResult", "");
                        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                            XLogger.d("CallFragment::onActivityResult", "  key: " + entry.getKey() + ", value: " + entry.getValue());
                            if(entry.getKey().equals(Manifest.permission.BLUETOOTH_CONNECT)) {
                                if (entry.getValue()) {
                                    XLogger.d("CallFragment::onActivityResult", "  Bluetooth connect is granted.");
                                    onBluetoothButtonClick();
                                }
                            } else if(entry.getKey().equals(Manifest.permission.RECORD_AUDIO)) {
                                if (entry.getValue()) {

                                }
                            }
                        }
                    }
                });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XLogger.d("CallFragment::onViewCreated", "");

        // Restores the background flag and extension only when the fragment is recreated; on first
        // creation both keep their defaults.
        if(savedInstanceState != null){
            isInBackground = savedInstanceState.getBoolean(KEY_IS_IN_BACKGROUND);
            mExtension = savedInstanceState.getString(KEY_EXTENSION);
        }

        // Service and network listeners live as long as the view: they are added here and removed
        // in onDestroyView, not on every pause and resume.
        ServiceStateManager.registerListener(this);
        NetworkManager.registerListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared before the listeners are detached. A callback that is already queued then sees a
        // null binding and returns early, instead of writing to views that have been destroyed.
        mBinding = null;
        XLogger.d("CallFragment::onDestroyView", "");
        unregisterWebPhoneListeners();
        // Kept while paused, so calls ending in the background still reach this screen; gone with
        // the view.
        mWebPhonePresenter.removeCallStateListener(this);
        LoginStateManager.getInstance().removeListener(this);
        ServiceStateManager.unregisterListener(this);
        NetworkManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        XLogger.d("CallFragment::onResume", "");
        // The call screen is now visible, so the dismissable call notification is removed.
        AppUtils.cancelNotification(Constants.NOTIFICATION_DISMISSABLE_CALL);
        // Marks this screen as active under TAG; onPause records it as inactive again with the
        // same key.
        ServiceStateManager.findOrCreate(CallFragment.TAG, true);
        registerWebPhoneListeners();
        PhoneBluetoothManager.getInstance().registerBluetoothScoStateChangedListener(this);

        // While paused, the registration and agent listeners were detached, so their current
        // values are pulled from the presenter and rendered once before the flag is cleared.
        if(isInBackground) {
            onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
            onAgentStatus(mWebPhonePresenter.getAgentStatus());
            isInBackground = false;
        }

        // If CallManager has a current call, it is adopted and drawn through the normal state
        // dispatcher. Otherwise the screen is reset to idle and the app navigates up, because
        // there is nothing to show.
        if(CallManager.getCurrentCall() != null) {
            mCurrentCall = CallManager.getCurrentCall();
            if(mCurrentCall != null) {
                onCallStateUpdated(mCurrentCall);
            }
        } else {
            updateUiOnInitialState();
            mCurrentCall = null;
            AppNavigator.navigateUp();
        }

        // Mute, speaker and Bluetooth state may have changed while the screen was hidden, so the
        // icons are resynced from the live audio state instead of trusting earlier taps.
        updateMuteUi(PhoneAudioManager.getInstance().isMicrophoneMute());
        updateSpeakerUi(PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn());
        updateBluetoothUi(PhoneAudioManager.getInstance().isBluetoothScoRunning());
        onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
        onMessages(mWebPhonePresenter.getNewMessages(), mWebPhonePresenter.getTotalMessages());
        // Starts the elapsed-time loop; it ends by itself if mCurrentCall is null.
        mMainHandler.post(mUpdateTimerRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        XLogger.d("CallFragment::onPause", "");
        // Only the registration, agent and voicemail listeners are removed here. The call-state
        // and login listeners stay attached while paused, and the timer stops because the runnable
        // is removed.
        unregisterWebPhoneListeners();
        PhoneBluetoothManager.getInstance().unregisterBluetoothScoStateChangedListener(this);
        isInBackground = true;
        ServiceStateManager.findOrCreate( CallFragment.TAG,false);
        mMainHandler.removeCallbacks(mUpdateTimerRunnable);

        // Stores the id of the call on screen in CallManager before the screen goes away.
        if(mCurrentCall != null) {
            CallManager.setMostRecentActiveCallId(mCurrentCall.getCallId());
        }

        // Sets WebPhoneControllerInterfaceManager's show-call-view flag to false while this screen
        // is not in the foreground.
        WebPhoneControllerInterfaceManager.setShowCallView(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLogger.d("CallFragment::onDestroy", "");
    }

    /**
     * Called from every onResume. Its counterpart unregisterWebPhoneListeners detaches only three
     * of these five, so the call-state listener lasts until onDestroyView.
     */
    private void registerWebPhoneListeners() {
        mWebPhonePresenter.addRegistrationListener(this);
        mWebPhonePresenter.addCallStateListener(1, this);
        mWebPhonePresenter.addAgentStatusListener(this);
        mWebPhonePresenter.addVoicemailListener(this);
        LoginStateManager.getInstance().addListener(this);
    }

    private void unregisterWebPhoneListeners() {
        mWebPhonePresenter.removeRegistrationListener(this);
        mWebPhonePresenter.removeAgentStatusListener(this);
        mWebPhonePresenter.removeVoicemailListener(this);
    }

    @Override
    public void onClick(View view) {
        XLogger.d("CallFragment::onClick", "");
        int id = view.getId();
        if (id == R.id.call_button) {
            onCallButtonClicked();
        } else if (id == R.id.answer_button) {
            onAnswerCallButtonClicked();
        } else if (id == R.id.hangup_button) {
            onHangUpButtonClicked();
        } else if (id == R.id.silence_button) {
            onSilenceButtonClicked();
        } else if (id == R.id.hold_button) {
            onHoldButtonClicked();
        } else if (id == R.id.resume_button) {
            onResumeButtonClicked();
        } else if (id == R.id.keypad_button) {
            onKeyPadButtonClicked();
        } else if (id == R.id.audio_button) {
            onAudioButtonClick();
        } else if (id == R.id.mute_button) {
            onMuteButtonClick();
        } else if (id == R.id.bluetooth_button) {
            onBluetoothButtonClick();
        } else if (id == R.id.voicemail_button) {
            onVoicemailButtonClicked();
        } else if (id == R.id.more_button) {
            onBlindTransferClicked();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if(view != null) {
            switch (view.getId()){
                case R.id.more_button: {
                    if(mWebPhonePresenter != null) {
                        boolean isPendingTransfer = mWebPhonePresenter.isPendingTransfer();
                        boolean isPendingJoin = mWebPhonePresenter.isPendingJoin();
                        Call pendingJoinCall = CallManager.findPendingJoin();
                        boolean isTransferredToSelf = (isPendingJoin && pendingJoinCall != null && mCurrentCall.getCallId() == pendingJoinCall.getCallId());
                        XLogger.d("CallFragment::onLongClick", "trying to transfer call, isPendingTransfer: " + isPendingTransfer +" isPendingJoin: " + isPendingJoin);
                        if ((isPendingTransfer  || isPendingJoin) && !(isPendingJoin && !isPendingTransfer && !isTransferredToSelf)) {
                            if(isPendingJoin ){
                                AppUtils.toastMessage(AppUtils.getString(R.string.pending_join_call_exists_message));
                            } else if(isPendingTransfer ){
                                AppUtils.toastMessage(AppUtils.getString(R.string.pending_transfer_call_exists_message));
                            }
                        } else {
                            onMoreButtonClicked();
                        }
                    }
                }
            }
        }

        // Always consumes the long press, so the tap handler does not also fire a blind transfer.
        return true;
    }

    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus registrationStatus) {
        XLogger.d("CallFragment::onRegistrationUpdated", "registrationStatus " + registrationStatus);
        if(getActivity() != null && mBinding != null) {
            getActivity().runOnUiThread(() -> {
                if(mBinding == null) {
                    XLogger.d("CallFragment::onRegistrationUpdated", "mBinding is null!");
                    return;
                }

                switch (registrationStatus) {
                    case XCL_PHONE_READY:
                    {
                        updateUiOnWebPhoneReady();
                    }
                    break;

                    case REGISTERED:
                        updateUiOnWebPhoneRegistered();
                        break;
                    case IN_PROGRESS:
                        // Registration in progress only turns the signal icon yellow; buttons and
                        // messages keep their previous state.
                        AppUtils.setDrawableColorTint(mBinding.signalIcon.getDrawable(), R.color.yellow);
                        break;
                    case STARTING:
                        updateUiOnWebPhoneStarting();
                        break;
                    case UNREGISTERED:
                        updateUiOnWebPhoneUnRegistered();
                        break;
                }
            });
        } else {
            XLogger.d("CallFragment::onRegistrationUpdated", "binding might be null. maybe");
        }
    }

    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d("CallFragment:::onCallStateUpdated", "callId " + (call != null ? call.getCallId() : "null"));
        AppUtils.handleProximitySensor();
        unregisterPhoneSensorListener();

        if (call == null || mBinding == null) {
            XLogger.d("CallFragment::onCallStateUpdated", "binding might be null.");
            return;
        }

        if(mBinding == null) {
            XLogger.d("CallFragment::onCallStateUpdated", "mBinding is null!");
            return;
        }

        switch (call.getCallState()) {
            // Pending join and pending transfer calls are drawn exactly like held calls.
            case PENDING_JOIN:
            case PENDING_TRANSFER:
            case HOLD:
                updateUiOnHoldCall(call);
                break;
            case RINGING:
                updateUiOnIncomingCall(call);
                break;
            case CONNECTED:
                updateUiOnAcceptedCall(call);
                break;
            case CALLING:
                updateUiOnOutboundCall(call);
                break;
            case RING_BACK:
                updateUiOnOutboundCallRingBack(call);
                break;
            case TERMINATED:
                updateUiOnCallEnded(call);
                break;
            default: {
                XLogger.e("CallFragment::onCallStateUpdated","call state " + call.getCallState() + " not supported");
            }
        }
    }

    @Override
    public void onAgentStatus(String agentStatus) {
        XLogger.d("CallFragment::onAgentStatus", "agentStatus " + agentStatus);
        if(getActivity() == null || mBinding == null) {
            XLogger.d("CallFragment::onAgentStatus", "binding might be null.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if(mBinding == null) {
                XLogger.d("CallFragment::onAgentStatus", "mBinding is null!");
                return;
            }

            switch (agentStatus) {
                case "AgentReadyEvent":
                    mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                    AppUtils.setImageDrawable(mBinding.agentStatusIcon, R.drawable.ic_person_green_24);
                    break;
                case "AgentNotReadyEvent":
                    mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                    AppUtils.setImageDrawable(mBinding.agentStatusIcon, R.drawable.ic_warning_24dp);
                    break;
                case "AgentLoggedOnEvent":
                    mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                    AppUtils.setImageDrawable(mBinding.agentStatusIcon, R.drawable.ic_local_cafe_24dp);
                    break;
                case "AgentLoggedOffEvent":
                    mBinding.agentStatusIcon.setVisibility(View.INVISIBLE);
                    break;
                case "AgentBusyEvent":
                    mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                    AppUtils.setImageDrawable(mBinding.agentStatusIcon, R.drawable.ic_phone_in_talk_yellow_24dp);
                    break;
                case "AgentWorkingAfterCallEvent":
                    mBinding.agentStatusIcon.setVisibility(View.VISIBLE);
                    AppUtils.setImageDrawable(mBinding.agentStatusIcon, R.drawable.ic_wrap_up_24dp);
                    break;
            }
        });
    }

    @Override
    public void onMessages(int newMessages, int totalMessages) {
        XLogger.d("CallFragment::onMessages", "new: "+newMessages+" total: "+totalMessages);
        if(getActivity() == null || mBinding == null) {
            XLogger.d("CallFragment::onMessages", "binding might be null.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if(mBinding == null) {
                XLogger.d("CallFragment::onMessages", "mBinding is null!");
                return;
            }

            if(newMessages > 0) {
                AppUtils.setDrawableColorTint(mBinding.voicemailButton.getDrawable(), R.color.white);
                mBinding.voicemailButton.setBackgroundResource(R.color.new_voicemail_color);
            } else {
                AppUtils.setDrawableColorTint(mBinding.voicemailButton.getDrawable(), R.color.white);
                mBinding.voicemailButton.setBackgroundResource(R.color.gray);
            }
        });
    }

    @Override
    public void onCallItemSwapButtonClicked(long callId) {
        XLogger.d("CallFragment::onCallItemSwapButtonClicked", "callId " + callId);
        Call call = CallManager.findCall(callId);
        if(call != null) {
            if(!(call.getCallState() == Call.CallState.HOLD
                    || call.getCallState() == Call.CallState.PENDING_TRANSFER
                    || call.getCallState() == Call.CallState.PENDING_JOIN)) {
                onCallStateUpdated(call);
            } else {
                XLogger.d("CallFragment::onCallItemSwapButtonClicked", "resume callId " + callId);
            }
            mWebPhonePresenter.resume(call);
        }
    }

    @Override
    public void onCallItemResumeButtonClicked(long callId) {
        XLogger.d("CallFragment::onCallItemResumeButtonClicked", "callId " + callId);
        Call call = CallManager.findCall(callId);
        if(call != null) {
            if(!(call.getCallState() == Call.CallState.HOLD
                    || call.getCallState() == Call.CallState.PENDING_TRANSFER
                    || call.getCallState() == Call.CallState.PENDING_JOIN)) {
                onCallStateUpdated(call);
            } else {
                XLogger.d("CallFragment::onCallItemResumeButtonClicked", "resume callId " + callId);
            }
            mWebPhonePresenter.resume(call);
        }
    }

    @Override
    public void onCallItemAnswerButtonClicked(long callId) {
        XLogger.d("CallFragment::onCallItemAnswerButtonClicked", "callId " + callId);
        Call call = CallManager.findCall(callId);
        if(call != null) {
            if(call.getCallState() == Call.CallState.RINGING) {
                mWebPhonePresenter.answer(call);
            }
        }
    }

    @Override
    public void onCallItemSilenceButtonClicked(long callId) {
        XLogger.d("CallFragment::onCallItemSilenceButtonClicked", "callId " + callId);
        Call call = CallManager.findCall(callId);
        if(call != null) {
            if(call.getCallState() == Call.CallState.RINGING) {
                RingManager.stopRing(call.getCallId());
            }
        }
    }

    @Override
    public void onBackPressed() {
        XLogger.d("CallFragment::onBackPressed", "");
        hideKeyPad();
    }

    @Override
    public void OnServiceStatesChanged(Map<String, ServiceState> serviceStates) {
        XLogger.d("CallFragment::OnServiceStatesChanged", "");

        if(mCloseApp) {
            for(Map.Entry<String, ServiceState> serviceState : serviceStates.entrySet()) {
                if(serviceState.getKey().equals("WebPhoneForegroundService")) {
                    if(!serviceState.getValue().isRunning()) {
                        XLogger.d("CallFragment::OnServiceStatesChanged", "  closing the app now. no more service running");
                        Process.killProcess(Process.myPid());
                    }
                }
            }
        }
    }

    @Override
    public void onStateChanged(PhoneAudioManager.BluetoothScoState state) {
        if(state == PhoneAudioManager.BluetoothScoState.START) {
            XLogger.d("CallFragment::onStateChanged", "bluetooth SCO started");
        } else if(state == PhoneAudioManager.BluetoothScoState.STOP) {
            XLogger.d("CallFragment::onStateChanged", "bluetooth SCO stopped");
        }

        updateBluetoothUi(state == PhoneAudioManager.BluetoothScoState.START);
    }

    @Override
    public void onLostConnection() {
        XLogger.d("CallFragment::onLostConnection", "Network lost connection");
    }

    @Override
    public void onAvailableConnection() {
    }

    /**
     * The accelerometer listener is kept while any call is still ringing, because face-down
     * detection in onSensorChanged silences ringing calls.
     */
    private void unregisterPhoneSensorListener() {
        Call call = CallManager.findRinging();
        if(call == null) {
            XLogger.d("CallFragment::unregisterPhoneSensorListener", "clean up sensor listener!");
            PhoneSensorManager.getInstance().unregisterAccelerometerListener(this);
        }
    }

    /**
     * Resets to the idle layout: only the keypad button stays, caller-ID text is cleared, and the
     * list is hidden. The speaker icon is drawn before the Bluetooth icon, so when SCO is running
     * the Bluetooth icon is what remains on the shared audio button.
     */
    private void updateUiOnInitialState() {
        XLogger.d("CallFragment::updateUiOnInitialState", "");
        if(mBinding == null) {
            XLogger.d("CallFragment::updateUiOnInitialState", "binding is NULL!!!!");
            return;
        }

        mBinding.keypadButton.setVisibility(View.VISIBLE);
        mBinding.answerButton.setVisibility(View.GONE);
        mBinding.silenceButton.setVisibility(View.GONE);
        mBinding.hangupButton.setVisibility(View.GONE);
        mBinding.holdButton.setVisibility(View.GONE);
        mBinding.resumeButton.setVisibility(View.GONE);
        mBinding.muteButton.setVisibility(View.GONE);
        mBinding.audioButton.setVisibility(View.GONE);
        mBinding.callerIdTextview.setText("");
        mBinding.callerIdTextview.setVisibility(View.GONE);
        mBinding.callerIdNumberTextview.setText("");
        mBinding.callerIdNumberTextview.setVisibility(View.GONE);
        mBinding.callListRecyclerview.setVisibility(View.GONE);
        hideKeyPad();

        updateSpeakerUi(PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn());
        updateMuteUi(PhoneAudioManager.getInstance().isMicrophoneMute());
        updateBluetoothUi(PhoneAudioManager.getInstance().isBluetoothScoRunning());
    }

    /**
     * The reconnect sound plays only when a connected call would be affected. The reconnect
     * message is shown either way, and the signal icon turns red.
     */
    private void updateUiOnWebPhoneStarting() {
        XLogger.d("CallFragment::updateUiOnWebPhoneStarting", "");

        if(CallManager.findConnected() != null) {
            XLogger.d("CallFragment::updateUiOnWebPhoneStarting", "start reconnect. we have connected call.");
            RingManager.startReconnectSound();
        } else {
            XLogger.d("CallFragment::updateUiOnWebPhoneStarting", "don't start reconnect. no connected call.");
        }

        showMessage(AppUtils.getString(R.string.call_reconnect_message), true);
        if(mBinding != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                AppUtils.setDrawableColorTint(mBinding.signalIcon.getDrawable(), R.color.red);
                mBinding.agentStatusIcon.setVisibility(View.INVISIBLE);
            });
        } else {
            XLogger.d("CallFragment::updateUiOnWebPhoneStarting", "");
        }
    }

    /**
     * Unlike the starting case, the icons are updated on the calling thread without posting to the
     * UI thread.
     */
    private void updateUiOnWebPhoneUnRegistered() {
        XLogger.d("CallFragment::updateUiOnWebPhoneUnRegistered", "");

        showMessage(AppUtils.getString(R.string.call_reconnect_message), true);
        if(mBinding != null) {
            AppUtils.setDrawableColorTint(mBinding.signalIcon.getDrawable(), R.color.red);
            mBinding.agentStatusIcon.setVisibility(View.INVISIBLE);
        } else {
            XLogger.d("CallFragment::updateUiOnWebPhoneUnRegistered", "binding is null");
        }

        if(getActivity() != null && !isInBackground) {
            if (mIsWebPhoneIsAlreadyRunning) {
                getActivity().runOnUiThread(() -> {

                });
            }
        }
    }

    /**
     * Stops the reconnect sound and hides the message, because an empty message always hides the
     * text view. The signal icon turns green.
     */
    private void updateUiOnWebPhoneRegistered() {
        XLogger.d("CallFragment::updateUiOnWebPhoneRegistered", "");

        RingManager.stopReconnectSound();
        showMessage("", false);

        if(!mIsWebPhoneIsAlreadyRunning) {
            mIsWebPhoneIsAlreadyRunning = true;
        }
        mBinding.signalIcon.setVisibility(View.VISIBLE);
        AppUtils.setDrawableColorTint(mBinding.signalIcon.getDrawable(), R.color.green_500);
    }

    /**
     * Same visuals as registration. In addition, any answer or hang-up that was queued while the
     * phone was not ready is carried out now.
     */
    private void updateUiOnWebPhoneReady() {
        XLogger.d("CallFragment::updateUiOnWebPhoneReady", "try handling call actions..");

        RingManager.stopReconnectSound();
        showMessage("", false);

        if(!mIsWebPhoneIsAlreadyRunning) {
            mIsWebPhoneIsAlreadyRunning = true;
        }

        mBinding.signalIcon.setVisibility(View.VISIBLE);
        AppUtils.setDrawableColorTint(mBinding.signalIcon.getDrawable(), R.color.green_500);

        // handle callaction
        handleCallAction();
    }

    /**
     * The ring for the ended call stops right away; everything else runs on the UI thread. With no
     * calls left, the screen resets, the service may be stopped, and the app goes to the main
     * screen. Otherwise a connected current call is redrawn, or CallManager's current call is
     * adopted and drawn.
     */
    private void updateUiOnCallEnded(Call call) {
        XLogger.d("CallFragment::updateUiOnCallEnded", "callId " + call.getCallId() + " call ended");
        RingManager.stopRing(call.getCallId());
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                List<Call> calls = mWebPhonePresenter.getCalls();
                XLogger.d("CallFragment::updateUiOnCallEnded", "calls " + calls.size());
                if (calls.isEmpty()) {
                    updateUiOnInitialState();
                    mCallListAdapter.notifyCallStateChanged(call);
                    mCurrentCall = null;
                    closeWebPhoneForegroundService();
                    RingManager.stopReconnectSound();
                    AppNavigator.navigateToMain(null);
                } else {
                    XLogger.d("CallFragment::updateUiOnCallEnded", "calls " + calls.size());
                    mCallListAdapter.notifyCallStateChanged(call);
                    if (mCurrentCall != null && mCurrentCall.getCallState() == Call.CallState.CONNECTED) {
                        XLogger.d("CallFragment::updateUiOnCallEnded", "there is currently active call no need to answer different call");
                        onCallStateUpdated(mCurrentCall);
                    } else {
                        // The ended call may have been the current one, so CallManager chooses the
                        // next one. If it returns null, the UI is left as it is.
                        mCurrentCall = CallManager.getCurrentCall();
                        if(mCurrentCall == null) {
                            XLogger.d("CallFragment::updateUiOnCallEnded", "call is null. return.");
                            return;
                        }

                        if(mCurrentCall.getCallState() == Call.CallState.RINGING) {
                            onCallStateUpdated(mCurrentCall);
                        } else {
                            // A call that is not ringing also becomes the list's active row, so
                            // the highlighted row matches the controls.
                            mCallListAdapter.setActiveCall(mCurrentCall);
                            onCallStateUpdated(mCurrentCall);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows in-call controls and refreshes the signal and agent icons. With exactly one call, the
     * caller info and verification badge replace the list. With several calls, the list stays
     * visible and the call becomes current.
     */
    private void updateUiOnAcceptedCall(Call call) {
        XLogger.d("CallFragment::updateUiOnAcceptedCall", "callId " + call.getCallId());

        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
            onAgentStatus(mWebPhonePresenter.getAgentStatus());
            mCallListAdapter.setActiveCall(call);
            hideKeyPad();
            mBinding.answerButton.setVisibility(View.GONE);
            mBinding.silenceButton.setVisibility(View.GONE);
            mBinding.hangupButton.setVisibility(View.VISIBLE);
            mBinding.moreButton.setVisibility(View.VISIBLE);
            mBinding.keypadButton.setVisibility(View.VISIBLE);
            mBinding.muteButton.setVisibility(View.VISIBLE);
            mBinding.audioButton.setVisibility(View.VISIBLE);
            mBinding.holdButton.setVisibility(View.VISIBLE);
            mBinding.resumeButton.setVisibility(View.GONE);

            if (hasCurrentlyOneCall()) {
                mCurrentCall = call;
                updateUiCallInfoForSingleCall(call, false);
                updateCallIndicatorUi(call);
            } else {
                // This comparison must run before mCurrentCall is reassigned below. When the
                // accepted call differs from the one shown before, or none was shown, the
                // microphone is unmuted so a mute set on the old call does not carry over.
                if(mCurrentCall == null || mCurrentCall.getCallId() != call.getCallId()) {
                    PhoneAudioManager.getInstance().muteMicrophone(false);
                    updateMuteUi(false);
                }

                mBinding.callListRecyclerview.setVisibility(View.VISIBLE);
                mBinding.callerIdTextview.setVisibility(View.GONE);
                mBinding.callerIdNumberTextview.setVisibility(View.GONE);
                mBinding.callerIdTextview.setText("");
                mBinding.callerIdNumberTextview.setText("");
                mBinding.verifyIcon.setVisibility(View.GONE);
                mCallListAdapter.notifyCallStateChanged(call);
                mCurrentCall = call;
            }
        });
    }

    /**
     * The accelerometer listener is registered before the activity check, so face-down silencing
     * works even if the UI cannot be updated.
     */
    private void updateUiOnIncomingCall(Call call) {
        XLogger.d("CallFragment::updateUiOnIncomingCall", "callId " + call.getCallId());
        PhoneSensorManager.getInstance().registerAccelerometerListener(this, TAG);

        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            hideKeyPad();
            if(hasCurrentlyOneCall()) {
                updateUiCallInfoForSingleCall(call, false);
                mCurrentCall = call;
                mCallListAdapter.setActiveCall(call);
                mBinding.signalIcon.setVisibility(View.VISIBLE);
                mBinding.agentStatusIcon.setVisibility(View.INVISIBLE);
                mBinding.moreButton.setVisibility(View.GONE);
                mBinding.audioButton.setVisibility(View.GONE);
                mBinding.keypadButton.setVisibility(View.GONE);
                mBinding.resumeButton.setVisibility(View.GONE);
                mBinding.holdButton.setVisibility(View.GONE);
                mBinding.muteButton.setVisibility(View.GONE);
                mBinding.answerButton.setVisibility(View.VISIBLE);
                mBinding.silenceButton.setVisibility(View.VISIBLE);
                mBinding.hangupButton.setVisibility(View.VISIBLE);
                updateCallIndicatorUi(call);

                // If CallManager still has a queued action for this same ringing call, the answer,
                // silence and hang-up buttons are hidden. The caller number then shows with
                // "connecting" or "disconnecting" instead, so the call cannot be acted on twice.
                CallManager.CallWrapper callWrapper = CallManager.getCallToAction();
                if(callWrapper != null) {
                    XLogger.d("CallFragment::updateUiOnIncomingCall", "call is still trying to reconnect, webphone is not ready at the moment!!!!!!!!!!!");
                    Call callToReconnect = callWrapper.getCall();
                    if(callToReconnect != null && callToReconnect.getCallId() == call.getCallId()) {
                        mBinding.answerButton.setVisibility(View.GONE);
                        mBinding.silenceButton.setVisibility(View.GONE);
                        mBinding.hangupButton.setVisibility(View.GONE);
                        mBinding.callerIdTextview.setText(String.format(call.getCallerIdNumber()));
                        if(callWrapper.getCallAction() == CallManager.CallAction.ANSWER) {
                            mBinding.callerIdNumberTextview.setText(AppUtils.getString(R.string.connecting));
                        } else {
                            mBinding.callerIdNumberTextview.setText(R.string.disconnecting);
                        }
                    }
                } else {
                    XLogger.d("CallFragment::updateUiOnIncomingCall", "call is already ringing actually.!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            } else {
                // update recycler view
                mCallListAdapter.setActiveCall(mCurrentCall);
                if (isCurrentCallRinging()) {
                    mBinding.answerButton.setVisibility(View.VISIBLE);
                    mBinding.silenceButton.setVisibility(View.VISIBLE);
                    mBinding.keypadButton.setVisibility(View.GONE);
                    mBinding.moreButton.setVisibility(View.GONE);
                    mBinding.audioButton.setVisibility(View.GONE);
                    mBinding.resumeButton.setVisibility(View.GONE);
                    mBinding.holdButton.setVisibility(View.GONE);
                } else {
                    mBinding.answerButton.setVisibility(View.GONE);
                    mBinding.silenceButton.setVisibility(View.GONE);
                    mBinding.keypadButton.setVisibility(View.VISIBLE);
                }
                mBinding.signalIcon.setVisibility(View.VISIBLE);
                mBinding.verifyIcon.setVisibility(View.GONE);
                onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
                onAgentStatus(mWebPhonePresenter.getAgentStatus());
                mBinding.hangupButton.setVisibility(View.VISIBLE);
                mBinding.callListRecyclerview.setVisibility(View.VISIBLE);
                mBinding.callerIdTextview.setVisibility(View.GONE);
                mBinding.callerIdNumberTextview.setVisibility(View.GONE);
                mBinding.callerIdTextview.setText("");
                mBinding.callerIdNumberTextview.setText("");
                mCallListAdapter.notifyCallStateChanged(call);
            }
            // Scrolls to the last row, so the newest call is visible.
            mBinding.callListRecyclerview.smoothScrollToPosition(mCallListAdapter.getItemCount() -1);
        });
    }

    /**
     * While dialing, only hang-up is visible. With one call, the caller line reads "Dialing.. "
     * plus the number, because the call state is CALLING and this is not ringback.
     */
    private void updateUiOnOutboundCall(Call call) {
        XLogger.d("CallFragment::updateUiOnOutboundCall", "callId " + call.getCallId());

        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            RingManager.playOutbound(getActivity().getApplicationContext(), call.getCallId());

            mBinding.moreButton.setVisibility(View.GONE);
            mBinding.audioButton.setVisibility(View.GONE);
            mBinding.muteButton.setVisibility(View.GONE);
            mBinding.answerButton.setVisibility(View.GONE);
            mBinding.silenceButton.setVisibility(View.GONE);
            mBinding.hangupButton.setVisibility(View.VISIBLE);
            mBinding.keypadButton.setVisibility(View.GONE);
            mBinding.holdButton.setVisibility(View.GONE);
            mBinding.resumeButton.setVisibility(View.GONE);

            if (hasCurrentlyOneCall()) {
                mCurrentCall = call;
                mBinding.signalIcon.setVisibility(View.INVISIBLE);
                mBinding.agentStatusIcon.setVisibility(View.INVISIBLE);
                updateUiCallInfoForSingleCall(call, false);
                hideKeyPad();
            } else {
                mCallListAdapter.notifyCallStateChanged(call);
                mBinding.callListRecyclerview.setVisibility(View.VISIBLE);
                onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
                onAgentStatus(mWebPhonePresenter.getAgentStatus());
                mBinding.callerIdTextview.setText("");
                mBinding.callerIdNumberTextview.setText("");
            }
        });
    }

    /**
     * Ringback passes true to updateUiCallInfoForSingleCall, so only the number shows, even when a
     * caller name exists. The microphone is unmuted on every ringback update.
     */
    private void updateUiOnOutboundCallRingBack(Call call) {
        XLogger.d("CallFragment::updateUiOnOutboundCallRingBack", "callId " + call.getCallId());

        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            RingManager.playOutbound(getActivity().getApplicationContext(), call.getCallId());

            mBinding.moreButton.setVisibility(View.GONE);

            if(hasCurrentlyOneCall()) {
                mCurrentCall = call;
                mBinding.signalIcon.setVisibility(View.INVISIBLE);
                mBinding.agentStatusIcon.setVisibility(View.INVISIBLE);
                updateUiCallInfoForSingleCall(call, true);
            } else {
                onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
                onAgentStatus(mWebPhonePresenter.getAgentStatus());
                mBinding.callerIdTextview.setText("");
                mBinding.callerIdNumberTextview.setText("");
                mBinding.callListRecyclerview.setVisibility(View.VISIBLE);

                mCallListAdapter.setActiveCall(call);
                mCurrentCall = call;
            }

            PhoneAudioManager.getInstance().muteMicrophone(false);
            updateMuteUi(false);

            mBinding.audioButton.setVisibility(View.GONE);
            mBinding.muteButton.setVisibility(View.GONE);
            mBinding.answerButton.setVisibility(View.GONE);
            mBinding.silenceButton.setVisibility(View.GONE);
            mBinding.hangupButton.setVisibility(View.VISIBLE);
            mBinding.keypadButton.setVisibility(View.GONE);
            mBinding.holdButton.setVisibility(View.GONE);
            mBinding.resumeButton.setVisibility(View.GONE);
        });
    }

    /**
     * Several held calls can exist, but the resume, mute, keypad and audio controls appear only
     * when the held call is mCurrentCall. In the multi-call branch, mCurrentCall must be non-null
     * because it is dereferenced.
     */
    private void updateUiOnHoldCall(Call call) {
        XLogger.d("CallFragment::updateUiOnHoldCall", "callId " + call.getCallId());

        if(getActivity() == null) {
            XLogger.e("CallFragment::updateUiOnHoldCall", "NULL getActivity? UPDATE IN UI THREAD!!!");
            return;
        }

        getActivity().runOnUiThread(() -> {
            onRegistrationUpdated(mWebPhonePresenter.getRegistrationStatus());
            onAgentStatus(mWebPhonePresenter.getAgentStatus());
            mCallListAdapter.notifyCallStateChanged(call);

            hideKeyPad();
            if (hasCurrentlyOneCall()) {
                updateUiCallInfoForSingleCall(call, false);
                mCurrentCall = call;
                PhoneAudioManager.getInstance().muteMicrophone(false);
                updateMuteUi(false);
                updateCallIndicatorUi(call);
            } else {
                XLogger.e("CallFragment::updateUiOnHoldCall", "active call: "+ mCurrentCall.getCallId());
                mCallListAdapter.setActiveCall(mCurrentCall);
                mBinding.callListRecyclerview.setVisibility(View.VISIBLE);
                mBinding.callerIdTextview.setVisibility(View.GONE);
                mBinding.callerIdNumberTextview.setVisibility(View.GONE);
                mBinding.callerIdTextview.setText("");
                mBinding.callerIdNumberTextview.setText("");
                mBinding.verifyIcon.setVisibility(View.GONE);
            }

            mBinding.moreButton.setVisibility(View.VISIBLE);
            mBinding.answerButton.setVisibility(View.GONE);
            mBinding.silenceButton.setVisibility(View.GONE);
            mBinding.hangupButton.setVisibility(View.VISIBLE);

            XLogger.d("CallFragment::updateUiOnHoldCall", "mCurrentCall "+ mCurrentCall.getCallId());

            // The microphone is unmuted again here, so a held call never shows as muted when it is
            // resumed.
            if (mCurrentCall.getCallId() == call.getCallId()) {
                mBinding.keypadButton.setVisibility(View.VISIBLE);
                mBinding.muteButton.setVisibility(View.VISIBLE);
                mBinding.audioButton.setVisibility(View.VISIBLE);
                mBinding.holdButton.setVisibility(View.GONE);
                mBinding.resumeButton.setVisibility(View.VISIBLE);
                PhoneAudioManager.getInstance().muteMicrophone(false);
                updateMuteUi(false);
            }
        });
    }


    /**
     * Caller name with number when a non-empty name exists and this is not ringback. Otherwise the
     * number alone, prefixed "Dialing.. " when calling. Example: no name, state CALLING, number
     * 5551234 → "Dialing.. 5551234" with an empty second line. The list is always hidden.
     */
    private void updateUiCallInfoForSingleCall(Call call, boolean isOutboundRingBack) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (call.getCallerIdName() != null && !call.getCallerIdName().isEmpty() && !isOutboundRingBack) {
                    mBinding.callerIdTextview.setText(call.getCallerIdName());
                    mBinding.callerIdNumberTextview.setText(call.getCallerIdNumber());
                } else {
                    if (call.getCallState() == Call.CallState.CALLING && !isOutboundRingBack) {
                        mBinding.callerIdTextview.setText(String.format("%s%s", "Dialing.. ", call.getCallerIdNumber()));
                    } else {
                        mBinding.callerIdTextview.setText(call.getCallerIdNumber());
                    }
                    mBinding.callerIdNumberTextview.setText("");
                }

                mBinding.callerIdTextview.setVisibility(View.VISIBLE);
                mBinding.callerIdNumberTextview.setVisibility(View.VISIBLE);
                mBinding.callListRecyclerview.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Opening the keypad hides the call list. Closing it restores the single call's caller info,
     * or the list when at least one active call remains.
     */
    private void updateCallUiOnKeypadClicked(boolean isKeypadShow) {
        if (isKeypadShow) {
            XLogger.d("CallFragment::updateCallUiOnKeypadClicked", "isKeypadShow " + isKeypadShow + " call.size " + CallManager.getCallList().size());
            mBinding.callListRecyclerview.setVisibility(View.GONE);
        } else {
            if (hasCurrentlyOneCall()) {
                mBinding.callerIdTextview.setVisibility(View.VISIBLE);
                mBinding.callerIdNumberTextview.setVisibility(View.VISIBLE);
            } else {
                mBinding.callListRecyclerview.setVisibility((CallManager.getActiveCallList().size() == 0) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Bluetooth on shows a blue Bluetooth icon. Off shows the volume icon, tinted blue when the
     * speaker is on, otherwise white or black to match dark mode.
     */
    private void updateBluetoothUi(boolean isBluetoothOn) {
        XLogger.d("CallFragment::updateBluetoothUi", "isBluetoothOn " + isBluetoothOn);
        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (isBluetoothOn) {
                AppUtils.setImageDrawable(mBinding.audioButton, R.drawable.ic_bluetooth_24dp);
                AppUtils.setDrawableColorTint(mBinding.audioButton.getDrawable(), R.color.blue_500);
            } else {
                if(mBinding == null) {
                    XLogger.d("CallFragment::updateBluetoothUi", "audio button is not visible");
                    return;
                }

                AppUtils.setImageDrawable(mBinding.audioButton, R.drawable.ic_volume_up_24dp);
                boolean isSpeakerOn = PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn();
                XLogger.d("CallFragment::updateBluetoothUi", "isSpeakerOn: " + isSpeakerOn);
                if (isSpeakerOn) {
                    AppUtils.setDrawableColorTint(mBinding.audioButton.getDrawable(), R.color.blue_500);
                } else {
                    AppUtils.setDrawableColorTint(mBinding.audioButton.getDrawable(), AppUtils.isDarkMode() ? R.color.white : R.color.black);
                }
            }
        });
    }

    /**
     * The icon is the same for both states; only the tint shows whether the speaker is on.
     */
    private void updateSpeakerUi(boolean isSpeakerOn) {
        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (isSpeakerOn) {
                AppUtils.setImageDrawable(mBinding.audioButton, R.drawable.ic_volume_up_24dp);
                AppUtils.setDrawableColorTint(mBinding.audioButton.getDrawable(), R.color.blue_500);
            } else {
                AppUtils.setImageDrawable(mBinding.audioButton, R.drawable.ic_volume_up_24dp);
                AppUtils.setDrawableColorTint(mBinding.audioButton.getDrawable(), AppUtils.isDarkMode() ? R.color.white : R.color.black);
            }
        });
    }

    /**
     * Blue means muted; otherwise white or black to match dark mode.
     */
    private void updateMuteUi(boolean isMuteOn) {
        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (isMuteOn) {
                AppUtils.setDrawableColorTint(mBinding.muteButton.getDrawable(), R.color.blue_500);
            } else {
                AppUtils.setDrawableColorTint(mBinding.muteButton.getDrawable(),  AppUtils.isDarkMode() ? R.color.white : R.color.black);
            }
        });
    }

    /**
     * Verstat passed shows a green check, failed shows a red error icon, and neither hides the
     * badge.
     */
    private void updateCallIndicatorUi(Call call) {
        if(mBinding == null) {
            XLogger.d("CallFragment::updateCallIndicatorUi", "Binding is NULL!!!");
            return;
        }

        if(call.isVerstatPassed()) {
            mBinding.verifyIcon.setVisibility(View.VISIBLE);
            AppUtils.setImageDrawable(mBinding.verifyIcon, R.drawable.ic_check_circle_24dp);
            AppUtils.setDrawableColorTint(mBinding.verifyIcon.getDrawable(), R.color.green_500);
        } else if(call.isVerstatFailed()) {
            mBinding.verifyIcon.setVisibility(View.VISIBLE);
            AppUtils.setImageDrawable(mBinding.verifyIcon, R.drawable.ic_error_24dp);
            AppUtils.setDrawableColorTint(mBinding.verifyIcon.getDrawable(), R.color.red);
        } else {
            mBinding.verifyIcon.setVisibility(View.GONE);
        }
    }

    // Buttons Action
    private void onCallButtonClicked() {

        // Dialing needs both registration and network. Any failure closes the keypad and shows a
        // toast explaining why: the unregistered message when the network is up, otherwise the
        // no-internet message.
        if (mWebPhonePresenter.isWebPhoneRegistered() && AppUtils.isNetworkAvailable()) {
            if(!CallManager.canMakeOutboundCall()) {
                hideKeyPad();
                if(getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        AppUtils.toastMessage(AppUtils.getString(R.string.ongoing_call_exist));
                    });
                }
                return;
            }

            // An empty field does nothing and keeps the keypad open. While a transfer is pending,
            // the number becomes the blind-transfer target instead of a new call.
            String phoneNumber = mBinding.phoneEdittext.getText().toString();
            if (!phoneNumber.isEmpty()) {
                if (mWebPhonePresenter.isPendingTransfer()) {
                    mWebPhonePresenter.blindTransfer(phoneNumber);
                } else {
                    mWebPhonePresenter.callOut(phoneNumber);
                }

                mBinding.phoneEdittext.setText("");
                hideKeyPad();
            }
        } else {
            hideKeyPad();
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    AppUtils.toastMessage(AppUtils.getString(AppUtils.isNetworkAvailable() ? R.string.xclphone_unregistered : R.string.no_internet_message));
                });
            }
        }
    }

    private void onAnswerCallButtonClicked() {
        // mCurrentCall must be non-null, since it is dereferenced before the ringing check.
        XLogger.d("CallFragment::onAnswerCallButtonClicked", "trying to answer callId " + mCurrentCall.getCallId());

        if (isCurrentCallRinging()) {
            XLogger.d("CallFragment::onAnswerCallButtonClicked", "answer callId " + mCurrentCall.getCallId());
            mWebPhonePresenter.answer(mCurrentCall);
            // If CallManager still holds a queued action after the answer request, that call is
            // redrawn. For a still-ringing call, that swaps the buttons for the connecting label.
            CallManager.CallWrapper callWrapper = CallManager.getCallToAction();

            if(callWrapper != null) {
                onCallStateUpdated(callWrapper.getCall());
            }
        }
    }

    private void onHangUpButtonClicked() {
        XLogger.d("CallFragment::onHangUpButtonClicked", "");
        if(mCurrentCall == null) {
            return;
        }

        // After requesting the hang-up, a queued call action makes the screen redraw that call
        // right away, as in the answer flow.
        mWebPhonePresenter.hangup(mCurrentCall);
        CallManager.CallWrapper callWrapper = CallManager.getCallToAction();

        if(callWrapper != null) {
            onCallStateUpdated(callWrapper.getCall());
        }
    }

    private void onSilenceButtonClicked() {
        XLogger.d("CallFragment::onSilenceButtonClicked", "");

        if(mCurrentCall == null) {
            return;
        }

        RingManager.stopRing(mCurrentCall.getCallId());
    }

    private void onHoldButtonClicked() {
        XLogger.d("CallFragment::onHoldButtonClicked", "");

        if(mCurrentCall == null) {
            return;
        }

        // Only the request is made here; the held layout is drawn when the presenter's call-state
        // callback reports HOLD.
        mWebPhonePresenter.hold(mCurrentCall);
    }

    private void onResumeButtonClicked() {
        XLogger.d("CallFragment::onResumeButtonClicked", "callId " + (mCurrentCall != null ? mCurrentCall.getCallId() : "null"));

        // Held and both pending states can be resumed. The microphone is unmuted before resuming,
        // so the call does not come back silently muted.
        if (mCurrentCall != null && (mCurrentCall.getCallState() == Call.CallState.HOLD
                || mCurrentCall.getCallState() == Call.CallState.PENDING_TRANSFER
                || mCurrentCall.getCallState() == Call.CallState.PENDING_JOIN)) {
            PhoneAudioManager.getInstance().muteMicrophone(false);
            updateMuteUi(false);
            mWebPhonePresenter.resume(mCurrentCall);
        }
    }

    private void onKeyPadButtonClicked() {
        XLogger.d("CallFragment::onKeyPadButtonClicked", "");
        // getActivity() must be non-null because it is used without a check. The handler toggles:
        // showing clears the field and opens the soft keyboard, hiding closes the keyboard and
        // restores the call area.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (!mIsShowKeyPad) {
            updateCallUiOnKeypadClicked(true);
            mBinding.phoneEdittext.setText("");
            mBinding.phoneEdittext.setVisibility(View.VISIBLE);
            mBinding.callButton.setVisibility(View.VISIBLE);
            mBinding.voicemailButton.setVisibility(View.VISIBLE);
            mBinding.phoneEdittext.showKeyboard();
            mIsShowKeyPad = true;
        } else {
            imm.hideSoftInputFromWindow(mBinding.phoneEdittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mIsShowKeyPad = false;
            mBinding.phoneEdittext.setText("");
            mBinding.phoneEdittext.setVisibility(View.GONE);
            mBinding.callButton.setVisibility(View.GONE);
            mBinding.voicemailButton.setVisibility(View.GONE);
            updateCallUiOnKeypadClicked(false);
        }
    }

    private void onVoicemailButtonClicked() {
        // Puts fixed digits in the field and reuses the dial path. So it needs registration, and
        // it becomes a blind transfer when one is pending.
        mBinding.phoneEdittext.setText("00");
        onCallButtonClicked();
    }

    private void onSpeakerButtonClick() {
        XLogger.d("CallFragment::onSpeakerButtonClick", "");
        boolean isSpeakerOn = PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn();

        XLogger.d("CallFragment::onSpeakerButtonClick", "isSpeakerOn " + isSpeakerOn);

        // turning the speaker on, so stop bluetooth SCO first if it is connected
        if(!isSpeakerOn && PhoneBluetoothManager.getInstance().isBluetoothScoConnected()) {
            PhoneBluetoothManager.getInstance().disconnectBluetoothHeadsetConnection();
            updateBluetoothUi(false);
        }

        PhoneAudioManager.getInstance().turnSpeakerModeOn(!isSpeakerOn);

        XLogger.d("CallFragment::onSpeakerButtonClick", "isSpeakerOn " + isSpeakerOn);
        AppUtils.toastMessage("Speaker is "+(!isSpeakerOn ? "ON" : "OFF"));
        updateSpeakerUi(!isSpeakerOn);
    }

    private void onMuteButtonClick() {
        XLogger.d("CallFragment::onMuteButtonClick", "");
        boolean isMuteOn = PhoneAudioManager.getInstance().isMicrophoneMute();

        // Muting is always allowed, but unmuting needs RECORD_AUDIO. Without it, an indefinite
        // snackbar offers the app settings and the mute state is unchanged.
        if (!AppUtils.isPermissionGranted(Manifest.permission.RECORD_AUDIO) && isMuteOn) {
            // unmuting needs the record audio permission
            Snackbar.make(mBinding.getRoot(), AppUtils.getString(R.string.record_audio_permission_message), Snackbar.LENGTH_INDEFINITE)
                    .setAction(AppUtils.getString(R.string.enable), view -> {
                        AppUtils.showAppSettings();
                    })
                    .show();
            return;
        }

        PhoneAudioManager.getInstance().muteMicrophone(!isMuteOn);
        // The toast describes the microphone, not the mute: muting reports "Microphone is OFF".
        AppUtils.toastMessage("Microphone is "+(!isMuteOn ? "OFF" : "ON"));
        updateMuteUi(!isMuteOn);
    }

    private void onBluetoothButtonClick() {
        XLogger.d("CallFragment::onBluetoothButtonClick", "");

        // Checks run in order and stop at the first failure: BLUETOOTH_CONNECT on Android 12 and
        // later, adapter enabled, headset connected. Only then is SCO started, if not already
        // connected. A granted permission re-enters this method from the result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!AppUtils.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
                XLogger.d("CallFragment::onBluetoothButtonClick", "Requesting BLUETOOTH_CONNECT Permission for Android S and greater.");
                mActivityResultLauncher.launch(new String[] { Manifest.permission.BLUETOOTH_CONNECT });
                return;
            }
        }

        if(!PhoneBluetoothManager.getInstance().isBluetoothEnabled()) {
            Snackbar.make(mBinding.getRoot(), AppUtils.getString(R.string.bluetooth_connection_message), Snackbar.LENGTH_LONG)
                    .setAction(AppUtils.getString(R.string.settings), view -> {
                        AppUtils.showBluetoothSettings();
                    })
                    .show();
            return;
        }

        if (!PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected()) {
            Snackbar.make(mBinding.getRoot(), AppUtils.getString(R.string.bluetooth_headset_connection_message), Snackbar.LENGTH_LONG)
                    .setAction(AppUtils.getString(R.string.settings), view -> {
                        AppUtils.showBluetoothSettings();
                    })
                    .show();
            return;
        }

        if(!PhoneBluetoothManager.getInstance().isBluetoothScoConnected()) {
            connectBluetoothDevice();
        }
    }

    private void connectBluetoothDevice() {
        XLogger.d("CallFragment::connectBluetoothDevice", "isScoOn? " + PhoneBluetoothManager.getInstance().isBluetoothScoConnected());
        // Turns the speaker off before starting the headset connection. The Bluetooth icon is
        // updated later by onStateChanged, when SCO reports START.
        if(!PhoneBluetoothManager.getInstance().isBluetoothScoConnected()) {
            if (PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn()) {
                PhoneAudioManager.getInstance().turnSpeakerModeOn(false);
            }

            AppUtils.toastMessage(AppUtils.getString(R.string.bluetooth_headset_connecting_message));
            PhoneBluetoothManager.getInstance().startBluetoothHeadsetConnection();
            updateSpeakerUi(false);
        }
    }

    private void disconnectBluetoothDevice() {
        XLogger.d("CallFragment::disconnectBluetoothDevice", "");
        if (PhoneBluetoothManager.getInstance().isBluetoothScoConnected()) {
            AppUtils.toastMessage(AppUtils.getString(R.string.bluetooth_headset_disconnecting_message));
            PhoneBluetoothManager.getInstance().disconnectBluetoothHeadsetConnection();
        }
    }

    /**
     * The sheet is given this fragment as listener and the current call. Its choices come back
     * through onBlindTransferClicked, onAssistedTransferClicked and onCompleteTransferClicked.
     */
    private void onMoreButtonClicked() {
        XLogger.d("CallFragment::onMoreButtonClicked", "");
        hideKeyPad();

        ActiveCallActionsBottomFragment fragment = new ActiveCallActionsBottomFragment();
        fragment.setListener(this);
        fragment.setCall(mCurrentCall);
        fragment.show(getParentFragmentManager(), "ActiveCallActionsBottomFragment");
    }

    /**
     * The sheet's choices come back through onHeadsetAudioButtonClicked,
     * onSpeakerAudioButtonClicked and onBluetoothAudioButtonClicked.
     */
    private void onAudioButtonClick() {
        XLogger.d("CallFragment::onAudioButtonClick", "");
        hideKeyPad();

        CallAudioModeFragment fragment = new CallAudioModeFragment();
        fragment.setListener(this);
        fragment.show(getParentFragmentManager(), "CallAudioModeFragment");
    }

    private void hideKeyPad() {
        XLogger.d("CallFragment::hideKeypad", "");
        // Closing reuses the toggle, so this only works while mIsShowKeyPad is accurate.
        if (mIsShowKeyPad) {
            onKeyPadButtonClicked();
        }
    }

    private void showMessage(String message, boolean turnOn) {
        XLogger.d("CallFragment::showMessage", "message: "+message+ " show: "+turnOn);

        if(mBinding != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // An empty message always hides the text view. A non-empty one is shown only when
                // turnOn is true, and is otherwise set but left invisible.
                if (!message.isEmpty()) {
                    mBinding.messageTextview.setText(message);
                    mBinding.messageTextview.setVisibility(turnOn ? View.VISIBLE : View.INVISIBLE);
                } else {
                    mBinding.messageTextview.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private boolean isCurrentCallRinging() {
        if (mCurrentCall != null && mCurrentCall.getCallState() == Call.CallState.RINGING) {
            return true;
        }
        return false;
    }

    private boolean hasCurrentlyOneCall() {
        // Counts every call the presenter holds, so both zero calls and two or more return false.
        List<Call> callList = mWebPhonePresenter.getCalls();
        if (callList.size() == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void onBlindTransferClicked() {
        XLogger.d("CallFragment::onBlindTransferClicked", "");
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mCurrentCall != null) {
                    // When the presenter accepts the transfer, the keypad opens to collect the
                    // target number. The call button then sees the pending transfer and sends a
                    // blind transfer instead of dialing.
                    if (mWebPhonePresenter.startTransfer(mCurrentCall)) {
                        XLogger.d("CallFragment::onBlindTransferClicked", "start blind transfer");
                        if (!mIsShowKeyPad) {
                            onKeyPadButtonClicked();
                        }
                    } else {
                        // A refused transfer means a join or blind transfer is already pending;
                        // the toast names whichever applies, checking join first.
                        XLogger.d("CallFragment::onBlindTransferClicked", "there's already call being blind or join transferred");

                        if(mWebPhonePresenter.isPendingJoin()) {
                            AppUtils.toastMessage(AppUtils.getString(R.string.pending_join_call_exists_message));
                        } else if(mWebPhonePresenter.isPendingTransfer()) {
                            AppUtils.toastMessage(AppUtils.getString(R.string.pending_transfer_call_exists_message));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAssistedTransferClicked() {
        XLogger.d("CallFragment::onAssistedTransferClicked", "");

        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mCurrentCall != null) {
                    // Like blind transfer, the keypad opens for the second leg.
                    // onCompleteTransferClicked later finishes the transfer for mCurrentCall.
                    if (mWebPhonePresenter.startAssistedTransfer(mCurrentCall)) {
                        XLogger.d("CallFragment::onAssistedTransferClicked", "start assisted transfer");

                        if (!mIsShowKeyPad) {
                            onKeyPadButtonClicked();
                        }
                    } else {
                        XLogger.d("CallFragment::onAssistedTransferClicked", "there's already call being assisted transferred");
                        AppUtils.toastMessage("There's already pending call to be transferred.");

                    }
                }
            });
        }
    }

    @Override
    public void onCompleteTransferClicked() {
        XLogger.d("CallFragment::onCompleteTransferClicked", "");

        if(getActivity() != null) {
            if (mCurrentCall != null) {
                mWebPhonePresenter.assistedTransfer(mCurrentCall);
            }
        }
    }

    @Override
    public void onHeadsetAudioButtonClicked() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                XLogger.d("CallFragment::onHeadsetAudioButtonClicked", "onHeadsetAudioButtonClicked");

                boolean isSpeakerOn = PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn();
                // SCO is torn down first, then the speaker is turned off, leaving the earpiece or
                // wired headset route.
                if (PhoneBluetoothManager.getInstance().isBluetoothScoConnected()) {
                    PhoneBluetoothManager.getInstance().disconnectBluetoothHeadsetConnection();
                    updateBluetoothUi(false);
                    XLogger.d("CallFragment::onHeadsetAudioButtonClicked", "onHeadsetAudioButtonClicked turnSpeakerMode off");
                }

                PhoneAudioManager.getInstance().turnSpeakerModeOn(false);
                updateSpeakerUi(false);
            });

        }

    }

    @Override
    public void onSpeakerAudioButtonClicked() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                boolean isSpeakerOn = PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn();
                // Does nothing when the speaker is already on. Otherwise SCO is dropped before the
                // speaker is enabled.
                if (!isSpeakerOn) {
                    if (PhoneBluetoothManager.getInstance().isBluetoothScoConnected()) {
                        PhoneBluetoothManager.getInstance().disconnectBluetoothHeadsetConnection();
                        updateBluetoothUi(false);
                    }
                    PhoneAudioManager.getInstance().turnSpeakerModeOn(true);
                    updateSpeakerUi(true);
                }
            });
        }
    }

    @Override
    public void onBluetoothAudioButtonClicked() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Runs the same checked Bluetooth flow as a direct tap, including the permission
                // request.
                onBluetoothButtonClick();
            });
        }
    }

    private void handleCallAction() {
        XLogger.d("CallFragment::handleCallAction", "");

        // A queued action is carried out only while its call is still ringing. ANSWER answers it,
        // and any other action hangs it up; calls in other states are left alone.
        CallManager.CallWrapper callWrapper = CallManager.getCallToAction();
        if(callWrapper != null) {
            Call call = callWrapper.getCall();
            CallManager.CallAction callAction = callWrapper.getCallAction();
            if(call != null) {
                if (call.getCallState() == Call.CallState.RINGING) {
                    if (callAction == CallManager.CallAction.ANSWER) {
                        XLogger.d("CallFragment::handleCallAction", "we have a call need to answer!!!!!!!!!!!!!!!!!!!!!!: " + call.getCallId());
                        mWebPhonePresenter.answer(call);
                    } else {
                        XLogger.d("CallFragment::handleCallAction", "we have a call need to hangup!!!!!!!!!!!!!!!!!!!!!!!: " + call.getCallId());
                        mWebPhonePresenter.hangup(call);
                    }
                }
            }
        } else {
            XLogger.d("CallFragment::handleCallAction", "There is no unhandled call action.");
        }
    }

    // login on and off
    @Override
    public void onLoginSuccess() {
        XLogger.d("CallFragment::onLoginSuccess", "no action needed");
    }

    @Override
    public void onLoginFailed(String message) {
        XLogger.d("CallFragment::onLoginFailed", message);

        if(getActivity() == null || mBinding == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            List<Call> calls = CallManager.getActiveCallList();

            if(message != null) {
                // A failure to start the web phone is ignored here, because reconnection is shown
                // through the registration callbacks. With exactly one active call, an
                // unauthorized failure shows a toast; several calls are only logged.
                if(message.equals(AppUtils.getString(R.string.webphone_start_failed))) {
                    XLogger.d("CallFragment::onLoginFailed", "we lost webphone connection while on call.");
                    return;
                } else {
                    if(calls.size() == 1) {
                        XLogger.d("CallFragment::onLoginFailed", "try hangup call");

                        if(message.equals(AppUtils.getString(R.string.unauthorized_message))) {
                            AppUtils.toastMessage(AppUtils.getString(R.string.call_with_unauthorized_credentials));
                        }
                    } else {
                        XLogger.d("CallFragment::onLoginFailed", "what to do if multiple call???");
                    }
                }
            }
        });

    }

    public void closeWebPhoneForegroundService() {
        ServiceState webPhoneRegistrationServiceState = ServiceStateManager.find("WebPhoneRegistrationForegroundService");
        ServiceState webPhoneServiceState = ServiceStateManager.find("WebPhoneForegroundService");

        // Stops the web-phone service only when all four hold: the registration service is known
        // and not running, no active calls remain, and the web-phone service is known and running.
        // A null state for either service leaves it running.
        if (webPhoneRegistrationServiceState != null && !webPhoneRegistrationServiceState.isRunning() && CallManager.getActiveCallList().isEmpty() && (webPhoneServiceState != null && webPhoneServiceState.isRunning())) {
            XLogger.d("CallFragment::closeWebPhoneForegroundService", "closing webphone service cause unauthroizid");
            WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_STOP_SERVICE", 0L);
        }
    }

    @Override
    public void onSensorChanged(PhoneSensorManager.SensorState state) {
        XLogger.d("CallFragment::onSensorChanged", "sensor changed!");

        // Face-down stops the ringtone on every ringing call. Other sensor states do nothing.
        if(state == PhoneSensorManager.SensorState.FACE_DOWN) {
            List<Call> activeCalls = CallManager.getActiveCallList();

            for(Call call: activeCalls) {
                if(call.getCallState() == Call.CallState.RINGING) {
                    RingManager.stopRing(call.getCallId());
                }
            }
        }
    }
}
