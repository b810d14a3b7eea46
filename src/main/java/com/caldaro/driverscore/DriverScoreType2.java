/*
 * Shows the signed-in driver's score. Once the host activity exists, the fragment finds its text
 * views on that activity. It then builds a per-user JSON address from the remote config value
 * "driver_scores" plus the user's display name, and starts JsonTask. The task downloads the JSON
 * off the main thread with basic authentication. Back on the main thread it parses the JSON,
 * writes the overall score in a colour picked from three thresholds, and fills the sub-score rows.
 */
package com.caldaro.driverscore;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.MainApplication;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DriverScoreType2 extends Fragment {

    private DriverScoreType2ViewModel mViewModel;

    private TextView txtDriverScore;

    private TextView txtScore1Label, txtScore1Score;
    private TextView txtScore2Label, txtScore2Score;
    private TextView txtScore3Label, txtScore3Score;
    private TextView txtScore4Label, txtScore4Score;

    public static DriverScoreType2 newInstance() {
        return new DriverScoreType2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.driver_score_type2_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = ViewModelProviders.of(this).get(DriverScoreType2ViewModel.class);

        Activity activity = getActivity();
        // Views are looked up on the activity, not on this fragment's own view, so these ids must
        // exist in the activity's hierarchy. A missing id leaves its field null, and the later
        // setText then throws inside setValues' catch.
        txtDriverScore = activity.findViewById(R.id.DriverScoreText);

        txtScore1Label = activity.findViewById(R.id.txtScore1Label);
        txtScore1Score = activity.findViewById(R.id.txtScore1Score);

        txtScore2Label = activity.findViewById(R.id.txtScore2Label);
        txtScore2Score = activity.findViewById(R.id.txtScore2Score);

        txtScore3Label = activity.findViewById(R.id.txtScore3Label);
        txtScore3Score = activity.findViewById(R.id.txtScore3Score);

        txtScore4Label = activity.findViewById(R.id.txtScore4Label);
        txtScore4Score = activity.findViewById(R.id.txtScore4Score);

        // The remote config string is used as a plain prefix with no separator added, so it must
        // end exactly where the display name should begin.
        final String url = FirebaseRemoteConfig.getInstance().getString("driver_scores") +
                Utils.getCurrentUser().getDisplayName() + ".json";

        // JsonTask is an inner class, so it keeps a reference to this fragment and writes straight
        // to its view fields when it finishes.
        new JsonTask().execute(url);
    }

    /**
     * Runs in two phases: doInBackground fetches the body on a worker thread, then onPostExecute
     * passes it to setValues on the main thread, where touching views is allowed.
     */
    private class JsonTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            HttpsURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);

                //noinspection ConstantConditions
                connection = (HttpsURLConnection) url.openConnection();

                String authorization = getEncodedAuth();
                // The header value is the word basic, a space, then the Base64 of
                // username:password built by getEncodedAuth.
                connection.setRequestProperty("Authorization", "basic "+ authorization);

                connection.setRequestMethod("GET");
                connection.connect();


                // getInputStream throws an IOException for error statuses, and the catch below
                // turns that into a null result.
                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line;

                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so a newline is added back after each line;
                    // JSON parsing ignores this whitespace.
                    buffer.append(line + "\n");
                }

                return buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                // The finally block runs even after the successful return above, so the connection
                // is released and the reader closed on every path.
                if (connection != null) {
                    connection.disconnect();
                }

                try {
                    if (reader != null) {
                        reader.close();
                    }

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            // Reached only after one of the caught exceptions, so setValues then receives null.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setValues(result);
        }

        protected void setValues(String result) {
            try {
                // A null result cannot be parsed, and any missing key throws too. Either way
                // control lands in the catch and the remaining views stay as they were.
                JSONObject json = new JSONObject(result);

                String Q1Text =  json.getString("Q1Text");
                String Q2Text =  json.getString("Q2Text");
                String Q3Text =  json.getString("Q3Text");
                String Q4Text =  json.getString("Q4Text");
                String Q5Text =  json.getString("Q5Text");

                // Each sub-score is shown as a whole-number percentage of its own maximum.
                String q1val = convertToPercentage(json.getDouble("Q1Value"), json.getDouble("Q1ValueMax"));
                String q2val = convertToPercentage(json.getDouble("Q2Value"), json.getDouble("Q2ValueMax"));
                String q3val = convertToPercentage(json.getDouble("Q3Value"), json.getDouble("Q3ValueMax"));
                String q4val = convertToPercentage(json.getDouble("Q4Value"), json.getDouble("Q4ValueMax"));
                String q5val = convertToPercentage(json.getDouble("Q5Value"), json.getDouble("Q5ValueMax"));

                int overallScore = json.getInt("Score");
                txtDriverScore.setText(overallScore+"");

                // Thresholds are tested from the first level down, so they should run from highest
                // to lowest. With levels 80, 60 and 40, a score of 70 fails the first test and
                // passes the second, giving orange. Anything below the second level is red.
                if(overallScore >= json.getInt("ScoreLevel1")) {
                    txtDriverScore.setTextColor(Color.GREEN);

                } else if(overallScore >= json.getInt("ScoreLevel2")) {
                    txtDriverScore.setTextColor(Color.rgb(255, 165, 0));

                } else if(overallScore >= json.getInt("ScoreLevel3")) {
                    txtDriverScore.setTextColor(Color.RED);

                } else {
                    txtDriverScore.setTextColor(Color.RED);
                }

                // The two arrays pair up by index: labels[i] is shown next to values[i].
                updateSubScores(new String[] {Q1Text, Q2Text, Q3Text, Q4Text, Q5Text},
                        new String[] { q1val, q2val, q3val, q4val, q5val });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Truncates rather than rounds: 7 of 8 gives 87.5, cast to 87. A max of zero gives
         * Integer.MAX_VALUE for a positive answer and 0 for a zero answer, because Java casts
         * infinity and NaN that way.
         */
        protected String convertToPercentage(double answer, double max) {
            return (int)((answer/max) * 100) + "";
        }

        protected String getEncodedAuth() {
            String username = PreferencesUtil.getString(MainApplication.getInstance(),
            "data_logging_server_username", "");
            String password = PreferencesUtil.getString(MainApplication.getInstance(),
            "data_logging_server_password", "");

            // NO_WRAP keeps the encoded text on a single line, since a line break inside a header
            // value would split the header. getBytes uses the platform default charset.
            byte[] encoded = Base64.encode((username+":"+password).getBytes(),
                    Base64.NO_WRAP);

            return new String( encoded );
        }

        /**
         * Writes only indexes 0 to 3 of each array, so both arrays must hold at least four
         * entries; setValues passes five.
         */
        protected void updateSubScores(String[] labels, String[] values) {

            txtScore1Label.setText(labels[0]);
            txtScore2Label.setText(labels[1]);
            txtScore3Label.setText(labels[2]);
            txtScore4Label.setText(labels[3]);

            txtScore1Score.setText(values[0]);
            txtScore2Score.setText(values[1]);
            txtScore3Score.setText(values[2]);
            txtScore4Score.setText(values[3]);
        }
    }
}
