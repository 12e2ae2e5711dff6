/*
 * Bottom sheet with headset, speaker and Bluetooth buttons; a tap passes the choice to the
 * listener given through setListener, and then the sheet closes.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.databinding.FragmentCallAudioModeBinding;

public class CallAudioModeFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    public final static String TAG = "CallAudioModeFragment";
    private FragmentCallAudioModeBinding mBinding;
    private OnCallModeAudioClickListener mListener;

    /**
     * Must be called before the user can tap a button, because onClick calls the listener without
     * checking for null.
     */
    public void setListener(OnCallModeAudioClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBinding = FragmentCallAudioModeBinding.inflate(inflater, container, false);

        // All three buttons share this fragment's onClick, which picks the route by view id.
        mBinding.headsetButton.setOnClickListener(this);
        mBinding.speakerButton.setOnClickListener(this);
        mBinding.bluetoothButton.setOnClickListener(this);

        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {
        // Ids are checked in order, so exactly one route is reported for a matching button, and
        // none for any other view.
        if (view.getId() == R.id.headset_button) {
            mListener.onHeadsetAudioButtonClicked();
        } else if (view.getId() == R.id.speaker_button) {
            mListener.onSpeakerAudioButtonClicked();
        } else if (view.getId() == R.id.bluetooth_button) {
            mListener.onBluetoothAudioButtonClicked();
        }

        // Closes on every click, including clicks that matched no id.
        dismiss();
    }

    private void onUiUpdate() {

    }

    public interface OnCallModeAudioClickListener {
        void onHeadsetAudioButtonClicked();
        void onSpeakerAudioButtonClicked();
        void onBluetoothAudioButtonClicked();
    }
}
