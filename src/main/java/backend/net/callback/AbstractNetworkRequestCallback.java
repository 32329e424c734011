package backend.net.callback;

import android.os.Message;
import android.util.Log;

import backend.LogUtils;
import backend.net.model.NetworkServiceCallback;
import backend.net.model.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Implement this class in order to parse a network response and display the result to the user.<br>
 * Reason: The response could return a status {@link NetworkRequestStatus#OK},
 * {@link NetworkRequestStatus#FAILED} or {@link NetworkRequestStatus#NO_NETWORK}. Consider following flow: <br>
 * <br>
 * 
 * <pre>
 * new AbstractNetworkRequestCallback&lt;String&gt;(){
 *     void onPreExecute(){
 *         // show progress dialog
 *     }
 *     String parseMessage(Message msg){
 *         //load response-file into string 
 *         return getFileContent(getResponse(msg)); 
 *     }
 *     void onSuccess(String response){
 *         // show response string in view
 *     }
 *     void onNoNetwork(){
 *         // show an error information to the user that no network is available
 *     }
 *     void onFailure(Exception e){
 *         // show an error information to the user
 *     }
 *     void onPostExecute(){
 *         // the request is done. hide progress dialog
 *     }
 * };
 * </pre>
 * 
 * The benefit: In method parseMessage() it is possible to load a view-resource, which is now in the UI-Thread, into memory.
 * The method {@link #onSuccess(Object)} could be used to update referenced activity-members or
 * elements of the activity. Finally, we can make this request without struggling around with Threads (or AsyncTasks) and Handlers.
 * 
 * @param <T>
 */
public abstract class AbstractNetworkRequestCallback<T> implements NetworkServiceCallback<T> {

    private static final String TAG = LogUtils.getLogTag(AbstractNetworkRequestCallback.class);

    public AbstractNetworkRequestCallback() {
    }

    /**
     * Empty defaults so subclasses override only the hooks they need; parseMessage and onSuccess
     * stay abstract.
     */
    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute() {
    }

    @Override
    public void onFailure(Exception ex) {
    }

    @Override
    public void onNoNetwork() {
    }

    /**
     * Extracts the downloaded temporary Filename
     * 
     * @param msg
     *            the response
     * @return temporary filename of the downloaded File
     */
    protected String getResponse(Message msg) {
        // Reads the path stored under Response.RESPONSE; returns null when the message has no such
        // entry.
        return msg.getData().getString(Response.RESPONSE);
    }

    /**
     * Returns the content of the given file.
     * Don't use this for binary or larger files, it is highly discouraged.
     * 
     * @param filename
     *            the name of the file to include
     * @return String with the content of the file or null if file does not exist
     */
    protected String getFileContent(String filename) {
        File file = new File(filename);
        ByteArrayOutputStream content = null;
        InputStream input = null;
        try {
            // Pre-sizes the buffer to the file length. A missing file reports length 0, and
            // opening it below then throws FileNotFoundException.
            content = new ByteArrayOutputStream((int) file.length());
            input = new BufferedInputStream(new FileInputStream(filename));
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;
            // Copies at most BUFFER_SIZE (4096) bytes per read until read returns -1 at end of
            // stream.
            while ((len = input.read(buffer)) != -1) {
                content.write(buffer, 0, len);
            }
            // Decodes all bytes at once, so a multi-byte UTF-8 sequence split across two reads is
            // still decoded correctly.
            return content.toString("UTF-8");
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Unable to find file: " + filename, ex);
        } catch (UnsupportedEncodingException ex) {
            Log.w(TAG, "Unsupported encoding passed: UTF-8", ex);
        } catch (IOException ex) {
            Log.w(TAG, "Exception occured when reading file: " + ex.getMessage(), ex);
        } finally {
            // Only the input stream needs closing; a ByteArrayOutputStream holds no system
            // resource.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // nothing left to do when closing fails
                }
            }
        }
        // Reached only after a logged failure, so callers must treat null as "file could not be
        // read".
        return null;
    }
}
