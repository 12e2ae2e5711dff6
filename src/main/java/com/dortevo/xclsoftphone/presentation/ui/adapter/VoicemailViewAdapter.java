/*
 * Displays voicemails in a RecyclerView. Each row can expand to show save, delete, download,
 * play/stop and transcribe buttons, a seek bar and transcription text. Per-row display state
 * (expanded, playing, progress, max duration, transcription) lives in VoicemailView objects keyed
 * by list index. The host pushes changes in by voicemail id through updateDuration,
 * setTranscriptionMessage and updatePlayStateUi, and each of these rebinds the matching rows.
 * Clicks are handled by the holder, which changes that same VoicemailView and forwards the action
 * to the registered listener. Each holder copies the listener at bind time, so registerListener
 * should be called before rows are bound.
 */
package com.dortevo.xclsoftphone.presentation.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.VoicemailResponse;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.VoicemailView;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Utils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoicemailViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "VoicemailViewAdapter";

    // <vm index, vm>
    private HashMap<Integer, VoicemailView> mVoicemailMap;
    /**
     * Set by registerListener and copied into every holder on bind. While it is null, button and
     * row clicks do nothing, but the seek bar still updates its time label.
     */
    private VoicemailItemClickListener mListener;
    /**
     * Defaults to false. Until setTranscriptionSupported(true) is called, the transcribe button
     * and text stay hidden and setTranscriptionMessage does nothing.
     */
    private boolean mIsTranscriptionSupported = false;

    /**
     * Tracked separately by each holder. Only PLAY lets user drags on the seek bar reach the
     * listener as seek requests.
     */
    public enum VoicemailPlayState {
        PLAY,
        STOP
    }

    public interface VoicemailItemClickListener {
        void onVoicemailPlay(VoicemailResponse.Voicemail voicemail);
        void onVoicemailStopPlay(VoicemailResponse.Voicemail voicemail);
        boolean isVoicemailPlaying( VoicemailResponse.Voicemail voicemail);
        void onVoicemailSave(VoicemailResponse.Voicemail voicemail);
        void onVoicemailDelete(VoicemailResponse.Voicemail voicemail);
        void onVoicemailDownload(VoicemailResponse.Voicemail voicemail);
        void resetExpandable(VoicemailResponse.Voicemail voicemail);
        void onVoicemailProgressChanged(int progress);
        void onVoicemailTranscribe(VoicemailResponse.Voicemail voicemail);
    }

    public VoicemailViewAdapter(){
        mVoicemailMap = new HashMap<>();
    }

    /**
     * Only stores the flag without notifying, so rows already on screen keep their old button
     * visibility until they are next bound.
     */
    public void setTranscriptionSupported(boolean isTranscriptionSupported){
        mIsTranscriptionSupported = isTranscriptionSupported;
    }

    public void registerListener(VoicemailItemClickListener listener){
        mListener = listener;
    }

    /**
     * Rebuilds the map with fresh VoicemailView objects keyed 0..n-1 in list order, so expanded,
     * playing, progress and transcription state from the previous list is dropped. For example,
     * three voicemails become keys 0, 1 and 2, and getItemCount returns 3. A full
     * notifyDataSetChanged is used because every entry is replaced.
     */
    public void updateVoicemails(List<VoicemailResponse.Voicemail> voicemailList){
        int i = 0;
        mVoicemailMap.clear();
        for(VoicemailResponse.Voicemail v : voicemailList){
            mVoicemailMap.put(i++, new VoicemailView(v));
        }
        notifyDataSetChanged();
    }


    // update duration of voicemail audio file
    public void updateDuration(String voicemailId, long durationInMilliseconds) {
        // Scans every entry instead of stopping at the first match, so every row carrying this id
        // gets the new maximum. Each matching row is then rebound, and setMax resizes its seek
        // bar.
        if (mVoicemailMap != null) {
            for (Map.Entry<Integer, VoicemailView> entry : mVoicemailMap.entrySet()) {
                int index = entry.getKey();
                VoicemailView voicemailView = entry.getValue();

                // String.valueOf lets the caller pass the id as text whatever type getId returns.
                // For example, an id of 42 matches voicemailId "42".
                if (voicemailView != null && String.valueOf(voicemailView.getVoicemail().getId()).equals(voicemailId)) {
                    voicemailView.setMaxDuration(durationInMilliseconds);
                    notifyItemChanged(index, voicemailView);
                }
            }
        }
    }

    // update voicemail transcription text
    public void setTranscriptionMessage(String voicemailId, String message) {
        // When transcription is unsupported the message is dropped rather than stored, so
        // rebinding later will not show it.
        if (mVoicemailMap != null && mIsTranscriptionSupported) {
            for (Map.Entry<Integer, VoicemailView> entry : mVoicemailMap.entrySet()) {
                int index = entry.getKey();
                VoicemailView voicemailView = entry.getValue();
                if (voicemailView != null && String.valueOf(voicemailView.getVoicemail().getId()).equals(voicemailId)) {
                    voicemailView.setTranscriptionText(message);
                    notifyItemChanged(index, voicemailView);
                }
            }
        }
    }

    /**
     * Called by the host as playback moves. It stores the position and playing flag, and the
     * rebind moves the seek bar and switches the play/stop icon. Reporting playing=false leaves
     * the progress where it was.
     */
    public void updatePlayStateUi(String voicemailId, long positionInMilliseconds, boolean playing) {
        if (mVoicemailMap != null) {
            for (Map.Entry<Integer, VoicemailView> entry : mVoicemailMap.entrySet()) {
                int index = entry.getKey();
                VoicemailView voicemailView = entry.getValue();
                if (voicemailView != null && String.valueOf(voicemailView.getVoicemail().getId()).equals(voicemailId)) {
                    // Narrowed to int because SeekBar progress is an int.
                    voicemailView.setCurrentProgress((int) positionInMilliseconds);
                    voicemailView.setPlaying(playing);
                    notifyItemChanged(index, voicemailView);
                }
            }
        }
    }

    // collapse and stop every expanded voicemail other than the given one
    public void resetExpandables(VoicemailResponse.Voicemail  vm){
        // vm must be non-null whenever a non-null entry exists, because its id is read before
        // isExpand is checked. Only expanded rows other than vm are touched.
        if(mVoicemailMap != null){
            for (Map.Entry<Integer, VoicemailView> entry : mVoicemailMap.entrySet()){
                int index = entry.getKey();
                VoicemailView voicemailView = entry.getValue();
                if(voicemailView != null &&
                        voicemailView.getVoicemail().getId() != vm.getId() && voicemailView.isExpand()){
                    // Collapsing also clears playing and resets progress to 0. The listener
                    // receives a stop call for each collapsed row, so no row is left marked
                    // playing while its controls are hidden.
                    voicemailView.setExpand(false);
                    voicemailView.setPlaying(false);
                    voicemailView.setCurrentProgress(0);
                    if(mListener != null){
                        mListener.onVoicemailStopPlay(voicemailView.getVoicemail());
                    }
                    XLogger.d(TAG + "::resetExpandables", "using map close expand for vm:" + voicemailView.getVoicemail().getId());
                    notifyItemChanged(index, voicemailView);
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicemail_item, parent, false);
        return new VoicemailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Positions match map keys because updateVoicemails numbers entries from 0 without gaps.
        VoicemailView voicemailView = mVoicemailMap.get(position); // can be null
        VoicemailResponse.Voicemail vm = voicemailView.getVoicemail();
        VoicemailViewHolder viewHolder = (VoicemailViewHolder)holder;
        // Holders are recycled across rows, so the VoicemailView and position used later by click
        // handling must be reassigned on every bind.
        viewHolder.setVoicemail(voicemailView);
        viewHolder.setPosition(position);
        viewHolder.setListener(mListener);
        viewHolder.setCallerId(vm.getDisplayName());
        viewHolder.setFromWho(vm.getFromWho());
        viewHolder.expand(voicemailView.isExpand());
        // Expanded rows show the voicemail's own formatted time, while collapsed rows format the
        // raw timestamp through Utils. Both append the duration.
        if(voicemailView.isExpand()){
            viewHolder.setTime(vm.getTimeFormatted()+" " +vm.getDuration());
        }else{
            viewHolder.setTime(Utils.getFormattedDate(String.valueOf(vm.getTimeLong()))+" " +vm.getDuration());
        }
        // The first matching flag picks the icon. An urgent voicemail shows the urgent icon even
        // if it is also new or saved.
        if(vm.isUrgent()){
            viewHolder.setVoicemailAsUrgent();
        }else if(vm.isNew()){
            viewHolder.setVoicemailAsNew();
        } else if(vm.isSaved()){
            viewHolder.setVoicemailAsSaved();
        }else if(vm.isDeleted()){
            viewHolder.setVoicemailAsDeleted();
        }else if(vm.isPlayed()){
            viewHolder.setAsDefault();
        }
        // The max is set before the progress because SeekBar clamps progress to its current max. A
        // recycled holder with a smaller max would otherwise cut off the restored position.
        viewHolder.setMax(voicemailView.getMaxDuration());
        viewHolder.setSeekbarValue(voicemailView.getCurrentProgress());
        // setIsPlaying also writes the flag back into the VoicemailView.
        viewHolder.setIsPlaying(voicemailView.isPlaying());
        viewHolder.setTranscribeSupport(mIsTranscriptionSupported);
        viewHolder.setTranscriptionText(voicemailView.getTranscriptionText(), mIsTranscriptionSupported);
    }

    @Override
    public int getItemCount() {
        return mVoicemailMap.size();
    }

    /**
     * Binds one row and handles its clicks and seek-bar drags. Its state fields are refreshed on
     * every onBindViewHolder call.
     */
    private class VoicemailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Starts as STOP and is changed only by this holder's clicks. It can disagree with
         * VoicemailView.isPlaying after the host reports a stop, which is why the play button
         * resyncs it.
         */
        private VoicemailPlayState mVoicemailPlayState;

        // upper layout, which will always show
        private ConstraintLayout mRootLayout;
        private ImageView mVoicemailStatusImageView;
        private ConstraintLayout mTopLayout;
        private TextView mCallerIdTextView;
        private TextView mFromWhoTextView;
        private TextView mTimeTextView;

        // hidden layout, which will only show when user clicks on voicemail
        private ConstraintLayout mExpandableLayout;
        private ImageButton  mSaveButton;
        private ImageButton  mDeleteButton;
        private ImageButton  mDownloadButton;
        private ImageButton  mPlayStopButton;
        private ImageButton  mTranscriptionButton;
        private TextView mProgressTimeTextView;
        private SeekBar  mSeekbar;
        private TextView  mTranscriptionTextView;

        private VoicemailItemClickListener mListener;
        private int mPosition;
        /**
         * Shares the VoicemailView object held in the adapter's map, so changes made here are seen
         * by the adapter's update methods and by later binds.
         */
        private VoicemailView mVoicemail;

        public VoicemailViewHolder(@NonNull View itemView) {
            super(itemView);
            mRootLayout = itemView.findViewById(R.id.voicemailItemRootLayout);
            mTopLayout = itemView.findViewById(R.id.top_voicemail_layout);
            mExpandableLayout = itemView.findViewById(R.id.voicemail_expandable_layout);
            mCallerIdTextView = itemView.findViewById(R.id.caller_id_textview);
            mFromWhoTextView = itemView.findViewById(R.id.from_who_textview);
            mTimeTextView = itemView.findViewById(R.id.time_textview);
            mVoicemailStatusImageView = itemView.findViewById(R.id.voicemail_status_image_view);
            mSaveButton = mExpandableLayout.findViewById(R.id.vm_save_button);
            mDeleteButton = mExpandableLayout.findViewById(R.id.vm_delete_button);
            mDownloadButton = mExpandableLayout.findViewById(R.id.vm_download_button);
            mPlayStopButton = mExpandableLayout.findViewById(R.id.vm_play_stop_button);
            mTranscriptionButton = mExpandableLayout.findViewById(R.id.vm_transcribe_button);
            mProgressTimeTextView = mExpandableLayout.findViewById(R.id.vm_progress_time_textview);
            mSeekbar = mExpandableLayout.findViewById(R.id.vm_seekbar);
            mTranscriptionTextView = mExpandableLayout.findViewById(R.id.vm_transcribe_text_textview);

            // click events
            mSaveButton.setOnClickListener(this);
            mDeleteButton.setOnClickListener(this);
            mDownloadButton.setOnClickListener(this);
            mPlayStopButton.setOnClickListener(this);
            mTranscriptionButton.setOnClickListener(this);
            itemView.setOnClickListener(this);

            // A fresh holder starts stopped with the seek bar at 0 until the first bind.
            mVoicemailPlayState = VoicemailPlayState.STOP;
            mSeekbar.setProgress(0);

            // register seekbar event, mainly for playing voicemail at specific location
            mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(mListener != null && fromUser){
                        if(mVoicemailPlayState == VoicemailPlayState.PLAY) {
                            mListener.onVoicemailProgressChanged(progress);
                        }
                    }
                    //update progress textview
                    mProgressTimeTextView.setText(Utils.getFormattedDuration(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    XLogger.d(TAG + "::onStartTrackingTouch", "start tracking touch");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    XLogger.d(TAG + "::onStopTrackingTouch", "stop tracking touch");
                }
            });
        }

        public void setPosition(int position){
            mPosition = position;
        }

        public void setVoicemail(VoicemailView voicemailView){
            mVoicemail = voicemailView;
        }

        public void setListener(VoicemailItemClickListener listener){
            mListener = listener;
        }

        public void setCallerId(String callerId){
            mCallerIdTextView.setText(callerId);
        }

        public void setFromWho(String fromWho){
            mFromWhoTextView.setText(fromWho);
        }

        public void setTime(String dateTime){
            mTimeTextView.setText(dateTime);
        }

        public void setMax(long duration){
            // The duration in milliseconds is narrowed to int to fit SeekBar's max.
            mSeekbar.setMax((int)duration);
        }

        public void setDuration(String duration){}

        public void setSeekbarValue(int value){
            mSeekbar.setProgress(value);
        }

        /**
         * Like the urgent, saved and deleted setters, this sets an icon and a status-specific
         * tint, then makes the icon visible.
         */
        public void setVoicemailAsNew(){
            AppUtils.setImageDrawable(mVoicemailStatusImageView, R.drawable.ic_voicemail_24dp);
            AppUtils.setDrawableColorTint(mVoicemailStatusImageView.getDrawable(), R.color.voicemail_new);
            mVoicemailStatusImageView.setVisibility(View.VISIBLE);
        }

        public void setVoicemailAsUrgent(){
            AppUtils.setImageDrawable(mVoicemailStatusImageView, R.drawable.ic_urgent_24dp);
            AppUtils.setDrawableColorTint(mVoicemailStatusImageView.getDrawable(), R.color.voicemail_urgent);
            mVoicemailStatusImageView.setVisibility(View.VISIBLE);
        }

        public void setVoicemailAsSaved(){
            AppUtils.setImageDrawable(mVoicemailStatusImageView, R.drawable.ic_keep_24dp);
            AppUtils.setDrawableColorTint(mVoicemailStatusImageView.getDrawable(), R.color.voicemail_saved);
            mVoicemailStatusImageView.setVisibility(View.VISIBLE);
        }

        public void setVoicemailAsDeleted(){
            AppUtils.setImageDrawable(mVoicemailStatusImageView, R.drawable.ic_delete_forever_24dp);
            AppUtils.setDrawableColorTint(mVoicemailStatusImageView.getDrawable(), R.color.voicemail_deleted);
            mVoicemailStatusImageView.setVisibility(View.VISIBLE);
        }

        /**
         * Uses INVISIBLE rather than GONE so the icon keeps its space and the row layout does not
         * shift. The tint follows dark mode so the icon is ready if shown again.
         */
        public void setAsDefault(){
            AppUtils.setImageDrawable(mVoicemailStatusImageView, R.drawable.ic_voicemail_24dp);
            if(AppUtils.isDarkMode()){
                AppUtils.setDrawableColorTint(mVoicemailStatusImageView.getDrawable(), R.color.white);
            }else{
                AppUtils.setDrawableColorTint(mVoicemailStatusImageView.getDrawable(), R.color.gray);
            }
            mVoicemailStatusImageView.setVisibility(View.INVISIBLE);
        }


        public void expand(boolean setExpand){
            // GONE removes the collapsed section's space, so a collapsed row shrinks to its top
            // part.
            mExpandableLayout.setVisibility((setExpand)?View.VISIBLE:View.GONE);
        }

        public void setIsPlaying(boolean isPlaying){
            // The flag is written to the shared VoicemailView before the icon changes, so a later
            // bind shows the same state. The tint is reapplied because each setImageDrawable call
            // swaps in a new drawable.
            mVoicemail.setPlaying(isPlaying);
            if(!isPlaying){
                AppUtils.setImageDrawable(mPlayStopButton, R.drawable.ic_play_arrow_white_24dp);
            }else{
                AppUtils.setImageDrawable(mPlayStopButton, R.drawable.ic_stop_media_24dp);
            }
            if(AppUtils.isDarkMode()){
                AppUtils.setDrawableColorTint(mPlayStopButton.getDrawable(), R.color.white);
            }else{
                AppUtils.setDrawableColorTint(mPlayStopButton.getDrawable(), R.color.black);
            }
        }

        public void setTranscribeSupport(boolean isSupported) {
            // The button is removed from layout, not just hidden, when transcription is
            // unsupported.
            mTranscriptionButton.setVisibility((isSupported) ? View.VISIBLE: View.GONE);
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // A root click needs a listener. resetExpandable is called before toggling so the
            // listener acts while this row still has its old expanded state.
            if(mListener != null && viewId == R.id.voicemailItemRootLayout){
                mListener.resetExpandable(mVoicemail.getVoicemail());
                mVoicemail.setExpand(!mVoicemail.isExpand());
                if(!mVoicemail.isExpand()){
                    mVoicemailPlayState = VoicemailPlayState.STOP;
                    mVoicemail.setPlaying(false);
                    mVoicemail.setCurrentProgress(0);
                    if(mListener != null){
                        mListener.onVoicemailStopPlay(mVoicemail.getVoicemail());
                    }
                }
                // Rebinds at the position stored during the last bind, which redraws the expanded
                // section and the play icon from the updated VoicemailView.
                notifyItemChanged(mPosition, mVoicemail);
            }else if(viewId == R.id.vm_save_button){
                if(mListener != null){
                    mListener.onVoicemailSave(mVoicemail.getVoicemail());
                }
            }else if(viewId == R.id.vm_delete_button){
                if(mListener != null){
                    mListener.onVoicemailDelete(mVoicemail.getVoicemail());
                }
            }else if(viewId == R.id.vm_download_button){
                if(mListener != null){
                    mListener.onVoicemailDownload(mVoicemail.getVoicemail());
                }
            }else if(viewId == R.id.vm_play_stop_button){
                if(mListener != null) {

                    // force update if necessary
                    if(!mVoicemail.isPlaying()){
                        mVoicemailPlayState = VoicemailPlayState.STOP;
                    }

                    if(mVoicemailPlayState == VoicemailPlayState.STOP){
                        mVoicemailPlayState = VoicemailPlayState.PLAY;
                        // The play branch does not change the icon here. The stop icon appears
                        // only when a later bind sees isPlaying true.
                        mListener.onVoicemailPlay(mVoicemail.getVoicemail());
                    }else{ // PLAY
                        mVoicemailPlayState = VoicemailPlayState.STOP;
                        // Stopping switches the icon at once, without waiting for the host to
                        // report.
                        setIsPlaying(false);
                        mListener.onVoicemailStopPlay(mVoicemail.getVoicemail());
                    }
                }
            }else if(viewId == R.id.vm_transcribe_button) {
                if(mListener != null){
                    mListener.onVoicemailTranscribe(mVoicemail.getVoicemail());
                }
            }
        }

        public void setTranscriptionText(String transcriptionText, boolean isTranscriptionEnabled) {
            // Null or empty text is always hidden. Non-empty text is shown only when transcription
            // is enabled, so both conditions must hold for the text to appear.
            if (transcriptionText == null || transcriptionText.isEmpty())
                mTranscriptionTextView.setVisibility(View.GONE);
            else {
                mTranscriptionTextView.setText(transcriptionText);
                mTranscriptionTextView.setVisibility(
                        (isTranscriptionEnabled) ? View.VISIBLE: View.GONE);
            }
        }
    }
}
