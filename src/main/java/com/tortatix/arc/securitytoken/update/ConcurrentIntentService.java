/*
 * Started service that runs each accepted intent through onHandleIntent as its own
 * PriorityAsyncTask, by default on the shared thread pool, so several intents can run at once.
 * Tasks are tracked in pendingTasks by intent, and a task removes its entry when its work ends.
 * With stopWhenDone set, the service stops itself once the map is empty after a task finishes, a
 * task is cancelled or an intent is rejected.
 */
package com.tortatix.arc.securitytoken.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ConcurrentIntentService extends Service {
    public static final String TAG = "ConcurrentIntentService";
    private boolean redeliver;
    private boolean stopWhenDone;
    public static final String EXTRA_TASK_PRIORITY = "taskpriority";
    public static final String EXTRA_THREAD_PRIORITY = "threadpriority";

    private Executor executor;
    /**
     * Gives tasks without a task-priority extra the values 0, -1, -2 and so on. Lower values leave
     * the priority queue first, so the later of two waiting intents is taken first.
     */
    private AtomicInteger priorityCounter = new AtomicInteger(0);
    /**
     * Intent does not override equals, so entries match only the same Intent object.
     */
    private ConcurrentHashMap<Intent, IntentTask> pendingTasks;
    protected String serviceName;

    public ConcurrentIntentService(String serviceName, boolean stopWhenDone) {
        this.stopWhenDone = stopWhenDone;
        pendingTasks = new ConcurrentHashMap<Intent, ConcurrentIntentService.IntentTask>(
                32);
        this.serviceName = serviceName;
    }

    public ConcurrentIntentService(String serviceName) {
        this(serviceName, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Picked once here; an override of getExecutor can return another executor such as
        // SERIAL_EXECUTOR.
        executor = getExecutor();
    }

    protected Executor getExecutor() {
        return PriorityAsyncTask.THREAD_POOL_EXECUTOR;
    }

    protected abstract void onHandleIntent(Intent intent);

    protected boolean isIntentAccepted(Intent intent) {
        return true;
    }

    public void setRedeliver(boolean redeliver) {
        this.redeliver = redeliver;
    }

    public void cancelAll() {
        Log.d(TAG, "size[onCancel]:" + pendingTasks.size());
        for (IntentTask item : pendingTasks.values()) {
            item.cancel(true);
        }
        pendingTasks.clear();
    }

    public void cancelMatching(Filter<Intent> filter) {
        Enumeration<Intent> intents = pendingTasks.keys();
        while (intents.hasMoreElements()) {
            Intent intent = intents.nextElement();
            IntentTask task = pendingTasks.get(intent);
            // The null check covers an entry removed by a finishing task between reading its key
            // and the lookup.
            if (task != null && filter.accept(intent)) {
                task.cancel(true);
                pendingTasks.remove(intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);

        if (!isIntentAccepted(intent)) {
            stopIfIdle();
            return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;

        }

        // The same Intent object delivered again while its task is still pending is not run twice.
        if (pendingTasks.containsKey(intent)) {
            return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
        }

        // Explicit extras override both defaults: task priority from the counter, and background
        // thread priority.
        IntentTask task = new IntentTask(intent.getIntExtra(EXTRA_TASK_PRIORITY,
                priorityCounter.getAndDecrement()), intent.getIntExtra(EXTRA_THREAD_PRIORITY,
                Process.THREAD_PRIORITY_BACKGROUND));
        pendingTasks.put(intent, task);
        task.executeOnExecutor(executor, intent);

        Log.d(TAG, "size[onStart]:" + pendingTasks.size());
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    private class IntentTask extends PriorityAsyncTask<Intent, Void, Void> {

        public IntentTask(int taskPriority, int threadPriority) {
            super(taskPriority, threadPriority);
        }

        @Override
        protected Void doInBackground(Intent... args) {
            Intent intent = args[0];
            onHandleIntent(intent);
            // Removed only after the work, so stopIfIdle in onPostExecute sees the map empty once
            // the last task ends.
            pendingTasks.remove(intent);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            stopIfIdle();
        }

        @Override
        protected void onCancelled(Void result) {
            stopIfIdle();
        }
    }

    private void stopIfIdle() {
        if (stopWhenDone && pendingTasks.isEmpty()) {
            stopSelf();
            Log.d(TAG, this.serviceName + " shuts down automatically");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
