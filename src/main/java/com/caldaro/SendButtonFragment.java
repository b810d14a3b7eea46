/*
 * Builds a grid of send buttons for one vehicle type from an XML list that is downloaded to
 * external storage and then parsed. onCreateView calls parseXML. parseXML stores the server
 * address and the basic-auth value in static fields, starts DownloadXML's worker thread, polls
 * DownloadInProgress until the worker clears it, and then reads the cached file. The parsed rows
 * are filtered by their "for" value against the vehicle type. An optional maps button is put
 * first, and the list is handed to SendButtonAdapter. The worker also records whether the last
 * download succeeded and when it ran.
 */
package com.caldaro;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SendButtonFragment extends Fragment {

    private static final String TAG = "SendButtonFragment";
    private static final String QUESTION_XML_FILENAME = "sendbuttons.xml";
    /**
     * Kept across view creations; onCreateView clears it before refilling, so re-creating the view
     * does not duplicate buttons.
     */
    ArrayList<SendableButton> buttons = new ArrayList<>();
    private SendButtonViewModel mViewModel;
    private ArrayList<Map<String, String>> buttonArrayList;
    private FirebaseRemoteConfig mConfig;
    /**
     * Static, so all instances share them. parseXML sets both before starting the download, and
     * the worker thread builds its URL and header from them, so they must be assigned before
     * DownloadXML() runs.
     */
    private static String XML_URL;
    private static String ENCODED_AUTH;
    /**
     * Declared volatile because the worker thread writes it while parseXML's loop reads it on
     * another thread; volatile makes the cleared value visible to that loop.
     */
    public volatile boolean DownloadInProgress;
    public boolean LastDownloadSuccess;
    public Date LastDownloadTime;

    GridView mGridView;

    SendButtonAdapter mListAdapter;

    public SendButtonFragment() {
    }

    /**
     * The vehicle type is stored in the arguments bundle so it survives the fragment being
     * re-created. onCreateView reads it back with 0 as the default.
     */
    public static SendButtonFragment newInstance(int vehicleType) {
        SendButtonFragment fragment = new SendButtonFragment();
        Bundle args = new Bundle();
        args.putInt("vehicleType", vehicleType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_button_fragment, container, false);
        mConfig = FirebaseRemoteConfig.getInstance();
        int vehicleType = getArguments().getInt("vehicleType", 0);

        // parseXML waits for the download attempt to end, so the grid is built only after the file
        // is fetched or the attempt fails.
        buttonArrayList = parseXML();
        buttons.clear();
        // Add the Google Maps button if the feature is enabled in the remote config.
        if(mConfig.getBoolean("add_google_maps_button")) {
            // Added before the XML rows, so when the remote flag is on the maps button is first.
            // Its "GMaps" key is what the adapter matches for the map icon and the maps action.
            buttons.add(new SendableButton("Open Maps", "GMaps", "MAPS", "0", "0"));
        }

        // Rows marked "ALL" are kept for every vehicle type, "WASTE" only for type 0 and "RTV"
        // only for type 1, ignoring case. Any other value drops the row. For example, with type 1,
        // rows marked ALL and RTV are kept and WASTE rows are skipped.
        for(int i=0; i<buttonArrayList.size(); i++){
            String type = buttonArrayList.get(i).get("for");
            if(type.equalsIgnoreCase("ALL")){
                buttons.add(new SendableButton(buttonArrayList.get(i).get("text"), buttonArrayList.get(i).get("id"), buttonArrayList.get(i).get("type"), buttonArrayList.get(i).get("durationBefore"), buttonArrayList.get(i).get("durationAfter")));
            } else if(type.equalsIgnoreCase("WASTE") && vehicleType == 0){
                buttons.add(new SendableButton(buttonArrayList.get(i).get("text"), buttonArrayList.get(i).get("id"), buttonArrayList.get(i).get("type"), buttonArrayList.get(i).get("durationBefore"), buttonArrayList.get(i).get("durationAfter")));
            } else if(type.equalsIgnoreCase("RTV") && vehicleType == 1){
                buttons.add(new SendableButton(buttonArrayList.get(i).get("text"), buttonArrayList.get(i).get("id"), buttonArrayList.get(i).get("type"), buttonArrayList.get(i).get("durationBefore"), buttonArrayList.get(i).get("durationAfter")));
            }
        }

        // The adapter is given this same list object, not a copy made here.
        mListAdapter = new SendButtonAdapter(getContext(),buttons);
        mGridView = view.findViewById(R.id.send_button_grid_view);
        mGridView.setAdapter(mListAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ViewModel is scoped to this fragment and kept across configuration changes.
        mViewModel = ViewModelProviders.of(this).get(SendButtonViewModel.class);
    }

    /**
     * Returns one map per button element. On any exception the trace is printed and the rows
     * collected so far are returned, so a missing or unreadable file yields an empty list.
     */
    public ArrayList<Map<String,String>> parseXML() {

        ArrayList<Map<String,String>> xmlList = new ArrayList<Map<String, String>>();

        try {
            XML_URL = FirebaseRemoteConfig.getInstance().getString("config_xml_location");
            // Joins the stored username and password with a colon. The result is Base64-encoded
            // with NO_WRAP so the header value contains no line breaks.
            String AUTH_KEY = PreferencesUtil.getString(getActivity().getApplicationContext(),"data_logging_server_username","") + ":" + PreferencesUtil.getString(getActivity().getApplicationContext(),"data_logging_server_password","");
            byte[] authEncBytes = Base64.encode(AUTH_KEY.getBytes(), Base64.NO_WRAP);
            ENCODED_AUTH = new String(authEncBytes);

            DownloadXML();

            // This is the same path the worker writes to. It is read whether or not this download
            // succeeded, so a file left by an earlier successful download is parsed when this one
            // fails.
            File sdCard = Environment.getExternalStorageDirectory();
            File file = new File(sdCard, "MyFleet/sendbuttonscache.xml");

            // Wait for the background download to finish
            while (DownloadInProgress){
                // Checks every 10 ms. The worker's offline branch and its finally block both clear
                // the flag, so the loop ends once the attempt ends.
                Thread.sleep(10L);
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();

            Log.d(TAG,"Loaded file " + file.getAbsolutePath());

            Document doc = db.parse(file);

            // Normalizing merges adjacent text nodes, so the first child that getValue reads holds
            // an element's whole text.
            doc.getDocumentElement().normalize();

            // Matches button elements at any depth, in document order, which sets the order of the
            // buttons in the grid.
            NodeList nodeList = doc.getElementsByTagName("button");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);

                String ID = getValue("id", element);
                String text = getValue("text", element);
                String type = getValue("type", element);
                String buttonFor = getValue("for", element);
                String durationBefore = getValue("durationBefore", element);
                String durationAfter = getValue("durationAfter", element);

                // LinkedHashMap keeps keys in insertion order. A key whose value is null is left
                // out, and onCreateView then reads that key as null.
                Map<String, String> rowmap = new LinkedHashMap<String, String>();

                if (ID != null) {
                    if (text != null) {
                        rowmap.put("id", ID);
                    }

                    if (text != null) {
                        rowmap.put("text", text);
                    }

                    if (type != null) {
                        rowmap.put("type", type);
                    }

                    if (buttonFor != null) {
                        rowmap.put("for", buttonFor);
                    }

                    if(durationBefore != null){
                        rowmap.put("durationBefore", durationBefore);
                    }
                    if(durationAfter != null){
                        rowmap.put("durationAfter", durationAfter);
                    }

                    xmlList.add(rowmap);
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return xmlList;
    }

    /**
     * The flag is set before the thread starts, so a caller polling right after this call cannot
     * see false before the worker has begun.
     */
    public void DownloadXML(){
        DownloadInProgress = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Downloading File");

                NetworkInfo networkInfo = null;
                ConnectivityManager connMgr = null;

                try {
                    // Each lookup is guarded; a failure leaves networkInfo null, which is handled
                    // the same as having no connection.
                    connMgr = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (connMgr != null){
                    try {
                        networkInfo = connMgr.getActiveNetworkInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (networkInfo != null && networkInfo.isConnected()) {
                    Log.d(TAG, "The network appears to be available.");

                    try {
                        // Success is assumed up front and is cleared only by the two catch blocks
                        // below.
                        LastDownloadSuccess = true;

                        Utils.getUid();

                        // The remote config value is used as a plain prefix, so the file name is
                        // appended to it directly with no separator added.
                        URL url = new URL(XML_URL + QUESTION_XML_FILENAME);
                        Log.d(TAG, "URL: " + url.toString());

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // Sends the Base64 credential that parseXML prepared as a basic
                        // Authorization header.
                        connection.setRequestProperty("Authorization", "basic " + ENCODED_AUTH);

                        connection.setRequestMethod("GET");
                        connection.setDoOutput(true);
                        connection.connect();

                        File sdCard = Environment.getExternalStorageDirectory();
                        File file = new File(sdCard, "MyFleet/sendbuttonscache.xml");
                        // Creates the MyFleet folder if it is missing. FileOutputStream then
                        // overwrites any earlier cache file.
                        file.getParentFile().mkdirs();

                        FileOutputStream fos = new FileOutputStream(file);

                        InputStream is = connection.getInputStream();

                        // Copies in 64 KiB chunks and logs running progress; after 32768 of 65536
                        // bytes the log shows 50%.
                        byte[] buffer = new byte[65536];
                        int bytesRead = 0;
                        int fileLength = connection.getContentLength();
                        int progress = 0;

                        while ((bytesRead = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, bytesRead);
                            progress += bytesRead;
                            Log.d(TAG, "Progress: " + progress + " of " + fileLength + " bytes (" + ((double) progress / fileLength) * 100.0 + "%)");
                        }

                        fos.close();

                        Log.d(TAG, "Done.");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        LastDownloadSuccess = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        LastDownloadSuccess = false;
                    } finally {
                        // Cleared in finally so that parseXML's wait also ends after an exception
                        // that neither catch above handles.
                        DownloadInProgress = false;
                    }
                } else {
                    Log.d(TAG, "The network does not appear to be available.");
                    LastDownloadSuccess = false;
                    DownloadInProgress = false;
                    return;
                }

                // Set after any attempt made while connected, including one that failed with an
                // I/O error. The offline branch returns before reaching this line.
                LastDownloadTime = new Date();

            }
        });
        t.start();
    }

    // Accepts a tag name, and an element to search in.
    // Returns a string representation of the tag's value, or an empty string if the value is not found.
    private static String getValue(String tag, Element element) {
        // Takes the first descendant with the tag and returns its first child's value, which for a
        // simple element is its text; an id element holding lost gives "lost". A missing tag makes
        // item(0) null, so the chain throws, and the catch returns "".
        try {
            NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
            Node node = nodes.item(0);
            return node.getNodeValue();
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

}
