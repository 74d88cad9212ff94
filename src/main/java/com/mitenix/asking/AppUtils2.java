package com.mitenix.asking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.Registration.AccInfoFragment;
import com.mitenix.asking.network.AesCipher;
import com.mitenix.asking.network.NullOnEmptyConverterFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Static helpers: dialogs, network state, files, dates, the server client and the start-up
 * navigation.
 */
public class AppUtils2 {

    /**
     * Used when the system property asking.server is not set.
     */
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";
    private static final String APP_ID = "YOUR_APP_ID";

    private static String serverUrl() {
        return System.getProperty("asking.server", DEFAULT_SERVER_URL);
    }

    private static SharedPreferences preferences() {
        return App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    public static Retrofit createApiClient() {
        return new Retrofit.Builder()
                .baseUrl(serverUrl())
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static void showAlert(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    public static void logDebug(String message) {
        Log.d("Asking", String.valueOf(message));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void sendLocalBroadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    public static String joinPath(String folder, String name) {
        return new File(folder, name).getPath();
    }

    /**
     * The folder of one survey; the folder that holds the surveys of its type is made when missing, so a
     * downloaded survey can be renamed into it.
     */
    public static String getSurveyFolder(Context context, String surveyId, SurveyType surveyType) {
        File root = SurveyType.SurveyShareFolderSurvey == surveyType ? new File(context.getFilesDir(), "sharefolder")
                : new File(StoragePaths.getDesignedDir(context));
        root.mkdirs();
        return root + File.separator + surveyId;
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Null when the file cannot be read.
     */
    public static String md5File(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream input = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * Dates travel as ISO 8601 text; a malformed one throws IllegalArgumentException.
     */
    public static Date parseDate(String text) {
        return new DateTime(text).toDate();
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }

    public static String formatTimestamp(long time) {
        return new DateTime(time, DateTimeZone.UTC).toString();
    }

    /**
     * 1 puts the family name first, as names are written in Chinese, Japanese and Korean.
     */
    public static int getNameDisplayOrder(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return language.equals("zh") || language.equals("ja") || language.equals("ko") ? 1 : 0;
    }

    public static int getContactSortOrder(Context context) {
        return getNameDisplayOrder(context);
    }

    /**
     * The name order of a share-folder member row (fragment/ShareFolderFragment2).
     */
    public static int getPrimaryColorId(Context context) {
        return getNameDisplayOrder(context);
    }

    /**
     * The name order a share-folder member's contact is looked up in (fragment/ShareFolderFragment2).
     */
    public static int getAccentColorId(Context context) {
        return getContactSortOrder(context);
    }

    public static Drawable getArrowDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.arrow_right);
    }

    /**
     * Digits only, with the country code in front: a number typed without "+" is taken as a
     * national number of the country picked at registration.
     */
    public static String normalizePhoneNumber(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (phone.trim().startsWith("+") || digits.length() == 0) {
            return digits;
        }
        return preferences().getString("CountryCode", "") + digits.replaceFirst("^0+", "");
    }

    /**
     * The machine id sent as "mid".
     */
    public static String getAppDataDir(Context context) {
        return InstallationId.getInstallationId(context);
    }

    public static boolean isAppIdInvalid() {
        String appiddata = preferences().getString("appiddata", null);
        return appiddata == null || !APP_ID.equals(AesCipher.decrypt(appiddata));
    }

    public static boolean isLoggedIn() {
        return !isAppIdInvalid() && preferences().getString("accesstokendata", null) != null;
    }

    public static void savePersonInfo(Map<String, Object> person, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : person.entrySet()) {
            if (entry.getValue() != null) {
                editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        editor.commit();
    }

    /**
     * The own photo is already where the app reads it; nothing else needs it.
     */
    public static void sendToMobile(Context context, String path) {
    }

    /**
     * After signing in: the tabs when a display name is known, otherwise the profile page.
     */
    public static void navigateOnStart(Context context, Fragment fragment) {
        if (preferences().getString("displayname", null) != null) {
            navigateIfLoggedIn(fragment.getActivity(), fragment);
            return;
        }
        AccInfoFragment accInfoFragment = AccInfoFragment.newInstance(null);
        accInfoFragment.registrationMode = true;
        fragment.getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment, accInfoFragment, "MyAccInfoFragment")
                .addToBackStack("MyAccInfoFragment")
                .commit();
    }

    public static void navigateIfLoggedIn(Activity activity, Fragment fragment) {
        if (!isLoggedIn()) {
            return;
        }
        activity.startActivity(new Intent(activity, MyTabsActivity.class));
        activity.finish();
    }

    /**
     * Signs out: the tokens are dropped and the app starts over at registration.
     */
    public static void clearSessionTokens(Context context, Fragment fragment) {
        preferences().edit().remove("accesstokendata").remove("refreshtokendata").commit();
        if (App.currentActivity instanceof MyTabsActivity) {
            ((MyTabsActivity) App.currentActivity).restartToBlankFirst();
        }
    }

    /**
     * The page where a survey is answered.
     */
    public static String buildShareUrl(Context context, String surveyId) {
        return serverUrl() + "survey/" + surveyId;
    }

    /**
     * The query parameters of a URL, plus isAskingSurveyURL (1 or 0): whether it is a survey page.
     */
    public static Map buildUrlParams(String url) {
        Map<String, Object> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        params.put("isAskingSurveyURL", url.startsWith(serverUrl() + "survey/") ? 1L : 0L);
        return params;
    }
}
