/*
 * Charts the temperature history of one beacon, which is passed in through the static beaconStatus
 * field. Choosing a time range in the spinner sets the start and end times and runs ChartsLoader,
 * which queries the local database in the background and stores a lazy iterator. onPostExecute
 * then hands that iterator to initChart, which thins the readings and fills the line chart and the
 * min/max labels. The title comes from the stored name or from a one-time Firebase lookup, and any
 * menu item opens a dialog that saves per-beacon alarm limits in preferences under the beacon's
 * uuid.
 */
package com.caldaro.beaconmanager;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.caldaro.beaconmanager.db.BeaconDBManager;
import com.caldaro.beaconmanager.db.BeaconStatus;
import com.caldaro.beaconmanager.db.BeaconStatusDAO;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.PreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class BeaconChartActivity extends AppCompatActivity {
    /**
     * Must be set before this activity starts, because onCreate dereferences it at once.
     */
    public static BeaconStatus beaconStatus;
    /**
     * Written by the background query and read and then closed on the UI thread in initChart.
     */
    private CloseableIterator<BeaconStatus> iterator;
    /**
     * Bounds of the query range in epoch milliseconds, set by setTime; both stay 0 until a range
     * is chosen.
     */
    long endTime = 0;
    long startTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beacon_chart);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_red)));

        Spinner spinner = findViewById(R.id.timeRange);
        getSupportActionBar().setTitle("Chart " + beaconStatus.getUuid());

        // A Spinner also reports its initial selection, so the first range loads without user
        // action.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                processSelection(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // With no stored name the title is fetched once; an absent value is turned into the text
        // "null" by the string concatenation, which is why other name checks treat "null" as
        // blank.
        if (beaconStatus.getName() == null) {
            BeaconFbUtil.getName(beaconStatus, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    String name = snapshot.getValue() + "";
                    beaconStatus.setName(name);
                    getSupportActionBar().setTitle(name);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    error.toException().printStackTrace();
                }
            });
        } else {
            String name = beaconStatus.getName();
            // A blank or "null" name falls back to the uuid.
            name = (StringUtils.isBlank(name) || "null".equals(name)) ? beaconStatus.getUuid() : name;
            getSupportActionBar().setTitle(name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens the limits dialog, whichever one was tapped.
        showMinMaxDialog();
        return super.onOptionsItemSelected(item);
    }

    private void showMinMaxDialog() {
        Settings settings = PreferencesUtil.get(this, beaconStatus.getUuid(), Settings.class);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.beacon_settings, null);

        if (settings != null) {
            // Prefills only real limits; 0 and the "no limit" sentinels leave the field empty.
            if (settings.min != 0f && settings.min != Integer.MIN_VALUE)
                ((TextView) dialogView.findViewById(R.id.min)).setText(settings.min + "");
            if (settings.max != 0f && settings.max != Integer.MAX_VALUE)
                ((TextView) dialogView.findViewById(R.id.max)).setText(settings.max + "");
        }

        builder.setView(dialogView)
                .setPositiveButton("OK", (dialogInterface, i) -> saveSettings(dialogView))
                .setNegativeButton("Cancel", null)
                .create().show();

    }

    /**
     * A blank field is stored as the Integer.MIN_VALUE or Integer.MAX_VALUE sentinel, meaning no
     * limit on that side, and turns off the ordering check.
     */
    private void saveSettings(View dialogView) {
        String min = ((TextView) dialogView.findViewById(R.id.min)).getText().toString();
        String max = ((TextView) dialogView.findViewById(R.id.max)).getText().toString();

        Settings settings = PreferencesUtil.get(this, beaconStatus.getUuid(), Settings.class);
        if (settings == null) settings = new Settings();
        boolean showAlert = true;
        if (min != null && min.length() > 0) {
            settings.min = Double.parseDouble(min);
        } else {
            settings.min = Integer.MIN_VALUE;
            showAlert = false;
        }
        if (max != null && max.length() > 0) {
            settings.max = Double.parseDouble(max);
        } else {
            settings.max = Integer.MAX_VALUE;
            showAlert = false;
        }
        // Only when both limits are given and min exceeds max does it show the toast and return
        // without saving anything.
        if (showAlert && settings.min > settings.max) {
            Toast.makeText(this, "Minimum alarm temperature should be greater than max. alarm temperature", Toast.LENGTH_SHORT).show();
            return;
        }
        PreferencesUtil.put(this, beaconStatus.getUuid(), settings);
    }

    /**
     * Positions 0–3 select the last 1 hour, 12 hours, 1 day and 7 days; any other position keeps
     * the previous range, but the loader still runs.
     */
    private void processSelection(int position) {
        switch (position) {
            case 0:
                setTime(DateTime.now(), DateTime.now().minusHours(1));
                break;
            case 1:
                setTime(DateTime.now(), DateTime.now().minusHours(12));
                break;
            case 2:
                setTime(DateTime.now(), DateTime.now().minusDays(1));
                break;
            case 3:
                setTime(DateTime.now(), DateTime.now().minusDays(7));
                break;
        }
        (new ChartsLoader()).execute();
    }

    /**
     * A reading is plotted if it is a new running minimum, otherwise a new running maximum,
     * otherwise if it is more than 60 s after the last plotted reading. Example: 5 at 0 s is kept
     * (min), 6 at 10 s is kept (max), 6 at 30 s is skipped (only 20 s later), and 6 at 90 s is
     * kept (80 s later). -1 marks min and max as not yet set.
     */
    private void initChart() {
        try {
            LineChart chart = findViewById(R.id.chart);
            List<Entry> entries = new ArrayList<>();
            Map labels = new HashMap();
            BeaconStatus prev = null;

            int index = 0;
            float minValue = -1;
            float maxValue = -1;
            while (iterator.hasNext()) {
                BeaconStatus beaconStatus = iterator.next();
                if (minValue == -1 || minValue > beaconStatus.getTemperature()) {
                    minValue = beaconStatus.getTemperature();
                    entries.add(new Entry(++index, beaconStatus.getTemperature()));
                    // Labels are keyed by the same float x used for the entry, so the axis
                    // formatter can find them.
                    labels.put((float) index, new SimpleDateFormat("dd, HH:mm").format(beaconStatus.getLastSeen()));
                } else if (maxValue == -1 || maxValue < beaconStatus.getTemperature()) {
                    maxValue = beaconStatus.getTemperature();
                    entries.add(new Entry(++index, beaconStatus.getTemperature()));
                    labels.put((float) index, new SimpleDateFormat("dd, HH:mm").format(beaconStatus.getLastSeen()));
                } else if (prev == null || (beaconStatus.getLastSeen() - prev.getLastSeen() > 60 * 1000)) {
                    entries.add(new Entry(++index, beaconStatus.getTemperature()));
                    labels.put((float) index, new SimpleDateFormat("dd, HH:mm").format(beaconStatus.getLastSeen()));
                } else {
                    // skipped readings do not become the reference point
                    continue;
                }
                // Only plotted readings become the reference for the 60-second gap.
                prev = beaconStatus;
            }
            LineDataSet dataSet = new LineDataSet(entries, "Temperature Data"); // add entries to dataset
            dataSet.setColor(getResources().getColor(R.color.theme_red));
            dataSet.setValueTextColor(getResources().getColor(R.color.theme_red));
            dataSet.setLineWidth(4f);
            LineData lineData = new LineData(dataSet);
            lineData.setValueTextColor(getResources().getColor(R.color.theme_red));
            XAxis xAxis = chart.getXAxis();
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // X values that have no stored label are shown as the raw number.
                    String formattedValue = (String) labels.get(value);
                    if (formattedValue == null) formattedValue = value + "";
                    return formattedValue;
                }
            });
            // Sets the axis entry count directly to the number of labelled points.
            xAxis.mEntryCount = labels.size();

            if (getResources().getBoolean(R.bool.tablet)) {
                xAxis.setTextSize(30f);
            } else {
                xAxis.setTextSize(12f);
            }
            xAxis.setGranularity(1f);
            xAxis.setGranularityEnabled(true);
            chart.setExtraTopOffset(10);
            chart.setData(lineData);
            chart.invalidate();
            // disable the second axis here
            chart.getAxisRight().setEnabled(false);
            chart.invalidate();
            // Closes the database cursor once every row has been read.
            if (iterator != null) iterator.close();
            ((TextView) findViewById(R.id.min)).setText("Min: " + minValue);
            ((TextView) findViewById(R.id.max)).setText("Max: " + maxValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The end time is the first argument and the start time the second.
     */
    private void setTime(DateTime to, DateTime from) {
        endTime = to.getMillis();
        startTime = from.getMillis();
    }

    /**
     * Reports 0 when the range holds at least one row, and -1 when it is empty or the query
     * throws.
     */
    private class ChartsLoader extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            // The loading indicator is hidden whether or not the load succeeded.
            findViewById(R.id.loader).setVisibility(View.GONE);
            if (errorCode == 0) {
                initChart();
            } else {
                Toast.makeText(BeaconChartActivity.this, "Could not load chart. Please try again", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer errorCode = -1;
            try {
                BeaconStatusDAO beaconStatusDAO = BeaconDBManager.getInstance().getDAO();
                // Every row is loaded only to be logged; the chart uses the filtered query built
                // below.
                List<BeaconStatus> values = beaconStatusDAO.queryForAll();
                Log.i("Beacons", "Values: " + values);
                QueryBuilder<BeaconStatus, String> statusQueryBuilder = beaconStatusDAO.queryBuilder();
                // Matches this beacon's uuid with lastSeen after startTime (exclusive) and up to
                // endTime (inclusive).
                statusQueryBuilder.where().eq("uuid", beaconStatus.getUuid()).and()
                        .gt("lastSeen", startTime).and()
                        .le("lastSeen", endTime);
                PreparedQuery<BeaconStatus> statusPreparedQuery = statusQueryBuilder.prepare();
                // The rows are read lazily, so the query cursor stays open until initChart closes
                // it.
                iterator = beaconStatusDAO.getWrappedIterable(statusPreparedQuery).closeableIterator();
                if (iterator.hasNext()) {
                    errorCode = 0;
                }
            } catch (Exception ex) {

            }
            return errorCode;
        }
    }
}
