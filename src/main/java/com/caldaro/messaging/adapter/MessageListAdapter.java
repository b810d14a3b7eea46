/*
 * Fills each row of a Message list with the title, the sender and the date. Each row also gets a
 * button that opens ViewMessageActivity for that message, passing the message in the same
 * "message" extra the activity reads. The button is labelled Reply on a light red background
 * unless the message type is "replied", in which case it is labelled View on a green background.
 */
package com.caldaro.messaging.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.caldaro.jobmanager.R;
import com.caldaro.messaging.activity.ViewMessageActivity;
import com.caldaro.messaging.model.Message;
import com.caldaro.utility.Utils;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter<Message> {

    public MessageListAdapter(Context context, List<Message> messageList) {
        // The layout resource id is 0 because getView inflates its own row layout.
        super(context, 0, messageList);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the message item data
        Message message = getItem(position);

        // Check if any existing view is being reused
        if (convertView == null) {
            // Inflate custom list view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.messaging_message_list_item, parent, false);
        }

        // Ensure the data has not returned null
        if (message != null) {
            TextView titleValue = convertView.findViewById(R.id.message_item_title_value);
            TextView senderValue = convertView.findViewById(R.id.message_item_sender_value);
            TextView date = convertView.findViewById(R.id.message_item_date_value);

            Button viewButton = convertView.findViewById(R.id.message_view_message_button);

            // Set the values
            titleValue.setText(message.getTitle());
            senderValue.setText("From: " + message.getSender());
            // The date is written twice, once through convertLongTimeToString and once through
            // getNiceDate, both built from the same time value.
            date.setText("Date: " + Utils.convertLongTimeToString(message.getTime()) + " " + Utils.getNiceDate(message.getTime()));

            // The comparison ignores case, so "Replied" also counts as answered.
            if (!message.getType().equalsIgnoreCase("replied")) {
                viewButton.setText("Reply");
                viewButton.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.lightRed, null));
            } else {
                viewButton.setText("View");
                viewButton.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.green, null));
            }
            // What happens on click for the view button
            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is read again when the button is clicked, so the activity gets
                    // whatever sits at this position at that moment.
                    Message message = getItem(position);
                    if (message != null) {
                        // Start up the view message activity
                        Intent intent = new Intent(getContext(), ViewMessageActivity.class);
                        intent.putExtra("message", message);
                        getContext().startActivity(intent);
                    }
                }
            });
        }
        // When the item is null, the view is returned without any of its fields being set.
        return convertView;

    }

}
