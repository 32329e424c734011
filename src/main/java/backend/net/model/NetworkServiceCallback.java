package backend.net.model;

import android.os.Message;

/**
 * Callback event passed from NetworkService when the request has been finished downloading.
 * Usually the File is an temporary file and should be copied for further reuse.
 */
public interface NetworkServiceCallback<T> {

    /**
     * Chunk size in bytes for stream copies. Interface fields are implicitly public static final,
     * so implementing classes use it unqualified; getFileContent, for example, reads files in
     * chunks of at most 4096 bytes.
     */
    int BUFFER_SIZE = 4096;

    /**
     * Called before the request is executed in the UI-Thread.
     * It could start a waiting dialog.
     */
    void onPreExecute();

    /**
     * Called after the request has finished executing in the UI-Thread.
     * It could close the loading-dialog.
     */
    void onPostExecute();

    /**
     * Whenever the action did not succeed, this method is called with the corresponding exception.
     * 
     * @param ex
     *            the corresponding exception, describing the failure.
     */
    void onFailure(Exception ex);

    /**
     * The file has not been downloaded, because there is no network connection available.
     */
    void onNoNetwork();

    /**
     * Parses the Message passed from the NetworkService in the UI-thread.
     * Don't do here any heavy computations.
     * 
     * @param msg
     *            the received message
     * @return an instance of the response instance with the converted response, given the message
     * @throws Exception
     *             if the message could not be parsed
     */
    T parseMessage(Message msg) throws Exception;

    /**
     * The file has been downloaded and prepared for further processing.
     * In general the File is placed in the cache directory.
     * Following processing is done in the UI-Thread, so its maybe a bad idea to download or parse this file in this callback.
     * Use {@link #parseMessage(Message)} instead.
     * 
     * @param convertedResponse
     *            response-object T, which contains all info to render the response.
     */
    void onSuccess(T convertedResponse);

}
