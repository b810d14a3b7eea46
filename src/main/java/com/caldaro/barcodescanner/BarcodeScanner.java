/*
 * Starts a scan limited to one-dimensional barcode formats through the library's intent
 * integrator, with a prompt, a beep and no orientation lock. The result comes back to the calling
 * activity's result callback.
 */
package com.caldaro.barcodescanner;

import android.app.Activity;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;

public class BarcodeScanner {

    public static void scanBarcodeCustomLayout(Activity activity, View scanCodeCustomLayout) {

        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("Scan barcode");
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }
}
