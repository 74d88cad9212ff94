/*
 * Creates, once per process, the objects the rest of the app reaches through static fields: the
 * task queue, the two survey databases, the contact store, the WXAPI handle and the inbox, push,
 * contact and task helpers. Every field stays null until onCreate runs, so code that reads them
 * must run after the application has started. Later helpers such as InboxManager reach the earlier
 * ones through these same fields rather than by holding references.
 */
package com.mitenix.asking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.mitenix.asking.database.ContactStore;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.TaskQueue;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The application: holds the objects the whole app shares.
 */
public class App extends Application {

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * The application context, so it outlives every activity; AppUtils reads its preferences
     * through it.
     */
    public static Context context;
    public static TaskQueue taskQueue;
    /**
     * Set by activities such as BlankFirstActivity when they are created;
     * AppUtils.clearSessionTokens checks its class.
     */
    public static Activity currentActivity;
    public static Uri deepLinkUri;
    public static boolean syncing;
    public static String fcmToken;
    public static SurveyDatabase2 mySurveyDatabase;
    public static SurveyDatabase2 shareFolderDatabase;
    public static ContactStore contactStore;
    public static IWXAPI wxApi;
    public static String qqAppId = "YOUR_QQ_APP_ID";
    public static InboxManager queueManager;
    public static PushHandler pushHandler;
    public static ContactUpdater contactUpdater;
    public static TaskHolder taskHolder;

    @Override
    public void onCreate() {
        super.onCreate();
        // First: static initializers of the database helpers and the registration page read it.
        context = getApplicationContext();

        taskQueue = new TaskQueue();
        mySurveyDatabase = new SurveyDatabase2(context, SurveyType.SurveyMySurvey, 0);
        shareFolderDatabase = new SurveyDatabase2(context, SurveyType.SurveyShareFolderSurvey, 0);
        contactStore = new ContactStore(context);

        wxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        // Registered with the same id the API was created with, before any other call on wxApi.
        wxApi.registerApp(WX_APP_ID);

        // Created after the databases because InboxManager.process reads the own-survey database
        // and App.taskHolder through these fields when it runs.
        queueManager = new InboxManager();
        pushHandler = new PushHandler();
        contactUpdater = new ContactUpdater();
        taskHolder = new TaskHolder();
    }
}
