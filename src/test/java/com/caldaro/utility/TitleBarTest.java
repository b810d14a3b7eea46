package com.caldaro.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.MainMenuActivityTest;
import com.caldaro.fatiguemonitor.FatigueMonitorService;
import com.caldaro.hazardwarning.service.HazardWarningService;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.loginmanager.model.Vehicle;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TitleBarTest extends AppHarness {

    /** Starts every service the app asked for, as the system would, and returns their names. */
    public static List<String> startServices(Application app) throws Exception {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
            Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
        }
        return names;
    }

    public static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static MainMenuActivity mainMenu(Application app) throws Exception {
        Utils.setCurrentUser(MainMenuActivityTest.alex());
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        startServices(app);
        assertEquals("Alex Driver", ((TextView) menu.findViewById(R.id.title_driver_name)).getText().toString());
        return menu;
    }

    @Test
    public void logOffAsksThenLogsOut() throws Exception {
        LoginActivity.selectedVehicle = new Vehicle();
        LoginActivity.selectedVehicle.id = "TRK-101";
        MainMenuActivity menu = mainMenu(app);
        menu.findViewById(R.id.fatigue_monitor_working_button).performClick();
        startServices(app);
        waitForLine("Key On,");

        menu.findViewById(R.id.title_logout_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log off?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        startNext(LoginActivity.class);
        startServices(app);
        waitForLine("Key Off,");
        waitForLine("Driver Logoff,");
        assertTrue(waitForLine("Vehicle Logoff,").contains("TRK-101"));
        assertNull(Utils.getCurrentUser());
        assertEquals(false, read("users/u1001/loggedIn"));
        assertEquals(false, read("users/u1001/keyOn"));
        assertEquals(1, ((Map<?, ?>) read("events/" + Utils.convertLongToDateString(System.currentTimeMillis()) + "/u1001/logout")).size());
        List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(HazardWarningService.class.getName()));
        assertTrue(stopped.contains(FatigueMonitorService.class.getName()));
    }
}
