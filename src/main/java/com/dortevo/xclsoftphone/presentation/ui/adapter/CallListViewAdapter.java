/*
 * Shows the presenter's current calls in a list, one row per call, with a state label, caller
 * text, a verification icon and a popup menu of actions. The adapter reads the call list from the
 * presenter when it is built and again on every notifyCallStateChanged, then redraws all rows;
 * setActiveCall records which call is active and goes through the same refresh. Each bind pushes
 * one call's data into a CallItemViewHolder, whose setCallState stores the state that later
 * decides which menu items appear. Menu choices leave through CallListItemClickListener with the
 * row's call id, and the listener is handed to each holder on bind, so setting a new one reaches
 * rows only at their next bind.
 */
package com.dortevo.xclsoftphone.presentation.ui.adapter;

import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.List;

public class CallListViewAdapter extends RecyclerView.Adapter<CallListViewAdapter.CallItemViewHolder> {
    private static final String TAG = "CallListViewAdapter";

    /**
     * Replaced with a fresh read from the presenter on each notifyCallStateChanged; getItemCount
     * and onBindViewHolder both read this reference.
     */
    private List<Call> mCalls;
    /**
     * Matched against rows by call id, not by reference; while null, no row is drawn as active.
     */
    private Call mActiveCall;
    private final WebPhonePresenter mWebPhonePresenter;
    private CallListItemClickListener mListener;

    public CallListViewAdapter(final WebPhonePresenter webPhonePresenter) {
        mWebPhonePresenter = webPhonePresenter;
        mCalls = mWebPhonePresenter.getCalls();
    }

    public void setCallListItemClickListener(CallListItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public CallItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.call_item, parent, false);
        return new CallItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallListViewAdapter.CallItemViewHolder holder, int position) {
        Call call = mCalls.get(position);
        // State is applied before setCallActiveState, which then overrides the more-button
        // visibility chosen per state: active rows always hide it and inactive rows always show
        // it.
        holder.setCallState(call.getCallState());
        // With no caller name the number moves up into the name line and the number line is
        // hidden. For example, name "" and number "100" shows "100" once, with the second line
        // gone.
        if(call.getCallerIdName() == null || call.getCallerIdName().isEmpty()) {
            holder.setCallerName(call.getCallerIdNumber());
            holder.setCallerNumber("");
        } else {
            holder.setCallerName(call.getCallerIdName());
            holder.setCallerNumber(call.getCallerIdNumber());
        }

        holder.setCallActiveState(isCallActive(call));
        holder.setCallId(call.getCallId());
        holder.setVerified(call);

        // Swap is offered only when exactly two calls are listed; with one or three calls a held
        // row offers resume instead.
        holder.setShowSwapButton(getItemCount() == 2);
        holder.setListener(mListener);
    }

    @Override
    public int getItemCount() {
        return mCalls.size();
    }

    /**
     * Comparing ids lets a different Call object for the same call still count as active.
     */
    private boolean isCallActive(final Call call) {
        return ((mActiveCall != null) && (mActiveCall.getCallId() == call.getCallId()));
    }

    /**
     * The passed call is used only for logging; the whole list is re-read and every row is
     * redrawn.
     */
    public void notifyCallStateChanged(final Call call) {
        XLogger.d(TAG + "::notifyCallStateChanged", "callId " + call.getCallId());
        mCalls = mWebPhonePresenter.getCalls();
        notifyDataSetChanged();
    }

    /**
     * Routes through notifyCallStateChanged so the bold and dimmed styling of every row is
     * refreshed, not just this call's row.
     */
    public void setActiveCall(final Call call) {
        XLogger.d(TAG + "::setActiveCall", "callId " + call.getCallId());
        mActiveCall = call;
        notifyCallStateChanged(call);
    }

    /**
     * Each callback receives the call id of the row whose menu item was picked.
     */
    public interface CallListItemClickListener {
        void onCallItemAnswerButtonClicked(final long callId);
        void onCallItemSwapButtonClicked(final long callId);
        void onCallItemSilenceButtonClicked(final long callId);
        void onCallItemResumeButtonClicked(final long callId);
    }

    public class CallItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            PopupMenu.OnMenuItemClickListener {
        private final ConstraintLayout mRootLayout;
        private final TextView mCallState;
        private final TextView mCallerName;
        private final TextView mCallerNumber;

        private final ImageButton mMoreButton;
        private final ImageView mVerifyIcon;

        /**
         * Last state given to setCallState; updateMenuItems reads it when the menu opens, so it
         * must be set by a bind before the menu can be shown.
         */
        private Call.CallState mCallCallState;
        private TextView mAnswerTextView;

        private ImageButton mAnswerButton;

        private TextView mHangupTextView;

        private ImageButton mHangupButton;

        private TextView mSwapTextView;

        private ImageButton mSwapButton;

        private TextView mResumeTextView;

        private ImageButton mResumeButton;

        private long mCallId;

        private CallListItemClickListener mListener;

        /**
         * Copied from the adapter on every bind, true only when the list holds exactly two calls.
         */
        private boolean showSwapButton;

        public CallItemViewHolder(final View itemView) {
            super(itemView);
            mRootLayout = itemView.findViewById(R.id.call_item_layout);
            mCallState = itemView.findViewById(R.id.call_item_call_state_textview);
            mCallerName = itemView.findViewById(R.id.call_item_caller_display_textview);
            mCallerNumber = itemView.findViewById(R.id.call_item_caller_number_display_textview);
            mMoreButton = itemView.findViewById(R.id.call_item_more_button);
            mVerifyIcon = itemView.findViewById(R.id.verify_icon);

            mMoreButton.setOnClickListener(this);
        }

        public void setListener(final CallListItemClickListener listener) {
            mListener = listener;
        }

        public void setCallId(final long callId) {
            mCallId = callId;
        }

        public void setShowSwapButton(final boolean show) {
            showSwapButton = show;
        }

        /**
         * Picks the label text and restyles the row through updateUiActionButtons. TERMINATED and
         * unknown states change only the text, so the text color from the holder's previous
         * binding stays in place.
         */
        public void setCallState(final Call.CallState callState) {
            String callStateText = "";
            mCallCallState = callState;
            switch (callState) {
                case CALLING:
                case RING_BACK:
                    callStateText = AppUtils.getString(R.string.call_list_current_state_call_dialing);
                    updateUiActionButtons(Call.CallState.RING_BACK);
                    break;
                case RINGING:
                    callStateText = AppUtils.getString(R.string.call_list_current_state_incoming_call);
                    updateUiActionButtons(Call.CallState.RINGING);
                    break;
                case CONNECTED:
                    callStateText = AppUtils.getString(R.string.call_list_current_state_active_call);
                    updateUiActionButtons(Call.CallState.CONNECTED);
                    break;
                case HOLD:
                case PENDING_JOIN:
                case PENDING_TRANSFER:
                    callStateText = AppUtils.getString(R.string.call_list_current_state_call_on_hold);
                    updateUiActionButtons(callState);
                    break;
                case TERMINATED:
                    callStateText = AppUtils.getString(R.string.call_list_current_state_terminated);
                    break;
                default:
                    callStateText = AppUtils.getString(R.string.call_list_current_state_none);
                    break;
            }
            XLogger.d(TAG + "::setCallState", "mCallState " + callStateText);
            mCallState.setText(callStateText);
        }

        public void setCallerName(final String callerName) {
            mCallerName.setText(callerName);
        }

        public void setCallerNumber(final String callerNumber) {
            // GONE rather than INVISIBLE, so an empty number takes no space in the row.
            if(callerNumber == null || callerNumber.isEmpty()) {
                mCallerNumber.setText("");
                mCallerNumber.setVisibility(View.GONE);
            } else {
                mCallerNumber.setText(callerNumber);
                mCallerNumber.setVisibility(View.VISIBLE);
            }
        }

        public void setVerified(final Call call) {
            // The passed check comes first, so if both flags were set the green check would be
            // shown.
            if(call.isVerstatPassed()){
                mVerifyIcon.setVisibility(View.VISIBLE);
                AppUtils.setImageDrawable(mVerifyIcon, R.drawable.ic_check_circle_24dp);
                AppUtils.setDrawableColorTint(mVerifyIcon.getDrawable(), R.color.green_500);
            } else if (call.isVerstatFailed()) {
                mVerifyIcon.setVisibility(View.VISIBLE);
                AppUtils.setImageDrawable(mVerifyIcon, R.drawable.ic_error_24dp);
                AppUtils.setDrawableColorTint(mVerifyIcon.getDrawable(), R.color.red);
            } else {
                mVerifyIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the state text color and the more-button visibility for each state; TERMINATED and
         * others leave both as they were.
         */
        private void updateUiActionButtons(final Call.CallState callState) {
            switch (callState) {
                case HOLD:
                case PENDING_JOIN:
                case PENDING_TRANSFER:
                   mMoreButton.setVisibility(View.VISIBLE);
                   // Held states use the plain text color that contrasts with the current theme.
                   int textColor = AppUtils.isDarkMode() ? R.color.white : R.color.black;
                   AppUtils.setTextViewTextColor(mCallState, textColor);
                    break;
                case RINGING:
                    mMoreButton.setVisibility(View.VISIBLE);
                    AppUtils.setTextViewTextColor(mCallState, R.color.dark_yellow);
                    break;
                case CALLING:
                case RING_BACK:
                    mMoreButton.setVisibility(View.GONE);
                    AppUtils.setTextViewTextColor(mCallState, R.color.blue_500);
                    break;
                case CONNECTED:
                    mMoreButton.setVisibility(View.GONE);
                    AppUtils.setTextViewTextColor(mCallState, R.color.green_500);
                    break;
                case TERMINATED:
                default:
                    break;
            }
        }

        /**
         * Active rows are bold and fully opaque; other rows get the default typeface and are
         * dimmed to 70 percent opacity.
         */
        public void setCallActiveState(final boolean isActiveCall) {
            if(isActiveCall) {
                mCallState.setTypeface(mCallState.getTypeface(), Typeface.BOLD);
                mCallerName.setTypeface(mCallerName.getTypeface(), Typeface.BOLD);
                mMoreButton.setVisibility(View.GONE);
                mRootLayout.setAlpha(1.0f);
            } else {
                // Passing null restores the default typeface, which drops the bold applied when
                // the row was active.
                mCallState.setTypeface(null);
                mCallerName.setTypeface(null);
                mMoreButton.setVisibility(View.VISIBLE);
                mRootLayout.setAlpha(0.7f);
            }
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.call_item_more_button) {
                showMenu(v);
            }
        }

        private void showMenu(View v) {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            // Inflate the menu from xml
            popup.inflate(R.menu.menu_call_item_action);
            // Setup menu item selection
            popup.setOnMenuItemClickListener(this);

            updateMenuItems(popup);

            // Show the menu
            popup.show();
        }

        /**
         * Chooses visible items from the stored state and the current call situation. For example,
         * with two calls, one held and no outbound call, the held row shows swap and hides resume;
         * with an outbound call present both are hidden. CONNECTED hides every item, and the hold
         * item is hidden in every handled state.
         */
        private void updateMenuItems(final PopupMenu popup) {
            Menu menu = popup.getMenu();
            switch (mCallCallState) {
                case RINGING: {
                    // Answering is not offered while there is an outbound call
                    menu.findItem(R.id.menu_item_answer).setVisible(!CallManager.hasOutboundCall());
                    menu.findItem(R.id.menu_item_silence).setVisible(true);
                    menu.findItem(R.id.menu_item_hold).setVisible(false);
                    menu.findItem(R.id.menu_item_swap).setVisible(false);
                    menu.findItem(R.id.menu_item_resume).setVisible(false);
                }
                break;
                case CONNECTED: {
                    menu.findItem(R.id.menu_item_answer).setVisible(false);
                    menu.findItem(R.id.menu_item_silence).setVisible(false);
                    menu.findItem(R.id.menu_item_hold).setVisible(false);
                    menu.findItem(R.id.menu_item_swap).setVisible(false);
                    menu.findItem(R.id.menu_item_resume).setVisible(false);
                }
                break;
                case HOLD:
                case PENDING_JOIN:
                case PENDING_TRANSFER: {
                    menu.findItem(R.id.menu_item_answer).setVisible(false);
                    menu.findItem(R.id.menu_item_silence).setVisible(false);
                    menu.findItem(R.id.menu_item_hold).setVisible(false);
                    // Swap and resume exclude each other through showSwapButton, and both need
                    // there to be no outbound call.
                    menu.findItem(R.id.menu_item_swap).setVisible(showSwapButton && !CallManager.hasOutboundCall());
                    menu.findItem(R.id.menu_item_resume).setVisible(!showSwapButton && !CallManager.hasOutboundCall());
                }
                break;
                case CALLING:
                case RING_BACK: {
                    menu.findItem(R.id.menu_item_answer).setVisible(false);
                    menu.findItem(R.id.menu_item_silence).setVisible(false);
                    menu.findItem(R.id.menu_item_hold).setVisible(false);
                    menu.findItem(R.id.menu_item_swap).setVisible(true);
                    menu.findItem(R.id.menu_item_resume).setVisible(false);
                }
                break;
                case TERMINATED:
                default:
                    break;
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every handled item forwards this row's call id; true is returned for all ids,
            // including unsupported ones, so the click always counts as handled.
            switch (item.getItemId()) {
                case R.id.menu_item_answer: {
                    mListener.onCallItemAnswerButtonClicked(mCallId);
                }
                break;
                case R.id.menu_item_resume: {
                    mListener.onCallItemResumeButtonClicked(mCallId);
                }
                break;
                case R.id.menu_item_silence: {
                    mListener.onCallItemSilenceButtonClicked(mCallId);
                }
                break;
                case R.id.menu_item_swap: {
                    mListener.onCallItemSwapButtonClicked(mCallId);
                }
                break;
                default:
                    Log.e(TAG + "::onMenuItemClick", "getItemId " + item.getItemId() + " not supported");
                    break;
            }

            return true;
        }
    }

}
