/*
 * Stores and queries the results of one survey in a SQLite database kept in that survey's folder.
 * Each submitted result is a location number: its raw JSON goes to survey_location, per-question
 * answers go to result_info, and per-question settings go to question_info. A connection-only temp
 * table, temp_locations, holds sets of locations tagged with a query level. Most read methods join
 * these sets with a per-question snapshot table, and can also filter on the result_ignored mark in
 * survey_location. createTempQuestionTable must run for a qid before any query that names that
 * qid, and refresh fills level 0.
 */
package com.mitenix.asking.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.mitenix.asking.AppUtils;
import com.mitenix.asking.Gender;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.answer.Answer;

import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class SurveyDatabase {
    private Context context;
    /**
     * Every method takes its database from this helper, and the temp tables exist only on that
     * connection, so all reads and writes must go through it.
     */
    private SQLiteOpenHelper helper;
    private SurveyType config;
    private String surveyId;

    public SurveyDatabase(Context context, String surveyId,  SurveyType config) {
        this.context = context;
        this.surveyId = surveyId;
        this.config = config;
        // The database file sits in the folder AppUtils resolves for this survey id and survey
        // type.
        String dpPath = AppUtils.getSurveyFolder(context, surveyId, config);
        helper = new ResultDbHelper(context, dpPath);
        // temp_locations is created here, because nearly every query joins it and would fail on a
        // connection that lacks it.
        createTempLocationsTable();
    }

    /**
     * Binds one parameter by runtime type. Strings become TEXT, any Number becomes an INTEGER and
     * byte arrays become a BLOB. Any other value, null included, leaves the parameter unbound, and
     * SQLite treats an unbound parameter as NULL.
     */
    private static void bindValue(SQLiteStatement statement, int i, Object value) {
        if (value instanceof String) {
            statement.bindString(i, (String) value);
        } else if (value instanceof Number) {
            // longValue truncates, so a Double of 2.7 is stored as 2.
            statement.bindLong(i, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            statement.bindBlob(i, (byte[]) value);
        }
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b" and can
     * be used as a table or index name.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * With a null qid, queries run against result_info itself, which has the same location, key
     * and value columns, so they span every question. Otherwise the qid "q1" maps to
     * "temp_question_q1" in quotes, the snapshot built by createTempQuestionTable.
     */
    private String tableFor(String qid) {
        if (qid == null) return "result_info";
        return quoteIdentifier(String.format("temp_question_%s", qid));
    }

    /**
     * Builds a one-line summary of a location from the name, gender and birthyear answers of the
     * question table picked by source. Each found part is written as label:value followed by two
     * spaces, and parts with no stored answer are left out. With no answers at all, the result is
     * an empty string.
     */
    public String describePerson(Long location, String source, ResultFilter resultFilter) {
        String nameValue = queryAnswerText("name", source, location, resultFilter);
        String answer = "";

        if (nameValue != null) {
            answer += String.format("%s:%s  ", context.getString(R.string.name), nameValue);
        }

        Number genderValue = queryAnswerValue("gender", source, location, resultFilter);

        if (genderValue != null) {
            String genderNameValue = getGenderText(Gender.getGenderType(genderValue.intValue()));
            answer += String.format("%s:%s  ", context.getString(R.string.gender), genderNameValue);
        }

        Number ageValue = queryAnswerValue("birthyear", source, location, resultFilter);

        if (ageValue != null) {
            // Age is the current year minus the stored birth year: a birthyear of 1990 read in
            // year 2020 gives 30.
            Integer year = Calendar.getInstance().get(Calendar.YEAR);
            year = year - ageValue.intValue();
            answer += String.format("%s:%d  ", context.getString(R.string.age), year.intValue());
        }
        return answer;
    }

    /**
     * Part of the begin / mark / end trio on the helper's database. Only a transaction marked
     * successful here before endTransaction2 is committed; ending it without this call rolls it
     * back.
     */
    public void markTransactionSuccessful() {
        helper.getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * INSERT OR REPLACE lets a later write for the same qid and key overwrite the earlier one when
     * the table's constraints make them clash. It returns the new row id, or -1 when the insert
     * fails.
     */
    public long writeQuestionInfo(String key, String qid, Object number) {
        SQLiteDatabase database = helper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO question_info (qid, key, value) VALUES (?1, ?2, ?3);");
        statement.bindString(1, qid);
        statement.bindString(2, key);
        bindValue(statement, 3, number);
        long row = statement.executeInsert();
        statement.close();
        return row;
    }

    /**
     * Stores one answer field (key and value) for question qid at a location; this is the table
     * that the per-question snapshots copy from.
     */
    public long writeResultInfo(String key, Long location, String qid, Object number) {
        SQLiteDatabase database = helper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO result_info (location, qid, key, value) VALUES (?1, ?2, ?3, ?4);");
        statement.bindLong(1, location);
        statement.bindString(2, qid);
        statement.bindString(3, key);
        bindValue(statement, 4, number);
        long row = statement.executeInsert();

        // executeInsert reports a failed insert as -1 rather than throwing, so it is only logged
        // and handed back to the caller.
        if (-1L == row) {
            AppUtils.logDebug("writeIntoResultInfoDbWithKey: failed to write to DB");
        }

        statement.close();
        return row;
    }

    /**
     * Stores a per-location value such as result_json, result_ignored or sleeper_notpass; the
     * filters in the query methods look these keys up.
     */
    public long writeSurveyLocation(String key, Long location, Object number) {
        SQLiteDatabase database = helper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO survey_location (location, key, value) VALUES (?1, ?2, ?3);");
        statement.bindLong(1, location);
        statement.bindString(2, key);
        bindValue(statement, 3, number);
        long row = statement.executeInsert();

        if (-1L == row) {
            AppUtils.logDebug("writeIntoSurveyLocationDb: failed to write DB");
        }

        statement.close();
        return row;
    }

    /**
     * Adds a location to a tagged set, for example key query_level with value 2. All three
     * arguments are bound as text, and value is a TEXT column, so levels are matched later as text
     * such as "2". The primary key spans all three columns, so repeating a row replaces it instead
     * of duplicating it.
     */
    public long writeTempLocation(String key, Long location, Long num) {
        SQLiteDatabase database = helper.getWritableDatabase();
        SQLiteStatement stat = database.compileStatement("INSERT OR REPLACE INTO temp_locations (location,key,value) VALUES (?1,?2,?3)");
        stat.bindAllArgsAsStrings(new String[]{String.valueOf(location), key, String.valueOf(num)});
        long row = stat.executeInsert();
        stat.close();
        return row;
    }

    /**
     * Puts every location that has a stored result_json into query level 0, making level 0 the
     * full set of results. INSERT ... SELECT adds one row per location, and the returned number is
     * the row id of the last insert.
     */
    public long refresh() {
        SQLiteDatabase database = helper.getWritableDatabase();
        String sql = "INSERT OR REPLACE INTO temp_locations (location,key,value) SELECT location,?1 ,?2  FROM survey_location WHERE key=?3";
        SQLiteStatement stat = database.compileStatement(sql);
        // ?1 and ?2 become the key and value written for each row, and ?3 picks which
        // survey_location rows are copied.
        stat.bindAllArgsAsStrings(new String[]{"query_level", "0", "result_json"});
        long result = stat.executeInsert();
        stat.close();
        return result;
    }

    /**
     * Records one submitted result at a location. The raw JSON is saved first, then each element
     * of answeredarray is parsed and its question info and answers are written. The number
     * argument is not read here.
     */
    public void writeStatistics(String resultJson, Long location, Number number) {
        Calendar.getInstance();
        // This result_json row is what marks a location as a stored result for refresh,
        // getResultCount and querySurveyValue.
        writeSurveyLocation("result_json", location, resultJson);
        // The parsed result is cast to LinkedTreeMap, so the JSON root must be an object; the elements of
        // "answeredarray" are cast the same way.
        Type type = new com.google.gson.reflect.TypeToken<Map<String, Object>>(){}.getType();
        LinkedTreeMap survey = (LinkedTreeMap) new com.google.gson.Gson().fromJson(resultJson, type);

        if (survey.containsKey("answeredarray")) {
            ArrayList answeredArray = (ArrayList) survey.get("answeredarray");
            for (int sn = 0; sn < answeredArray.size(); sn++) {
                LinkedTreeMap answerMap = (LinkedTreeMap) answeredArray.get(sn);
                String qid;
                // A missing qid falls back to one derived from the element's position in
                // answeredarray.
                if (answerMap.containsKey("qid")) {
                    qid = (String)answerMap.get("qid");
                } else {
                    qid = AppUtils.qidForIndex(sn);
                }
                Number questionType = null;
                // Gson reads JSON numbers as Double, so the value is cut to an int before being
                // stored as the question's type.
                if (answerMap.containsKey("questiontype")) {
                    questionType = ((Number)answerMap.get("questiontype")).intValue();
                    writeQuestionInfo("questiontype", qid, questionType);
                }
                // A question that has qid_source is flagged in question_info as a sleeper.
                if (answerMap.containsKey("qid_source")) {
                    String qid_source = (String)answerMap.get("qid_source");
                    writeQuestionInfo("sleeper", qid, 1);

                    if (answerMap.containsKey("choices")) {
                        ArrayList choices = (ArrayList)answerMap.get("choices");

                        // The item's choices are scanned for an entry whose own qid equals this
                        // question's qid. If that entry's first nested choice differs from the
                        // first element of the outer choices, the location is marked
                        // sleeper_notpass.
                        for (Object answer : choices) {
                            LinkedTreeMap answer2 = (LinkedTreeMap) answer;
                            if (((String)answer2.get("qid")).equals(qid) && answer2.containsKey("choices")) {
                                ArrayList sleeps = (ArrayList)answer2.get("choices");
                                if (sleeps.size() > 0 && sleeps.size() > 0 && !((LinkedTreeMap)choices.get(0)).equals(sleeps.get(0))) {
                                    writeSurveyLocation("sleeper_notpass", location, 1);
                                }
                            }
                        }
                    }
                }

                // The question type picks the Answer subtype, which is given this database so it
                // can write its own rows for the item.
                QuestionType questionType2 = QuestionType.getQuestionType(questionType.intValue());
                Answer answerObject = Answer.create(context, surveyId, config, questionType2, this);

                answerObject.submitAnswers(answerMap, location, qid);
            }
        }

        String dubug = "Write statistic..." + location;
        AppUtils.logDebug(dubug);
    }

    /**
     * Opens a transaction on the helper's database; it must be closed with endTransaction2 on the
     * same thread.
     */
    public void beginTransaction2() {
        helper.getWritableDatabase().beginTransaction();
    }

    /**
     * IF NOT EXISTS keeps rows already in the table when this runs again on the same connection.
     * An SQL error is logged and not rethrown.
     */
    public void createTempLocationsTable() {
        try {
            helper.getWritableDatabase().execSQL("CREATE TEMP TABLE IF NOT EXISTS temp_locations (location INTEGER,key TEXT,value TEXT, PRIMARY KEY(location,key,value))");
        } catch (SQLException e) {
            AppUtils.logDebug("createTempLocationsTable: " + e.toString());
        }
    }

    /**
     * Rebuilds the snapshot table of one question's rows from result_info, then indexes it. The
     * old table is dropped first because CREATE ... IF NOT EXISTS would otherwise keep a stale
     * copy. The qid is bound as a parameter in the SELECT, but it goes into the table and index
     * names through quoteIdentifier.
     */
    public void createTempQuestionTable(String qid) {
        String sql = "SELECT location,key,value FROM result_info WHERE qid=?";
        // CREATE ... AS SELECT is a snapshot, so the copy is made anew on each call and takes in
        // results written since the last one.
        String sql2 = String.format("CREATE TEMP TABLE IF NOT EXISTS %s AS %s", tableFor(qid), sql);
        try {
            helper.getWritableDatabase().execSQL(String.format("DROP TABLE IF EXISTS %s", tableFor(qid)));
            helper.getWritableDatabase().execSQL(sql2, new Object[]{qid});
            // The index on (key, value) serves the lookups by key and value that the count and
            // query methods make on this table.
            sql2 = String.format("CREATE INDEX IF NOT EXISTS %s ON %s(key,value)", quoteIdentifier(String.format("temp_question_%s_key_value", qid)), tableFor(qid));
            helper.getWritableDatabase().execSQL(sql2);
        } catch (SQLException e) {
            AppUtils.logDebug("createTempQuestionTable: " + e.toString());
        }
    }

    /**
     * Deletes one key of one location and returns how many rows went; that is 0 when none matched.
     */
    public long deleteFromSurveyLocation(String key, Long location) {
        SQLiteDatabase database = helper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement("DELETE FROM survey_location WHERE location=?1 AND key=?2;");
        statement.bindLong(1, location);
        statement.bindString(2, key);
        long row = statement.executeUpdateDelete();
        if (-1L == row) {
            AppUtils.logDebug("deleteFromSurveyLocationDb: failed to delete from DB");
        }
        statement.close();
        return row;
    }

    /**
     * Removes a tag from every location at once, such as dropping the whole of query level 3, and
     * returns the number of rows removed.
     */
    public long deleteFromTempLocations(String key, Long num) {
        SQLiteDatabase database = helper.getWritableDatabase();
        SQLiteStatement stat = database.compileStatement("DELETE FROM temp_locations WHERE key=?1 AND value=?2");
        stat.bindAllArgsAsStrings(new String[]{key, String.valueOf(num)});
        long row = stat.executeUpdateDelete();
        stat.close();
        return row;
    }

    /**
     * Commits the transaction if markTransactionSuccessful was called since beginTransaction2;
     * otherwise it rolls it back.
     */
    public void endTransaction2() {
        helper.getWritableDatabase().endTransaction();
    }

    /**
     * Maps the two gender values to their localized names; any other value yields null.
     */
    public String getGenderText(Gender genderType) {
        String result;
        switch (genderType) {
            case MALE:
                result = context.getString(R.string.male);
                break;
            case FEMALE:
                result = context.getString(R.string.female);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Holder for one location and its value; both stay null when a query finds no row.
     */
    public class LocationValue<T> {
        private Long location;
        private T value;

        public Long getLocation() {
            return location;
        }

        public void setLocation(Long location) {
            this.location = location;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

    /**
     * ALL ignores the result_ignored mark, SKIPPED_RESULT keeps only locations whose
     * result_ignored value is non-null, and NON_SKIPPED_RESULT keeps only those without one.
     */
    public enum ResultFilter {
        ALL,
        SKIPPED_RESULT,
        NON_SKIPPED_RESULT
    }

    /**
     * Counts, per distinct answer value of key, the rows of the question's table whose location is
     * in the given query level. The list has one count per group. When value is set, only rows
     * equal to it count, giving at most one element.
     */
    public ArrayList<Long> countResultsByValue(String qid, String key, Object value, Long level, ResultFilter resultFilter) {
        ArrayList<Long> results = new ArrayList<>();
        String sql;
        String valueKeyword = "";

        // ?5 is only referenced, and only bound, when a value is given.
        if (value != null) {
            valueKeyword = "AND a.value=?5";
        }

        String tableName = tableFor(qid);
        String filterKeyword = null;

        // The parameter slots are shared by all three queries: ?1 and ?2 select the level rows in
        // temp_locations, ?3 is the result_ignored key and ?4 is the answer key. A left join
        // followed by IS NOT NULL keeps only the matched locations.
        switch (resultFilter) {
            case ALL:
                filterKeyword = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 WHERE a.key=?4 %s AND b.location IS NOT NULL GROUP BY a.value", tableName, valueKeyword);
                break;
            case NON_SKIPPED_RESULT:
                filterKeyword = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 %s AND b.value IS NOT NULL AND c.location IS NULL GROUP BY a.value", tableName, valueKeyword);
                break;
            case SKIPPED_RESULT:
                filterKeyword = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 %s AND b.location IS NOT NULL AND c.value IS NOT NULL GROUP BY a.value", tableName, valueKeyword);
                break;
        }
        sql = filterKeyword;

        // The order of this list fixes the numbers ?1 to ?5, so it must stay in step with the SQL
        // above.
        ArrayList<String> args = new ArrayList<>();
        args.add("query_level");
        args.add(String.valueOf(level));
        args.add("result_ignored");
        args.add(key);

        if (value != null) {
            args.add(String.valueOf(value));
        }
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor =  database.rawQuery(sql, args.toArray(new String[0]));

        while (cursor.moveToNext()) {
            Long count = cursor.getLong(0);
            results.add(count);
        }
        cursor.close();
        return results;
    }

    /**
     * Finds the location at position offset, counting from 0 in ascending order, among distinct
     * locations in the level whose answer contains the search text. It returns null when there are
     * fewer matches. The text first passes through buildFilterValue, so "male" or a small age
     * becomes a stored number limited to its key.
     */
    public Number queryLocationAtOffset(String qid, String value, Long offset, Long level, ResultFilter filter) {
        String tableName = tableFor(qid);
        String valueKeyword;
        String[] params = new String[1];
        // params[0] may come back as a clause such as a.key='gender' AND, which is pasted in front
        // of the LIKE condition.
        value = buildFilterValue(value, params);
        // params[0] is still null when buildFilterValue does not fill it, and then no key
        // restriction is added to the WHERE clause.
        valueKeyword = params[0] == null ? "" : params[0];
        Long number = null;
        String sql;

        // The search text is bound as ?5 instead of being pasted into the LIKE pattern
        switch (filter) {
            case ALL:
                sql = String.format("SELECT DISTINCT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 WHERE %s a.value LIKE '%%' || ?5 || '%%' AND b.location IS NOT NULL ORDER BY a.location ASC LIMIT 1 OFFSET ?4", tableName, valueKeyword);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT DISTINCT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE %s a.value LIKE '%%' || ?5 || '%%' AND b.location IS NOT NULL AND c.value IS NULL ORDER BY a.location ASC LIMIT 1 OFFSET ?4", tableName, valueKeyword);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT DISTINCT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE %s a.value LIKE '%%' || ?5 || '%%' AND b.location IS NOT NULL AND c.value IS NOT NULL ORDER BY a.location ASC LIMIT 1 OFFSET ?4", tableName, valueKeyword);
                break;
            default:
                sql = null;
                break;
        }

        SQLiteDatabase database = helper.getReadableDatabase();
        // The search text goes last as ?5, after the offset as ?4, matching the numbers in the
        // SQL; in a LIKE pattern, % and _ inside it still act as wildcards.
        Cursor cursor = database.rawQuery(sql, new String[]{"query_level", String.valueOf(level), "result_ignored", String.valueOf(offset), value});

        // LIMIT 1 yields at most one row, so the loop keeps that single location or leaves null.
        while (cursor.moveToNext()) {
            Long location2 = cursor.getLong(0);
            number = location2;
        }
        cursor.close();
        return number;
    }

    /**
     * Counts rows of key in the level whose answer lies between start and end, both ends included;
     * for example start 18 and end 30 counts 18 and 30 themselves.
     */
    public Long countResultsInRange(String qid, String key, Long start, Long end, Long level, ResultFilter filter) {
        Long number = 0L;
        String tableName = tableFor(qid);
        String sql;

        switch (filter) {
            case ALL:
                sql = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 WHERE a.key=?4 AND a.value>=?5 AND a.value<=?6 AND b.location IS NOT NULL", tableName);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 AND a.value>=?5 AND a.value<=?6 AND b.location IS NOT NULL AND c.value IS NOT NULL", tableName);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 AND a.value>=?5 AND a.value<=?6 AND b.location IS NOT NULL AND c.value IS NULL", tableName);
                break;
            default:
                sql = null;
                break;
        }

        SQLiteDatabase database = helper.getReadableDatabase();
        // The bounds are bound as strings, so how they compare with a.value depends on the
        // affinity of that column.
        Cursor cursor = database.rawQuery(sql, new String[]{"query_level", String.valueOf(level), "result_ignored", key, String.valueOf(start), String.valueOf(end)});

        while (cursor.moveToNext()) {
            Long count = cursor.getLong(0);
            number = count;
        }

        cursor.close();
        return number;
    }

    /**
     * Like countResultsByValue but without grouping: it returns one total, or 0 if the cursor
     * yields nothing.
     */
    public Long countResults(String qid, String key, Object value, Long level, ResultFilter resultFilter) {
        Long returnValue = 0L;
        String sql = null;
        String valueKeyword = "";

        if (value != null) {
            valueKeyword = "AND a.value=?5";
        }

        String tableName = tableFor(qid);

        switch (resultFilter) {
            case ALL:
                sql = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 WHERE a.key=?4 %s AND b.location IS NOT NULL", tableName, valueKeyword);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 %s AND b.location IS NOT NULL AND c.value IS NOT NULL ", tableName, valueKeyword);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT COUNT(1) FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 %s AND b.value IS NOT NULL AND c.location IS NULL", tableName, valueKeyword);
                break;
        }

        ArrayList<String> list = new ArrayList<>();
        list.add("query_level");
        list.add(String.valueOf(level));
        list.add("result_ignored");
        list.add(key);

        if (value != null) {
            list.add(String.valueOf(value));
        }

        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, list.toArray(new String[0]));

        // COUNT without GROUP BY yields one row, so this takes that single total.
        while (cursor.moveToNext()) {
            Long count = cursor.getLong(0);
            returnValue = count;
        }
        cursor.close();
        return returnValue;
    }

    /**
     * Returns the location and value at position offset among the level's rows for key, optionally
     * one row per distinct value. The value argument is not used by the query, and both fields
     * stay null when offset is past the end.
     */
    public LocationValue<String> queryLocationValuePair(String qid, String key, Object value, Long offset, Long level, ResultFilter filter, boolean group) {
        LocationValue<String> pair = new LocationValue<>();
        String groupBy = "";

        if (group) {
            groupBy = "GROUP BY a.value";
        }
        String tableName = tableFor(qid);
        String sql = null;

        switch (filter) {
            case ALL:
                sql = String.format("SELECT a.location,a.value FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 WHERE a.key=?4 AND b.location IS NOT NULL %s LIMIT 1 OFFSET ?5", tableName, groupBy);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT a.location,a.value FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 AND b.location IS NOT NULL AND c.value IS NULL %s LIMIT 1 OFFSET ?5", tableName, groupBy);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT a.location,a.value FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 AND b.location IS NOT NULL AND c.value IS NOT NULL %s LIMIT 1 OFFSET ?5", tableName, groupBy);
                break;
        }

        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, new String[]{"query_level", String.valueOf(level), "result_ignored", key, String.valueOf(offset)});

        while (cursor.moveToNext()) {
            pair.setLocation(cursor.getLong(0));
            pair.setValue(cursor.getString(1));
        }
        cursor.close();
        return pair;
    }

    /**
     * Lists, in ascending order, the locations in the level that are not marked result_ignored and
     * have no non-null value for key in the question's table.
     */
    public ArrayList<Long> queryUnansweredLocations(String key, String qid, Long level) {
        ArrayList<Long> results = new ArrayList<>();
        String tableName = tableFor(qid);

        // survey_location has several rows per location, one for each key, so DISTINCT folds them
        // to one location each. The IS NULL tests on b and c turn the left joins into "has no such
        // row" checks.
        String sql = String.format("SELECT DISTINCT a.location FROM survey_location a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 LEFT JOIN %s c ON a.location=c.location AND c.key=?2 LEFT JOIN temp_locations d ON a.location=d.location AND d.key=?3 AND d.value=?4 WHERE b.key IS NULL AND c.value IS NULL AND d.location IS NOT NULL ORDER BY a.location ASC", tableName);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, new String[]{"result_ignored", key, "query_level", String.valueOf(level)});

        while (cursor.moveToNext()) {
            Long sid = cursor.getLong(0);
            results.add(sid);
        }
        cursor.close();
        return results;
    }

    /**
     * Returns the location of every row of key in the level with a value between the two bounds,
     * both included. A location appears once for each matching row, with no duplicates removed and
     * no order set.
     */
    public ArrayList<Long> queryLocationsInRange(String qid, String key, Long startValue, Long endValue, Long level, ResultFilter filter) {
        ArrayList<Long> list = new ArrayList<>();
        String tableName = tableFor(qid);
        String sql;

        switch (filter) {
            case ALL:
                sql = String.format("SELECT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 WHERE a.key=?4 AND a.value>=?5 AND a.value<=?6 AND b.location IS NOT NULL", tableName);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 AND a.value>=?5 AND a.value<=?6 AND b.location IS NOT NULL AND c.value IS NOT NULL", tableName);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 AND a.value>=?5 AND a.value<=?6 AND b.location IS NOT NULL AND c.value IS NULL", tableName);
                break;
            default:
                sql = null;
                break;
        }

        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, new String[]{"query_level", String.valueOf(level), "result_ignored", key, String.valueOf(startValue), String.valueOf(endValue)});

        while (cursor.moveToNext()) {
            Long sid = cursor.getLong(0);
            list.add(sid);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the location of each row of key in the level, narrowed to rows equal to value when
     * it is not null. There is one entry per matching row, in no set order.
     */
    public ArrayList<Long> queryLocationsByValue(String qid, String key, Object value, Long level, ResultFilter resultFilter) {
        ArrayList<Long> results = new ArrayList<>();
        String sql = null;
        String valueKeyword = "";
        if (value != null) {
            valueKeyword = "AND a.value=?5";
        }
        String tableName = tableFor(qid);

        switch (resultFilter) {
            case ALL:
                sql = String.format("SELECT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 WHERE a.key=?4 %s AND b.location IS NOT NULL", tableName, valueKeyword);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 %s AND b.location IS NOT NULL AND c.value IS NOT NULL", tableName, valueKeyword);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT a.location FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 %s AND b.location IS NOT NULL AND c.value IS NULL", tableName, valueKeyword);
                break;
        }

        ArrayList<String> list = new ArrayList<>();
        list.add("query_level");
        list.add(String.valueOf(level));
        list.add("result_ignored");
        list.add(key);

        if (value != null) {
            list.add(String.valueOf(value));
        }
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, list.toArray(new String[0]));

        while (cursor.moveToNext()) {
            Long location = cursor.getLong(0);
            results.add(location);
        }
        cursor.close();
        return results;
    }

    /**
     * Returns the answers for key in the level sorted by value and, through locations, the
     * location of each answer at the same index. With groupByValue, a value is listed once, with
     * the location of one of its rows. The value argument is not used by the query.
     */
    public ArrayList<String> queryValuesOrdered(String qid, String key, Object value, Long level, ResultFilter resultFilter, boolean groupByValue, ArrayList<Long> locations) {
        ArrayList<String> answers = new ArrayList<>();
        // A null list is swapped for a local one, so the query still runs but the caller gets no
        // locations back.
        if (locations == null) {
            locations = new ArrayList<>();
        }

        String sql;
        String extraBy = "";
        if (groupByValue) {
            extraBy = "GROUP BY a.value";
        }
        String tableName = tableFor(qid);

        switch (resultFilter) {
            case ALL:
                sql = String.format("SELECT a.location,a.value FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 WHERE a.key=?4 AND b.location IS NOT NULL %s ORDER BY a.value ASC", tableName, extraBy);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT a.location,a.value FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 AND b.location IS NOT NULL AND c.value IS NULL %s ORDER BY a.value ASC", tableName, extraBy);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT a.location,a.value FROM %s a LEFT JOIN temp_locations b ON a.location=b.location AND b.key=?1 AND b.value=?2 LEFT JOIN survey_location c ON a.location=c.location AND c.key=?3 WHERE a.key=?4 AND b.location IS NOT NULL AND c.value IS NOT NULL %s ORDER BY a.value ASC", tableName, extraBy);
                break;
            default:
                sql = null;
                break;
        }

        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, new String[]{"query_level", String.valueOf(level), "result_ignored", key});

        // Both lists grow together, so answers.get(i) belongs to locations.get(i).
        while (cursor.moveToNext()) {
            Long location = cursor.getLong(0);
            locations.add(location);
            String answer = cursor.getString(1);
            answers.add(answer);
        }
        cursor.close();
        return answers;
    }

    /**
     * Reads key's value at one location as a number, or null if no row passes the filter. If
     * several rows match, the last one read wins.
     */
    public Number queryAnswerValue(String key, String qid, Long location, ResultFilter filter) {
        String sql;
        String tableName = tableFor(qid);
        Number number = null;

        switch (filter) {
            case ALL:
                sql = String.format("SELECT a.value FROM %s a WHERE a.key=?2 AND a.location=?3", tableName);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT a.value FROM %s a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 WHERE a.key=?2 AND a.location=?3 AND b.value IS NOT NULL", tableName);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT a.value FROM %s a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 WHERE a.key=?2 AND a.location=?3 AND b.value IS NULL", tableName);
                break;
            default:
                sql = null;
                break;
        }
        SQLiteDatabase database = helper.getReadableDatabase();
        // ?1 is result_ignored, ?2 the key and ?3 the location; the ALL query simply does not
        // reference ?1.
        Cursor cursor = database.rawQuery(sql, new String[]{"result_ignored", key, String.valueOf(location)});

        // getLong converts whatever is stored to an integer, so a text or decimal value may come
        // back truncated or as 0.
        while (cursor.moveToNext()) {
            Number value = cursor.getLong(0);
            number = value;
        }
        cursor.close();
        return number;
    }

    /**
     * Text counterpart of queryAnswerValue: the same filters and parameters, but the value is read
     * with getString, and null is returned when no row matches.
     */
    public String queryAnswerText(String key, String qid, Long location, ResultFilter resultFilter) {
        String sql;
        String tableName = tableFor(qid);
        String returnValue = null;

        switch (resultFilter) {
            case ALL:
                sql = String.format("SELECT a.value FROM %s a WHERE a.key=?2 AND a.location=?3", tableName);
                break;
            case NON_SKIPPED_RESULT:
                sql = String.format("SELECT a.value FROM %s a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 WHERE a.key=?2 AND a.location=?3 AND b.value IS NULL", tableName);
                break;
            case SKIPPED_RESULT:
                sql = String.format("SELECT a.value FROM %s a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 WHERE a.key=?2 AND a.location=?3 AND b.value IS NOT NULL", tableName);
                break;
            default:
                sql = null;
                break;
        }

        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, new String[]{"result_ignored", key, String.valueOf(location)});

        while (cursor.moveToNext()) {
            String value = cursor.getString(0);
            returnValue = value;
        }

        cursor.close();
        return returnValue;
    }

    /**
     * Translates display text into a stored value: a gender name becomes its number, and a one- or
     * two-digit number is read as an age and turned into a birth year.
     */
    public String buildFilterValue(String value, String[] strArr) {
        // str stays empty unless the text is exactly one of the two localized gender names.
        String str;

        if (this.context.getString(R.string.male).equals(value)) {
            str = String.format("%d", Gender.getValue(Gender.MALE));
        } else if (this.context.getString(R.string.female).equals(value)) {
            str = String.format("%d", Gender.getValue(Gender.FEMALE));
        } else {
            str = "";
        }
        if (str.length() == 0) {
            // Only one or two digits count as an age, and isDigits rejects an empty string. A
            // four-digit text such as 1990 therefore falls through unchanged.
            if (value.length() <= 2 && org.apache.commons.lang3.math.NumberUtils.isDigits(value)) {
                int year = Calendar.getInstance().get(Calendar.YEAR);
                // Example: the text "30" in 2024 gives a birth year of 1994.
                str = String.valueOf(year - Integer.valueOf(value).intValue());
                // An empty array lets the caller skip the key restriction; only its first slot is
                // ever written.
                if (strArr.length != 0) {
                    strArr[0] = String.format("a.key='%s' AND ", "birthyear");
                }
                // For an age the returned search text is the birth year, limited to the
                // birthyear key through strArr[0].
                return str;
            }
            // Other text is returned as it is, and strArr is left untouched.
            return value;
        } else if (strArr.length == 0) {
            return str;
        } else {
            strArr[0] = String.format("a.key='%s' AND ", "gender");
            return str;
        }
    }

    /**
     * Finds a question whose question_info row has this key and value, for example the qid whose
     * questiontype equals a number. It returns the last match read, or null.
     */
    public String queryQidByKeyValue(String key, Object number) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT qid FROM question_info WHERE key=?1 AND value=?2", new String[]{key, String.valueOf(number)});
        String answer = null;

        while (cursor.moveToNext()) {
            answer = cursor.getString(0);
        }

        cursor.close();
        return answer;
    }

    /**
     * Reads a per-location value from survey_location, or returns null when none is stored.
     */
    public Object querySurveyValue(String key, Long location) {
        String[] params = {String.valueOf(location), key};
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value FROM survey_location WHERE location=?1 AND key=?2;", params);
        Object object = null;

        while (cursor.moveToNext()) {
            // result_json is JSON text and is returned as a String; every other key is read as a
            // Long.
            if ("result_json".equals(key)) {
                String json = cursor.getString(0);
                object = json;
            } else {
                Long number = Long.valueOf(cursor.getLong(0));
                object = number;
            }
        }
        cursor.close();
        return object;
    }

    /**
     * Counts the locations that have a stored result JSON, that is, all results saved by
     * writeStatistics.
     */
    public Long getResultCount() {
        Long totalCount = 0L;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM survey_location WHERE key=?1;", new String[]{"result_json"});

        while (cursor.moveToNext()) {
            Long count = cursor.getLong(0);
            totalCount = count;
        }

        cursor.close();
        return totalCount;
    }

    /**
     * Returns the location at position index, counting from 0 in ascending order, within a query
     * level after the skip filter. It returns null past the end.
     */
    public Number queryLocationAtIndex(Long index, Long level, ResultFilter filter) {
        String sql;
        Long location = null;

        switch (filter) {
            case ALL:
                sql = "SELECT location FROM temp_locations WHERE key=?2 AND value=?3 ORDER BY location ASC LIMIT 1 OFFSET ?4";
                break;
            case NON_SKIPPED_RESULT:
                sql = "SELECT a.location FROM temp_locations a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 WHERE a.key=?2 AND a.value=?3 AND b.value IS NULL ORDER BY a.location ASC LIMIT 1 OFFSET ?4";
                break;
            case SKIPPED_RESULT:
                sql = "SELECT a.location FROM temp_locations a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 WHERE a.key=?2 AND a.value=?3 AND b.value IS NOT NULL ORDER BY a.location ASC LIMIT 1 OFFSET ?4";
                break;
            default:
                sql = null;
                break;
        }

        // ?1 is result_ignored, ?2 and ?3 pick the level and ?4 is the position; the level is
        // matched as text, as it was stored by writeTempLocation.
        String[] params = {"result_ignored", "query_level", String.valueOf(level), String.valueOf(index)};
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, params);

        while (cursor.moveToNext()) {
            Long sid = cursor.getLong(0);
            location = sid;
        }

        cursor.close();
        return location;
    }

    /**
     * Counts the locations in a query level after the skip filter; paired with
     * queryLocationAtIndex, it bounds the valid indexes from 0 to count minus 1.
     */
    public Long countTempLocations(Long level, ResultFilter resultFilter) {
        Long count = 0L;
        String sql;

        switch (resultFilter) {
            case ALL:
                sql = "SELECT COUNT(1) FROM temp_locations WHERE key=?2 AND value=?3";
                break;
            case NON_SKIPPED_RESULT:
                sql = "SELECT COUNT(1) FROM temp_locations a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 WHERE a.key=?2 AND a.value=?3 AND b.value IS NULL";
                break;
            case SKIPPED_RESULT:
                sql = "SELECT COUNT(1) FROM temp_locations a LEFT JOIN survey_location b ON a.location=b.location AND b.key=?1 WHERE a.key=?2 AND a.value=?3 AND b.value IS NOT NULL";
                break;
            default:
                sql = null;
                break;
        }
        SQLiteDatabase db = helper.getReadableDatabase();

        String[] params = {"result_ignored", "query_level", String.valueOf(level)};
        Cursor cursor = db.rawQuery(sql, params);

        while (cursor.moveToNext()) {
            Long countValue = cursor.getLong(0);
            count = countValue;
        }
        cursor.close();
        return count;
    }
}
