/*
 * Runs one chat screen through a fixed chain. onCreate checks the Uri extra and the backend login.
 * openConversation logs in to chat, refreshes participant profiles and looks up the conversation,
 * and only then stores it in the conversation field and enables sending. showMessages, sendMessage
 * and the periodic refresh all depend on that field, and the refresh and send paths do nothing
 * while it is null. A Handler re-runs refreshJob every two seconds between onResume and onPause,
 * re-querying messages and marking them read, while MessagesAdapter draws the queried list.
 */
package com.minoto.tripr.layer;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.SortDescriptor;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.LayerController;
import com.minoto.tripr.controllers.TriprApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen of one conversation, opened with the extra "conversationId" (the conversation
 * Uri). It logs in to chat when needed, refreshes the participant names, then shows the other
 * participant's name, the messages with their senders, and a box and button that send a text
 * message. What it shows is marked read. Without such a conversation it shows a toast and closes.
 */
public class MessagesActivity extends AppCompatActivity {
    public static final String TAG = MessagesActivity.class.getSimpleName();
    public static final String INTENT_EXTRA_CONVERSATION_ID = "conversationId";

    // how often the shown messages are re-read while the screen is in front
    private static final long REFRESH_MILLIS = 2000;

    private Tracker mTracker;
    private ListView messagesLV;
    private EditText messageET;
    private Button sendButton;
    private MessagesAdapter adapter;

    private Conversation conversation;
    private final Handler handler = new Handler();
    /**
     * Re-posts itself after every run, so it repeats until onPause removes it; until the
     * conversation lookup finishes it only reschedules.
     */
    private final Runnable refreshJob = new Runnable() {
        @Override
        public void run() {
            if (conversation != null) {
                showMessages();
            }
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();

        Toolbar toolbar = (Toolbar) findViewById(R.id.messages_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title stays empty until showConversation finds the other participant's first name.
        getSupportActionBar().setTitle("");

        messagesLV = (ListView) findViewById(R.id.messages_list);
        messageET = (EditText) findViewById(R.id.messages_text_ET);
        sendButton = (Button) findViewById(R.id.messages_send_button);
        adapter = new MessagesAdapter();
        messagesLV.setAdapter(adapter);
        // nothing can be sent before the conversation is found
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // A missing extra gives null, and the screen closes with a toast instead of looking
        // anything up.
        Uri conversationId = getIntent().getParcelableExtra(INTENT_EXTRA_CONVERSATION_ID);
        if (conversationId == null) {
            closeWithError("conversationId intent extra is null");
        } else if (!TriprApplication.getBackend().isLoggedIn()) {
            // chat needs the backend user's participant id
            closeWithError("not logged in to the backend");
        } else {
            openConversation(conversationId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("MessagesScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Posted here and removed in onPause, so the list is only re-read while the screen is in
        // front, first after two seconds.
        handler.postDelayed(refreshJob, REFRESH_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshJob);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Logs the reason, shows a generic toast and finishes; callers return right after, because
     * finish does not stop the method that called it.
     */
    private void closeWithError(String error) {
        Log.e(TAG, "cannot show conversation: " + error);
        Toast.makeText(getApplicationContext(), R.string.toast_messages_conv_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Logs in to chat if needed, refreshes the participant provider so names are known, then
     * looks the conversation up and shows it.
     */
    private void openConversation(final Uri conversationId) {
        final LayerController layerController = TriprApplication.getLayerController();
        LayerController.LoginCallback afterLogin = new LayerController.LoginCallback() {
            @Override
            public void done(boolean success, String error) {
                // The login and refresh replies can arrive after the user has left; isFinishing
                // keeps them from working on a closing screen.
                if (isFinishing()) {
                    return;
                }
                if (!success) {
                    closeWithError("layer login error: " + error);
                    return;
                }
                layerController.getProvider().refresh(new TriprUserProvider.RefreshCallback() {
                    @Override
                    public void done(boolean refreshSuccess, String refreshError) {
                        if (isFinishing()) {
                            return;
                        }
                        // without fresh profiles the screen still works, showing participant ids
                        if (!refreshSuccess) {
                            Log.e(TAG, "provider refresh error: " + refreshError);
                        }
                        layerController.getConversation(conversationId, new LayerController.GetConversationCallback() {
                            @Override
                            public void done(boolean found, Conversation result, String conversationError) {
                                // A true found with a null conversation is treated the same as not
                                // found.
                                if (!found || result == null) {
                                    closeWithError("no conversation " + conversationId + " " + conversationError);
                                } else {
                                    conversation = result;
                                    showConversation();
                                }
                            }
                        });
                    }
                });
            }
        };
        // When already logged in, the same callback is called at once with success true, so both
        // paths go through the refresh and the lookup.
        if (layerController.isLoggedIn()) {
            afterLogin.done(true, null);
        } else {
            layerController.login(afterLogin);
        }
    }

    private void showConversation() {
        TriprUser otherParticipant = TriprApplication.getLayerController().getOtherParticipantInConversation(conversation);
        // Without a known first name the title stays empty rather than showing an id.
        if (otherParticipant != null && !Helper.empty(otherParticipant.getFirstName())) {
            getSupportActionBar().setTitle(otherParticipant.getFirstName());
        }
        // Sending is enabled only here, once conversation has been set.
        sendButton.setEnabled(true);
        showMessages();
    }

    /** Reads the conversation's messages, oldest first, shows them and marks them read. */
    private void showMessages() {
        LayerClient layerClient = TriprApplication.getLayerController().getLayerClient();
        // Only this conversation's messages, sorted by position ascending, so the oldest are at
        // the top of the list.
        Query query = Query.builder(Message.class)
                .predicate(new Predicate(Message.Property.CONVERSATION, Predicate.Operator.EQUAL_TO, conversation))
                .sortDescriptor(new SortDescriptor(Message.Property.POSITION, SortDescriptor.Order.ASCENDING))
                .build();
        List<Message> messages = layerClient.executeQuery(query, Query.ResultType.OBJECTS);
        adapter.setMessages(messages);

        // Each message not yet READ for the current user is marked read, so every refresh also
        // marks any newly arrived messages.
        String myId = layerClient.getAuthenticatedUserId();
        for (Message message : messages) {
            if (message.getRecipientStatus(myId) != Message.RecipientStatus.READ) {
                message.markAsRead();
            }
        }
    }

    private void sendMessage() {
        // Trimmed, so "  hi " sends "hi" and a box holding only spaces sends nothing.
        String text = messageET.getText().toString().trim();
        if (text.isEmpty() || conversation == null) {
            return;
        }
        LayerClient layerClient = TriprApplication.getLayerController().getLayerClient();
        MessagePart messagePart = layerClient.newMessagePart(text);
        Message message = layerClient.newMessage(messagePart);
        conversation.send(message);
        // The box is cleared and the list re-read at once instead of waiting up to two seconds for
        // the next refresh.
        messageET.setText("");
        showMessages();
    }

    /** The name shown above a message: "You", the sender's first name, or their participant id. */
    private String senderName(Message message, String myId) {
        String senderId = message.getSender().getUserId();
        // A null sender id never counts as the current user.
        if (senderId != null && senderId.equals(myId)) {
            return getString(R.string.messages_sender_me);
        }
        // The participant is cast to TriprUser to read the first name; with no profile or an empty
        // name the raw participant id is shown.
        TriprUser sender = (TriprUser) TriprApplication.getLayerController().getProvider().getParticipant(senderId);
        if (sender != null && !Helper.empty(sender.getFirstName())) {
            return sender.getFirstName();
        }
        return senderId;
    }

    private static String messageText(Message message) {
        StringBuilder text = new StringBuilder();
        // Only text/plain parts are decoded, as UTF-8, and joined in order; a message with no text
        // part shows empty text.
        for (MessagePart part : message.getParts()) {
            if ("text/plain".equals(part.getMimeType())) {
                text.append(new String(part.getData(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /** Rows of R.layout.activity_messages_row: own messages on the right, others on the left. */
    private class MessagesAdapter extends BaseAdapter {
        /**
         * Starts empty, so getCount is 0 and nothing is drawn until the first setMessages.
         */
        private List<Message> messages = new ArrayList<>();
        private String myId;

        void setMessages(List<Message> messages) {
            this.messages = messages;
            // The current participant id is re-read on each update and used both for the row side
            // and for the "You" label.
            this.myId = TriprApplication.getLayerController().getLayerParticipantId();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever messages are added before a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reused rows get their gravity, sender and text set every time, so nothing from an
            // earlier message stays on them.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.activity_messages_row, parent, false);
            }
            Message message = messages.get(position);
            LinearLayout layout = (LinearLayout) row.findViewById(R.id.messages_row_layout);
            TextView senderTV = (TextView) row.findViewById(R.id.messages_row_sender);
            TextView textTV = (TextView) row.findViewById(R.id.messages_row_text);
            String senderId = message.getSender().getUserId();
            // Own messages are placed at END, the right side in left-to-right layouts, and others
            // at START; a null sender id counts as someone else.
            boolean mine = senderId != null && senderId.equals(myId);
            layout.setGravity(mine ? Gravity.END : Gravity.START);
            senderTV.setText(senderName(message, myId));
            textTV.setText(messageText(message));
            return row;
        }
    }
}
