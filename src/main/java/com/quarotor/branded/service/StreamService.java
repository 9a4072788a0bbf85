/*
 * A foreground service that plays one live stream. PLAY drops any current player and prepares a
 * new one; STOP releases it. Only once preparation completes are the current player, the playing
 * flag and the session state updated. Any other action still puts the service in the foreground
 * but does nothing else.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;

/** Plays the station that StationManager saved, or in the podcast brand the brand's stream. */
public class StreamService extends AndroidAutoService {
    private MediaPlayer mPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utility.startForeground(this);
        String action = intent == null ? null : intent.getAction();
        if ("com.airkast.tunekast1581_124.ACTION_PLAYER_PLAY".equals(action)) {
            // With the RADIOPUP flag set, plays the station URL that StationManager saved;
            // otherwise plays the brand's fixed stream_url resource.
            play(Utility.isRadiopup() ? StationManager.getStreamUrl() : getString(R.string.stream_url));
        } else if ("com.airkast.tunekast1581_124.ACTION_PLAYER_STOP".equals(action)) {
            // Releasing rather than pausing means the next PLAY always opens the stream afresh.
            release();
            BrandedApplication.getContext().setPlaying(false);
            toggleMediaPlaybackState(false);
        }
        return START_NOT_STICKY;
    }

    private void play(String streamUrl) {
        release();
        // Until this callback runs, the session and flags keep their previous state.
        mPlayer = Utility.prepare(streamUrl, player -> {
            player.start();
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            BrandedApplication.getContext().setPlaying(true);
            toggleMediaPlaybackState(true);
        });
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
