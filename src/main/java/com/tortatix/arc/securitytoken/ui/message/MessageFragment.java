/*
 * Loads all stored messages on a background thread when the view is created and shows them, or
 * shows an empty-state image if there are none. The loaded list is kept in the messages field, and
 * the adapter flags the messages it displays. On destroy, MarkReadTask takes the same list, writes
 * each flagged message as read, clears the flags and sends an update broadcast if anything
 * changed.
 */
package com.tortatix.arc.securitytoken.ui.message;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Message;
import com.tortatix.arc.securitytoken.database.MessageDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.service.MessageService;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

import java.util.List;

public class MessageFragment extends BaseSystemFragment {
    private static final Logger logger = Logger.getLogger(MessageFragment.class.getCanonicalName());
    /**
     * Set only when a load returns a non-empty list; otherwise it stays null. Shared with
     * MessageAdapter and with MarkReadTask.
     */
    private List<Message> messages;
    @ViewInject(R.id.messageListView)
    private ListView messageListView;
    @ViewInject(R.id.noMessageTipsImageView)
    private ImageView noMessageTipsImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        ViewInjector.injectView(this, view);
        loadMessages();
        return view;
    }

    private void loadMessages() {
        startLoadMessagesTask();
    }

    private void startLoadMessagesTask() {
        LoadMessagesTask loadMessagesTask = new LoadMessagesTask();
        // The null argument array is passed to doInBackground, which never reads it.
        loadMessagesTask.execute((Void[]) null);
    }

    @Override
    public void onSysAction(AbstractActivitySys sys, Bundle bundle) {
        super.onSysAction(sys, bundle);
        sys.setFooterVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The application context is used because the fragment is going away. A null messages list
        // makes MarkReadTask do nothing.
        new MarkReadTask(getActivity().getApplicationContext(), messages).execute((Void[]) null);
    }

    private class LoadMessagesTask extends AsyncTask<Void, Void, List<Message>> {
        // Taken when the task is created, since the fragment may be detached before it runs.
        private final Context context = getActivity().getApplicationContext();

        private LoadMessagesTask() {
        }

        @Override
        protected List<Message> doInBackground(Void[] objects) {
            // Runs on a worker thread, so the database query stays off the main thread.
            return queryMessages(objects);
        }

        @Override
        protected void onPostExecute(List<Message> messages) {
            // Runs on the main thread, where the views can be changed.
            showMessages(messages);
        }

        protected List<Message> queryMessages(Void[] objects) {
            MessageDao dao = new MessageDao(context);
            return dao.queryAll();
        }

        protected void showMessages(List<Message> messages) {
                super.onPostExecute(messages);
            // A fragment left before the load ended has nothing to show them in.
            if (getActivity() == null) {
                return;
            }
            // A null or empty result shows the empty-state image and leaves the messages field
            // unchanged.
            if (messages != null && messages.size() > 0) {
                // Kept so that onDestroy hands MarkReadTask the same objects the adapter flagged.
                MessageFragment.this.messages = messages;
                MessageAdapter messageAdapter = new MessageAdapter(getActivity(), MessageFragment.this.messages);
                messageListView.setAdapter(messageAdapter);
                noMessageTipsImageView.setVisibility(View.GONE);
            } else {
                noMessageTipsImageView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Static, so it holds no reference to the fragment and can run after the fragment is
     * destroyed.
     */
    public static class MarkReadTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private List<Message> messages;

        public MarkReadTask(Context context, List<Message> messages) {
            this.context = context;
            this.messages = messages;
        }

        @Override
        protected Boolean doInBackground(Void[] objects) {
            return markMessagesRead(objects);
        }

        @Override
        protected void onPostExecute(Boolean marked) {
            afterMarkRead(marked);
        }

        /**
         * Each flagged message is written as read and its flag is cleared; the result is true if
         * at least one was written. For example, 3 messages with 2 flagged give 2 markRead calls
         * and return true.
         */
        protected Boolean markMessagesRead(Void[] objects) {
            MessageDao dao = new MessageDao(context);
            boolean marked = false;
            if (messages != null && messages.size() > 0) {
                for (Message message : messages) {
                    if (message.isMarkedRead()) {
                        dao.markRead(message);
                        message.setMarkedRead(false);
                        marked = true;
                    }
                }
            }
            return marked;
        }

        protected void afterMarkRead(Boolean marked) {
                super.onPostExecute(marked);
            // The broadcast is sent only when at least one message changed.
            if (marked) {
                MessageService.sendMessageUpdateBroadcast(context);
            }

        }
    }
}
