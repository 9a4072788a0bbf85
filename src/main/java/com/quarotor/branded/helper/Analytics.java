/*
 * Sends a streaming_player event to Firebase Analytics with action and source parameters, for
 * example action pause from source android auto.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    /**
     * The context is not used; every caller shares one instance.
     */
    public static Analytics getInstance(Context context) {
        return INSTANCE;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }
}
