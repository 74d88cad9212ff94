/*
 * Drives the friends list end to end. A content provider stands in for the device address book,
 * the app imports it at sign-in, and the tests check the resulting rows, photos, server calls and
 * store values. Other users are registered on the same device and then signed out by clearing the
 * preference file, so one JVM acts as several phones. The static helpers open the Account tab's
 * friends list, tap rows by their text, trigger a refresh and read rows as name and phone.
 * ContactsRulesTest reuses several of them.
 */
package com.mitenix.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.Registration.AccInfoFragment;
import com.mitenix.asking.database.ContactStore;
import com.mitenix.asking.database.PhoneDataHelper;
import com.mitenix.asking.fragment.AddContactFragment;
import com.mitenix.asking.fragment.ContactBrowserFragment;
import com.mitenix.asking.fragment.FriendManagementFragment;
import com.mitenix.asking.fragment.FriendTypeFragment;
import com.mitenix.asking.fragment.SurveyListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ContactsTest extends AppTest {

    /** The device's address book in a test: the rows the test gives, served for the authority com.android.contacts. */
    public static class AddressBook extends ContentProvider {
        final List<Object[]> people = new ArrayList<>(); // {id, first, last, photo bytes or null, String[][] {type, number}}

        /**
         * The arguments after the photo come in type and number pairs, and an odd last argument is
         * dropped by the halving. Ids run from 1 in the order people are added.
         */
        public AddressBook add(String first, String last, byte[] photo, String... typeAndNumber) {
            String[][] phones = new String[typeAndNumber.length / 2][];
            for (int i = 0; i < phones.length; i++) phones[i] = new String[]{typeAndNumber[2 * i], typeAndNumber[2 * i + 1]};
            people.add(new Object[]{(long) people.size() + 1, first, last, photo, phones});
            return this;
        }

        Object[] person(String id) {
            // Compared as text because queries carry the id as a string.
            for (Object[] p : people) if (String.valueOf(p[0]).equals(id)) return p;
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Routes by URI shape. The import asks for the contact list, then for each contact's
            // photo, phones, name and photo rows.
            List<String> path = uri.getPathSegments();
            // contacts with no id: one row per person, with the display name and whether the
            // person has any phone.
            if (path.get(0).equals("contacts") && path.size() == 1) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                for (Object[] p : people) c.addRow(new Object[]{String.valueOf(p[0]), p[1] + " " + p[2], ((String[][]) p[4]).length > 0 ? "1" : "0"});
                return c;
            }
            // The photo blob goes in data15, with no row when the person has none.
            if (path.get(0).equals("contacts")) { // contacts/<id>/photo
                MatrixCursor c = new MatrixCursor(new String[]{"data15"});
                Object[] p = person(path.get(1));
                if (p != null && p[3] != null) c.addRow(new Object[]{p[3]});
                return c;
            }
            // The remaining queries select one person by the id in the first selection argument.
            Object[] p = person(args[0]);
            // Phone rows: data1 holds the number and data2 its type as an int, the columns of
            // ContactsContract's Phone kind.
            if (path.size() > 1) { // data/phones
                MatrixCursor c = new MatrixCursor(new String[]{"contact_id", "data1", "data2"});
                for (String[] phone : (String[][]) p[4]) c.addRow(new Object[]{p[0], phone[1], Integer.parseInt(phone[0])});
                return c;
            }
            // The name kind's MIME type ends in /name. data2 holds the given name, data5 the
            // middle name and data3 the family name.
            if (selection.contains("/name")) {
                MatrixCursor c = new MatrixCursor(new String[]{"data2", "data5", "data3"});
                c.addRow(new Object[]{p[1], null, p[2]});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"data15"}); // the photo row
            if (p[3] != null) c.addRow(new Object[]{p[3]});
            return c;
        }

        /**
         * Nothing to set up: the rows live in the people list.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Each test starts as a new install: the contact store's path is fixed once per JVM (a static), so empty it. */
    @Before
    public void freshContactStore() {
        // Superclass @Before methods run first, so PhoneDataHelper.dbPath already points at this
        // test's folder.
        freshContacts();
    }

    static void freshContacts() {
        // Deletes the database file and its side files before a new store opens it.
        SQLiteDatabase.deleteDatabase(new File(PhoneDataHelper.dbPath));
        // The app reaches the store through this static, so replacing it makes the app use the
        // empty store.
        App.contactStore = new ContactStore(RuntimeEnvironment.getApplication());
    }

    static AddressBook addressBook() {
        // Each call registers a new, empty provider under the contacts authority, so rows from
        // earlier tests are gone.
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /**
     * Registers another user through the app, who sets a profile photo (a gallery pick) from Account, My profile; then
     * signs the device out. Returns the user's stored phone.
     */
    static String registerWithPhoto(String phone, String name) {
        return setPhoto(signIn(phone, name), name);
    }

    /** From Account, My profile (once it shows the user's name): picks a photo from the gallery and saves; then signs the device out. */
    static String setPhoto(MyTabsActivity tabs, String name) {
        clickRow(accountMenu(tabs), tabs.getString(R.string.my_profile));
        assertTrue(idleUntil(() -> top(tabs) instanceof AccInfoFragment && texts(top(tabs).getView()).contains(name)));
        Fragment profile = top(tabs);
        // button5 opens the chooser of photo sources.
        profile.getView().findViewById(R.id.button5).performClick();
        // Choosing an existing photo starts a pick activity for a result.
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), tabs.getString(R.string.existing_photo));
        ShadowActivity.IntentForResult pick = shadowOf(tabs).getNextStartedActivityForResult();
        // Returns the red JPEG as the pick's result, as a gallery would.
        shadowOf(tabs).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        // Counts calls from here on; the save has finished once the server has been sent
        // notifyaccinfoupdated.
        int mark = server.calls.size();
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.acc_info_done));
        assertTrue(idleUntil(() -> RegistrationTest.callsSince(mark).contains("notifyaccinfoupdated")));
        String mphone = prefs().getString("mphone", null);
        // Clearing the preferences signs the device out, so the next signIn registers another
        // phone.
        prefs().edit().clear().commit();
        return mphone;
    }

    static File jpeg() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        // A 200 × 200 solid red image. The app's photo of it is later seen at 136 × 136.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 200, 200);
        try {
            // Rewritten on every call, over the file from any earlier call.
            ImageIO.write(image, "jpg", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in with the address book readable and waits until the first run's import has ended. */
    static MyTabsActivity signInWithContacts(String phone, String name) {
        // Without this permission the app cannot read the address book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        boolean[] imported = new boolean[1];
        // Registered before sign-in so the broadcast from the first import is not missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                imported[0] = true;
            }
        }, new IntentFilter("NOTIFY_FIRST_REFRESH_CHECK"));
        MyTabsActivity tabs = signIn(phone, name);
        assertTrue(idleUntil(() -> imported[0]));
        return tabs;
    }

    static Fragment top(MyTabsActivity tabs) {
        // Unlike AccountTest.top, there is no fallback to the tab's root: this returns null while
        // the container holds no screen.
        return tabs.currentFragmentManager().findFragmentById(tabs.currentContainerId());
    }

    static ListView accountMenu(MyTabsActivity tabs) {
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // One idle lets the Account tab, index 2, create its list.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.findViewById(R.id.listview_account_info);
    }

    /** Account tab, Invite friends: the friends list. */
    static ContactBrowserFragment openFriends(MyTabsActivity tabs) {
        clickRow(accountMenu(tabs), tabs.getString(R.string.invite_friends));
        assertTrue(idleUntil(() -> top(tabs) instanceof ContactBrowserFragment));
        return (ContactBrowserFragment) top(tabs);
    }

    static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.listView);
    }

    /** Taps the list's row that shows this text. */
    static void clickRow(ListView list, String text) {
        int i = position(list, text);
        assertTrue(text, i >= 0);
        // Clicks a fresh view from the adapter, so the row does not need to be on screen.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Takes every TextView, hidden and empty ones included, in tree order.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The friends list's rows, each "name phone". */
    static List<String> rows(Fragment friends) {
        ListView list = list(friends);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only rows with a second text line are friends; the other rows lack it.
            if (row.findViewById(android.R.id.text2) != null) out.add(text(row, android.R.id.text1) + " " + text(row, android.R.id.text2));
        }
        return out;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The friends list's row of this phone ("+..."), or null. */
    static View row(Fragment friends, String phone) {
        ListView list = list(friends);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matches the whole phone text as shown, plus sign included.
            if (row.findViewById(android.R.id.text2) != null && text(row, android.R.id.text2).equals(phone)) return row;
        }
        return null;
    }

    static String photo(View row) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getBitmap();
        // Robolectric's description of a bitmap names its source and size; tests match substrings
        // of it, such as 136 x 136.
        return shadowOf(bitmap).getDescription();
    }

    static String dialogMessage() {
        // The message view of the latest dialog; this throws when the dialog has none.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void importStoresTheAddressBookAndShowsRegisteredFriends() {
        // Registers another user with a photo first, so the address book can name a registered
        // contact who has a stored photo.
        String bob = registerWithPhoto("5559101", "Bob");
        // The first contact has the registered user's number. The second has a mobile and a home
        // number.
        addressBook().add("Robert", "Smith", null, "2", "+" + bob)
                .add("Carol", "Jones", null, "2", "555-9102", "1", "555-9103");
        int mark = server.calls.size();
        MyTabsActivity tabs = signInWithContacts("5559100", "Ann");
        // Three list calls, one status check for the numbers, then one file call for the
        // registered contact's photo.
        assertEquals(List.of("getcontactlist", "getcontactlist", "getcontactlist", "checkcontactstatus", "getcontactfile"), contactCalls(mark));
        ContactBrowserFragment friends = openFriends(tabs);
        // The registered contact shows the server's display name, not the address book name. Only
        // the second contact's mobile is kept.
        assertEquals(List.of("Bob +" + bob, "Carol Jones +15559102"), rows(friends));
        // The stored tag equals the server's tag, so the stored photo is current.
        assertEquals(server.user(bob).photoTag, App.contactStore.getContactValue(bob, "phototag"));
        assertTrue(photo(row(friends, "+" + bob)).contains("136 x 136"));

        mark = server.calls.size();
        refresh(friends); // from the friends list: checked again, the unchanged photo is not due
        // The same list and status calls but no file call, because the tag has not changed.
        assertEquals(List.of("getcontactlist", "getcontactlist", "getcontactlist", "checkcontactstatus"), contactCalls(mark));
    }

    /** The contact tasks the server got since the mark. */
    static List<String> contactCalls(int mark) {
        List<String> out = new ArrayList<>();
        // Matches on the substring contact, so list, status and file tasks all count.
        for (String call : RegistrationTest.callsSince(mark)) if (call.contains("contact")) out.add(call);
        return out;
    }

    /** Pulls the friends list down and waits until the import it starts has ended. */
    static void refresh(ContactBrowserFragment friends) {
        boolean[] done = new boolean[1];
        // Registered before the refresh starts, so the update broadcast cannot be missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER"));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(friends.getView().findViewById(R.id.swipe_refresh), "mListener")).onRefresh();
        // The layout's listener is private; calling it does what a pull-down gesture does. The
        // wait then lasts until the adapter-update broadcast arrives.
        assertTrue(idleUntil(() -> done[0]));
    }

    @Test
    public void aContactsRegistrationAndNewPhotoReachTheFriendsListThroughTheInbox() {
        addressBook().add("Beatrice", "Brown", null, "2", "555-9901");
        signInWithContacts("5559900", "Ann");
        // Saves the signed-in preferences so the device can be signed in as this user again later.
        Map<String, ?> ann = new HashMap<>(prefs().getAll());
        prefs().edit().clear().commit();
        String bea = registerWithPhoto("5559901", "Bea"); // on B's own phone, as far as the server can tell

        // Signed in again as the first user, the app loads the contact's registration and photo.
        ContactBrowserFragment friends = openFriends(nextStart(ann));
        assertTrue(idleUntil(() -> server.user(bea).photoTag.equals(App.contactStore.getContactValue(bea, "phototag"))));
        // The contact is flagged as newly registered.
        assertEquals("1", App.contactStore.getContactValue(bea, "NEW_REGISTERED"));
        assertEquals(List.of("Bea +" + bea), rows(friends));
        assertEquals(View.GONE, row(friends, "+" + bea).findViewById(R.id.button1).getVisibility()); // no invite: registered
        // The photo shown is the server's photo, 136 pixels wide.
        assertEquals(136, ((BitmapDrawable) ((ImageView) row(friends, "+" + bea).findViewById(android.R.id.icon)).getDrawable()).getBitmap().getWidth());

        // The tag of the first photo, kept to see it change.
        String first = server.user(bea).photoTag;
        prefs().edit().clear().commit();
        // Signs in again as the second user, who sets a new photo.
        setPhoto(signIn("5559901", "Bea"), "Bea"); // a new photo: a new version on the server
        assertNotEquals(first, server.user(bea).photoTag);
        openFriends(nextStart(ann));
        // After the next start, the first user's store picks up the new tag.
        assertTrue(idleUntil(() -> server.user(bea).photoTag.equals(App.contactStore.getContactValue(bea, "phototag"))));
    }

    /** The device, signed in with these preferences again, starts from the launcher. */
    static MyTabsActivity nextStart(Map<String, ?> saved) {
        SharedPreferences.Editor edit = prefs().edit().clear();
        for (Map.Entry<String, ?> e : saved.entrySet()) {
            // Restores each value by its type. Types not handled here, such as string sets or
            // floats, are not put back.
            if (e.getValue() instanceof String) edit.putString(e.getKey(), (String) e.getValue());
            else if (e.getValue() instanceof Long) edit.putLong(e.getKey(), (Long) e.getValue());
            else if (e.getValue() instanceof Integer) edit.putInt(e.getKey(), (Integer) e.getValue());
            else if (e.getValue() instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) e.getValue());
        }
        edit.commit();
        BlankFirstActivity first = Robolectric.buildActivity(BlankFirstActivity.class).setup().get();
        // With sign-in preferences present, the launcher starts the tabs, which are built from the
        // intent it started.
        return Robolectric.buildActivity(MyTabsActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
    }

    @Test
    public void friendsListShowsNamesPhonesPhotosAndMeAndRefreshReimports() {
        // The first entry is the signed-in phone itself. The second carries an address book photo.
        AddressBook book = addressBook().add("Me", "Self", null, "2", "555-9200")
                .add("Carol", "Jones", bytes(jpeg()), "2", "555-9202");
        MyTabsActivity tabs = signInWithContacts("5559200", "Ann");
        ContactBrowserFragment friends = openFriends(tabs);
        // The user's own number shows the user's name marked as me.
        assertEquals(List.of("Ann (me) +15559200", "Carol Jones +15559202"), rows(friends));
        assertTrue(photo(row(friends, "+15559202")).contains("136 x 136"));
        // The user's own row has no photo and shows the default image, whose description contains
        // nonhead.
        assertTrue(photo(row(friends, "+15559200")).contains("nonhead"));

        // Added to the same provider, so only a refresh can show the new contact.
        book.add("Dave", "Brown", null, "2", "555-9203");
        refresh(friends);
        assertEquals(List.of("Ann (me) +15559200", "Carol Jones +15559202", "Dave Brown +15559203"), rows(friends));
    }

    @Test
    public void inviteChecksTheContactThenOpensAnSmsOrSaysItCannot() {
        addressBook().add("Carol", "Jones", null, "2", "555-9302");
        MyTabsActivity tabs = signInWithContacts("5559300", "Ann");
        ContactBrowserFragment friends = openFriends(tabs);
        int mark = server.calls.size();
        // An unregistered contact shows an invite button.
        assertEquals(tabs.getString(R.string.invite), ((TextView) row(friends, "+15559302").findViewById(R.id.button1)).getText().toString());
        row(friends, "+15559302").findViewById(R.id.button1).performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        // With no SMS app installed yet, the app says it cannot send.
        assertEquals(tabs.getString(R.string.this_device_not_able_to_send_sms), dialogMessage());
        // The contact is checked with the server first, even when no SMS can be sent.
        assertEquals(List.of("checkcontactstatus"), contactCalls(mark));

        // An SMS app that answers the view intent for the SMS type, so the second tap can start
        // it.
        Intent sms = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.packageName = app.activityInfo.applicationInfo.packageName = "com.example.sms";
        app.activityInfo.name = "com.example.sms.Compose";
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(sms, app);
        row(friends, "+15559302").findViewById(R.id.button1).performClick();
        Intent[] sent = new Intent[1];
        assertTrue(idleUntil(() -> (sent[0] = shadowOf(tabs).getNextStartedActivity()) != null));
        // The invite goes to the contact's normalised number and greets the contact by full name.
        assertEquals("+15559302", sent[0].getStringExtra("address"));
        assertTrue(sent[0].getStringExtra("sms_body").startsWith("Dear Carol Jones, please download Asking."));
    }

    @Test
    public void hiddenAndBlockedContactsLeaveTheList() {
        addressBook().add("Carol", "Jones", null, "2", "555-9402").add("Dave", "Brown", null, "2", "555-9403")
                .add("Eve", "White", null, "2", "555-9404");
        MyTabsActivity tabs = signInWithContacts("5559400", "Ann");
        ContactBrowserFragment friends = openFriends(tabs);
        hide(friends, "+15559402", R.id.contact_edit_hide);
        hide(friends, "+15559403", R.id.contact_edit_block);
        assertEquals(List.of("Eve White +15559404"), rows(friends));
        // The server keeps hidden and blocked numbers without the plus sign, each in its own
        // collection.
        assertEquals(List.of("15559402"), new ArrayList<>(server.user("15559400").hide));
        assertEquals(List.of("15559403"), new ArrayList<>(server.user("15559400").block));
    }

    /** Edit, tick the phone's row, Hide or Block; waits until the list ends edit mode without it. */
    static void hide(ContactBrowserFragment friends, String phone, int action) {
        // Edit puts the list into choice mode, where tapping a row ticks it.
        friends.onOptionsItemSelected(new RoboMenuItem(R.id.contact_edit));
        clickRow(list(friends), phone); // ticks the row
        friends.onOptionsItemSelected(new RoboMenuItem(action));
        // Waits for both the row to disappear and edit mode to end, so the next hide starts from
        // the normal list.
        assertTrue(idleUntil(() -> row(friends, phone) == null && list(friends).getChoiceMode() == ListView.CHOICE_MODE_NONE));
    }

    @Test
    public void friendAddedByHandJoinsTheList() {
        // An empty address book, so the list starts with no contacts.
        addressBook();
        MyTabsActivity tabs = signInWithContacts("5559500", "Ann");
        ContactBrowserFragment friends = openFriends(tabs);
        friends.onOptionsItemSelected(new RoboMenuItem(R.id.contact_add_new));
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), tabs.getString(R.string.add_manually));
        // fields sees only laid-out rows, so the wait lasts until both fields are laid out.
        assertTrue(idleUntil(() -> top(tabs) instanceof AddContactFragment && fields(top(tabs)).size() == 2));
        AddContactFragment form = (AddContactFragment) top(tabs);
        fields(form).get(0).setText("Dan");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact_done));
        // A name with no phone shows a toast, and the form stays on top.
        assertEquals(tabs.getString(R.string.phone_is_required), ShadowToast.getTextOfLatestToast());
        assertTrue(top(tabs) == form);

        fields(form).get(1).setText("555-9501");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact_done));
        // With a phone, the form closes back to the friends list, where the new contact appears
        // normalised.
        assertTrue(idleUntil(() -> top(tabs) == friends));
        assertTrue(idleUntil(() -> rows(friends).contains("Dan +15559501")));
    }

    static List<EditText> fields(Fragment form) {
        List<EditText> out = new ArrayList<>();
        ListView list = form.getView().findViewById(R.id.listview);
        // Only the list's shown children are read; rows not yet laid out are missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View field = list.getChildAt(i).findViewById(R.id.edit_text);
            if (field != null) out.add((EditText) field);
        }
        return out;
    }

    @Test
    public void hiddenUserReturnsToTheFriends() {
        addressBook().add("Carol", "Jones", null, "2", "555-9702").add("Dave", "Brown", null, "2", "555-9703");
        MyTabsActivity tabs = signInWithContacts("5559700", "Ann");
        ContactBrowserFragment friends = openFriends(tabs);
        hide(friends, "+15559702", R.id.contact_edit_hide);
        hide(friends, "+15559703", R.id.contact_edit_block);

        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // Tab 3 is Settings, whose list holds the friends manager.
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(list(tabs.currentFragment()), tabs.getString(R.string.friends_manager));
        assertTrue(idleUntil(() -> top(tabs) instanceof FriendTypeFragment));
        clickRow(top(tabs).getView().findViewById(R.id.listview), tabs.getString(R.string.blocked_users));
        assertTrue(idleUntil(() -> top(tabs) instanceof FriendManagementFragment && list(top(tabs)).getAdapter().getCount() == 1));
        // The blocked contact is listed by name only.
        assertEquals(List.of("Dave Brown"), texts(list(top(tabs)).getAdapter().getView(0, null, list(top(tabs)))));
        // Back to the list of friend kinds.
        tabs.currentFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(top(tabs).getView().findViewById(R.id.listview), tabs.getString(R.string.hidden_users));
        assertTrue(idleUntil(() -> top(tabs) instanceof FriendManagementFragment && list(top(tabs)).getAdapter().getCount() == 1));
        Fragment hidden = top(tabs);
        // Tapping the hidden contact asks whether to unhide it, and the positive button confirms.
        clickRow(list(hidden), "Carol Jones");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> list(hidden).getAdapter().getCount() == 0));
        // The server's hidden set is empty again, and the contact is back in the friends list.
        assertTrue(server.user("15559700").hide.isEmpty());
        assertEquals(List.of("Carol Jones +15559702"), rows(friends));
    }

    @Test
    public void pickerHidesFilteredPhonesAndReturnsTheTappedContact() {
        addressBook().add("Me", "Self", null, "2", "555-9600").add("Carol", "Jones", null, "2", "555-9602");
        MyTabsActivity tabs = signInWithContacts("5559600", "Ann");
        List<String> picks = new ArrayList<>();
        LocalBroadcastManager.getInstance(tabs).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                picks.add(intent.getStringExtra("mphone") + " " + intent.getStringExtra("name") + " " + intent.getStringExtra(ContactBrowserFragment.sourceCheckExtra));
            }
        }, new IntentFilter(ContactBrowserFragment.pickFinishedAction));
        server.setMember("15559600", 1); // share folders are for paying members: the test gives the membership
        SurveyListFragment surveys = (SurveyListFragment) tabs.currentFragment();
        surveys.onOptionsItemSelected(new RoboMenuItem(R.id.add_share_folder));
        // The new-folder dialog is recognised by its name field.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.editText3) != null));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText3)).setText("Team");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView folders = list(surveys);
        // A position above 0: the folder sits below at least one other row.
        assertTrue(idleUntil(() -> position(folders, "Team") > 0));

        longPress(folders, "Team", R.id.invite_people_to_collaborate); // the list's picker
        assertTrue(idleUntil(() -> top(tabs) instanceof ContactBrowserFragment && top(tabs).getView() != null));
        assertEquals(List.of("Carol Jones +15559602"), rows(top(tabs))); // the member (me) is filtered out
        clickRow(list(top(tabs)), "+15559602");
        assertTrue(idleUntil(() -> picks.size() == 1));
        // The pick broadcast carries the stored phone, the name and the fragment that opened the
        // picker.
        assertEquals("15559602 Carol Jones SurveyListFragment", picks.get(0));
        assertTrue(idleUntil(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(tabs.getString(R.string.select_rights))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declines the rights dialog, and popping returns to the survey list for the second route.
        tabs.currentFragmentManager().popBackStack();

        longPress(folders, "Team", R.id.shared_folder_settings); // the share folder's invite
        // Waits for the folder settings screen to show its invite row.
        assertTrue(idleUntil(() -> top(tabs) != null && top(tabs).getView() != null && position(top(tabs).getView().findViewById(R.id.listview), tabs.getString(R.string.invite_people_to_collaborate)) > 0));
        clickRow(top(tabs).getView().findViewById(R.id.listview), tabs.getString(R.string.invite_people_to_collaborate));
        assertTrue(idleUntil(() -> top(tabs) instanceof ContactBrowserFragment && top(tabs).getView() != null));
        assertEquals(List.of("Carol Jones +15559602"), rows(top(tabs)));
        clickRow(list(top(tabs)), "+15559602");
        assertTrue(idleUntil(() -> picks.size() == 2));
        // The same contact, now tagged with the folder screen as its source.
        assertEquals("15559602 Carol Jones ShareFolderFragment2", picks.get(1));
    }

    /** Long-presses the list's row that shows this text and taps this item of the menu that opens. */
    static void longPress(ListView list, String text, int item) {
        // Checking an item starts the list's action mode when the list is a modal multiple-choice
        // list. That mode's menu is then read from a private field.
        list.setItemChecked(position(list, text), true);
        ((android.view.ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(item, 0);
    }

    static int position(ListView list, String text) {
        // Matches the exact text of any TextView in a fresh row view; returns -1 when no row
        // matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        return -1;
    }
}
