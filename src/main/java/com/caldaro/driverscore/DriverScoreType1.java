/*
 * Downloads the same driver-score JSON record that DriverScore reads and shows it as a coloured
 * score figure plus a bar chart of the five per-question percentages. onActivityCreated finds the
 * two views, builds the URL from the remote-config "driver_scores" base and the user's display
 * name, and starts JsonTask. Its background step fetches the body with a basic Authorization
 * header. onPostExecute then calls setValues on the main thread, which parses the keys, converts
 * each value and maximum to a truncated percentage string, builds the chart through createBarChart
 * and colours the score by up to three thresholds.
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

import com.anychart.AnyChart;
import com.anychart.AnyChartView;
import com.anychart.chart.common.dataentry.DataEntry;
import com.anychart.chart.common.dataentry.ValueDataEntry;
import com.anychart.charts.Cartesian;
import com.anychart.core.cartesian.series.Bar;
import com.anychart.data.Mapping;
import com.anychart.data.Set;
import com.anychart.enums.Anchor;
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
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The layout driver_score_type1_fragment must supply the DriverScoreText and
 * driverScoreBreakdownGraph ids that are looked up after creation.
 */
public class DriverScoreType1 extends Fragment {

    private DriverScoreType1ViewModel mViewModel;
    private TextView txtDriverScore;
    private AnyChartView acvDriverScoreBreakdown;

    public static DriverScoreType1 newInstance() {
        return new DriverScoreType1();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.driver_score_type1_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(DriverScoreType1ViewModel.class);
        Activity activity = getActivity();
        // Found through the activity, which works only once this fragment's layout is in the
        // activity's view hierarchy, as it is by onActivityCreated.
        txtDriverScore = activity.findViewById(R.id.DriverScoreText);
        acvDriverScoreBreakdown = activity.findViewById(R.id.driverScoreBreakdownGraph);
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String url = firebaseRemoteConfig.getString("driver_scores") + Utils.getCurrentUser().getDisplayName() + ".json";
        // The URL is base + display name + ".json"; getCurrentUser must return a user here since
        // its display name is read without a check.
        new JsonTask().execute(url);

    }

    private class JsonTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            BufferedReader reader = null;
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpsURLConnection) url.openConnection();
                // Credentials are read from preferences on the background thread at each request,
                // so changes take effect on the next fetch.
                connection.setRequestProperty("Authorization", "basic " + getEncodedAuth());
                connection.setRequestMethod("GET");
                connection.connect();


                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                // Lines are joined with "\n"; a failure before the return falls through the
                // finally cleanup to the null return.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                return buffer.toString();


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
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
            // A null result reaches setValues, whose catch absorbs the parse failure, so neither
            // the chart nor the score text changes.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setValues(result);
        }

        protected void setValues(String result) {
            try {

                JSONObject json = new JSONObject(result);

                String[] QuestionsText = {json.getString("Q1Text"), json.getString("Q2Text"), json.getString("Q3Text"), json.getString("Q4Text"), json.getString("Q5Text")};
                // Each value is the decimal text of an int, such as "77", which createBarChart
                // parses back to a number.
                String[] QuestionsValue = {convertToPercentage(json.getDouble("Q1Value"), json.getDouble("Q1ValueMax")), convertToPercentage(json.getDouble("Q2Value"), json.getDouble("Q2ValueMax")), convertToPercentage(json.getDouble("Q3Value"), json.getDouble("Q3ValueMax")), convertToPercentage(json.getDouble("Q4Value"), json.getDouble("Q4ValueMax")), convertToPercentage(json.getDouble("Q5Value"), json.getDouble("Q5ValueMax"))};
                // The chart is built before Score is read, so a missing Score or level key still
                // leaves the bars shown.
                createBarChart(QuestionsText, QuestionsValue);
                int score = json.getInt("Score");
                txtDriverScore.setText(score + "");
                // With levels 90, 70 and 50, a score of 95 shows green, 75 orange, and 60 or 20
                // red.
                if (score >= (json.getInt("ScoreLevel1"))) //green color
                    txtDriverScore.setTextColor(Color.GREEN);
                else if (score >= (json.getInt("ScoreLevel2"))) //orange
                    txtDriverScore.setTextColor(Color.rgb(255, 165, 0));
                else if (score >= (json.getInt("ScoreLevel3"))) //red
                    txtDriverScore.setTextColor(Color.RED);
                else
                    txtDriverScore.setTextColor(Color.RED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Truncates toward zero: 2.5 of 4 gives 62.5 and returns "62".
         */
        protected String convertToPercentage(double obtained, double max) {

            return (int) (((obtained / max) * 100)) + "";
        }

        protected String getEncodedAuth() {
            byte[] auth = Base64.encode(
                    (PreferencesUtil.getString(MainApplication.getInstance(), "data_logging_server_username", "") + ":" +
                            PreferencesUtil.getString(MainApplication.getInstance(), "data_logging_server_password", "")).getBytes(), Base64.NO_WRAP
            );
            return new String(auth);
        }


        /**
         * Builds one horizontal bar per question, in question order, labelled by the question text
         * with its percentage as the bar length.
         */
        protected void createBarChart(String[] questions, String[] data) {
            Cartesian bar = AnyChart.bar();

            bar.animation(true);

            bar.padding(10d, 20d, 5d, 20d);


            List<DataEntry> dataEntries = new ArrayList<>();
            // Integer.parseInt accepts these strings because convertToPercentage always returns an
            // int's decimal text, including a minus sign for negatives.
            ValueDataEntry e = new ValueDataEntry(questions[0], Integer.parseInt(data[0]));
            dataEntries.add(e);
            e = new ValueDataEntry(questions[1], Integer.parseInt(data[1]));
            dataEntries.add(e);
            e = new ValueDataEntry(questions[2], Integer.parseInt(data[2]));
            dataEntries.add(e);
            e = new ValueDataEntry(questions[3], Integer.parseInt(data[3]));
            dataEntries.add(e);
            e = new ValueDataEntry(questions[4], Integer.parseInt(data[4]));
            dataEntries.add(e);

            Set set = Set.instantiate();
            set.data(dataEntries);
            // The mapping takes each entry's x field as the category label and its value field as
            // the bar length.
            Mapping series1Mapping = set.mapAs("{ x: 'x', value: 'value' }");

            Bar series1 = bar.bar(series1Mapping);

            series1.name("Vpalues");
            series1.color("DodgerBlue");

            // The tooltip sits to the right of the hovered bar, with its left centre as the anchor
            // point.
            series1.tooltip()
                    .position("right")
                    .anchor(Anchor.LEFT_CENTER);


            acvDriverScoreBreakdown.setChart(bar);

        }
    }
}
