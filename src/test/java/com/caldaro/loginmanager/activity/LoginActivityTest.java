/*
 * Walks the login screen as reached from the splash screen: the user list, device id, vehicle and
 * trailer spinners, and the sign-in errors. It covers name matching that ignores case, the
 * autocomplete pick, the dialog for a locked vehicle, the refresh round trip through the splash
 * screen, and how trailer choice is kept in LoginActivity's static fields. It ends by checking
 * that a destroyed login screen unregisters its battery receiver and stops following the trailer
 * list in the database.
 */
package com.caldaro.loginmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldaro.MyFleetSplashScreen;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.model.User;
import com.caldaro.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

public class LoginActivityTest extends LoginHarness {

    @Test
    public void listsUsersAndAssetsChecksPasswordsAndLockedVehicles() throws Exception {
        LoginActivity login = toLogin();
        ListView users = login.findViewById(R.id.user_list_view);
        assertEquals(3, users.getCount());
        assertEquals("Device ID: driver-123", ((TextView) login.findViewById(R.id.txtDeviceID)).getText().toString());
        assertEquals("TRK-102", ((Spinner) login.findViewById(R.id.asset_vehicle)).getItemAtPosition(1).toString());
        Spinner trailers = login.findViewById(R.id.asset_trailerA);
        assertEquals(3, trailers.getCount());
        assertEquals("None", trailers.getSelectedItem().toString());

        AutoCompleteTextView typed = login.findViewById(R.id.login_manager_autocomplete_user_view);
        signIn(login, "Nobody", "1234", 0);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // An empty name and PIN give two messages at once: the password field error and a toast
        // about the user.
        signIn(login, "", "", 0);
        assertEquals("Required.", ((EditText) login.findViewById(R.id.field_password)).getError().toString());
        assertEquals("You must select a user", ShadowToast.getTextOfLatestToast());
        // alex driver is a known user, but 5678 is not that user's PIN, so nobody is signed in.
        signIn(login, "alex driver", "5678", 0);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertNull(Utils.getCurrentUser());
        // sam carter in lower case is accepted, so names match regardless of case.
        signIn(login, "sam carter", "5678", 0); // the name corrected
        assertEquals("u1002", Utils.getCurrentUser().getuID());
        startNext(CheckListActivity.class);

        typed.setText("car");
        waitFor(() -> typed.getAdapter().getCount() == 1);
        assertEquals("Sam Carter", ((User) typed.getAdapter().getItem(0)).getDisplayName());
        typed.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays out the suggestions
        typed.onCommitCompletion(new CompletionInfo(0, 0, "Sam Carter")); // the suggestion is picked
        // Vehicle row 1 is TRK-102, which is locked, so the sign-in stops at a dialog quoting the
        // vehicle and its fault.
        signIn(login, "", "5678", 1);
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(locked.isShowing());
        assertEquals("TRK-102\nBrake air leak reported; booked into the workshop",
                ((TextView) locked.findViewById(R.id.fault)).getText().toString());
        locked.findViewById(R.id.vehicle_dialog_ok).performClick();
        assertFalse(locked.isShowing());
        // Dismissing the dialog starts nothing; the driver stays on the login screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Refresh goes back through the splash screen, which after its wait starts a fresh login
        // screen.
        login.findViewById(R.id.btnRefresh).performClick();
        startNext(MyFleetSplashScreen.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        startNext(LoginActivity.class);
        login.onBackPressed();
        // Two tones have played by now, and back does not close the screen.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(login.isFinishing());

        trailers.setSelection(1);
        signIn(login, "", "5678", 0);
        // selectedTrailerA and selectedVehicle are static, holding the last sign-in's choice;
        // choosing None sets the trailer to null.
        assertEquals("TRL-201", LoginActivity.selectedTrailerA.id);
        startNext(CheckListActivity.class);
        trailers.setSelection(0); // None: no trailer for this sign-in
        signIn(login, "", "5678", 0);
        assertEquals("u1002", Utils.getCurrentUser().getuID());
        assertEquals("TRK-101", LoginActivity.selectedVehicle.id);
        assertNull(LoginActivity.selectedTrailerA);
        startNext(CheckListActivity.class);

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Counted before the extra screen is built, so an equal count after destroy means its
        // receiver was unregistered.
        int receivers = shadowOf(app).getReceiversForIntent(battery).size();
        ActivityController<LoginActivity> gone = Robolectric.buildActivity(LoginActivity.class).setup();
        Spinner goneTrailers = gone.get().findViewById(R.id.asset_trailerA);
        waitFor(() -> goneTrailers.getCount() == 3);
        gone.destroy();
        assertEquals("a destroyed screen's receiver", receivers, shadowOf(app).getReceiversForIntent(battery).size());
        Utils.getDatabase().getReference().child("assets/trailers/TRL-203/id").setValue("TRL-203");
        // A trailer added to the database reaches the live screen's spinner, while the destroyed
        // one stays at three.
        waitFor(() -> trailers.getCount() == 4);
        assertEquals("a destroyed screen's list", 3, goneTrailers.getCount());
    }
}
