package de.solralor.fun.postcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import de.solralor.fun.AppHost;
import de.solralor.fun.R;
import de.solralor.fun.ui.AddressActivity;
import de.solralor.fun.ui.PostcardActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The postcard tests' shared steps: the images a montage screen hands on, typing, touching, pixels. */
final class Cards {

    private Cards() {
    }

    static Uri writePng(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return writePng(name, bitmap);
    }

    static Uri writePng(String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens the postcard as the montage screen does: a red 600x400 montage, a blue original photo. */
    static PostcardActivity openPostcard(AppHost host) throws Exception {
        return openPostcard(host, writePng("photo.png", 300, 200, Color.BLUE));
    }

    /** Opens the postcard with a red 600x400 montage and the given original photo. */
    static PostcardActivity openPostcard(AppHost host, Uri photo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostcardActivity.class)
                .putExtra("bitmap_uri_for_montage", writePng("montage.png", 600, 400, Color.RED).toString())
                .putExtra("extra_uri_for_postcard", photo.toString());
        PostcardActivity postcard = (PostcardActivity) host.open(intent, -1);
        host.step();
        return postcard;
    }

    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Fills the address form of the screen on top (country typed, not picked). */
    static AddressActivity typeAddress(AppHost host, String state) {
        AddressActivity address = host.until(AddressActivity.class);
        View form = address.getWindow().getDecorView();
        type(form, R.id.name, "Ann Example");
        type(form, R.id.address, "Main Street 1");
        type(form, R.id.zip_code, "8000");
        type(form, R.id.city, "Zurich");
        type(form, R.id.state, state);
        type(form, R.id.country, "Switzerland");
        return address;
    }

    /** One finger stroke through the points (x0, y0, x1, y1, ...). */
    static void stroke(View view, float... points) {
        long t = SystemClock.uptimeMillis();
        int last = points.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i, action, points[i], points[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Pixels in the rectangle darker than mid grey and not transparent. */
    static int darkPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int dark = 0;
        for (int y = top; y < Math.min(bottom, bitmap.getHeight()); y++) {
            for (int x = left; x < Math.min(right, bitmap.getWidth()); x++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 128 && Color.red(p) + Color.green(p) + Color.blue(p) < 3 * 128) {
                    dark++;
                }
            }
        }
        return dark;
    }
}
