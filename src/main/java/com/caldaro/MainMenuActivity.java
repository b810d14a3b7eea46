/*
 * Main screen that builds a tabbed pager of feature fragments, with each tab switched on or off by
 * a Firebase Remote Config flag. onCreate adds the enabled tabs in a fixed order. It pairs each
 * tab with the fragment the manager saved under the key onSaveInstanceState used, or with a new
 * one, and picks the starting page from the main_menu_default_tab value. The fragment list and the
 * tab count feed one PagerAdapter, and the pager and tab strip are linked both ways. Touches are
 * reported to MyFleetLogic, and back presses open a logout prompt.
 */
package com.caldaro;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.beaconmanager.BeaconFragment;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.driverscore.DriverScore;
import com.caldaro.driverscore.DriverScoreType1;
import com.caldaro.driverscore.DriverScoreType2;
import com.caldaro.fatiguemonitor.FatigueMonitorFragment;
import com.caldaro.fatiguemonitor.workdiary.WorkDiaryFragment;
import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.fragment.JobListFragment;
import com.caldaro.messaging.fragment.MessageListFragment;
import com.caldaro.messaging.fragment.SendMessageFragment;
import com.caldaro.sitemanager.fragment.SiteListFragment;
import com.caldaro.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainMenuActivity extends AppCompatActivity {
    private static final String TAG = "Main Menu";
    private static final String STATUS_TAB ="Status";
    private static final String DIARY_TAB ="Diary";
    private static final String MESSAGE_TAB ="Inbox";
    private static final String MESSAGE_SEND_TAB ="Send";
    private static final String JOB_TAB ="Jobs";
    private static final String SITE_TAB ="Sites";
    private static final String SCORE_TAB ="Score";
    private static final String BUTTON_TAB ="Buttons";
    private static final String BEACON_TAB = "Beacons";
    private static final String REPORT_TAB = "Report";


    private FirebaseRemoteConfig mConfig;
    /**
     * Holds the pager pages in tab order; onSaveInstanceState walks the same list to save each
     * fragment.
     */
    private List<Fragment> fragments;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN is reported, so each gesture counts once rather than once for every
        // move event.
        if(event.getAction() == MotionEvent.ACTION_DOWN){

            MyFleetLogic.getInstance(getApplication()).registerTouchEvent();

        }

        // The touch still goes on to the normal dispatch, so reporting it never consumes it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobmanager_activity_main_menu);

        // Covers charging that began before this activity registered, because BatteryEvents only
        // toggles the flag when the charging state changes.
        if (BatteryEvents.isCharging()) {
            //The window will stay screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Registered so that later charging changes and BatteryEvents.isType act on this activity.
        BatteryEvents.setActivity(this);
        mConfig = FirebaseRemoteConfig.getInstance();

        Utils.setTitleBar(this,this);


        if(mConfig.getBoolean("messaging_enable_message_receiving")){
            // Subscribes to the messaging topic named by the user id, so messages sent to that
            // user reach this device.
            FirebaseMessaging.getInstance().subscribeToTopic(Utils.getUid());
        }
        // Each enabled block below adds one tab and one fragment, and the button block adds two of
        // each, so fragment indexes stay aligned with tab positions.
        fragments = new ArrayList<>();
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // page counts the tabs added so far, and position keeps the index of the default tab; for
        // example, with sending and the diary on, the inbox off and a default of "diary", the send
        // tab is page 0 and the diary page 1, so position is 1.
        int position = 0;
        int page = 0;

        // Each block compares this case-insensitively with its own name; if none matches, position
        // stays 0 and the first tab opens.
        String defaultPage = mConfig.getString("main_menu_default_tab");

        if(mConfig.getBoolean("messaging_enable_message_sending")){
            tabLayout.addTab(tabLayout.newTab().setText(MESSAGE_SEND_TAB));
            if(savedInstanceState != null) {
                // getFragment returns the instance the fragment manager kept under this class-name
                // key, or null when there is none, in which case a new fragment takes its place.
                SendMessageFragment fragment = (SendMessageFragment) getSupportFragmentManager().getFragment(savedInstanceState,SendMessageFragment.class.getName());
                if(fragment != null) {
                    fragments.add(fragment);
                } else {
                    fragments.add(new SendMessageFragment());
                }
            } else {
                fragments.add(new SendMessageFragment());
            }
            if(defaultPage.equalsIgnoreCase("SEND")) {
                position = page;
            }
            page++;
        }

        if(mConfig.getBoolean("messaging_enable_message_list")){
            tabLayout.addTab(tabLayout.newTab().setText(MESSAGE_TAB));
            if(savedInstanceState != null) {
                MessageListFragment fragment = (MessageListFragment) getSupportFragmentManager().getFragment(savedInstanceState,MessageListFragment.class.getName());
                if(fragment != null) {
                    fragments.add(fragment);
                } else {
                    fragments.add(new MessageListFragment());
                }
            } else {
                fragments.add(new MessageListFragment());
            }
            if(defaultPage.equalsIgnoreCase("INBOX")) {
                position = page;
            }
            page++;
        }
        if(mConfig.getBoolean("status_enable_work_diary")){
            tabLayout.addTab(tabLayout.newTab().setText(DIARY_TAB));

            if(savedInstanceState != null) {
                // Unlike the other blocks, the diary and status blocks log which branch supplied
                // their fragment.
                Log.d("FRAH","Saved state not null");
                WorkDiaryFragment fragment = (WorkDiaryFragment) getSupportFragmentManager().getFragment(savedInstanceState, WorkDiaryFragment.class.getName());
                if(fragment != null) {
                    Log.d("FRAH","Got fragment from manager, adding");
                    fragments.add(fragment);
                } else {
                    Log.d("FRAH","Fragment in manager was null/not found");
                    fragments.add(new WorkDiaryFragment());
                }
            } else {
                Log.d("FRAH","Saved state is null");
                fragments.add(new WorkDiaryFragment());
            }
            if(defaultPage.equalsIgnoreCase("DIARY")) {
                position = page;
            }
            page++;
        }
        if(mConfig.getBoolean("status_enable_status_screen") ){
            tabLayout.addTab(tabLayout.newTab().setText(STATUS_TAB));
            if(savedInstanceState != null) {
                Log.d("FRAH","Saved state not null");
                FatigueMonitorFragment fragment = (FatigueMonitorFragment)
                        getSupportFragmentManager().getFragment(savedInstanceState,
                                FatigueMonitorFragment.class.getName());
                if(fragment != null) {
                    Log.d("FRAH","Got fragment from manager, adding");
                    fragments.add(fragment);
                } else {
                    Log.d("FRAH","Fragment in manager was null/not found");
                    fragments.add(new FatigueMonitorFragment());
                }
            } else {
                Log.d("FRAH","Saved state is null");
                fragments.add(new FatigueMonitorFragment());
            }
            if(defaultPage.equalsIgnoreCase("STATUS")) {
                position = page;
            }
            page++;
        }

        if(mConfig.getBoolean("job_list_enable_job_list")){
            tabLayout.addTab(tabLayout.newTab().setText(JOB_TAB));
            if(savedInstanceState != null) {
                JobListFragment fragment = (JobListFragment) getSupportFragmentManager().getFragment(savedInstanceState,JobListFragment.class.getName());
                if(fragment != null) {
                    fragments.add(fragment);
                } else {
                    fragments.add(new JobListFragment());
                }
            } else {
                fragments.add(new JobListFragment());
            }
            if(defaultPage.equalsIgnoreCase("JOB")) {
                position = page;
            }
            page++;
        }
        if(mConfig.getBoolean("site_list_enable_site_list")) {
            tabLayout.addTab(tabLayout.newTab().setText(SITE_TAB));
            if (savedInstanceState != null) {
                SiteListFragment fragment = (SiteListFragment) getSupportFragmentManager().getFragment(savedInstanceState,SiteListFragment.class.getName());
                if(fragment != null) {
                    fragments.add(fragment);
                } else {
                    fragments.add(new SiteListFragment());
                }
            } else {
                fragments.add(new SiteListFragment());
            }
            if (defaultPage.equalsIgnoreCase("SITE")) {
                position = page;
            }
            page++;
        }

        if(mConfig.getBoolean("beacon_enable_beacon_list")) {
            tabLayout.addTab(tabLayout.newTab().setText(BEACON_TAB));
            if(savedInstanceState != null) {
                BeaconFragment fragment = (BeaconFragment) getSupportFragmentManager().getFragment(savedInstanceState,BeaconFragment.class.getName());
                if(fragment != null) {
                    fragments.add(fragment);
                } else {
                    fragments.add(new BeaconFragment());
                }
            } else {
                fragments.add(new BeaconFragment());
            }
            if(defaultPage.equalsIgnoreCase("BEACONS")) {
                position = page;
            }
            page++;
        }

        if(mConfig.getBoolean("driver_score_enable_driver_score")) {
            // A value of "1" picks DriverScoreType1 and "2" picks DriverScoreType2, while any
            // other value, empty included, picks DriverScore; each choice makes one tab, and the
            // saved-state key is the chosen class's name.
            String scoreType = mConfig.getString("drive_score_type");
            tabLayout.addTab(tabLayout.newTab().setText(SCORE_TAB));

            if(scoreType.equals("1")) {

                if(savedInstanceState != null) {
                    DriverScoreType1 fragment = (DriverScoreType1) getSupportFragmentManager().getFragment(savedInstanceState, DriverScoreType1.class.getName());
                    if (fragment != null) {
                        fragments.add(fragment);
                    } else {
                        fragments.add(new DriverScoreType1());
                    }
                } else {
                    fragments.add(new DriverScoreType1());
                }

            } else if(scoreType.equals("2")) {
                if(savedInstanceState != null) {
                    DriverScoreType2 fragment = (DriverScoreType2) getSupportFragmentManager().getFragment(savedInstanceState, DriverScoreType2.class.getName());
                    if (fragment != null) {
                        fragments.add(fragment);
                    } else {
                        fragments.add(new DriverScoreType2());
                    }
                } else {
                    fragments.add(new DriverScoreType2());
                }
            } else {
                if(savedInstanceState != null) {
                    DriverScore fragment = (DriverScore) getSupportFragmentManager().getFragment(savedInstanceState, DriverScore.class.getName());
                    if (fragment != null) {
                        fragments.add(fragment);
                    } else {
                        fragments.add(new DriverScore());
                    }
                } else {
                    fragments.add(new DriverScore());
                }
            }
            if (defaultPage.equalsIgnoreCase("SCORE")) {
                position = page;
            }
            page++;
        }

        // Adds two tabs that both use SendButtonFragment and differ only in the number passed to
        // newInstance.
        if(mConfig.getBoolean("enable_button_list")){
            tabLayout.addTab(tabLayout.newTab().setText("Waste"));
            if(savedInstanceState != null) {


                // The 0 suffix must match the vehicleType argument of the saved fragment, because
                // onSaveInstanceState builds the key from that argument.
                SendButtonFragment fragment = (SendButtonFragment) getSupportFragmentManager().getFragment(savedInstanceState,SendButtonFragment.class.getName() + 0);
                if(fragment != null) {
                    fragments.add(fragment);
                } else {
                    fragments.add(SendButtonFragment.newInstance(0));
                }
            } else {
                fragments.add(SendButtonFragment.newInstance(0));
            }
            if(defaultPage.equalsIgnoreCase("BUTTONS")) {
                position = page;
            }
            page++;


            tabLayout.addTab(tabLayout.newTab().setText("Weed Sprayer"));
            if(savedInstanceState != null) {


                // Suffix 1 keeps this fragment's saved state apart from the first button tab's.
                SendButtonFragment fragment = (SendButtonFragment) getSupportFragmentManager().getFragment(savedInstanceState,SendButtonFragment.class.getName() + 1);
                if(fragment != null) {
                    fragments.add(fragment);
                } else {
                    fragments.add(SendButtonFragment.newInstance(1));
                }
            } else {
                fragments.add(SendButtonFragment.newInstance(1));
            }


            
            page++;


        }

        if(mConfig.getBoolean("enable_report_page")){
            tabLayout.addTab(tabLayout.newTab().setText("Report"));
            if(savedInstanceState != null) {
                VehicleStatus fragment = (VehicleStatus) getSupportFragmentManager().getFragment(savedInstanceState,VehicleStatus.class.getName());
                if(fragment != null) {
                    fragments.add(fragment);
                } else {
                    fragments.add(VehicleStatus.newInstance());
                }
            } else {
                fragments.add(VehicleStatus.newInstance());
            }
            // Matched against the REPORT_TAB constant, so "report" in any letter case selects this
            // page.
            if(defaultPage.equalsIgnoreCase(REPORT_TAB)) {
                position = page;
            }
        }


        for(Fragment f : fragments) {
            Log.d("FRAH",f.getClass().getName());
        }

        final ViewPager viewPager = findViewById(R.id.pager);
        // The adapter receives the tab count alongside the list, so both must agree for every tab
        // to get a page.
        final PagerAdapter adapter = new PagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount(), fragments);
        viewPager.setAdapter(adapter);
        // Swipes in the pager move the tab selection, and the listener below makes tab taps move
        // the pager, keeping the two in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Called after setAdapter so the index refers to the adapter's pages.
        viewPager.setCurrentItem(position);
        // A limit equal to the tab count keeps every page's fragment alive, so switching tabs does
        // not tear down and rebuild their views.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        if(mConfig.getBoolean("hazard_enable_hazard_warning")){
            // Starts the hazard warning service from each onCreate while the flag is on.
            MyFleetLogic.getInstance(getApplication()).startHazardWarningService();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The superclass saves first, then each fragment is stored in the same bundle.
        super.onSaveInstanceState(outState);
        // Each fragment is saved under its class name, which is the key onCreate reads back. The two
        // button tabs share a class, so each of them adds its button set to the key.
        for(Fragment fragment : fragments) {
            String key = fragment.getClass().getName();
            if(fragment instanceof SendButtonFragment) {
                // Button fragments must carry arguments holding vehicleType; getArguments returns
                // null for a fragment created without any.
                key += fragment.getArguments().getInt("vehicleType");
            }
            getSupportFragmentManager().putFragment(outState,key,fragment);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen; it only shows the logout prompt.
        Utils.logoutPrompt(this, getApplication());
    }
}
