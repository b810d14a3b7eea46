/*
 * Empty view model class with no fields or methods of its own.
 */
package com.caldaro.driverscore;

import androidx.lifecycle.ViewModel;

public class DriverScoreViewModel extends ViewModel {
}
