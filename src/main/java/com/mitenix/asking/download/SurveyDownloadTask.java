/*
 * Downloads a survey into its folder under the share cache and reports one onSuccess or onFailure
 * to the listener. For a share id, it first asks for the share link info to learn the survey id.
 * It then fetches main.json, reads the file names listed under "load_file_array" and hands them to
 * a FileDownloadTask. onTaskResult picks the next step by task type, and each step is posted
 * through a Handler so it runs after the current callback returns. Any failure deletes the survey
 * folder if possible and calls onFailure.
 */
package com.mitenix.asking.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SurveyDownloadTask implements TaskResultListener, FileDownloadTask.FileTaskListener {

	private Context context;
	private Fragment fragment;

	public boolean silent;

	private ProgressDialog progressDialog;
	private SurveyDownloadListener listener;

	public String shareId;
	public String surveyId;

	/**
	 * The file names read from main.json; they become the downloader's work list.
	 */
	private ArrayList<String> loadedFiles;
	private FileDownloadTask downloader;

	public SurveyDownloadTask(SurveyDownloadListener listener, Context context, Fragment fragment, String surveyId,
			String shareId, ProgressDialog progressDialog) {
		this.listener = listener;
		this.shareId = shareId;
		this.surveyId = surveyId;
		this.context = context;
		this.fragment = fragment;
		this.progressDialog = progressDialog;
	}

	private void postSuccess() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				notifySuccess();
			}
		}, 0);
	}

	/**
	 * Gson maps a JSON array under a Map<String, Object> to an ArrayList, which is why the
	 * instanceof test uses ArrayList. If parsing fails or the key is missing, the list stays empty
	 * and the download counts as a success with no extra files.
	 */
	private void loadFileList(ServerRequestTask task) {
		String main = AppUtils.joinPath(surveyDirectory(), "main.json");

		ArrayList<String> files = new ArrayList<String>();

		Map<String, Object> dict = null;
		Gson gson = new Gson();
		try {
			dict = gson.fromJson(new FileReader(main),
					new TypeToken<Map<String, Object>>() {
					}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dict != null) {
			Object arrObj = dict.get("load_file_array");
			ArrayList<?> loadfilearr = null;
			if (arrObj != null && arrObj instanceof ArrayList) {
				loadfilearr = (ArrayList<?>) arrObj;
			}

			if (loadfilearr != null) {
				int numOfDataFile = loadfilearr.size();
				for (int jj = 0; jj < numOfDataFile; jj++) {
					String dataFile = (String) loadfilearr.get(jj);
					// Null entries in the array are skipped.
					if (dataFile == null || !(dataFile instanceof String)) {
						continue;
					}
					files.add(dataFile);
				}
			}
		}

		loadedFiles = files;

		if (files != null && files.size() > 0) {
			startFileDownload();
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					notifySuccess();
				}
			}, 0);
		}
	}

	private void storeSurveyId(ServerRequestTask task) {
		// The server's survey id replaces the one given, but only if it resolves inside the share
		// cache; otherwise the download fails.
		String surveyId = (String) task.result.get("surveyid");
		if (!isInShareCache(surveyId)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					deleteAndNotifyFailed();
				}
			}, 0);
			return;
		}
		this.surveyId = surveyId;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				downloadMainJson();
			}
		}, 0);
	}

	private void startFileDownload() {
		// The downloader keeps its default flags, so the first failed file stops the run and
		// arrives here through onError.
		downloader = new FileDownloadTask(this, context, fragment, surveyId, shareId, loadedFiles, progressDialog);
		downloader.start();
	}

	private void downloadMainJson() {
		// Checked again because start can reach this point with a caller-supplied surveyId.
		if (!isInShareCache(surveyId)) {
			deleteAndNotifyFailed();
			return;
		}
		final String storeDirStr = surveyDirectory();
		File storeDir = new File(storeDirStr);
		if (!storeDir.exists() || !storeDir.isDirectory()) {
			try {
				storeDir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("file", "main.json");
		dict.put("surveyid", surveyId);
		if (shareId != null) {
			dict.put("shareid", shareId);
		}
		dict.put("mycontactphotodownloadpath", storeDirStr);
		// The dialog is passed under its own key here, not through the progress dictionary that
		// FileDownloadTask builds.
		if (progressDialog != null) {
			dict.put("ProgressDialog", progressDialog);
		}

		TaskType taskType = TaskType.SFSSTaskType_getmysurveyfile;
		if (shareId != null) {
			taskType = TaskType.SFSSTaskType_getsharesurveyfile;
		}
		App.taskQueue.submit(taskType, dict, this, silent, context, fragment);
	}

	private void requestShareInfo() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("shareid", shareId);

		TaskType taskType = TaskType.SFSSTaskType_getsharelinkinfo;
		App.taskQueue.submit(taskType, dict, this, silent, context, fragment);
	}

	private void deleteAndNotifyFailed() {
		// The guard keeps the delete inside the cache; File.delete removes a directory only if it
		// is empty.
		if (isInShareCache(surveyId)) {
			String file = surveyDirectory();
			File f = new File(file);
			try {
				f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (this.listener != null) {
			listener.onFailure(this);
		}
	}

	private void notifySuccess() {
		if (this.listener != null) {
			listener.onSuccess(this);
		}
	}

	private String surveyDirectory() {
		String surveyDirPath = StoragePaths.getShareCacheDir(context) + File.separator + surveyId;
		return surveyDirPath;
	}

	/**
	 * This uses the same canonical-path prefix test as FileDownloadTask.isWithin, with the share
	 * cache as base.
	 */
	private boolean isInShareCache(String name) {
		try {
			String base = new File(String.valueOf(StoragePaths.getShareCacheDir(context))).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = new File(StoragePaths.getShareCacheDir(context) + File.separator + name).getCanonicalPath();
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// TaskResultListener interface

	@Override
	public void onTaskResult(final ServerRequestTask task, final TaskResult resultRet) {

		// Any error result fails the whole survey, and this is checked before the null-task test.
		if (resultRet != null) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					deleteAndNotifyFailed();
				}
			}, 0);
			return;
		}

		if (task == null) {
			return;
		}

		if (TaskType.SFSSTaskType_getsharelinkinfo == task.taskType) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					storeSurveyId(task);
				}
			}, 0);
		} else if (TaskType.SFSSTaskType_getsharesurveyfile == task.taskType
				|| TaskType.SFSSTaskType_getmysurveyfile == task.taskType) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					loadFileList(task);
				}
			}, 0);
		}
	}

	// FileTaskListener interface

	@Override
	public void onError(FileDownloadTask task, TaskResult resultRet) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				deleteAndNotifyFailed();
			}
		}, 0);
	}

	@Override
	public void onComplete(FileDownloadTask task) {
		// postSuccess posts again, so onSuccess runs two message-loop turns after the last file.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				postSuccess();
			}
		}, 0);
	}

	@Override
	public void onNextFile(FileDownloadTask task) {
	}

	// external interface

	public void start() {
		// A share id takes precedence over a survey id; with neither set, the download fails at
		// once.
		if (shareId != null) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					requestShareInfo();
				}
			}, 0);
		} else if (surveyId != null) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					downloadMainJson();
				}
			}, 0);
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					deleteAndNotifyFailed();
				}
			}, 0);
		}
	}

	public interface SurveyDownloadListener {
		public void onSuccess(SurveyDownloadTask task);

		public void onFailure(SurveyDownloadTask task);
	}

}
