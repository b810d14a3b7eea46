/*
 * Checks the sites tab on the main menu and the site screen against live database changes. The
 * tab's expandable list is read back as region groups of sorted site rows. It is filtered by the
 * search box and kept in step as sites move, appear or vanish, and a row opens SiteActivity for
 * its id. On that screen a faked map delegate records what the map was asked to draw, the key
 * button toggles the session and the keyOn flag, and the maps button hands a destination to
 * another app. A second test shows the maps button does nothing before the site's data has loaded.
 */
package com.caldaro.sitemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;
import com.caldaro.datalogging.services.SyncService;
import com.caldaro.sitemanager.activity.SiteActivity;
import com.caldaro.sitemanager.fragment.SiteListFragment;
import com.caldaro.utility.Utils;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SitesTest extends AppHarness {

    /** What the map (Google Play services' side) was asked to do: the last arguments by method. */
    private final Map<String, Object[]> mapCalls = new HashMap<>();

    @Test
    public void sitesTabGroupsSearchesFollowsChangesAndOpensTheSiteScreen() throws Exception {
        login();
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        // The tab is found by fragment type, and its root view holds both the list and the search
        // box.
        View tab = menu.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SiteListFragment).findFirst().get().getView();
        ExpandableListView list = tab.findViewById(R.id.site_list);
        waitFor(() -> groups(list).size() == 2);
        assertEquals("[North: S12 Between Quarry Lane & Mill Street, South: S20 Between Harbour Road & Dock Street]", groups(list).toString());

        SearchView search = tab.findViewById(R.id.site_list_search);
        // The filter matches address text regardless of case, so dock finds the row whose address
        // reads Dock Street.
        search.setQuery("dock", false);
        assertEquals("[South: S20 Between Harbour Road & Dock Street]", groups(list).toString());
        // Clearing the query restores both groups before the changes below.
        search.setQuery("", false);

        // The back office moves S20 to North and adds S05 there: both regions' lists stay sorted.
        DatabaseReference sites = Utils.getDatabase().getReference().child("sites");
        sites.child("S20").child("region").setValue("North");
        Map<String, Object> s05 = new HashMap<>();
        s05.put("id", "S05");
        s05.put("region", "North");
        s05.put("address1", "Bay Road");
        s05.put("address2", "Pier Street");
        sites.child("S05").setValue(s05);
        // With S20 moved, South has no sites left and its group disappears, leaving one group.
        waitFor(() -> groups(list).size() == 1);
        assertEquals("[North: S05 Between Bay Road & Pier Street; S12 Between Quarry Lane & Mill Street; S20 Between Harbour Road & Dock Street]",
                groups(list).toString());

        // The list's own click on a row (a key press on the selected row) opens the site too.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
        assertEquals("S20", shadowOf(app).getNextStartedActivity().getStringExtra("siteId"));

        // A tap on S12 opens its screen.
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick();
        SiteActivity site = startNext(SiteActivity.class);
        waitFor(() -> text(site, R.id.site_type_label).equals("Site: S12"));
        // The screen prefixes address1 with Between and address2 with an ampersand; the maps link
        // below uses address1 bare.
        assertEquals("Between Quarry Lane", text(site, R.id.site_destination_value));
        assertEquals("& Mill Street", text(site, R.id.site_destination2_value));

        // Google Play services hands the screen its map: the site's polygon, the camera on its centre.
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate.class));
        site.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class)));
        // The site's polygon is drawn with four corners.
        assertEquals(4, ((PolygonOptions) mapCalls.get("addPolygon")[0]).getPoints().size());
        // The camera was moved to a position with zoom 17; camera reads these arguments back out
        // of the wrapped update.
        assertEquals("[lat/lng: (-31.9453125,115.8671875), 17.0]", camera("moveCamera"));
        site.findViewById(R.id.site_recentre_map).performClick();
        // The recentre button animates to the same position and zoom.
        assertEquals("[lat/lng: (-31.9453125,115.8671875), 17.0]", camera("animateCamera"));

        // Radio Check starts the session (Key On line, keyOn true); Stop Session ends it.
        Button key = site.findViewById(R.id.site_key_on_off_button);
        assertEquals("Radio Check", key.getText().toString());
        // Drains every service started so far from the shadow queue, so what is started below
        // comes from the key presses.
        while (shadowOf(app).getNextStartedService() != null) { }
        key.performClick();
        assertEquals("Stop Session", key.getText().toString());
        // The flag is written as soon as the button is tapped, before any sync runs.
        assertEquals(true, read("users/u1001/keyOn"));
        startService(SyncService.class);
        waitForLine("Key On,");
        key.performClick();
        assertEquals("Radio Check", key.getText().toString());
        startService(SyncService.class);
        waitForLine("Key Off,");
        assertEquals(false, read("users/u1001/keyOn"));

        site.findViewById(R.id.site_open_maps_button).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        // The destination is address1 alone, without the Between prefix shown on screen.
        assertEquals("http://maps.google.com/maps?daddr=Quarry Lane", maps.getDataString());

        // The site is deleted while open: the screen closes with its toast. With every site gone
        // the tab shows its empty view.
        sites.setValue(null);
        // Clearing the whole sites node removes S12 while its screen is open.
        waitFor(site::isFinishing);
        assertEquals("Site has been deleted from database", ShadowToast.getTextOfLatestToast());
        waitFor(() -> tab.findViewById(R.id.site_list_empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // A site comes back and goes again while the tab is paused: back in front, it shows its empty view.
        sites.child("S05").setValue(s05);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The pause comes once the list is visible again, so the deletion below happens while the
        // tab is not in front and must show after resume.
        controller.pause();
        sites.setValue(null);
        idle();
        controller.resume();
        waitFor(() -> tab.findViewById(R.id.site_list_empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void openInMapsBeforeTheSiteHasComeDoesNothing() {
        login();
        SiteActivity site = Robolectric.buildActivity(SiteActivity.class,
                new Intent(app, SiteActivity.class).putExtra("siteId", "S12")).create().start().resume().get();
        site.findViewById(R.id.site_open_maps_button).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Each group of the list as "region: id address; ..." */
    private static List<String> groups(ExpandableListView list) {
        // Each group is built as its header text, a colon, then its child rows joined by
        // semicolons, where each row is type, destination and second destination separated by
        // spaces.
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            List<String> rows = new ArrayList<>();
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, list);
                rows.add(((TextView) row.findViewById(R.id.site_list_type)).getText() + " "
                        + ((TextView) row.findViewById(R.id.site_list_destination)).getText() + " "
                        + ((TextView) row.findViewById(R.id.site_list_destination2)).getText());
            }
            groups.add(a.getGroup(g) + ": " + String.join("; ", rows));
        }
        return groups;
    }

    /**
     * The argument recorded for method is the wrapper that fake made for a camera update, so
     * unwrapping it gives that update's own arguments, printed as a list.
     */
    private String camera(String method) {
        return Arrays.toString((Object[]) ObjectWrapper.unwrap((IObjectWrapper) mapCalls.get(method)[0]));
    }

    /** A Google Play services delegate: keeps each call's arguments; a camera update wraps its own. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        // Every call overwrites the entry for its method name, so mapCalls holds only the latest
        // arguments.
        InvocationHandler handler = (proxy, method, args) -> {
            mapCalls.put(method.getName(), args);
            Class<?> r = method.getReturnType();
            // A wrapper return carries the call's own arguments, which is how camera later
            // recovers what an update was built from.
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(args);
            // Interface returns become further fakes that record into the same map, so chained
            // delegate calls keep working.
            if (r.isInterface()) return fake(r);
            // Other calls get false, zero or null.
            return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
