/*
 * Schedules video upload tasks on one looper thread: the public methods only post messages, and
 * handleMessage does all the work. An update message reads upload rows from the content provider,
 * creates an uploader for each new network-ready row and queues it. Each start message moves one
 * queued task into the running list and submits its runner to a thread pool. A finished uploader
 * reports through taskCompleted from its worker thread; that posts an end or self-complete
 * message, which frees the running slot and asks for the next start. mTasks maps row id to
 * uploader and is the set each update pass reconciles against the provider.
 */
package com.sytarex.android.service.trans;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sytarex.android.service.SytarexService;
import com.sytarex.utils.NetworkHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs upload tasks on the looper thread, at most MAX_RUNNING_TASKS at once. handleMessage and
 * isInSyncing both synchronize on this handler, so the task lists are never read mid-change.
 */
class VideoUploadHandler extends Handler implements AbsVideoUploader.ITaskListener {
	private static final String LOG_TAG = "SyncTaskHandler";
	private static final boolean LOGV = true;
	/**
	 * Checked only in MSG_TASK_START, and only completion messages free slots. With three tasks
	 * waiting, the third starts only after one of the first two reports back.
	 */
	private static final int MAX_RUNNING_TASKS = 2;

	public static final int MSG_STOP_ALL = 0;
	public static final int MSG_TASK_START = 2;
	private static final int MSG_TASK_SELF_COMPLETE = 3;
	private static final int MSG_TASK_END = 4;
	private static final int MSG_UPDATE_TASKS = 5;
	private static final int MSG_DELETE_TASK = 6;
	private static final int MSG_RESET_STATE = 7;

	private ContentResolver mResolver;
	private SytarexService mService;

	private final ArrayList<AbsVideoUploader> mWaitingTasks; // 排队中的任务
	private final HashMap<String, AbsVideoUploader> mTasks; // 所有任务
	private final ArrayList<AbsVideoUploader> mRunningTasks; // 当前运行的任务
	private ExecutorService mExecutor = null;

	/**
	 * Kept open between update passes and requeried, not queried again, for as long as it stays
	 * open.
	 */
	private Cursor mVideoCursor;

	public VideoUploadHandler(Looper looper, SytarexService context) {
		super(looper);
		mService = context;

		mWaitingTasks = new ArrayList<AbsVideoUploader>();
		mRunningTasks = new ArrayList<AbsVideoUploader>();
		mTasks = new HashMap<String, AbsVideoUploader>();
		mResolver = context.getContentResolver();
	}

	public void updateTasks() {
		this.sendEmptyMessage(MSG_UPDATE_TASKS);
	}

	/**
	 * 重置视频为初始状态
	 */
	public void resetState() {
		this.sendEmptyMessage(MSG_RESET_STATE);
	}

	public void deleteTasks(ArrayList<String> files) {
		this.obtainMessage(MSG_DELETE_TASK, files).sendToTarget();
	}

	/**
	 * 中断所有的消息,包括运行中的当前资源
	 */
	public void stopAll() {

		// The runnable runs ahead of any queued message. It drops pending start, end and
		// self-complete messages, then queues the stop behind whatever update, delete or reset
		// messages are still waiting.
		this.postAtFrontOfQueue(new Runnable() {
			
			@Override
			public void run() {
				sendEmptyMessage(MSG_STOP_ALL);
				removeMessages(MSG_TASK_START);
				removeMessages(MSG_TASK_END);
				removeMessages(MSG_TASK_SELF_COMPLETE);
				
			}
		});

	}

	@Override
	public void taskCompleted(AbsVideoUploader task, boolean isSuccess) {
		// Called from a worker thread and forwarded as a message, so all list changes stay on the
		// looper thread. Success also ends the task by key; both free its running slot and start the
		// next task.
		Log.v(LOG_TAG,"Complete task:" + task + isSuccess);
		this.sendMessage(this.obtainMessage(isSuccess ? MSG_TASK_END
				: MSG_TASK_SELF_COMPLETE, task));
	}

	/**
	 * Counts tracked tasks and pending start, self-complete, end and stop messages. A pending
	 * update, delete or reset message alone does not make it return true.
	 */
	public synchronized boolean isInSyncing() {
		return !mTasks.isEmpty() || hasMessages(MSG_TASK_START)
				|| hasMessages(MSG_TASK_SELF_COMPLETE)
				|| hasMessages(MSG_TASK_END) || hasMessages(MSG_STOP_ALL);
	}

	@Override
	public synchronized void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_STOP_ALL:
			// Running tasks are stopped before the pool is shut down. shutdownNow then interrupts
			// the workers, and the looper thread waits at most five seconds for them.
			for (AbsVideoUploader task : mRunningTasks) {
				task.stop(false);
			}

			if (mExecutor != null) {
				mExecutor.shutdownNow();
				try {
					long start = System.currentTimeMillis();
					boolean allStopped = mExecutor.awaitTermination(5L,
							TimeUnit.SECONDS);

					Log.d(LOG_TAG, String.format(
							"Waited for stop sync duration:%d, status:%s",
							System.currentTimeMillis() - start,
							String.valueOf(allStopped)));
				} catch (InterruptedException e) {
					Log.w(LOG_TAG, "Interrupted when wait stop sync", e);
				}
				mExecutor = null;
			}
			mRunningTasks.clear();
			mWaitingTasks.clear();
			mTasks.clear();

			break;
		case MSG_TASK_START: {
			// Starts at most one task per message. Each task queued by an update pass sends its
			// own start message, and each completion sends another.
			if (mRunningTasks.size() < MAX_RUNNING_TASKS) {
				AbsVideoUploader task = nextTask();

				if (task != null) {
					if (this.networkReady(task.getVideo())) {
						mRunningTasks.add(task);
						runTask(task);
					} else {
						// nextTask has already taken the task off the waiting list, so this
						// handler does not retry it, yet it stays in mTasks.
						task.startFailed(new Exception(
								"Can't sync FileInfo on current network."));
					}
				}
			}
			break;
		}
		case MSG_TASK_SELF_COMPLETE: {
			if (msg.obj != null && msg.obj instanceof AbsVideoUploader) {
				// Matches by identity and tolerates a task that is no longer running. The task
				// stays in mTasks, so later update passes do not re-create it while its id is
				// tracked.
				int pos = -1;
				AbsVideoUploader task = (AbsVideoUploader) msg.obj;
				int size = mRunningTasks.size();
				for (int i = 0; i < size; i++) {
					if (mRunningTasks.get(i) == task) {
						pos = i;
						break;
					}
				}
				if (pos >= 0) {
					mRunningTasks.remove(pos);
				}
				sendEmptyMessage(MSG_TASK_START);
			}
			break;
		}
		case MSG_TASK_END: {
			if (msg.obj != null && msg.obj instanceof AbsVideoUploader) {
				AbsVideoUploader task = (AbsVideoUploader) msg.obj;
				endTask(task.getTaskKey());
				mRunningTasks.remove(task);
				sendEmptyMessage(MSG_TASK_START);
			}
			break;
		}

		case MSG_UPDATE_TASKS: {
			this._updateTasks();
			break;
		}
		case MSG_DELETE_TASK: {
			this._deleteTasks((ArrayList<String>) msg.obj);
			break;

		}
		case MSG_RESET_STATE: {
			ContentValues values = new ContentValues();
			values.put("status", IVideoDefines.STATUS_WAITING);
			// Sets every row whose status is not 0 back to waiting. The in-memory lists and map
			// are left untouched.
			mResolver.update(UploadTask.getContentUri(), values, "status != 0", null);
			break;
		}

		default:
			super.handleMessage(msg);
		}
	}

	private void _deleteTasks(ArrayList<String> files) {
		if (files == null)
			return;
		for (String id : files) {
			removeTask(id);
		}
	}

	private void _updateTasks() {
		if (mVideoCursor == null || mVideoCursor.isClosed()) {
			mVideoCursor = mResolver.query(UploadTask.getContentUri(), null,
					"status != 0",
					null, "create_time ASC ");
		} else {
			mVideoCursor.requery();
		}

		// Ids still in this copy after the loop were not seen as network-ready rows, so they are
		// ended. Example: tracked ids 3 and 5, rows 5 and 7 both ready: 7 is added and queued, 5
		// is kept, and 3 is ended.
		Set<String> keys = new HashSet<String>(mTasks.keySet());

		while (mVideoCursor.moveToNext()) {
			UploadTask video = new UploadTask(mVideoCursor);

			String id = video.getString("_id");

			if (this.networkReady(video)) {
				if (!mTasks.containsKey(id)) {
					VideoUploader uploader = new VideoUploader(mService, video);
					uploader.setTaskListener(this);
					mTasks.put(id, uploader);
					mWaitingTasks.add(uploader);
					sendEmptyMessage(MSG_TASK_START);
				}
				// Only ready rows leave keys, so a tracked task whose row now fails the network
				// check is ended as well.
				keys.remove(id);
			}
		}

		// 移除过期的数据
		for (String key : keys) {
			endTask(key);
		}
	}

	private AbsVideoUploader nextTask() {
		return mWaitingTasks.isEmpty() ? null : mWaitingTasks.remove(0);
	}

	/**
	 * Takes the task out of the map and the waiting list and stops it with false. A running task
	 * leaves mRunningTasks only through its completion message or stop-all.
	 */
	private void endTask(String key) {
		final AbsVideoUploader tasks = mTasks.remove(key);
		if (tasks == null)
			return;
		tasks.stop(false);
		mWaitingTasks.remove(tasks);
	}

	/**
	 * Same steps as endTask, except the task is stopped with true.
	 */
	private void removeTask(String key) {
		AbsVideoUploader task = mTasks.remove(key);
		if (task != null) {
			task.stop(true);
			mWaitingTasks.remove(task);
		}
	}

	private void runTask(AbsVideoUploader task) {
		// Created lazily. The cached pool does not bound concurrency; MAX_RUNNING_TASKS does.
		if (mExecutor == null)
			mExecutor = Executors.newCachedThreadPool();
		// The future is handed to the task itself.
		Future<?> future = mExecutor.submit(task.getRunner());
		task.setFuture(future);
	}

	private boolean networkReady(UploadTask task) {
		boolean isOk = false;

		// Any value other than the two handled constants makes the method return false.
		int netType = task.getInt("net_status");

		// 0: Wi-Fi only, 1: any network
		switch (netType) {
		case IVideoDefines.NET_TYPE_WIFI:
			isOk = NetworkHelpers.isWifi(mService);
			break;
		case IVideoDefines.NET_TYPE_ALL:
			isOk = NetworkHelpers.isNetworkAvailable(mService);
		default:
			break;

		}

		return isOk;
	}
}
