// Plain stand-in for Firebase Messaging's RemoteMessage (firebase-installations is not served): only the members the app uses.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Keeps every string entry; Firebase's getData drops its own keys, such as from.
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
        return data;
    }
}
