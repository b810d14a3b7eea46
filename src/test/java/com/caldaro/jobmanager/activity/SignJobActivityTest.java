/*
 * Drives the signature screen through its confirm rules. The consignment passed in the intent is
 * shown read-only, and confirming with no name and no signature flags both. A pad cleared after
 * drawing still counts as unsigned. Only a drawn signature with a name finishes the screen with
 * RESULT_OK and an intent holding signee, consignment and signature bytes.
 */
package com.caldaro.jobmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.caldaro.jobmanager.R;
import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignJobActivityTest extends JobScreenHarness {

    @Test
    public void nameAndSignatureAreRequiredBeforeTheResultGoesBack() {
        Intent intent = new Intent(app, SignJobActivity.class).putExtra("consignment", "CN-55001");
        // setup() runs the full create-to-resume lifecycle, so the views below are laid out and
        // already show the consignment from the intent.
        SignJobActivity screen = Robolectric.buildActivity(SignJobActivity.class, intent).setup().get();
        EditText consignment = screen.findViewById(R.id.sign_job_consignment_value);
        EditText name = screen.findViewById(R.id.sign_job_name_value);
        SignaturePad pad = screen.findViewById(R.id.sign_job_signature_pad);
        assertEquals("CN-55001", consignment.getText().toString());
        assertFalse(consignment.isEnabled());

        screen.findViewById(R.id.sign_job_confirm_button).performClick();
        assertEquals("Required.", name.getError().toString());
        assertEquals("A signature is required.", ShadowToast.getTextOfLatestToast());

        // a cleared signature counts as none
        name.setText("Jo Mills");
        draw(pad);
        screen.findViewById(R.id.sign_job_clear_button).performClick();
        // Clears the toast from the first confirm, so the next assertion can only pass on a toast
        // raised by this second click.
        ShadowToast.reset();
        screen.findViewById(R.id.sign_job_confirm_button).performClick();
        assertEquals("A signature is required.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        draw(pad);
        screen.findViewById(R.id.sign_job_confirm_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Jo Mills", result.getStringExtra("signee"));
        assertEquals("CN-55001", result.getStringExtra("consignment"));
        byte[] png = result.getByteArrayExtra("signature");
        // Decoding the bytes back into a bitmap shows they hold a readable image, not just any
        // non-empty array.
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
    }
}
