/*
 * Runs a check list at login: questions are read from an XML file on external storage into ordered
 * sections, shown as headed check boxes, and submitted through completeCheck, which records the
 * logon, sends the answers and picks the next screen. onCreate can skip the list at startup
 * because of remote config, a per-user ignore flag, the weekday rule in checkDay or a same-day
 * login. When a trailer is reported, the vehicle answers are parked in shared preferences and a
 * second instance of this activity is started with the trailer file. That instance reads and
 * clears those keys in onCreate, then sends both lists together. The submit button stays disabled
 * until enough of the list has been scrolled into view.
 */
package com.caldaro.loginmanager.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.caldaro.BatteryEvents;
import com.caldaro.MainMenuActivity;
import com.caldaro.datalogging.utils.AppConfig;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.ConfirmFaultsActivity;
import com.caldaro.jobmanager.ContactSupervisor;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.model.CheckListQnnaire;
import com.caldaro.loginmanager.model.LoginEvent;
import com.caldaro.loginmanager.model.QuestionAnswer;
import com.caldaro.utility.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckListActivity extends AppCompatActivity {
    Button mSubmitButton;
    String noticeText;
    String submitMessage;
    TextView mNoticeText;
    TextView mTitleText;
    LinearLayout mQuestionLayout;
    ScrollView mScrollView;
    /**
     * Section title mapped to (question ID mapped to {text, priority}), in file order as built by
     * parseXML.
     */
    private Map<String, Map<Integer, String[]>> sectionQuestionMap;
    /**
     * Check boxes grouped under "default", "vehicle", "trailerA" or "trailerB" by populateList.
     */
    Map<String, List<CheckBox>> categoryQuestions = new HashMap<>();
    TextView txtNotes;
    AppConfig appConfig;
    private boolean assetlistEnabled;
    CheckBox trailerCheckBox;
    private static final String PTC_FILENAME = "ptc.txt";
    private static final String PTC_TRAILER_FILENAME = "trailer_ptc.txt";
    private static final String QUESTION_XML_FILENAME = "checkquestions.xml";
    /**
     * True only in the second instance started by startTrailerPTC, detected by a non-empty
     * checklistFaulted preference. It selects the trailer file, hides the trailer section and
     * makes completeCheck log on and send both lists.
     */
    private boolean isTrailer = false;
    /**
     * ptcDetails, oldPTCID, oldNotes and trailerID hold the vehicle list's answer string, check
     * list ID, notes and trailer number handed over through preferences; ptcDetails stays null in
     * a vehicle list, which is how sendCheckListComplete tells the two apart.
     */
    private String ptcDetails = null;
    private String oldPTCID = null;
    private String trailerID = null;
    private String oldNotes = null;

    /**
     * Defaults kept until parseXML reads ptcid and ptcType from the file; a parse that fails
     * before reaching them leaves these values in place.
     */
    private String ptcID = "0", ptcType = "Please Complete";
    /**
     * Highest question ID seen while parsing; it sizes the answer string, so -1 yields an empty
     * string.
     */
    private int maxID = -1;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.loginmanager_activity_check_list);

        // onResume repeats both the keep-screen-on flag and the BatteryEvents registration when
        // the activity comes back.
        if (BatteryEvents.isCharging()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        BatteryEvents.setActivity(this);

        Utils.setTitleBar(this, this);

        mQuestionLayout = findViewById(R.id.precheck_question_list);
        appConfig = AppConfig.get(this);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        boolean enableCheckList = remoteConfig.getBoolean("login_enable_checklist");
        assetlistEnabled = remoteConfig.getBoolean("login_enable_assetlist");
        // Skip the checklist when it is disabled in remote config.
        if (!enableCheckList) {
            // trailerCheckBox and the questions aren't set up yet at this point; completeCheck
            // reaches trailerCheckBox only when checkListSkipped is false, so this call never
            // touches it. finish() does not end onCreate, so the rest of the method still runs.
            completeCheck(false, true);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        String day = prefs.getString("dayText", "");
        String userID = prefs.getString("LastLoginUser", "");
        String lastLoginDate = prefs.getString("lastLoginDate", "");
        // The four trailer handover keys are read and cleared in the same edit, so a handover is
        // consumed by exactly one start; lastPTCDate and the login keys are only read.
        String checklistFaulted = prefs.getString("checklistFaulted", "");
        editor.putString("checklistFaulted", "");
        String checklistFaultedID = prefs.getString("checklistFaultedID", "");
        editor.putString("checklistFaultedID", "");
        String checklistFaultedNotes = prefs.getString("checklistFaultedNotes", "");
        editor.putString("checklistFaultedNotes", "");
        String trailerID = prefs.getString("trailerID", "");
        editor.putString("trailerID", "");
        String lastPTCDate = prefs.getString("lastPTCDate", "");
        editor.apply();

        // A non-empty answer string means startTrailerPTC launched this instance for the trailer.
        if (!checklistFaulted.equals("")) {
            isTrailer = true;
            ptcDetails = checklistFaulted;
            oldPTCID = checklistFaultedID;
            oldNotes = checklistFaultedNotes;
            this.trailerID = trailerID;
        }

        Date currentDate = new Date();
        // Same dd-MM-yyyy format that endCompleteCheck stores in lastLoginDate, so the two strings
        // compare directly.
        String formatdate = DateFormat.format("dd-MM-yyyy", currentDate.getTime()).toString();

          // With a weekday and a stored check time, checkDay decides. With no weekday, the list is
          // skipped when the same user already logged in today. A weekday with no stored time
          // shows the list. A user flagged to ignore the list always skips it while the list is
          // enabled.
          if (enableCheckList && !Utils.getCurrentUser().getIgnoreCheckList()) {
            if (checkDay(day, currentDate, lastPTCDate)) {
                completeCheck(false, true);
            } else {
                if(day.equalsIgnoreCase("")) {
                    if (userID.equals(Utils.getCurrentUser().getuID()) && lastLoginDate.equals(formatdate)) {
                        completeCheck(false, true);
                    }
                }
            }
        } else if (enableCheckList) {
              completeCheck(false, true);
          }


        // Vehicle and trailer lists come from different files under MyFleet on external storage.
        if (!isTrailer) {
            sectionQuestionMap = parseXML("MyFleet/" + PTC_FILENAME);
        } else {
            sectionQuestionMap = parseXML("MyFleet/" + PTC_TRAILER_FILENAME);
        }

        populateList(mQuestionLayout, sectionQuestionMap);

        // Only the vehicle list offers the trailer option; the trailer instance hides that
        // section.
        if (!isTrailer) {
            trailerCheckBox = findViewById(R.id.trailerCheckBox);
            trailerCheckBox.setText("The vehicle is towing a trailer");
            TextView trailerSectionHeader = findViewById(R.id.trailerSectionHeader);
            trailerSectionHeader.setText("Trailer");
        } else {
            LinearLayout trailerSection = findViewById(R.id.trailerSection);
            trailerSection.setVisibility(View.GONE);
        }

        TextView notesSectionHeader = findViewById(R.id.notesSectionHeader);
        notesSectionHeader.setText("Notes");

        mTitleText = findViewById(R.id.precheck_title);
        mTitleText.setText(ptcType);

        mSubmitButton = findViewById(R.id.precheck_submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ticked trailer box needs a non-blank trailer number; otherwise focus moves to
                // that field and nothing is submitted.
                if (!isTrailer && trailerCheckBox.isChecked()) {
                    EditText ed_trailerEditText = findViewById(R.id.trailerEditText);
                    String trailerNumber = ed_trailerEditText.getText().toString().trim();
                    if (trailerNumber.length() != 0) {
                        nextStep();
                    } else {
                        ed_trailerEditText.requestFocus();
                    }
                } else {
                    nextStep();
                }
            }
        });

        // Submit starts dimmed and unclickable until setBottomScroll runs. setClickable(false)
        // comes after setOnClickListener, which would otherwise make the button clickable again.
        mSubmitButton.requestFocus();
        mSubmitButton.setAlpha(0.5f);
        mSubmitButton.setClickable(false);
        mScrollView = findViewById(R.id.precheck_scroll_view);
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //remove the listener once called
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // If the content is shorter than the viewport plus 10 pixels there is nothing to
                // scroll, so submit is enabled at once.
                if (mScrollView.getChildAt(0).getHeight() < mScrollView.getHeight() + 10) {
                    setBottomScroll();
                } else {
                    mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            if (mScrollView != null) {
                                // Fires once the viewport's lower edge reaches the content's
                                // vertical middle. With 2000 px of content starting at 0 and an
                                // 800 px viewport, 2000 - 1000 <= 800 + scrollY holds from scrollY
                                // 200, and the listener then removes itself.
                                if (mScrollView.getChildAt(0).getBottom() - mScrollView.getChildAt(0).getHeight() / 2 <=
                                        mScrollView.getHeight() + mScrollView.getScrollY()) {
                                    setBottomScroll();
                                    mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A fully ticked list submits directly. Any unticked box needs confirmation, and only that
     * path reaches completeCheck as prompted.
     */
    public void nextStep() {
        // Are all items checked
        if (isAllItemsChecked()) {
            completeCheck(false, false);
        } else {
            confirmPrompt();
        }
    }

    public void setBottomScroll() {
        mSubmitButton.setClickable(true);
        mSubmitButton.setAlpha(1.0f);
    }

    /**
     * Only direct CheckBox children count; section headers are TextViews and are passed over. An
     * empty list counts as all checked.
     */
    public boolean isAllItemsChecked() {
        int questionCount = mQuestionLayout.getChildCount();

        for (int i = 0; i < questionCount; i++) {
            View currentView = mQuestionLayout.getChildAt(i);
            if (currentView instanceof CheckBox) {
                if (!((CheckBox) currentView).isChecked())
                    return false;
            }
        }
        return true;
    }

    /**
     * Only Confirm submits, as completeCheck(true, false); Cancel just closes the dialog and
     * leaves the list as it was. The message is the submit text from the XML file.
     */
    public void confirmPrompt() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        completeCheck(true, false);
                        break;
                }
            }
        };

        TextView confirmTitleTV = new TextView(this);
        confirmTitleTV.setText("Please Confirm");
        confirmTitleTV.setGravity(Gravity.CENTER_HORIZONTAL);
        confirmTitleTV.setPadding(confirmTitleTV.getPaddingLeft(), 10, confirmTitleTV.getPaddingRight(), 20);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(submitMessage)
                .setPositiveButton("Confirm", onClickListener)
                .setNegativeButton("Cancel", onClickListener)
                .setCustomTitle(confirmTitleTV);
        Dialog dialog = alertBuilder.show();

        // Scale text size
        int screenSize = Utils.getScreenSize(this);
        // Sizes are set after show() because the dialog's message and button views exist only from
        // then on.
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(10 * screenSize);
        TextView button = dialog.findViewById(android.R.id.button1);
        button.setTextSize(10 * screenSize);
        button.requestFocus();
        button = dialog.findViewById(android.R.id.button2);
        button.setTextSize(10 * screenSize);
        confirmTitleTV.setTextSize(10 * screenSize);
    }

    /**
     * Every way out of the list goes through here. promptedToComplete is true only from the
     * confirm dialog, and checkListSkipped only from onCreate's skip rules. It turns each check
     * box into a QuestionAnswer and logs on unless a trailer list is still to come. It then routes
     * to ContactSupervisor on a confirmed critical fault, to the trailer list, or to
     * endCompleteCheck.
     */
    public void completeCheck(boolean promptedToComplete, boolean checkListSkipped) {
        // Check all checkboxes; an unchecked priority 3 question is a critical fault
        boolean hasCriticalFault = false;

        List<QuestionAnswer> questions = new ArrayList<>();

        int questionCount = mQuestionLayout.getChildCount();
        for (int i = 0; i < questionCount; i++) {
            View currentView = mQuestionLayout.getChildAt(i);
            if (currentView instanceof CheckBox) {
                CheckBox cb = (CheckBox) currentView;
                String question = cb.getText().toString();
                // The check box tag holds the question ID and R.id.pri its priority, both set in
                // populateList.
                int id = Integer.parseInt(cb.getTag().toString());
                boolean answer = cb.isChecked();
                String priority = cb.getTag(R.id.pri).toString();
                questions.add(new QuestionAnswer(id, question, answer, priority));

                // An unticked box with priority "3" sets the flag; an unticked priority "1" box
                // does not.
                if (!hasCriticalFault && !answer && priority.equalsIgnoreCase("3"))
                    hasCriticalFault = true;
            }
        }

        txtNotes = findViewById(R.id.txtNotes);
        String notes = "";
        // Commas in the notes are replaced with the %COMMA% marker before the notes are sent.
        if (txtNotes != null)
            notes = txtNotes.getText().toString().replace(",", "%COMMA%");

        String ptcAnswers = getQuestionsAnsweredString(questions);

        // Build event details, and record event
        Location location = Utils.getLastLocation();
        String userId = Utils.getUid();
        long timeStamp = System.currentTimeMillis();


        // Get MyFleetLogic instance
        MyFleetLogic logic = MyFleetLogic.getInstance(getApplication());

        // The logon is saved and recorded on every path, including a critical fault, except in a
        // vehicle list that hands over to the trailer's list, which logs on instead.
        if (checkListSkipped || isTrailer || !trailerCheckBox.isChecked() || (promptedToComplete && hasCriticalFault)) {
            appConfig.setLogon(true);
            appConfig.setButtonid(Utils.getUid());
            AppConfig.save(this, appConfig);

            Utils.updateLoginStatus(Utils.getUid(), true);

            LoginEvent event;

            // Without a last known location the event is stored with -1.0 for latitude and
            // longitude.
            if (location != null)
                event = new LoginEvent(userId, location.getLatitude(), location.getLongitude(), timeStamp, questions);
            else
                event = new LoginEvent(userId, -1.0, -1.0, timeStamp, questions);

            Utils.recordLoginEvent(event);

            logic.sendLogonEvent();
            // Asset IDs picked on LoginActivity are sent only when the asset list is enabled.
            if (assetlistEnabled)
                logic.sendVehicleLogin(LoginActivity.selectedVehicle, LoginActivity.selectedTrailerA, LoginActivity.selectedTrailerB);
        }

        // Send the check list results and move on to the next screen
        if (promptedToComplete && hasCriticalFault) {
            // Results are still sent for a critical fault before handing over to
            // ContactSupervisor.
            sendCheckListComplete(logic, userId, ptcAnswers, notes);

            // Clearing the login user and date stops onCreate's same-day rule from skipping the
            // list at the next login.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("LastLoginUser", "");
            editor.putString("lastLoginDate", "");
            editor.apply();

            startActivity(new Intent(this, ContactSupervisor.class));
            finish();
        } else {
            // A vehicle list that wasn't skipped may still hand over to a trailer list; trailer
            // and skipped lists finish here.
            if (!checkListSkipped && !isTrailer) {
                askForTrailer(checkListSkipped, questions, logic, userId, ptcAnswers, notes);
            } else {
                sendCheckListComplete(logic, userId, ptcAnswers, notes);
                endCompleteCheck(checkListSkipped, questions);
            }
        }
    }


    /**
     * The flag passed in is completeCheck's checkListSkipped, which is always false here. It is
     * handed on to endCompleteCheck.
     */
    public void askForTrailer(boolean checkListSkipped, List<QuestionAnswer> questions, MyFleetLogic logic, String userId, String ptcAnswers, String notes) {
        // With a trailer ticked, the vehicle answers are not sent here; the trailer instance sends
        // them together with its own through sendCheckListComplete.
        if (trailerCheckBox.isChecked()) {
            EditText ed_trailerEditText = findViewById(R.id.trailerEditText);
            String trailerNumber = ed_trailerEditText.getText().toString();
            startTrailerPTC(questions, notes, trailerNumber);
        } else {
            sendCheckListComplete(logic, userId, ptcAnswers, notes);
            endCompleteCheck(checkListSkipped, questions);
        }
    }

    /**
     * Hands the vehicle results to a new instance through the same preference keys that onCreate
     * reads and clears. This activity is not finished here.
     */
    public void startTrailerPTC(List<QuestionAnswer> questions, String notes, String trailerID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        String PTCFaults = getQuestionsAnsweredString(questions);
        Log.e("PTC","PTCFaults: " + PTCFaults);
        editor.putString("checklistFaulted", PTCFaults);
        editor.putString("checklistFaultedID", ptcID);
        editor.putString("checklistFaultedNotes", notes);
        editor.putString("trailerID", trailerID);
        editor.apply();

        startActivity(new Intent(this, CheckListActivity.class));
    }

    /**
     * Stamps the login user and date for onCreate's same-day rule. It stores the check time in
     * milliseconds for checkDay only when the list was filled in rather than skipped. The next
     * screen is ConfirmFaultsActivity, MainMenuActivity for a skipped list, or MaintenanceActivity
     * whenever that remote flag is on, and this activity then finishes.
     */
    public void endCompleteCheck(boolean checkListSkipped, List<QuestionAnswer> questions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        Date currentDate = new Date();
        String formatdate = DateFormat.format("dd-MM-yyyy", currentDate.getTime()).toString();
        editor.putString("LastLoginUser", Utils.getCurrentUser().getuID());
        editor.putString("lastLoginDate", formatdate);
        if (!checkListSkipped) {
            editor.putString("lastPTCDate", currentDate.getTime() + "");
        }
        editor.apply();

        String answered = formatQuestionListToString(questions);
        Intent intent = new Intent(CheckListActivity.this, ConfirmFaultsActivity.class);
        // The Faults extra is left out entirely when every question was ticked.
        if (!answered.equalsIgnoreCase("")) {
            intent.putExtra("Faults", answered);
        }

        Intent intenttoStart = checkListSkipped ? new Intent(CheckListActivity.this, MainMenuActivity.class) : intent;

        // The maintenance page is shown instead when it is enabled in remote config.
        if (FirebaseRemoteConfig.getInstance().getBoolean("login_enable_maintenance")) {
            intenttoStart = new Intent(CheckListActivity.this, MaintenanceActivity.class);
        }

        startActivity(intenttoStart);
        finish();
    }

    /**
     * Joins the texts of unticked questions with " - " in list order. A unticked, B ticked and C
     * unticked gives "A - C"; all ticked gives "".
     */
    private String formatQuestionListToString(List<QuestionAnswer> questions) {
        boolean first = true;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < questions.size(); i++) {
            if (!questions.get(i).isAnswer()) {
                if (first)
                    first = false;
                else
                    result.append(" - ");
                result.append(questions.get(i).getQuestion());
            }
        }
        return result.toString();
    }

    /**
     * Builds a string of maxID + 1 characters in which ID 0 is the rightmost character and '1'
     * means ticked. With maxID 4 and IDs 0 and 3 ticked, indexes 4 and 1 are set, giving "01001".
     * IDs absent from the file stay '0'.
     */
    private String getQuestionsAnsweredString(List<QuestionAnswer> questions) {
        char[] template = new char[maxID + 1];
        Arrays.fill(template, '0');
        StringBuilder result = new StringBuilder(new String(template));

        for (int i = 0; i < questions.size(); i++) {
            QuestionAnswer question = questions.get(i);
            if (question.isAnswer()) {
                result.setCharAt(result.length() - 1 - question.ID, '1');
            }
        }
        return result.toString();
    }

    private String getQuestionnaireJson() {
        Gson gson = new Gson();
        CheckListQnnaire questionnaire = new CheckListQnnaire();
        if (LoginActivity.selectedVehicle != null)
            questionnaire.vehicleId = LoginActivity.selectedVehicle.id;
        if (LoginActivity.selectedTrailerA != null)
            questionnaire.trailerAId = LoginActivity.selectedTrailerA.id;
        if (LoginActivity.selectedTrailerB != null)
            questionnaire.trailerBId = LoginActivity.selectedTrailerB.id;

        for (String key : categoryQuestions.keySet()) {
            List<QuestionAnswer> questionsAnswered = new ArrayList<>();
            List<CheckBox> questions = categoryQuestions.get(key);
            for (CheckBox question : questions) {
                questionsAnswered.add(new QuestionAnswer(0, question.getText().toString(), question.isChecked(), question.getTag(1).toString()));
            }
            switch (key) {
                case "vehicle":
                    questionnaire.vehicleList = questionsAnswered;
                    break;
                case "trailerA":
                    questionnaire.trailerAList = questionsAnswered;
                    break;
                case "trailerB":
                    questionnaire.trailerBList = questionsAnswered;
                    break;
                case "default":
                    questionnaire.defaultList = questionsAnswered;
            }
        }

        return gson.toJson(questionnaire);
    }

    /**
     * A true result makes onCreate skip the list. It returns false when either input is empty, or
     * when this week's configured weekday has already begun and the last check was before that
     * day's midnight. lastPTCDate must be a millisecond count, as endCompleteCheck writes it.
     */
    public boolean checkDay(String ptcDay, Date currentDate, String lastPTCDate) {
        boolean checkRequired = false;
        if (!(ptcDay.equalsIgnoreCase("")) && (!(lastPTCDate.equalsIgnoreCase("")))) {
            Calendar ptcCalendar = Calendar.getInstance();
            // Both names refer to the same Calendar. The weekday is read before the calendar is
            // moved, so the result is the named day of the current Sunday-to-Saturday week.
            Calendar currentDateCalendar = ptcCalendar;
            int dayOfWeek = currentDateCalendar.get(Calendar.DAY_OF_WEEK);

            switch (ptcDay.toLowerCase()) {
                case "monday":
                    ptcCalendar.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - dayOfWeek);
                    break;
                case "tuesday":
                    ptcCalendar.add(Calendar.DAY_OF_MONTH, Calendar.TUESDAY - dayOfWeek);
                    break;
                case "wednesday":
                    ptcCalendar.add(Calendar.DAY_OF_MONTH, Calendar.WEDNESDAY - dayOfWeek);
                    break;
                case "thursday":
                    ptcCalendar.add(Calendar.DAY_OF_MONTH, Calendar.THURSDAY - dayOfWeek);
                    break;
                case "friday":
                    ptcCalendar.add(Calendar.DAY_OF_MONTH, Calendar.FRIDAY - dayOfWeek);
                    break;
                case "saturday":
                    ptcCalendar.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - dayOfWeek);
                    break;
                case "sunday":
                    ptcCalendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - dayOfWeek);
                    break;
                // An unrecognised day name falls back to Monday.
                default:
                    ptcCalendar.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - dayOfWeek);
            }
            ptcCalendar.set(Calendar.HOUR_OF_DAY, 0);
            ptcCalendar.set(Calendar.MINUTE, 0);
            ptcCalendar.set(Calendar.SECOND, 0);
            ptcCalendar.set(Calendar.MILLISECOND, 0);

            Calendar previousPTCCalendar = Calendar.getInstance();
            previousPTCCalendar.setTimeInMillis(Long.parseLong(lastPTCDate));

            // Example for "wednesday": on Monday the target midnight is still ahead, so the result
            // is true. On Friday it has passed, so the result is true only if the last check was
            // on or after Wednesday 00:00.
            if (ptcCalendar.getTimeInMillis() >= currentDate.getTime()) {
                checkRequired = true;
            } else if (previousPTCCalendar.getTimeInMillis() >= ptcCalendar.getTimeInMillis()) {
                checkRequired = true;
            }
        }
        return checkRequired;
    }

    /**
     * A trailer instance sends the stored vehicle list plus its own; a vehicle list sends its own
     * with the trailer slots empty.
     */
    private void sendCheckListComplete(MyFleetLogic logic, String userId, String ptcAnswers, String notes) {
        if (ptcDetails != null)
            logic.sendCheckListCompleteNew(userId, oldPTCID, ptcDetails, oldNotes, trailerID, ptcID, ptcAnswers, notes);
        else
            logic.sendCheckListCompleteNew(userId, ptcID, ptcAnswers, notes, "", "", "", "");
    }

    /**
     * Adds a header and one check box per question, in file order. With the asset list on, the
     * vehicle section is labelled with the selected vehicle ID, and a trailer section with no
     * selected trailer is left out along with its questions. Every other section, including a
     * vehicle section with no vehicle selected, goes under "default".
     */
    public void populateList(LinearLayout questionList, Map<String, Map<Integer, String[]>> sectionQuestionMap) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        assetlistEnabled = remoteConfig.getBoolean("login_enable_assetlist");
        // Add Questions
        for (Map.Entry<String, Map<Integer, String[]>> sectionQuestions : sectionQuestionMap.entrySet()) {
            String sectionHeader = sectionQuestions.getKey();
            String category = "default";

            if (assetlistEnabled && "Vehicle Checks".equals(sectionHeader) && LoginActivity.selectedVehicle != null) {
                sectionHeader += " (" + LoginActivity.selectedVehicle.id + ")";
                category = "vehicle";
            }
            if (assetlistEnabled && "Trailer A Checks".equals(sectionHeader)) {

                if (LoginActivity.selectedTrailerA != null) {
                    sectionHeader += " (" + LoginActivity.selectedTrailerA.id + ")";
                    category = "trailerA";

                } else
                    continue;
            }
            if (assetlistEnabled && "Trailer B Checks".equals(sectionHeader)) {
                if (LoginActivity.selectedTrailerB != null) {
                    sectionHeader += " (" + LoginActivity.selectedTrailerB.id + ")";
                    category = "trailerB";
                } else
                    continue;
            }
            Map<Integer, String[]> questions = sectionQuestions.getValue();
            addHeader(questionList, sectionHeader);
            // The list is created on first use and stored in categoryQuestions, so sections of the
            // same category share one list.
            List<CheckBox> questionObjects = categoryQuestions.get(category);

            for (Map.Entry<Integer, String[]> question : questions.entrySet()) {
                CheckBox cb = addQuestion(questionList, question.getValue()[0]);
                cb.setTag(question.getKey());
                cb.setTag(R.id.pri, question.getValue()[1]);
                if (questionObjects == null) {
                    questionObjects = new ArrayList<CheckBox>();
                    categoryQuestions.put(category, questionObjects);
                }
                questionObjects.add(cb);
            }
        }
    }

    public void addHeader(LinearLayout list, String header) {
        // Inflated without attaching and then added, so the header lands in order among the check
        // boxes that completeCheck walks.
        TextView sectionTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.loginmanager_section_title, list, false);
        sectionTitle.setText(header);
        list.addView(sectionTitle);
    }

    public CheckBox addQuestion(LinearLayout list, String question) {
        CheckBox cb = (CheckBox) LayoutInflater.from(this).inflate(R.layout.loginmanager_question_checkbox, list, false);
        cb.setText(question);
        list.addView(cb);
        return cb;
    }

    /**
     * Reads the file from the root of external storage. Any exception, such as a missing file or a
     * non-numeric id, stops parsing and returns the sections read so far. The notice, submit,
     * ptcid and ptcType fields then keep their previous values.
     */
    public Map<String, Map<Integer, String[]>> parseXML(String filename) {
        Map<String, Map<Integer, String[]>> sectionQuestionMap = new LinkedHashMap<>();
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File f = new File(sdcard, filename);
            FileInputStream fis = new FileInputStream(f);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Do not resolve external entities from the check list file
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fis);
            fis.close();
            Element checklist = doc.getDocumentElement();
            checklist.normalize();
            NodeList nList = doc.getElementsByTagName("section");
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    String sectionHeader = getValue("title", eElement);
                    Map<Integer, String[]> questions = new LinkedHashMap<>();
                    // A section whose title yields null is dropped, though its records still raise
                    // maxID.
                    if (sectionHeader != null)
                        sectionQuestionMap.put(sectionHeader, questions);
                    NodeList fList = eElement.getElementsByTagName("record");
                    for (int j = 0; j < fList.getLength(); j++) {
                        Node fNode = fList.item(j);
                        if (fNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element fElement = (Element) fNode;
                            String question = getValue("text", fElement);
                            String priority = getValue("priority", fElement);
                            int ID = Integer.parseInt(getValue("id", fElement));
                            // maxID is raised before the null text check, so IDs of dropped
                            // records still widen the answer string.
                            if (maxID < ID)
                                maxID = ID;
                            if (question != null) {
                                // A missing priority defaults to "1". A repeated ID within one
                                // section replaces the earlier question in its original position.
                                if (priority.equalsIgnoreCase(""))
                                    priority = "1";
                                questions.put(ID, new String[]{question, priority});
                            }
                        }
                    }
                }
            }

            // These are looked up among all descendants of the root, so the first matching element
            // anywhere in the file wins.
            noticeText = getValue("notice", checklist);
            submitMessage = getValue("submit", checklist);
            ptcID = getValue("ptcid", checklist);
            ptcType = getValue("ptcType", checklist);

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return sectionQuestionMap;
    }

    /**
     * Returns the value of the first child of the first descendant with the given tag. A missing
     * element, or one with no children, gives ""; an element as first child gives null.
     */
    private static String getValue(String tag, Element element) {
        try {
            NodeList nlList = element.getElementsByTagName(tag).item(0).getChildNodes();
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        } catch (Exception exception) {
            return "";
        }
    }


    /**
     * Back does not leave the list; it goes through the logout prompt instead.
     */
    @Override
    public void onBackPressed() {
        Utils.logoutPrompt(this, getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BatteryEvents.isCharging()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        BatteryEvents.setActivity(this);
    }
}
