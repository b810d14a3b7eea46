/*
 * Checks the send-button tabs. Each tab's grid shows its own set's buttons plus the shared ones,
 * still once each after its fragment is detached and reattached, and with the expected drawables.
 * Tapping a button asks for confirmation; confirming shows a toast and queues a Button Event line
 * that the services then send. The helpers build each grid cell afresh through the adapter and
 * join the labels with single spaces.
 */
package com.caldaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caldaro.jobmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SendButtonFragmentTest extends AppHarness {

    /** Each tab lists its own set's buttons and the ALL ones; a confirmed tap sends a Button Event. */
    @Test
    public void buttonTabsListTheirSetAndSendAButtonEvent() throws Exception {
        login();
        MainMenuActivity menu = openTab("Waste");
        assertEquals("Open Maps Bin not out Bin overloaded Bin contaminated Delayed Send help", buttons(menu));
        // its view made again, as when it comes back from the back stack: each button once
        Fragment waste = ((PagerAdapter) ((ViewPager) menu.findViewById(R.id.pager)).getAdapter()).getItem(8);
        menu.getSupportFragmentManager().beginTransaction().detach(waste).commitNow();
        menu.getSupportFragmentManager().beginTransaction().attach(waste).commitNow();
        assertEquals("Open Maps Bin not out Bin overloaded Bin contaminated Delayed Send help", buttons(menu));
        GridView grid = page(openTab("Weed Sprayer")).findViewById(R.id.send_button_grid_view);
        assertEquals("Open Maps Verge tree pruning Overhanging branch Delayed Send help", buttons(grid));
        // Positions follow the label order above: 0 is the maps button, 1 the pruning button, 4
        // the help button.
        assertEquals(R.drawable.map_icon_green, icon(grid, 0));
        assertEquals(R.drawable.verge_tree_prune, icon(grid, 1));
        assertEquals(R.drawable.send_help, icon(grid, 4));

        // The click goes to the item's text view, the same view whose background gives the icon.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.send_button_item_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you wish to send \"Verge tree pruning\" to Operations?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        // The line is only sent once the services run, and waitForLine returns the first sent line
        // with that prefix.
        startServices();
        String line = waitForLine("Button Event,");
        // Field 2 of the comma-separated line is the user id. Everything from the button name on
        // is fixed.
        assertEquals("u1001", line.split(",")[2]);
        assertEquals(",Verge tree pruning,0,10", line.substring(line.indexOf(",Verge")));
    }

    private static String buttons(MainMenuActivity menu) {
        return buttons((GridView) page(menu).findViewById(R.id.send_button_grid_view));
    }

    /**
     * Each label is added with a leading space and the result trimmed, so an empty grid gives an
     * empty string.
     */
    private static String buttons(GridView grid) {
        String text = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            text += " " + ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.send_button_text_view)).getText();
        }
        return text.trim();
    }

    private static int icon(GridView grid, int position) {
        // The icon is identified by the resource id its background drawable was created from.
        return shadowOf(grid.getAdapter().getView(position, null, grid).findViewById(R.id.send_button_item_text).getBackground()).getCreatedFromResId();
    }
}
