/*
 * Keeps contacts in the phone database as key/value rows keyed by phone number, with photos as PNG
 * blobs in mphone_photodata and a hidden copy of rows in mphone_hidelist. saveContact,
 * updateRegistrationInfo and updateFriendStatus write flag keys such as MustCheckContactStatus,
 * MUST_UPDATE_PHOTO and REGISTERED, which getPhonesToCheck, getPhonesNeedPhotoUpdate and
 * countUsersByPhone read back. A TEMP table marks phones filtered out of browsing:
 * saveFilteredValue fills it, clearFilteredTable empties it, and countUnfiltered and
 * loadContactAtOffset read it. Browsing fetches one phone at a time by offset in a fixed sort
 * order, then fillContactInfo copies its stored fields and photo into the caller's map.
 */
package com.mitenix.asking.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mitenix.asking.App;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.fragment.ContactBrowserFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactStore {
    /**
     * SQLiteOpenHelper caches the database it opens, so each getReadableDatabase or
     * getWritableDatabase call below reuses one connection instead of opening another.
     */
    private SQLiteOpenHelper helper;
    /**
     * Key of the filter row in temp_mphone_filted; a phone counts as filtered out when it has a
     * row with this key and a non-null value, which both countUnfiltered and the non-search branch
     * of loadContactAtOffset test.
     */
    public static String filterKey = "filted";
    public ContactStore(Context context)
    {
        // The helper copies the bundled database file on first construction, so the tables queried
        // below exist before any statement runs.
        helper = new PhoneDataHelper(context);
        // SQLite TEMP tables belong to the connection that created them, so filter rows last only
        // while this helper's connection is open and are not seen by another ContactStore, which
        // builds its own helper; IF NOT EXISTS makes the statement harmless when the table is
        // already there.
        SQLiteStatement command = helper.getWritableDatabase().compileStatement("CREATE TEMP TABLE IF NOT EXISTS temp_mphone_filted (mphone TEXT, key TEXT, value TEXT, PRIMARY KEY(mphone, key));");
        command.execute();

    }

    //indexed start from 1
    private static void bindValue(SQLiteStatement command, int index, Object value) {
        // The bind call is chosen by runtime type: saveContactValue(p, "REGISTERED", "1") binds
        // text, savePhotoData with PNG bytes binds a blob, and null binds SQL NULL.
        if(value instanceof String) {
            command.bindString(index, (String)value);
        }
        else if(value instanceof Long) {
            command.bindLong(index, (Long)value);
        }
        else if(value instanceof Double) {
            command.bindDouble(index, (Double)value);
        }
        else if(value instanceof byte[]) {
            command.bindBlob(index, (byte[])value);
        }
        else if(value == null) {
            command.bindNull(index);
        }
    }

    public long saveContactValue(String mphone, String key, Object value) {
        // A null value stores a row whose value is NULL rather than deleting the row, so
        // hasContact stays true for the phone; the result is the row id from executeInsert.
        SQLiteStatement command = helper.getWritableDatabase().compileStatement("INSERT OR REPLACE INTO mphone_txtdata (mphone, key, value) VALUES (?, ?, ?);");
        command.bindString(1, mphone);
        command.bindString(2, key);
        bindValue(command, 3, value);
        return command.executeInsert();
    }

    public long saveFilteredValue(String mphone, String key, Object value) {
        // The temp table's primary key (mphone, key) makes a second save for the same pair replace
        // the first, so saving filterKey twice for one phone leaves a single row.
        SQLiteStatement command = helper.getWritableDatabase().compileStatement("INSERT OR REPLACE INTO temp_mphone_filted (mphone, key, value) VALUES (?, ?, ?);");
        command.bindString(1, mphone);
        command.bindString(2, key);
        bindValue(command, 3, value);
        return command.executeInsert();
    }

    public long savePhotoData(String mphone, Object photodata) {
        SQLiteStatement command = helper.getWritableDatabase().compileStatement("INSERT OR REPLACE INTO mphone_photodata (mphone, photodata) VALUES (?, ?);");
        command.bindString(1, mphone);
        bindValue(command, 2, photodata);
        return command.executeInsert();
    }
    
    public boolean hasContact(String mphone) {
        SQLiteDatabase db = helper.getReadableDatabase();
        int res = 0;
        // Rows of any key count, including ones whose value is NULL, so a phone whose names were
        // cleared still counts as present.
        Cursor cursor = db.rawQuery("SELECT COUNT(mphone) FROM mphone_txtdata WHERE mphone=?;", new String[]{mphone});
        while (cursor.moveToNext()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res > 0;
    }

    public int countAllContacts() {
        SQLiteDatabase db = helper.getReadableDatabase();
        int res = 0;
        // DISTINCT counts a phone once however many key rows it has; two phones with four rows
        // each give 2.
        Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT mphone) FROM mphone_txtdata;", new String[0]);
        while (cursor.moveToNext()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }

    public int countByPhone(String mphone) {
        SQLiteDatabase db = helper.getReadableDatabase();
        int res = 0;
        // Counts key rows of one phone, not phones; a phone with FIRST_NAME, LAST_NAME and
        // REGISTERED rows gives 3.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM mphone_txtdata WHERE mphone=?;", new String[]{mphone});
        while (cursor.moveToNext()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }

    // Used only by ContactImporter.importContact's existedCheck branch: a contact stored with a
    // name of its own (not only the server's nickname) may be replaced.
    public boolean isContactEditable(String mphone) {
        SQLiteDatabase db = helper.getReadableDatabase();
        int res = 0;
        // NULL values are excluded, so after clearNames or a "friend" status update writes NULL
        // names this returns false until a name is saved again.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM mphone_txtdata WHERE mphone=? AND key IN (?,?) AND value IS NOT NULL;", new String[]{mphone, "FIRST_NAME", "LAST_NAME"});
        while (cursor.moveToNext()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res > 0;
    }

    // Rows marking the phone as a registered user.
    public int countUsersByPhone(String mphone) {
        SQLiteDatabase db = helper.getReadableDatabase();
        int res = 0;
        // The value is compared as text, so only rows stored as the string "1" are counted; a
        // REGISTERED row of "0" written by updateRegistrationInfo is not.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM mphone_txtdata WHERE mphone=? AND key=? AND value=?;", new String[]{mphone, "REGISTERED", "1"});
        while (cursor.moveToNext()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }

    public boolean lacksPhoto(String mphone) {
        SQLiteDatabase db = helper.getReadableDatabase();
        int res = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM mphone_photodata WHERE mphone=?;", new String[]{mphone});
        while (cursor.moveToNext()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        // True only when the phone has no photo row at all.
        return res <= 0;
    }


    public String getContactValue(String mphone, String key) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String res = null;
        Cursor cursor = db.rawQuery("SELECT value FROM mphone_txtdata WHERE mphone=? AND key=?;", new String[]{mphone, key});
        // If several rows match, the loop keeps the last one read; null comes back both when no
        // row exists and when the stored value is NULL.
        while (cursor.moveToNext()) {
            res = cursor.getString(0);
        }
        cursor.close();
        return res;
    }

    public String getHiddenValue(String mphone, String key) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String res = null;
        // Reads the copy hideContacts writes, so a hidden contact's values stay readable after its
        // rows leave mphone_txtdata.
        Cursor cursor = db.rawQuery("SELECT value FROM mphone_hidelist WHERE mphone=? AND key=?;", new String[]{mphone, key});
        while (cursor.moveToNext()) {
            res = cursor.getString(0);
        }
        cursor.close();
        return res;
    }


    public void deleteByKey(String key) {
        // Removes the key from every phone at once; deleteByKey("MustCheckContactStatus") clears
        // the check flag for all contacts.
        SQLiteStatement command = helper.getWritableDatabase().compileStatement("DELETE FROM mphone_txtdata WHERE key=?;");
        command.bindString(1, key);
        command.execute();
    }

    public void clearNames(String mphone, String nickname) {
        // A null phone does nothing; names are overwritten with NULL rather than deleted, so the
        // contact still exists, and an older nickname stays when none is given.
        if(mphone != null) {
            saveContactValue(mphone, "FIRST_NAME", null);
            saveContactValue(mphone, "LAST_NAME", null);
            if(nickname != null) {
                saveContactValue(mphone, "nickname", nickname);
            }
        }
    }

    public void clearFilteredTable() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Afterwards no phone is filtered, so countUnfiltered equals countAllContacts until
        // saveFilteredValue adds rows again.
        SQLiteStatement command =db.compileStatement("DELETE FROM temp_mphone_filted;");
        command.execute();
    }

    public int countUnfiltered()
    {
        SQLiteDatabase db = helper.getReadableDatabase();
        int result = 0;
        // The filter key sits in the ON clause, not in WHERE, so phones with no filter row still
        // join with b.value NULL and are counted; five phones with two filtered by non-null values
        // give 3.
        Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT a.mphone) FROM mphone_txtdata a LEFT JOIN temp_mphone_filted b ON a.mphone=b.mphone AND b.key=? WHERE b.value IS NULL;",new String[]{filterKey});
        while (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }
    public void removeNonFriend(String mphone) {
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteStatement command = db.compileStatement("DELETE FROM mphone_nonfriends WHERE mphone=?;");
        command.bindString(1, mphone);
        command.execute();
    }
    public void removeNonFriends() {
    	// Only phones that still have contact rows are removed from mphone_nonfriends; entries for
    	// phones without contact rows stay.
    	ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT mphone FROM mphone_nonfriends;", new String[0]);
        while(cursor.moveToNext()) {
        	String mphone = cursor.getString(0);
        	if(hasContact(mphone))
        		list.add(mphone);
        }
        cursor.close();
        // Phones are gathered first and deleted only after the cursor is closed, so no delete runs
        // on the table while it is still being read.
        if(list.size() > 0)
            for(int i=0;i<list.size();i++)
                removeNonFriend(list.get(i));
    }

    public ArrayList<String> getPhonesNeedPhotoUpdate()
    {
        ArrayList<String> result = new ArrayList<String>();
        // updateRegistrationInfo sets this flag to "1" when a new photo tag differs from the
        // stored one; this method returns the phones so flagged.
        String key = "MUST_UPDATE_PHOTO";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT mphone FROM mphone_txtdata WHERE key=? and value=?;", new String[]{key, "1"});
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }
        cursor.close();
        return result;
    }
    public ArrayList<String> getPhonesToCheck(boolean isAll) {
    	ArrayList<String> result = new ArrayList<String>();
    	SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
    	// With isAll each phone is returned once; otherwise only phones holding a
    	// MustCheckContactStatus row of any value, which saveContact writes as "1".
    	if(isAll)
    		cursor = db.rawQuery("SELECT DISTINCT mphone FROM mphone_txtdata;", new String[0]);
    	else {
    		cursor = db.rawQuery("SELECT DISTINCT mphone FROM mphone_txtdata WHERE key=?;", new String[]{"MustCheckContactStatus"});
    	}
        while (cursor.moveToNext()) {
        	result.add(cursor.getString(0));
        }
        cursor.close();
        return result;
    }
    public void updateFriendStatus(ArrayList<String> mphones, String status) {
    	for(int i=0; i<mphones.size(); i++) {
	        String mphone = mphones.get(i);
	        // Any status other than "friend" deletes the photo and all text rows of each phone, so
	        // hasContact becomes false for them.
	        if(status.equals("friend")) {
            	// A friend is marked registered and its names are set to NULL the way clearNames
            	// does, while its nickname is left as it is.
            	saveContactValue(mphone, "REGISTERED", "1");

            	SQLiteStatement command = helper.getWritableDatabase().compileStatement("INSERT OR REPLACE INTO mphone_txtdata (mphone, key, value) VALUES (?, ?, ?);");
                command.bindString(1, mphone);
                command.bindString(2, "FIRST_NAME");
                command.bindNull(3);
                command.executeInsert();
                
                command = helper.getWritableDatabase().compileStatement("INSERT OR REPLACE INTO mphone_txtdata (mphone, key, value) VALUES (?, ?, ?);;");
                command.bindString(1, mphone);
                command.bindString(2, "LAST_NAME");
                command.bindNull(3);
                command.executeInsert();
            }
            else {
            	SQLiteStatement command =helper.getWritableDatabase().compileStatement("DELETE FROM mphone_photodata WHERE mphone=?;");
                command.bindString(1, mphone);
                command.execute();
                
                command =helper.getWritableDatabase().compileStatement("DELETE FROM mphone_txtdata WHERE mphone=?;");
                command.bindString(1, mphone);
                command.execute();
            }
    	}
    	
    }
    public void updateRegistrationInfo(ArrayList<Map> regInfoList) {
    	for(int i=0; i<regInfoList.size(); i++) {
    		Map regInfoMap = regInfoList.get(i);
    		// Each map gives the phone under "cphone", the flag under "reg", and optionally
    		// "displayname" and "phototag"; reg must be non-null because equals is called on it.
    		String mphone = (String) regInfoMap.get("cphone");
            String reg = (String) regInfoMap.get("reg");
            saveContactValue(mphone, "REGISTERED", reg);
            if(reg.equals("1")) {
            	String nickname = (String) regInfoMap.get("displayname");
            	if(nickname != null) {
            		saveContactValue(mphone, "nickname", nickname);
            	}
            	String newPhototag = (String) regInfoMap.get("phototag");
            	if(newPhototag != null) {
                	String phototag = getContactValue(mphone, "phototag");
                	// The photo is flagged unless the stored tag equals the new one: stored "t1"
                	// with new "t1" adds no flag, while no stored tag or new "t2" sets
                	// MUST_UPDATE_PHOTO to "1"; an earlier flag is not cleared and the stored tag
                	// is not changed here.
                	boolean must_update_photo = true;
                	if(phototag != null) {
                		if(phototag.equals(newPhototag)) {
                			must_update_photo = false;
                		}
                	}
                	if(must_update_photo)
                		saveContactValue(mphone, "MUST_UPDATE_PHOTO", "1");
                }
            }
    	}
    	
    }
    public void saveContact(HashMap<String, Object> contact) {
        Bitmap photo = (Bitmap) contact.get("PHOTO_BITMAP");
        String mphone = (String) contact.get("MOBILE");
        String firstName = (String) contact.get("FIRST_NAME");
        String lastName = (String) contact.get("LAST_NAME");
        // A null or empty mobile number stores nothing at all, not even the check flag.
        if(mphone == null || mphone.length() == 0) {
            return;
        }
        // Empty names are stored as NULL rows, so isContactEditable treats a contact with blank
        // names as not editable.
        if(firstName != null && firstName.length() > 0) {
            saveContactValue(mphone, "FIRST_NAME", firstName);
        }
        else {
            saveContactValue(mphone, "FIRST_NAME", null);
        }
        if(lastName != null && lastName.length() > 0) {
            saveContactValue(mphone, "LAST_NAME", lastName);
        }
        else {
            saveContactValue(mphone, "LAST_NAME", null);
        }
        // A photo is written only when encoding gives bytes; with no photo in the map any earlier
        // stored photo stays.
        if(photo != null) {
            byte[] data = ImageUtils.bitmapToPngBytes(photo);
            if(data != null && data.length > 0) {
                savePhotoData(mphone, data);
            }
        }
        // Written last, this flag puts the phone into getPhonesToCheck(false).
        saveContactValue(mphone, "MustCheckContactStatus", "1");
    }
    public void savePhotoFromFile(String mphone, String path) {
    	// Both the file and the contact must exist, so no photo is stored for a phone without
    	// contact rows.
    	if(!new File(path).exists()) {
    		return;
    	}
    	if(!hasContact(mphone)) {
    		return;
    	}
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The decoded bitmap is cropped to 136x136 before encoding. A path that cannot be decoded
        // gives a null bitmap and nothing is stored.
        if(bitmap == null) {
            return;
        }
        bitmap = ImageUtils.centerCropBitmap(bitmap, 136, 136);
        byte[] data = ImageUtils.bitmapToPngBytes(bitmap);
        if(data != null && data.length > 0) {
            savePhotoData(mphone, data);
        }
    }
    public void savePhotoWithTag(String mphone, String phototag, Bitmap bitmap) {
    	// The tag is saved only after the photo bytes are stored, so updateRegistrationInfo
    	// compares later tags against the tag of a saved photo; a null tag stores the photo and
    	// keeps the old tag.
    	byte[] data = ImageUtils.bitmapToPngBytes(bitmap);
        if(data != null && data.length > 0) {
            ContactStore.this.savePhotoData(mphone, data);
            if(phototag != null) {
            	saveContactValue(mphone, "phototag", phototag);
            }
        }
    }
    public void hideContacts(ArrayList<String> mphones) {
    	for(int i=0; i<mphones.size(); i++) {
	    	String mphone = mphones.get(i);
	    	// copy to hidelist
	    	SQLiteStatement command = helper.getWritableDatabase().compileStatement("INSERT OR REPLACE INTO mphone_hidelist SELECT * FROM mphone_txtdata WHERE mphone=?;");
	        command.bindString(1, mphone);
	        command.executeInsert();
	        // delete
	        command = helper.getWritableDatabase().compileStatement("DELETE FROM mphone_txtdata WHERE mphone=?;");
	        command.bindString(1, mphone);
	        command.execute();
    	}
    }
    public void unhide(String mphone) {
    	// The reverse of hideContacts: rows are copied back with a plain INSERT, then removed from
    	// mphone_hidelist, after which countHidden gives 0 for the phone.
    	SQLiteStatement command = helper.getWritableDatabase().compileStatement("INSERT INTO mphone_txtdata SELECT * FROM mphone_hidelist WHERE mphone=?;");
        command.bindString(1, mphone);
        command.executeInsert();
        
        command = helper.getWritableDatabase().compileStatement("DELETE FROM mphone_hidelist WHERE mphone=?;");
        command.bindString(1, mphone);
        command.execute();
    }
    public int countHidden(String mphone) {
    	SQLiteDatabase db = helper.getReadableDatabase();
        int res = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM mphone_hidelist WHERE mphone=?;", new String[]{mphone});
        while (cursor.moveToNext()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }
    public boolean loadContactAtOffset(Map contact, int offset, int mode, boolean isSearch, String key) {
    	String firstNameKey;
    	String lastNameKey;
    	// In the default view mode the two name keys swap, so the d join holds LAST_NAME; with no
    	// nickname, last "Lee" and first "Ann" then sort as "LeeAnn" instead of "AnnLee".
    	if(ContactBrowserFragment.defaultViewMode == mode) {
        	firstNameKey = "LAST_NAME";
            lastNameKey = "FIRST_NAME";
        }
        else {
        	firstNameKey = "FIRST_NAME";
        	lastNameKey = "LAST_NAME";
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        String selectedMPhone = null;
        // Search matches the key as a prefix of the nickname, either name, or both names joined
        // with or without a space in either order; key "Ann L" finds first "Ann" with last "Lee"
        // through "Ann Lee". No filter join is made, so filtered phones still appear.
        if(isSearch) {
        	// the search text is embedded in a quoted SQL literal, so single quotes are doubled
        	String escapedKey = key == null ? null : key.replace("'", "''");
        	// Each %s pattern is followed by %%, which String.format turns into the SQL wildcard
        	// %; SQLite's LIKE ignores ASCII case by default, so "ann" also matches "Ann".
        	String sql = String.format("SELECT DISTINCT a.mphone FROM mphone_txtdata a " +
        	"LEFT JOIN mphone_txtdata b ON a.mphone=b.mphone AND b.key='REGISTERED' " +
        	"LEFT JOIN mphone_txtdata c ON a.mphone=c.mphone AND c.key='nickname' " +
        	"LEFT JOIN mphone_txtdata d ON a.mphone=d.mphone AND d.key='%s' " +
        	"LEFT JOIN mphone_txtdata e ON a.mphone=e.mphone AND e.key='%s' " +
       		"LEFT JOIN mphone_txtdata f ON a.mphone=f.mphone AND f.key='NEW_REGISTERED' " +
        	"WHERE ((c.value LIKE '%s%%')OR(d.value LIKE '%s%%')OR(e.value LIKE '%s%%')" +
        	"OR((d.value || e.value) LIKE '%s%%')OR((e.value || d.value) LIKE '%s%%')" +
        	"OR((d.value || ' ' || e.value) LIKE '%s%%')OR((e.value || ' ' || d.value) LIKE '%s%%')) " +
        	"GROUP BY a.mphone " +
        	"ORDER BY f.value DESC, b.value DESC, COALESCE(c.value, COALESCE(d.value,'') || COALESCE(e.value,''))  " +
        	"LIMIT 1 OFFSET %d;", firstNameKey, lastNameKey, escapedKey, escapedKey, escapedKey, escapedKey, escapedKey, escapedKey, escapedKey, offset);
        	cursor = db.rawQuery(sql,new String[0]);
        }
        else {
        	// Both branches sort with NEW_REGISTERED descending first, then REGISTERED descending,
        	// then the nickname or joined names; LIMIT 1 OFFSET n returns the phone at 0-based
        	// position n, so offset 3 gives the fourth. Here the name and filter keys are bound
        	// and only the offset is formatted in.
        	String sql = String.format("SELECT a.mphone FROM mphone_txtdata a " +
        		"LEFT JOIN mphone_txtdata b ON a.mphone=b.mphone AND b.key='REGISTERED' " +
	        	"LEFT JOIN mphone_txtdata c ON a.mphone=c.mphone AND c.key='nickname' " +
	        	"LEFT JOIN mphone_txtdata d ON a.mphone=d.mphone AND d.key=? " +
	        	"LEFT JOIN mphone_txtdata e ON a.mphone=e.mphone AND e.key=? " +
	       		"LEFT JOIN mphone_txtdata f ON a.mphone=f.mphone AND f.key='NEW_REGISTERED' " +
	       		"LEFT JOIN temp_mphone_filted g ON a.mphone=g.mphone AND g.key=? " +
	        	"WHERE g.value IS NULL " +
	        	"GROUP BY a.mphone " +
	        	"ORDER BY f.value DESC, b.value DESC, COALESCE(c.value, COALESCE(d.value,'') || COALESCE(e.value,'')) " +
	        	"LIMIT 1 OFFSET %d;", offset);
        	cursor = db.rawQuery(sql, new String[]{firstNameKey, lastNameKey, filterKey});
        }
        // With an offset past the end no row returns, "mphone" is not put, and selectedMPhone
        // stays null.
        while (cursor.moveToNext()) {
        	selectedMPhone = cursor.getString(0);
            contact.put("mphone", selectedMPhone);
        }
        cursor.close();
        // The returned flag is fillContactInfo's result, true when no photo is stored.
        boolean gotData = fillContactInfo(contact, mode, selectedMPhone);
        return gotData;
    }
    // returns true when no photo is stored for the contact
    public boolean fillContactInfo(Map contact, int mode, String mphone) {
    	String firstNameKey;
    	String lastNameKey;
    	// The swap is undone by the puts below: in the default mode firstName is read from
    	// LAST_NAME and put under "LAST_NAME", so in both modes each stored name lands under its
    	// own map key and only the order of lookups changes.
    	if(ContactBrowserFragment.defaultViewMode == mode) {
        	lastNameKey = "FIRST_NAME";
            firstNameKey = "LAST_NAME";
        }
        else {
        	lastNameKey = "LAST_NAME";
            firstNameKey = "FIRST_NAME";
        }
        String firstName = getContactValue(mphone, firstNameKey);
        // Missing values are not put, so a map reused across calls keeps earlier entries for those
        // keys.
        if(firstName != null)
        {
        	if(ContactBrowserFragment.defaultViewMode == mode)
        		contact.put("LAST_NAME", firstName);
          	else
        		contact.put("FIRST_NAME", firstName);
        }
        String lastName = getContactValue(mphone, lastNameKey);
        if(lastName != null)
        {
        	if(ContactBrowserFragment.defaultViewMode == mode)
        		contact.put("FIRST_NAME", lastName);
          	else
        		contact.put("LAST_NAME", lastName);
        }
        String nickname = getContactValue(mphone, "nickname");
        if(nickname != null) {
            contact.put("nickname", nickname);
        }

        String registered = getContactValue(mphone, "REGISTERED");
        if(registered != null) {
            contact.put("REGISTERED", registered);
        }

        String newRegistered = getContactValue(mphone, "NEW_REGISTERED");
        if(newRegistered != null) {
            contact.put("NEW_REGISTERED", newRegistered);
        }
        
        boolean hasPhoto = false;
        byte[] data = getPhotoData(mphone);
        if(data != null) {
            // The stored PNG bytes are decoded back into a Bitmap for the map.
            contact.put("contactphoto", ImageUtils.bytesToBitmap(data));
            hasPhoto = true;
        }
        return !hasPhoto;
    }
    public byte[] getPhotoData(String mphone) {
    	SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT photodata FROM mphone_photodata WHERE mphone=?;", new String[]{mphone});
        byte[] data = null;
        while (cursor.moveToNext()) {
            data = cursor.getBlob(0);
        }
        cursor.close();
        return data;
    }
    /**
     * If no "mphone" preference is stored, the own display name preference is not used.
     */
    public String getDisplayName(String mphone) {
    	String displayName = null;
    	// The name is chosen in order: the user's own display name when the phone matches the
    	// "mphone" preference, then the nickname, then the stored names, then the number.
    	SharedPreferences mPrefs  = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    	String username = mPrefs.getString("mphone", null);
    	
    	if(username != null && username.equals(mphone)) {
	    	displayName = mPrefs.getString("displayname", null);
	    	if(displayName != null && displayName.length() > 0)
	    		return displayName;
    	}
    	// try returning nickname
        displayName = getContactValue(mphone, "nickname");
        if(displayName != null && displayName.length() > 0)
        	return displayName;
        // try obtaining displayname from names
        String firstName = getContactValue(mphone, "FIRST_NAME");
        String lastName = getContactValue(mphone, "LAST_NAME");
        // Names join as last name, a comma, then first name: "Lee" and "Ann" give "Lee,Ann", a
        // last name alone gives "Lee,", and a first name alone gives "Ann".
        displayName = "";
    	if(lastName != null && lastName.length() > 0) {
    		displayName += lastName;
    		displayName += ",";
    	}
    	if(firstName != null && firstName.length() > 0)
    		displayName += firstName;
    	// fall back to the phone number
    	if(displayName == null || displayName.length() == 0)
    		displayName = "+" + mphone;
    	
    	// With no usable name the result is "+" followed by the phone, so "123" gives "+123".
    	return displayName;
    }
}
