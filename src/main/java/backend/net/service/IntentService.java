/*
 * Base Android service that runs each started intent's work, through the subclass hook
 * onHandleIntent, on one shared background thread, so requests are handled one at a time in
 * arrival order. Futures of submitted tasks are kept so that an intent carrying the
 * CANCEL_PENDING_REQUESTS action can interrupt running work and drop queued work. The executor is
 * static and shared by all instances; onDestroy shuts it down and onCreate builds a fresh one when
 * it finds it shut down.
 */
package backend.net.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import backend.LogUtils;
import backend.net.model.Action;
import backend.net.model.Request;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class IntentService extends Service {

	private static final String TAG = LogUtils.getLogTag(IntentService.class);

	/**
	 * Synchronized set of futures from submitted tasks; emptied only when a cancel request
	 * arrives.
	 */
	private Collection<Future<?>> currentTasks = Collections.synchronizedSet(new HashSet<Future<?>>());

	private String mName;
	private boolean mRedelivery;

	/**
	 * One worker thread means at most one request runs at a time; the rest wait in the executor's
	 * queue.
	 */
	private static final int MAX_THREAD_POOL_SIZE = 1;

	protected static ExecutorService executorService = newExecutorService();

	private static ExecutorService newExecutorService() {
		return Executors.newFixedThreadPool(MAX_THREAD_POOL_SIZE,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					return new Thread(runnable, "IntentService[NetworkService]");
				}
			});
	}

	public IntentService(String name) {
		super();
		mName = name;
	}

	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onDestroy shuts the shared executor down, so a service created again gets a new one.
		if (executorService.isShutdown()) {
			executorService = newExecutorService();
		}
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		// Reads the action from the intent's extras; when the action key is absent this is null
		// and the intent is submitted as normal work.
		Action action = (Action) intent.getExtras().getSerializable(Request.ACTION.getKey());

		// Executors.newFixedThreadPool returns a ThreadPoolExecutor, which exposes the queue and
		// active count used here and in cleanupCurrentQueue.
		ThreadPoolExecutor executor = (ThreadPoolExecutor) executorService;
		Log.w(TAG, "Active threads: " + executor.getActiveCount() + ", core pool size: " + executor.getCorePoolSize());

		if (action != null && action == Action.CANCEL_PENDING_REQUESTS) {
			cleanupCurrentQueue(executor);

		} else {
			Future<?> currentTask = addNewTask(intent);
			currentTasks.add(currentTask);
		}

	}

	private Future<?> addNewTask(final Intent intent) {
		return executorService.submit(new Runnable() {
			@Override
			public void run() {
				onHandleIntent(intent);
			}
		});
	}

	private void cleanupCurrentQueue(ThreadPoolExecutor executor) {
		// current request to cancel requests was received
		BlockingQueue<Runnable> queue = executor.getQueue();
		Log.i(TAG, "Clearing of pending requests is requested. Current pool size is: " + queue.size());
		for (Future<?> request : currentTasks) {
			// Passing true interrupts a task that is running; futures still queued are marked
			// cancelled and will not run.
			request.cancel(true);
		}
		currentTasks.clear();
		// Also removes the queued runnables from the executor itself, so the worker thread never
		// picks them up.
		queue.clear();
		Log.i(TAG, "Clearing of pending requests done. Pool size is: " + queue.size());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// With redelivery on, Android restarts the service with the same intent if its process is
		// killed; otherwise it is not restarted.
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Destroying executor service");
		executorService.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// All request handled in that method
	protected abstract void onHandleIntent(Intent intent);

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent) msg.obj);
			stopSelf(msg.arg1);
		}
	}
}
