/*
 * Base class of the app tests. It holds one server replacement for the whole JVM, resets the app's
 * process-wide state before each test, and provides the shared steps. Tests call signIn to get a
 * tabs activity, then drive views and wait with idleUntil. idleUntil both advances the main looper
 * and sleeps, so replies from the server's threads get delivered. prefs opens the same preference
 * file the app writes, which is how tests learn the stored phone or sign the device out.
 */
package com.mitenix.asking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenix.asking.database.PhoneDataHelper;
import com.mitenix.asking.database.ShareSurveyDbHelper;
import com.mitenix.asking.database.SurveyDatabaseHelper;
import com.mitenix.asking.server.AskingServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.mitenix.asking.Activity.MyTabsActivity;

import org.robolectric.Robolectric;

/** Runs the app under Robolectric against the server replacement, started once on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Initialised once when the class loads, before any test runs. Every subclass shares this
     * server and the calls it records.
     */
    public static final AskingServer server = startServer();

    static AskingServer startServer() {
        try {
            AskingServer s = new AskingServer();
            s.start();
            // Published as a system property before any test starts the app.
            System.setProperty("asking.server", s.baseUrl());
            return s;
        } catch (Exception e) {
            // A start failure surfaces as an error in class initialisation, so every test of the
            // class fails.
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a new device starts with: no push token, no receivers, empty databases. Statics outlive a test in this JVM:
     * App's, LocalBroadcastManager's instance, FileProvider's roots (with the receivers of earlier tests' activities, never stopped) and the
     * database helpers' paths, set from the first test's files folder; so the app starts again on this test's folder.
     */
    @Before
    public void freshProcess() {
        // Clearing the push token and the payment flag makes each test start unregistered for push
        // and with purchases unpaid.
        App.fcmToken = null;
        billing.Billing.setPaid(false);
        // Dropping the singleton forgets the receivers that earlier tests registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // This test's files folder. The helpers' static paths are pointed at it before the app is
        // created again.
        String dir = StoragePaths.getSqliteDbDir(App.context);
        SurveyDatabaseHelper.dbDir = dir;
        SurveyDatabaseHelper.dbPath = dir + "/survey.db";
        ShareSurveyDbHelper.dataDir = dir;
        ShareSurveyDbHelper.dbPath = dir + "/sharesurvey.db";
        PhoneDataHelper.dataDir = dir;
        PhoneDataHelper.dbPath = dir + "/mPhoneData.db";
        // Runs last, so the app starts with the reset statics and the new paths.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The signed calls hash the app's signing signature, which the package manager must know. */
    @Before
    public void registerSignature() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // A fixed signature set on the package info the package manager returns, so the signed
        // calls have a signature to hash.
        info.signatures = new Signature[]{new Signature("3082019a30820103a0030201")};
    }

    /**
     * Signs in as the owner of an account that already has a display name, through the launcher's registration screens
     * and the code the server sent, and returns the tabs that open then.
     */
    public static MyTabsActivity signIn(String phone, String name) {
        BlankFirstActivity first = Robolectric.buildActivity(BlankFirstActivity.class).setup().get();
        // button2 leads to phone entry; waiting for button3 lets that screen change take effect.
        first.findViewById(R.id.button2).performClick();
        idleUntil(() -> first.findViewById(R.id.button3) != null);
        ((EditText) first.findViewById(R.id.editText)).setText(phone);
        first.findViewById(R.id.button3).performClick();
        idleUntil(() -> first.findViewById(R.id.button4) != null);
        String mphone = prefs().getString("mphone", null);
        // By the time the code field shows, the app has stored the phone. The server's record for
        // that phone gets its name now, before the code is checked, so sign-in finds an account
        // with a name; the code sent is then typed in.
        server.user(mphone).displayname = name;
        ((EditText) first.findViewById(R.id.editText2)).setText(server.smsCode(mphone));
        first.findViewById(R.id.button).performClick();
        Intent[] next = new Intent[1];
        // Waits for the launcher to start its next activity, then builds the tabs from that intent
        // as the system would.
        idleUntil(() -> (next[0] = shadowOf(first).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MyTabsActivity.class, next[0]).setup().get();
    }

    public static android.content.SharedPreferences prefs() {
        // The app's preference file, which tests read to learn the sign-in state and clear to
        // reset it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, its clock 10 ms a step, until the condition holds, while replies arrive from the server. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // Up to 4000 steps: 40 s of looper time plus at least 40 s of real sleep. The condition is
        // checked after each step, so at least one step always runs.
        for (int i = 0; i < 4000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            try {
                // Real time for the server's threads to answer; advancing looper time alone would
                // not let replies arrive.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** The text of every shown TextView (buttons and fields included) of the activity, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
