/*
 * Pages survey result records from the server and writes each one into the local SurveyDatabase
 * cache, keyed by the ids in pendingIds. start takes the first and last pending ids as the range,
 * and fetchPage requests up to pageSize records from the current offset. onTaskResult keeps the
 * returned list, and fetchNextItem writes its records one at a time, pairing each with the next
 * pending id. When the page is used up, it requests the next page or, once the range is covered or
 * the server returns a short page, reports completion. Every step is posted to the current
 * thread's Handler, and the writes for one page share one database transaction.
 */
package com.mitenix.asking.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResultPageLoader implements TaskResultListener {
    /**
     * Upper bound on each request's limit; it is static, so changing it affects every loader.
     */
    public static int pageSize = 30;
    /**
     * When true, no alert is shown and the flag is passed to each request.
     */
    public boolean silent;
    public String surveyId;
    public Number version;
    public SurveyType session;
    public Context context;
    public Fragment fragment;

    private Listener listener;
    private SurveyDatabase cache;
    /**
     * Holds the id the next request starts from. After a page it is the last id written, and
     * fetchNextItem adds 1 before calling fetchPage.
     */
    private Number offset; // 当前偏移量
    private int limit; // 每次拉取数量
    private List results; // 当前拉取统计数据
    /**
     * Set when the remaining range fits in one page or the server returns fewer than limit
     * records.
     */
    private boolean reachedEnd; // 拉取完成标记
    /**
     * Consumed from the head, one id per written record; records are matched to ids by position,
     * not by any field in the record.
     */
    private ArrayList<Number> pendingIds; // 待拉取数据列表
    private Number lastIndex; // 最后一条数据下标
    /**
     * Set only for a short friend-results page carrying member and frview_max; it turns the end of
     * fetching into a 402 error.
     */
    private Map errorParams; // 错误参数
    /**
     * Keeps beginTransaction2 to once per page, with the commit after the page's last record.
     */
    private boolean batchOpen; // 批量写入数据库标记

    /**
     * 初始化
     */
    public ResultPageLoader(Listener listener, Context context, Fragment fragment, String surveyId,
                            Number version, SurveyType session, ArrayList<Number> pendingIds) {
        this.listener = listener;
        this.context = context;
        this.fragment = fragment;
        this.surveyId = surveyId;
        this.version = version;
        this.session = session;
        this.pendingIds = pendingIds;
        this.cache = new SurveyDatabase(this.context, this.surveyId, this.session);
    }

    /*
     * MARK TaskListener
     */
    private void notifyComplete() {
        Map detail = new HashMap();
        detail.put("surveyid", surveyId);
        if (listener != null) {
            listener.onComplete(this, detail);
        }
    }

    /**
     * Copies params into the detail map after surveyid and error, so a params key with either name
     * replaces it.
     */
    private void notifyError(TaskResult error, Map params) {
        Map detail = new HashMap();
        detail.put("surveyid", surveyId);
        detail.put("error", error);

        if (params != null) {
            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                detail.put(entry.getKey(), entry.getValue());
            }
        }

        if (listener != null) {
            listener.onError(this, detail);
        }
    }

    private void notifyIndex(Number index) {
        Map detail = new HashMap();
        detail.put("surveyid", surveyId);
        detail.put("index", index);
        if (listener != null) {
            listener.onIndexChanged(this, detail);
        }
    }

    /*
     * MARK Fetching data
     */
    private boolean beginFetch() {
        // A null or empty id list is reported as a 501 error, and start returns false without
        // fetching.
        if (pendingIds == null || pendingIds.size() == 0) {
            final TaskResult error = new TaskResult(501, "ServerURLErrorDomain");
            error.message = context.getResources().getString(R.string.error);
            reportError(error);
            notifyError(error, null);
            return false;
        }

        // fetchPage computes limit from these two ends of the list.
        offset = pendingIds.get(0);
        lastIndex = pendingIds.get(pendingIds.size() - 1);
        Handler handler = new Handler();

        final ResultPageLoader loader = this;
        handler.postDelayed(new Runnable() {
            public void run() {
                loader.fetchPage();
            }
        }, 0);

        return true;
    }

    /*
     * 取出最先拉下来的数据，写入数据库.
     */
    private void fetchNextItem() {
        // 取数据
        Map record = null;
        // Takes the head record of the current page and the head pending id; a record is written
        // only when both exist.
        if (results != null && results.size() > 0) {
            record = (Map) results.get(0);
        }

        Number offset = null;
        if (pendingIds != null && pendingIds.size() > 0) {
            offset = pendingIds.get(0);
        }

        // 写缓存
        if (offset != null && record != null) {
            String json = AppUtils.toJson(record);
            if (!batchOpen) {
                cache.beginTransaction2();
                batchOpen = true;
            }
            // Stores the record under the pending id with this loader's version, then reports that
            // id through onIndexChanged.
            cache.writeStatistics(json, offset.longValue(), version);
            notifyIndex(offset);

            // 移除下标
            this.offset = offset;
            pendingIds.remove(0);
            // 移除最先抓下来的数据
            results.remove(0);

            // Commits once all of the page's records are written.
            if (results.size() == 0) {
                cache.markTransactionSuccessful();
                cache.endTransaction2();
                batchOpen = false;
            }
        } else {
            // Nothing is left to pair. A recorded errorParams wins and ends fetching with a 402
            // error, which reportError never shows but notifyError passes on with the member data.
            if (errorParams != null) {
                final TaskResult error = new TaskResult(402, "ServerURLErrorDomain");
                error.message = context.getResources().getString(R.string.error);
                reportError(error);
                notifyError(error, errorParams);
                return;
            }

            // 拉取完成
            if (reachedEnd) {
                Handler handler = new Handler();
                final ResultPageLoader loader = this;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        loader.notifyComplete();
                    }
                }, 0);
                return;
            } else {
                // for another
                this.offset = this.offset.intValue() + 1;

                // The next page starts one past the last id written. For pendingIds 1 to 100,
                // pages start at offsets 1, 31, 61 and 91; the last has limit 10, which sets
                // reachedEnd.
                Handler handler = new Handler();
                final ResultPageLoader loader = this;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        loader.fetchPage();
                    }
                }, 0);
                return;
            }
        }

        // for next
        Handler handler = new Handler();
        final ResultPageLoader loader = this;
        // Walks through the page one record per posted step.
        handler.postDelayed(new Runnable() {
            public void run() {
                loader.fetchNextItem();
            }
        }, 0);
    }

    private void fetchPage() {
        // A survey with no status entry, or a missing offset, stops with a 501 error.
        Long status = SurveyDatabase2.getInstance(session).getSurveyLong(surveyId, "status", true);
        long _status = status != null ? status.longValue() : 0;
        if (status == null || offset == null) {
            // 数据错误
            final TaskResult error = new TaskResult(501, "ServerURLErrorDomain");
            error.message = context.getResources().getString(R.string.error);
            reportError(error);
            notifyError(error, null);
            return;
        }

        // 计算每次拉取数量
        limit = lastIndex.intValue() - offset.intValue() + 1;
        // limit is the number of ids left in the range, capped at pageSize. For example, offset 80
        // with last id 100 gives 21, which is under 30, so this page is marked final.
        if (pageSize < limit) {
            limit = pageSize;
        } else {
            reachedEnd = true;
        }

        // 获取数据
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("surveyid", surveyId);
        params.put("offset", offset);
        params.put("limit", limit);

        TaskType type;
        // Status bit 0x400 selects the public results request; otherwise the friend results
        // request is used.
        if (((int) _status & 0x400) != 0) {
            type = TaskType.SFSSTaskType_getpublicsurveyresult2;
        } else {
            type = TaskType.SFSSTaskType_getfriendsurveyresult2;
        }

        App.taskQueue.submit(type, params, this, silent, context, fragment);
    }

    private void reportError(final TaskResult error) {
        if (error == null) {
            return;
        }

        if (silent) {
            return;
        }

        // 402 errors are never shown as alerts.
        if (error != null && error.code == 402) {
            return;
        }

        final TaskResult t = error;
        final ResultPageLoader loader = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                loader.showError(t);
            }
        });
    }

    private void showError(TaskResult error) {
        String description = String.format("%s %d %s",
                context.getResources().getString(R.string.error),
                error.code,
                error.message);

        if (error.message == null) {
            return;
        }

        AppUtils.showAlert(description, context);
    }

    /*
     * MARK ServerRequestTaskListener
     */
    @Override
    public void onTaskResult(ServerRequestTask requestTask, TaskResult error) {
        // Request failures go to the listener without an alert, and fetching stops.
        if (error != null) {
            notifyError(error, null);
            return;
        }

        TaskType type = requestTask.taskType;
        if (TaskType.SFSSTaskType_getpublicsurveyresult2 != type &&
                TaskType.SFSSTaskType_getfriendsurveyresult2 != type) {
            return;
        }

        Map result = requestTask.result;
        if (result != null) {
            List collection = (List) result.get("results");
            // A missing list, or fewer records than requested, means the server has no more.
            if (collection == null || (collection != null && collection.size() < limit)) {
                reachedEnd = true;

                // 服务器异常
                if (TaskType.SFSSTaskType_getfriendsurveyresult2 == requestTask.taskType) {
                    // For friend results, the short page's member and frview_max are kept as JSON
                    // under Message and reported later as a 402 error.
                    Number member = (Number) requestTask.result.get("member");
                    Number view_max = (Number) requestTask.result.get("frview_max");
                    if (member != null && view_max != null) {
                        Map params = new HashMap();
                        params.put("member", member.intValue());
                        params.put("frview_max", view_max.intValue());

                        String message = AppUtils.toJson(params);
                        errorParams = new HashMap();
                        errorParams.put("Message", message);
                    }
                }
            }
            // A missing list keeps the previous results; fetchNextItem is posted in every case.
            if (collection != null) {
                this.results = collection;
            }
        }

        Handler handler = new Handler();
        final ResultPageLoader loader = this;
        handler.postDelayed(new Runnable() {
            public void run() {
                loader.fetchNextItem();
            }
        }, 0);
    }

    /*
     * 开始拉取
     */
    public boolean start() {
        return beginFetch();
    }

    /**
     * Each callback gets a detail map with surveyid. onIndexChanged adds index, and onError adds
     * error plus any error parameters.
     */
    public interface Listener {
        void onComplete(ResultPageLoader loader, Map params);
        void onError(ResultPageLoader loader, Map params);
        void onIndexChanged(ResultPageLoader loader, Map params);
    }
}
