/*
 * Empty view model fetched by DriverScoreType2; it holds no state.
 */
package com.caldaro.driverscore;

import androidx.lifecycle.ViewModel;

public class DriverScoreType2ViewModel extends ViewModel {
}
