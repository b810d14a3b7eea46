/*
 * Empty ViewModel obtained by VehicleStatus; it holds no state.
 */
package com.caldaro;

import androidx.lifecycle.ViewModel;

public class VehicleStatusViewModel extends ViewModel {
}
