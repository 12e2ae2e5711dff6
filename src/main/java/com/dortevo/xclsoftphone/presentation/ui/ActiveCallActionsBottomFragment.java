/*
 * Bottom sheet that offers blind, assisted and complete transfer for the call given through
 * setCall. Each tap is passed to the listener given through setListener, and then the sheet
 * closes. On every resume it asks CallManager for a pending join and a pending transfer, and uses
 * them to decide which buttons are visible. Both setters must be called before the sheet is shown:
 * onClick calls the listener without a null check, and the visibility rules run only when a call
 * has been set.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.databinding.FragmentActiveCallActionsBottomBinding;

public class ActiveCallActionsBottomFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    private static final String TAG = "ActiveCallActionsBottomFragment";
    private FragmentActiveCallActionsBottomBinding mBinding;
    private OnCallActionClickListener mListener;
    private Call mActiveCall;
    private boolean mIsAssistedTransferCall = false;

    public void setListener(OnCallActionClickListener listener) {
        mListener = listener;
    }

    /**
     * The call is stored as given and is read only in onUiUpdate, to compare its id with the
     * pending join.
     */
    public void setCall(Call call) {
        mActiveCall = call;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG + "::onCreateView", "");
        mBinding = FragmentActiveCallActionsBottomBinding.inflate(inflater, container, false);

        mBinding.blindTransferButton.setOnClickListener(this);
        mBinding.assistedTransferButton.setOnClickListener(this);
        mBinding.completeTransferButton.setOnClickListener(this);

        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is recomputed each time the sheet resumes, so it follows the current join and
        // transfer state in CallManager.
        onUiUpdate();
    }


    @Override
    public void onClick(View view) {
        // Ids are compared in order and at most one listener method fires; a click on any other
        // view still closes the sheet.
        if (view.getId() == R.id.blind_transfer_button) {
            mListener.onBlindTransferClicked();
        } else if (view.getId() == R.id.assisted_transfer_button) {
            mListener.onAssistedTransferClicked();
        } else if (view.getId() == R.id.complete_transfer_button) {
            mListener.onCompleteTransferClicked();
        }

        dismiss();
    }

    private void onUiUpdate() {
        Call callInJoin = CallManager.findPendingJoin();
        Call pendingTransferCall = CallManager.findPendingTransfer();

        // With no call set, every button keeps the visibility given in its layout.
        if (mActiveCall != null) {
            // Blind and assisted transfer stay available only while nothing is in progress; a
            // pending join or a pending transfer hides both.
            if (callInJoin == null && pendingTransferCall == null) {
                mBinding.blindTransferButton.setVisibility(View.VISIBLE);
                mBinding.assistedTransferButton.setVisibility(View.VISIBLE);
            } else {
                mBinding.blindTransferButton.setVisibility(View.GONE);
                mBinding.assistedTransferButton.setVisibility(View.GONE);
            }

            // Example: with a join pending on call 5, the sheet opened for call 7 shows complete
            // transfer, while the sheet for call 5 hides it.
            if (callInJoin != null) {
                if (callInJoin.getCallId() == mActiveCall.getCallId()) {
                    // complete transfer button is only available for call other than callInJoin
                    mBinding.completeTransferButton.setVisibility(View.GONE);
                } else {
                    mBinding.completeTransferButton.setVisibility(View.VISIBLE);
                }
            } else {
                mBinding.completeTransferButton.setVisibility(View.GONE);
            }
        }

        if (callInJoin != null) {
            Log.e(TAG + "::onUiUpdate", "Pending Join is available");
        }

        if (pendingTransferCall != null) {
            Log.e(TAG + "::onUiUpdate", "pending transfer is available");
        }
    }

    public interface OnCallActionClickListener {
        void onBlindTransferClicked();
        void onAssistedTransferClicked();
        void onCompleteTransferClicked();
    }
}
