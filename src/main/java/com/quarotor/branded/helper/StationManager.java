/*
 * Builds the station directory a car browses from the Station rows in Realm, and remembers the
 * stream URL last chosen. Market and genre folders list each distinct value once, sorted, and a
 * folder's media id is the value itself, which generateAndroidAutoStationItems then matches
 * against both market and genre. Each station's media id is its stream URL, so a chosen station
 * can be played from its id alone.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

public class StationManager {
    public static void generateAndroidAutoMarketItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        generateFolderItems(result, mediaItems, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        generateFolderItems(result, mediaItems, Station::getGenre);
    }

    /** The favourite stations, or those whose market or genre is parentId; each plays its stream URL. */
    public static void generateAndroidAutoStationItems(Result<List<MediaItem>> result, Realm realm, String parentId,
            List<MediaItem> mediaItems, Context context) {
        RealmQuery<Station> query = realm.where(Station.class);
        // The favourites id selects stations flagged favorite; any other parentId matches stations
        // whose market or genre equals it, so a value used both as a market and as a genre lists
        // the stations of both.
        query = AndroidAutoService.FAVORITES_MEDIA_ID.equals(parentId) ? query.equalTo("favorite", true)
                : query.equalTo("market", parentId).or().equalTo("genre", parentId);
        for (Station station : query.findAll()) {
            mediaItems.add(Utility.mediaItem(station.getStreamURL(), station.getName(), null, MediaItem.FLAG_PLAYABLE));
        }
        // Closes the realm the caller passed in, so the caller must not use it afterwards.
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void saveStreamUrl(String streamUrl) {
        preferences().edit().putString("streamUrl", streamUrl).apply();
    }

    public static String getStreamUrl() {
        // Null until a stream URL has been saved.
        return preferences().getString("streamUrl", null);
    }

    private static SharedPreferences preferences() {
        // Depends on BrandedApplication.onCreate having run.
        return BrandedApplication.getContext().getSharedPreferences("stations", Context.MODE_PRIVATE);
    }

    /** One browsable folder per distinct value of the stations' field, A to Z. */
    private static void generateFolderItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems,
            Function<Station, String> field) {
        Realm realm = Realm.getDefaultInstance();
        // The TreeSet drops repeats and sorts in natural order, so the markets Denver, Austin,
        // Austin give Austin, Denver. A null market or genre makes add throw NullPointerException.
        Set<String> names = new TreeSet<>();
        for (Station station : realm.where(Station.class).findAll()) {
            names.add(field.apply(station));
        }
        // Only strings are kept past this point, so the realm can close before the items are
        // built.
        realm.close();
        for (String name : names) {
            mediaItems.add(Utility.mediaItem(name, name, null, MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
    }
}
