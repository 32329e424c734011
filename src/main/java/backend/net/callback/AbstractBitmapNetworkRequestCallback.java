package backend.net.callback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

/**
 * Parses network response to a bitmap. It also shows a user friendly toast message on failure
 * or when there is no network.
 */
public abstract class AbstractBitmapNetworkRequestCallback extends AbstractToastedNetworkRequestCallback<Bitmap> {

    public AbstractBitmapNetworkRequestCallback(Context context) {
        super(context);
    }

    @Override
    public Bitmap parseMessage(Message msg) {
        // The message carries a file path, not the bitmap. decodeFile returns null instead of
        // throwing when the file cannot be decoded, so onSuccess may receive null.
        String filePath = getResponse(msg);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

}
