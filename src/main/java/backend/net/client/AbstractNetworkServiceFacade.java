package backend.net.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import backend.LogUtils;
import backend.net.NetworkRequestStatus;
import backend.net.model.Action;
import backend.net.model.NetworkServiceCallback;
import backend.net.model.Request;
import backend.net.model.RequestOption;
import backend.net.model.Response;
import backend.net.service.NetworkService;

/**
 * Builds NetworkService intents and routes each reply back to its own callback through a
 * Handler-backed Messenger.
 */
public class AbstractNetworkServiceFacade {

    protected Context context;
    protected boolean useCacheOnNoNetwork;

    private static final String TAG = LogUtils.getLogTag(AbstractNetworkServiceFacade.class);

    public AbstractNetworkServiceFacade(Context context, boolean useCacheOnNoNetwork) {
        this.context = context;
        this.useCacheOnNoNetwork = useCacheOnNoNetwork;
    }

    /**
     * Each intent gets its own Messenger and handler, so a reply reaches only the callback of that
     * request. The Handler binds to the looper of the calling thread, so call this from a thread
     * with a looper, usually the UI thread.
     */
    protected <T> Intent prepareIntent(NetworkServiceCallback<T> onResultCallback) {
        Intent netInvoke = new Intent(context, NetworkService.class);
        netInvoke.putExtra(Request.EXTRA_MESSENGER.getKey(), new Messenger(new DownloadHandler<T>(onResultCallback)));
        netInvoke.putExtra(Request.USE_CACHE_ON_NO_NETWORK.getKey(), useCacheOnNoNetwork);
        return netInvoke;
    }

    /**
     * Instead of aborting single requests, this cancels all pending requests at once.
     */
    public void cancelPendingRequests() {
        // Cancelling needs no reply handling, so an empty callback fills the messenger slot.
        Intent netInvoke = prepareIntent(new EmptyNetworkServiceCallback());
        netInvoke.putExtra(Request.ACTION.getKey(), Action.CANCEL_PENDING_REQUESTS);
        context.startService(netInvoke);
    }

    /**
     * Starts the Download Service and asks for the content of the given URL.
     * 
     * @param url
     *            the URL to retrieve the content from.
     * @param action
     *            the action constant ({@link Action#GET_BINARY}) etc
     * @param requestCallback
     *            after the content has been downloaded, a message is sent to a handler with the response.
     *            It is parsed using {@link NetworkServiceCallback#parseMessage(Message)}
     *            and onSuccess is executed with the result T
     * @param options
     *            additional request parameters put into the intent
     */
    protected <T> void sendRequest(String url, Action action, NetworkServiceCallback<T> requestCallback, RequestOption... options) {
        Log.d(TAG, "Preparing intent to send: " + url);
        Intent netInvoke = prepareIntent(requestCallback);
        netInvoke.putExtra(Request.ACTION.getKey(), action);
        netInvoke.putExtra(Request.URL.getKey(), url);
        // Each option adds one extra under its request key; an option repeating a key overwrites
        // the earlier value.
        for (RequestOption requestOption : options) {
            netInvoke.putExtra(requestOption.getRequest().getKey(), requestOption.getValue());
        }

        context.startService(netInvoke);
        // Runs after startService returns. The reply is handled on this thread's looper, so it is
        // processed only after this method has finished.
        requestCallback.onPreExecute();
    }

    /**
     * Handles the reply of the Download Service, parses the response and passes the result to the callback.
     * 
     * @param <T>
     */
    private class DownloadHandler<T> extends Handler {

        private NetworkServiceCallback<T> onResultCallback;

        /**
         * Constructor to create a new handler for the given callback.
         * 
         * @param onResultCallback
         *            the callback to process the response or handle a failure.
         */
        public DownloadHandler(NetworkServiceCallback<T> onResultCallback) {
            this.onResultCallback = onResultCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            // onPostExecute always runs before onSuccess, onFailure or onNoNetwork, so a progress
            // dialog is closed before the result is shown.
            NetworkRequestStatus status = (NetworkRequestStatus) msg.getData().getSerializable(Response.STATUS);
            switch (status) {
                case OK:
                    T result = null;
                    // onSuccess runs only if parseMessage returned without throwing; parse errors
                    // go to onFailure.
                    try {
                        result = onResultCallback.parseMessage(msg);
                    } catch (Exception ex) {
                        // something went wrong while parsing
                        onResultCallback.onPostExecute();
                        onResultCallback.onFailure(ex);
                        break;
                    }
                    onResultCallback.onPostExecute();
                    onResultCallback.onSuccess(result);
                    break;
                case FAILED:
                    onResultCallback.onPostExecute();
                    // The service's exception arrives serialized in the message bundle.
                    onResultCallback.onFailure((Exception) msg.getData().getSerializable(Response.EXCEPTION));
                    break;
                case NO_NETWORK:
                    onResultCallback.onPostExecute();
                    onResultCallback.onNoNetwork();
                    break;
            }

            // The request is finished, so the callback (and the activity it may reference)
            // is released for garbage collection.
            onResultCallback = null;
        }

    }

    /**
     * Does nothing for every event; used where no reply needs handling.
     */
    private static class EmptyNetworkServiceCallback implements NetworkServiceCallback<Object> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute() {
        }

        @Override
        public Object parseMessage(Message msg) throws Exception {
            return null;
        }

        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onFailure(Exception ex) {
        }

        @Override
        public void onNoNetwork() {
        }

    }

}
