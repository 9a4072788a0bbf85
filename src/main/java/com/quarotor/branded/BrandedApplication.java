/*
 * Holds the process-wide state that the player services and the car-facing service share: a static
 * reference to the running application, the one media session, the player started last, and a
 * playing flag for each player. onCreate must run before any of this is used, because it publishes
 * the instance and initialises Realm. getSelectedPodcast looks up the podcast whose URL was last
 * passed to setSelectedPodcastURL.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

public class BrandedApplication extends Application {
    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Null until onCreate runs; every static helper that calls getContext depends on it.
     */
    private static BrandedApplication sInstance;
    private MediaSessionCompat mSession;
    private PlayerType currentPlayer;
    private boolean playing, podcastPlaying;
    private String selectedPodcastURL;

    public static BrandedApplication getContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Realm.init(this);
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat session) {
        mSession = session;
    }

    /** The player last started, null while none has been chosen. */
    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType player) {
        currentPlayer = player;
    }

    /** Whether the live stream plays. */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public void setSelectedPodcastURL(String url) {
        selectedPodcastURL = url;
    }

    /** The stored podcast under the selected URL, or null. */
    public Podcast getSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        // The copy is needed because the realm closes on the next line, and an object from a
        // closed realm can no longer be read.
        podcast = podcast == null ? null : realm.copyFromRealm(podcast);
        realm.close();
        return podcast;
    }
}
