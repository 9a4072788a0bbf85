/*
 * Drives the car-facing service through CarClient and checks the browse tree, which player service
 * each command starts, the session's playback state, the player's source and position, the
 * analytics events, and the media-button broadcasts. A command's result reads like StreamService
 * PLAY, and an empty string means no service was started.
 */
package com.quarotor.branded;

import static com.quarotor.branded.CarClient.EP1;
import static com.quarotor.branded.CarClient.JAZZ;
import static com.quarotor.branded.CarClient.ROCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    private final CarClient car = new CarClient();

    /**
     * Sends only the key-down half of a press, the half that the service acts on.
     */
    private String key(int keyCode) throws Exception {
        return car.mediaButton(KeyEvent.ACTION_DOWN, keyCode);
    }

    private int sessionState() {
        // Reads the state through the session stored on BrandedApplication.
        return car.app.getmSession().getController().getPlaybackState().getState();
    }

    @Test
    public void carConnectsToTheAppWideSession() {
        assertEquals("rootMediaId", car.browser.getRoot());
        // Starting a player service must not replace the app-wide session: the browser's token
        // must still equal the one stored on the application.
        Robolectric.setupService(PodcastService.class);
        assertEquals(car.app.getmSession().getSessionToken(), car.browser.getSessionToken());
    }

    @Test
    public void podcastBrandTree() {
        // With no podcasts stored, the root offers only Listen Live; the podcasts folder appears
        // once any podcasts exist.
        assertEquals(List.of("listenLiveMediaId"), car.ids("rootMediaId"));
        CarClient.storePodcasts();
        assertEquals(List.of("listenLiveMediaId", "podcastsMediaId"), car.ids("rootMediaId"));
        assertTrue(car.browse("rootMediaId").get(0).isPlayable());
        // Playlists are listed p1 before p2 although p2 was stored first; an unknown parent gives
        // an empty list.
        assertEquals(List.of("p1", "p2"), car.ids("podcastsMediaId"));
        assertEquals(List.of("ep1"), car.ids("p1"));
        assertEquals(List.of(), car.ids("unknown"));
    }

    @Test
    public void listenLivePlaysTheBrandStreamUntilStopped() throws Exception {
        // Listen Live sends PLAY to StreamService, which plays the stream_url resource because the
        // RADIOPUP flag is not set.
        assertEquals("StreamService PLAY", car.command("onPlayFromMediaId", "listenLiveMediaId", null));
        assertEquals(car.app.getString(R.string.stream_url), CarClient.url(car.player(StreamService.class)));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals("StreamService STOP", car.command("onStop"));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
    }

    @Test
    public void playPodcastById() throws Exception {
        CarClient.storePodcasts();
        // An id that matches no podcast starts no service; a podcast id sends PLAY_REMOTE, so the
        // episode loads from the start.
        assertEquals("", car.command("onPlayFromMediaId", "unknown", null));
        assertEquals("PodcastService PLAY_REMOTE", car.command("onPlayFromMediaId", "ep1", null));
        assertEquals(EP1, CarClient.url(car.player(PodcastService.class)));
    }

    @Test
    public void playResumesAndPauseStopsOnlyAPlayingPlayer() throws Exception {
        CarClient.storePodcasts();
        // Pause with nothing playing starts nothing, and a search plays the live stream.
        assertEquals("", car.command("onPause"));
        assertEquals("StreamService PLAY", car.command("onPlayFromSearch", "news", null));
        car.command("onPlayFromMediaId", "ep1", null);
        // After an episode starts, pause goes to the podcast player, and a stop that follows finds
        // nothing to stop.
        assertEquals("PodcastService STOP", car.command("onPause"));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertEquals("", car.command("onStop"));
        // Play then resumes the podcast, the player started last, with PLAY rather than reloading
        // it.
        assertEquals("PodcastService PLAY", car.command("onPlay"));
        assertTrue(car.player(PodcastService.class).isPlaying());
    }

    @Test
    public void jumpActionsMoveThePodcastWithinItsLength() throws Exception {
        CarClient.storePodcasts();
        car.command("onPlayFromMediaId", "ep1", null);
        // ep1 is 120000 ms long, so jumps of 30000 reach 30000, 60000, 90000 and 120000, the fifth
        // is clamped at 120000, and one jump back gives 90000.
        for (int i = 0; i < 5; i++) {
            car.command("onCustomAction", "jumpForward30", null);
        }
        assertEquals(120000, car.player(PodcastService.class).getCurrentPosition());
        assertEquals("PodcastService BACKWARD", car.command("onCustomAction", "jumpBack30", null));
        assertEquals(90000, car.player(PodcastService.class).getCurrentPosition());
        // An unknown custom action starts nothing.
        assertEquals("", car.command("onCustomAction", "other", null));
    }

    @Test
    public void mediaButtonsActOnKeyDown() throws Exception {
        // Key-up is ignored. Play/pause toggles the live stream, and the play, pause and stop keys
        // map to PLAY, STOP and STOP.
        assertEquals("", car.mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("StreamService PLAY", key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("StreamService STOP", key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("StreamService PLAY", key(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals("StreamService STOP", key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("StreamService STOP", key(KeyEvent.KEYCODE_MEDIA_STOP));
    }

    @Test
    public void stationDirectoryTreeAndPlay() throws Exception {
        // storeStations also sets the RADIOPUP flag, which turns the root into the station
        // directory.
        car.storeStations();
        assertEquals(List.of("marketsMediaId", "genresMediaId", "favoritesMediaId"), car.ids("rootMediaId"));
        // Austin appears once although two stations share it, and folders are sorted. Station ids
        // are stream URLs: Rock lists the rock stations of Denver and Austin, and favourites lists
        // the two stations stored as favorite.
        assertEquals(List.of("Austin", "Denver"), car.ids("marketsMediaId"));
        assertEquals(List.of("Jazz", "Rock"), car.ids("genresMediaId"));
        assertEquals(List.of(JAZZ, ROCK), car.ids("Austin"));
        assertEquals(List.of("http://localhost/rock1", ROCK), car.ids("Rock"));
        assertEquals(List.of(JAZZ, ROCK), car.ids("favoritesMediaId"));

        assertEquals("StreamService PLAY", car.command("onPlayFromMediaId", JAZZ, null));
        // Playing a station saves its URL, and StreamService then plays that saved URL.
        assertEquals(JAZZ, StationManager.getStreamUrl());
        assertEquals(JAZZ, CarClient.url(car.player(StreamService.class)));
    }

    @Test
    public void analyticsRecordCarCommandsInCarModeAndKeysAsLockScreen() throws Exception {
        // Outside car mode, a command logs no analytics event. In car mode, session commands are
        // logged with source android auto and media keys with source lock screen.
        car.command("onPlay");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        ((UiModeManager) car.app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        car.command("onPause");
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("streaming_player Bundle[{action=pause, source=android auto}]",
                ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg.contains("source=lock screen"));
    }

    @Test
    public void mediaButtonReceiverAbortsAnOrderedKeyBroadcast() {
        // A receiver below default priority catches any media-button broadcast that is not aborted
        // before it.
        List<Intent> lower = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(-1);
        car.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lower.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // A broadcast that carries a key event is aborted before it reaches the low-priority
        // receiver; one without a key event passes through to it.
        car.app.sendOrderedBroadcast(new Intent(key).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0)), null);
        CarClient.idle();
        assertTrue(lower.isEmpty());
        car.app.sendOrderedBroadcast(key, null);
        CarClient.idle();
        assertEquals(1, lower.size());
    }
}
