/*
 * Fetches a driver's score record as JSON over HTTPS and shows it in this fragment as a coloured
 * score figure and five per-question rings on a circular gauge. onActivityCreated looks up the two
 * views, builds the request URL and starts JsonTask, whose doInBackground downloads the body off
 * the main thread. onPostExecute then hands the text to setValues on the main thread. setValues
 * parses it, turns each question's value and maximum into a whole percentage, draws the gauge
 * through createCircularGauge and makeBarWithGraph, and colours the score. The two view fields are
 * the state the task writes into, so they are assigned before the task is started.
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
import com.anychart.chart.common.dataentry.SingleValueDataSet;
import com.anychart.charts.CircularGauge;
import com.anychart.core.axes.Circular;
import com.anychart.core.gauge.pointers.Bar;
import com.anychart.enums.Anchor;
import com.anychart.graphics.vector.Fill;
import com.anychart.graphics.vector.SolidFill;
import com.anychart.graphics.vector.text.HAlign;
import com.anychart.graphics.vector.text.VAlign;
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

/**
 * The inflated layout must contain a TextView with id DriverScoreText and an AnyChartView with id
 * driverScoreBreakdownGraph, because both are found by id once the fragment is created.
 */
public class DriverScore extends Fragment {

    private DriverScoreViewModel mViewModel;
    private TextView txtDriverScore;
    private AnyChartView acvDriverScoreBreakdown;

    public static DriverScore newInstance() {
        return new DriverScore();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.driver_score_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(DriverScoreViewModel.class);
        Activity activity = getActivity();
        // Looked up through the activity rather than the fragment's root, which finds them once
        // the inflated layout is part of the activity's view hierarchy, as it is by
        // onActivityCreated.
        txtDriverScore = activity.findViewById(R.id.DriverScoreText);
        acvDriverScoreBreakdown = activity.findViewById(R.id.driverScoreBreakdownGraph);
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The URL is the remote-config "driver_scores" string with the user's display name and
        // ".json" appended, so a base ending in a slash and a name "Sam" gives base + "Sam.json";
        // getCurrentUser must return a user here because its display name is read directly.
        String url = firebaseRemoteConfig.getString("driver_scores") + Utils.getCurrentUser().getDisplayName() + ".json";
        // A fresh task object is created on each call because an AsyncTask instance can be
        // executed only once.
        new JsonTask().execute(url);

    }

    /**
     * A non-static inner class, so its callbacks can write to the fragment's view fields; the type
     * arguments are the URL parameter, an unused progress type and the response body.
     */
    private class JsonTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            BufferedReader reader = null;
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpsURLConnection) url.openConnection();
                // The header value is "basic " followed by the Base64 of username:password read
                // from preferences, each defaulting to an empty string when unset.
                connection.setRequestProperty("Authorization", "basic " + getEncodedAuth());
                connection.setRequestMethod("GET");
                connection.connect();


                // An HTTP error status makes this call throw IOException, which leads to the null
                // return below.
                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                // Every line gets a trailing "\n", so the body keeps its line breaks and always
                // ends with a newline, even when the server sent none.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                return buffer.toString();


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs on the success return above, so the connection is
                // released and the reader closed after the body has been copied into the buffer.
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
            // Reached only after a caught exception; onPostExecute then passes null to setValues,
            // whose catch-all absorbs the resulting parse failure and leaves both views unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setValues(result);
        }

        protected void setValues(String result) {
            try {

                // Required keys are Q1Text to Q5Text, Q1Value to Q5Value with matching Q1ValueMax
                // to Q5ValueMax, Score, and the ScoreLevel keys as far as the comparisons reach;
                // any missing or mistyped key throws into the catch.
                JSONObject json = new JSONObject(result);

                String[] QuestionsText = {json.getString("Q1Text"), json.getString("Q2Text"), json.getString("Q3Text"), json.getString("Q4Text"), json.getString("Q5Text")};
                String[] QuestionsValue = {convertToPercentage(json.getDouble("Q1Value"), json.getDouble("Q1ValueMax")), convertToPercentage(json.getDouble("Q2Value"), json.getDouble("Q2ValueMax")), convertToPercentage(json.getDouble("Q3Value"), json.getDouble("Q3ValueMax")), convertToPercentage(json.getDouble("Q4Value"), json.getDouble("Q4ValueMax")), convertToPercentage(json.getDouble("Q5Value"), json.getDouble("Q5ValueMax"))};
                // The gauge is set before Score is read, so a record that lacks Score still shows
                // the breakdown while the score text keeps its layout value.
                createCircularGauge(QuestionsText, QuestionsValue);
                int score = json.getInt("Score");
                txtDriverScore.setText(score + "");
                // Bands are tested from the top down: with levels 80, 60 and 40, a score of 85 is
                // green, 70 orange, 50 red and 30 also red; ScoreLevel3 is read only when the
                // score is below ScoreLevel2.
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
         * The int cast truncates rather than rounds, so 7 of 9 gives 77.78 and returns "77"; a max
         * of zero gives an infinite quotient, cast to Integer.MAX_VALUE or MIN_VALUE, or NaN, cast
         * to 0.
         */
        protected String convertToPercentage(double obtained, double max) {

            return (int) (((obtained / max) * 100)) + "";
        }

        protected String getEncodedAuth() {
            // NO_WRAP keeps the encoded text on one line without a trailing newline, which an HTTP
            // header value needs; getBytes uses the default charset.
            byte[] auth = Base64.encode(
                    (PreferencesUtil.getString(MainApplication.getInstance(), "data_logging_server_username", "") + ":" +
                            PreferencesUtil.getString(MainApplication.getInstance(), "data_logging_server_password", "")).getBytes(), Base64.NO_WRAP
            );
            return new String(auth);
        }

        protected void createCircularGauge(String[] questions, String[] data) {
            CircularGauge circularGauge = AnyChart.circular();
            // Items 0 to 4 are the five percentages and items 5 to 9 are fixed at 100, so each
            // question's coloured bar reads item i and its grey track reads item i + 5, which
            // always spans the full scale.
            circularGauge.data(new SingleValueDataSet(new String[]{data[0], data[1], data[2], data[3], data[4],
                    "100", "100", "100", "100", "100"}));
            circularGauge.fill("#fff")
                    .stroke(null)
                    .padding(0d, 0d, 0d, 0d)
                    .margin(100d, 100d, 100d, 100d);

            // The arc starts at 0 degrees and sweeps 270, so 100 percent fills three quarters of a
            // circle and 50 percent fills 135 degrees.
            circularGauge.startAngle(0d);
            circularGauge.sweepAngle(270d);

            // The axis is drawn with no fill, labels or ticks; it only supplies the 0 to 100 scale
            // that turns every bar value into an angle.
            Circular xAxis = circularGauge.axis(0)
                    .radius(100d)
                    .width(1d)
                    .fill((Fill) null);

            xAxis.scale().minimum(0d).maximum(100d);
            xAxis.ticks("{ interval: 1 }").minorTicks("{ interval: 1 }");
            xAxis.labels().enabled(false);
            xAxis.ticks().enabled(false);
            xAxis.minorTicks().enabled(false);

            // Rings step inward from radius 100 to 20 in steps of 20 with width 17, leaving a gap
            // of 3 between neighbours; the index also picks that question's label and bar ids.
            makeBarWithGraph(circularGauge, 100d, 5, 0d, questions[0], 17d, "#64b5f6");
            makeBarWithGraph(circularGauge, 80d, 5, 1d, questions[1], 17d, "#1976d2");
            makeBarWithGraph(circularGauge, 60d, 5, 2d, questions[2], 17d, "#ef6c00");
            makeBarWithGraph(circularGauge, 40d, 5, 3d, questions[3], 17d, "#ffd54f");
            makeBarWithGraph(circularGauge, 20d, 5, 4d, questions[4], 17d, "#455a64");

            // Replaces the margin of 100 set above, so the final margin on each side is 50.
            circularGauge.margin(50d,50d,50d,50d);
            circularGauge.title()
                    .text("Driver Score Breakdowns")
                    .useHtml(true);
            circularGauge.title()
                    .enabled(true);
            circularGauge.title()
                    .hAlign(HAlign.CENTER);
            circularGauge.title()
                    .padding(0d, 0d, 0d, 0d)
                    .margin(0d, 0d, 20d, 0d);
            acvDriverScoreBreakdown.setChart(circularGauge);
        }

        /**
         * Adds one question's label plus two bars at the same radius and width, a coloured value
         * bar and a grey track beneath it; for index 2 with dataCount 5 the value bar reads item 2
         * and the track reads item 7.
         */
        protected void makeBarWithGraph(CircularGauge circularGauge, double radius, int dataCount, double dataIndex, String description, double width, String colorHex) {
            // The label shares the question's index; below it is anchored by its right centre,
            // shifted down by the radius as a percentage and given half the bar width as height,
            // so radius 60 and width 17 give "60%" and "8.5%".
            circularGauge.label(dataIndex)
                    .text(description)
                    .useHtml(true)
                    .hAlign(HAlign.CENTER)
                    .vAlign(VAlign.MIDDLE);

            // setting label bounds
            circularGauge.label(dataIndex)
                    .anchor(Anchor.RIGHT_CENTER)
                    .padding(0d, 10d, 0d, 0d)
                    .height(width / 2 + "%")
                    .offsetY(radius + "%")
                    .offsetX(0d);
            // setting data to the chart
            Bar valueBar = circularGauge.bar(dataIndex);
            valueBar.dataIndex(dataIndex);
            valueBar.radius(radius);
            valueBar.width(width);
            valueBar.fill(new SolidFill(colorHex, 1d));
            valueBar.stroke(null);
            valueBar.zIndex(5d);
            // The track uses id 100 + index so it never collides with the value bar ids 0 to 4.
            Bar trackBar = circularGauge.bar((100d + dataIndex));
            trackBar.dataIndex((dataIndex + dataCount));
            trackBar.radius(radius);
            trackBar.width(width);
            trackBar.fill(new SolidFill("#F5F4F4", 1d));
            trackBar.stroke("1 #e5e4e4");
            // z-index 4 against the value bar's 5 keeps the grey track drawn underneath the
            // coloured bar.
            trackBar.zIndex(4d);
        }
    }
}
