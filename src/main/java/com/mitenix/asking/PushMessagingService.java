/*
 * Turns each incoming Firebase data message into an in-process broadcast that listening screens
 * can react to; only the data map travels.
 */
package com.mitenix.asking;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Passes each push on to the open tabs as the local broadcast WJ_PUSH_NOTIFY, its data as extras.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent("WJ_PUSH_NOTIFY");
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // LocalBroadcastManager delivers only inside this process, and nothing holds the broadcast
        // when no receiver is registered.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
