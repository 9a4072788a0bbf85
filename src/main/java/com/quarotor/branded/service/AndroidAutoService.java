/*
 * Exposes the app's playback to media-browser clients such as car displays: it creates or reuses
 * one app-wide MediaSessionCompat, publishes its token, and answers browse requests with a media
 * tree read from Realm. Utility.isRadiopup() picks the tree's shape: either a station catalogue
 * (A-Z, genres, favorites) built by StationManager, or a Listen Live item plus podcast playlists
 * built by PodcastService. Transport commands arriving through the session callback become intents
 * started on StreamService or PodcastService. The target service is chosen from the player type
 * and playing flags held by BrandedApplication. setupMediaSession runs in onCreate, so mSession
 * exists before the callback or toggleMediaPlaybackState can use it.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Browser service rooted at ROOT_MEDIA_ID; the id constants serve both as browse parent ids and,
 * for LISTEN_LIVE_MEDIA_ID, as a playable media id.
 */
public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * Fixed node ids compared in onLoadChildren and playAndroidAuto; any other id is handed on to
     * the StationManager or PodcastService helpers unchanged.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    /**
     * Token of mSession, passed to the base class in setupMediaSession so browser clients can
     * attach a controller to the session.
     */
    private MediaSessionCompat.Token mSessionToken;
    protected MediaSessionCompat mSession;
    /**
     * Controller bound to mSession's token, created in setupMediaSession.
     */
    protected MediaControllerCompat mController;
    /**
     * Custom action names compared in onCustomAction; any other name is ignored there.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    /**
     * Turns session transport commands into service intents. Play, pause, stop and both play-from
     * calls log an analytics event only while Utility.isCarUiMode is true, and stop is logged with
     * the same "pause" label as pause.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // Resumes whichever player BrandedApplication reports as current, not a specific item.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this)
                        .trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            // stopAndroidAuto sends nothing unless the current player is also reported as playing.
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this)
                        .trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this)
                        .trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // The id comes from an item the client selected in the tree built by onLoadChildren.
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this)
                        .trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query is not used; this simply resumes the current player.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this)
                        .trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Both jumps go only to PodcastService, whichever player is current.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_BACKWARD");
                try {
                    // Starting a foreground service can throw when the platform disallows it; the
                    // failure is printed and the command is dropped.
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Overrides the default button dispatch and never calls super. It returns true only for
        // the four handled key codes on ACTION_DOWN; other keys, or a null session, return false
        // and produce no callback here.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mSession != null) {
                String intentAction = mediaButtonEvent.getAction();

                if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        int action = event.getAction();
                        // Only key-down is handled, so one press that sends both down and up
                        // toggles once.
                        if (action == KeyEvent.ACTION_DOWN) {
                            int keyCode = event.getKeyCode();
                            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

                                // Toggles on BrandedApplication.isPlaying(): true stops, false
                                // resumes. These events are labelled "lock screen" and are logged
                                // whatever the car mode.
                                if (BrandedApplication.getContext().isPlaying()) {
                                    stopAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this)
                                            .trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                                } else {
                                    resumeAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this)
                                            .trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                }

                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                                stopAndroidAuto();
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                                resumeAndroidAuto();
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                stopAndroidAuto();
                                return true;
                            }
                        }
                    }
                }
            }

            // False reports the event as not handled.
            return false;
        }
    };

    /**
     * The system creates the service itself, which needs a public no-argument constructor.
     */
    public AndroidAutoService() {
    }

    /**
     * Receiver for ACTION_MEDIA_BUTTON broadcasts. It only reads and prints the key event's
     * action, then calls abortBroadcast, which stops further delivery when the broadcast is
     * ordered.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Holds the key event of the latest broadcast; each onReceive overwrites it.
         */
        private KeyEvent event;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts with any other action are left untouched.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A button intent without a key event returns before abortBroadcast, so it is not
            // aborted.
            if (event == null) {
                return;
            }


            // Any exception while reading the action is swallowed so abortBroadcast still runs.
            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {

            }

            abortBroadcast();
        }


    }

    /**
     * The session must exist before clients connect, so it is built here, right after the base
     * class is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    /**
     * Gets the session (new or shared), registers the button receiver, builds a controller, sets
     * flags, activates the session, publishes the token and finally installs the callback.
     */
    private void setupMediaSession() {
        // Names the inner receiver as the media button target the session is built with, paired
        // with the PendingIntent below.
        ComponentName receiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        // Request code 0 with FLAG_UPDATE_CURRENT updates any matching existing PendingIntent;
        // FLAG_IMMUTABLE states the mutability that newer Android versions require.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Reuse the app-wide media session if one already exists
        if (BrandedApplication.getContext().getmSession() == null) {
            // The new session is stored on the application, so a later instance of this service
            // takes the else branch and reuses it rather than creating a second session.
            mSession = new MediaSessionCompat(this, "tsm media session", receiver, pi);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // Registered with RECEIVER_EXPORTED so broadcasts from other processes can reach it; each
        // call to setupMediaSession registers a new receiver instance.
        ContextCompat.registerReceiver(this, new MediaButtonIntentReceiver(),
                new IntentFilter(Intent.ACTION_MEDIA_BUTTON), ContextCompat.RECEIVER_EXPORTED);

        // Built from the session's token, so it controls the same session whether it was new or
        // reused.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // Declares that the session takes media buttons and transport controls, which routes them
        // to mMediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // An inactive session would not receive media buttons or commands.
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        // MediaBrowserServiceCompat accepts the token only once and throws if it is set again on
        // the same service.
        setSessionToken(mSessionToken);
        // Installed last; on a reused session this replaces any callback set earlier, so commands
        // go to the newest service instance.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Every client, whatever its package or uid, gets the same root with no extras; null is never
     * returned, so no client is refused.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // A Realm instance is opened on every call. Branches that build items themselves close it;
        // branches that pass it to a helper hand it over still open.
        Realm realm = Realm.getDefaultInstance();

        // Picks between the station catalogue and the live-plus-podcasts tree.
        if (Utility.isRadiopup()) {
            // The root shows three browsable folders that share one icon resource.
            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder mediaBuilder = new MediaDescriptionCompat.Builder();
                mediaBuilder.setMediaId(MARKETS_MEDIA_ID);
                mediaBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                mediaBuilder.setTitle("Browse A-Z");
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder mediaBuilder2 = new MediaDescriptionCompat.Builder();
                mediaBuilder2.setMediaId(GENRES_MEDIA_ID);
                mediaBuilder2.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                mediaBuilder2.setTitle("Genres");
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaBuilder2.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder mediaBuilder3 = new MediaDescriptionCompat.Builder();
                mediaBuilder3.setMediaId(FAVORITES_MEDIA_ID);
                mediaBuilder3.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                mediaBuilder3.setTitle("Favorites");
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaBuilder3.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                // The root items hold no Realm data, so the instance is closed before the result
                // is sent.
                realm.close();
                result.sendResult(mediaItems);
            } else if (parentId.equals(MARKETS_MEDIA_ID)) {
                // The market and genre helpers take no Realm, so it is closed before the call.
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);

            } else if (parentId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);

            } else if (parentId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and every other id go to the same helper, which gets the still-open
                // realm and the parent id.
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            }
        } else {
            // Runs for every non-radiopup request: the root uses the count to decide whether
            // Podcasts appears, and the PODCASTS branch passes the sorted results to the playlist
            // helper.
            RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class)
                    .findAll()
                    .sort("title", Sort.ASCENDING);

            if (parentId.equals(ROOT_MEDIA_ID)) {
                // if root, list the main categories (listen live, podcasts)
            /*---LISTEN LIVE---*/
                MediaDescriptionCompat.Builder mediaBuilder = new MediaDescriptionCompat.Builder();
                mediaBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                mediaBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                mediaBuilder.setTitle("Listen Live");
                // Marked playable, not browsable, so choosing it calls onPlayFromMediaId with
                // LISTEN_LIVE_MEDIA_ID instead of opening a folder.
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                /*---PODCASTS---*/
                if (playlists.size() > 0) {
                    MediaDescriptionCompat.Builder mediaBuilder2 = new MediaDescriptionCompat.Builder();
                    mediaBuilder2.setMediaId(PODCASTS_MEDIA_ID);
                    mediaBuilder2.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    mediaBuilder2.setTitle("Podcasts");
                    mediaItems.add(new MediaBrowserCompat.MediaItem(mediaBuilder2.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                realm.close();
                result.sendResult(mediaItems);
            } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
            } else {
                // Any other id is treated as a playlist id and passed through with the open realm.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
            }

        }

    }

    /**
     * Three cases. In radiopup mode every id is first saved by StationManager.saveStreamUrl, then
     * StreamService plays. Otherwise "listenLiveMediaId" starts StreamService, and any other id is
     * looked up as a podcast.
     */
    private void playAndroidAuto(String mediaId) {

        if (Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The podcast is matched on podcastId equal to mediaId; an unknown id starts nothing.
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                // PodcastService starts only if getSelectedPodcast() is non-null after the URL is
                // stored.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent intent = new Intent(this, PodcastService.class);
                    intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_PLAY_REMOTE");
                    try {
                        ContextCompat.startForegroundService(this, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Closed whether or not a podcast was found.
            realm.close();
        }
    }

    /**
     * A PODCASTS player resumes through PodcastService; every other player type, including
     * LISTENLIVE, goes to StreamService.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a stop only to a player that is both current and playing. For example, current player
     * PODCASTS with isPodcastPlaying() false sends no intent at all.
     */
    private void stopAndroidAuto() {

        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS
                && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.airkast.tunekast1581_124.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes a state that offers one action: playing advertises only ACTION_PAUSE, stopped
     * advertises only ACTION_PLAY. Position is fixed at 0 with speed 1.0, and no custom actions
     * are included. It needs mSession, which setupMediaSession sets.
     */
    protected void toggleMediaPlaybackState(boolean playState) {
        PlaybackStateCompat playbackState = null;

        if (playState) {
            playbackState = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PAUSE).setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f).build();
        } else {
            playbackState = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY).setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f).build();
        }

        mSession.setPlaybackState(playbackState);

    }
}
