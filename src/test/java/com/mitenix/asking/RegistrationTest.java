/*
 * Drives the app's registration and session flow end to end under Robolectric, against the test
 * server inherited from AppTest. Every test reads that server's call log (server.calls) to check
 * which tasks each step sent. The static helpers walk the launcher through the phone page, the SMS
 * page and the profile page, each waiting with idleUntil for a view that only the next page has,
 * so they must be used in that order. The "jobs" tests cover sign-in, profile editing and token
 * refresh. The "rules" tests cover the SMS resend interval, choosing the country from saved
 * preferences or the locale, and the stored token encoding, all checked through prefs().
 */
package com.mitenix.asking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.Registration.AccInfoFragment;
import com.mitenix.asking.Registration.CountrySelectFragment;
import com.mitenix.asking.Registration.RegistrationApi;
import com.mitenix.asking.Registration.RegistrationFragment;
import com.mitenix.asking.network.AesCipher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RegistrationTest extends AppTest {

    /** The launcher, its register button tapped: the phone page. */
    static BlankFirstActivity phonePage() {
        // setup() takes the launcher through create, start and resume, so its views exist before
        // the click.
        BlankFirstActivity first = Robolectric.buildActivity(BlankFirstActivity.class).setup().get();
        first.findViewById(R.id.button2).performClick();
        // button3 (verify) only exists once the phone page is attached, which makes it the signal
        // that the page is ready.
        idleUntil(() -> first.findViewById(R.id.button3) != null);
        return first;
    }

    /** Types the number, taps verify and waits for the SMS page. */
    static void submitPhone(Activity first, String phone) {
        ((EditText) first.findViewById(R.id.editText)).setText(phone);
        first.findViewById(R.id.button3).performClick();
        // Waiting for button4 rather than for the server call means a caller can fill editText2 on
        // the SMS page as soon as this returns.
        idleUntil(() -> first.findViewById(R.id.button4) != null);
    }

    /** A new user (no display name on the server) through the SMS page with the code the server sent. */
    static BlankFirstActivity verified(String phone) {
        BlankFirstActivity first = phonePage();
        // The code typed next is read back from the server under the number saved in "mphone",
        // which already carries the country prefix, so it is the code the server actually sent.
        submitPhone(first, phone);
        ((EditText) first.findViewById(R.id.editText2)).setText(server.smsCode(prefs().getString("mphone", null)));
        first.findViewById(R.id.button).performClick();
        // Both conditions must hold, so that a caller can use the profile's views, such as
        // button6, as soon as this returns.
        idleUntil(() -> first.getSupportFragmentManager().findFragmentByTag("MyAccInfoFragment") != null
                && first.findViewById(R.id.button6) != null);
        return first;
    }

    /** The next activity the app started by class (permission requests and choosers skipped), waiting for it. */
    static Intent started(Class<?> type) {
        // A one-element array, because the lambda may only capture effectively final locals.
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            // Drains every started intent on each pass and keeps the last one naming the class.
            // Intents for other classes, or with no component, are consumed and dropped, so later
            // calls never see them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    static void click(ListView list, int position) {
        // getView builds a fresh row only to have a view argument. performItemClick then calls the
        // list's item-click listener with the position and the adapter's id, as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet; otherwise the text of the dialog's
        // standard message view.
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    static int calls(String task) {
        // Holds the list's monitor while iterating, because server threads add to the log.
        synchronized (server.calls) {
            int n = 0;
            for (String c : server.calls) if (c.equals(task)) n++;
            return n;
        }
    }

    /** The tasks the server got since the mark, from one copy of its log (the server's threads add to it). */
    static List<String> callsSince(int from) {
        List<String> all = List.copyOf(server.calls);
        // from is a size taken earlier. For example, a mark of 5 with 8 calls logged now gives the
        // last 3 tasks.
        return all.subList(from, all.size());
    }

    /** Types a name into the profile's name dialog (row 0) and confirms it. */
    static void enterName(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.listView3);
        click(list, 0);
        // Relies on the row-0 click having shown the name dialog at once, since no idle runs
        // between the click and this lookup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText3)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive button run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper until no request has reached the server for 30 steps; returns the number of calls so far. */
    static int settled() {
        // last[0] is the previous count, starting at -1 so that the first pass never matches.
        // last[1] counts consecutive unchanged passes. With the count held at 4, the first pass
        // records 4, and the 30 passes after it end the wait.
        int[] last = {-1, 0};
        idleUntil(() -> {
            int now = server.calls.size();
            last[1] = now == last[0] ? last[1] + 1 : 0;
            last[0] = now;
            return last[1] >= 30;
        });
        // Read again after idling and returned, so a test can use it directly as the mark for
        // callsSince.
        return server.calls.size();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void launchWithAnOutdatedAppIdGoesToRegistration() {
        signIn("7300101", "Bea");
        // Replaces the stored app id with a different encrypted value, so the launch finds a
        // mismatch.
        prefs().edit().putString("appiddata", AesCipher.encrypt("AN_OLDER_APP_ID")).commit();

        BlankFirstActivity first = Robolectric.buildActivity(BlankFirstActivity.class).setup().get();
        idleUntil(() -> first.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);

        // Waiting until requests stop makes the checks see the fragment the launch ends on, not
        // one it passes through.
        settled();
        assertFalse(first.isFinishing());
        assertTrue(first.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegistrationFragment);
        assertEquals(first.getString(R.string.you_have_upgraded_to_new_device), dialogMessage());
    }

    @Test
    public void registerPicksACountryAndRequestsTheCode() {
        BlankFirstActivity first = phonePage();
        ListView countryRow = first.findViewById(R.id.listView2);
        // With no saved suffix and the default test locale, the single row shows the United
        // States.
        assertEquals("United States +1", countryRow.getAdapter().getItem(0));

        click(countryRow, 0);
        idleUntil(() -> first.getSupportFragmentManager().findFragmentByTag("SelectCountryFragment") != null);
        CountrySelectFragment select = (CountrySelectFragment) first.getSupportFragmentManager().findFragmentByTag("SelectCountryFragment");
        ListView list = select.getListView();
        TextView popular = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        // Row 0 of the picker is a heading, not a country.
        assertEquals(first.getString(R.string.major), popular.getText().toString());
        int japan = -1, firstOfA = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Heading rows have no item, so they are skipped before the map cast.
            if (item == null) continue;
            String name = (String) ((Map) item).get("CountryName");
            if (japan < 0 && name.startsWith("Japan")) japan = i;
            if (firstOfA < 0 && name.equals("Afghanistan")) firstOfA = i;
        }
        // Japan first appears among the popular countries above the alphabetical list, so its
        // first index comes before Afghanistan's.
        assertTrue(japan < firstOfA);
        click(list, japan);
        idleUntil(() -> first.findViewById(R.id.listView2) != null);
        // Choosing a country saves both its suffix and its dialling code, and the phone page shows
        // the choice in its row.
        assertEquals("_JP", prefs().getString("ISO_ALPHA_2_Code_suffix", null));
        assertEquals("81", prefs().getString("CountryCode", null));
        ListView back = first.findViewById(R.id.listView2);
        assertEquals("Japan(日本) +81", back.getAdapter().getItem(0));

        submitPhone(first, "90 7303 0200");
        // The typed number is stored as digits behind the chosen code: "90 7303 0200" with 81
        // becomes "819073030200".
        assertEquals("819073030200", prefs().getString("mphone", null));
        assertNotNull(server.smsCode("819073030200"));
        assertNotNull(first.findViewById(R.id.button4));

        // A number the server refuses (420): its message, then the SMS page goes again.
        first.onBackPressed();
        // Back returns to the phone page. The SMS page's button4 disappearing marks that.
        idleUntil(() -> first.findViewById(R.id.button4) == null);
        ((EditText) first.findViewById(R.id.editText)).setText("12");
        first.findViewById(R.id.button3).performClick();
        assertTrue(idleUntil(() -> first.getString(R.string.wrong_country_code_or_phone_number).equals(dialogMessage())));
        // Advancing the clock two seconds shows that the refusal does not bring up the SMS page
        // late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(first.findViewById(R.id.button4));
    }

    @Test
    public void verifyRefusesAWrongCodeThenSignsInWithTheRightOne() {
        BlankFirstActivity first = phonePage();
        submitPhone(first, "7300300");
        // With the default code 1, "7300300" is stored and sent as "17300300".
        String code = server.smsCode("17300300");
        ((EditText) first.findViewById(R.id.editText2)).setText(code.equals("000000") ? "111111" : "000000");
        int from = server.calls.size();
        first.findViewById(R.id.button).performClick();
        idleUntil(() -> calls("smsreg") > 0);
        settled();
        // A refused code costs exactly one smsreg call; no token is requested.
        assertEquals(List.of("smsreg"), callsSince(from));
        // The server's refusal text is shown as it arrives, and no token is stored.
        assertEquals("Forbidden", dialogMessage());
        assertNull(prefs().getString("refreshtokendata", null));
        assertNull(prefs().getString("accesstokendata", null));

        ((EditText) first.findViewById(R.id.editText2)).setText(code);
        from = server.calls.size();
        first.findViewById(R.id.button).performClick();
        idleUntil(() -> first.getSupportFragmentManager().findFragmentByTag("MyAccInfoFragment") != null);
        // A right code gets the tokens, then the account info. The new user has no name, so the
        // profile page opens in registration mode.
        assertEquals(List.of("smsreg", "getaccesstoken", "getaccinfo"), callsSince(from));
        String refresh = prefs().getString("refreshtokendata", null), access = prefs().getString("accesstokendata", null);
        assertNotNull(AesCipher.decrypt(refresh));
        assertNotNull(AesCipher.decrypt(access));
        // The stored value differs from its decryption, so the token is kept only in encrypted
        // form.
        assertNotEquals(AesCipher.decrypt(access), access);
        assertTrue(server.user("17300300").registered);
        assertTrue(((AccInfoFragment) first.getSupportFragmentManager().findFragmentByTag("MyAccInfoFragment")).registrationMode);
    }

    @Test
    public void profileInRegistrationTakesANameAndAPhoto() throws Exception {
        BlankFirstActivity first = verified("7300400");
        enterName(first, "Dora");

        first.findViewById(R.id.button5).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 1 of the photo chooser starts an activity for result, which is captured
        // next.
        chooser.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(first).getNextStartedActivityForResult().intent;
        // Writes a real 640x480 JPEG to the cache and returns its file URI as the pick result, so
        // the app decodes an actual image.
        File jpeg = new File(first.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(first).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

        int from = server.calls.size();
        first.findViewById(R.id.button6).performClick();
        assertNotNull(started(MyTabsActivity.class));
        // Finishing sends the name and then the photo, then reads both back before the tabs open.
        assertEquals(List.of("updateaccinfo", "updateaccfile", "getaccinfo", "getaccfile"), callsSince(from));
        assertEquals("Dora", server.user("17300400").displayname);
        assertNotNull(server.user("17300400").photo);
        assertEquals("Dora", prefs().getString("displayname", null));
        // The photo tag the server assigned is kept locally.
        assertEquals(server.user("17300400").photoTag, prefs().getString("phototag", null));

        // The same account on a new device: the sign-in brings the photo back (getaccfile) before the tabs open.
        prefs().edit().clear().commit();
        BlankFirstActivity again = phonePage();
        submitPhone(again, "7300400");
        ((EditText) again.findViewById(R.id.editText2)).setText(server.smsCode("17300400"));
        from = server.calls.size();
        again.findViewById(R.id.button).performClick();
        assertNotNull(started(MyTabsActivity.class));
        // The account already has a name, so sign-in goes straight to the tabs with no profile
        // page, and getaccfile fetches the saved photo.
        assertEquals(List.of("smsreg", "getaccesstoken", "getaccinfo", "getaccfile"), callsSince(from));
        File photo = new File(StoragePaths.getContactPhotoDir(again), prefs().getString("mycontactphotosavepath", ""));
        // The downloaded file, named by "mycontactphotosavepath" in the contact photo directory,
        // must match the server's bytes exactly.
        assertArrayEquals(server.user("17300400").photo, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void profileFromTheAccountTabSavesAndGoesBack() {
        MyTabsActivity tabs = signIn("7300500", "Eve");
        TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
        // Tab 2 holds the account list.
        tabLayout.getTabAt(2).select();
        idleUntil(() -> tabs.findViewById(R.id.listview_account_info) != null);
        // Marking after settling keeps the tab's own loading requests out of the comparison.
        int from = settled();
        click(tabs.findViewById(R.id.listview_account_info), 0);
        idleUntil(() -> tabs.findViewById(R.id.listView3) != null);
        settled();
        // Opening the profile from the account tab sends only getaccinfo.
        assertEquals(List.of("getaccinfo"), callsSince(from));
        Fragment profile = tabs.currentFragmentManager().findFragmentById(R.id.container_fragment_account);
        assertTrue(profile instanceof AccInfoFragment);

        enterName(tabs, "Eve Two");
        from = server.calls.size();
        // Calls the fragment's menu handler directly with the done item's id.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.acc_info_done));
        // The profile fragment leaving its container is how going back shows.
        idleUntil(() -> tabs.currentFragmentManager().findFragmentById(R.id.container_fragment_account) == null);
        // Saving from the tab also notifies the server, which sets infoUpdated.
        assertEquals(List.of("updateaccinfo", "notifyaccinfoupdated"), callsSince(from));
        assertEquals("Eve Two", server.user("17300500").displayname);
        assertTrue(server.user("17300500").infoUpdated > 0);
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheRequestSentAgain() {
        MyTabsActivity tabs = signIn("7300600", "Finn");
        String before = prefs().getString("accesstokendata", null);
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idleUntil(() -> tabs.findViewById(R.id.listview_account_info) != null);
        int from = settled();
        // Only the access token is expired here, so the refresh token still works.
        server.expireAccessTokens("17300600");

        click(tabs.findViewById(R.id.listview_account_info), 0);
        // Waits for three calls: the refused getaccinfo, the refresh, and the retried getaccinfo.
        idleUntil(() -> calls("getaccinfo") > 0 && callsSince(from).size() == 3);
        assertEquals(List.of("getaccinfo", "getaccesstoken", "getaccinfo"), callsSince(from));
        // The refreshed access token replaces the stored one.
        assertNotEquals(before, prefs().getString("accesstokendata", null));
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void aRefusedRefreshTokenEndsTheSession() {
        MyTabsActivity tabs = signIn("7300700", "Gus");
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idleUntil(() -> tabs.findViewById(R.id.listview_account_info) != null);
        int from = settled();
        server.expireAccessTokens("17300700");
        // With both tokens refused, the refresh fails too.
        server.expireRefreshTokens("17300700");

        click(tabs.findViewById(R.id.listview_account_info), 0);
        Intent next = started(BlankFirstActivity.class);
        // There is no retry after the refresh fails. The tabs finish, the access token is removed
        // and the launcher is started.
        assertEquals(List.of("getaccinfo", "getaccesstoken"), callsSince(from));
        assertTrue(tabs.isFinishing());
        assertNull(prefs().getString("accesstokendata", null));
        // Building the launcher from the captured intent shows that it opens on the registration
        // page.
        BlankFirstActivity first = Robolectric.buildActivity(BlankFirstActivity.class, next).setup().get();
        idleUntil(() -> first.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        assertTrue(first.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegistrationFragment);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void theSameNumberIsNotSentAgainWithin300Seconds() {
        BlankFirstActivity first = phonePage();
        submitPhone(first, "7300800");
        int sent = calls("requestsmscode");
        // "WJSMSCODEDATETIME" holds the time of the last code request in epoch milliseconds.
        long at = prefs().getLong("WJSMSCODEDATETIME", 0);
        assertTrue(at > 0);

        // 299 s later: refused with the wait message, nothing sent.
        prefs().edit().putLong("WJSMSCODEDATETIME", System.currentTimeMillis() - 299_000).commit();
        first.findViewById(R.id.button4).performClick();
        idleUntil(() -> first.getString(R.string.please_wait_at_least_five_minutes).equals(dialogMessage()));
        settled();
        assertEquals(sent, calls("requestsmscode"));

        // 300 s later: the resend goes out.
        prefs().edit().putLong("WJSMSCODEDATETIME", System.currentTimeMillis() - 300_000).commit();
        first.findViewById(R.id.button4).performClick();
        idleUntil(() -> calls("requestsmscode") == sent + 1);
        assertEquals(sent + 1, calls("requestsmscode"));

        // Another number goes out at once.
        assertTrue(RegistrationApi.requestSmsCode("17300801", false, null, first, null));
        idleUntil(() -> server.smsCode("17300801") != null);
        assertNotNull(server.smsCode("17300801"));
    }

    @Test
    public void theCountryComesFromTheSavedSuffix() {
        // The suffix is saved before the page opens, so it decides the country and its code
        // without any choice being made.
        prefs().edit().putString("ISO_ALPHA_2_Code_suffix", "_GB").commit();
        BlankFirstActivity first = phonePage();
        assertEquals("United Kingdom +44", ((ListView) first.findViewById(R.id.listView2)).getAdapter().getItem(0));
        assertEquals("44", prefs().getString("CountryCode", null));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void withoutASavedSuffixTheCountryComesFromTheLocale() {
        BlankFirstActivity first = phonePage();
        assertEquals("Canada +1", ((ListView) first.findViewById(R.id.listView2)).getAdapter().getItem(0));
        assertEquals("_CA", prefs().getString("ISO_ALPHA_2_Code_suffix", null));
        assertEquals("1", prefs().getString("CountryCode", null));
    }

    @Test
    public void storedTokensAreAesEcbWithAZeroKeyInBase64() throws Exception {
        // Builds an independent JDK cipher with the same transformation and a key made here, to
        // check AesCipher.encrypt's output.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        String token = "0f1e2d3c4b5a69788796a5b4c3d2e1f0-token";
        String stored = AesCipher.encrypt(token);
        // The stored form must equal the Base64 of that cipher's output for the UTF-8 bytes, and
        // decrypt must give the token back.
        assertEquals(Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes("UTF-8"))), stored);
        assertEquals(token, AesCipher.decrypt(stored));
        // Input that is not a stored value decrypts to null rather than throwing.
        assertNull(AesCipher.decrypt("not a token"));
    }
}
