package de.solralor.fun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import backend.net.service.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.GraphServer;
import stubs.P2FServer;

/**
 * The host's part under Robolectric, and no more: it starts the stand-in servers, opens the
 * activities that the app starts, runs the services that it starts, hands results back to the
 * activity that asked for them and idles the main looper in between.
 */
public class AppHost {

    private static final long TIMEOUT_MILLIS = 30000;
    /** The time that passes on the main looper in each round, so that posted and delayed work runs. */
    private static final Duration FRAME = Duration.ofMillis(20);

    public final P2FServer server;
    public final GraphServer graph;
    private final Deque<Screen> screens = new ArrayDeque<>();

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public AppHost() throws Exception {
        // A fresh process: the app's static bitmap cache would otherwise outlive the test.
        de.solralor.fun.utils.Utils.getCache().clear();
        server = P2FServer.start(8765);
        graph = GraphServer.start();
    }

    public void stop() {
        // The app's background work ends, on its screens and against its servers, before they go.
        afterBackgroundWork();
        boolean top = true;
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> controller = screens.pop().controller;
            (top ? controller.pause().stop() : controller).destroy();
            top = false;
        }
        server.stop();
        graph.stop();
    }

    /** Opens the launcher activity as the launcher would. */
    public Activity launch() {
        return open(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                de.solralor.fun.ui.SplashScreenActivity.class), -1);
    }

    public Activity open(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // As Android does: the covered screen pauses, the new one opens, then the covered one stops.
        Screen covered = screens.peek();
        if (covered != null) {
            covered.controller.pause();
        }
        screens.push(new Screen(controller, intent, requestCode));
        controller.setup();
        if (covered != null) {
            covered.controller.stop();
        }
        return controller.get();
    }

    public Activity current() {
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    /** One round of the host's work; true when it found something to do. */
    public boolean step() {
        boolean worked = false;
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(service);
            worked = true;
        }
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
        Activity top = current();
        if (top == null) {
            // The last screen closed while it started another.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                open(started, -1);
                return true;
            }
        } else {
            IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                if (started.intent.getComponent() != null) {
                    open(started.intent, started.requestCode);
                }
                return true;
            }
            // A finished screen hands its result to the one that it was started from, below it.
            // As Android does, the screen that comes back on top restarts and starts, gets its
            // results, resumes, and only then the finished top screen stops; the covered ones
            // are stopped already.
            Screen[] stack = screens.toArray(new Screen[0]);
            List<Runnable> results = new ArrayList<>();
            List<Screen> finished = new ArrayList<>();
            for (int i = 0; i < stack.length; i++) {
                Activity done = stack[i].controller.get();
                if (!done.isFinishing()) {
                    continue;
                }
                screens.remove(stack[i]);
                finished.add(stack[i]);
                if (i == 0) {
                    stack[i].controller.pause();
                }
                if (i + 1 < stack.length && stack[i].requestCode >= 0) {
                    Activity to = stack[i + 1].controller.get();
                    Intent request = stack[i].intent;
                    results.add(() -> shadowOf(to).receiveResult(request,
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent()));
                }
                worked = true;
            }
            boolean back = current() != top && current() != null;
            if (back) {
                screens.peek().controller.restart();
            }
            results.forEach(Runnable::run);
            if (back) {
                screens.peek().controller.resume();
            }
            for (Screen screen : finished) {
                (screen == stack[0] ? screen.controller.stop() : screen.controller).destroy();
            }
        }
        return worked;
    }

    private void runService(Intent intent) {
        if (!NetworkService.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class, intent).create();
        service.get().onHandleIntent(intent);
        service.destroy();
    }

    /**
     * Does the host's work until the background work started so far (AsyncTasks run one after
     * the other) has ended and its result reached the main thread.
     */
    public void afterBackgroundWork() {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.set(true);
            }
        }.execute();
        until(done::get);
        step();
    }

    /** Does the host's work until the condition holds; fails after a timeout. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + current());
            }
            if (!step()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Does the host's work until an activity of the class is on top, and gives it. */
    public <T extends Activity> T until(Class<T> cls) {
        until(() -> cls.isInstance(current()));
        return cls.cast(current());
    }

    /** Draws the window of the activity on top into a PNG file. */
    public File screenshot(String name) throws IOException {
        step();
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
