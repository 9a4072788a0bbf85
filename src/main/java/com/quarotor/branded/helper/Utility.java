/*
 * Small helpers shared by the services: detecting car UI mode and the RADIOPUP meta-data flag,
 * building items for the car's browse tree, putting a player service in the foreground, and
 * creating a MediaPlayer that prepares asynchronously. prepare returns the player before it is
 * ready, so playback must be started from the listener passed to it.
 */
package com.quarotor.branded.helper;

import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import java.io.IOException;

public class Utility {
    public static final String RADIOPUP_META_DATA = "com.quarotor.branded.RADIOPUP";

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not being in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static boolean isRadiopup() {
        BrandedApplication app = BrandedApplication.getContext();
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // True only when the manifest meta-data holds the flag set to true; a missing bundle
            // or flag gives false.
            return metaData != null && metaData.getBoolean(RADIOPUP_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The icon may be null, as it is for stations and podcasts.
     */
    public static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, Bitmap icon, int flags) {
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId).setTitle(title).setIconBitmap(icon).build(), flags);
    }

    /** For the player services, started with startForegroundService. */
    public static void startForeground(Service service) {
        String name = service.getString(R.string.app_name);
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // every start command still leaves one channel.
        NotificationManagerCompat.from(service).createNotificationChannel(
                new NotificationChannelCompat.Builder("player", NotificationManagerCompat.IMPORTANCE_LOW).setName(name).build());
        // Both player services post under notification id 1 with the media-playback type; a
        // service started with startForegroundService must call this soon after it starts.
        ServiceCompat.startForeground(service, 1, new NotificationCompat.Builder(service, "player")
                        .setSmallIcon(R.drawable.android_auto_listen_live).setContentTitle(name).build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    /** A player preparing url that calls onPrepared, or null when url is missing or refused. */
    public static MediaPlayer prepare(String url, MediaPlayer.OnPreparedListener onPrepared) {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(onPrepared);
        try {
            player.setDataSource(url);
            // Returns at once; onPrepared runs later on the looper of the thread that created the
            // player, and only from then on may start be called.
            player.prepareAsync();
            return player;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            player.release();
            return null;
        }
    }
}
