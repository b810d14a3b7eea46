/*
 * Shared steps for the login tests, each acting through the screens' own views. They reach the
 * login screen from the splash screen, sign in with a name, PIN and vehicle row, pick a user row,
 * and submit a checklist. Each step that posts work ends with idle or a wait, so callers can read
 * results right after it. sync also waits for the event queue to drain.
 */
package com.caldaro.loginmanager.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.caldaro.AppHarness;
import com.caldaro.MyFleetSplashScreen;
import com.caldaro.datalogging.db.TransactionDBManager;
import com.caldaro.jobmanager.R;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The way in to the login screens: the splash screen as at launch, then the login screen. */
public abstract class LoginHarness extends AppHarness {

    protected LoginActivity toLogin() throws Exception {
        Robolectric.buildActivity(MyFleetSplashScreen.class).setup();
        // The splash screen starts the login screen only after a delay; the wait ends once an
        // activity is queued.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        LoginActivity login = startNext(LoginActivity.class);
        final Spinner vehicles = login.findViewById(R.id.asset_vehicle);
        // Two vehicles loaded marks the asset lists as filled; tests pick vehicle rows by index.
        waitFor(() -> vehicles.getCount() == 2);
        return login;
    }

    /** Types the name and PIN, picks the vehicle at that row and signs in, as a driver would. */
    protected void signIn(LoginActivity login, String name, String pin, int vehicle) {
        ((EditText) login.findViewById(R.id.login_manager_autocomplete_user_view)).setText(name);
        ((Spinner) login.findViewById(R.id.asset_vehicle)).setSelection(vehicle);
        ((EditText) login.findViewById(R.id.field_password)).setText(pin);
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();
    }

    /** Picks the user at that row of the user list. */
    protected void pick(LoginActivity login, int row) {
        shadowOf((ListView) login.findViewById(R.id.user_list_view)).performItemClick(row);
    }

    /** Signs in from the splash screen on and returns the checklist that opens. */
    protected CheckListActivity checklist(String name, String pin) throws Exception {
        signIn(toLogin(), name, pin, 0);
        return startNext(CheckListActivity.class);
    }

    /** Ticks every question except those named, scrolls to the end and submits, as a driver would. */
    protected void submit(CheckListActivity list, String... unticked) {
        LinearLayout questions = list.findViewById(R.id.precheck_question_list);
        // Only CheckBox children are questions; other children, such as section headings, are left
        // alone.
        for (int i = 0; i < questions.getChildCount(); i++) {
            if (questions.getChildAt(i) instanceof CheckBox) {
                CheckBox box = (CheckBox) questions.getChildAt(i);
                box.setChecked(!Arrays.asList(unticked).contains(box.getText().toString()));
            }
        }
        ScrollView scroll = list.findViewById(R.id.precheck_scroll_view);
        scroll.fullScroll(View.FOCUS_DOWN);
        // the window's draw pass tells of the scroll; the host draws no frames
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        View submit = list.findViewById(R.id.precheck_submit_button);
        // Fails early if the scroll did not enable submit.
        assertTrue(submit.isClickable());
        submit.performClick();
        idle();
    }

    /** Runs the sync the app asked for (the latest request) and waits until the queue is empty. */
    @Override
    protected void sync() throws Exception {
        super.sync();
        // Tests read logged lines right after sync; waiting for an empty event table means none is
        // still queued.
        waitFor(() -> TransactionDBManager.getInstance().getEventDao().countOf() == 0);
    }
}
