/*
 * Checks the preset message buttons on the main menu. Their background colours follow list order,
 * and tapping one asks for confirmation before a Message line with that text is synced.
 */
package com.caldaro.messaging.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ListView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SendMessageFragmentTest extends AppHarness {

    @Test
    public void presetsAreColouredByPriorityAndATapAsksThenSends() throws Exception {
        login();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        final ListView list = menu.findViewById(R.id.send_message_list);
        waitFor(() -> list.getChildCount() == 3);

        // These are the expected colours for rows 0, 1 and 2 in order; getColor resolves each
        // resource so it can be compared with the button's plain colour drawable.
        int[] colours = {R.color.lightRed, R.color.blue, R.color.green};
        for (int i = 0; i < 3; i++) {
            Button button = list.getChildAt(i).findViewById(R.id.messaging_sendable_message_item_text);
            assertEquals(menu.getColor(colours[i]), ((ColorDrawable) button.getBackground()).getColor());
        }
        Button first = list.getChildAt(0).findViewById(R.id.messaging_sendable_message_item_text);
        assertEquals("Running late", first.getText().toString());

        first.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send message \"Running late\" to Operations?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        startSyncs();
        // The split keeps only the text before the first four digits followed by a hyphen;
        // driver-123 has just three digits before its comma, so it survives and the comparison
        // covers the line type and both ids.
        assertEquals("Message,driver-123,u1001,", waitForLine("Running late").split("\\d{4}-")[0]);
    }
}
