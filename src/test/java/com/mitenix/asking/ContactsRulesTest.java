/*
 * Checks the contact store's rules: which address book numbers are kept and how they are
 * normalised, how status replies set registration, nickname and due photos, and how many status
 * calls an import makes. The first and last tests go through sign-in and the app's import. The
 * middle test feeds replies to the store directly.
 */
package com.mitenix.asking;

import static com.mitenix.asking.ContactsTest.addressBook;
import static com.mitenix.asking.ContactsTest.openFriends;
import static com.mitenix.asking.ContactsTest.rows;
import static com.mitenix.asking.ContactsTest.signInWithContacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.ContactStore;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsRulesTest extends AppTest {

    /**
     * Runs after AppTest's reset, so the store is emptied at the path that already points to this
     * test's folder.
     */
    @Before
    public void freshContactStore() {
        ContactsTest.freshContacts();
    }

    @Test
    public void addressBookMobilesAreStoredNormalisedOncePerNumber() {
        // Type 2 is a mobile and type 1 a home number; the home number is left out. The fourth
        // entry normalises to the same +15559610002 as the second, so it adds no row.
        // 0555-961-0003 loses its leading zero.
        addressBook().add("Ann", "Lee", null, "2", "+1 555 961-0001")
                .add("Ben", "Ray", null, "2", "(555) 961-0002", "1", "555 961 0009")
                .add("Cy", "Fox", null, "2", "0555-961-0003")
                .add("Di", "Roe", null, "2", "+1 (555) 961-0002");
        MyTabsActivity tabs = signInWithContacts("5559610", "Me");
        assertEquals(List.of("Ann Lee +15559610001", "Ben Ray +15559610002", "Cy Fox +15559610003"), rows(openFriends(tabs)));
    }

    /**
     * One entry of a status reply. A null name or tag leaves its key out, as if the server had
     * sent none.
     */
    static Map<String, Object> status(String phone, String reg, String name, String tag) {
        Map<String, Object> m = new HashMap<>();
        m.put("cphone", phone);
        m.put("reg", reg);
        if (name != null) m.put("displayname", name);
        if (tag != null) m.put("phototag", tag);
        return m;
    }

    @Test
    public void statusRepliesSetRegisteredNameAndPhotoDue() {
        ContactStore store = App.contactStore;
        // Tags keep their quotes and are stored as given.
        store.updateRegistrationInfo(new ArrayList<>(List.of(status("15559620001", "1", "Bob", "\"t1\""),
                status("15559620002", "0", null, null), status("15559620003", "1", "Cy", null))));
        assertEquals("1", store.getContactValue("15559620001", "REGISTERED"));
        assertEquals("Bob", store.getContactValue("15559620001", "nickname"));
        assertEquals("0", store.getContactValue("15559620002", "REGISTERED"));
        assertNull(store.getContactValue("15559620002", "nickname"));
        assertEquals("Cy", store.getContactValue("15559620003", "nickname"));
        assertEquals(List.of("15559620001"), store.getPhonesNeedPhotoUpdate()); // a tag and none stored yet

        // Clears the due marks from the first reply, so the checks below reflect only the later
        // replies.
        store.deleteByKey("MUST_UPDATE_PHOTO");
        store.savePhotoWithTag("15559620001", "\"t1\"", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        store.updateRegistrationInfo(new ArrayList<>(List.of(status("15559620001", "1", "Bobby", "\"t1\""))));
        assertEquals("Bobby", store.getContactValue("15559620001", "nickname"));
        assertEquals(Collections.emptyList(), store.getPhonesNeedPhotoUpdate()); // the same tag: nothing due
        store.updateRegistrationInfo(new ArrayList<>(List.of(status("15559620001", "1", "Bobby", "\"t2\""))));
        assertEquals(List.of("15559620001"), store.getPhonesNeedPhotoUpdate()); // a new tag: due again
    }

    @Test
    public void statusChecksGoInBatchesOfThirty() {
        ContactsTest.AddressBook book = addressBook();
        // 61 numbers, from 555-9800 to 555-9860.
        for (int i = 0; i < 61; i++) book.add("P" + i, "Q", null, "2", String.format("555-98%02d", i));
        int mark = server.calls.size();
        signInWithContacts("5559899", "Me");
        // Batches hold at most 30 numbers: 61 numbers make 30 + 30 + 1, so three calls.
        assertEquals(3, Collections.frequency(RegistrationTest.callsSince(mark), "checkcontactstatus"));
        // None of the numbers is registered, and each is stored as 155598 followed by two digits.
        for (int i = 0; i < 61; i++) assertEquals("0", App.contactStore.getContactValue(String.format("155598%02d", i), "REGISTERED"));
    }
}
