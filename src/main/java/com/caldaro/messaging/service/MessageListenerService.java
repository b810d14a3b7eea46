/*
 * Receives Firebase Cloud Messaging data messages and turns each non-empty payload into a Message.
 * Missing keys get fixed defaults through get. The Message is then opened at once in
 * ViewMessageActivity under the "message" extra. Incoming payloads therefore interrupt the user
 * with the same screen that the message list opens.
 */
package com.caldaro.messaging.service;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.caldaro.messaging.activity.ViewMessageActivity;
import com.caldaro.messaging.model.Message;

import java.util.Map;

public class MessageListenerService extends FirebaseMessagingService {

    private static final String MESSAGE_ID_TAG = "id";
    private static final String MESSAGE_TITLE_TAG = "title";
    private static final String MESSAGE_TEXT_TAG = "text";
    private static final String MESSAGE_SENDER_TAG = "sender";
    private static final String MESSAGE_TYPE_TAG = "type";
    private static final String MESSAGE_TIME_TAG = "time";
    private static final String MESSAGE_PERIOD_TAG = "period";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with no data entries does nothing; notification-only payloads are not handled
        // here.
        if (remoteMessage.getData().size() > 0) {
            // Construct a new message
            Map<String, String> data = remoteMessage.getData();

            // Get the message data
            if (data != null) {
                String id = get(data, MESSAGE_ID_TAG, "-1");
                String title = get(data, MESSAGE_TITLE_TAG, "Unknown Title");
                String text = get(data, MESSAGE_TEXT_TAG, "Unknown Text");
                String sender = get(data, MESSAGE_SENDER_TAG, "Unknown Sender");
                String type = get(data, MESSAGE_TYPE_TAG, "Unknown Type");
                // Time and period are parsed with Long.parseLong, so a non-numeric value throws
                // and no screen is opened.
                Long time = Long.parseLong(get(data, MESSAGE_TIME_TAG, "-1"));

                Message message = new Message(id, title, text, sender, type, time);
                // A missing period becomes 0. For a "timed" message this makes ViewMessageActivity
                // close on its first countdown tick.
                message.setPeriod(Long.parseLong(get(data, MESSAGE_PERIOD_TAG, "0")));

                Intent intent = new Intent(this, ViewMessageActivity.class);
                intent.putExtra("message", message);
                // NEW_TASK is needed because the activity is started from a service context and
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }

        }
    }

    /**
     * Returns the value for the tag, or def when the key is absent. Each lookup is logged under
     * "MESSAGE", including the values that are null.
     */
    private String get(Map<String, String> data, String tag, String def) {
        String value = data.get(tag);

        Log.d("MESSAGE", "Got: " + tag + " value: " + value);

        if (value == null) {
            return def;
        } else {
            return value;
        }
    }
}
