/*
 * Shows one site, chosen by the "siteId" intent extra, with its id and addresses, its boundary
 * polygon on a map, and a button that toggles the user's key-on session. While the screen is
 * resumed, a child listener on the "sites" node watches for the matching key. An add or change
 * parses it into site, requests the map and refreshes the labels, while a removal or move closes
 * the screen. The key-on state starts from a one-time read of users/<uid>/keyOn and then follows
 * the button, which sends the event through MyFleetLogic and writes the status back. onMapReady
 * draws the site if it has already arrived and, when a remote flag is on, feeds the location dot
 * from app broadcasts.
 */
package com.caldaro.sitemanager.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.sitemanager.model.Site;
import com.caldaro.sitemanager.model.SitePoint;
import com.caldaro.utility.Utils;

import java.util.Locale;

public class SiteActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "SiteActivity";

    /**
     * Set only through setSite from the listener and null until the matching child arrives, which
     * is why the maps button, recentre button, updateUI and onMapReady all check it first.
     */
    private Site site;

    private FirebaseRemoteConfig mConfig;

    private DatabaseReference mSiteReference;
    private ChildEventListener mSiteListener;

    private SupportMapFragment mapFragment;
    private Activity activity;
    private ExternalGpsLocationSource locationSource;
    /**
     * Stays null until onMapReady runs, so loadMap uses it to request the map only while none has
     * been delivered.
     */
    private GoogleMap mMap;

    private String siteId;

    private TextView mType;
    private TextView mDestination;
    private TextView mDestination2;

    /**
     * Mirrors the user's key-on flag: seeded by the one-time database read, then flipped by each
     * button press; updateUI uses it to pick the button label and colour.
     */
    boolean localRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sitemanager_activity_site);
        activity = this;
        Utils.setTitleBar(this, this);

        // Get site details
        siteId = "";
        // siteId stays empty when the intent has no extras, and becomes null when the extras lack
        // the key; in the null case getKey().equals(siteId) is false for every child, so no site
        // ever loads.
        Bundle b = getIntent().getExtras();
        if (b != null)
            siteId = b.getString("siteId");

        mType = findViewById(R.id.site_type_label);
        mDestination = findViewById(R.id.site_destination_value);
        mDestination2 = findViewById(R.id.site_destination2_value);

        Button mMaps = findViewById(R.id.site_open_maps_button);
        mMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (site != null)
                    openInMaps();
            }
        });

        mSiteReference = Utils.getDatabase().getReference().child("sites");

        // Every callback compares the child key with siteId first, because the listener receives
        // all sites under the node.
        mSiteListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey().equals(siteId)) {
                    try {
                        // The local variable shadows the field, and setSite stores it; a parse
                        // failure is only logged, and updateUI still runs with whatever site was
                        // held before.
                        Site site = dataSnapshot.getValue(Site.class);
                        setSite(site);
                        loadMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    updateUI();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey().equals(siteId)) {
                    // A change is handled like an add: the site is parsed again and the labels
                    // refreshed, but loadMap does nothing once mMap is set.
                    onChildAdded(dataSnapshot, s);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getKey().equals(siteId)) {
                    Toast.makeText(SiteActivity.this, "Site has been deleted from database", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                 if (dataSnapshot.getKey().equals(siteId)) {
                    Toast.makeText(SiteActivity.this, "Site has been moved", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Load maps
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.zone_map);

        Utils.getDatabase().getReference().child("users").child(Utils.getUid()).child("keyOn").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // A missing value makes getValue() null so toString() throws, which lands in
                    // the catch and counts as not running; any text other than "true" (ignoring
                    // case) also parses as false.
                    localRunning = Boolean.parseBoolean(dataSnapshot.getValue().toString());
                    updateUI();
                } catch (Exception ex) {
                    localRunning = false;
                    updateUI();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Unlike the success path this does not call updateUI, so the button keeps its
                // layout label until a site update refreshes it.
                localRunning = false;
            }
        });

        // Radio check / stop button
        Button mkeyOnOff = findViewById(R.id.site_key_on_off_button);
        mkeyOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips the session: it sends the off or on event, writes the new
                // status for this user, then sets the same text and colour updateUI would show for
                // the new state.
                if(localRunning){
                    MyFleetLogic.getInstance(getApplication()).sendKeyOffEvent();
                    Button mBtn = activity.findViewById(R.id.site_key_on_off_button);
                    Utils.updateKeyStatus(Utils.getUid(), false);
                    localRunning = false;
                    mBtn.setText("Radio Check");
                    mBtn.setBackgroundColor(Color.parseColor("#99cc00"));
                } else{
                    MyFleetLogic.getInstance(getApplication()).sendKeyOnEvent();
                    Button mBtn = activity.findViewById(R.id.site_key_on_off_button);
                    Utils.updateKeyStatus(Utils.getUid(), true);
                    localRunning = true;
                    mBtn.setText("Stop Session");
                    mBtn.setBackgroundColor(Color.parseColor("#ff4d4d"));
                }
            }
        });


        Button mZoomToSite = findViewById(R.id.site_recentre_map);
        mZoomToSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs both a delivered map and a loaded site; zoom 17 matches the initial camera
                // set in onMapReady.
                if(mMap != null && site != null)
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(site.getCentreLat(), site.getCentreLon()), 17));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Firebase replays onChildAdded for each existing child when a listener attaches, so the
        // site is reloaded and the labels refreshed on every resume.
        mSiteReference.addChildEventListener(mSiteListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSiteListener != null && mSiteReference != null) {
            // Detaching here stops site updates, and the finish() calls on delete or move, while
            // the screen is not in the foreground.
            mSiteReference.removeEventListener(mSiteListener);
        }
    }

    /**
     * Called only when site is non-null; tries the Google Maps app first, then any app that can
     * view the link, and shows a toast when no app handles it.
     */
    public void openInMaps() {
        String query = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s", site.getAddress1());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
        intent.setPackage("com.google.android.apps.maps");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
                startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void setSite(Site site) {
        this.site = site;
    }

    /**
     * Does nothing until a site is held, so before the first site load the button shows its layout
     * label regardless of localRunning.
     */
    public void updateUI() {
        if(site != null){
            mType.setText("Site: " + site.getId());
            mDestination.setText("Between " + site.getAddress1());
            mDestination2.setText("& " + site.getAddress2());

            // Show stop session button if the user radio checked in
            if (localRunning) {
                Button mBtn = activity.findViewById(R.id.site_key_on_off_button);
                mBtn.setText("Stop Session");
                mBtn.setBackgroundColor(Color.parseColor("#ff4d4d"));
            }
            // else show radio check button
            else{
                Button mBtn = activity.findViewById(R.id.site_key_on_off_button);
                mBtn.setText("Radio Check");
                mBtn.setBackgroundColor(Color.parseColor("#99cc00"));
            }
        }
    }

    /**
     * Requests the map only while none has been delivered, so a later site change refreshes the
     * labels but leaves the polygon drawn in onMapReady unchanged.
     */
    public void loadMap() {
        if (mapFragment != null) {
            if(mMap == null) {
                Log.d("ONPAUSE", "Loading map");
                //Async map
                mapFragment.getMapAsync(this);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("ONPAUSE", "Map Ready");
        mMap = googleMap;
        // Clearing first removes any earlier overlays before the site polygon is added.
        mMap.clear();

        // Get sites location
        boolean addSitePolygon = false;
        double lat = 0.0d;
        double lng = 0.0d;
        if (site != null) {
            PolygonOptions polygonOptions = new PolygonOptions();
            lat = site.getCentreLat();
            lng = site.getCentreLon();
            // Null points are skipped, so the polygon joins the remaining points in their stored
            // order.
            for (SitePoint sp : site.getPoints()) {
                if (sp != null) {
                    polygonOptions.add(new LatLng(sp.getLat(), sp.getLon()));
                }
            }
            // Alpha 35 of 255 gives a faint blue fill that leaves the map readable underneath.
            polygonOptions.fillColor(Color.argb(35, 0, 0, 255));
            polygonOptions.strokeWidth(8);
            mMap.addPolygon(polygonOptions);

            addSitePolygon = true;
        }

        // Get users location
        Location userLocation = Utils.getLastLocation();

        // Move map camera to user or site
        if(addSitePolygon){
            // The camera goes to the site centre when a site was drawn, otherwise to the last
            // known user location, and does not move if neither exists.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17.0f));
        } else if(userLocation != null){
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), 17.0f));
        }

        // With the remote flag on, the my-location dot follows ExternalGpsLocationSource instead
        // of the map's own location provider.
        if (FirebaseRemoteConfig.getInstance().getBoolean("external_gps_enabled")) {
            locationSource = new ExternalGpsLocationSource();
            mMap.setLocationSource(locationSource);
        }

        try {
            // Without location permission this throws SecurityException, which is logged, and the
            // map then works without the location dot.
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Feeds the map's my-location layer from Utils.getLastLocation(), once on activate and again
     * on each location-updated broadcast; the receiver ignores the intent's contents and rereads
     * the shared last location.
     */
    private class ExternalGpsLocationSource implements LocationSource {
        BroadcastReceiver locationChangedReceiver;
        LocalBroadcastManager localBroadcastManager;

        @Override
        public void activate(final OnLocationChangedListener onLocationChangedListener) {
            Log.d("ONPAUSE", "External GPS activated");
            if (Utils.getLastLocation() != null)
                onLocationChangedListener.onLocationChanged(Utils.getLastLocation());

            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

            locationChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (onLocationChangedListener != null) {
                        Log.d("ONPAUSE", "YO I RECEIVED");
                        onLocationChangedListener.onLocationChanged(Utils.getLastLocation());
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter("com.caldaro.BROADCAST_LOCATION_UPDATED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered on the activity context, so deactivate has to unregister through the
            // activity as well.
            registerReceiver(locationChangedReceiver, intentFilter);
        }

        @Override
        public void deactivate() {
            if (localBroadcastManager != null && locationChangedReceiver != null) {
                Log.d("ONPAUSE", "Unregistering Receiver");
                // The receiver was registered on the activity, so it is unregistered there too
                unregisterReceiver(locationChangedReceiver);

                // Nulling the receiver makes any second deactivate call skip the unregister.
                locationChangedReceiver = null;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only the first contact of each gesture is reported, and the event is always passed on so
        // normal touch handling continues.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            MyFleetLogic.getInstance(getApplication()).registerTouchEvent();
        }

        return super.dispatchTouchEvent(event);
    }
}
