/*
 * Lists call log entries as rows that expand on tap to show call and info buttons. updateCallLogs
 * copies the given entries into the adapter's own list and redraws everything. Each bind fills the
 * row's text, sets expansion from the entry's visibility flag and gives the holder the listener
 * and its position. Tapping the top of a row flips that flag on the CallLogView itself and redraws
 * only that row; the call and info buttons hand the number or contact URI to
 * CallLogItemClickListener.
 */
package com.dortevo.xclsoftphone.presentation.ui.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.CallLog;
import com.dortevo.xclsoftphone.data.CallLogView;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

public class CallLogViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = "CallLogViewAdapter";
    /**
     * Owned by the adapter: it is cleared and refilled, never swapped for the caller's list.
     */
    private List<CallLogView> mCallLogViewList;
    private CallLogItemClickListener mListener;

    public CallLogViewAdapter() {
        mCallLogViewList = new ArrayList<>();
    }

    /**
     * An empty list clears every row.
     */
    public void updateCallLogs(final List<CallLogView> callLogs) {
        mCallLogViewList.clear();
        mCallLogViewList.addAll(callLogs);
        this.notifyDataSetChanged();
    }

    public void setListener(CallLogItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.call_log_item, parent, false);
        return new CallLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CallLogView callLogView = mCallLogViewList.get(position);
        CallLogViewHolder viewHolder = (CallLogViewHolder) holder;
        viewHolder.setCallLogData(callLogView);
        // Expansion comes from the entry, not the holder, so a recycled holder shows the right
        // state for whichever entry it is bound to.
        viewHolder.expandLayout(callLogView.isVisible());
        viewHolder.setListener(mListener);
        // Kept for onClick, which redraws the row at this position after a toggle.
        viewHolder.setPosition(position);
    }

    @Override
    public int getItemCount() {
        return mCallLogViewList.size();
    }

    private class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView mNameTextView;
        private TextView mDateTextView;
        private TextView mNumberTextView;
        private TextView mDurationTextView;
        private ImageButton mCallTypeIcon;
        private ImageButton mCallButton;
        private ImageButton mCallInfoButton;

        private ConstraintLayout mExpandableLayout;
        private ConstraintLayout mTopLayout;
        private CallLogView mCallLogView;
        private CallLogItemClickListener mListener;
        private int mPosition;

        public CallLogViewHolder(View itemView) {
            super(itemView);
            mNameTextView = itemView.findViewById(R.id.name_textview);
            mDateTextView = itemView.findViewById(R.id.date_textview);
            mNumberTextView = itemView.findViewById(R.id.number_textview);
            mDurationTextView = itemView.findViewById(R.id.duration_textview);
            mCallTypeIcon = itemView.findViewById(R.id.call_type_icon);
            mCallButton = itemView.findViewById(R.id.call_log_call_button);
            mCallInfoButton = itemView.findViewById(R.id.call_log_info_button);
            mExpandableLayout = itemView.findViewById(R.id.expandable_layout);
            mTopLayout = itemView.findViewById(R.id.call_log_top);

            mTopLayout.setOnClickListener(this);
            mCallButton.setOnClickListener(this);
            mCallInfoButton.setOnClickListener(this);
        }

        /**
         * Builds the second line as the call type text, a space and the duration. A missed call
         * blanks the duration, leaving the type text and a trailing space. Voicemail sets only the
         * text, so the icon keeps whatever the holder last showed.
         */
        public void setCallLogData(final CallLogView callLogView) {
            mCallLogView = callLogView;
            String duration = callLogView.getFormattedDuration();
            CallLog callLog = callLogView.getCallLog();
            String callType = "";
            if(callLog.isOutboundCall()) {
                callType = AppUtils.getString(R.string.outbound_call);
                AppUtils.setImageDrawable(mCallTypeIcon, R.drawable.ic_call_made_24dp);
            } else if (callLog.isInboundCall()) {
                callType = AppUtils.getString(R.string.inbound_call);
                AppUtils.setImageDrawable(mCallTypeIcon, R.drawable.ic_call_received_24dp);
            } else if (callLog.isMissedCall()) {
                callType = AppUtils.getString(R.string.missed_call);
                AppUtils.setImageDrawable(mCallTypeIcon, R.drawable.ic_call_missed_24dp);
                duration = "";
            } else if (callLog.isVoiceMail()) {
                callType = AppUtils.getString(R.string.voice_mail);
            }
            String name = callLogView.getName();
            String number = callLogView.getNumber();
            mNameTextView.setText(name);
            // When the name is the number itself, the number line is blanked so it is not shown
            // twice.
            if(name.equals(number)) {
                mNumberTextView.setText("");
            } else {
                mNumberTextView.setText(number);
            }
            mDateTextView.setText(callLogView.getFormattedDate());
            mDurationTextView.setText(String.format("%s %s", callType, duration));
            // The info button appears only when the entry has a contact URI, which onClick passes
            // to the listener.
            if(callLog.getContactUri() == null) {
                // Hide the info button
                mCallInfoButton.setVisibility(View.GONE);
            } else {
                mCallInfoButton.setVisibility(View.VISIBLE);
            }
        }

        public void expandLayout(final boolean expand) {
            // Change visibility
            mExpandableLayout.setVisibility(expand? View.VISIBLE : View.GONE);
        }

        public void setName(final String name) {
            mNameTextView.setText(name);
        }

        public void setDate(final String date) {
            mDateTextView.setText(date);
        }

        public void setNumber(final String number) {
            mNumberTextView.setText(number);
        }

        public void setDuration(final String duration) {
            mDurationTextView.setText(duration);
        }

        /**
         * Sets only the icon; for a missed call it also replaces the duration text with a fixed
         * English label.
         */
        public void setCallType(final CallLog callLog) {
            if(callLog.isOutboundCall()) {
                AppUtils.setImageDrawable(mCallTypeIcon, R.drawable.ic_call_made_24dp);
            } else if (callLog.isInboundCall()) {
                AppUtils.setImageDrawable(mCallTypeIcon, R.drawable.ic_call_received_24dp);
            } else if (callLog.isMissedCall()) {
                AppUtils.setImageDrawable(mCallTypeIcon, R.drawable.ic_call_missed_24dp);
                mDurationTextView.setText("Missed call");
            }
        }

        public void setPosition(final int position) {
            mPosition = position;
        }

        public void setListener(CallLogItemClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            XLogger.d(TAG + "::onClick", "");
            if(v.getId() == R.id.call_log_call_button) {
                // Notify we need to make a call
                mListener.onCallLogItemCallButtonClicked(mCallLogView.getNumber());
            } else if (v.getId() == R.id.call_log_top) {
                // Toggle the expanded state and redraw this item
                mCallLogView.setVisibility(!mCallLogView.isVisible());
                // The payload form of notifyItemChanged leads back to the full onBindViewHolder,
                // which re-reads the flipped flag and expands or collapses the row.
                notifyItemChanged(mPosition, mCallLogView);
            } else if (v.getId() == R.id.call_log_info_button) {
                mListener.onCallLogItemInfoButtonClicked(mCallLogView.getCallLog().getContactUri());
            }
        }
    }

    /**
     * The info callback receives the contact URI stored on the call log entry.
     */
    public interface CallLogItemClickListener {
        void onCallLogItemCallButtonClicked(final String number);

        void onCallLogItemInfoButtonClicked(Uri contactUri);
    }
}
