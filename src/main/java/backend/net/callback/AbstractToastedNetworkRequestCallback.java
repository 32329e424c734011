package backend.net.callback;

import android.content.Context;
import android.os.Message;
import android.widget.Toast;

import de.solralor.fun.R;

/**
 * Extension of AbstractNetworkRequestCallback. It displays a toast with message on failure or if there is no connection available.
 *
 * @param <T> the object Type parsed from the Response 
 */
public abstract class AbstractToastedNetworkRequestCallback<T> extends AbstractNetworkRequestCallback<T> {

    /**
     * Used for every toast; it stays referenced as long as this callback is.
     */
    private Context context;

    public AbstractToastedNetworkRequestCallback(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void onFailure(Exception ex) {
        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNoNetwork() {
        Toast.makeText(context, R.string.section_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Redeclared abstract without "throws Exception", so subclasses must parse without throwing
     * checked exceptions.
     */
    @Override
    public abstract T parseMessage(Message msg);
}
