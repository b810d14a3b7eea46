/*
 * Binds each SendableButton to a row from send_button_list_item, showing the item's text beside a
 * button whose background is chosen by the item's message key. getView also sets the click action.
 * The "GMaps" key opens the maps app. Any other key opens a Yes/Cancel dialog, and only its Yes
 * path calls sendMessage. sendMessage hands the text and durations, together with Utils.getUid(),
 * to the MyFleetLogic instance, so nothing reaches the server until the user confirms.
 */
package com.caldaro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import java.util.List;

/**
 * Takes a list of SendableButton, where each item will be a button.
 * The text next to the button will be the button's text.
 */
public class SendButtonAdapter extends ArrayAdapter<SendableButton> {

    /**
     * The layout resource passed to the superclass is 0 because getView is overridden and inflates
     * its own row layout; items are shown in the caller's list order.
     */
    public SendButtonAdapter(Context context, List<SendableButton> buttons){
        super(context,0,buttons);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // A null item still gets an inflated row returned, but no text, background or listener is
        // set on it.
        SendableButton sendableButton = getItem(position);

        // A recycled row is reused as it is, so the text, background and listener below are set
        // again on every bind to replace what the row showed for its previous item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.send_button_list_item, parent, false);
        }
        // Lookup views for data population

        if (sendableButton != null) {
            Button sendButton = convertView.findViewById(R.id.send_button_item_text);
            TextView buttonText = convertView.findViewById(R.id.send_button_text_view);

            buttonText.setText(sendableButton.getText());

            // The key picks the drawable by exact, case-sensitive match; a key not listed here
            // leaves the button's current background as it is.
            switch (sendableButton.getMessage()) {
                case "binnotout":
                    sendButton.setBackgroundResource(R.drawable.bin_not_out);
                    break;
                case "binoverloaded":
                    sendButton.setBackgroundResource(R.drawable.bin_overloaded);
                    break;
                case "binincorrectplacement":
                    sendButton.setBackgroundResource(R.drawable.bin_incorrect_placement);
                    break;
                case "binobstructed":
                    sendButton.setBackgroundResource(R.drawable.bin_obstructed);
                    break;
                case "binoverweight":
                    sendButton.setBackgroundResource(R.drawable.bin_overweight);
                    break;
                case "bincontaminated":
                    sendButton.setBackgroundResource(R.drawable.bin_contaminated);
                    break;
                case "binnoncityofswan":
                    sendButton.setBackgroundResource(R.drawable.bin_non_city_of_swan);
                    break;
                case "binfallenover":
                    sendButton.setBackgroundResource(R.drawable.bin_fallen_over);
                    break;
                case "binrepairlid":
                    sendButton.setBackgroundResource(R.drawable.bin_repair_lid);
                    break;
                case "binrepairwheels":
                    sendButton.setBackgroundResource(R.drawable.bin_repair_wheels);
                    break;
                case "binreplacement":
                    sendButton.setBackgroundResource(R.drawable.bin_replacement);
                    break;
                case "illegaldumping":
                    sendButton.setBackgroundResource(R.drawable.illegal_dumping);
                    break;
                case "vergetreepruning":
                    sendButton.setBackgroundResource(R.drawable.verge_tree_prune);
                    break;
                case "pothole":
                    sendButton.setBackgroundResource(R.drawable.pot_hole);
                    break;
                case "kerbdamaged":
                    sendButton.setBackgroundResource(R.drawable.kerb_damaged);
                    break;
                case "losttrolley":
                    sendButton.setBackgroundResource(R.drawable.lost_trolley);
                    break;
                case "GMaps":
                    sendButton.setBackgroundResource(R.drawable.map_icon_green);
                    break;
                case "sendhelp":
                    sendButton.setBackgroundResource(R.drawable.send_help);
                    break;
                case "involvedinincident":
                    sendButton.setBackgroundResource(R.drawable.involved_in_incident);
                    break;
                case "delayed":
                    sendButton.setBackgroundResource(R.drawable.delayed);
                    break;
                case "heavytraffic":
                    sendButton.setBackgroundResource(R.drawable.heavy_traffic);
                    break;
                case "lost":
                    sendButton.setBackgroundResource(R.drawable.lost);
                    break;
                case "feelingsick":
                    sendButton.setBackgroundResource(R.drawable.feeling_sick);
                    break;
                case "bindamaged":
                    sendButton.setBackgroundResource(R.drawable.bin_damaged);
                    break;
                case "wrongbin":
                    sendButton.setBackgroundResource(R.drawable.wrong_bin);
                    break;
                case "overhangingbranch":
                    sendButton.setBackgroundResource(R.drawable.overhanging_branch);
                    break;
                default:
                    break;
            }

            // The same "GMaps" key that picks the map icon also swaps the send action for a maps
            // launch, so that item never calls sendMessage.
            if (sendableButton.getMessage().equals("GMaps")) {
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A bare ACTION_VIEW intent limited to the maps package opens that app at
                        // its default screen, started from the context given to the constructor.
                        Intent mapsIntent = new Intent(Intent.ACTION_VIEW);
                        mapsIntent.setPackage("com.google.android.apps.maps");
                        getContext().startActivity(mapsIntent);
                    }
                });
            } else {
                // The message is built only when the button is tapped: the text, the before
                // duration and the after duration, joined by commas. For example, text "Pothole"
                // with durations "5" and "10" gives "Pothole,5,10".
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Form a message to send to operations (button text and durations)
                        final String messageToSend = sendableButton.getText() + "," + sendableButton.getBeforeDuration() + "," + sendableButton.getAfterDuration();
                        // Show a confirm dialog, with the Yes button send the message then close the dialog.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // One listener serves both dialog buttons and tells them apart by
                                // the button value. The toast is shown as soon as sendMessage
                                // returns, without waiting for any reply.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        sendMessage(messageToSend); // send the message to server
                                        Toast.makeText(getContext(), "Message sent", Toast.LENGTH_SHORT).show();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //Cancel button clicked, do nothing.
                                        break;
                                }
                            }
                        };

                        // A separate TextView is used as the title so its size, gravity and
                        // padding can be set after the dialog is shown.
                        TextView dialogHeader = new TextView(getContext());
                        dialogHeader.setText("Please Confirm");

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // show() builds and displays the dialog. The message and button views
                        // fetched below by their android.R ids exist only after this call, so the
                        // resizing must stay after it.
                        Dialog sendMessageDialog = builder.setMessage("Do you wish to send \"" + sendableButton.getText() + "\" to Operations?")
                                .setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("Cancel", dialogClickListener).setCustomTitle(dialogHeader)
                                .show();

                        // One size is applied to the message, both buttons and the title.
                        // setTextSize takes scaled pixels, so a screen factor of 2 gives 20sp.
                        int textSize = Utils.getScreenSize(getContext()) * 10;
                        TextView textView = sendMessageDialog.findViewById(android.R.id.message);
                        textView.setTextSize(textSize);
                        TextView btn1 = sendMessageDialog.findViewById(android.R.id.button1);
                        btn1.setTextSize(textSize);
                        TextView btn2 = sendMessageDialog.findViewById(android.R.id.button2);
                        btn2.setTextSize(textSize);
                        dialogHeader.setTextSize(textSize);
                        dialogHeader.setGravity(Gravity.CENTER);
                        // Padding is in pixels: 25 on the left, 10 at the top and bottom, none on
                        // the right.
                        dialogHeader.setPadding(25,10,0,10);

                    }
                });
            }
        }
        // The bound view is returned whether newly inflated or recycled, so the list can hand it
        // back as convertView later.
        return convertView;
    }

    /**
     * Sends the message to the server as a button event.
     *
     * @param message The message to send to the data store.
     */
    private void sendMessage(String message) {

        // The MyFleetLogic instance comes from MainApplication rather than from the adapter's
        // context, and the message goes with the id from Utils.getUid().
        MyFleetLogic.getInstance(MainApplication.getInstance()).sendButtonEventToServer(Utils.getUid(), message);
    }
}
