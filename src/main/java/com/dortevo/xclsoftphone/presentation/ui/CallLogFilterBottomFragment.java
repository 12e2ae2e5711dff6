/*
 * Bottom sheet with five call-log filter buttons. Each button maps to one
 * CallLogViewModel.CallTypeFilter value, which is passed to the listener given through
 * setOnFilterButtonClickListener, and then the sheet closes.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.databinding.FragmentCallLogFilterBottomBinding;
import com.dortevo.xclsoftphone.presentation.viewmodel.CallLogViewModel;
import com.dortevo.xclsoftphone.util.XLogger;

public class CallLogFilterBottomFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    private FragmentCallLogFilterBottomBinding mBinding;
    private OnFilterButtonClickListener mListener;
    /**
     * Log entries from this sheet appear under this tag, which differs from the class name.
     */
    private static final String TAG = "CallFilterBottomFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = FragmentCallLogFilterBottomBinding.inflate(inflater, container, false);
        ConstraintLayout layout = mBinding.getRoot();

        // All five buttons share this fragment's onClick, which picks the filter by view id.
        mBinding.allCallsButton.setOnClickListener(this);
        mBinding.missedCallsButton.setOnClickListener(this);
        mBinding.incomingCallsButton.setOnClickListener(this);
        mBinding.outgoingCallsButton.setOnClickListener(this);
        mBinding.sipCallsButton.setOnClickListener(this);

        return layout;
    }

    /**
     * Must be called before any tap, because onClick calls the listener without a null check. A
     * sheet recreated by the framework starts again with no listener.
     */
    public void setOnFilterButtonClickListener(OnFilterButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Mapping by id: all calls to ALL, missed to MISSED_CALL, incoming to INCOMING_CALL,
        // outgoing to OUTGOING_CALL, and SIP to SIP_CALL.
        if (view.getId() == R.id.all_calls_button) {
            mListener.onFilterButtonClicked(CallLogViewModel.CallTypeFilter.ALL);
        } else if (view.getId() == R.id.missed_calls_button) {
            mListener.onFilterButtonClicked(CallLogViewModel.CallTypeFilter.MISSED_CALL);
        } else if (view.getId() == R.id.incoming_calls_button) {
            mListener.onFilterButtonClicked(CallLogViewModel.CallTypeFilter.INCOMING_CALL);
        } else if (view.getId() == R.id.outgoing_calls_button) {
            mListener.onFilterButtonClicked(CallLogViewModel.CallTypeFilter.OUTGOING_CALL);
        } else if (view.getId() == R.id.sip_calls_button) {
            mListener.onFilterButtonClicked(CallLogViewModel.CallTypeFilter.SIP_CALL);
        }

        // Closes after every click, even one that matched no filter.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only logs the teardown; no state is cleared here.
        XLogger.d(TAG + "::onDestroy", "");
    }

    public interface OnFilterButtonClickListener {
        void onFilterButtonClicked(CallLogViewModel.CallTypeFilter filter);
    }
}
