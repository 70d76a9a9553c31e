/*
 * Task runner with a priority on every submitted future. A task wraps its doInBackground call in a
 * Worker inside a PrioritizedFuture. executeOnExecutor runs the pre-execute hooks on the caller,
 * then hands the future to an executor; both provided executors order futures by priority, then by
 * creation. The result or progress travels as an AsyncResult message to a static handler, which
 * calls finish or onProgressUpdate. finish picks onPostExecute or onCancelled and marks the task
 * FINISHED.
 */
package com.tortatix.arc.securitytoken.update;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class PriorityAsyncTask<Params, Progress, Result> {
    private static final String LOG_TAG = "PriorityAsyncTask";

    private static final int CORE_POOL_SIZE = 5;
    private static final int DEFAULT_THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE_SECONDS = 1;

    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;
    private static final AtomicLong sequence = new AtomicLong();

    /**
     * Task priorities: a lower value is taken from the queue first.
     */
    public static final int PRIORITY_HIGHEST = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;
    public static final int PRIORITY_LOW = 3;
    public static final int PRIORITY_LOWEST = 4;

    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "PriorityAsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * Its queue is a PriorityBlockingQueue, so every Runnable given to it must be Comparable,
     * which is why executeOn wraps plain runnables in PrioritizedFuture. Waiting work leaves the
     * queue by priority.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), sThreadFactory);

    /**
     * Created when the class is initialized, with the looper of that thread; the completion and
     * progress callbacks run there.
     */
    private static final InternalHandler sHandler = new InternalHandler();

    /**
     * Set once the worker starts. It tells done() whether the worker has already posted the
     * result, so finish runs once.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private volatile Status status = Status.PENDING;
    private final Worker<Params, Result> worker = new Worker<Params, Result>() {
        @Override
        public Result call() throws Exception {
            taskInvoked.set(true);
            // Sets the priority of the pool thread running this task, which stays in effect for
            // later tasks on that thread.
            Process.setThreadPriority(priority);

            return postResult(doInBackground(params));
        }
    };
    private final FutureTask<Result> future;

    public PriorityAsyncTask() {
        this(PRIORITY_NORMAL, DEFAULT_THREAD_PRIORITY);
    }

    public PriorityAsyncTask(int taskPriority, int threadPriority) {
        worker.priority = threadPriority;
        // The future carries the task priority used by the executor queue; the worker carries the
        // thread priority.
        future = new PrioritizedFuture<Result>(worker, taskPriority) {
            @Override
            protected void done() {
                try {
                    final Result result = get();
                    // Posts only when the worker never ran, as for a task cancelled while still
                    // queued; a worker that ran has already posted through postResult.
                    postIfNotCancelled(result);
                } catch (InterruptedException e) {
                    Log.w(LOG_TAG, e);
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // Cancellation before the worker started still posts null, so finish calls
                    // onCancelled(null) and the status becomes FINISHED.
                    postIfNotCancelled(null);
                } catch (Throwable t) {
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            t);
                }
            }
        };
    }

    public static void execute(Runnable r) {
        sDefaultExecutor.execute(r);
    }

    public static void executeOn(Executor exec, Runnable r) {
        // Wrapped so the runnable can sit in a priority queue; it runs at normal priority.
        exec.execute(new PrioritizedFuture<Runnable>(r, PRIORITY_NORMAL));
    }

    private void postIfNotCancelled(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * Returns its argument so the worker can post and return the result in one expression.
     */
    private Result postResult(Result result) {
        Message msg = sHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncResult<Result>(this,
                result));
        msg.sendToTarget();
        return result;
    }

    public final Status getStatus() {
        return status;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public final boolean cancel(boolean interrupt) {
        return future.cancel(interrupt);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final Result getWithTimeout(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    public final PriorityAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                               Params... params) {
        // Status becomes RUNNING before submission and FINISHED in finish; either one makes a
        // second call throw.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        status = Status.RUNNING;

        // Both run on the calling thread before submission.
        onPreExecute();
        onBeforeExecute(params);
        // Params are set before submission so the worker sees them when the executor runs it.
        worker.params = params;
        exec.execute(future);

        return this;
    }

    protected void onBeforeExecute(Params... params) {
    }

    protected final void publishProgress(Progress... values) {
        // Progress after cancellation is dropped; otherwise the values reach onProgressUpdate on
        // the handler thread.
        if (!isCancelled()) {
            sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                    new AsyncResult<Progress>(this, values)).sendToTarget();
        }
    }

    private void finish(Result result) {
        // A task cancelled while running still returns its result from doInBackground, which lands
        // in onCancelled instead of onPostExecute.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }

        status = Status.FINISHED;
    }

    private static class InternalHandler extends Handler {
        @SuppressWarnings({
                "unchecked",
                "rawtypes"
        })
        @Override
        public void handleMessage(Message msg) {
            AsyncResult<?> result = (AsyncResult<?>) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // Result messages carry one element, the result, in data[0]; progress messages
                    // pass the whole array.
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    public enum Status {

        PENDING,

        RUNNING,

        FINISHED,
    }

    private static class AsyncResult<Data> {
        @SuppressWarnings("rawtypes")
        final PriorityAsyncTask task;
        final Data[] data;

        @SuppressWarnings("rawtypes")
        AsyncResult(PriorityAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    // Runs queued tasks one at a time, lowest priority value first
    private static class SerialExecutor implements Executor {
        /**
         * Pending wrappers. active is the wrapper now running on the thread pool, or null when
         * none is.
         */
        final PriorityQueue<PrioritizedFuture<?>> tasks = new PriorityQueue<PrioritizedFuture<?>>();
        PrioritizedFuture<?> active;

        public synchronized void execute(final Runnable r) {
            // The wrapper keeps a task's own priority; equal entries run in submission order.
            tasks.offer(new PrioritizedFuture<Void>(r, r instanceof PrioritizedFuture
                    ? ((PrioritizedFuture<?>) r).priority : PRIORITY_NORMAL) {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        // In finally so the next task starts even when this one throws.
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Sets active to the next task, or to null when the queue is empty, so the next execute
         * call starts work again.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

    private static abstract class Worker<Params, Result> implements Callable<Result> {
        Params[] params;
        /**
         * Thread priority given to Process.setThreadPriority when the call starts.
         */
        int priority;
    }

    private static class PrioritizedFuture<Result> extends FutureTask<Result> implements
            Comparable<PrioritizedFuture<?>> {
        protected final int priority;
        private final long order = sequence.getAndIncrement();

        public PrioritizedFuture(Callable<Result> callable, int priority) {
            super(callable);
            this.priority = priority;
        }

        public PrioritizedFuture(Runnable runnable, int priority) {
            this(Executors.callable(runnable, null), priority);
        }

        public int comparePriority(PrioritizedFuture<?> f) {
            // E.g. 2 against 0 gives 2, so 0 sorts first; equal values sort by creation. Values
            // more than Integer.MAX_VALUE apart overflow and invert the order.
            return priority != f.priority ? priority - f.priority : Long.compare(order, f.order);
        }

        @SuppressWarnings({
                "unchecked",
                "rawtypes"
        })
        @Override
        public int compareTo(PrioritizedFuture<?> other) {
            return comparePriority(other);
        }
    }
}
