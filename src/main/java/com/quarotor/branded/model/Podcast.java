/*
 * A podcast episode stored in Realm. playlistId points at a PodcastPlaylist id, podcastId is the
 * media id shown to the car, and podcastURL is both the audio source and the field that
 * getSelectedPodcast queries by name.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {
    private String podcastId;
    private String title;
    private String podcastURL;
    private String playlistId;

    public Podcast() {
    }

    public Podcast(String podcastId, String title, String podcastURL, String playlistId) {
        this.podcastId = podcastId;
        this.title = title;
        this.podcastURL = podcastURL;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }
}
