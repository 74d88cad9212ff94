/*
 * Keeps folders, shared folders, surveys, invite-queue entries and unreceived-queue entries in
 * SQLite as key-value rows: each table holds one row per attribute (owner id, key, value), not one
 * row per entity. The constructor picks the open helper from the survey type, and getInstance
 * hands back the instances held on App. Typed getters read one attribute, the put methods
 * insert-or-replace one, and the list methods join a table to itself to turn attributes such as
 * name and parent_id into columns. A folder hierarchy comes from the parent_id attribute, where 0
 * or a missing value means the root. Callers can group writes with beginTransaction3,
 * setTransactionSuccessful and endTransaction3, called in that order.
 */
package com.mitenix.asking.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.ResultBundleKey;
import com.mitenix.asking.SurveyType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SurveyDatabase2 {
	/**
	 * The helper every query goes through; each call opens it for reading or writing as needed.
	 */
	private SQLiteOpenHelper database;
	/**
	 * Kept only so deleteSurveyWithFiles can resolve a survey's folder on disk.
	 */
	private Context context;

	/**
	 * Any survey type other than the two handled leaves the helper unset.
	 */
	public SurveyDatabase2(Context context, SurveyType surveyType, int mode) {
		switch (surveyType) {
		case SurveyMySurvey:
			database = new SurveyDatabaseHelper(context);
			break;
		case SurveyShareFolderSurvey:
			database = new ShareSurveyDbHelper(context);
			break;
		default:
			;
		}
		this.context = context;
	}

	// Values of any other type are left unbound.
	private static void bindValue(SQLiteStatement stmt, int index, Object value) {
		if (value instanceof String) {
			stmt.bindString(index, (String) value);
		} else if (value instanceof Long) {
			stmt.bindLong(index, (Long) value);
		} else if (value instanceof Double) {
			stmt.bindDouble(index, (Double) value);
		} else if (value instanceof byte[]) {
			stmt.bindBlob(index, (byte[]) value);
		}
	}

	/**
	 * Returns the instance App holds for the type, and null for any other type; it never builds a
	 * new one.
	 */
	public static SurveyDatabase2 getInstance(SurveyType surveyType) {
		SurveyDatabase2 ret = null;
		switch (surveyType) {
		case SurveyMySurvey:
			ret = App.mySurveyDatabase;
			break;
		case SurveyShareFolderSurvey:
			ret = App.shareFolderDatabase;
			break;
		default:
			;
		}
		return ret;
	}

	/**
	 * The key name is written into the SQL text, and only the parent is a bound parameter, passed
	 * as text: parent 5 binds "5" and matches rows whose parent_id value is 5.
	 */
	public ArrayList<Long> getChildFolderIds(Long parent) {
		ArrayList<Long> ids = new ArrayList<Long>();
		String sql = String
				.format("SELECT DISTINCT id FROM folders WHERE key='%s' AND value=?;",
						"parent_id");
		String[] selectionArgs = { String.valueOf(parent) };

		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);
		while (cursor.moveToNext()) {
			Long id = cursor.getLong(0);
			ids.add(id);
		}
		cursor.close();

		return ids;
	}

	/**
	 * Each statistic costs its own query, and a statistic with no row is left out of the map
	 * rather than stored as null, so callers must check containsKey.
	 */
	public HashMap getSurveyStats(String sid, boolean isDesignData) {
		HashMap ret = new HashMap();
		Long lv = getSurveyLong(sid, "viewable_count", isDesignData);
		if (lv != null) {
			ret.put("viewable_count", lv);
		}
		lv = getSurveyLong(sid, "ans_count", isDesignData);
		if (lv != null) {
			ret.put("ans_count", lv);
		}
		lv = getSurveyLong(sid, "request_count", isDesignData);
		if (lv != null) {
			ret.put("request_count", lv);
		}
		lv = getSurveyLong(sid, "cancel_count", isDesignData);
		if (lv != null) {
			ret.put("cancel_count", lv);
		}
		lv = getSurveyLong(sid, "try_count", isDesignData);
		if (lv != null) {
			ret.put("try_count", lv);
		}

		lv = getSurveyLong(sid, "questioncount", isDesignData);
		if (lv != null) {
			ret.put("questioncount", lv);
		}
		String sv = getSurveyValue(sid, "starttime", isDesignData);
		if (sv != null) {
			ret.put("starttime", sv);
		}
		sv = getSurveyValue(sid, "stoptime", isDesignData);
		if (sv != null) {
			ret.put("stoptime", sv);
		}
		return ret;
	}

	/**
	 * The first join adds each survey's createtime_interval_sort value and the second adds its
	 * parent_id value. DISTINCT folds the many attribute rows of one sid into a single result row.
	 * Results are sorted by the sort value in descending order, and filter is not read.
	 */
	public List<Map> listSurveysByParent(Long parent, String filter) {
		List<Map> list = new ArrayList<Map>();

		// Parent 0 is the root: surveys without a parent_id belong there too.
		String sql = String
				.format("SELECT DISTINCT a.sid,b.value,c.value FROM sid_data_design a "
						+ "LEFT JOIN sid_data_design b ON a.sid=b.sid AND b.key=?"
						+ "LEFT JOIN sid_data_design c ON a.sid=c.sid AND c.key=? WHERE %s "
						+ "ORDER BY b.value DESC",
						((0 == parent) ? ("(c.value=? OR c.value IS NULL)")
								: ("c.value=?")));
		String[] selectionArgs = { "createtime_interval_sort", "parent_id",
				String.valueOf(parent) };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);
		if (cursor.moveToFirst()) {
			do {
				Map map = new HashMap();
				// Every survey returned then costs several more queries in fillSurveyDetails.
				String surveyid = cursor.getString(0);
				if (surveyid != null) {
					map.put("surveyid", surveyid);
					fillSurveyDetails(surveyid, map);
					list.add(map);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		return list;
	}

	/**
	 * Reads all values from the design table. The title is always put, even as null, while the
	 * logo is put only when non-empty and numeric attributes only when present.
	 */
	public void fillSurveyDetails(String surveyid, Map map) {
		String strval = getSurveyValue(surveyid, "questionnairetitle", true);
		if (strval != null) {
			if (strval.length() > 0) {

			}
		}
		map.put("questionnairetitle", strval);

		strval = getSurveyValue(surveyid, "questionnairelogo", true);
		if (strval != null) {
			if (strval.length() > 0) {
				map.put("questionnairelogo", strval);
			}
		}

		Long longval = getSurveyLong(surveyid, "questioncount", true);
		if (longval != null) {
			map.put("questioncount", longval);
		}

		longval = getSurveyLong(surveyid, "giftpoint", true);
		if (longval != null) {
			map.put("giftpoint", longval);
		}

		longval = getSurveyLong(surveyid, "status", true);
		if (longval != null) {
			map.put("status", longval);

			// Status also yields a ResultBundleKey from AppUtils, stored under BUNDLE_ID next to
			// the raw number.
			ResultBundleKey bundle = AppUtils.getResultBundleKey(longval);
			map.put(ResultBundleKey.BUNDLE_ID, bundle);
		}

		longval = getSurveyLong(surveyid, "new_reply", true);
		if (longval != null) {
			// Any nonzero value counts as a new reply: 2 gives true and 0 gives false.
			map.put("new_reply", Boolean.valueOf(longval.longValue() != 0L));
		}

		longval = getSurveyLong(surveyid, "notify", true);
		if (longval != null) {
			map.put("notify", longval);
		}
	}

	/**
	 * Counts design rows whose parent_id equals the folder, so each survey filed there counts
	 * once. With no match it returns 0, never null.
	 */
	public Integer countSurveysInFolder(Long folder) {
		Integer ret = 0;
		String sql = String.format("SELECT COUNT(*) FROM sid_data_design "
				+ "WHERE key='%s' AND value=?", "parent_id");
		String[] selectionArgs = { String.valueOf(folder) };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Gives null when the folder has no such key; if several rows match, the last one read wins.
	 */
	public String getFolderValue(Long folder, String name) {
		String ret = null;
		String[] selectionArgs = { String.valueOf(folder), name };
		Cursor cursor = database
				.getReadableDatabase()
				.rawQuery("SELECT value FROM folders WHERE id=? AND key=?;",
						selectionArgs);
		while (cursor.moveToNext()) {
			ret = cursor.getString(0);
		}
		cursor.close();

		return ret;
	}

	public String getShareFolderValue(Long folder, String name) {
		String ret = null;
		String[] selectionArgs = { String.valueOf(folder), name };
		Cursor cursor = database
				.getReadableDatabase()
				.rawQuery(
						"SELECT value FROM share_folders WHERE id=? AND key=?;",
						selectionArgs);
		while (cursor.moveToNext()) {
			ret = cursor.getString(0);
		}
		cursor.close();

		return ret;
	}

	/**
	 * isDesignData picks sid_data_design or sid_data_public. As with the other getters, null means
	 * no row.
	 */
	public String getSurveyValue(String sid, String name, boolean isDesignData) {
		String sql = isDesignData ? "SELECT value FROM sid_data_design WHERE sid=? AND key=?;"
				: "SELECT value FROM sid_data_public WHERE sid=? AND key=?;";
		String[] selectionArgs = { sid, name };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);

		String ret = null;
		while (cursor.moveToNext()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}

	public String getInviteQueueValue(String queueid, String name) {
		String ret = null;
		String sql = "SELECT value FROM invitedsharefolders_queue WHERE queueid=? AND key=?;";
		String[] selectionArgs = { queueid, name };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);
		while (cursor.moveToNext()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * executeInsert returns the new rowid, or -1 when the insert fails; markAllUnread treats a
	 * negative result as failure.
	 */
	public long putFolderValue(Long folder, String name, Object val) {
		String sql = "INSERT OR REPLACE INTO folders (id, key, value) VALUES (?, ?, ?);";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindLong(1, folder);
		statement.bindString(2, name);
		bindValue(statement, 3, val);
		long id = statement.executeInsert();
		statement.close();
		return id;
	}

	public long putShareFolderValue(Long folder, String name, Object val) {
		String sql = "INSERT OR REPLACE INTO share_folders (id, key, value) VALUES (?, ?, ?);";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindLong(1, folder);
		statement.bindString(2, name);
		bindValue(statement, 3, val);
		long id = statement.executeInsert();
		statement.close();
		return id;
	}

	/**
	 * Writes to sid_data_design or sid_data_public depending on isDesignData, the same split the
	 * getters use.
	 */
	public long putSurveyValue(String sid, String name, Object val,
			boolean isDesignData) {
		String sql = isDesignData ? "INSERT OR REPLACE INTO sid_data_design (sid, key, value) VALUES (?, ?, ?);"
				: "INSERT OR REPLACE INTO sid_data_public (sid, key, value) VALUES (?, ?, ?);";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindString(1, sid);
		statement.bindString(2, name);
		bindValue(statement, 3, val);
		long id = statement.executeInsert();
		statement.close();
		return id;
	}

	public long putInviteQueueValue(String queueid, String name, Object val) {
		String sql = "INSERT OR REPLACE INTO invitedsharefolders_queue (queueid, key, value) VALUES (?, ?, ?);";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindString(1, queueid);
		statement.bindString(2, name);
		bindValue(statement, 3, val);
		long id = statement.executeInsert();
		statement.close();
		return id;
	}

	public long putUnrecvValue(String queueid, String name, Object val) {
		String sql = "INSERT OR REPLACE INTO unrecvqueue (queueid, key, value) VALUES (?, ?, ?);";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindString(1, queueid);
		statement.bindString(2, name);
		bindValue(statement, 3, val);
		long id = statement.executeInsert();
		statement.close();
		return id;
	}

	/**
	 * COUNT(DISTINCT sid) is 0 or 1 here, so the result is true exactly when at least one design
	 * row exists for the sid.
	 */
	public boolean hasSurvey(String sid) {
		boolean ret = true;
		Long val = null;
		String sql = "SELECT COUNT(DISTINCT sid) FROM sid_data_design WHERE sid=?;";
		String[] selectionArgs = { sid };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);
		while (cursor.moveToNext()) {
			val = cursor.getLong(0);
		}
		cursor.close();

		if ((val == null) || (val.intValue() <= 0)) {
			ret = false;
		}
		return ret;
	}

	/**
	 * An empty list returns false with nothing written. Otherwise every id gets read set to 0, and
	 * a failed write makes the result false without stopping the rest. The list elements must be
	 * Strings.
	 */
	public boolean markAllUnread(ArrayList queueids) {
		boolean ret = true;
		if (queueids.size() == 0) {
			ret = false;
		} else {
			for (int i = 0; i < queueids.size(); ++i) {
				String qid = (String) queueids.get(i);
				if (0 > putUnrecvValue(qid, "read", 0L))
					ret = false;
			}
		}
		return ret;
	}

	/**
	 * Stores the map only when it has a "type" that is a Number or a String; a null map or any
	 * other type writes nothing.
	 */
	public boolean saveSurveyMap(String queueid, Map smap) {
		boolean ret = false;
		if (smap == null) {
			return ret;
		}

		if (smap.containsKey("type")) {
			Object obj = smap.get("type");
			if ((obj instanceof Number) || (obj instanceof String)) {
				// Each entry becomes one invite-queue row under queueid. Numbers are cut to long
				// (2.7 becomes 2), Strings are kept as they are, and other value types are
				// skipped. Keys must be Strings.
				Set entries = smap.entrySet();
				Iterator iter = entries.iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					Object ok = entry.getValue();

					// "type" is always stored as a long, even when given as text.
					if (key.equals("type")) {
						if (obj instanceof Number) {
							Number nmtype = (Number) obj;
							putInviteQueueValue(queueid, "type",
									nmtype.longValue());
						} else if (obj instanceof String) {
							String strtype = (String) obj;
							// Text that is not a whole number, such as "abc", makes Long.valueOf
							// throw NumberFormatException out of this method.
							Long longtype = Long.valueOf(strtype);
							putInviteQueueValue(queueid, "type",
									longtype.longValue());
						}
					} else {
						if (ok instanceof Number) {
							Number nmvalue = (Number) ok;
							putInviteQueueValue(queueid, key,
									nmvalue.longValue());
						} else if (ok instanceof String) {
							String strvalue = (String) ok;
							putInviteQueueValue(queueid, key, strvalue);
						}
					}
				}
			}
		}
		smap.get("type");
		return ret;
	}

	/**
	 * Only valid between beginTransaction3 and endTransaction3 on the same thread; endTransaction3
	 * commits only when this has been called, otherwise it rolls back.
	 */
	public void setTransactionSuccessful() {
		SQLiteDatabase sldb = database.getWritableDatabase();
		sldb.setTransactionSuccessful();
	}

	/**
	 * Counts distinct queue ids that have a read row with value 0, the value markAllUnread writes.
	 * COUNT always yields one row, so the result is always set before intValue.
	 */
	public int countUnread() {
		Cursor cursor;

		Long ret = null;
		String sql = "SELECT COUNT(DISTINCT queueid) FROM unrecvqueue WHERE (key=? AND value=?);";
		String[] selectionArgs = { "read", String.valueOf(0L) };
		cursor = database.getReadableDatabase()
				.rawQuery(sql, selectionArgs);

		while (cursor.moveToNext()) {
			ret = cursor.getLong(0);
		}
		cursor.close();

		return ret.intValue();
	}

	/**
	 * Appends to the caller's list instead of returning a new one. It takes the unread ids one per
	 * query, using the row index as OFFSET: a count of 3 runs offsets 0, 1 and 2. The count is
	 * taken once beforehand, so rows changed in the meantime are not picked up. Returns true if at
	 * least one id was added.
	 */
	public boolean collectUnread(ArrayList queueids) {
		boolean ret = false;
		int count = countUnread();

		for (int i = 0; i < count; ++i) {
			String sql = "SELECT DISTINCT queueid FROM unrecvqueue WHERE (key=? AND value=?) "
					+ "ORDER BY value LIMIT 1 OFFSET ?;";
			String[] selectionArgs = { "read", String.valueOf(0L),
					String.valueOf(i) };

			Cursor cursor = database.getReadableDatabase().rawQuery(sql,
					selectionArgs);
			while (cursor.moveToNext()) {

				String s = cursor.getString(0);
				if (s != null) {
					queueids.add(s);
					ret = true;
				}
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Opens a transaction on the writable database. It must be closed by endTransaction3 on the
	 * same thread.
	 */
	public void beginTransaction3() {
		SQLiteDatabase sldb = database.getWritableDatabase();
		sldb.beginTransaction();
	}

	/**
	 * Lists every shared folder id once, whatever its parent.
	 */
	public ArrayList<Number> getShareFolderIds() {
		ArrayList<Number> ids = new ArrayList();

		Cursor cursor = database.getReadableDatabase().rawQuery(
				"SELECT DISTINCT id FROM share_folders;", null);

		while (cursor.moveToNext()) {
			Number id = cursor.getLong(0);
			ids.add(id);
		}
		cursor.close();
		return ids;
	}

	/**
	 * Works like getChildFolderIds but binds the key as a parameter too and returns the ids as
	 * Number.
	 */
	public ArrayList<Number> getFolderIdsByParent(long parent) {
		ArrayList<Number> ids = new ArrayList();
		String[] selectionArgs = { "parent_id", String.valueOf(parent) };
		Cursor cursor = database.getReadableDatabase()
				.rawQuery(
						"SELECT DISTINCT id FROM folders WHERE key=? AND value=?;",
						selectionArgs);
		while (cursor.moveToNext()) {
			Number id = cursor.getLong(0);
			ids.add(id);
		}
		cursor.close();
		return ids;
	}

	public ArrayList<String> getSurveyIdsByParent(long parent) {
		ArrayList<String> ids = new ArrayList();
		String[] selectionArgs = { "parent_id", String.valueOf(parent) };

		Cursor cursor = database
				.getReadableDatabase()
				.rawQuery(
						"SELECT DISTINCT sid FROM sid_data_design WHERE key=? AND value=?;",
						selectionArgs);

		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			ids.add(id);
		}
		cursor.close();
		return ids;
	}

	/**
	 * Runs in two passes: it first reads every sid that has a status row, then looks up each
	 * survey's updatetime and parent_id after the cursor is closed. A missing updatetime is left
	 * out, and a parent_id of 0 or none becomes null, so root surveys carry a null parent.
	 */
	public HashMap<String, Object> getSurveyStatuses() {
		List surveyids = new ArrayList();
		String[] selectionArgs = new String[] { "status" };

		Cursor cursor = database.getReadableDatabase().rawQuery(
				"SELECT sid,value FROM sid_data_design WHERE key=?;",
				selectionArgs);

		while (cursor.moveToNext()) {
			Map idroot = new HashMap();
			String sidval = cursor.getString(0);
			long statusval = cursor.getLong(1);
			idroot.put("surveyid", sidval);
			idroot.put("status", Long.valueOf(statusval));
			surveyids.add(idroot);
		}
		cursor.close();

		for (int i = 0; i < surveyids.size(); ++i) {
			HashMap hash = (HashMap) surveyids.get(i);

			String sv = (String) hash.get("surveyid");
			String sval = getSurveyValue(sv, "updatetime", true);
			if (sval != null) {
				hash.put("updatetime", sval);
			}

			Long lval = getSurveyLong(sv, "parent_id", true);
			long nval = (lval == null) ? 0L : lval.longValue();
			hash.put("parent_id", (0L == nval) ? null : Long.valueOf(nval));
		}

		HashMap ret = new HashMap();
		ret.put("surveyids", surveyids);
		return ret;
	}

	/**
	 * Only folders that have a name row appear, because the query selects on key=name. The second
	 * pass adds parent_id, with 0 or missing mapped to null as in getSurveyStatuses. The list is
	 * returned under "survey_folders".
	 */
	public HashMap<String, Object> getFolderTree() {
		List folder_ids = new ArrayList();
		String[] selectionArgs = new String[] { "name" };

		Cursor cursor = database.getReadableDatabase().rawQuery(
				"SELECT DISTINCT id,value FROM folders WHERE key=?;",
				selectionArgs);

		while (cursor.moveToNext()) {
			Map idroot = new HashMap();
			long idval = cursor.getLong(0);
			String nameval = cursor.getString(1);
			idroot.put("folder_id", Long.valueOf(idval));
			idroot.put("name", nameval);
			folder_ids.add(idroot);
		}
		cursor.close();

		for (int i = 0; i < folder_ids.size(); ++i) {
			HashMap hash = (HashMap) folder_ids.get(i);
			Long id = (Long) hash.get("folder_id");
			Long nm = getFolderLong(id, "parent_id");
			if ((nm == null) || (0L == nm)) {
				nm = null;
			}
			hash.put("parent_id", nm);
		}

		HashMap ret = new HashMap();
		ret.put("survey_folders", folder_ids);

		return ret;
	}

	/**
	 * Passing a null key removes every design row of the survey; its rows in sid_data_public stay.
	 */
	public void deleteSurvey(String sid) {
		deleteSurveyData(sid, null, true);
	}

	/**
	 * Builds the WHERE clause step by step: key "status" gives "sid=? AND key=?" with arguments
	 * [sid, "status"]. A null key drops the key condition and removes all of the survey's rows in
	 * the chosen table. Returns the number of rows deleted.
	 */
	public int deleteSurveyData(String sid, String key, boolean isDesignData) {
		String table = (isDesignData) ? ("sid_data_design") : ("sid_data_public");
		ArrayList arglist = new ArrayList();
		String sql = "sid=?";

		arglist.add(sid);
		if (key != null) {
			sql = sql + " AND key=?";
			arglist.add(key);
		}

		String[] selectionArgs = (String[]) arglist.toArray(new String[0]);

		SQLiteDatabase sldb = database.getWritableDatabase();
		return sldb.delete(table, sql, selectionArgs);
	}

	public int deleteInviteQueue(String queueid) {
		String sql = "DELETE FROM invitedsharefolders_queue WHERE queueid=?;";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindString(1, queueid);

		int ret = statement.executeUpdateDelete();
		statement.close();
		return ret;
	}

	public int deleteFolder(Long id) {
		String sql = "DELETE FROM folders WHERE id=?;";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindLong(1, id);

		int ret = statement.executeUpdateDelete();
		statement.close();
		return ret;
	}

	public int deleteShareFolder(Long id) {
		String sql = "DELETE FROM share_folders WHERE id=?;";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindLong(1, id);

		int ret = statement.executeUpdateDelete();
		statement.close();
		return ret;
	}

	public int deleteUnrecv(String queueid) {
		String sql = "DELETE FROM unrecvqueue WHERE queueid=?;";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.bindString(1, queueid);

		int ret = statement.executeUpdateDelete();
		statement.close();
		return ret;
	}

	/**
	 * Deletes the survey's design rows first, then the files directly inside its folder on disk,
	 * then the folder. Only one level is removed, and File.delete reports failure by returning
	 * false, not by throwing.
	 */
	public void deleteSurveyWithFiles(String sid, SurveyType surveyType) {
		deleteSurvey(sid);

		String survey_render_folder = AppUtils.getSurveyFolder(this.context,
				sid, surveyType);
		File f = new File(survey_render_folder);
		if ((f.exists()) && (f.isDirectory()))
			try {
				File[] files = f.listFiles();
				for (int i = 0; files != null && i < files.length; i++)
					files[i].delete();
				f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Commits if setTransactionSuccessful was called after beginTransaction3, and rolls back
	 * otherwise.
	 */
	public void endTransaction3() {
		SQLiteDatabase sldb = database.getWritableDatabase();
		sldb.endTransaction();
	}

	/**
	 * Issues a raw BEGIN through a compiled statement, a separate path from beginTransaction3;
	 * executeEnd issues the matching END.
	 */
	public void executeBegin() {
		String sql = "BEGIN;";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.execute();
	}

	public void executeEnd() {
		String sql = "END;";
		SQLiteStatement statement = database.getWritableDatabase()
				.compileStatement(sql);
		statement.execute();
	}

	/**
	 * With no ORDER BY, which queue id comes first is left to SQLite. Gives null when the queue is
	 * empty.
	 */
	public String getFirstInviteQueueId() {
		String ret = null;
		String[] selectionArgs = new String[0];
		Cursor cursor = database.getReadableDatabase().rawQuery(
				"SELECT DISTINCT(queueid) FROM invitedsharefolders_queue;",
				selectionArgs);

		if (cursor.moveToNext()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Counts every row of sid_data_design, one per stored attribute.
	 */
	public Integer countSurveys() {
		Integer ret = 0;
		String sql = String.format("SELECT COUNT(*) FROM sid_data_design;");
		Cursor cursor = database.getReadableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * The root (parent 0) also takes folders with no parent_id row, as in listSurveysByParent.
	 * Sorting is by name ascending, and filter is not read.
	 */
	public List<Map> listFolders(Long parent, String filter) {
		List<Map> list = new ArrayList<Map>();

		String sql;
		if (0 == parent) {
			sql = "SELECT DISTINCT a.id,b.value,c.value FROM folders a "
					+ "LEFT JOIN folders b ON a.id =b.id AND b.key=? "
					+ "LEFT JOIN folders c ON a.id =c.id AND c.key=? "
					+ "WHERE (c.value=? OR c.value IS NULL) ORDER BY b.value ASC;";
		} else {
			sql = "SELECT DISTINCT a.id,b.value,c.value FROM folders a "
					+ "LEFT JOIN folders b ON a.id =b.id AND b.key=? "
					+ "LEFT JOIN folders c ON a.id =c.id AND c.key=? "
					+ "WHERE c.value=? ORDER BY b.value ASC;";
		}
		String[] selectionArgs = { "name", "parent_id", String.valueOf(parent) };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);

		if (cursor.moveToFirst()) {
			do {
				Map map = new HashMap();
				// Every map carries the requested parent, even for root folders that have no
				// parent_id row.
				map.put("parent_id", parent);

				Long id = cursor.getLong(0);
				if (id != null) {
					map.put("folder_id", cursor.getLong(0));
				}
				String name = cursor.getString(1);
				if (name != null && name.length() > 0) {
					map.put("name", name);
				}
				// Each folder row costs two more queries, one for rights and one for its survey
				// count.
				Long longval = getFolderLong(id, "rights");
				if (longval != null) {
					map.put("rights", longval);
				}
				Integer i = countSurveysInFolder(id);
				if (i != null) {
					map.put("survey_count", i);
				}
				list.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return list;
	}

	/**
	 * Reads the value as a long; null means no such row, and if several rows match, the last one
	 * wins.
	 */
	public Long getFolderLong(Long folder, String name) {
		Long ret = null;
		String[] selectionArgs = { String.valueOf(folder), name };
		Cursor cursor = database
				.getReadableDatabase()
				.rawQuery("SELECT value FROM folders WHERE id=? AND key=?;",
						selectionArgs);
		while (cursor.moveToNext()) {
			ret = cursor.getLong(0);
		}
		cursor.close();
		return ret;
	}

	public Long getShareFolderLong(Long folder, String name) {
		Long ret = null;
		String[] selectionArgs = { String.valueOf(folder), name };
		Cursor cursor = database
				.getReadableDatabase()
				.rawQuery(
						"SELECT value FROM share_folders WHERE id=? AND key=?;",
						selectionArgs);
		while (cursor.moveToNext()) {
			ret = cursor.getLong(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Same lookup as getSurveyValue but reads the value as a long; null means the survey has no
	 * such key.
	 */
	public Long getSurveyLong(String sid, String name, boolean isDesignData) {
		Long ret;
		String sql;
		if (isDesignData) {
			sql = "SELECT value FROM sid_data_design WHERE sid=? AND key=?;";
		} else {
			sql = "SELECT value FROM sid_data_public WHERE sid=? AND key=?;";
		}
		String[] selectionArgs = { sid, name };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);
		ret = null;
		while (cursor.moveToNext()) {
			ret = cursor.getLong(0);
		}
		cursor.close();
		return ret;
	}

	public Long getInviteQueueLong(String queueid, String name) {
		Long ret = null;
		String sql = "SELECT value FROM invitedsharefolders_queue WHERE queueid=? AND key=?;";
		String[] selectionArgs = { queueid, name };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);
		while (cursor.moveToNext()) {
			ret = cursor.getLong(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Same as listFolders but reads share_folders and adds no survey count, only rights.
	 */
	public List<Map> listShareFolders(Long parent, String filter) {
		List<Map> list = new ArrayList<Map>();

		String sql;
		if (0 == parent) {
			sql = "SELECT DISTINCT a.id,b.value,c.value FROM share_folders a "
					+ "LEFT JOIN share_folders b ON a.id =b.id AND b.key=? "
					+ "LEFT JOIN share_folders c ON a.id =c.id AND c.key=? "
					+ "WHERE (c.value=? OR c.value IS NULL) ORDER BY b.value ASC;";
		} else {
			sql = "SELECT DISTINCT a.id,b.value,c.value FROM share_folders a "
					+ "LEFT JOIN share_folders b ON a.id =b.id AND b.key=? "
					+ "LEFT JOIN share_folders c ON a.id =c.id AND c.key=? "
					+ "WHERE c.value=? ORDER BY b.value ASC;";
		}
		String[] selectionArgs = { "name", "parent_id", String.valueOf(parent) };
		Cursor cursor = database.getReadableDatabase().rawQuery(sql,
				selectionArgs);

		if (cursor.moveToFirst()) {
			do {
				Map map = new HashMap();
				map.put("parent_id", parent);

				Long id = cursor.getLong(0);
				if (id != null) {
					map.put("folder_id", cursor.getLong(0));
				}
				String name = cursor.getString(1);
				if (name != null && name.length() > 0) {
					map.put("name", name);
				}
				Long longval = getShareFolderLong(id, "rights");
				if (longval != null) {
					map.put("rights", longval);
				}
				list.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return list;
	}
}
