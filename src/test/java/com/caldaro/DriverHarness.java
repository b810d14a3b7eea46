package com.caldaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.model.User;
import com.caldaro.utility.Utils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** AppHarness for the main menu's tabs: a logged-in driver, a tab chosen, the services it asks for. */
public abstract class DriverHarness extends AppHarness {

    /** Alex Driver, as the login screen makes him from the user list. */
    protected static void login() {
        User user = new User();
        user.setuID("u1001");
        user.setfName("Alex");
        user.setlName("Driver");
        user.setDisplayName("Alex Driver");
        Utils.setCurrentUser(user);
    }

    /** Publishes the sample remote config with one value changed, and fetches and activates it. */
    protected static void remoteConfig(String key, String value) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/remote_config.json")), "UTF-8"));
        Path file = Paths.get("target", "remote_config-" + key + ".json");
        Files.write(file, json.put(key, value).toString().getBytes("UTF-8"));
        System.setProperty("stubs.remoteconfig", file.toString());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
    }

    /** Opens the main menu and taps the tab of that name. */
    protected static MainMenuActivity openTab(String name) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        TabLayout tabs = menu.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (name.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        return menu;
    }

    /** The view of the tab shown. */
    protected static View page(MainMenuActivity menu) {
        ViewPager pager = menu.findViewById(R.id.pager);
        return ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** Starts every service the app has asked for so far, as the system would, and returns them. */
    protected List<Service> startServices() throws Exception {
        List<Service> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
        }
        return started;
    }

    /** The value stored at the realtime-database path. */
    protected static Object read(String path) throws Exception {
        Object[] value = {null, false};
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                        value[1] = true;
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        waitFor(() -> (Boolean) value[1]);
        return value[0];
    }
}
