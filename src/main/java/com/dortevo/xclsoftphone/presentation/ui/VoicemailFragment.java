/*
 * Shows the user's voicemails in a list, plays a locally stored voicemail file with a single
 * MediaPlayer, and lets the user save, delete, transcribe or export each item through the system
 * document picker. Adapter clicks are forwarded to a VoicemailPresenter, which is built with this
 * fragment as its view, and the view callbacks post their UI work to the main thread. The player,
 * the id of the voicemail being played and a self-rescheduling Runnable on a main-thread Handler
 * together drive the adapter's progress display. Leaving the screen by the toolbar, by back press
 * or because a call starts ringing releases the player, stops polling, deletes cached audio files
 * and navigates up.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.Call;
import com.dortevo.VoicemailResponse;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.VoicemailContract;
import com.dortevo.xclsoftphone.databinding.FragmentVoicemailBinding;
import com.dortevo.xclsoftphone.presentation.presenter.VoicemailPresenter;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.presentation.ui.adapter.VoicemailViewAdapter;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Utils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * {@link Fragment} for voicemail display and actions.
 */
public class VoicemailFragment extends Fragment implements VoicemailContract.View, WebPhoneControllerInterface.OnCallStateUpdatedListener, VoicemailViewAdapter.VoicemailItemClickListener {

    private static final String TAG = "VoicemailFragment";

    private FragmentVoicemailBinding mBinding;
    private VoicemailPresenter mPresenter;
    private WebPhonePresenter mWebPhonePresenter;

    private MediaPlayer mMediaPlayer;
    private VoicemailViewAdapter mAdapter;

    /**
     * Id of the voicemail whose file was loaded into the player, compared against
     * String.valueOf(voicemail.getId()); empty means nothing has been played. resetMediaPlayer
     * leaves it unchanged, and only onVoicemailStopPlay clears it.
     */
    private String mVoicemailIdPlaying = "";
    private ActivityResultLauncher<Intent> mActivityResultLauncher;
    /**
     * Carries the chosen voicemail across the picker round trip, because the result callback
     * receives only the destination Uri and not the id.
     */
    private String mSelectedVoicemailId = "";
    /**
     * Bound to the main looper so the polling Runnable runs on the UI thread, the same thread that
     * creates and releases the player.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls the player once per second and pushes the position to the adapter. It stops itself
     * only when a player exists and has stopped playing. Otherwise it runs until one of the
     * teardown paths calls removeCallbacks.
     */
    private Runnable mUpdateSeekbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null) {
                int current = mMediaPlayer.getCurrentPosition();
                int duration = mMediaPlayer.getDuration();
                if (mMediaPlayer.isPlaying() && current < duration) {
                    current = mMediaPlayer.getCurrentPosition();
                }
                if (mVoicemailIdPlaying != null && !mVoicemailIdPlaying.isEmpty()) {
                    // The flag true tells the adapter the item is still playing at this position.
                    mAdapter.updatePlayStateUi(mVoicemailIdPlaying, current, true);
                }
                // Once playback has stopped, stop polling.
                if (!mMediaPlayer.isPlaying()) {
                    XLogger.d(TAG + "::mUpdateSeekbarRunnable", "media player is not playing anymore! return!!!!!!!!!!!");
                    // A final update with false lets the adapter show the stopped state at the
                    // last known position.
                    mAdapter.updatePlayStateUi(mVoicemailIdPlaying, current, false);
                    mMainHandler.removeCallbacks(this);
                    return;
                }
            }
            // A one-second interval means a 30 s voicemail gets about 30 progress updates.
            mMainHandler.postDelayed(this, 1000);
        }
    };


    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager attaches the returned root view
        // itself.
        mBinding = FragmentVoicemailBinding.inflate(inflater, container, false);
        // set up presenter
        mPresenter = new VoicemailPresenter(this);
        mWebPhonePresenter = new WebPhonePresenter();
        // set up recyclerview
        mAdapter = new VoicemailViewAdapter();
        mAdapter.registerListener(this);
        // activity for result launcher.
        mActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        XLogger.d(TAG + "::registerForActivityResult", "RESULT_OK!");
                        Intent data = result.getData();
                        // after picking the destination, copy the voicemail file into it.
                        Uri downloadFileUri = data.getData();
                        File voicemailFile = findVoicemail(mSelectedVoicemailId);
                        // Only a failed copy shows the generic error. If the local file has
                        // vanished, nothing is shown.
                        if (voicemailFile != null && !copyFile(voicemailFile, downloadFileUri)) {
                            showMessage(AppUtils.getString(R.string.something_went_wrong));
                        }
                    }
                });
        // A vertical linear list; the adapter fills it when didLoadVoicemails delivers data.
        mBinding.voicemailRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        mBinding.voicemailRecyclerview.setAdapter(mAdapter);

        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XLogger.d(TAG + "::onViewCreated", "onViewCreated VoicemailFragment;");

        // The teardown order is: release the player so it no longer holds a cached file, delete
        // the cached audio, cancel polling, then leave.
        mBinding.voicemailToolbar.setNavigationOnClickListener(v -> {
            resetMediaPlayer();
            cleanVoicemails();
            mMainHandler.removeCallbacks(mUpdateSeekbarRunnable);
            AppNavigator.navigateUp();
        });
        getActivity();
    }

    public void onResume() {
        super.onResume();
        // Registers here, and unregisterListeners runs in onDestroy, so call-state updates can
        // still arrive while the screen is paused.
        registerListeners();
        // Reloads on every resume, so the list reflects saves and deletes made elsewhere.
        mPresenter.loadVoicemails();

        if (getActivity() != null) {
            XLogger.d(TAG + "::onViewCreated", "register on backpressed");
            // Back press runs the same teardown as the toolbar navigation button. Tied to the
            // view's lifecycle, so it is off while the screen is stopped and gone with the view.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    XLogger.d(TAG + "::onViewCreated", "onViewCreated HandleOnBackPressed called!!!!!!!!!");
                    resetMediaPlayer();
                    cleanVoicemails();
                    mMainHandler.removeCallbacks(mUpdateSeekbarRunnable);
                    AppNavigator.navigateUp();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing releases the player, so playback never continues behind another screen.
        // mVoicemailIdPlaying is kept, but isVoicemailPlaying is false once the player is null.
        resetMediaPlayer();
        mMainHandler.removeCallbacks(mUpdateSeekbarRunnable);
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterListeners();
        resetMediaPlayer();
        mMainHandler.removeCallbacks(mUpdateSeekbarRunnable);
    }

    @Override
    public void didLoadVoicemails(List<VoicemailResponse.Voicemail> voicemailList, boolean sttEnabled) {
        // The result may arrive after the fragment is detached, so it is dropped when there is no
        // activity.
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // An empty list, or a missing adapter, shows the "no voicemail" text instead of
                // the list.
                if (!voicemailList.isEmpty() && mAdapter != null) {
                    mBinding.noVoicemailMessageTextview.setVisibility(View.GONE);
                    mBinding.voicemailRecyclerview.setVisibility(View.VISIBLE);
                    // The transcription flag is set before the items so that rows are bound with
                    // it already known.
                    mAdapter.setTranscriptionSupported(sttEnabled);
                    mAdapter.updateVoicemails(voicemailList);
                } else {
                    mBinding.voicemailRecyclerview.setVisibility(View.GONE);
                    mBinding.noVoicemailMessageTextview.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void showVoicemailMessage(String savedVoicemailMax, final String unsavedVoicemailMax, final String deletedVoicemailMax) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // The three limit strings are shown joined by single spaces in one text view.
                mBinding.voicemailMessageTextview.setText(savedVoicemailMax + " " + unsavedVoicemailMax + " " + deletedVoicemailMax);
            });
        }
    }

    @Override
    public void onTranscribeReceived(String voicemailId, String transcribe) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                XLogger.d(TAG + "::onTranscribeEnd", "transcribe message: " + voicemailId);
                mAdapter.setTranscriptionMessage(voicemailId, transcribe);
            });
        }
    }

    @Override
    public void playVoicemail(String vmId) {
        XLogger.d(TAG + "::playVoicemail", "voicemailId: " + vmId);
        if (getActivity() != null) {
            // Runs on the UI thread, and prepare() is synchronous, so the file is opened before
            // start(). The previous player is released first so only one is ever alive. If no
            // local file matches the id, nothing plays.
            requireActivity().runOnUiThread(() -> {
                try {
                    resetMediaPlayer();
                    File file = findVoicemail(vmId);
                    if (file != null) {
                        XLogger.d(TAG + "::playVoicemail", "found file " + vmId);
                        // The id is set before the player starts so the first poll of the Runnable
                        // already reports against it.
                        mVoicemailIdPlaying = vmId;
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setDataSource(file.getPath());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                        XLogger.d(TAG + "::playVoicemail", "length: " + Utils.getFormattedDuration(mMediaPlayer.getDuration()));

                        if (mAdapter != null) {
                            // getDuration is in milliseconds; the adapter receives the same unit
                            // that seekTo later takes.
                            mAdapter.updateDuration(vmId, mMediaPlayer.getDuration());
                        }
                        mMainHandler.post(mUpdateSeekbarRunnable);
                    }
                } catch (IOException e) {
                    XLogger.d(TAG + "::playVoicemail", "error: " + e.getMessage());
                }
            });
        }

    }

    @Override
    public void downloadVoicemail(String voicemailId) {
        XLogger.d(TAG + "::downloadVoicemail", "downloading vmId: " + voicemailId);
        // Export is only offered when the voicemail file already exists locally. Its name, per
        // findVoicemail, becomes the suggested document title.
        File voicemailFile = findVoicemail(voicemailId);
        if (voicemailFile != null) {
            String fileName = voicemailFile.getName();
            showPicker(voicemailId, fileName);
        }
    }

    private void showPicker(String vmId, String fileName) {
        // ACTION_CREATE_DOCUMENT lets the user pick where a new audio document is created. The
        // result comes back in the launcher registered in onCreateView.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        if (getActivity() != null) {
            mSelectedVoicemailId = vmId;
            mActivityResultLauncher.launch(intent);
        }
    }

    private boolean copyFile(File sourceFile, Uri destinationUri) {
        XLogger.d(TAG + "::copyFile", "try copy file");
        if (sourceFile == null || sourceFile.exists()) {
            if (getActivity() != null) {
                // Try-with-resources closes both streams on success and on every failure path.
                try (OutputStream outputStream = requireActivity().getContentResolver().openOutputStream(destinationUri);
                     FileInputStream fileInputStream = new FileInputStream(sourceFile)) {
                    // Copies in 1 KB chunks. For example, a 2500-byte file is written as 1024,
                    // 1024 and 452 bytes.
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of file, which ends the loop.
                    while ((length = fileInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    return true;
                } catch (FileNotFoundException e) {
                    XLogger.d(TAG + "::copyFile", "file error: " + e.getMessage());
                    return false;
                } catch (IOException e) {
                    XLogger.d(TAG + "::copyFile", "io error: " + e.getMessage());
                    return false;
                } catch (Exception e) {
                    XLogger.d(TAG + "::copyFile", "error: " + e.getMessage());
                    return false;
                }
            }
            return true;
        }
        XLogger.d(TAG + "::copyFile", "sourceFile does not exist: " + sourceFile.getPath());
        return false;
    }


    @Override
    public void showMessage(String message) {
        XLogger.d(TAG + "::showMessage", "message: " + message);
        // Empty messages are ignored, so callers can pass an empty string to show nothing.
        if (!message.isEmpty()) {
            if (getActivity() != null) {
                requireActivity().runOnUiThread(() -> {
                    // The dialog title is fixed to "Error"; only the body text varies.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle("Error")
                            .setIcon(R.drawable.ic_error_24dp)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                            });
                    builder.show();
                });
            }
        }
    }

    @Override
    public void onCallStateUpdated(Call callInfo) {
        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // Only the RINGING state ends the screen, so an incoming call takes the user back
                // to the main screen. Every other state is ignored.
                if (callInfo != null && callInfo.getCallState() == Call.CallState.RINGING) {
                    XLogger.d(TAG + "::onCallStateUpdated", "voicemail to main fragment");
                    resetMediaPlayer();
                    cleanVoicemails();
                    mMainHandler.removeCallbacks(mUpdateSeekbarRunnable);
                    AppNavigator.navigateUp();
                }
            });
        }
    }

    private void registerListeners() {
        if (mWebPhonePresenter != null) {
            mWebPhonePresenter.addCallStateListener(1, this);
        }
    }

    private void unregisterListeners() {
        if (mWebPhonePresenter != null) {
            mWebPhonePresenter.removeCallStateListener(this);
        }
    }

    /**
     * stop() is only called while playing. reset() and release() then free the native player, and
     * nulling the field makes every later null check see no player. It always returns true; no
     * caller uses the value.
     */
    private boolean resetMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        return true;
    }

    /**
     * Finds the file the download saved for this id (vm-<id>.wav) in the app files directory.
     * Returns null when it is missing or the directory cannot be listed.
     */
    private File findVoicemail(String vmId) {
        XLogger.d(TAG + "::findVoicemail", "find voicemailId: " + vmId);
        File parentDirectory = AppUtils.getFilesDirectory();

        File targetFile = null;
        // listFiles returns null if the directory cannot be read, which leaves targetFile null.
        File[] files = parentDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                // The expected name is rebuilt for each file. An exact match is required, so other
                // extensions are not found.
                if (file.getName().equals(Utils.generateFileName("vm", vmId, "wav"))) {
                    targetFile = file;
                }
            }
        }
        return targetFile;
    }

    // Voicemail item click listeners.
    @Override
    public void onVoicemailPlay(VoicemailResponse.Voicemail voicemail) {
        XLogger.d(TAG + "::onVoicemailPlay", "on voicemail play " + voicemail.getDisplayName()
                + " " + voicemail.getFromWho()
                + " " + voicemail.getId()
                + " " + voicemail.getDuration());

        // A tap on the item that is already playing is ignored. A different or stopped item is
        // passed to the presenter.
        if (mMediaPlayer != null && (mVoicemailIdPlaying.equals(String.valueOf(voicemail.getId())) && mMediaPlayer.isPlaying())) {
            XLogger.d(TAG + "::onVoicemailPlay", "vm " + voicemail.getId() + " is currently playing.");
            return;
        }

        if (mPresenter != null) {
            mPresenter.playVoicemail(String.valueOf(voicemail.getId()));
        }
    }

    @Override
    public void onVoicemailDelete(VoicemailResponse.Voicemail voicemail) {
        XLogger.d(TAG + "::onVoicemailDelete", "try delete vm: " + voicemail.getId());
        // Playback is only stopped when it is this voicemail that is playing; another item keeps
        // playing.
        if (isVoicemailPlaying(voicemail)) {
            resetMediaPlayer();
        }
        if (mPresenter != null) {
            mPresenter.deleteVoicemail(String.valueOf(voicemail.getId()));
        }
    }

    @Override
    public boolean isVoicemailPlaying(VoicemailResponse.Voicemail voicemail) {
        // All three conditions must hold, so a released player or a different id gives false.
        return mMediaPlayer != null
                && mMediaPlayer.isPlaying()
                && mVoicemailIdPlaying.equals(String.valueOf(voicemail.getId()));
    }

    @Override
    public void onVoicemailStopPlay(VoicemailResponse.Voicemail voicemail) {
        resetMediaPlayer();
        // Clearing the id stops the polling Runnable and isVoicemailPlaying from matching this
        // item again.
        mVoicemailIdPlaying = "";
    }

    @Override
    public void onVoicemailDownload(VoicemailResponse.Voicemail voicemail) {
        XLogger.d(TAG + "::onVoicemailDownload", "try download vm: " + voicemail.getId());
        if (isVoicemailPlaying(voicemail)) {
            XLogger.d(TAG + "::onVoicemailDownload", "stop media when doing download!!!!!!!!!!");
            resetMediaPlayer();
        }
        if (mPresenter != null) {
            mPresenter.downloadVoicemail(String.valueOf(voicemail.getId()));
        }
    }

    @Override
    public void onVoicemailSave(VoicemailResponse.Voicemail voicemail) {
        XLogger.d(TAG + "::onVoicemailSave", "save voicemailId: " + voicemail.getId());
        if (isVoicemailPlaying(voicemail)) {
            resetMediaPlayer();
        }
        if (mPresenter != null) {
            mPresenter.saveVoicemail(String.valueOf(voicemail.getId()));
        }
    }

    @Override
    public void resetExpandable(VoicemailResponse.Voicemail voicemail) {
        if (mAdapter != null) {
            mAdapter.resetExpandables(voicemail);
        }
    }

    @Override
    public void onVoicemailProgressChanged(int progress) {
        if (mMediaPlayer != null) {
            XLogger.d(TAG + "::onVoicemailProgressChanged", "progress: " + progress + " time: " + Utils.getFormattedDuration(progress));
            // Dragging the seekbar of a stopped but still existing player restarts playback and
            // polling before the seek. With no player, the drag does nothing.
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                mMainHandler.post(mUpdateSeekbarRunnable);
            }
            // progress is in milliseconds. For example, 15000 seeks to the 15-second mark.
            mMediaPlayer.seekTo(progress);
        }

    }

    @Override
    public void onVoicemailTranscribe(VoicemailResponse.Voicemail voicemail) {
        if (mPresenter != null) {
            mPresenter.transcribeVoicemail(String.valueOf(voicemail.getId()));
        }
    }

    /**
     * Deletes every file in the app files directory whose name contains ".mp3" or ".wav" anywhere,
     * not only at the end. A failed delete is logged and the loop continues.
     */
    private void cleanVoicemails() {
        XLogger.d(TAG + "::cleanVoicemails", "clean all vm data");
        File parentDirectory = AppUtils.getFilesDirectory();
        File[] files = parentDirectory.listFiles();
        if (files != null) {
            for (File fileItem : files) {
                String filePath = fileItem.getAbsolutePath();
                if (fileItem.getName().contains(".mp3") || fileItem.getName().contains(".wav")) {
                    if (fileItem.delete()) {
                        XLogger.d(TAG + "::cleanVoicemails", "file: " + filePath + " is successfully deleted.");
                    } else {
                        XLogger.d(TAG + "::cleanVoicemails", "file: " + filePath + " failed to delete!");
                    }
                }
            }
        }
    }
}
