/*
 * Keeps a list of the driver's messages in step with the database. onResume clears the list and
 * attaches a child listener, whose replay and later events add, replace or remove entries by id,
 * and onPause detaches it. Every add re-sorts the whole list by time, newest first, and each
 * change tells the adapter to redraw. The database path is fixed in onCreateView from the uid
 * current at that moment.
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
import com.caldaro.messaging.adapter.MessageListAdapter;
import com.caldaro.messaging.model.Message;
import com.caldaro.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The inbox: the signed-in driver's messages from drivers/<uid>/messages, newest first. The key
 * of each child is the message id. Each row's button opens the message (see MessageListAdapter).
 */
public class MessageListFragment extends Fragment {

    private static final String TAG = "MessageListFragment";

    /**
     * Shared with the adapter and only changed in place, so the adapter always sees the current
     * contents.
     */
    private ArrayList<Message> messages;
    private MessageListAdapter adapter;

    private DatabaseReference mMessagesReference;
    private ChildEventListener mMessageListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.messaging_message_list_fragment, container, false);

        messages = new ArrayList<>();
        adapter = new MessageListAdapter(getActivity(), messages);

        ListView listView = v.findViewById(R.id.inbox_message_list);
        listView.setEmptyView(v.findViewById(R.id.inbox_empty_view));
        listView.setAdapter(adapter);

        mMessageListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    // A child that cannot be mapped to Message throws here, and a null value fails
                    // on setId; both cases land in the catch, and the child is skipped with a log
                    // line.
                    Message message = dataSnapshot.getValue(Message.class);
                    message.setId(dataSnapshot.getKey());
                    // Drop an older copy with the same id, then add and re-sort
                    removeFromList(message.getId());
                    messages.add(message);
                    Collections.sort(messages, new Comparator<Message>() {
                        @Override
                        public int compare(Message a, Message b) {
                            // Comparing b before a gives descending order, e.g. times 200 and 100
                            // are listed as 200, then 100.
                            return Long.compare(b.getTime(), a.getTime());
                        }
                    });
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "Error adding message " + dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A change takes the add path, which replaces the old copy by id and re-sorts.
                onChildAdded(dataSnapshot, s);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                removeFromList(dataSnapshot.getKey());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };

        mMessagesReference = Utils.getDatabase().getReference().child("drivers").child(Utils.getUid()).child("messages");

        return v;
    }

    private void removeFromList(String id) {
        // Stops at the first match; the add path keeps ids unique, so there is at most one.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(id)) {
                messages.remove(i);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adding the listener replays every existing child, so the list is rebuilt from scratch.
        messages.clear();
        adapter.notifyDataSetChanged();
        mMessagesReference.addChildEventListener(mMessageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener here stops callbacks while the screen is hidden; onResume's clear
        // and replay then rebuild the list.
        mMessagesReference.removeEventListener(mMessageListener);
    }
}
