/*
 * Round-trips a string list through ObjectSerializer and the MyFleet shared preferences, the store
 * and key the app uses for its user list. It also checks that the empty default given to getString
 * reads back as null, so a missing entry yields no list.
 */
package com.caldaro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ObjectSerializerTest {

    @Test
    public void listSurvivesTheMyFleetPreferences() throws Exception {
        ArrayList<String> users = new ArrayList<>(Arrays.asList("u1001", "Alex", "Driver"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MyFleet", Context.MODE_PRIVATE);
        prefs.edit().putString("Users", ObjectSerializer.serialize(users)).commit();

        // assertEquals compares list contents, so the list read back must equal the original
        // element by element.
        assertEquals(users, ObjectSerializer.deserialize(prefs.getString("Users", "")));
        assertEquals(null, ObjectSerializer.deserialize(""));
    }
}
