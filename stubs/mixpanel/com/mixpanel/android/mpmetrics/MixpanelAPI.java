/*
 * Stand-in for the Mixpanel analytics client, which no package registry here serves. It sends
 * nothing: it records the tracked events and writes them to the log on flush().
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();
    private final String token;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private String distinctId;

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            instances.put(token, instance);
        }
        return instance;
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    /**
     * Before identify() the event gets no distinct_id, because putting null drops the key. The
     * Mixpanel library instead assigns an anonymous distinct ID by itself.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        try {
            events.add(new JSONObject().put("event", eventName).put("distinct_id", distinctId)
                    .put("properties", properties));
        } catch (JSONException e) {
            Log.e("MixpanelAPI", "Event not recorded: " + e.getMessage());
        }
    }

    public synchronized void flush() {
        for (JSONObject event : events) {
            Log.i("MixpanelAPI", token + " " + event);
        }
        events.clear();
    }
}
