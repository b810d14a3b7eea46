/*
 * Collects a signee name, an optional consignment and a drawn signature, then hands them back to
 * the calling activity as result extras under the three tag keys. Two remote-config flags decide
 * whether the consignment field is shown (prefilled from the intent and read-only) and whether the
 * pad's container is rotated 180 degrees. The pad listener keeps isSigned in step with the
 * drawing. Confirm runs validateInput, compresses the bitmap to PNG bytes, sets RESULT_OK and
 * finishes. Every touch-down on the screen is also reported to MyFleetLogic.
 */
package com.caldaro.jobmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import java.io.ByteArrayOutputStream;

public class SignJobActivity extends AppCompatActivity {

    /**
     * The consignment key is used both to read the incoming extra and to write the returned one.
     */
    public static final String CONSIGNMENT_TAG = "consignment";
    public static final String SIGNEE_TAG = "signee";
    public static final String SIGNATURE_TAG = "signature";

    private FirebaseRemoteConfig mConfig;

    private EditText mConsignment;
    private EditText mSignee;
    private Button mConfirmSignature;
    private Button mClearSignature;
    private SignaturePad mSignaturePad;
    /**
     * Written only by the pad listener and the initial reset, and read by validateInput to require
     * a signature.
     */
    private boolean isSigned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobmanager_activity_sign_job);

        this.mConfig = FirebaseRemoteConfig.getInstance();

        Utils.setTitleBar(this, this);

        // Show/hide consignment input field
        this.mConsignment = findViewById(R.id.sign_job_consignment_value);
        // When the flag is off, the label and field are both hidden, and confirmSignature checks
        // the same flag so no consignment is returned.
        if (!this.mConfig.getBoolean("job_view_enable_consignment_input_field")) {
            findViewById(R.id.sign_job_consignment_label).setVisibility(View.GONE);
            this.mConsignment.setVisibility(View.GONE);
        } else {
            String consignmentText = getIntent().getStringExtra(CONSIGNMENT_TAG);
            this.mConsignment.setText(consignmentText);
            // Disabled so the consignment passed in is returned as received.
            this.mConsignment.setEnabled(false);
        }

        this.mSignee = findViewById(R.id.sign_job_name_value);

        // Signature Pad
        this.mSignaturePad = findViewById(R.id.sign_job_signature_pad);
        this.mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {}
            @Override
            public void onSigned() {
                // Set once a stroke is completed, so Confirm can pass the signature check.
                SignJobActivity.this.isSigned = true;
            }
            @Override
            public void onClear() {
                // Clearing the pad, including through the Clear button, makes a new signature
                // necessary before Confirm succeeds.
                SignJobActivity.this.isSigned = false;
            }
        });
        this.isSigned = false;

        // If configured to have the signature pad upside down, rotate it 180 degrees
        if (this.mConfig.getBoolean("job_view_signature_orientation_upside_down")) {
            RelativeLayout container = findViewById(R.id.signature_pad_container);
            // A layout without this container skips the rotation instead of failing.
            if (container != null) {
                container.setRotation(180);
            }
        }

        this.mConfirmSignature = findViewById(R.id.sign_job_confirm_button);
        this.mConfirmSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSignature();
            }
        });

        this.mClearSignature = findViewById(R.id.sign_job_clear_button);
        this.mClearSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });
    }

    private void confirmSignature() {
        // Invalid input leaves the activity open with its error markers shown, and no result is
        // set.
        if (!validateInput()) {
            return;
        }

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        this.mSignaturePad.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        byte[] signatureBytes = byteStream.toByteArray();

        Intent returnIntent = new Intent();
        // The consignment extra is added only when the field was shown, so callers must handle its
        // absence.
        if (this.mConfig.getBoolean("job_view_enable_consignment_input_field")) {
            returnIntent.putExtra(CONSIGNMENT_TAG, this.mConsignment.getText().toString());
        }
        returnIntent.putExtra(SIGNEE_TAG, this.mSignee.getText().toString());
        returnIntent.putExtra(SIGNATURE_TAG, signatureBytes);

        // The caller receives these extras with RESULT_OK; leaving by Back instead gives the
        // caller the default RESULT_CANCELED without extras.
        setResult(Activity.RESULT_OK,returnIntent);

        finish();
    }

    private boolean validateInput() {
        // Both checks always run, so a blank name and a missing signature give the field error and
        // the toast together.
        boolean isValid = true;

        if (TextUtils.isEmpty(this.mSignee.getText().toString())) {
            this.mSignee.setError("Required.");
            isValid = false;
        } else {
            // Clears an error left by an earlier failed attempt once a name is present.
            this.mSignee.setError(null);
        }

        if (!this.isSigned) {
            Toast.makeText(this, "A signature is required.", Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is reported, so a gesture counts once rather than once per move event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            MyFleetLogic.getInstance(getApplication()).registerTouchEvent();
        }

        // super is called for every event so normal touch handling, including drawing on the pad,
        // continues.
        return super.dispatchTouchEvent(ev);
    }
}
