/*
 * Signs Alex Driver in with a trailer chosen and runs both checklists. The vehicle check is
 * submitted fully ticked; the trailer check leaves Load secured unticked, which after a confirm
 * dialog reaches the faults screen. The test then checks the logged lines, the loggedIn flag and a
 * single login event, with the default locale switched to German and restored after each test.
 */
package com.caldaro.loginmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldaro.jobmanager.ConfirmFaultsActivity;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.Map;

public class CheckListActivityTest extends LoginHarness {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void vehicleAndTrailerChecklistsLogTheDriverOn() throws Exception {
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        CheckListActivity list = checklist("Alex Driver", "1234");
        assertEquals("Daily Vehicle Check", ((TextView) list.findViewById(R.id.precheck_title)).getText().toString());
        LinearLayout questions = list.findViewById(R.id.precheck_question_list);
        assertEquals(7, questions.getChildCount()); // no trailer chosen: no Trailer A section
        assertEquals("Vehicle Checks (TRK-101)", ((TextView) questions.getChildAt(3)).getText().toString());
        // Submit stays unclickable until the list has been scrolled to its end; submit in the
        // harness does that scroll.
        assertFalse(list.findViewById(R.id.precheck_submit_button).isClickable());

        ((CheckBox) list.findViewById(R.id.trailerCheckBox)).setChecked(true);
        ((EditText) list.findViewById(R.id.trailerEditText)).setText("TRL-201");
        submit(list);
        CheckListActivity trailer = startNext(CheckListActivity.class);
        assertEquals("Trailer Check", ((TextView) trailer.findViewById(R.id.precheck_title)).getText().toString());
        submit(trailer, "Load secured");
        // The unticked item raises a confirmation; its positive button lets the fault go through.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ConfirmFaultsActivity faults = startNext(ConfirmFaultsActivity.class);
        assertEquals("Load secured", ((TextView) faults.findViewById(R.id.txtFaults)).getText().toString());

        sync();
        // The numbers in this line use dots, not commas, even under the German locale.
        assertTrue(waitForLine("Driver Logon").endsWith(",0.0,-1.0,u1001,"));
        assertTrue(waitForLine("Vehicle Logon").contains(",u1001,TRK-101,"));
        assertTrue(waitForLine("PTCComplete").contains(",u1001,") && waitForLine("PTCComplete").endsWith(",7,011111,,TRL-201,8,011,"));
        assertEquals(true, read("users/u1001/loggedIn"));
        String today = Utils.convertLongToDateString(System.currentTimeMillis());
        // Two checklists were submitted, yet there is one login event and one of each logon line.
        assertEquals(1, ((Map<?, ?>) read("events/" + today + "/u1001/login")).size());
        assertEquals(1, count("Driver Logon"));
        assertEquals(1, count("Vehicle Logon"));
    }
}
