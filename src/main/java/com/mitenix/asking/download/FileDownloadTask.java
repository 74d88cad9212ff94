/*
 * Downloads a list of file names one at a time into a per-survey folder under the share cache,
 * starting each request only after the previous one has answered. The constructor copies the list,
 * and start records the total and posts the first downloadNext. downloadNext checks the path of
 * the head entry and submits a request to App.taskQueue with this object as its listener.
 * onTaskResult drops the head entry and then posts either the next download or the completion
 * callback. Set the public flags before calling start, because every later step reads them.
 */
package com.mitenix.asking.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileDownloadTask implements TaskResultListener {

	/**
	 * When true, a failed file is dropped and the run carries on with the next one; when false,
	 * the first failure goes to listener.onError and no further download is posted.
	 */
	public boolean continueOnSuccess;
	/**
	 * Suppresses the error alert in postError and is also passed to the task queue with every
	 * request.
	 */
	public boolean silent;

	public Fragment fragment;
	public Context context;
	public String surveyId;
	public String shareId;

	private FileTaskListener listener;
	/**
	 * The first element is always the file currently being fetched; entries leave from the front
	 * as each request ends.
	 */
	private ArrayList<String> pendingFiles;
	/**
	 * Set once in start; fileIndex is the number of files already handled, e.g. 5 files with 3
	 * still pending gives fileIndex 5 - 3 = 2.
	 */
	private int totalFiles;
	private ProgressDialog progressDialog;
	private int fileIndex;

	/*
	 * constructor
	 */
	public FileDownloadTask(final FileTaskListener listener, Context context, Fragment fragment, String surveyId,
			String shareId, ArrayList<String> fileArray, ProgressDialog progressDialog) {
		this.surveyId = surveyId;
		this.shareId = shareId;
		this.context = context;
		this.fragment = fragment;
		// A null list becomes an empty one, so start reports an error rather than failing on null.
		this.pendingFiles = (fileArray != null) ? new ArrayList<String>(fileArray) : new ArrayList<String>();
		this.progressDialog = progressDialog;
		this.listener = listener;
	}

	private void notifyFinished() {
		if (this.listener != null) {
			listener.onComplete(this);
		}
	}

	// on failure either skips the current file and goes on, or reports the error
	private void handleResponse(TaskResult result) {
		if (continueOnSuccess) {
			pendingFiles.remove(0);
			if (pendingFiles.size() > 0) {
				// Recomputed before each next download so the progress dictionary carries the new
				// position.
				fileIndex = totalFiles - pendingFiles.size();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						downloadNext();
					}
				}, 0);
			} else {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						notifyFinished();
					}
				}, 0);
			}
		} else {
			if (this.listener != null) {
				listener.onError(this, result);
			}
		}
	}

	private void notifyProgress() {
		if (this.listener != null) {
			listener.onNextFile(this);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator on the prefix
	 * stops base "/c/a" from matching "/c/ab". A name such as "../x" resolves outside base and
	 * returns false, and so does a name that resolves to base itself.
	 */
	private static boolean isWithin(String baseDir, String name) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = new File(baseDir + File.separator + name).getCanonicalPath();
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void downloadNext() {
		final String cacheDirStr = String.valueOf(StoragePaths.getShareCacheDir(context));
		final String storeDirStr = StoragePaths.getShareCacheDir(context) + File.separator + surveyId;

		String file = pendingFiles.get(0);
		// Both levels are checked: the survey id must stay inside the cache folder, and the file
		// must stay inside the survey folder.
		boolean validPath = file != null && isWithin(cacheDirStr, surveyId) && isWithin(storeDirStr, file);
		if (validPath) {
			File storeDir = new File(storeDirStr);
			if (!storeDir.exists() || !storeDir.isDirectory()) {
				try {
					// The result of mkdirs is not checked; if the folder cannot be made, the
					// failure shows up later in the request.
					storeDir.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A rejected path is reported the same way as a failed request, so with continueOnSuccess
		// the entry is skipped.
		if (!validPath) {
			TaskResult result = new TaskResult(501, "ServerURLErrorDomain");
			String error = context.getResources().getString(R.string.error);
			result.message = error;
			postError(result);

			handleResponse(result);
			return;
		}

		final HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("surveyid", surveyId);
		if (shareId != null) {
			dict.put("shareid", shareId);
		}
		dict.put("file", file);
		dict.put("mycontactphotodownloadpath", storeDirStr);

		// Progress details are sent only when there is a dialog and a known file count.
		if (progressDialog != null && totalFiles > 0) {
			HashMap<String, Object> progdict = new HashMap<String, Object>();
			progdict.put("ProgressDialog", progressDialog);
			progdict.put("filecount", Long.valueOf(totalFiles));
			progdict.put("index", Long.valueOf(fileIndex));
			dict.put("MBProgressHUD_dictionary", progdict);
		}

		TaskType taskType = TaskType.SFSSTaskType_getmysurveyfile;
		if (shareId != null) {
			taskType = TaskType.SFSSTaskType_getsharesurveyfile;
		}
		// The outcome arrives in onTaskResult.
		App.taskQueue.submit(taskType, dict, this, silent, context, fragment);
	}

	private void postError(final TaskResult errRet) {
		if (errRet == null) {
			return;
		}
		if (silent) {
			return;
		}

		// Posted to the main looper so the alert is shown from the main thread, whatever thread
		// reported the error.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showError(errRet);
			}
		});
	}

	private void showError(TaskResult errRet) {
		// A result without a message shows nothing.
		if (errRet.message == null) {
			return;
		}
		String text = String.format("%s %d %s", context.getResources().getString(R.string.error), errRet.code,
				errRet.message);
		AppUtils.showAlert(text, this.context);
	}

	@Override
	public void onTaskResult(ServerRequestTask task, TaskResult errRet) {
		if (task == null) {
			return;
		}

		if (errRet != null) {
			handleResponse(errRet);
			return;
		}

		// Results for other task types are ignored.
		if (TaskType.SFSSTaskType_getmysurveyfile == task.taskType
				|| TaskType.SFSSTaskType_getsharesurveyfile == task.taskType) {
			{
				pendingFiles.remove(0);

				if (pendingFiles.size() > 0) {
					// onNextFile fires between files, never after the last one; for 3 files it
					// fires twice.
					notifyProgress();

					fileIndex = totalFiles - pendingFiles.size();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							downloadNext();
						}
					}, 0);
				} else {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							notifyFinished();
						}
					}, 0);
				}
			}
		}
	}

	public boolean start() {
		if (pendingFiles == null || pendingFiles.size() == 0) {
			TaskResult errRet = new TaskResult(501, "ServerURLErrorDomain");
			String error = context.getResources().getString(R.string.error);
			errRet.message = error;
			postError(errRet);

			handleResponse(errRet);
			return false;
		}
		totalFiles = pendingFiles.size();
		// This is always 0 here, because nothing has been removed yet.
		fileIndex = totalFiles - pendingFiles.size();
		// Deferred through a Handler, so start returns before the first request is submitted.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				downloadNext();
			}
		}, 0);
		return true;
	}

	public interface FileTaskListener {
		public void onComplete(FileDownloadTask task);

		public void onError(FileDownloadTask task, TaskResult resultRet);

		public void onNextFile(FileDownloadTask task);
	}
}
