/*
 * Runs caller-supplied file-system tasks one at a time on a background HandlerThread and reports
 * their lifecycle on the thread that created the facade. addTask queues a runnable that wraps the
 * callback and calls doBackground on the worker. The runnable routes onPreExecute, then either
 * onSuccess or onResourceNull, then onPostExecute through mainHandler. The wrapper reads its
 * callback field at delivery time, so swapping the callback changes or drops events still queued
 * for the main thread.
 */
package de.solralor.fun.backend.FSBackend;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import de.solralor.fun.backend.FSBackend.callbacks.LocalFileSystemCallback;

import java.util.ArrayList;
import java.util.List;

public class AsyncFSFacade {
    /**
     * Wrappers of tasks that have started on the worker and not yet reached onPostExecute; the
     * worker thread changes it, so each change holds the lock.
     */
    private List<LocalFileSystemCallback<?>> callbacks = new ArrayList<LocalFileSystemCallback<?>>();
    private HandlerThread thread;
    private Handler mainHandler, parseHandler;
    private Context context;

    public AsyncFSFacade(Context context) {
        this.context = context;
        thread = new HandlerThread("AsyncFSFacade",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // The no-argument Handler binds to the looper of the constructing thread, so the facade
        // must be built on a thread that has one; every callback method except doBackground is
        // delivered there.
        mainHandler = new Handler();
        // With a single worker looper, tasks run strictly in the order addTask was called, each
        // finishing before the next starts.
        parseHandler = new Handler(thread.getLooper());
    }

    public <T> void addTask(final LocalFileSystemCallback<T> callback) {
        parseHandler.post(new Runnable() {
            @Override
            public void run() {
                LocalFileSystemCallbackWrapper<T> proxy = new LocalFileSystemCallbackWrapper<T>(
                        callback);

                synchronized (callbacks) {
                    callbacks.add(proxy);
                }
                proxy.onPreExecute();
                // onPreExecute above was only posted, so doBackground can begin here before the
                // callback's onPreExecute has actually run on the main thread.
                final T response =  proxy.doBackground();

                // Exactly one of onResourceNull or onSuccess follows; since all events go through
                // the same mainHandler, the callback sees them in the order pre, result, post.
                if (response == null) {
                    proxy.onResourceNull();
                } else {
                    proxy.onSuccess(response);
                }
                proxy.onPostExecute();
            }

        });

    }


    public class LocalFileSystemCallbackWrapper<T> implements
            LocalFileSystemCallback<T> {
        private LocalFileSystemCallback<T> localCallback;

        public LocalFileSystemCallbackWrapper(
                final LocalFileSystemCallback<T> localCallback) {
            this.localCallback = localCallback;
        }

        /**
         * Setting null makes doBackground return null and drops every event not yet delivered.
         */
        public void setLocalFileSystemCallback(
                LocalFileSystemCallback<T> localCallback) {
            this.localCallback = localCallback;
        }

        @Override
        public void onPreExecute() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LocalFileSystemCallback<T> local = localCallback;

                    if (local != null) {
                        local.onPreExecute();
                    }
                }
            });
        }

        @Override
        public void onSuccess(final T response) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LocalFileSystemCallback<T> local = localCallback;

                    if (local != null) {
                        local.onSuccess(response);
                    }
                }
            });
        }

        @Override
        public T doBackground() {
            LocalFileSystemCallback<T> local = localCallback;
            if (local != null) {
                return local.doBackground();
            } else {
                return null;
            }
        }

        @Override
        public void onResourceNull() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LocalFileSystemCallback<T> local = localCallback;

                    if (local!= null) {
                        local.onResourceNull();
                    }
                }
            });
        }

        @Override
        public void onPostExecute() {

            // Removal happens at once on the worker, before the posted onPostExecute reaches the
            // callback.
            synchronized (callbacks) {
                callbacks.remove(this);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LocalFileSystemCallback<T> local = localCallback;
                    if (local != null) {
                        local.onPostExecute();
                    }
                }
            });
        }
    }
}
