/*
 * Barcode capture screen with no added behaviour, set by BarcodeScanner as its capture activity.
 */
package com.caldaro.barcodescanner;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
}
