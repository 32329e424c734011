package de.solralor.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import backend.model.effect.Effect;

import de.solralor.fun.list.ListSteps;
import de.solralor.fun.ui.MakeMontageActivity;
import de.solralor.fun.ui.PreviewMontageImageActivity;
import de.solralor.fun.ui.ShowFrameActivity;
import de.solralor.fun.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The steps that the montage tests share: from the start to the frame screen, and a photo picked there. */
public final class Montages {

    /** The colour of the photos that the tests write. */
    public static final int PHOTO_COLOR = 0xFFD02020;

    private Montages() {
    }

    /** Starts the app, waits for the effects list with its frames and taps the effect with that id. */
    public static ShowFrameActivity frameScreen(AppHost host, int effectId) {
        ListView rows = ListSteps.launchToFullList(host).findViewById(R.id.effects_list);
        List<Effect> all = P2FApplication.getInstance().getEffectsResponse().getEffects().getEffectsList();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getId() == effectId) {
                rows.getAdapter().getView(i / 2, null, rows).findViewById(i % 2 == 0 ? R.id.list_item_left_image : R.id.list_item_right_image)
                        .performClick();
            }
        }
        return host.until(ShowFrameActivity.class);
    }

    /** Clicks the item at that position of the latest list dialog. */
    public static void chooseInDialog(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    /** On the frame screen: choose photo, gallery, and the gallery answers with the photo. */
    public static void pickFromGallery(ShowFrameActivity frame, File photo) {
        frame.getDoButton().performClick();
        chooseInDialog(0);
        IntentForResult picker = shadowOf(frame).getNextStartedActivityForResult();
        assertNotNull("no gallery picker", picker);
        shadowOf(frame).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** From the start through the frame screen and the preview to "make montage" with that photo. */
    public static void makeMontage(AppHost host, int effectId, File photo) {
        pickFromGallery(frameScreen(host, effectId), photo);
        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        ImageView image = preview.findViewById(R.id.preview_image_for_montage);
        host.until(() -> image.getDrawable() != null);
        preview.getDoButton().performClick();
        host.until(MakeMontageActivity.class);
    }

    /** Writes a photo of PHOTO_COLOR, width x height, with a white disc in its middle. */
    public static File writePhoto(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(PHOTO_COLOR);
        Paint white = new Paint();
        white.setColor(0xFFFFFFFF);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 8f, white);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The MediaStore of the phones that the app was written for, which take the file's path (_data)
     * with a new row; Robolectric's own refuses it, as phones since Android 10 do.
     */
    public static class LegacyMediaStore extends ContentProvider {
        private int rows;

        public static void register() {
            Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** A touch event with one pointer per x, y pair. */
    public static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The PNG's width and height. */
    public static int[] size(byte[] png) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        return new int[] {bitmap.getWidth(), bitmap.getHeight()};
    }

    /** Does the host's work until an error dialog shows, and gives its message. */
    public static String untilErrorShown(AppHost host) {
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Holds the background work (AsyncTasks run one after the other) that starts from now on,
     * until the latch is counted down.
     */
    public static CountDownLatch holdBackgroundWork() {
        CountDownLatch release = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return release;
    }

    /**
     * Puts a file where the app's cache folder was, so that nothing can be written there, as on a
     * broken card.
     */
    public static void breakCacheFolder(Context context) throws IOException {
        File folder = new File(Utils.resolveCacheDir(context));
        for (File file : folder.listFiles()) {
            file.delete();
        }
        assertTrue(folder.delete() && folder.createNewFile());
    }

    public static void assertColor(int expected, int actual) {
        assertEquals(String.format("colour %08x instead of %08x", actual, expected), expected, actual);
    }
}
