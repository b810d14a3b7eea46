/*
 * Mirrors the preset messages in the database as a list. onResume clears both parallel lists and
 * attaches a child listener, which inserts, replaces or removes entries by their database key, and
 * onPause detaches it. Entries keep the order in which new keys first arrived, and a replaced
 * entry stays at its old position. The adapter reads messages directly, so each change ends with a
 * redraw.
 */
package com.caldaro.messaging.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.caldaro.jobmanager.R;
import com.caldaro.messaging.adapter.SendableMessageListAdapter;
import com.caldaro.messaging.model.SendableMessage;
import com.caldaro.utility.Utils;

import java.util.ArrayList;

/**
 * Lists the preset messages kept under sendable_messages. The adapter asks before sending the
 * tapped one. messageKeys holds the database key of each entry in messages, at the same index.
 */
public class SendMessageFragment extends Fragment {

    private static final String TAG = "SendMessageFragment";

    private ArrayList<SendableMessage> messages;
    /**
     * Must stay the same length as messages; every add, set and remove touches both lists at one
     * index.
     */
    private ArrayList<String> messageKeys;
    private SendableMessageListAdapter adapter;

    private DatabaseReference mMessagesReference;
    private ChildEventListener mMessageListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.messaging_send_message_fragment, container, false);

        messages = new ArrayList<>();
        messageKeys = new ArrayList<>();
        adapter = new SendableMessageListAdapter(getActivity(), messages);

        ListView listView = v.findViewById(R.id.send_message_list);
        listView.setEmptyView(v.findViewById(R.id.send_message_empty_view));
        listView.setAdapter(adapter);

        mMessageListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    // If the value cannot be read, this throws before either list changes, so the
                    // two lists stay aligned.
                    SendableMessage message = dataSnapshot.getValue(SendableMessage.class);
                    // Linear search by key; -1 means a new entry, and any other index means an
                    // update in place.
                    int index = messageKeys.indexOf(dataSnapshot.getKey());
                    if (index == -1) {
                        messageKeys.add(dataSnapshot.getKey());
                        messages.add(message);
                    } else {
                        messages.set(index, message);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "Error adding sendable message " + dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A change goes through the add path, which finds the key and replaces the message
                // at its index.
                onChildAdded(dataSnapshot, s);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                int index = messageKeys.indexOf(dataSnapshot.getKey());
                // A key that is not present is ignored, and no redraw happens.
                if (index != -1) {
                    messageKeys.remove(index);
                    // Removes the message at the same index as its key so the two lists stay
                    // aligned.
                    messages.remove(index);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };

        mMessagesReference = Utils.getDatabase().getReference().child("sendable_messages");

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adding the listener replays every existing child, so the list is rebuilt from scratch.
        messages.clear();
        // Both lists are cleared together so they stay aligned before the replay.
        messageKeys.clear();
        adapter.notifyDataSetChanged();
        mMessagesReference.addChildEventListener(mMessageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMessagesReference.removeEventListener(mMessageListener);
    }
}
