package com.dormerix.timer.state;

import java.util.concurrent.atomic.AtomicBoolean;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

/**
 * One asynchronous server call. execute() starts the call and returns at once; the job ends later
 * when resolve() or reject() runs, usually on an OkHttp thread. The end is taken once: onDone is
 * called with the result, then the next job (if any) starts, whatever this job's outcome.
 *
 * @param <R> the request the job belongs to; messages and progress go to it
 * @param <T> what the job produces
 */
public abstract class RequestJob<R extends SyncRequestContext, T> {
    protected final String name;

    protected final R request;

    private volatile Callback<RequestJobResult<T>> onDone;

    private volatile RequestJob<?, ?> next;

    private final AtomicBoolean finished = new AtomicBoolean();

    private volatile long startedAt;

    protected RequestJob(String name, R request) {
        this.name = name;
        this.request = request;
    }

    public abstract RequestJob<R, T> execute();

    /**
     * Executes and logs how long the job took once it ends.
     */
    public void timeAndExecute() {
        startedAt = System.currentTimeMillis();
        execute();
    }

    public RequestJob<R, T> setOnDone(Callback<RequestJobResult<T>> onDone) {
        this.onDone = onDone;
        return this;
    }

    /**
     * The job to start when this one has ended.
     */
    public RequestJob<R, T> next(RequestJob<?, ?> next) {
        this.next = next;
        return this;
    }

    protected void resolve(RequestJobResult<T> result) {
        finish(result);
    }

    /**
     * The call could not be started: the job ends as failed, without a result.
     */
    protected void reject() {
        finish(new RequestJobResult<>(false, null));
    }

    protected void sendMessage(String message) {
        request.sendMessage(message);
    }

    /**
     * Values that are not finite (from an unknown content length) are dropped.
     */
    protected void setProgress(float percent) {
        if (Float.isFinite(percent)) {
            request.setProgress(percent);
        }
    }

    private void finish(RequestJobResult<T> result) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }

        if (startedAt != 0) {
            Logger.log("RequestJob", name + " took " + (System.currentTimeMillis() - startedAt) + " ms");
        }

        Callback<RequestJobResult<T>> done = onDone;
        if (done != null) {
            done.call(result);
        }

        RequestJob<?, ?> after = next;
        if (after != null) {
            after.timeAndExecute();
        }
    }
}
