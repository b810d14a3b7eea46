/*
 * Runs a sign-in screen whose parts are turned on or off by Firebase Remote Config flags read in
 * onCreate: a tappable user list, a typed or autocompleted username, a numeric password, a device
 * ID line and vehicle and trailer dropdowns. Users are loaded from a serialized list in shared
 * preferences. Vehicles and trailers stream in from Firebase Realtime Database child listeners,
 * which initAssetsLayout attaches and onDestroy removes. The chosen user is held in
 * selectedUserObject, which a list tap, a dropdown pick or the typed-name match in validateForm
 * can set. signInUser then checks the hashed password against that user, stores the user and asset
 * choices, and opens the checklist screen.
 */
package com.caldaro.loginmanager.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.BatteryEvents;
import com.caldaro.MyFleetService;
import com.caldaro.MyFleetSplashScreen;
import com.caldaro.ObjectSerializer;
import com.caldaro.datalogging.utils.AppConfig;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.adapter.AutoCompleteUserAdapter;
import com.caldaro.loginmanager.adapter.UserListAdapter;
import com.caldaro.loginmanager.model.Trailer;
import com.caldaro.loginmanager.model.User;
import com.caldaro.loginmanager.model.Vehicle;
import com.caldaro.loginmanager.utility.HashUtility;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set only by a successful signInUser from the vehicle spinner, and static so the choice
     * outlives this activity instance; it is null when the spinner has no adapter or no items.
     */
    public static Vehicle selectedVehicle = null;
    /**
     * Both trailer fields are null when their spinner shows the "None" placeholder or has nothing
     * selected.
     */
    public static Trailer selectedTrailerA = null;
    public static Trailer selectedTrailerB = null;

    private static final String TAG = "LoginActivity";
    // Firebase instance variables
    private DatabaseReference mUserReference;
    private ChildEventListener mUserListener;

    /**
     * Backs both user adapters, so a change here followed by updateUI refreshes the tapped list
     * and the autocomplete dropdown together.
     */
    private ArrayList<User> userList;

    // Views
    private EditText mPasswordField;
    private AutoCompleteTextView mUserAutocomplete;
    private TextView txtDeviceID;

    // UI elements for vehicle, trailerA, trailerB selection.
    private ArrayAdapter<Vehicle> vehiclesAdapter;
    private List<Vehicle> vehicles;

    private ArrayAdapter<Trailer> trailerAAdapter;
    private List<Trailer> trailerA;

    private ArrayAdapter<Trailer> trailerBAdapter;
    private List<Trailer> trailerB;

    private ListView mUserList;

    /**
     * Set to -1 when no row is tapped; the tapped User itself is kept in selectedUserObject.
     */
    private int selectedUserIndex;
    /**
     * The user that sign-in checks. A list tap, an autocomplete pick or the typed-name match in
     * validateForm sets it, and non-empty text typed in the username field clears it.
     */
    private User selectedUserObject;

    private FirebaseRemoteConfig mConfig;

    /**
     * Cached when the activity is created, so onDestroy removes the asset listeners in the same
     * case in which initAssetsLayout attached them.
     */
    private boolean assetListEnabled;

    private boolean passwordRequired;

    private BroadcastReceiver mBatteryReceiver;
    private ChildEventListener mVehicleListener;
    private ChildEventListener mTrailerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginmanager_activity_login);
        // Keeps the display awake only while charging; onResume repeats the check so a later
        // return picks up the current charging state.
        boolean leaveScreenOn = BatteryEvents.isCharging();
        if (leaveScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        BatteryEvents.setActivity(this);
        mConfig = FirebaseRemoteConfig.getInstance();

        TextView tv = findViewById(R.id.titlebar_custom_text_box);
        if (tv != null) {
            tv.setText("Roadside Companion");
        }
        Utils.setTitleBar(this, this);

        // Button listeners
        final Button mLoginButton = findViewById(R.id.email_sign_in_button);

        passwordRequired = true;
        // Set password editor to send sign in
        mPasswordField = findViewById(R.id.field_password);
        if (passwordRequired) {
            mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // IME_NULL is what an Enter key press reports, so both the soft keyboard's
                    // Done action and Enter submit the form.
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                        signInUser();
                        return true;
                    }
                    return false;
                }
            });
            // TYPE_CLASS_NUMBER alone is not a password input type, so masking is applied
            // explicitly through the transformation method.
            if (mConfig.getBoolean("login_enable_numeric_password")) {
                mPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER);
                mPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else {
            mPasswordField.setVisibility(View.GONE);
        }
        txtDeviceID =  findViewById(R.id.txtDeviceID);
        if(txtDeviceID != null) {
            if (mConfig.getBoolean("login_enable_device_id")) {
                txtDeviceID.setVisibility(View.VISIBLE);
                // Reads the AppConfig stored in preferences under "appConfig"; the code expects it
                // to be present when the device ID flag is on.
                AppConfig appConfig = PreferencesUtil.get(this, "appConfig", AppConfig.class);
                txtDeviceID.setText("Device ID: " + appConfig.getDeviceid());
            }else
                txtDeviceID.setVisibility(View.GONE);
        }

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInUser();
            }
        });

        // Initialize table view adapter
        userList = new ArrayList<>();

        // Set up user list and user complete view
        if (mConfig.getBoolean("login_enable_user_list")) {
            mUserList = findViewById(R.id.user_list_view);
            mUserList.setVisibility(View.VISIBLE);
            selectedUserIndex = -1;
            mUserListAdapter = new UserListAdapter(this, userList);
            mUserList.setAdapter(mUserListAdapter);

            mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedUserIndex = position;
                    // The user is taken from the adapter at the tapped position, and the position
                    // is also passed to the adapter through setSelectedIndex.
                    selectedUserObject = (User) parent.getItemAtPosition(position);
                    mUserListAdapter.setSelectedIndex(position);
                    if (passwordRequired) {
                        mPasswordField.requestFocus();
                        if (mConfig.getBoolean("login_enable_auto_open_keyboard")) {
                            // The keyboard opens only when its flag is on; SHOW_IMPLICIT is a
                            // request that the system may decline.
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mPasswordField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    } else {
                        mLoginButton.requestFocus();
                    }
                }
            });
        }

        if (mConfig.getBoolean("login_enable_typed_usernames")) {
            mUserAutocomplete = findViewById(R.id.login_manager_autocomplete_user_view);
            mUserAutocomplete.setVisibility(View.VISIBLE);
            if (mConfig.getBoolean("login_enable_autocomplete")) {
                mAutoCompleteUserAdapter = new AutoCompleteUserAdapter(userList);
                mUserAutocomplete.setAdapter(mAutoCompleteUserAdapter);
                mUserAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedUserObject = (User) parent.getItemAtPosition(position);
                        if (passwordRequired) {
                            mPasswordField.requestFocus();
                            if (mConfig.getBoolean("login_enable_auto_open_keyboard")) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(mPasswordField, InputMethodManager.SHOW_IMPLICIT);
                            }
                        } else {
                            mLoginButton.requestFocus();
                        }
                    }
                });
            }
            if (mConfig.getBoolean("login_enable_numeric_username")) {
                mUserAutocomplete.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            // A name typed again drops the user picked or matched before, so validateForm matches
            // the new name. A dropdown pick sets its text first and then its user.
            mUserAutocomplete.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the field to empty keeps the current user, so deleting the name
                    // alone does not unselect anyone.
                    if (s.length() > 0) {
                        selectedUserObject = null;
                    }
                }
            });
        }

        // Set up assets drop down lists
        assetListEnabled = mConfig.getBoolean("login_enable_assetlist");
        if (assetListEnabled) {
            findViewById(R.id.assetlist_layout).setVisibility(View.VISIBLE);
            initAssetsLayout();
        } else {
            findViewById(R.id.assetlist_layout).setVisibility(View.GONE);
        }

        // Users load after both adapters exist, so the updateUI call inside addUserToList reaches
        // whichever adapters were created.
        populateUserList();

        // Marks the app as in the foreground for MyFleetService; the map launches below set this
        // back to false before leaving.
        MyFleetService.setIsInApp(true);
        mBatteryReceiver = BatteryEvents.getBroadcastReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Button btnRefresh = findViewById(R.id.btnRefresh);
        if (btnRefresh != null)
        {
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The splash screen is started without finishing this activity, so the login
                    // screen stays in the back stack.
                    Intent in = new Intent(LoginActivity.this, MyFleetSplashScreen.class);
                    startActivity(in);
                }
            });
        }


        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Only an explicit true for TaskToBackground launches a navigation app; a missing key
            // or a false value leaves the login screen showing.
            if (extras.containsKey("TaskToBackground")) {
                //Below code to open up Maps when app comes back out of background.

                if (extras.getBoolean("TaskToBackground", false)) {
                    // Anything other than Waze falls back to Google Maps
                    String mapPackage;
                    switch (MyFleetService.getAppOpen()) {
                        case "GOOGLE":
                        default:
                            mapPackage = "com.google.android.apps.maps";
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage(mapPackage);
                            MyFleetService.setIsInApp(false);
                            startActivity(intent);
                            break;
                        case "WAZE":
                            mapPackage = "waze://";
                            Intent intentWaze = new Intent(Intent.ACTION_VIEW, Uri.parse(mapPackage));
                            MyFleetService.setIsInApp(false);
                            startActivity(intentWaze);
                            break;
                    }
                }
            }
        }
    }

    private AutoCompleteUserAdapter mAutoCompleteUserAdapter;

    private void initAssetsLayout() {
        // Initialize vehicles drop down data.
        vehicles = new ArrayList<>();
        Spinner spinnerVehicle = findViewById(R.id.asset_vehicle);
        vehiclesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vehicles);
        spinnerVehicle.setAdapter(vehiclesAdapter);
        vehiclesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Initialize trailer drop down data.
        trailerA = new ArrayList<>();
        // Each trailer list starts with a "None" placeholder at index 0, so the trailer spinners
        // begin on no trailer, and signInUser turns that placeholder into null. The vehicle list
        // has no such entry, so its spinner has nothing selected until a vehicle arrives.
        Trailer trailer = new Trailer();
        trailer.id = "None";
        trailerA.add(trailer);

        Spinner spinnerTrailerA = findViewById(R.id.asset_trailerA);
        trailerAAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, trailerA);
        spinnerTrailerA.setAdapter(trailerAAdapter);
        trailerAAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Separate lists and adapters let each spinner keep its own selection, while the Trailer
        // objects in them are shared.
        trailerB = new ArrayList<>();
        trailer = new Trailer();
        trailer.id = "None";
        trailerB.add(trailer);

        Spinner spinnerTrailerB = findViewById(R.id.asset_trailerB);
        trailerBAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, trailerB);
        spinnerTrailerB.setAdapter(trailerBAdapter);
        trailerBAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Must run after the lists and adapters above exist, because the listener callbacks write
        // into them.
        populateVehicleList();
        populateTrailerList();
    }

    private UserListAdapter mUserListAdapter;
    @Override
    public void onStart() {
        super.onStart();
    }


    public void populateUserList() {
        ArrayList<User> users = new ArrayList();

        SharedPreferences  myPrefs = getSharedPreferences("MyFleet", Context.MODE_PRIVATE);
        try {
            // The default is a serialized empty list, so a missing key yields an empty list rather
            // than a parse failure.
            String usersString = myPrefs.getString("Users", ObjectSerializer.serialize(new ArrayList<User>()));
            // If deserialization throws, users keeps the empty list created above; a null result
            // is skipped by the check below.
            users = (ArrayList) ObjectSerializer.deserialize(usersString);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (users != null) {
            Log.e("USERS", "out users: " + String.valueOf(users.size()));
            for (int i = 0; i< users.size(); i++) {
                // Each addUserToList call notifies the adapters, so n stored users cause n
                // refreshes.
                addUserToList(users.get(i));
            }
        }
    }

    public void populateVehicleList() {
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                try {
                    Vehicle vehicle = snapshot.getValue(Vehicle.class);
                    // The database key becomes the id. A null from getValue on an empty snapshot
                    // throws here, and the catch below drops that event.
                    vehicle.id = snapshot.getKey();
                    vehicles.add(vehicle);
                    vehiclesAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
                try {
                    Vehicle vehicle = snapshot.getValue(Vehicle.class);
                    vehicle.id = snapshot.getKey();
                    // Matching relies on Vehicle.equals. An update with no equal entry is ignored,
                    // but the adapter is still notified.
                    int index = vehicles.indexOf(vehicle);
                    if (index != -1) {
                        vehicles.set(index, vehicle);
                    }
                    vehiclesAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                try {
                    Vehicle vehicle = snapshot.getValue(Vehicle.class);
                    vehicle.id = snapshot.getKey();
                    // List.remove drops only the first equal entry and does nothing when none
                    // matches.
                    vehicles.remove(vehicle);
                    vehiclesAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A moved child is treated as removed.
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {
                onChildRemoved(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // TODO: handle error
            }
        };

        // The listener is kept so that onDestroy can remove it from the same assets/vehicles path.
        mVehicleListener = Utils.getDatabase()
                .getReference()
                .child("assets")
                .child("vehicles")
                .addChildEventListener(listener);
    }

    public void populateTrailerList() {
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                try {
                    Trailer trailer = snapshot.getValue(Trailer.class);
                    trailer.id = snapshot.getKey();
                    // The same Trailer instance goes into both lists, so both spinners offer the
                    // same trailers after the None entry.
                    trailerA.add(trailer);
                    trailerB.add(trailer);
                    trailerAAdapter.notifyDataSetChanged();
                    trailerBAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
                try {
                    Trailer trailer = snapshot.getValue(Trailer.class);
                    trailer.id = snapshot.getKey();
                    // Each list is searched on its own through Trailer.equals and updated only
                    // where a match is found.
                    int index = trailerA.indexOf(trailer);
                    if (index != -1) {
                        trailerA.set(index, trailer);
                    }
                    index = trailerB.indexOf(trailer);
                    if (index != -1) {
                        trailerB.set(index, trailer);
                    }
                    trailerAAdapter.notifyDataSetChanged();
                    trailerBAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                try {
                    Trailer trailer = snapshot.getValue(Trailer.class);
                    trailer.id = snapshot.getKey();
                    trailerA.remove(trailer);
                    trailerB.remove(trailer);
                    trailerAAdapter.notifyDataSetChanged();
                    trailerBAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A moved child is treated as removed.
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {
                onChildRemoved(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // TODO: handle error
            }
        };

        mTrailerListener = Utils.getDatabase()
                .getReference()
                .child("assets")
                .child("trailers")
                .addChildEventListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen clears the password and the list index. selectedUserObject is
        // kept, so the previous user stays chosen unless a new name is typed.
        selectedUserIndex = -1;
        mPasswordField.setText("");
        boolean leaveScreenOn = BatteryEvents.isCharging();
        if (leaveScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        BatteryEvents.setActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(mBatteryReceiver);
        if (assetListEnabled) {
            Utils.getDatabase().getReference().child("assets").child("vehicles").removeEventListener(mVehicleListener);
            Utils.getDatabase().getReference().child("assets").child("trailers").removeEventListener(mTrailerListener);
        }
    }

    /**
     * Appends without checking for duplicates, so a user stored twice appears twice.
     */
    private void addUserToList(User newUser) {
        userList.add(newUser);
        updateUI();
    }

    /**
     * Users are matched by uID and only the first match is removed; an unknown user leaves the
     * list as it is and triggers no refresh.
     */
    private void removeUserFromList(User removeUser) {
        for (int i = 0; i < userList.size(); i++) {
            if (removeUser.getuID().equals(userList.get(i).getuID())) {
                userList.remove(i);
                updateUI();
                break;
            }
        }
    }

    /**
     * Replaces the first entry with the same uID; a user not already in the list is not added.
     */
    private void updateUserInList(User newUser) {
        for (int i = 0; i < userList.size(); i++) {
            if (newUser.getuID().equals(userList.get(i).getuID())) {
                userList.set(i, newUser);
                updateUI();
                break;
            }
        }
    }

    private void updateUI() {
        // Either adapter may be null, because each one is created only when its Remote Config flag
        // is on.
        if(mUserListAdapter!=null)
            mUserListAdapter.notifyDataSetChanged();
        if (mAutoCompleteUserAdapter != null) {
            mAutoCompleteUserAdapter.notifyDataSetChanged();
        }
    }

    public void signInUser() {
        // An invalid form returns before any password check, and a wrong password clears the
        // current user before showing the warning.
        if (!validateForm()) {
            return;
        }

        if (passwordRequired) {
            User user = selectedUserObject;
            String pWord = mPasswordField.getText().toString();
            if (mConfig.getBoolean("login_enable_case_down_passwords")) {
                // Lower-casing happens before hashing, so with this flag on "Abc1" and "abc1" give
                // the same hash, and the stored hash must come from the lower-cased form.
                pWord = pWord.toLowerCase();
            }
            pWord = HashUtility.sha256Hash(pWord);
            // The comparison ignores case, so stored and computed hash text match even if their
            // letter case differs.
            if (user.getpWord().equalsIgnoreCase(pWord)) {
                Utils.setCurrentUser(user);

                // Set selected asset values.
                Spinner vehicleSpinner = findViewById(R.id.asset_vehicle);
                // getSelectedItem returns null when the spinner has no adapter (as when the asset
                // list is off) or has no items, so selectedVehicle can be null.
                Vehicle vehicle = (Vehicle) vehicleSpinner.getSelectedItem();
                selectedVehicle = vehicle;

                Spinner trailerSpinnerA = findViewById(R.id.asset_trailerA);
                Trailer trailerA = (Trailer) trailerSpinnerA.getSelectedItem();
                // The placeholder is never stored: "None" clears the trailer.
                selectedTrailerA = trailerA != null && !"None".equalsIgnoreCase(trailerA.id) ? trailerA : null;

                Spinner trailerSpinnerB = findViewById(R.id.asset_trailerB);
                Trailer trailerB = (Trailer) trailerSpinnerB.getSelectedItem();
                selectedTrailerB = trailerB != null && !"None".equalsIgnoreCase(trailerB.id) ? trailerB : null;

                // This activity is not finished, so it stays beneath the checklist, and onResume
                // clears the password when the user comes back.
                Intent intent = new Intent(LoginActivity.this, CheckListActivity.class);
                startActivity(intent);
            } else {
                Utils.setCurrentUser(null);
                // This is the same message as for an unknown typed name in validateForm, so the
                // toast does not say which part was wrong.
                Toast.makeText(LoginActivity.this, "Invalid username or password", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean validateForm() {
        // Every check runs even after an earlier one fails, so the password error and a user toast
        // can appear together.
        boolean valid = true;

        if (passwordRequired) {
            String password = mPasswordField.getText().toString();
            if (TextUtils.isEmpty(password)) {
                mPasswordField.setError("Required.");
                valid = false;
            } else {
                mPasswordField.setError(null);
            }
        }

        // A user picked from the list or the dropdown stays selected until a name is typed again,
        // and the typed text is then ignored. Typed names are matched against the display name
        // ignoring case, and the first match in userList wins when names repeat.
        if (selectedUserObject == null) {
            boolean typedUsername = mConfig.getBoolean("login_enable_typed_usernames");
            // Typed text is read only when typed usernames are on and the field was set up;
            // otherwise the form falls through to the must-select message.
            String username = (typedUsername && mUserAutocomplete != null) ? mUserAutocomplete.getText().toString().trim() : "";
            if (!username.isEmpty()) {

                for (User listUser : userList) {
                    if (listUser.getDisplayName().equalsIgnoreCase(username)) {
                        // The match stays in selectedUserObject even if a later check fails, so
                        // the next attempt reuses it until the text changes.
                        selectedUserObject = listUser;
                        break;
                    }
                }
                if (selectedUserObject == null) {
                    Toast.makeText(LoginActivity.this, "Invalid username or password", Toast.LENGTH_SHORT).show();
                    valid = false;
                }
            } else {
                Toast.makeText(LoginActivity.this, "You must select a user", Toast.LENGTH_SHORT).show();
                valid = false;
            }
        }

        Spinner vehicleSpinner = findViewById(R.id.asset_vehicle);
        Vehicle vehicle = (Vehicle) vehicleSpinner.getSelectedItem();
        // A locked vehicle blocks sign-in only when the asset list is on; the dialog shows the
        // vehicle id and its fault on two lines.
        if (assetListEnabled && vehicle != null && vehicle.locked) {
            View contentView = View.inflate(this, R.layout.dialog_vehicle_locked, null);
            TextView fault = contentView.findViewById(R.id.fault);
            fault.setText(vehicle.id + "\n" + vehicle.fault);

            final Dialog dialog = new AlertDialog.Builder(this)
                    .setView(contentView)
                    .show();

            //we need to use Utils to get screen size to increase text size
            //depending on if it is a large table or a small phone
            int screenSize = Utils.getScreenSize(this);
            TextView messageTxt = dialog.findViewById(android.R.id.message);
            // Text size scales linearly with the getScreenSize result; for example, a result of 2
            // gives 20, in scaled pixels, since setTextSize(float) uses SP.
            messageTxt.setTextSize(screenSize * 10);

            TextView dialogOKButton = dialog.findViewById(android.R.id.button1);
            dialogOKButton.setTextSize(screenSize * 10);


            // The OK button is part of the inflated layout and is wired to dismiss the dialog that
            // holds it.
            contentView.findViewById(R.id.vehicle_dialog_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            valid = false;
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back does not leave this screen. Instead, two
        // full-volume tones on the music stream are each requested for 650 ms.
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS_2, 650);
        toneG.release();

        ToneGenerator toneG2 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneG2.startTone(ToneGenerator.TONE_CDMA_MED_SS_2, 650);
        toneG2.release();
        // we want to disallow back press on this activity
    }

}
