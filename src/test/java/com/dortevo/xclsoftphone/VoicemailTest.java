/*
 * Tests the voicemail screen against the test server. login() starts the class's shared server
 * once, clears any earlier session and signs in. open() then taps the dialer's voicemail button
 * and waits until the list shows the expected number of rows. row, in, text and icon read views by
 * list position, and tap expands a row before pressing one of its buttons. The tests cover the
 * quota line and status icons, playback through ShadowMediaPlayer, save and delete kept by the
 * server, transcription messages, and export to a chosen document with cache cleanup.
 * presenterBranches drives VoicemailPresenter directly through RecordingView.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.VoicemailResponse;
import com.dortevo.VoicemailTranscriptionResponse;
import com.dortevo.xclsoftphone.contract.VoicemailContract;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.presentation.presenter.VoicemailPresenter;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import stubs.server.StubServer;

/** Job 20: the voicemail screen, opened with the dialer's voicemail button, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    /** Started inside a test (TLS must come from the app's provider), once a class. */
    static StubServer server;
    /**
     * Set by open() or login() in each test; the helpers below read rows from list.
     */
    private MainActivity activity;
    private RecyclerView list;

    /** Logs in, taps the dialer's voicemail button and waits for the list's rows. */
    private void open(String user, int rows) throws Exception {
        activity = login(user);
        activity.findViewById(R.id.voicemail_button).performClick();
        // list is assigned inside the condition, so each poll reads the RecyclerView again until
        // the screen exists; getChildCount counts laid-out rows only.
        assertTrue(AppHarness.waitFor(() -> (list = activity.findViewById(R.id.voicemail_recyclerview)) != null
                && list.getChildCount() == rows, 10000));
    }

    /** Logs in with AppHarness.login (a session of an earlier test is dropped first) and waits for the main screen. */
    static MainActivity login(String user) throws Exception {
        if (server == null) {
            server = AppHarness.startServer();
        }
        // A session from an earlier test is dropped so the launch shows the login screen.
        LoginPreference.clearToken();
        MainActivity a = AppHarness.launch().get();
        AppHarness.login(a, user, user + "-pass");
        assertTrue(AppHarness.waitFor(AppNavigator::isMainFragmentActive, 10000));
        return a;
    }

    private View row(int i) {
        // findViewByPosition returns null for a position that is not laid out; the tests use only
        // rows that are on screen.
        return list.getLayoutManager().findViewByPosition(i);
    }

    private View in(int row, int id) {
        return row(row).findViewById(id);
    }

    private String text(int row, int id) {
        return ((TextView) in(row, id)).getText().toString();
    }

    private int icon(int row, int id) {
        // getCreatedFromResId gives the drawable's resource id, compared against R.drawable
        // constants.
        return shadowOf(((ImageView) in(row, id)).getDrawable()).getCreatedFromResId();
    }

    /** Expands a row (as the user taps it) and clicks one of its buttons. */
    private void tap(int row, int button) {
        // Tapping the row expands it, and idle runs the pending work so the row's buttons exist
        // before one is clicked.
        row(row).performClick();
        AppHarness.idle();
        in(row, button).performClick();
    }

    @Test
    public void listShowsQuotasAndStatusIcons() throws Exception {
        open("alice", 3);
        assertEquals("Up to 2 saved messages. Up to 20 unsaved messages. Up to 2 deleted messages.",
                ((TextView) activity.findViewById(R.id.voicemail_message_textview)).getText().toString());
        assertEquals("Front Desk", text(0, R.id.caller_id_textview));
        assertEquals("5559870000", text(2, R.id.from_who_textview));
        // Row order from the server gives three status icons: urgent, new and kept.
        assertEquals(R.drawable.ic_urgent_24dp, icon(0, R.id.voicemail_status_image_view));
        assertEquals(R.drawable.ic_voicemail_24dp, icon(1, R.id.voicemail_status_image_view));
        assertEquals(R.drawable.ic_keep_24dp, icon(2, R.id.voicemail_status_image_view));
    }

    @Test
    public void playDownloadsTheWavAndTheSeekBarFollowsItThenStop() throws Exception {
        // The path the download writes to in the app's files directory; later checks compare its
        // bytes and its removal.
        File wav = new File(AppUtils.getFilesDirectory(), "vm-103.wav");
        open("alice", 3);
        // Every data source gets the WAV's real length in milliseconds from millis() and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo((int) millis(wav), 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer created: the first play creates the first one,
        // the replay the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tap(2, R.id.vm_play_stop_button);
        assertTrue(AppHarness.waitFor(() -> !players.isEmpty() && icon(2, R.id.vm_play_stop_button) == R.drawable.ic_stop_media_24dp, 10000));
        // The cached file must hold the same bytes as the server's WAV.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/vm103.wav")), Files.readAllBytes(wav.toPath()));
        SeekBar seekBar = (SeekBar) in(2, R.id.vm_seekbar);
        // The bar's maximum is 500, and at the end of playback its progress reaches that maximum.
        assertEquals(500, seekBar.getMax());
        assertTrue(AppHarness.waitFor(() -> icon(2, R.id.vm_play_stop_button) == R.drawable.ic_play_arrow_white_24dp, 5000));
        assertEquals(500, seekBar.getProgress());
        // The first player reached PLAYBACK_COMPLETED by running to its end, not by being stopped.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());

        // A second press plays again with a new player; pressing once more stops it, and END means
        // that player was released.
        in(2, R.id.vm_play_stop_button).performClick();
        assertTrue(AppHarness.waitFor(() -> players.size() == 2 && icon(2, R.id.vm_play_stop_button) == R.drawable.ic_stop_media_24dp, 10000));
        in(2, R.id.vm_play_stop_button).performClick();
        AppHarness.idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, icon(2, R.id.vm_play_stop_button));
    }

    @Test
    public void saveAndDeleteChangeTheListOnTheServer() throws Exception {
        // This account has a single voicemail.
        open("dave", 1);
        tap(0, R.id.vm_save_button);
        // Save turns the status icon to kept; a first delete turns it to deleted, and the row
        // stays in the list.
        assertTrue(AppHarness.waitFor(() -> icon(0, R.id.voicemail_status_image_view) == R.drawable.ic_keep_24dp, 10000));
        in(0, R.id.vm_delete_button).performClick();
        assertTrue(AppHarness.waitFor(() -> icon(0, R.id.voicemail_status_image_view) == R.drawable.ic_delete_forever_24dp, 10000));
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHarness.idle();
        // Cleared so the wait below reads the list of the reopened screen rather than the one left
        // by back.
        list = null;
        activity.findViewById(R.id.voicemail_button).performClick();
        // The reopened list still shows the deleted state, so the server kept it.
        assertTrue(AppHarness.waitFor(() -> (list = activity.findViewById(R.id.voicemail_recyclerview)) != null && list.getChildCount() == 1
                && icon(0, R.id.voicemail_status_image_view) == R.drawable.ic_delete_forever_24dp, 10000));
        // Deleting a message already marked deleted removes it; with no rows the empty-list
        // message becomes visible.
        in(0, R.id.vm_delete_button).performClick();
        assertTrue(AppHarness.waitFor(() -> activity.findViewById(R.id.no_voicemail_message_textview).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void transcribeShowsTheTextOrTheCodesMessages() throws Exception {
        open("alice", 3);
        // Rows 1, 2 and 0 get three different outcomes from the server: in progress, none
        // available, and the text itself.
        tap(1, R.id.vm_transcribe_button);
        assertTrue(AppHarness.waitFor(() -> text(1, R.id.vm_transcribe_text_textview).equals("The transcription is in progress."), 10000));
        tap(2, R.id.vm_transcribe_button);
        assertTrue(AppHarness.waitFor(() -> text(2, R.id.vm_transcribe_text_textview).equals("No transcription is available."), 10000));
        tap(0, R.id.vm_transcribe_button);
        assertTrue(AppHarness.waitFor(() -> text(0, R.id.vm_transcribe_text_textview).startsWith("Hi Alice, the client meeting"), 10000));
    }

    @Test
    public void exportCopiesTheAudioToTheChosenDocumentAndLeavingDeletesTheCache() throws Exception {
        open("alice", 3);
        tap(2, R.id.vm_download_button);
        ShadowActivity shadow = shadowOf(activity);
        // A one-element array lets the lambda store the intent; peek checks first, so the started
        // intent is taken only once it exists.
        Intent[] picker = {null};
        assertTrue(AppHarness.waitFor(() -> (picker[0] = shadow.peekNextStartedActivityForResult() == null ? null
                : shadow.getNextStartedActivityForResult().intent) != null, 10000));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker[0].getAction());
        // The create-document picker suggests the cached file's name as its title.
        assertEquals("vm-103.wav", picker[0].getStringExtra(Intent.EXTRA_TITLE));
        Uri doc = Uri.parse("content://com.example.documents/document/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes the app writes to this URI through the content resolver land in out.
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, out);
        // Delivers the picker's result as if the user had chosen doc.
        shadow.receiveResult(picker[0], Activity.RESULT_OK, new Intent().setData(doc));
        AppHarness.idle();
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/vm103.wav")), out.toByteArray());

        // Exporting leaves the cached copy in place; only leaving the screen removes it.
        assertTrue(new File(AppUtils.getFilesDirectory(), "vm-103.wav").exists());
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHarness.idle();
        assertTrue(AppNavigator.isMainFragmentActive());
        assertFalse(new File(AppUtils.getFilesDirectory(), "vm-103.wav").exists());
        // its back handler went with the screen
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void presenterBranches() throws Exception {
        // A CopyOnWriteArrayList, because waitFor polls it while the asynchronous playVoicemail
        // result writes to it.
        List<String> calls = new CopyOnWriteArrayList<>();
        VoicemailPresenter presenter = new VoicemailPresenter(new RecordingView(calls));
        // Each entry is availability, transcriptionStatus and text. Traced through the calls
        // below: true,1 gives the in-progress message, true,2 the text, true,0 and false,2 the
        // no-transcription message, and true,7 records nothing, so five responses make four calls.
        String[] transcripts = {"true,1,t", "true,2,t", "true,0,t", "false,2,t", "true,7,t"};
        for (String t : transcripts) {
            String[] f = t.split(",");
            presenter.onTranscribeReceived(new VoicemailTranscriptionResponse(200, "{\"status\":0,\"RESULT\":0,\"voicemail\":{\"voicemailId\":\"9\","
                    + "\"voicemailText\":{\"transcribeText\":\"" + f[2] + "\",\"transcribeTextAvailable\":" + f[0] + ",\"transcriptionStatus\":" + f[1] + "}}}"));
        }
        // true leads the presenter to the view's downloadVoicemail, false to its playVoicemail.
        presenter.onDownloaded("9", true);
        presenter.onDownloaded("9", false);
        // The view gets its argument as the message, recorded with nothing after "message ", while
        // the stored notification gets the session-expired text.
        presenter.onUnauthorizedAccess("");
        assertEquals("Your session has expired. Please log in again.", SettingsPreference.getNotificationMessage());
        assertEquals(List.of("transcribe 9 The transcription is in progress.", "transcribe 9 t",
                "transcribe 9 No transcription is available.", "transcribe 9 No transcription is available.",
                "download 9", "play 9", "message "), calls);

        calls.clear();
        // A login is needed before playVoicemail, so the request reaches the server.
        activity = login("alice");
        presenter.playVoicemail("999");
        assertTrue(AppHarness.waitFor(() -> !calls.isEmpty(), 10000));
        // An id the server reports as not found gives one message to the view and the same text to
        // the stored notification.
        assertEquals(List.of("message The voicemail message was not found."), calls);
        assertEquals("The voicemail message was not found.", SettingsPreference.getNotificationMessage());
    }

    private static long millis(File wav) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            // Length in ms is frames times 1000 divided by the frame rate; for example, 16000
            // frames at 8000 frames per second give 2000.
            return (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records each call the presenter makes on its view as one string, in order; quota joins its
     * three values with no separator.
     */
    private static class RecordingView implements VoicemailContract.View {
        private final List<String> calls;

        RecordingView(List<String> calls) {
            this.calls = calls;
        }

        public void showVoicemailMessage(String saved, String unsaved, String deleted) {
            calls.add("quota " + saved + unsaved + deleted);
        }

        public void playVoicemail(String id) {
            calls.add("play " + id);
        }

        public void downloadVoicemail(String id) {
            calls.add("download " + id);
        }

        public void onTranscribeReceived(String id, String text) {
            calls.add("transcribe " + id + " " + text);
        }

        public void didLoadVoicemails(List<VoicemailResponse.Voicemail> voicemails, boolean stt) {
            calls.add("list " + voicemails.size() + " " + stt);
        }

        public void showMessage(String message) {
            calls.add("message " + message);
        }
    }
}
