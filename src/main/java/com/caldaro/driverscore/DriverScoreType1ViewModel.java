/*
 * Holds no state; DriverScoreType1 obtains it through ViewModelProviders.
 */
package com.caldaro.driverscore;

import androidx.lifecycle.ViewModel;

public class DriverScoreType1ViewModel extends ViewModel {
}
