/*
 * Gathers stateless helpers used across the app. Survey JSON from the database is parsed into maps
 * by parseJson, and buildPages and prepareQuestions turn its questionarray into result-page maps
 * keyed by question_index, questiontype, qid and, for personal-info fields, subpage_info. The
 * phone, login and navigation helpers read the private MyPreferences file through App.context, so
 * they need App.onCreate to have run. The server URL comes from the asking.server system property
 * and is shared by the API client, share links and survey-link detection.
 */
package com.mitenix.asking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.Registration.AccInfoFragment;
import com.mitenix.asking.database.SurveyDatabase2;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Static helpers for survey JSON, result pages and survey kinds; dialogs, network state, files,
 * dates, the server client and the start-up navigation.
 */
public class AppUtils {

    /**
     * Eight colours; getChartColor wraps around past the last one.
     */
    private static final int[] chartColors = {
            Color.rgb(66, 133, 244), Color.rgb(219, 68, 55), Color.rgb(244, 180, 0),
            Color.rgb(15, 157, 88), Color.rgb(171, 71, 188), Color.rgb(0, 172, 193),
            Color.rgb(255, 112, 67), Color.rgb(158, 157, 36)};

    /**
     * The parsed JSON object, or null for null or malformed text.
     */
    public static LinkedTreeMap parseJson(String json) {
        // Gson throws on malformed text or a non-object value, and the catch turns that into null.
        // Untyped JSON numbers come back as Doubles, which is why callers read them through
        // Number.
        try {
            return (LinkedTreeMap) new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Status bit 1 is a friend survey and 0x400 a public one; anything else is a draft.
     */
    public static ResultBundleKey getResultBundleKey(Long status) {
        // status is unboxed, so it must not be null. Bit 1 is checked first: 0x401 has both bits
        // set and gives FRIEND.
        if ((status & 1) != 0) {
            return ResultBundleKey.FRIEND;
        } else if ((status & 0x400) != 0) {
            return ResultBundleKey.PUBLIC;
        }
        return ResultBundleKey.DRAFT;
    }

    /**
     * The qid of a question or answer that has none, from its index.
     */
    public static String qidForIndex(int index) {
        return String.valueOf(index);
    }

    /**
     * The label of a respondent: the reply's location, counted from 1.
     */
    public static String resultTitle(long location) {
        // location 0 gives "#1".
        return String.format("#%d", location + 1);
    }

    /**
     * An ARGB colour for chart entry index, cycling through a fixed palette.
     */
    public static Integer getChartColor(int index) {
        // index must not be negative, because Java's % keeps the sign and -1 would index -1 and
        // throw. Index 9 gives 9 % 8 = 1, the second colour.
        return chartColors[index % chartColors.length];
    }

    public static <T> ArrayList<T> copyList(ArrayList<T> list) {
        // A new list holding the same elements; the elements themselves are shared, so a change
        // inside one map shows in both lists.
        return new ArrayList<T>(list);
    }

    public static ArrayList<Map> normalizeChoices(ArrayList<Map> choices) {
        return copyList(choices);
    }

    /**
     * True when the survey's stored main.json has a personal-info question.
     */
    public static boolean hasPersonalQuestion(SurveyDatabase2 database, String sid) {
        // A missing or malformed main_json parses to null, and the method then returns false.
        LinkedTreeMap survey = parseJson(database.getSurveyValue(sid, "main_json", true));
        if (survey != null && survey.get("questionarray") instanceof List) {
            for (Object question : (List) survey.get("questionarray")) {
                // questiontype arrives as a Gson Double; a question without one is skipped.
                Number type = (Number) ((Map) question).get("questiontype");
                if (type != null && QuestionType.PersonalInfo == QuestionType.getQuestionType(type.intValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One result page per question, and for the personal-info question one page per field of its
     * info_array.
     */
    public static ArrayList<HashMap> buildPages(LinkedTreeMap survey) {
        ArrayList<HashMap> pages = new ArrayList<HashMap>();
        List questions = (List) survey.get("questionarray");
        // A survey without questionarray gives an empty list. Example: a text question followed by
        // a personal-info question with three info_array entries gives four pages, one with
        // question_index 0 and three with 1 that differ only in subpage_info.
        for (int i = 0; questions != null && i < questions.size(); i++) {
            Map question = (Map) questions.get(i);
            if (QuestionType.PersonalInfo == typeOf(question)) {
                addInfoPages(pages, question, i);
            } else {
                pages.add(newPage(question, i));
            }
        }
        return pages;
    }

    /**
     * A copy of the survey's questions, to be turned into pages by prepareQuestions.
     */
    public static ArrayList getQuestions(LinkedTreeMap survey) {
        // survey must hold questionarray, since a null list makes the ArrayList constructor throw
        // NullPointerException.
        return new ArrayList((List) survey.get("questionarray"));
    }

    /**
     * Replaces the questions in the list by the personal-info pages, then the page of the question
     * with this qid; a personal-info question's page gets infoType.
     */
    public static void prepareQuestions(ArrayList list, String qid, PersonalInfoType infoType) {
        // The list is copied before clearing because it is both the input and the output.
        ArrayList questions = new ArrayList(list);
        list.clear();
        // First pass: the info pages of every personal-info question, whatever its qid.
        for (int i = 0; i < questions.size(); i++) {
            Map question = (Map) questions.get(i);
            if (QuestionType.PersonalInfo == typeOf(question)) {
                addInfoPages(list, question, i);
            }
        }
        // Second pass: only the first question whose qid matches is added, after the info pages;
        // with no match the list ends with the info pages alone.
        for (int i = 0; i < questions.size(); i++) {
            Map question = (Map) questions.get(i);
            HashMap page = newPage(question, i);
            // qid comes from newPage, so a question without one matches its index as text, e.g.
            // "2" for the third question.
            if (page.get("qid").equals(qid)) {
                if (QuestionType.PersonalInfo == typeOf(question)) {
                    HashMap info = new HashMap();
                    info.put("personalinfotype", infoType);
                    page.put("subpage_info", info);
                }
                list.add(page);
                return;
            }
        }
    }

    private static QuestionType typeOf(Map question) {
        // A question without questiontype throws NullPointerException here.
        return QuestionType.getQuestionType(((Number) question.get("questiontype")).intValue());
    }

    private static HashMap newPage(Map question, int index) {
        HashMap page = new HashMap();
        page.put("question_index", index);
        page.put("questiontype", typeOf(question));
        // A question at index 3 without its own qid gets "3" from qidForIndex.
        page.put("qid", question.containsKey("qid") ? (String) question.get("qid") : qidForIndex(index));
        return page;
    }

    private static void addInfoPages(ArrayList pages, Map question, int index) {
        List<String> keys = Arrays.asList(new PersonalInfoFields().fieldKeys);
        // questionbody must be present; a missing info_array adds no pages.
        List infoArray = (List) ((Map) question.get("questionbody")).get("info_array");
        for (int j = 0; infoArray != null && j < infoArray.size(); j++) {
            HashMap info = new HashMap();
            // PersonalInfoType constants are offset by one from fieldKeys: the key at position 0
            // maps to values()[1]. An id not in fieldKeys gives indexOf -1, and -1 + 1 = 0 picks
            // the first constant.
            info.put("personalinfotype", PersonalInfoType.values()[keys.indexOf(((Map) infoArray.get(j)).get("id")) + 1]);
            HashMap page = newPage(question, index);
            page.put("subpage_info", info);
            pages.add(page);
        }
    }

    /**
     * Used when the system property asking.server is not set.
     */
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";
    /**
     * Compared in isAppIdInvalid with the decrypted appiddata preference.
     */
    private static final String APP_ID = "YOUR_APP_ID";

    private static String serverUrl() {
        // Read on every call, so a property set later affects only clients and links built
        // afterwards.
        return System.getProperty("asking.server", DEFAULT_SERVER_URL);
    }

    private static SharedPreferences preferences() {
        // Needs App.onCreate to have set App.context, or this throws NullPointerException.
        return App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    public static Retrofit createApiClient() {
        // Retrofit tries converter factories in the order they are added, so
        // NullOnEmptyConverterFactory is asked before Gson.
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
        // No active network gives null and so false; a network that exists but is not connected
        // also gives false.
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
        // Only the parent folder is created; the survey's own folder is left to the caller.
        // Example: own survey "s1" gives the designed folder plus "/s1".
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
            // Both streams are closed even when reading or writing throws.
            input.close();
            output.close();
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %02x prints its unsigned value, so byte -1 becomes "ff"; each
            // byte gives two lowercase digits, 32 for an MD5 digest.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The text is hashed as UTF-8, so the same text gives the same digest on every device.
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
                    // Reads in 8 KB blocks, so a large file is never held in memory at once.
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
        // An offset in the text is honoured, so the Date is the same instant the text names.
        return new DateTime(text).toDate();
    }

    public static String formatDate(Date date) {
        // Uses the device locale and time zone, so the text differs between devices.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }

    public static String formatTimestamp(long time) {
        // Always UTC, e.g. 0 gives 1970-01-01T00:00:00.000Z.
        return new DateTime(time, DateTimeZone.UTC).toString();
    }

    /**
     * 1 puts the family name first, as names are written in Chinese, Japanese and Korean.
     */
    public static int getNameDisplayOrder(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Only the language code is compared, so "zh" gives 1 for every region; any other language
        // gives 0.
        return language.equals("zh") || language.equals("ja") || language.equals("ko") ? 1 : 0;
    }

    public static int getContactSortOrder(Context context) {
        return getNameDisplayOrder(context);
    }

    /**
     * The name order of a share-folder member row (fragment/ShareFolderFragment2).
     */
    public static int getPrimaryColorId(Context context) {
        // Delegates to getNameDisplayOrder, so it is 1 for zh, ja and ko and 0 otherwise.
        return getNameDisplayOrder(context);
    }

    /**
     * The name order a share-folder member's contact is looked up in (fragment/ShareFolderFragment2).
     */
    public static int getAccentColorId(Context context) {
        // Same value as getNameDisplayOrder, reached through getContactSortOrder.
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
        // Example: "(0)20 1234" has no "+", so its digits 0201234 lose their leading zero to give
        // 201234, and the stored CountryCode goes in front; "+44 20" gives 4420 as it is. With no
        // CountryCode stored, the prefix is empty.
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
        // A missing preference counts as invalid; otherwise the id is invalid unless the decrypted
        // text equals APP_ID.
        return appiddata == null || !APP_ID.equals(AesCipher.decrypt(appiddata));
    }

    public static boolean isLoggedIn() {
        // Needs both a valid app id and a stored access token; clearSessionTokens removes the
        // token, which makes this false.
        return !isAppIdInvalid() && preferences().getString("accesstokendata", null) != null;
    }

    public static void savePersonInfo(Map<String, Object> person, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : person.entrySet()) {
            // Null values are skipped, so any earlier value stored under that key stays. Every
            // value is stored as text, e.g. the Double 2.0 as "2.0".
            if (entry.getValue() != null) {
                editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // commit writes synchronously, so the values are stored when this returns.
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
        // A stored displayname means the profile was filled in; navigateIfLoggedIn still does
        // nothing when the login check fails.
        if (preferences().getString("displayname", null) != null) {
            navigateIfLoggedIn(fragment.getActivity(), fragment);
            return;
        }
        AccInfoFragment accInfoFragment = AccInfoFragment.newInstance(null);
        // Set on the instance before the transaction, so the fragment is already in registration
        // mode when it is added.
        accInfoFragment.registrationMode = true;
        // Placed on the back stack, so Back returns to the calling fragment.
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
        // Finishing the current screen means Back from the tabs does not return to it.
        activity.finish();
    }

    /**
     * Signs out: the tokens are dropped and the app starts over at registration.
     */
    public static void clearSessionTokens(Context context, Fragment fragment) {
        // Only the tokens are removed; appiddata stays, and isLoggedIn turns false because
        // accesstokendata is gone.
        preferences().edit().remove("accesstokendata").remove("refreshtokendata").commit();
        // The restart happens only when the tabs are the current activity; anywhere else only the
        // stored tokens change.
        if (App.currentActivity instanceof MyTabsActivity) {
            ((MyTabsActivity) App.currentActivity).restartToBlankFirst();
        }
    }

    /**
     * The page where a survey is answered.
     */
    public static String buildShareUrl(Context context, String surveyId) {
        // The survey id is appended after "survey/" on the server URL, which keeps its trailing
        // slash when the default is used.
        return serverUrl() + "survey/" + surveyId;
    }

    /**
     * The query parameters of a URL, plus isAskingSurveyURL (1 or 0): whether it is a survey page.
     */
    public static Map buildUrlParams(String url) {
        Map<String, Object> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: have no query to read, so they get only the flag.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                // A name repeated in the query keeps only its first value.
                params.put(name, uri.getQueryParameter(name));
            }
        }
        // The flag is a Long, 1 or 0, set by the same server URL plus "survey/" prefix that
        // buildShareUrl produces.
        params.put("isAskingSurveyURL", url.startsWith(serverUrl() + "survey/") ? 1L : 0L);
        return params;
    }
}
