/*
 * Turns on the external GPS option through published remote config and checks that LocationService
 * then listens on a TCP port for NMEA RMC sentences. A client's sentence becomes the app's last
 * location under the External_GPS provider. Later stationary sentences drive the inactivity
 * logout, and destroying the service releases the port.
 */
package com.caldaro.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * Robolectric instruments these packages so their reads of the system clock follow the shadow
 * clock that idleFor advances.
 */
@Config(instrumentedPackages = {"com.caldaro.service", "com.caldaro.datalogging.utils"})
public class ExternalGpsTest extends AppHarness {

    @Test
    public void takesGprmcLinesFromATcpClientInsteadOfTheGpsProvider() throws Exception {
        publish("external_gps_enabled", true, "external_gps_server_port", "2561");
        login();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class)).create().startCommand(0, 1);
        // A one-element array lets the retry lambda hand the connected socket back out.
        final Socket[] client = new Socket[1];
        // The service opens its listener in the background, so connecting is retried until the
        // port accepts.
        waitFor(() -> {
            try {
                client[0] = new Socket("127.0.0.1", 2561);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        OutputStream out = client[0].getOutputStream();
        out.write("$GPRMC,123519,A,3148.000,S,11551.000,E,000.5,084.4,230394,003.1,W*6A\r\n".getBytes("US-ASCII"));
        out.flush();
        waitFor(() -> Utils.getLastLocation() != null && "External_GPS".equals(Utils.getLastLocation().getProvider()));
        // RMC gives degrees and minutes: 3148.000 S is 31° 48' south, -31.8, and 11551.000 E is
        // 115° 51' east, 115.85.
        assertEquals(-31.8, Utils.getLastLocation().getLatitude(), 1e-4);
        assertEquals(115.85, Utils.getLastLocation().getLongitude(), 1e-4);
        // The RMC speed field is in knots; 0.5 knots is about 0.257 metres per second.
        assertEquals(0.257, Utils.getLastLocation().getSpeed(), 1e-3);

        // Still standing ten minutes later: the idle logout comes from these fixes too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        out.write("$GPRMC,124519,A,3148.000,S,11551.000,E,000.0,084.4,230394,003.1,W*6A\r\n".getBytes("US-ASCII"));
        out.flush();
        waitFor(() -> Utils.getCurrentUser() == null);
        assertEquals("You have been logged out due to inactivity", ShadowToast.getTextOfLatestToast());
        startNext(LoginActivity.class);
        client[0].close();

        // Once the service is gone, its port is free for the next one.
        service.destroy();
        waitFor(() -> {
            // Binding a new server socket succeeds only once nothing else holds the port.
            try (ServerSocket next = new ServerSocket(2561)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }
}
