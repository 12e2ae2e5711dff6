/*
 * Wraps one VoicemailResponse.Voicemail for a list row and carries the playback state the list
 * needs: maximum duration, current progress, whether it is playing and whether the row is
 * expanded. The transcription text is taken from the voicemail at construction and can later be
 * replaced, while the wrapped voicemail itself is fixed.
 */
package com.dortevo.xclsoftphone.data;

import com.dortevo.VoicemailResponse;

/**
 * A voicemail row with its player and expanded state. The transcription starts as the text sent
 * with the list.
 */
public class VoicemailView {
    private final VoicemailResponse.Voicemail mVoicemail;
    /**
     * Zero until setMaxDuration is called, as progress stays zero until setCurrentProgress; both
     * flags start false.
     */
    private long mMaxDuration;
    private String mTranscriptionText;
    private int mCurrentProgress;
    private boolean mIsPlaying;
    private boolean mIsExpand;

    public VoicemailView(VoicemailResponse.Voicemail voicemail) {
        mVoicemail = voicemail;
        mTranscriptionText = voicemail.getTranscriptText();
    }

    public VoicemailResponse.Voicemail getVoicemail() {
        return mVoicemail;
    }

    public long getMaxDuration() {
        return mMaxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        mMaxDuration = maxDuration;
    }

    public String getTranscriptionText() {
        return mTranscriptionText;
    }

    public void setTranscriptionText(String transcriptionText) {
        mTranscriptionText = transcriptionText;
    }

    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        mCurrentProgress = currentProgress;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setPlaying(boolean playing) {
        mIsPlaying = playing;
    }

    public boolean isExpand() {
        return mIsExpand;
    }

    public void setExpand(boolean expand) {
        mIsExpand = expand;
    }
}
