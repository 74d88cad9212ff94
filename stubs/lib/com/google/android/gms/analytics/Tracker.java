// Plain stand-in for Google Analytics' Tracker (the library is not served): it keeps what it is given and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public String screenName;
    public final List<Map<String, String>> hits = new ArrayList<>();

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("screen", screenName);
        hits.add(hit);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
