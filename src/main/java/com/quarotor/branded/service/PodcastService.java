/*
 * Runs as a foreground service that turns action intents into podcast playback on one MediaPlayer
 * kept across start commands. PLAY resumes the loaded episode, or loads the selected one if none
 * is loaded; PLAY_REMOTE always reloads the selection from the start; STOP pauses; BACKWARD and
 * FORWARD jump 30 seconds. Each change of playback also updates the flags in BrandedApplication
 * and the session state through toggleMediaPlaybackState. The two static builders turn playlists
 * and their podcasts into browse items.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/** Plays the application's selected podcast on the commands that AndroidAutoService sends. */
public class PodcastService extends AndroidAutoService {
    private static final int JUMP_MS = 30000; // the custom actions' jump
    /**
     * Null until an episode has been prepared, and null again if preparing the next one fails; it
     * is only replaced in playSelectedPodcast.
     */
    private MediaPlayer mPlayer;

    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm,
            RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts);
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(Utility.mediaItem(playlist.getId(), playlist.getTitle(), icon, MediaItem.FLAG_BROWSABLE));
        }
        // Closes the realm it was given, after the loop has read every playlist from it.
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm,
            String playlistId, List<MediaItem> mediaItems, Context context) {
        // Only podcasts whose playlistId equals the browsed id are listed; each is playable under
        // its podcastId.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll()) {
            mediaItems.add(Utility.mediaItem(podcast.getPodcastId(), podcast.getTitle(), null, MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utility.startForeground(this);
        // String.valueOf turns a null intent or action into the text null, which matches no case
        // instead of throwing.
        switch (String.valueOf(intent == null ? null : intent.getAction())) {
            case "com.airkast.tunekast1581_124.ACTION_PLAYER_PLAY":
                if (mPlayer != null) {
                    play();
                    break;
                } // with no podcast loaded yet, plays the selected one
            case "com.airkast.tunekast1581_124.ACTION_PLAYER_PLAY_REMOTE":
                // Starts the selected episode over, even if it is already loaded.
                playSelectedPodcast();
                break;
            case "com.airkast.tunekast1581_124.ACTION_PLAYER_STOP":
                // Pausing keeps the position, so a later PLAY resumes where playback stopped.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                BrandedApplication.getContext().setPodcastPlaying(false);
                toggleMediaPlaybackState(false);
                break;
            case "com.airkast.tunekast1581_124.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MS);
                break;
            case "com.airkast.tunekast1581_124.ACTION_PLAYER_FORWARD":
                jump(JUMP_MS);
                break;
        }
        return START_NOT_STICKY;
    }

    private void playSelectedPodcast() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast != null) {
            if (mPlayer != null) {
                // The old player is released before it is replaced; if nothing is selected, the
                // current player is left as it is.
                mPlayer.release();
            }
            mPlayer = Utility.prepare(podcast.getPodcastURL(), player -> play());
        }
    }

    private void play() {
        mPlayer.start();
        // Records podcasts as the player started last, replacing LISTENLIVE if StreamService set
        // it.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setPodcastPlaying(true);
        toggleMediaPlaybackState(true);
    }

    private void jump(int deltaMs) {
        if (mPlayer != null) {
            // The target is clamped between 0 and the episode's length: with a length of 120000
            // ms, a forward jump from 100000 lands at 120000, and a back jump from 10000 lands at
            // 0.
            mPlayer.seekTo(Math.max(0, Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + deltaMs)));
        }
    }
}
