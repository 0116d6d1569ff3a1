package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.PersonalMessageEvent;
import com.bravano.vvportal.helper2.ServiceWorker;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.recyclerview.adapter.MessageAdapter;
import com.bravano.vvportal.recyclerview.viewholder.EmptyViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.MessageViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The member's messages: those kept in the database (DataFragment answers per_get_msg), then the server's new
 * ones (getMessage, ServiceWorker flag 81) saved and shown again. Opening an unread message marks it read here
 * and on the server (readMessage). Independent: opened from the title bar menu; dismissable: with a return.
 */
public class IndependentMessageFragment extends BaseFragment implements MessageViewHolder.MessageListener, EmptyViewHolder.EmptyListener {
    static final int FLAG_MESSAGE = 81;

    private Activity activity;
    private RefreshListener refreshListener;
    private MessageAdapter adapter;
    private MessageReceiver receiver;
    private boolean independent;
    private boolean dismissable;

    public static IndependentMessageFragment newInstance(boolean independent, boolean dismissable) {
        IndependentMessageFragment fragment = new IndependentMessageFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_INDEPENDENT", independent);
        args.putBoolean("KEY_DISMISSABLE", dismissable);
        fragment.setArguments(args);
        return fragment;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        independent = getArguments().getBoolean("KEY_INDEPENDENT");
        dismissable = getArguments().getBoolean("KEY_DISMISSABLE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        View back = view.findViewById(R.id.tv_message_back);
        back.setVisibility(independent || dismissable ? View.VISIBLE : View.GONE);
        back.setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        RecyclerView rv = view.findViewById(R.id.rv_message);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new MessageAdapter(activity, this, this);
        rv.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("per_return_msg");
        filter.addAction("personal_message_message_success");
        filter.addAction("personal_message_message_fail");
        BroadcastHelper.registerReceiver(receiver, filter);
        EventBus.getDefault().register(this);
        requestLocal();
        requestServer();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void requestLocal() {
        BroadcastHelper.sendBroadcast(new Intent("per_get_msg"));
    }

    private void requestServer() {
        if (VVPApplication.instance.member != null) {
            // the request code is the member id (the message time is kept per member)
            ServiceWorker.sendPersonalRequest(false, VVPApplication.instance.member.id, getClass().getSimpleName(), false, -1, false, 0);
        }
    }

    // the answer of getMessage: parse and save it (the list comes back as personal_message_message_success)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonalMessage(PersonalMessageEvent event) {
        if (VVPApplication.instance.member == null) {
            return;
        }
        if (event.success && event.requestCode == VVPApplication.instance.member.id) {
            // the parser takes the member id, then the member type
            ServiceWorker.loadListAsync(event.body, FLAG_MESSAGE, true, VVPApplication.instance.member.id, VVPApplication.instance.member.type);
        } else {
            ServiceWorker.sendPersonalFail(0, FLAG_MESSAGE);
        }
    }

    @Override
    public void onMessageClick(Message2 message, int position) {
        if (message.readStatus == 2) {
            return;
        }
        readMessage(message.id, message.memberId);
        adapter.markAsRead(position);
    }

    private void readMessage(final int messageId, final int memberId) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                ContentDao.getInstance().setMessageRead(MainDatabaseManager.getInstance().getMainDatabase(), messageId, memberId);
                ApiClient.sendReadMessage(messageId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    @Override
    public void onEmptyClick(int kind) {
        requestServer();
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("per_return_msg".equals(action)) {
                @SuppressWarnings("unchecked")
                ArrayList<Message2> messages = (ArrayList<Message2>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA");
                adapter.setMessages(messages);
            } else if ("personal_message_message_success".equals(action)) {
                requestLocal();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
