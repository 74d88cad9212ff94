// Plain stand-in for Google Analytics' HitBuilders (the library is not served): only the members the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder setAction(String action) {
            // Plain keys here; the library's builders use parameter keys such as &ea, &ec and &t.
            params.put("action", action);
            return this;
        }

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(params);
            hit.put("type", "event");
            return hit;
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
