/*
 * Reads NFC tags and logs in the user whose stored card ID matches the tag's ID. Foreground
 * dispatch is enabled in onResume and disabled in onPause, so tags scanned while the screen is
 * visible come back to this single-top instance through onNewIntent. The launch intent is handled
 * in onCreate as well. NDEF-discovered tags only display their first payload and ID; other intents
 * carrying a tag display the ID and try a login. The login looks the ID up in a serialized user
 * list kept in SharedPreferences and opens CheckListActivity on a match or LoginActivity
 * otherwise.
 */
package com.caldaro.loginmanager.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.caldaro.ObjectSerializer;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.model.User;
import com.caldaro.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class RFIDLoginActivity extends AppCompatActivity {

    PendingIntent mPendingIntent;
    NfcAdapter mAdapter;
    //TextView
    public TextView nfcTextView = null;
    //Counter
    public int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the activity layout

        setContentView(R.layout.activity_rfid_login);

        //Initialise the TextView
        nfcTextView = findViewById(R.id.nfc_contents);

        //Adapter for the NFC Hardware

        mAdapter = NfcAdapter.getDefaultAdapter(this);

        // Without NFC hardware mPendingIntent stays null and the launch intent is not processed;
        // onResume and onPause check mAdapter, so dispatch is never touched.
        if (mAdapter == null) {

            return;

        }

        //PendingIntent to scan for Tags

        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        //Tag operations

        performTagOperations(getIntent());

    }

    @Override
    protected void onResume() {
        super.onResume();
        //Enable the foreground dispatch to give preference to the application when scanning the Tags

        if (mAdapter != null) {

            // Null filters and tech lists ask for every scanned tag to be sent to this activity
            // while it is in the foreground.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        //Disable foreground dispatching

        if (mAdapter != null) {

            mAdapter.disableForegroundDispatch(this);

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {

        // setIntent is not called, so getIntent() still returns the launch intent after a new tag
        // arrives.
        super.onNewIntent(intent);

        //The Tag operations are also performed here to receive intents for newly scanned tags while the UI is running

        performTagOperations(intent);

    }

    /**
     * Any exception while reading, such as a missing tag extra or a message with no records, is
     * caught and shown as a toast instead of crashing; the log calls only trace progress.
     */
    private void performTagOperations(Intent intent) {
        Log.e("tag", "T1");
        try {
            Log.e("tag", "T2");
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                if (rawMessages != null) {
                    NdefMessage[] messages = new NdefMessage[rawMessages.length];

                    for (int i = 0; i < rawMessages.length; i++) {
                        messages[i] = (NdefMessage) rawMessages[i];
                    }
                    // Only the first record of the first message is used, and its raw payload
                    // bytes are decoded with the platform default charset.
                    byte[] payload = messages[0].getRecords()[0].getPayload();
                    String payloadText = new String(payload);

                    Log.e("tag", "robin" + payloadText);
                    // count++ uses the value before incrementing, so the first read shows 0.
                    String text = count++ + "\n" + payloadText + "\nID: " + bytesToHexString(myTag.getId());
                    nfcTextView.setText(text);

                }

            } else if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
                // This branch also catches NDEF-capable tags delivered with another action; it is
                // the only path that attempts a login.
                Log.e("tag", "robin Nope");
                Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                String text = count++ + "\nID: " + bytesToHexString(myTag.getId());
                nfcTextView.setText(text);
                // If the tag ID is empty, the hex string is null, no stored card matches, and
                // LoginActivity opens.
                loginWithCard(bytesToHexString(myTag.getId()));
            }

        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), "Cannot Read From Tag.", Toast.LENGTH_LONG).show();
            Log.e("tag", "T3");

        }
        Log.e("tag", "T4");

    }

    /**
     * This activity is not finished here, so it stays on the back stack under the next screen.
     */
    private void loginWithCard(String id) {
        User user = checkValidCard(id);
        if (user != null) {
            Utils.setCurrentUser(user);
            Intent intent = new Intent(this, CheckListActivity.class);
            startActivity(intent);
        } else {
            //not found need login
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * A missing key falls back to a serialized empty list. If deserializing fails, the assignment
     * is skipped and the list stays empty. Users with no card ID are skipped, IDs compare ignoring
     * case ("0A1B" matches "0a1b"), and the first match wins.
     */
    private User checkValidCard(String id) {
        User user = null;
        ArrayList<User> userArrayList = new ArrayList<>();
        SharedPreferences sharedPref = this.getSharedPreferences("MyFleet", Context.MODE_PRIVATE);
        try {
            userArrayList = (ArrayList<User>) ObjectSerializer.deserialize(sharedPref.getString("Users", ObjectSerializer.serialize(new ArrayList<>())));
        } catch (IOException | ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        boolean found = false;
        if (userArrayList != null) {
            for (int i = 0; i < userArrayList.size() && !found; i++) {
                if (userArrayList.get(i).getCardID() != null && userArrayList.get(i).getCardID().equalsIgnoreCase(id)) {
                    found = true;
                    user = userArrayList.get(i);
                }
            }
        }
        Log.e("tag", "End checking");
        return user;
    }

    /**
     * Turns bytes into lowercase hex, two characters per byte with the high nibble first, e.g.
     * {0x0A, (byte) 0xF3} gives "0af3"; null or empty input returns null.
     */
    private String bytesToHexString(byte[] src) {

        StringBuilder stringBuilder = new StringBuilder();

        if (src == null || src.length <= 0) {

            return null;

        }

        char[] buffer = new char[2];

        for (int i = 0; i < src.length; i++) {

            // The byte is sign-extended when promoted to int; masking with 0x0F after the shift
            // keeps one nibble, so 0xF3 yields 'f' rather than an out-of-range digit.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);

        }

        return stringBuilder.toString();

    }

}
