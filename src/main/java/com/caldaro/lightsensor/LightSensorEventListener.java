/*
 * Receives the colour to apply when LightSensorManager switches between light and dark mode.
 */
package com.caldaro.lightsensor;

public interface LightSensorEventListener {
    void switchToLightMode(int color);
    void switchToDarkMode(int color);
}
