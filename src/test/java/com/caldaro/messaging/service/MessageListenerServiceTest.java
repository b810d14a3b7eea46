/*
 * Feeds push messages straight into the messaging service and checks the message screen it opens
 * for each type. push logs in, hands the service a data message with the given id, type and
 * period, and returns the screen started for it. reply presses a button, expects the screen to
 * close, and waits for the synced reply line for that message id.
 */
package com.caldaro.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caldaro.AppHarness;
import com.caldaro.jobmanager.R;
import com.caldaro.messaging.activity.ViewMessageActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MessageListenerServiceTest extends AppHarness {

    private ViewMessageActivity push(String id, String type, String period) {
        login();
        // The service is created but not started; onMessageReceived is called directly with the
        // data fields the message carries.
        Robolectric.buildService(MessageListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("u1001@fcm.googleapis.com").addData("id", id).addData("title", "Pickup")
                        .addData("text", "Take the extra pickup?").addData("sender", "Dispatch").addData("type", type)
                        .addData("time", "1800000000000").addData("period", period).build());
        return startNext(ViewMessageActivity.class);
    }

    private String reply(ViewMessageActivity view, int button, String id) throws Exception {
        view.findViewById(button).performClick();
        assertTrue(view.isFinishing());
        startSyncs();
        // The comma after the id keeps it from matching a longer id that starts with the same
        // characters.
        return waitForLine("Message Reply,driver-123,u1001," + id + ",");
    }

    @Test
    public void promptAndConfirmSendTheirReplyAndClose() throws Exception {
        ViewMessageActivity prompt = push("m3001", "prompt", "0");
        assertEquals("Take the extra pickup?", ((TextView) prompt.findViewById(R.id.message_contents_value)).getText().toString());
        // A prompt shows only the prompt buttons; a confirm, below, shows only the confirm group.
        assertEquals(View.GONE, prompt.findViewById(R.id.message_confirm_button_group).getVisibility());
        assertTrue(reply(prompt, R.id.message_positive_button, "m3001").endsWith(",Yes"));

        ViewMessageActivity confirm = push("m3002", "confirm", "0");
        assertEquals(View.GONE, confirm.findViewById(R.id.message_prompt_button_group).getVisibility());
        assertTrue(reply(confirm, R.id.message_confirm_button, "m3002").endsWith(",Ok"));
    }

    @Test
    public void timedCountsDownAndClosesItself() throws Exception {
        // A period of 2000 counts down in whole seconds: the button reads Closing in 2, then
        // Closing in 1 after one second, and the screen finishes after the second.
        ViewMessageActivity timed = push("m3003", "timed", "2000");
        Button button = timed.findViewById(R.id.message_confirm_button);
        assertEquals("Closing in 2", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Closing in 1", button.getText().toString());
        assertFalse(timed.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timed.isFinishing());
    }
}
