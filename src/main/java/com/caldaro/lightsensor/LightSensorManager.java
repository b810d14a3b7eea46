/*
 * A process-wide singleton that keeps registered listeners and a dark-mode flag. TriggerOnDarkMode
 * and TriggerOnLightMode set the flag, then call each listener with the matching colour.
 */
package com.caldaro.lightsensor;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class LightSensorManager {

    /**
     * A listener added twice is called twice, and RemoveListener removes one copy. Removing a
     * listener from inside a callback during a trigger loop throws
     * ConcurrentModificationException.
     */
    private List<LightSensorEventListener> listeners;
    private boolean darkMode = false;
    /**
     * The JVM creates INSTANCE on the first getInstance call under class-initialisation locking,
     * giving one instance without explicit synchronisation.
     */
    private static class SingletonHelper{
        private static final LightSensorManager INSTANCE = new LightSensorManager();
    }

    private LightSensorManager() {

        listeners = new ArrayList<LightSensorEventListener>();
    }

    public static LightSensorManager getInstance(){
        return SingletonHelper.INSTANCE;
    }

    public void AddListener(LightSensorEventListener listener){
        this.listeners.add(listener);
    }

    public void RemoveListener(LightSensorEventListener listener){
        this.listeners.remove(listener);
    }

    public boolean isDarkMode() {
        return this.darkMode;
    }

    /**
     * The same colour that TriggerOnDarkMode passes to listeners.
     */
    public int darkModeTextColor(){
        return Color.parseColor("#f0f0f0");
    }

    public void TriggerOnDarkMode(){
        // The flag is set before listeners run, so a listener that calls isDarkMode sees the new
        // mode.
        this.darkMode = true;
        int color = Color.parseColor("#f0f0f0");
        for (LightSensorEventListener listener:listeners) {
            listener.switchToDarkMode(color);
        }
    }

    public void TriggerOnLightMode(){
        this.darkMode = false;
        int color = Color.parseColor("#000000");
        for (LightSensorEventListener listener:listeners) {
            listener.switchToLightMode(color);
        }
    }
}
