/*
 * Tests the app's network facade and the library beneath it against the host's fake server. Binary
 * requests go through request, which gives a Recorder to getBitmap and waits until it records an
 * outcome; the outcome string also shows whether the callback ran on the main thread. The tests
 * cover parsing and the order of callbacks, the file cache and how to bypass it, server errors, a
 * missing network, and cancelling requests already sent or still waiting. They also cover caching
 * POST answers by their body, and new instances of the library's executor-based IntentService. The
 * facade is made for each test and shut down before the host stops.
 */
package de.solralor.fun.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;

import backend.cache.CachedRequestSender;
import backend.cache.FileCacheStorage;
import backend.cache.MemoryCacheStorage;
import backend.model.MainEffectsResponse;
import backend.net.callback.AbstractNetworkRequestCallback;
import backend.net.callback.AbstractXmlNetworkRequestCallback;
import backend.net.service.HttpRequestSender;

import de.solralor.fun.AppHost;
import de.solralor.fun.backend.P2FNetworkServiceFacade;
import de.solralor.fun.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The network library through the app's facade (P2FNetworkServiceFacade over
 * AbstractNetworkServiceFacade), its NetworkService run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    /**
     * A frame image the fake server serves; aServerErrorFails asks for 99.png, which it lacks.
     */
    private static final String FRAME = "https://localhost:8765/frames/1.png";

    private AppHost host;
    private Context app;
    private P2FNetworkServiceFacade facade;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        facade = new P2FNetworkServiceFacade(app);
    }

    @After
    public void stopHost() {
        // The facade is shut down first, while the host and its server are still up.
        facade.shutdown();
        host.stop();
    }

    @Test
    public void getTextParsesTheAnswerAndCallsBackOnTheCallersThread() {
        List<String> events = new ArrayList<>();
        // A one-element array lets the anonymous callback hand back its result, because inner
        // classes can only capture effectively final locals.
        MainEffectsResponse[] result = new MainEffectsResponse[1];
        facade.getMainEffectsList(1, false, new AbstractXmlNetworkRequestCallback<MainEffectsResponse>(MainEffectsResponse.class) {
            @Override
            public void onPreExecute() {
                events.add(onMainThread("pre"));
            }

            @Override
            public void onPostExecute() {
                events.add(onMainThread("post"));
            }

            @Override
            public void onSuccess(MainEffectsResponse response) {
                result[0] = response;
                events.add(onMainThread("ok"));
            }
        });
        // The wait also ends on "ok off main", so a callback on the wrong thread fails the
        // equality check below instead of timing out.
        host.until(() -> events.contains("ok") || events.contains("ok off main"));

        // onPreExecute, onPostExecute and onSuccess must come in that order, all on the main
        // thread.
        assertEquals(List.of("pre", "post", "ok"), events);
        assertEquals(3, result[0].getEffects().getEffectsList().size());
    }

    @Test
    public void getBinaryIsCachedAndIgnoreCacheAsksTheServerAgain() {
        // The first request fills the cache, and the image path it reports is the cache file.
        Recorder first = request(FRAME, true);
        File cached = FileCacheStorage.getCacheFile(Utils.resolveCacheDir(app), FRAME);
        assertEquals("ok " + cached.getAbsolutePath(), first.outcome);
        assertTrue(cached.length() > 0);

        host.server.stop();
        // With the server stopped, a request that may use the cache is still answered from the
        // file.
        assertEquals("ok " + cached.getAbsolutePath(), request(FRAME, true).outcome);
        Recorder ignoring = request(FRAME, false);
        assertTrue(ignoring.outcome, ignoring.outcome.startsWith("failed"));
        // Bypassing the cache goes to the stopped server and fails with an IOException.
        assertTrue(ignoring.exception instanceof IOException);
    }

    @Test
    public void aServerErrorFails() {
        Recorder missing = request("https://localhost:8765/frames/99.png", true);

        // The failure message carries the server's 404 status.
        assertTrue(missing.outcome, missing.outcome.startsWith("failed") && missing.outcome.contains("404"));
    }

    @Test
    public void noNetworkUsesTheCacheWhereAskedOtherwiseReportsNoNetwork() {
        String cached = request(FRAME, true).outcome;
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals(cached, request(FRAME, true).outcome);
        // Frame 2 was never cached, so the request reports no network instead of failing.
        assertEquals("no network", request("https://localhost:8765/frames/2.png", true).outcome);
        boolean[] noNetwork = new boolean[1];
        // A text request with no network also ends in onNoNetwork.
        facade.getMainEffectsList(1, false, new AbstractXmlNetworkRequestCallback<MainEffectsResponse>(MainEffectsResponse.class) {
            @Override
            public void onSuccess(MainEffectsResponse response) {
            }

            @Override
            public void onNoNetwork() {
                noNetwork[0] = true;
            }
        });
        host.until(() -> noNetwork[0]);
    }

    @Test
    public void cancelledRequestsCallNothingBack() throws InterruptedException {
        Recorder recorder = new Recorder();
        facade.getBitmap(FRAME, true, recorder);
        // Polls up to 500 times every 10 ms, about 5 seconds, until the facade has started its
        // service, so the request has been sent but not yet run.
        for (int i = 0; i < 500 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
            Thread.sleep(10); // the request is on its way to the service, not yet run
        }
        facade.cancelPendingRequests();
        for (int i = 0; i < 10; i++) {
            host.step();
        }

        assertNull(recorder.outcome);
        // The cache file shows the download still ran even though its callback was cancelled.
        assertTrue(FileCacheStorage.getCacheFile(Utils.resolveCacheDir(app), FRAME).exists()); // it ran, unheard
    }

    @Test
    public void aCancelReachesARequestStillWaitingToBeSent() throws Exception {
        // parsing tells the test the first parse has begun, and release lets that parse go on.
        CountDownLatch parsing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first answer's parsing holds the facade's thread, so the next request waits behind it.
        facade.getBitmap(FRAME, true, new Recorder() {
            @Override
            public Bitmap parseMessage(Message msg) {
                parsing.countDown();
                try {
                    // Blocks the facade's thread until the test lets it go, so the next request
                    // has to wait behind it.
                    release.await();
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so the interrupt is not lost, and the parse
                    // goes on.
                    Thread.currentThread().interrupt();
                }
                return super.parseMessage(msg);
            }
        });
        host.until(() -> parsing.getCount() == 0);
        Recorder waiting = new Recorder();
        facade.getBitmap(FRAME, true, waiting);
        // The cancel comes while the second request is still queued behind the blocked parse.
        facade.cancelPendingRequests();
        release.countDown();
        // Answers come back in the order the requests were sent, so once a later one is heard,
        // the cancelled one has had its turn.
        Recorder later = request(FRAME, true);

        // The later request succeeds normally, so the facade works again after the cancel.
        assertEquals("ok " + later.path, later.outcome);
        assertNull(waiting.outcome);
    }

    @Test
    public void postAnswersAreCachedByTheirBody() throws IOException {
        List<String> sent = new ArrayList<>();
        // A fake sender that returns an answer built from the first POST value and records every
        // body it is sent.
        HttpRequestSender<String> server = new HttpRequestSender<String>() {
            public void onStart() {
            }

            public void onStop() {
            }

            public String download(String url) {
                return url;
            }

            public String download(String url, List<String> postValues) {
                sent.add(postValues.get(0));
                return "answer to " + postValues.get(0);
            }
        };
        // Answers are kept in memory between calls.
        CachedRequestSender<String> cached = new CachedRequestSender<>(server, new MemoryCacheStorage<String, String>());

        assertEquals("answer to a=1", cached.download(FRAME, List.of("a=1")));
        assertEquals("answer to a=2", cached.download(FRAME, List.of("a=2")));
        assertEquals("answer to a=1", cached.download(FRAME, List.of("a=1")));
        // The third call, with "a=1" again, is answered from the cache, so the sender saw only two
        // bodies; the URL is the same each time, so the body alone tells the cache keys apart.
        assertEquals(List.of("a=1", "a=2"), sent);
    }

    @Test
    public void executorServiceRunsIntentsAgainAfterADestroy() throws Exception {
        // Each round builds a new service, handles one intent and destroys it, so the second round
        // shows a new instance still handles intents after an earlier one was destroyed.
        for (int round = 0; round < 2; round++) {
            CountDownLatch handled = new CountDownLatch(1);
            // A static field is used because Robolectric builds the Worker itself through its
            // no-argument constructor.
            Worker.handled = handled;
            ServiceController<Worker> service = Robolectric.buildService(Worker.class).create();
            // onStartCommand is called directly, with start id 1.
            service.get().onStartCommand(new Intent().putExtra("round", round), 0, 1);
            // The intent is handled on another thread, so the test waits up to 10 seconds for it.
            assertTrue("round " + round, handled.await(10, TimeUnit.SECONDS));
            service.destroy();
        }
    }

    /** A service of the library's executor-based kind. */
    public static class Worker extends backend.net.service.IntentService {
        /**
         * Set by the test before each service is built, and counted down once the intent is
         * handled.
         */
        static CountDownLatch handled;

        public Worker() {
            super("Worker");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            handled.countDown();
        }
    }

    private Recorder request(String url, boolean useCache) {
        Recorder recorder = new Recorder();
        facade.getBitmap(url, useCache, recorder);
        // Blocks until the Recorder has an outcome, whether ok, failed or no network.
        host.until(() -> recorder.outcome != null);
        return recorder;
    }

    private static String onMainThread(String event) {
        // The " off main" suffix marks callbacks that ran off the main thread, so a failed
        // assertion shows which thread it was.
        return Looper.myLooper() == Looper.getMainLooper() ? event : event + " off main";
    }

    /** Records the outcome of a binary request: "ok <path of the image>", "failed <message>" or "no network". */
    private static class Recorder extends AbstractNetworkRequestCallback<Bitmap> {
        /**
         * Volatile, so a write from whichever thread runs the callback is seen by the test thread
         * as it polls.
         */
        volatile String outcome;
        volatile String path;
        /**
         * Set before the volatile outcome in onFailure, so a reader that has seen outcome also
         * sees this value.
         */
        Exception exception;

        @Override
        public Bitmap parseMessage(Message msg) {
            // The response is the path of the cached image file, and it is decoded on whatever
            // thread does the parsing.
            path = getResponse(msg);
            return BitmapFactory.decodeFile(path);
        }

        @Override
        public void onSuccess(Bitmap bitmap) {
            // A null bitmap means the file did not decode, and that is recorded separately from a
            // real image.
            outcome = onMainThread(bitmap == null ? "ok without image" : "ok " + path);
        }

        @Override
        public void onFailure(Exception ex) {
            exception = ex;
            outcome = onMainThread("failed " + ex.getMessage());
        }

        @Override
        public void onNoNetwork() {
            outcome = onMainThread("no network");
        }
    }
}
