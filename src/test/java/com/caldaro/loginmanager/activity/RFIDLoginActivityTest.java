/*
 * Opens the NFC login screen with and without a discovered tag. A known card id logs its driver in
 * and moves on to the checklist, while an unknown id leaves nobody logged in and falls back to the
 * login screen.
 */
package com.caldaro.loginmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.caldaro.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RFIDLoginActivityTest extends LoginHarness {

    /**
     * Builds the intent that a tag discovery delivers, carrying the id both as the raw extra and
     * inside a mock tag, and launches the screen with it.
     */
    private void tap(byte... id) {
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, id)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0));
        Robolectric.buildActivity(RFIDLoginActivity.class, tag).setup();
    }

    @Test
    public void knownCardLogsInAndUnknownCardOpensLogin() throws Exception {
        // Reports NFC as present before the screen is opened.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        toLogin();
        Robolectric.buildActivity(RFIDLoginActivity.class).setup(); // opened without a tag
        assertNotEquals("Cannot Read From Tag.", ShadowToast.getTextOfLatestToast());
        tap((byte) 0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3);
        assertEquals("u1001", Utils.getCurrentUser().getuID());
        startNext(CheckListActivity.class);

        // Clears the logged-in driver so the second tap is judged on its own.
        Utils.setCurrentUser(null);
        tap((byte) 0x0d, (byte) 0x0e);
        assertNull(Utils.getCurrentUser());
        startNext(LoginActivity.class);
    }
}
