/*
 * Started service that syncs messages for the bound accounts and then stops itself. When no sync
 * is running, each start uploads pending read logs and, at most once a day, fetches new messages.
 * pendingRequests counts outstanding requests, and every callback ends in onRequestDone; the count
 * reaching zero calls stopSelf. A broadcast limited to this package announces newly stored
 * messages.
 */
package com.tortatix.arc.securitytoken.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.Message;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.database.MessageDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.util.AppPreferences;

import java.util.List;

/**
 * 消息服务: 每天拉取一次绑定账号的新消息并入库, 上传未上传的阅读记录, 完成后发消息更新广播
 */
public class MessageService extends Service {
    private static final Logger logger = Logger.getLogger(MessageService.class.getCanonicalName());

    /**
     * BaseTokenFragment 监听此广播来刷新未读红点
     */
    public static final String ACTION_MESSAGE_UPDATE = "com.tortatix.arc.securitytoken.action_message_update";

    /**
     * 还未返回的请求数, 为 0 时服务结束
     */
    private int pendingRequests = 0;

    public static void sendMessageUpdateBroadcast(Context context) {
        Intent intent = new Intent(ACTION_MESSAGE_UPDATE);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while requests are still outstanding does nothing, so syncs never
        // overlap.
        if (pendingRequests == 0) {
            // 派发请求期间不结束服务
            pendingRequests++;
            String bindUids = getBindUids();
            MessageDao dao = new MessageDao(getApplicationContext());
            uploadReadLogs(dao, bindUids);
            // Read logs go up on every start; only fetching is limited to once a day.
            if (!AppPreferences.isMessageDealToday(this)) {
                fetchMessages(dao, bindUids);
            }
            // Releases the count taken above. If no request was sent, this stops the service at
            // once.
            onRequestDone();
        }
        // START_NOT_STICKY: the system does not restart the service after killing it, and the next
        // explicit start syncs again.
        return START_NOT_STICKY;
    }

    /**
     * 绑定账号的 userId, 以逗号分隔
     */
    private String getBindUids() {
        StringBuilder uids = new StringBuilder();
        // Yields an empty string when there are no accounts, and that empty string is still sent.
        for (Account account : new AccountDao(getApplicationContext()).queryAll()) {
            if (uids.length() > 0) {
                uids.append(",");
            }
            uids.append(account.getUserId());
        }
        return uids.toString();
    }

    private void fetchMessages(final MessageDao dao, String bindUids) {
        pendingRequests++;
        // Sends the largest stored message id, as text, along with the account list.
        SecurityTokenApi.getInstance(this).getMessages(String.valueOf(dao.getMaxId()), bindUids,
                new ApiRequest.ApiCallback<List<Message>>() {
                    @Override
                    public void onSuccess(ApiResult<List<Message>> result) {
                        // Only code 0 is handled here, although ApiRequest passes any non-negative
                        // code as success. Other codes leave the day unmarked, so a later start
                        // fetches again.
                        if (result.getCode() == 0) {
                            boolean added = false;
                            if (result.getData() != null) {
                                for (Message message : result.getData()) {
                                    // |= does not short-circuit, so every message is added, and
                                    // added stays true once any call reports a new row.
                                    added |= dao.addMessage(message);
                                }
                            }
                            // Marked even when no messages came back, so the day counts as done.
                            AppPreferences.saveMessageDealTime(getApplicationContext());
                            if (added) {
                                sendMessageUpdateBroadcast(getApplicationContext());
                            }
                        }
                        onRequestDone();
                    }

                    @Override
                    public void onFailure(ApiResult<Object> result) {
                        logger.error("getMessages failed: " + result.getCode());
                        onRequestDone();
                    }
                });
    }

    /**
     * 上传已读但未上传的阅读记录, 成功后标记为已上传
     */
    private void uploadReadLogs(final MessageDao dao, String bindUids) {
        // Each unuploaded read becomes its own request and raises pendingRequests before it is
        // sent.
        for (final Message message : dao.getUnuploadedReads()) {
            pendingRequests++;
            SecurityTokenApi.getInstance(this).uploadMessageReadLog(bindUids, String.valueOf(message.getId()),
                    bindUids, message.getReadTime(), new ApiRequest.ApiCallback<Object>() {
                        @Override
                        public void onSuccess(ApiResult<Object> result) {
                            if (result.getCode() == 0) {
                                // Sets the flag on the queried object and writes it back through
                                // the dao.
                                message.setUploadReadLog(true);
                                dao.update(message);
                            }
                            onRequestDone();
                        }

                        @Override
                        public void onFailure(ApiResult<Object> result) {
                            logger.error("uploadMessageReadLog failed: " + result.getCode());
                            onRequestDone();
                        }
                    });
        }
    }

    private void onRequestDone() {
        // Volley delivers callbacks on the main thread, the same thread as onStartCommand, so this
        // counter is not touched from two threads.
        pendingRequests--;
        if (pendingRequests == 0) {
            stopSelf();
        }
    }
}
