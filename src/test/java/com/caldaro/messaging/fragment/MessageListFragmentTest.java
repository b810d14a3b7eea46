/*
 * Checks the main menu inbox against the database. Rows are read back through the adapter as title
 * and button text, and writes under the driver's messages node must show up live, newest first.
 * Tapping a row's button opens the message screen with its sender and text.
 */
package com.caldaro.messaging.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;
import com.caldaro.messaging.activity.ViewMessageActivity;
import com.caldaro.messaging.model.Message;
import com.caldaro.utility.Utils;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageListFragmentTest extends AppHarness {

    @Test
    public void inboxListsNewestFirstLiveAndOpensAMessage() throws Exception {
        login();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        final ListView list = menu.findViewById(R.id.inbox_message_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Each row appears as its title, its button text and a bar, so three messages give three
        // bar-terminated entries.
        assertEquals("Extra pickup Reply|Depot gate code Reply|Fuel card View|", rows(list));

        DatabaseReference inbox = Utils.getDatabase().getReference().child("drivers").child("u1001").child("messages");
        // A message with a later time than the others goes to the top, and clearing m1003 drops
        // the Fuel card row.
        inbox.child("m2000").setValue(new Message(null, "Road closed", "Use Mill Street.", "Dispatch", "confirm", 1800000000000L));
        inbox.child("m1003").setValue(null);
        waitFor(() -> rows(list).equals("Road closed Reply|Extra pickup Reply|Depot gate code Reply|"));

        // Builds row 0 fresh from the adapter, so the click lands on the newest message, Road
        // closed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.message_view_message_button).performClick();
        ViewMessageActivity view = startNext(ViewMessageActivity.class);
        assertEquals("Message from Dispatch", ((TextView) view.findViewById(R.id.message_main_heading)).getText().toString());
        assertEquals("Use Mill Street.", ((TextView) view.findViewById(R.id.message_contents_value)).getText().toString());
    }

    /**
     * Builds every row with a null recycled view, so each is inflated anew and its texts come
     * straight from the adapter's data.
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.message_item_title_value)).getText()).append(' ')
                    .append(((Button) row.findViewById(R.id.message_view_message_button)).getText()).append('|');
        }
        return rows.toString();
    }
}
