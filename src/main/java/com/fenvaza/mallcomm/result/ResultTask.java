/*
 * Runs a Request at most once and caches its ApiResult, so several callers can start, prefetch or
 * wait on the same work. Starting goes through BackgroundTask. On the main thread the request runs
 * on AsyncTask's thread pool; on other threads it runs inline before start returns. Every
 * completion stores the result through setResult and then calls the optional listener. await
 * blocks for the result, turning an interruption into Cancelled and any other failure into
 * Unknown.
 */
package com.fenvaza.mallcomm.result;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ResultTask {
    private Request source;
    private ApiResult result;
    /**
     * Set by the first start call. Later start, prefetch or startInBackground calls find it
     * non-null and do nothing, so the listeners passed to them are never called.
     */
    private Future<ApiResult> pendingTask;

    public ResultTask(Request source) {
        this.source = source;
    }

    private synchronized void setResult(ApiResult result) {
        this.result = result;
    }

    /**
     * Returns false if nothing was started yet. For a request that ran inline, the returned Future
     * never cancels.
     */
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if(pendingTask == null) return false;

        return pendingTask.cancel(mayInterruptIfRunning);
    }

    public synchronized ResultTask start() {
        return startWith(null);
    }

    public synchronized ResultTask startWith(ResultListener afterComplete) {
        if(pendingTask == null) {
            pendingTask = BackgroundTask.executeSyncOrAsync(source, new ResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    setResult(result);
                    if(afterComplete != null) {
                        afterComplete.onResult(result);
                    }
                }
            });
        }

        return this;
    }

    public synchronized ResultTask prefetch() {
        // starts the task with no after hook
        startWith(null);
        return this;
    }

    /**
     * Unlike startWith, this always uses the thread pool, even when called off the main thread.
     */
    public synchronized ResultTask startInBackground(ResultListener afterComplete) {
        if(pendingTask == null) {
            pendingTask = BackgroundTask.executeAsync(source, new ResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    setResult(result);
                    if(afterComplete != null) {
                        afterComplete.onResult(result);
                    }
                }
            });
        }

        return this;
    }

    public synchronized ApiResult await() {
        // The first call starts the task if needed and waits on its Future; later calls return the
        // cached result.
        if(result == null) {
            start();
            try {
                result = pendingTask.get();
            }
            catch (InterruptedException e) {
                // An interruption while waiting is reported as a Cancelled result rather than
                // thrown.
                result = ResultCode.Cancelled.toResult();
            }
            catch (Exception e) {
                result = ResultCode.Unknown.toResult();
            }
        }

        return result;
    }

    /**
     * Serves as a Future through AsyncTask's own get, cancel and isCancelled; isDone is added from
     * the task's status.
     */
    public static class BackgroundTask extends AsyncTask<Void, Integer, ApiResult> implements Future<ApiResult> {
        private Request source;
        private ResultListener callback;

        private BackgroundTask(Request source, ResultListener callback) {
            this.source = source;
            this.callback = callback;
        }

        static Future<ApiResult> executeAsync(Request source, ResultListener whenComplete) {
            BackgroundTask task = new BackgroundTask(source, whenComplete);
            // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queueing on
            // AsyncTask's serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return task;
        }

        static Future<ApiResult> executeSyncOrAsync(Request source, ResultListener whenComplete) {
            // Only the main thread gets the async path; on any other thread the request runs
            // directly.
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                return executeAsync(source, whenComplete);
            }

            // The request runs synchronously, and the listener fires before the Future is
            // returned, so the result is already stored when startWith returns.
            ApiResult result = source.execute();

            if(whenComplete != null) {
                whenComplete.onResult(result);
            }

            // The returned Future is already complete: it cannot be cancelled, and get never
            // blocks.
            return new Future<ApiResult>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return true;
                }

                @Override
                public ApiResult get() {
                    return result;
                }

                @Override
                public ApiResult get(long timeout, TimeUnit unit) {
                    return get();
                }
            };

        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            if (isCancelled()) {
                // cancelled before running; onCancelled delivers the result
                return ResultCode.Cancelled.toResult();
            }

            return source.execute();
        }

        @Override
        protected void onCancelled(ApiResult result) {
            // When the task is cancelled, AsyncTask calls this instead of onPostExecute. A null
            // result becomes a fresh Cancelled result, and any other result is relabelled so the
            // listener sees isCancelled true.
            if(result == null) {
                result = ResultCode.Cancelled.toResult();
            }
            else if(!result.isCancelled()) {
                result.setType(ResultCode.Cancelled);
            }

            if (callback != null) {
                callback.onResult(result);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // Covers a cancel that arrives too late for AsyncTask to switch to onCancelled, so the
            // listener still sees Cancelled.
            if (isCancelled() && !result.isCancelled()) {
                result.setType(ResultCode.Cancelled);
            }

            if (callback != null) {
                callback.onResult(result);
            }
        }

        @Override
        public boolean isDone() {
            // AsyncTask sets FINISHED only after onPostExecute or onCancelled has run, so isDone
            // turns true only once the callback has been delivered.
            return Status.FINISHED == getStatus();
        }
    }
}
