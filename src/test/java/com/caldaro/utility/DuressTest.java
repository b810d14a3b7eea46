/*
 * Presses the duress button on the main menu twice. The first press runs with a faked internet
 * check answering: the app asks for confirmation, shows a sent toast and starts the sync service
 * that writes a DURESS line. The second press runs with no active network, and the app shows its
 * out-of-range message instead.
 */
package com.caldaro.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.datalogging.services.SyncService;
import com.caldaro.jobmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class DuressTest extends AppHarness {

    @Test
    public void duressAsksWhenOnlineAndSaysNoInternetWhenNot() throws Exception {
        // Plays the network for the app's connectivity check; other addresses go to the real handler.
        final URL real = new URL("https://127.0.0.1/");
        // A factory can be installed only once per JVM; returning null for other protocols leaves
        // their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // Only requests to clients3.google.com are faked; any other https address is
                // rebuilt against real and opened normally.
                if (!u.getHost().equals("clients3.google.com")) {
                    return new URL(real, u.toExternalForm()).openConnection();
                }
                return new HttpURLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public int getResponseCode() {
                        // The app takes a 204 with an empty body as being online, as the
                        // confirmation dialog below shows.
                        return 204;
                    }

                    @Override
                    public int getContentLength() {
                        return 0;
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
        MainMenuActivity menu = mainMenu();
        menu.findViewById(R.id.title_duress_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to send a duress?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Duress Message Sent", ShadowToast.getTextOfLatestToast());
        // The first service started after the send is SyncService, which writes the DURESS line
        // waited for next.
        assertEquals(SyncService.class, startServices().get(0).getClass());
        waitForLine("DURESS,");

        // Removing the active network makes the same button show the out-of-range dialog instead
        // of asking.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu.findViewById(R.id.title_duress_button).performClick();
        assertEquals("Your Device is out of range or not connected to the internet so we cannot send a duress message at this point.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
