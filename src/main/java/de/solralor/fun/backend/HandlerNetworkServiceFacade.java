/*
 * Moves network requests from the base facade onto a background HandlerThread and delivers every
 * callback event on the thread that built the facade. sendRequest registers a proxy for the
 * caller's callback and queues the base implementation with that proxy in its place. The proxy
 * posts events to mainHandler and removes itself from the shared list in onPostExecute.
 * cancelPendingRequests and shutdown detach all registered callbacks, so requests already in
 * flight finish but report nothing.
 */
package de.solralor.fun.backend;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import backend.net.client.AbstractNetworkServiceFacade;
import backend.net.model.Action;
import backend.net.model.NetworkServiceCallback;
import backend.net.model.RequestOption;

import java.util.ArrayList;
import java.util.List;

public class HandlerNetworkServiceFacade extends AbstractNetworkServiceFacade {
    /**
     * Proxies of requests not yet through onPostExecute; the caller's thread, the worker and the
     * main handler all touch it, so each access locks on the list itself.
     */
    private List<NetworkServiceCallbackProxy<?>> callbacks = new ArrayList<NetworkServiceCallbackProxy<?>>();
    private Handler mainHandler, parseHandler;
    private HandlerThread thread;

    public HandlerNetworkServiceFacade(Context context,
            boolean useCacheOnNoNetwork) {
        super(context, useCacheOnNoNetwork);
        thread = new HandlerThread("HandlerNetworkServiceFacade",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mainHandler = new Handler();
        // The worker has one looper, so the queued sendRequest runnables run one at a time in the
        // order they were sent.
        parseHandler = new Handler(thread.getLooper());
    }

    /**
     * quit ends the worker looper without running the requests still queued on it, and a request
     * sent afterwards is never run; the cancel then detaches callbacks so results already posted
     * to the main thread are dropped.
     */
    public void shutdown() {
        thread.quit();
        cancelPendingRequests();
    }

    @Override
    protected <T> void sendRequest(final String url, final Action action,
                                   final NetworkServiceCallback<T> callback, final RequestOption... requestOptions) {
        // The proxy is kept before the request is queued, so a cancel that comes while it waits
        // reaches it too.
        final NetworkServiceCallbackProxy<T> proxy = new NetworkServiceCallbackProxy<T>(
                callback);

        synchronized (callbacks) {
            callbacks.add(proxy);
        }
        parseHandler.post(new Runnable() {
            @Override
            public void run() {
                // Inside the anonymous Runnable the qualified super is needed to reach the base
                // implementation; it runs on the worker with the proxy, never with the caller's
                // callback.
                HandlerNetworkServiceFacade.super.sendRequest(url, action, proxy,
                        requestOptions);
            }
        });
    }

    @Override
    public void cancelPendingRequests() {
        // Running requests are not stopped; nulling each proxy's callback makes their later
        // parsing return null and their events vanish, and clearing the list releases the proxies.
        synchronized (callbacks) {
            for (NetworkServiceCallbackProxy<?> proxy : callbacks) {
                proxy.setNetworkServiceCallback(null);
            }
            callbacks.clear();
        }
    }

    // Delivers results on the main thread; a cleared callback silently drops them.
    private class NetworkServiceCallbackProxy<T> implements
            NetworkServiceCallback<T> {
        /**
         * Volatile so that a null set by cancelPendingRequests on one thread is seen by the worker
         * and by main-thread runnables.
         */
        private volatile NetworkServiceCallback<T> callback;

        public NetworkServiceCallbackProxy(final NetworkServiceCallback<T> callback) {
            this.callback = callback;
        }

        public void setNetworkServiceCallback(final NetworkServiceCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(final T response) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkServiceCallback<T> local = callback;
                    if (local != null) {
                        local.onSuccess(response);
                    }
                }
            });
        }

        @Override
        public T parseMessage(Message msg) throws Exception {
            // Not posted: parsing runs on whichever thread the base class calls it from, and it
            // yields null instead of a parsed value once cancelled.
            NetworkServiceCallback<T> local = callback;
            if (local != null) {
                return local.parseMessage(msg);
            } else {
                return null;
            }
        }

        @Override
        public void onFailure(final Exception exception) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkServiceCallback<T> local = callback;
                    if (local != null) {
                        local.onFailure(exception);
                    }
                }
            });
        }

        @Override
        public void onNoNetwork() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkServiceCallback<T> local = callback;
                    if (local != null) {
                        local.onNoNetwork();
                    }
                }
            });
        }

        @Override
        public void onPreExecute() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkServiceCallback<T> local = callback;
                    if (local != null) {
                        local.onPreExecute();
                    }
                }
            });
        }

        @Override
        public void onPostExecute() {
            synchronized (callbacks) {
                callbacks.remove(this);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkServiceCallback<T> local = callback;
                    if (local != null) {
                        local.onPostExecute();
                    }
                }
            });
        }
    }
}
