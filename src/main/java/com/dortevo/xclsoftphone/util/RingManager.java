/*
 * Drives call sounds from static state shared by every caller: per-call Ringtone objects, per-call
 * MediaPlayer ringers, a single ringback player, a repeating call-waiting tone, a repeating
 * reconnect beep and one audio focus request. Inbound and outbound ringing go through playSound.
 * It either starts a MediaPlayer stored under the call id or, when more than one call is active,
 * starts the call-waiting tone tagged with that call id. stopRing undoes this and may switch a
 * waiting call back to a normal ring, using the context that init must have supplied. Both tone
 * loops repost themselves on main-looper handlers until their flags are cleared.
 */
package com.dortevo.xclsoftphone.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays ringtones, ringback, call waiting beeps and reconnect beeps, and manages audio focus.
 */
public class RingManager {
    private static final String TAG = "RingManager";
    /**
     * Delay after which the timer in playSound stops a ringer that is still playing.
     */
    private static final long MEDIA_PLAYER_STOP_DELAY_MS = 30 * 1000L; // 30 sec
    /**
     * Id of the call that owns the call-waiting tone. 0 means none, and the tone loop stops
     * reposting once it is 0.
     */
    private static long soundTimerCallId;

    /**
     * Context given to init; only trySwitchSound uses it, when it restarts a ring.
     */
    private static Context sContext;
    /**
     * Ringtones keyed by call id. findOrCreateRing fills this map and stop empties it.
     */
    static Map<Long, Ringtone> ringtones = new HashMap<Long, Ringtone>();
    /**
     * Ringers created by getMediaPlayer, keyed by call id. stopRing releases one entry, and
     * shouldClearMediaPlayers releases all of them once no call is active.
     */
    static Map<Long, MediaPlayer> mediaPlayers = new HashMap<Long, MediaPlayer>();
    /**
     * The single ringback player used by the context-only playOutbound and by stopOutbound, kept
     * apart from the per-call map.
     */
    static MediaPlayer sMediaPlayer = new MediaPlayer();
    private static ToneGenerator sToneGenerator;

    private static AudioFocusRequest sAudioRequest;
    /**
     * Cleared on a granted or delayed grant and on AUDIOFOCUS_GAIN. Set on request failure, on
     * permanent loss and by cancelAudioFocus; transient losses leave it unchanged.
     */
    private static boolean isAudioFocusLoss = true; // at start -> no focus.
    //beep sounds
    private static final long CALL_WAITING_TONE_DELAY_MS = 6000L;
    private static final int CALL_WAITING_TONE_VOLUME = 70;
    /**
     * Keeps a second startBeepSound from posting a second runnable chain, which would double the
     * beep rate.
     */
    private static boolean isToneStarted = false;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run releases the previous generator before creating a new one, so at most one
     * call-waiting ToneGenerator exists at a time. The runnable reposts itself every 6 s while
     * soundTimerCallId is non-zero.
     */
    private static final Runnable sCallWaitingToneRunnable = new Runnable() {
        @Override
        public void run() {
            XLogger.d(TAG + "::run", "running call waiting..");

            boolean isSomethingRinging = soundTimerCallId != 0L;

            if (isSomethingRinging) {
                if (sToneGenerator != null) {
                    sToneGenerator.stopTone();
                    sToneGenerator.release();
                }
                sToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, CALL_WAITING_TONE_VOLUME);
                sToneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
                sMainHandler.postDelayed(this, CALL_WAITING_TONE_DELAY_MS);
            }
        }
    };

    //reconnect sound
    private static final long CALL_RECONNECT_WAITING_DELAY_MS = 1000L; // 1 seconds
    private static final int CALL_RECONNECT_WAITING_TONE_VOLUME = 100;
    private static boolean sIsReconnectStarted = false;
    private static final Handler sReconnectHandler = new Handler(Looper.getMainLooper());
    private static ToneGenerator sReconnectToneGenerator;
    /**
     * Reposts itself every second on sReconnectHandler while sIsReconnectStarted is true. Once the
     * flag is false, a run only releases the old generator and does not repost, which ends the
     * chain.
     */
    private static final Runnable sReconnectToneRunnable = new Runnable() {
        @Override
        public void run() {
            if (sReconnectToneGenerator != null) {
                sReconnectToneGenerator.stopTone();
                sReconnectToneGenerator.release();
            }
            XLogger.d(TAG + "::sReconnectToneRunnable::run", "beep!");
            if (sIsReconnectStarted) {
                sReconnectToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, CALL_RECONNECT_WAITING_TONE_VOLUME);
                sReconnectToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                sReconnectHandler.postDelayed(this, CALL_RECONNECT_WAITING_DELAY_MS);
            } else {
                XLogger.d(TAG + "::sReconnectToneRunnable::run", "why is it still running/beeping and not removed?");
            }
        }
    };

    //onAudioFocus Change
    private static AudioManager.OnAudioFocusChangeListener sAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                // Only permanent loss and full gain change isAudioFocusLoss. After a permanent
                // loss, the next requestAudioFocus abandons the stale request and builds a new
                // one.
                @Override
                public void onAudioFocusChange(int focusChange) {
                    XLogger.d(TAG + "::onAudioFocusChange", "focusChange: " + focusChange);
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        XLogger.e(TAG + "::onAudioFocusChange", "Audio Focus Loss");
                        isAudioFocusLoss = true;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        XLogger.d(TAG + "::onAudioFocusChange", "Audio Loss Transient");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        XLogger.d(TAG + "::onAudioFocusChange", "Audio Loss Transient Can Duck");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        isAudioFocusLoss = false;
                        XLogger.d(TAG + "::onAudioFocusChange", "Audio Focus Gain");
                    }
                }
            };

    public static void init(Context context) {
        sContext = context;
    }

    /**
     * The post only queues the runnable, so the first beep plays on the main thread on its next
     * turn, not inside this call.
     */
    private static void startBeepSound() {
        if (!isToneStarted) {
            isToneStarted = true;
            sMainHandler.post(sCallWaitingToneRunnable);
        } else {
            XLogger.d(TAG + "::startBeepSound", "already started");
        }
    }

    /**
     * removeCallbacks cancels the pending repost, and releasing the generator cuts off a tone that
     * has already started.
     */
    private static void stopBeepSound() {
        if (isToneStarted) {
            sMainHandler.removeCallbacks(sCallWaitingToneRunnable);
            // Null when stopped before the first posted beep ran.
            if (sToneGenerator != null) {
                sToneGenerator.release();
            }
            sToneGenerator = null;
            isToneStarted = false;
        } else {
            XLogger.d(TAG + "::stopBeepSound", "already stop");
        }
    }

    /**
     * Uses its own handler and generator, so it can run at the same time as the call-waiting tone
     * without sharing state.
     */
    public static void startReconnectSound() {
        if (!sIsReconnectStarted) {
            XLogger.d(TAG + "::startReconnectSound", "reconnect sound starting");
            sIsReconnectStarted = true;
            sReconnectHandler.post(sReconnectToneRunnable);
        } else {
            XLogger.d(TAG + "::startReconnectSound", "reconnect sound already started");
        }
    }

    public static void stopReconnectSound() {
        if (sIsReconnectStarted) {
            XLogger.d(TAG + "::stopReconnectSound", "reconnect sound stopping");
            sReconnectHandler.removeCallbacks(sReconnectToneRunnable);
            // removeCallbacksAndMessages(null) clears only what is queued on sReconnectHandler. It
            // is a separate Handler from sMainHandler, so the call-waiting loop is untouched.
            sReconnectHandler.removeCallbacksAndMessages(null);

            // Null when stopped before the first posted beep ran.
            if (sReconnectToneGenerator != null) {
                sReconnectToneGenerator.release();
            }
            sReconnectToneGenerator = null;
            sIsReconnectStarted = false;
        } else {
            XLogger.d(TAG + "::stopReconnectSound", "reconnect sound already stop");
            XLogger.d(TAG + "::stopReconnectSound", "making sure it is stop.");
            // Pending posts are removed even when the flag already reads stopped, so repeated
            // stops leave nothing queued.
            sReconnectHandler.removeCallbacks(sReconnectToneRunnable);
            sReconnectHandler.removeCallbacksAndMessages(null);
        }
    }

    public static Ringtone findRingForCallId(long callId) {
        return ringtones.get(callId);
    }

    /**
     * Returns the stored ringtone, or creates one from the device's default ringtone setting and
     * stores it under callId. play and stop only act on ringtones stored this way.
     */
    public static Ringtone findOrCreateRing(Context context, long callId) {
        Ringtone ringtone = findRingForCallId(callId);
        if (ringtone == null) {
            XLogger.d(TAG + "::findOrCreateRing", "create ringtone for callId " + callId);
            ringtone = createRing(context, callId);
        }
        return ringtone;
    }

    public static void play(long callId) {
        XLogger.d(TAG + "::play", "callId " + callId);
        Ringtone ringtone = findRingForCallId(callId);
        if (ringtone != null) {
            ringtone.play();
            XLogger.d(TAG + "::play", "playing");
        } else {
            XLogger.e(TAG + "::play", "can't play. no ringtone for callId " + callId);
        }
    }

    public static void stop(long callId) {
        XLogger.d(TAG + "::stop", "callId " + callId);
        Ringtone ringtone = findRingForCallId(callId);
        // A ringtone that exists but isn't playing stays in the map, because removeRing runs only
        // after a successful stop.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
            XLogger.d(TAG + "::stop", "stop");
            removeRing(callId);
        } else {
            XLogger.e(TAG + "::stop", "can't stop. no ringtone for callId " + callId + " or ringtone is not playing");
        }
    }

    private static Ringtone createRing(Context context, long callId) {
        Ringtone ringtone = null;

        // The default ringtone URI is read when the ringtone is created, so later setting changes
        // don't affect a ringtone already stored for the call.
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(context, ringtoneUri);

        ringtones.put(callId, ringtone);
        return ringtone;
    }

    private static void removeRing(long callId) {
        XLogger.d(TAG + "::removeRing", "callId " + callId);
        ringtones.remove(callId);
        XLogger.d(TAG + "::removeRing", "ringtones " + ringtones.size());
    }

    /**
     * Returns early while ringback plays. Otherwise it releases the previous sMediaPlayer and
     * replaces it with a fresh looping player.
     */
    public static void playOutbound(Context context) {
        XLogger.d(TAG + "::playOutbound", "playOutbound");
        if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
            return;
        }
        requestAudioFocus(context);
        if (sMediaPlayer != null) {
            sMediaPlayer.release();
        }
        sMediaPlayer = MediaPlayer.create(context, R.raw.ringback);
        sMediaPlayer.setLooping(true);
        sMediaPlayer.start();
    }

    public static void stopOutbound() {
        XLogger.d(TAG + "::stopOutbound", "stopOutbound");
        // The player is stopped but not released, so isPlaying turns false and the next
        // playOutbound releases it and builds a new one.
        if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
            sMediaPlayer.stop();
        }
    }

    public static void playInbound(Context context, long callId) {
        XLogger.d(TAG + "::playInbound", "callId " + callId);
        boolean isInboundCall = true;
        playSound(context, callId, isInboundCall);
    }

    public static void playOutbound(Context context, long callId) {
        XLogger.d(TAG + "::playOutbound", "callId " + callId);
        Call call = CallManager.findCall(callId);
        // A call whose caller ID number is "00" only takes audio focus and plays no ringback. An
        // unknown call id goes to the else branch and rings.
        if (call != null && call.getCallerIdNumber().equals("00")) {
            XLogger.d(TAG + "::playOutbound", "focus audio for voicemail");
            requestAudioFocus(context);
        } else {
            XLogger.d(TAG + "::playOutbound", "focus audio for phone number");
            boolean isInboundCall = false;
            playSound(context, callId, isInboundCall);
        }
    }

    /**
     * @param isInboundCall : If the call is inbound call when playing a sound, then the sound
     *                      is played without looping (once only), otherwise it loops.
     *                      Inbound calls while another call is active get the call waiting beep instead.
     */
    public static void playSound(Context context, long callId, boolean isInboundCall) {
        MediaPlayer mediaPlayer = findMediaPlayerForCallId(callId);
        // Stops a call's ringer from being restarted while it plays. A stored player that has
        // finished or been stopped passes this check, and getMediaPlayer replaces it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            XLogger.d(TAG + "::playSound", "callId " + callId + " is already playing.");
            return;
        }

        // Example: with two entries in the active call list, an inbound call gets the 6 s
        // call-waiting tone tagged with its id instead of ring2. With one entry, the normal ringer
        // plays.
        if (isInboundCall && CallManager.getActiveCallList().size() > 1) {
            soundTimerCallId = callId;
            startBeepSound();
            XLogger.d(TAG + "::playSound", "TONE_SUP_CALL_WAITING");
            return;
        }

        // Focus is requested before the player is created, so the ring starts with focus held or
        // requested.
        requestAudioFocus(context);
        mediaPlayer = getMediaPlayer(context, callId, isInboundCall);
        if (!isInboundCall) {
            mediaPlayer.setLooping(true);
        } else {
            XLogger.d(TAG + "::playSound", "inbound don't loop");
        }
        mediaPlayer.start();

        //kill the ringing after 30 sec.
        final MediaPlayer finalMediaPlayer = mediaPlayer;
        // Each ring gets a new Timer. Its task runs 30 s later on the Timer's background thread,
        // not on the main looper.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // A player released meanwhile (stopped, or replaced for the call) is no longer
                // the call's and can't be asked.
                if (findMediaPlayerForCallId(callId) == finalMediaPlayer && finalMediaPlayer.isPlaying()) {
                    XLogger.d(TAG + "::playSound", "trying to stop media player");
                    finalMediaPlayer.stop();
                } else {
                    XLogger.d(TAG + "::playSound", "media player already stop. no need");
                }
            }
        }, MEDIA_PLAYER_STOP_DELAY_MS);
    }

    /**
     * The player is released and leaves the map whether or not it was still playing.
     */
    public static void stopRing(long callId) {
        XLogger.d(TAG + "::stopRing", "callId " + callId);
        MediaPlayer mediaPlayer = findMediaPlayerForCallId(callId);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                XLogger.d(TAG + "::stopRing", "still ringing.. stop ringing callId " + callId);
                mediaPlayer.stop();
            }
            XLogger.d(TAG + "::stopRing", "stop ringing callId " + callId);
            mediaPlayer.release();
            mediaPlayers.remove(callId);
        } else {
            XLogger.d(TAG + "::stopRing", "mediaPlayer did not found for callId: " + callId);
        }

        // Stop the call waiting beep once the call it belongs to stops ringing.
        if (soundTimerCallId == callId) {
            XLogger.d(TAG + "::stopRing", "stopping soundTimerCallId: " + soundTimerCallId);
            stopBeepSound();
            // With a single active call left, the tag is cleared. With several, it is kept so
            // trySwitchSound and later stopRing calls still see which call was waiting.
            if (CallManager.hasSingleActiveCall()) {
                soundTimerCallId = 0;
                XLogger.d(TAG + "::stopRing", "no need for high ringing");
            } else {
                XLogger.d(TAG + "::stopRing", "multiple calls so we can still ring high the call.");
            }
        }
        // Example: call A is active and call B has the waiting tone, so soundTimerCallId = B.
        // stopRing(A) leaves the tag at B. If B is then the single active call and still RINGING,
        // trySwitchSound stops the beep and playInbound gives B the normal ring2 ringer.
        trySwitchSound();
        shouldClearMediaPlayers();
    }

    /**
     * Runs after every stopRing. Once the active call list is empty, every remaining ringer is
     * released and the call-waiting tag reset, so players for calls never passed to stopRing don't
     * linger.
     */
    private static void shouldClearMediaPlayers() {
        XLogger.d(TAG + "::shouldClearMediaPlayers", "");
        if (CallManager.getActiveCallList().isEmpty()) {
            XLogger.d(TAG + "::shouldClearMediaPlayers", "no more active calls");
            for (MediaPlayer mediaPlayer : mediaPlayers.values()) {
                mediaPlayer.release();
            }
            mediaPlayers.clear();
            soundTimerCallId = 0L;
        } else {
            XLogger.d(TAG + "::shouldClearMediaPlayers", "there are calls remaining.");
        }
    }

    private static void trySwitchSound() {
        XLogger.d(TAG + "::trySwitchSound", "");
        if (soundTimerCallId != 0L) {
            Call callTobePlayed = CallManager.findCall(soundTimerCallId);
            if (callTobePlayed != null && CallManager.hasSingleActiveCall()) {
                // Only a call still in RINGING is switched to a normal ring. Otherwise the beep
                // state is left as it is.
                if (callTobePlayed.getCallState() == Call.CallState.RINGING) {
                    stopBeepSound();
                    playInbound(sContext, callTobePlayed.getCallId());
                }
            }
        }
    }

    /**
     * Reuses the stored request while focus is held, so repeated calls from ringers don't stack
     * requests. After a loss, the old request is abandoned and a new one built for full gain with
     * media usage and delayed gain allowed.
     */
    public static void requestAudioFocus(Context context) {
        XLogger.d(TAG + "::requestAudioFocus", "");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();


        XLogger.d(TAG + "::requestAudioFocus", "isAudioFocusLoss: " + isAudioFocusLoss);
        if (sAudioRequest != null && isAudioFocusLoss) {
            cancelAudioFocus(context);
        }

        if (sAudioRequest == null) {
            XLogger.d(TAG + "::requestAudioFocus", "requesting audio focus");

            sAudioRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(sAudioFocusChangeListener)
                    .build();

            int res = audioManager.requestAudioFocus(sAudioRequest);

            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                isAudioFocusLoss = false;
                XLogger.d(TAG + "::requestAudioFocus", "audio focus request granted, audioFocusLoss: " + isAudioFocusLoss);
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                isAudioFocusLoss = false;
                XLogger.d(TAG + "::requestAudioFocus", "audio focus request granted, audioFocusLoss: " + isAudioFocusLoss);
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                isAudioFocusLoss = true;
                XLogger.d(TAG + "::requestAudioFocus", "audio focus request failed, audioFocusLoss: " + isAudioFocusLoss);
            }
        } else {
            XLogger.d(TAG + "::requestAudioFocus", "audio focus already requested and still focus!");
        }
    }

    /**
     * Abandons the focus request, whether focus is still held or was lost, so other apps get
     * their sound back when a call ends.
     */
    public static void cancelAudioFocus(Context context) {
        XLogger.d(TAG + "::cancelAudioFocus", "");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With no stored request this does nothing, so a second cancel is a no-op.
        if (sAudioRequest != null) {
            XLogger.d(TAG + "::cancelAudioFocus", "audio request abandon!");
            audioManager.abandonAudioFocusRequest(sAudioRequest);
            sAudioRequest = null;
            isAudioFocusLoss = true;
        }
    }

    /**
     * Inbound calls use ring2 and outbound calls use ringback. An existing player for the call,
     * not playing and perhaps stopped by the 30 s timer, can't start again unprepared: it is
     * released and a fresh one stored.
     */
    public static MediaPlayer getMediaPlayer(Context context, long callId, boolean isInboundCall) {
        MediaPlayer mediaPlayer = findMediaPlayerForCallId(callId);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(context, isInboundCall ? R.raw.ring2 : R.raw.ringback);
        mediaPlayers.put(callId, mediaPlayer);
        return mediaPlayer;
    }

    public static MediaPlayer findMediaPlayerForCallId(long callId) {
        // Returns null for a call id that has no ringer.
        return mediaPlayers.get(callId);
    }
}
