/*
 * Covers the zoned job screen for J1002: the job's text fields, the map it draws once ready, the
 * external GPS location source, the session button that toggles the user's keyOn flag, and
 * confirmed completion that archives the job with its site id. Google Play services is replaced by
 * dynamic proxies that write every call into mapCalls, so the test reads polygons, camera moves
 * and the location source back out of that list. A second test checks that open in maps does
 * nothing before the job has loaded.
 */
package com.caldaro.jobmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.caldaro.jobmanager.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.ILocationSourceDelegate;
import com.google.android.gms.maps.internal.zzah;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ZonedJobActivityTest extends JobScreenHarness {

    /** What the map service was asked: each call's name, then its arguments. */
    private final List<Object> mapCalls = new ArrayList<>();

    /** Plays Google Play services' side of an interface: records each call, answers with another fake. */
    private Object fake(Class<?> type) {
        // Every method call is recorded before it is answered. Interface return types get a fresh
        // recording fake, so chained calls are captured too; boolean returns false and any other
        // type gets null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            mapCalls.add(method.getName());
            mapCalls.addAll(args == null ? Arrays.asList() : Arrays.asList(args));
            Class<?> answer = method.getReturnType();
            return answer.isInterface() ? fake(answer) : answer == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    public void driverRunsASessionAndCompletesTheZonedJob() throws Exception {
        // Published before the screen opens, so the map is given the external location source read
        // back below.
        publish("external_gps_enabled", true);
        final ZonedJobActivity screen = open(ZonedJobActivity.class, "J1002");
        final TextView type = screen.findViewById(R.id.job_type_label);
        waitFor(() -> "Verge collection".equals(type.getText().toString()));
        assertEquals("Between Quarry Lane", ((TextView) screen.findViewById(R.id.job_destination_value)).getText().toString());
        assertEquals("& Mill Street", ((TextView) screen.findViewById(R.id.job_destination2_value)).getText().toString());
        assertEquals("Site: S12", ((TextView) screen.findViewById(R.id.job_customer_value)).getText().toString());

        // the map comes ready, as Google Play services would report it
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) fake(ICameraUpdateFactoryDelegate.class));
        screen.onMapReady(new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class)));
        List<List<LatLng>> polygons = new ArrayList<>();
        // Every PolygonOptions argument in the recording is a polygon the screen added, kept in
        // call order.
        for (Object call : mapCalls) {
            if (call instanceof PolygonOptions) {
                polygons.add(((PolygonOptions) call).getPoints());
            }
        }
        assertEquals(Arrays.asList(new LatLng(-31.955, 115.88), new LatLng(-31.955, 115.885),
                new LatLng(-31.96, 115.885), new LatLng(-31.96, 115.88)), polygons.get(0));
        assertEquals(new LatLng(-31.95, 115.86), polygons.get(1).get(3));
        assertEquals(2, polygons.size());
        int zoom = mapCalls.indexOf("newLatLngZoom");
        // With mapCalls holding [..., "newLatLngZoom", centre, 17f, ...], the two entries after
        // the name are the centre and the zoom level.
        assertEquals(Arrays.asList(new LatLng(-31.9453125, 115.8671875), 17f), mapCalls.subList(zoom + 1, zoom + 3));
        assertTrue(mapCalls.contains("moveCamera"));
        // The map turns the external GPS source on, then off: a later location update no longer reaches it.
        ILocationSourceDelegate source = (ILocationSourceDelegate) mapCalls.get(mapCalls.indexOf("setLocationSource") + 1);
        source.activate((zzah) fake(zzah.class));
        source.deactivate();
        mapCalls.clear();
        app.sendBroadcast(new Intent("com.caldaro.BROADCAST_LOCATION_UPDATED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        // mapCalls was cleared after deactivate, so an empty list means the location broadcast led
        // to no call on the fake listener.
        assertEquals(Arrays.asList(), mapCalls);

        Button session = screen.findViewById(R.id.job_key_on_off_button);
        assertEquals("Start Session", session.getText().toString());
        session.performClick();
        assertEquals("Stop Session", session.getText().toString());
        // Each click flips the label and writes the new keyOn state for u1001.
        assertEquals(true, read("users/u1001/keyOn"));
        session.performClick();
        assertEquals("Start Session", session.getText().toString());
        assertEquals(false, read("users/u1001/keyOn"));
        sync();
        // Both session changes are logged as lines once the sync has run.
        waitForLine("Key On,");
        waitForLine("Key Off,");

        // completing asks first; going back leaves the job open
        screen.findViewById(R.id.job_complete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(read("drivers/u1001/jobs/J1002") instanceof Map);
        screen.findViewById(R.id.job_complete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Completion is written asynchronously; the driver's copy vanishing marks that it has
        // finished.
        waitFor(() -> read("drivers/u1001/jobs/J1002") == null);
        Map<?, ?> archived = (Map<?, ?>) read("archive/jobs/J1002");
        assertEquals("S12", archived.get("siteid"));
        assertTrue(archived.get("timeCompleted") instanceof Long);
        assertTrue(screen.isFinishing());
        sync();
        assertTrue(waitForLine("Job Completed").contains(",u1001,J1002,"));
    }

    @Test
    public void openInMapsBeforeTheJobHasComeDoesNothing() {
        // No wait follows, so the job has not arrived when the maps button is pressed, and no
        // activity is started.
        ZonedJobActivity screen = Robolectric.buildActivity(ZonedJobActivity.class,
                new Intent(app, ZonedJobActivity.class).putExtra("jobID", "J1002")).create().start().resume().get();
        screen.findViewById(R.id.job_open_maps_button).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
