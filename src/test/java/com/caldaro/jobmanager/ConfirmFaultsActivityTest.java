/*
 * Goes through the login checklist and submits with two items, first cancelling the confirmation
 * dialog and then accepting it. The two items come back on ConfirmFaultsActivity joined by " - ",
 * and its button leads to the main menu.
 */
package com.caldaro.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.caldaro.MainMenuActivity;
import com.caldaro.loginmanager.activity.CheckListActivity;
import com.caldaro.loginmanager.activity.LoginHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConfirmFaultsActivityTest extends LoginHarness {

    @Test
    public void listsTheConfirmedFaultsAndOpensTheMainMenu() throws Exception {
        CheckListActivity list = checklist("Alex Driver", "1234");
        submit(list, "Licence and work diary on board", "Tyres and wheel nuts");
        // Cancelling the dialog must start no activity; the submit button is then pressed again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        list.findViewById(R.id.precheck_submit_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that follows the accept before the started activity is checked.
        idle();

        ConfirmFaultsActivity faults = startNext(ConfirmFaultsActivity.class);
        // The faults text lists the items in the order they were passed to submit.
        assertEquals("Licence and work diary on board - Tyres and wheel nuts",
                ((TextView) faults.findViewById(R.id.txtFaults)).getText().toString());
        Button confirm = faults.findViewById(R.id.btnConfirmFaults);
        assertEquals("Confirm Faults", confirm.getText().toString());
        confirm.performClick();
        startNext(MainMenuActivity.class);
    }
}
