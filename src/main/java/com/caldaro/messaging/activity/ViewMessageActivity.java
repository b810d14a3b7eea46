/*
 * Shows one Message passed in the "message" intent extra and lets the user answer it according to
 * its type. "prompt" offers Yes and No, and "confirm" offers Ok; each of these sends the chosen
 * reply through MyFleetLogic and then closes the screen. "timed" hides the prompt buttons and
 * turns the confirm button into a countdown label that closes the screen when the count runs out.
 * Any other type gets a single button that only closes the screen. Every touch-down is also
 * reported to MyFleetLogic before normal dispatch.
 */
package com.caldaro.messaging.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caldaro.MainApplication;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.messaging.model.Message;
import com.caldaro.utility.Utils;

public class ViewMessageActivity extends AppCompatActivity {

    /**
     * Kept as a field because countDownTime writes the remaining seconds onto this button in timed
     * mode.
     */
    private Button confirm;

    /**
     * Seconds left in timed mode, set from the message period and lowered by one on each
     * countDownTime call.
     */
    private int timedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the layout
        setContentView(R.layout.messaging_activity_view_message);

        // Get the text views
        final TextView heading = findViewById(R.id.message_main_heading);
        final TextView title = findViewById(R.id.message_title_value);
        final TextView contents = findViewById(R.id.message_contents_value);
        final TextView date = findViewById(R.id.message_date_value);

        final LinearLayout confirmGroup = findViewById(R.id.message_confirm_button_group);
        final LinearLayout promptGroup = findViewById(R.id.message_prompt_button_group);

        final Button positive = findViewById(R.id.message_positive_button);
        final Button negative = findViewById(R.id.message_negative_button);
        confirm = findViewById(R.id.message_confirm_button);

        // Get the message
        final Message message = (Message) getIntent().getSerializableExtra("message");

        // Without a message there is nothing to show, so the screen closes before any view is
        // filled.
        if (message == null) {
            finish();
            return;
        }

        // Set the message content
        heading.setText("Message from " + message.getSender());
        title.setText(message.getTitle());
        contents.setText(message.getText());
        date.setText(Utils.convertLongTimeToString(message.getTime()));

        // What happens on click
        View.OnClickListener closeEvent = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };

        // Act on the buttons
        View.OnClickListener positiveEvent = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send the reply
                MyFleetLogic.getInstance(MainApplication.getInstance()).sendMessageReply(Utils.getUid(), message.getId(), "Yes");
                finish();
            }
        };
        View.OnClickListener negativeEvent = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send the reply
                MyFleetLogic.getInstance(MainApplication.getInstance()).sendMessageReply(Utils.getUid(), message.getId(), "No");
                finish();
            }
        };
        View.OnClickListener confirmEvent = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send the reply
                MyFleetLogic.getInstance(MainApplication.getInstance()).sendMessageReply(Utils.getUid(), message.getId(), "Ok");
                finish();
            }
        };

        // Determine the buttons
        switch (message.getType()) {
            case "prompt":
                confirmGroup.setVisibility(View.GONE);
                positive.setOnClickListener(positiveEvent);
                negative.setOnClickListener(negativeEvent);
                break;
            case "confirm":
                promptGroup.setVisibility(View.GONE);
                confirm.setOnClickListener(confirmEvent);
                break;
            case "timed":
                // The period is divided by 1000 to get whole seconds, so a period of 5000 gives 5
                // and any period under 1000 gives 0.
                timedCount = (int) message.getPeriod() / 1000;
                promptGroup.setVisibility(View.GONE);

                // The runnable runs once at once and then reposts itself every second until
                // countDownTime reports that the count has run out.
                final Handler timer = new Handler();
                timer.post(new Runnable() {
                    @Override
                    public void run() {
                        if (countDownTime()) {
                            finish();
                        }else
                            timer.postDelayed(this, 1000);
                    }
                });
                break;
            default:
                promptGroup.setVisibility(View.GONE);
                confirm.setOnClickListener(closeEvent);
        }
    }

    // Method for closing the message after a countdown
    public boolean countDownTime(){
        // The value is shown before it is lowered. A count of 5 therefore displays 5 down to 0,
        // and the method returns true only on the call that drops it to -1, about five seconds
        // after opening. A count of 0 closes the screen on the first call.
        confirm.setText("Closing in " + timedCount);
        timedCount--;
        if (timedCount < 0){
            return true;
        }
        return  false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is reported, so each gesture counts once and not for every move or up
        // event.
        if (ev.getAction()== MotionEvent.ACTION_DOWN) {
            MyFleetLogic.getInstance(getApplication()).registerTouchEvent();
        }
        return super.dispatchTouchEvent( ev );
    }

}
