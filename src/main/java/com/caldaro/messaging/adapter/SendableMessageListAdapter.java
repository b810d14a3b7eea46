/*
 * Lists preset SendableMessage texts as coloured buttons, one per row. Clicking a button opens a
 * confirmation dialog. Choosing Send there passes the text to MyFleetLogic.sendMessageToServer
 * with the current uid, and Cancel does nothing. The dialog's message text, both of its buttons
 * and its custom title are resized from Utils.getScreenSize after the dialog is shown.
 */
package com.caldaro.messaging.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.caldaro.MainApplication;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.messaging.model.SendableMessage;
import com.caldaro.utility.Utils;

import java.util.List;

public class SendableMessageListAdapter extends ArrayAdapter<SendableMessage> {

    public SendableMessageListAdapter(Context context, List<SendableMessage> messageList) {
        // The resource id is 0 because getView inflates messaging_sendable_message_list_item
        // itself.
        super(context, 0, messageList);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the message item data
        final SendableMessage message = getItem(position);

        // Check if any existing view is being reused
        if (convertView == null) {
            // Inflate custom list view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.messaging_sendable_message_list_item, parent, false);
        }

        // Ensure the data has not returned null
        if (message != null) {
            // The whole row is a single button that shows the text, so the background colour and
            // the click handler both go on it.
            Button text = convertView.findViewById(R.id.messaging_sendable_message_item_text);

            // Set the values
            text.setText(message.getText());

            // Set the background colour because of its priority
            switch(message.getPriority()) {
                // Priority 1 is light red, 2 is blue and 3 is green. Other priorities set no
                // colour, so a recycled row keeps the colour it had before.
                case 1:
                    text.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.lightRed, null));
                    break;
                case 2:
                    text.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.blue, null));
                    break;
                case 3:
                    text.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.green, null));
                    break;
            }
            // What happens on click for the sendable message
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs each click with the message text under the "SEND" tag.
                    Log.d("SEND", "Click: " + message.getText());
                    // Show confirm dialog
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // One listener serves both dialog buttons, and only the positive
                            // button sends the message.
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                // Send the message
                                sendMessage(message.getText());
                            }
                        }
                    };
                    // Create the text view for the title of the dialog
                    TextView dialogTitle = new TextView(getContext());
                    // A custom TextView is used as the title so that its text size can be set
                    // below along with the rest of the dialog.
                    dialogTitle.setText("Send Message?");
                    // Display dialog with title
                    Dialog alertDialog = new AlertDialog.Builder(getContext()).setMessage("Send message " + "\"" + message.getText() + "\" to Operations?").setPositiveButton("Send", dialogClickListener)
                            .setNegativeButton("Cancel", dialogClickListener).setCustomTitle(dialogTitle).show();


                    // The sizes are set after show(), because the dialog's own message and button
                    // views can be found only once the dialog exists.
                    int portion = Utils.getScreenSize(getContext());

                    TextView textView = alertDialog.findViewById(android.R.id.message);
                    // The factor is multiplied by 10 and passed in setTextSize's default unit of
                    // sp; a factor of 2 gives 20 sp.
                    textView.setTextSize(portion * 10);

                    // android.R.id.button1 is the positive Send button and button2 is the negative
                    // Cancel button of the AlertDialog.
                    TextView btn_pos = alertDialog.findViewById(android.R.id.button1);
                    btn_pos.setTextSize(portion * 10);

                    TextView btn_neg = alertDialog.findViewById(android.R.id.button2);
                    btn_neg.setTextSize(portion * 10);

                    dialogTitle.setTextSize(portion * 10);
                }
            });
        }
        return convertView;

    }

    private void sendMessage(String message) {
        // Sends only the text and the current uid; priority plays no part in the request.
        MyFleetLogic.getInstance(MainApplication.getInstance()).sendMessageToServer(Utils.getUid(), message);
    }
}
