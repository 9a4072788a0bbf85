/*
 * A radio station stored in Realm. Queries name the fields market, genre and favorite as strings,
 * so renaming a field breaks the directory. favorite has no getter and is read only through such
 * queries, and streamURL doubles as the station's media id.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Station extends RealmObject {
    private String name;
    private String market;
    private String genre;
    private String streamURL;
    private boolean favorite;

    public Station() {
    }

    public Station(String name, String market, String genre, String streamURL, boolean favorite) {
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamURL = streamURL;
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamURL() {
        return streamURL;
    }
}
