// Stand-in for the Urovo scanner SDK (android.device.ScanManager), which no registry here serves.
// A scanner device that keeps its parameters; a scan reaches the app as the broadcast the app
// registered for, sent by the device side.
package android.device;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {

    /** The device's parameters, by id; they outlive any one ScanManager. */
    private static final Map<Integer, String> parameters = new HashMap<>();
    private static int outputMode;

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            String value = parameters.get(ids[i]);
            values[i] = value == null ? "" : value;
        }
        return values;
    }

    public int setParameterString(int[] ids, String[] values) {
        for (int i = 0; i < ids.length; i++) {
            parameters.put(ids[i], values[i]);
        }
        return 0;
    }
}
