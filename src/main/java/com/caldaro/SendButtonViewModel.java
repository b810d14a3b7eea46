/*
 * An empty ViewModel that SendButtonFragment obtains and stores no state in.
 */
package com.caldaro;

import androidx.lifecycle.ViewModel;

public class SendButtonViewModel extends ViewModel {
}
