/*
 * Gives each test a media browser connected to AndroidAutoService and a way to fire session
 * commands and see which player services they start. It also fills Realm and Robolectric's shadow
 * media player with podcasts, stations and the lengths of their URLs, and it reads the started
 * services' private players back for assertions.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's part, which Robolectric lacks: Android Auto's media browser, Android's session
 * service calling the media session's callback stub, and the system starting the player services.
 */
public class CarClient {
    /**
     * Audio URLs registered with the shadow player; JAZZ and ROCK are also station media ids.
     */
    public static final String EP1 = "http://localhost/ep1", JAZZ = "http://localhost/jazz", ROCK = "http://localhost/rock";
    public final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    public final MediaBrowserCompat browser;
    /**
     * One controller per service class, created on first start and reused afterwards, so a player
     * survives from one command to the next as it would in a running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> players = new HashMap<>();

    public CarClient() {
        ComponentName name = new ComponentName(app, AndroidAutoService.class);
        // The browser's bind is answered with the binder of an AndroidAutoService that has already
        // been created, because Robolectric hands out no binder unless one is registered.
        shadowOf(app).setComponentNameAndServiceForBindService(name, Robolectric.setupService(AndroidAutoService.class)
                .onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection completes on the main looper, so the looper must be idled before
        // browsing.
        idle();
        // Starts made during setup are cleared, so that command reports only what each command
        // itself started.
        shadowOf(app).clearStartedServices();
        // The brand stream gets a length of one hour (3600000 ms) so the shadow player can prepare
        // it.
        store(app.getString(R.string.stream_url), 3600000);
    }

    public static void storePodcasts() {
        // Only ep1 gets a length, two minutes (120000 ms); the playlists are stored p2 first.
        store(EP1, 120000, new PodcastPlaylist("p2", "Morning News"), new PodcastPlaylist("p1", "Interviews"),
                new Podcast("ep1", "Guest Hour", EP1, "p1"), new Podcast("ep2", "Headlines", "http://localhost/ep2", "p2"));
    }

    public void storeStations() {
        // Sets the RADIOPUP meta-data flag on the installed package, where Utility.isRadiopup
        // reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean(Utility.RADIOPUP_META_DATA, true);
        store(JAZZ, 3600000, new Station("Rock 1", "Denver", "Rock", "http://localhost/rock1", false),
                new Station("Jazz", "Austin", "Jazz", JAZZ, true), new Station("Rock 2", "Austin", "Rock", ROCK, true));
    }

    public static void store(String url, int durationMs, RealmObject... objects) {
        // Robolectric's shadow player throws on a data source it has no media info for, so every
        // URL that is played needs this entry; the 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Realm realm = Realm.getDefaultInstance();
        // copyToRealm must run inside a transaction; the arguments are copied and stay unmanaged.
        realm.executeTransaction(r -> List.of(objects).forEach(r::copyToRealm));
        realm.close();
    }

    public List<String> ids(String parentId) {
        List<String> ids = new ArrayList<>();
        browse(parentId).forEach(item -> ids.add(item.getMediaId()));
        return ids;
    }

    public List<MediaItem> browse(String parentId) {
        List<MediaItem> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> items) {
                children.addAll(items);
            }
        });
        // The children arrive on the main looper, so idling is what fills the list; unsubscribing
        // lets the same parent be browsed again later.
        idle();
        browser.unsubscribe(parentId);
        return children;
    }

    /** Calls the session's callback stub, e.g. command("onPlay"); says what it started, as "StreamService PLAY". */
    public String command(String method, Object... args) throws Exception {
        // The framework session's binder stub receives controller calls, so invoking it makes the
        // session run its callback as if a controller had sent the command.
        Object stub = ReflectionHelpers.getField(app.getmSession().getMediaSession(), "mCbStub");
        // The stub's methods take the caller's package name, pid and uid first, so these three
        // values are put ahead of the arguments.
        List<Object> all = new ArrayList<>(List.of("android.auto", 1, 1));
        all.addAll(Arrays.asList(args));
        for (Method m : stub.getClass().getMethods()) {
            // Every public method with this name and argument count is called.
            if (m.getName().equals(method) && m.getParameterCount() == all.size()) {
                m.invoke(stub, all.toArray());
            }
        }
        idle();
        String started = "";
        // Each service start that the command caused is delivered in order; the results are joined
        // with no separator, and an empty string means none was started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The intent reaches onStartCommand of the kept instance, as the system would deliver
            // it.
            players.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, 1);
            idle();
            // The action is cut after _PLAYER_, so an action ending in _PLAYER_PLAY_REMOTE gives
            // PLAY_REMOTE.
            started += type.getSimpleName() + " " + intent.getAction().replaceAll(".*_PLAYER_", "");
        }
        return started;
    }

    public String mediaButton(int keyAction, int keyCode) throws Exception {
        // Wraps the key in a media-button intent and calls onMediaButton with sequence number 0
        // and no result receiver.
        return command("onMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, keyCode)), 0, null);
    }

    public MediaPlayer player(Class<? extends Service> type) {
        // Null when that service was never started; otherwise the service's private mPlayer, which
        // may itself be null.
        return players.containsKey(type) ? ReflectionHelpers.getField(players.get(type).get(), "mPlayer") : null;
    }

    public static String url(MediaPlayer player) {
        // The shadow keeps the DataSource it was given, and that object's dataSource field holds
        // the URL string.
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
