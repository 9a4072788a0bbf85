/*
 * Prints a scripted car session instead of asserting anything. It walks the podcast tree, then
 * plays, jumps, pauses and resumes an episode and switches to Listen Live; it then adds stations,
 * walks the station directory and plays a station. After each command it shows what was started
 * and where each player stands.
 */
package com.quarotor.branded;

import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.KeyEvent;

import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: a car (Android Auto) on AndroidAutoService, under Robolectric as the host. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class CarExample {
    private final CarClient car = new CarClient();

    @Test
    public void drive() throws Exception {
        CarClient.storePodcasts();
        System.out.println("== Podcast brand");
        walk("rootMediaId", "");
        show("play Guest Hour", car.command("onPlayFromMediaId", "ep1", null));
        show("jump forward", car.command("onCustomAction", "jumpForward30", null));
        show("pause", car.command("onPause"));
        show("play", car.command("onPlay"));
        show("media button pause", car.mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        show("play Listen Live", car.command("onPlayFromMediaId", "listenLiveMediaId", null));

        // The podcasts stored above remain, but the RADIOPUP flag that is now set changes the root
        // to the station directory.
        car.storeStations();
        System.out.println("== Station directory");
        walk("rootMediaId", "");
        show("play Jazz", car.command("onPlayFromMediaId", CarClient.JAZZ, null));
        show("stop", car.command("onStop"));
    }

    /**
     * Recurses into every browsable item, indenting four more spaces at each level.
     */
    private void walk(String parentId, String indent) {
        for (MediaItem item : car.browse(parentId)) {
            System.out.println(indent + item.getDescription().getTitle() + "  [" + item.getMediaId() + "]");
            if (item.isBrowsable()) {
                walk(item.getMediaId(), indent + "    ");
            }
        }
    }

    private void show(String command, String started) {
        System.out.println("> " + command + ": started " + started + "\n  podcast: "
                + describe(car.player(PodcastService.class)) + "; live: " + describe(car.player(StreamService.class)));
    }

    private static String describe(MediaPlayer player) {
        // Positions print in whole seconds, so 30000 ms after one jump forward prints as 30 s.
        return player == null ? "none" : CarClient.url(player) + (player.isPlaying() ? " playing at " : " paused at ")
                + player.getCurrentPosition() / 1000 + " s";
    }
}
