/*
 * Imports the device's address-book mobile numbers into the local contact store, then syncs them
 * with the server in a fixed chain of stages, each started when the previous one completes.
 * start() reads the contacts and saves them one per posted Handler message. It then requests the
 * friend, hidden and blocked lists in that order, checks registration status in batches of 30
 * numbers, and finally downloads contact photos one number at a time. Every server reply comes
 * back through onTaskResult, which routes it by task type. One ProgressDialog is shared across
 * stages, and the end of the chain is reported by a local broadcast chosen by mode.
 */
package com.mitenix.asking.contact;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitenix.asking.App;
import com.mitenix.asking.R;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.database.ContactStore;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instances keep the state of one run in their fields. The object registers itself as the listener
 * for every request it submits to the task queue.
 */
public class ContactImporter implements TaskResultListener {
    /**
     * Chooses the completion broadcast in notifyDone: 1 sends the first-refresh check, 2 sends the
     * contact-browser update, and any other value sends nothing. Mode 1 also lets start() skip the
     * import when the store already holds unfiltered contacts.
     */
    private int mode;
    /**
     * Set only after the block list has been fetched, and passed to getPhonesToCheck when the
     * first batch is loaded.
     */
    private boolean contactListsFetched;
    private Context context;
    private Fragment fragment;
    /**
     * Zero-based index of the batch of 30 numbers being checked. batchStart and batchEnd are the
     * inclusive indexes into phones for that batch.
     */
    private int batchIndex;
    private int batchStart;
    private int batchEnd;
    /**
     * Numbers to check with the server, loaded once when batchIndex is 0 and reused for the later
     * batches.
     */
    private ArrayList<String> phones;
    /**
     * Null whenever no dialog is showing. showProgress does nothing while this is set, so a later
     * stage either reuses the dialog or dismisses it first.
     */
    private ProgressDialog progressDialog;
    private ContactStore store;
    /**
     * Total returned by readPhoneContacts, used as the denominator of the import progress.
     */
    private int contactCount;
    /**
     * Index into photoPhones of the number whose photo was last requested.
     */
    private int photoIndex;
    private ArrayList<String> photoPhones;


    public ContactImporter(Context context, Fragment fragment, int mode) {
        this.store = App.contactStore;
        this.context = context;
        this.fragment = fragment;
        this.mode = mode;
    }

    /**
     * A non-null result is treated as failure: checking stops, the pending-check key is removed
     * and completion is reported. On success the returned "cphones" list updates registration
     * info. The next batch starts while batchIndex * 30 is below the list size; with 65 numbers,
     * batches 0, 1 and 2 run, and batchIndex 3 gives 90, which ends the check.
     */
    private void onCheckContactStatus(ServerRequestTask task, TaskResult result) {
        if (result != null) {
            dismissProgress();
            this.store.deleteByKey("MustCheckContactStatus");
            notifyDone();
            return;
        }
        ArrayList<java.util.Map> phones = (ArrayList<java.util.Map>) task.result.get("cphones");
        this.store.updateRegistrationInfo(phones);
        this.batchIndex++;
        if (this.batchIndex * 30 < this.phones.size()) {
            checkNextBatch();
        } else {
            // After the last batch the pending-check key is cleared and non-friends are removed
            // before the photo stage begins.
            dismissProgress();
            this.store.deleteByKey("MustCheckContactStatus");
            this.store.removeNonFriends();
            startPhotoDownload();
        }
    }

    private void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * A failed download or a missing file still advances photoIndex, so one bad photo does not
     * stop the stage. A saved photo is center-cropped to 136 by 136 and stored with its tag, and
     * the downloaded file is then deleted.
     */
    private void onPhotoDownloaded(ServerRequestTask task, TaskResult result) {
        if (result == null) {
            String photoPath = (String) task.result.get("PHOTO_PATH");
            File photoFile = new File(photoPath);
            if (photoFile.exists()) {
                String phone = (String) this.photoPhones.get(this.photoIndex);
                String photoTag = (String) task.result.get("phototag");
                Bitmap bm = BitmapFactory.decodeFile(photoPath);
                bm = ImageUtils.centerCropBitmap(bm, 136, 136);
                this.store.savePhotoWithTag(phone, photoTag, bm);
                try {
                    photoFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after both success and failure. Once the index reaches the list size, the dialog
        // closes and completion is reported.
        this.photoIndex++;
        if (this.photoPhones.size() > this.photoIndex) {
            downloadNextPhoto();
        } else {
            dismissProgress();
            if (this.photoPhones != null) {
                this.photoPhones = null;
            }
            notifyDone();
        }
    }

    /**
     * Only the "friend" stage creates a dialog; "hide" and "block" retitle the dialog that stage
     * opened, inserting the list name into the getting_x_list format. The list type travels in the
     * request params as "cltype" so the reply handler can tell which list came back.
     */
    private void fetchContactList(String type) {
        String title = null;
        if (type.equals("friend")) {
            title = App.context.getResources().getString(R.string.friends);
            showProgress(title);
        } else if (type.equals("hide")) {
            title = App.context.getResources().getString(R.string.hidden_user);
        } else if (type.equals("block")) {
            title = App.context.getResources().getString(R.string.blocked_user);
        }
        if (this.progressDialog != null) {
            title = String.format(App.context.getResources().getString(R.string.getting_x_list), title);
            this.progressDialog.setTitle(title);
        }
        HashMap<String, Object> params = new HashMap();
        params.put("cltype", type);
        App.taskQueue.submit(TaskType.SFSSTaskType_getcontactlist, params, this, false, this.context, this.fragment);
    }

    /**
     * Chains friend to hide to block, using the "cltype" echoed back in the task params. A
     * non-null result closes the dialog and ends the chain at that list, and no completion
     * broadcast is sent. After block, contactListsFetched is set and batch checking begins.
     */
    private void onContactListFetched(ServerRequestTask task, TaskResult result) {
        if (result != null) {
            dismissProgress();
            return;
        }
        ArrayList<String> phones = (ArrayList) task.result.get("cphones");
        String type = (String) task.params.get("cltype");
        this.store.updateFriendStatus(phones, type);
        if (type.equals("friend")) {
            fetchContactList("hide");
        } else if (type.equals("hide")) {
            fetchContactList("block");
        } else if (type.equals("block")) {
            dismissProgress();
            this.contactListsFetched = true;
            startCheckingBatches();
        }
    }

    /**
     * Loading is posted rather than called directly, so control returns to the message loop after
     * the dialog is shown and before the blocking contact read starts.
     */
    private void startImport() {
        showProgress(App.context.getResources().getString(R.string.importing_contact));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ContactImporter.this.loadContacts();
            }
        }, 0L);
    }

    /**
     * The whole address book is read in one synchronous call, and importNext then consumes the
     * resulting list by removing entries as it goes.
     */
    private void loadContacts() {
        final ArrayList<HashMap<String, Object>> contactList = readPhoneContacts(this.context);
        this.contactCount = contactList.size();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ContactImporter.this.importNext(contactList);
            }
        }, 0L);
    }

    /**
     * Imports the head of the list, removes it and reposts itself, so one contact is saved per
     * message and the dialog can update between contacts. With 4 contacts, after the first save 3
     * remain, which gives "[1 / 4]" and a progress of 25. An empty list, including an address book
     * with no mobiles, goes straight to onImportFinished.
     */
    private void importNext(final ArrayList<HashMap<String, Object>> contactList) {
        if (contactList.size() > 0) {
            HashMap<String, Object> contactInfo = (HashMap) contactList.get(0);
            // existedCheck is false here, so each contact read is saved without the duplicate and
            // editability checks.
            importContact(contactInfo, false, this.store, this.context);
            contactList.remove(0);
            String progress = String.format("[%d / %d]", this.contactCount - contactList.size(), this.contactCount);
            if (this.progressDialog != null) {
                this.progressDialog.setMessage(progress);
                double done = (double) (this.contactCount - contactList.size()) / this.contactCount * 100.0;
                this.progressDialog.setProgress((int) done);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ContactImporter.this.importNext(contactList);
                }
            }, 0L);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ContactImporter.this.onImportFinished();
                }
            }, 0L);
        }
    }

    /**
     * The import dialog is dismissed so that fetchContactList("friend") can open a new one with
     * the friends title; while a dialog is still set, showProgress keeps the old one.
     */
    private void onImportFinished() {
        dismissProgress();
        fetchContactList("friend");
    }

    private void showProgress(String title) {
        if (this.progressDialog != null) {
            return;
        }
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setTitle(title);
        // 1 is ProgressDialog.STYLE_HORIZONTAL, which shows the 0 to 100 bar that setProgress
        // fills.
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.show();
    }

    /**
     * Saves one contact map in the form built by readPhoneContacts, ignoring maps with a null or
     * empty "MOBILE". With existedCheck set, a number that is already stored and not editable, or
     * already present as a user, is left alone. A readable photo is cropped to 136 by 136 and
     * added to the same map under "PHOTO_BITMAP" before saving, so the caller's map is changed.
     */
    public static void importContact(HashMap<String, Object> contactInfo, boolean existedCheck, ContactStore cs, Context context) {
        if (contactInfo == null) {
            return;
        }
        String phone = (String) contactInfo.get("MOBILE");
        Uri photoUri = (Uri) contactInfo.get("PHOTO_URI");
        if (phone != null && !phone.isEmpty()) {
            if (existedCheck) {
                if (cs.countByPhone(phone) > 0 && !cs.isContactEditable(phone)) {
                    return;
                }
                if (cs.countUsersByPhone(phone) > 0) {
                    return;
                }
            }
            if (photoUri != null) {
                Bitmap bm = loadContactPhoto(context, photoUri);
                if (bm != null) {
                    bm = ImageUtils.centerCropBitmap(bm, 136, 136);
                    contactInfo.put("PHOTO_BITMAP", bm);
                }
            }
            cs.saveContact(contactInfo);
        }
    }

    /**
     * batchStart and batchEnd give an inclusive range of up to 30 indexes; batch 2 of 65 numbers
     * is 60 to 89, clamped to 64. The first call also loads the list, ends the run with notifyDone
     * if it is empty, and opens the dialog titled with the total count.
     */
    private void checkNextBatch() {
        this.batchStart = this.batchIndex * 30;
        this.batchEnd = ((this.batchIndex + 1) * 30) - 1;
        if (this.batchIndex == 0) {
            this.phones = this.store.getPhonesToCheck(this.contactListsFetched);
            if (this.phones.size() == 0) {
                notifyDone();
                return;
            }
            if (this.batchEnd > this.phones.size() - 1) {
                this.batchEnd = this.phones.size() - 1;
            }
            String progress = String.format("[%d / %d]", this.batchStart + 1, this.batchEnd + 1);
            showProgress(String.format(App.context.getResources().getString(R.string.checking_x_contacts), this.phones.size()));
            if (this.progressDialog != null) {
                this.progressDialog.setMessage(progress);
                this.progressDialog.setProgress(0);
            }
        }
        if (this.phones.size() == 0) {
            notifyDone();
            return;
        }
        if (this.batchEnd > this.phones.size() - 1) {
            this.batchEnd = this.phones.size() - 1;
        }
        ArrayList<String> phonenubers = new ArrayList();
        for (int i = this.batchStart; i <= this.batchEnd; i++) {
            String n = (String) this.phones.get(i);
            phonenubers.add(n);
        }
        HashMap<String, Object> params = new HashMap();
        params.put("phonearray", phonenubers);
        // The stored "newreg" preference is forwarded only when it equals "1".
        String reg = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("newreg", null);
        if (reg != null && (reg instanceof String) && reg.equals("1")) {
            params.put("newreg", reg);
        }
        // The message shows the one-based range of the current batch, for example "[31 / 60]" for
        // batch 1.
        String progress = String.format("[%d / %d]", this.batchStart + 1, this.batchEnd + 1);
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(progress);
            // Progress is based on the batch's nominal end; batch 0 of 65 numbers gives 30 / 65 *
            // 100, shown as 46.
            double percent = (double) ((this.batchIndex + 1) * 30) / this.phones.size() * 100.0;
            this.progressDialog.setProgress((int) percent);
        }
        App.taskQueue.submit(TaskType.SFSSTaskType_checkcontactstatus, params, this, false, this.context, this.fragment);
    }

    /**
     * Builds one map per distinct mobile number. Contacts without a phone are skipped, and for the
     * rest only phone rows whose type column data2 equals 2 (Phone.TYPE_MOBILE) are used. Numbers
     * are normalized, and a number already taken from any earlier contact is dropped, so a contact
     * with two different mobiles yields two maps. Each map holds "MOBILE", the given and family
     * names when present, and "PHOTO_URI" when the contact has a photo row.
     */
    public static ArrayList<HashMap<String, Object>> readPhoneContacts(Context context) {
        ArrayList<HashMap<String, Object>> contacts = new ArrayList();
        ArrayList<HashMap<String, String>> imCurrentContacts = new ArrayList();
        ArrayList<String> readMobilePhones = new ArrayList();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex("_id"));
                cur.getString(cur.getColumnIndex(Contacts.Photo.DISPLAY_NAME));
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(Contacts.Photo.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(Phone.CONTENT_URI, null, "contact_id = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        HashMap<String, Object> contact = new HashMap();
                        if (pCur.getInt(pCur.getColumnIndex("data2")) == 2) {
                            pCur.getColumnNames();
                            String data1 = pCur.getString(pCur.getColumnIndex("data1"));
                            data1 = AppUtils.normalizePhoneNumber(data1);
                            if (!(data1 == null || data1.length() <= 0 || readMobilePhones.contains(data1))) {
                                contact.put("MOBILE", data1);
                                readMobilePhones.add(data1);
                                String firstName = "";
                                String lastName = "";
                                String middleName = "";
                                // In a structured-name row, data2, data5 and data3 are the given,
                                // middle and family names; only the first row is read, and only
                                // the given and family names are stored.
                                Cursor nameCursor = cr.query(Data.CONTENT_URI, new String[]{"data2", "data5", "data3"}, "mimetype = 'vnd.android.cursor.item/name' AND contact_id = ?", new String[]{id}, null);
                                if (nameCursor.moveToNext()) {
                                    firstName = nameCursor.getString(nameCursor.getColumnIndex("data2"));
                                    middleName = nameCursor.getString(nameCursor.getColumnIndex("data5"));
                                    lastName = nameCursor.getString(nameCursor.getColumnIndex("data3"));
                                }
                                if (firstName != null) {
                                    contact.put("FIRST_NAME", firstName);
                                }
                                if (lastName != null) {
                                    contact.put("LAST_NAME", lastName);
                                }
                                Uri photoStreamUri = getContactPhotoUri(cr, id);
                                if (!(photoStreamUri == null || Uri.withAppendedPath(photoStreamUri, "photo") == null)) {
                                    contact.put("PHOTO_URI", photoStreamUri);
                                }
                                contacts.add(contact);
                                nameCursor.close();
                            }
                        }
                    }
                    pCur.close();
                }
            }
        }
        cur.close();
        return contacts;
    }

    /**
     * Shared end point for the import, status-check and photo stages.
     */
    private void notifyDone() {
        if (this.mode == 1) {
            sendFirstRefresh(true);
        } else if (this.mode == 2) {
            notifyContactBrowserUpdate(true);
        }
    }

    /**
     * Returns null when the contact has no photo stream or when opening or decoding throws. The
     * stream is opened through the application context's resolver.
     */
    public static Bitmap loadContactPhoto(Context context, Uri photoUri) {
        try {
            InputStream input = Contacts.openContactPhotoInputStream(App.context.getContentResolver(), photoUri);
            if (input == null) {
                return null;
            }
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only checks that the contact has a photo data row. The returned URI is the contact's own URI
     * built from the id, which is the form openContactPhotoInputStream takes. A missing row, a
     * null cursor or a query exception gives null.
     */
    public static Uri getContactPhotoUri(ContentResolver cr, String id) {
        try {
            Cursor cur = cr.query(Data.CONTENT_URI, null, "contact_id=?" + " AND " + "mimetype" + "='" + "vnd.android.cursor.item/photo" + "'", new String[]{id}, null);
            if (cur == null) {
                return null;
            }
            if (cur.moveToFirst()) {
                cur.close();
            } else {
                cur.close();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
    }

    /**
     * The "MUST_UPDATE_PHOTO" key is removed as soon as the list is read, before any download
     * runs. An empty list ends the run at once.
     */
    private void startPhotoDownload() {
        this.photoPhones = this.store.getPhonesNeedPhotoUpdate();
        this.store.deleteByKey("MUST_UPDATE_PHOTO");
        if (this.photoPhones.size() == 0) {
            this.photoPhones = null;
            notifyDone();
            return;
        }
        this.photoIndex = 0;
        String progress = String.format("[%d / %d]", this.photoIndex + 1, this.photoPhones.size());
        showProgress(String.format(App.context.getResources().getString(R.string.getting_x_contact_photo), this.photoPhones.size()));
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(progress);
            this.progressDialog.setProgress(0);
        }
        downloadNextPhoto();
    }

    private void notifyContactBrowserUpdate(boolean withAlert) {
        AppUtils.sendLocalBroadcast(this.context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
    }

    /**
     * The alert flag travels as a long of 1 under "NOTIFY_SHOW_ALERT"; without it the bundle is
     * empty.
     */
    private void sendFirstRefresh(boolean withAlert) {
        Intent intent = new Intent("NOTIFY_FIRST_REFRESH_CHECK");
        Bundle bundle = new Bundle();
        if (withAlert) {
            bundle.putLong("NOTIFY_SHOW_ALERT", Long.valueOf(1));
        }
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    private void startCheckingBatches() {
        this.batchIndex = 0;
        checkNextBatch();
    }

    /**
     * Passes the download directory and, when one exists, the dialog to the request. Progress
     * counts the photo being requested, so the second of 4 shows "[2 / 4]" and 50.
     */
    private void downloadNextPhoto() {
        String progress = String.format("[%d / %d]", this.photoIndex + 1, this.photoPhones.size());
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(progress);
            double percent = (double) (this.photoIndex + 1) / this.photoPhones.size() * 100.0;
            this.progressDialog.setProgress((int) percent);
        }
        String phone = (String) this.photoPhones.get(this.photoIndex);
        HashMap<String, Object> params = new HashMap();
        params.put("mphone", phone);
        params.put("mycontactphotodownloadpath", StoragePaths.getContactPhotoDir(App.context));
        if (this.progressDialog != null) {
            params.put("ProgressDialog", this.progressDialog);
        }
        App.taskQueue.submit(TaskType.SFSSTaskType_getcontactfile, params, this, false, this.context, this.fragment);
    }

    /**
     * Routes replies by task type. The contact-list type is checked in a separate if, and a null
     * task is ignored.
     */
    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result) {
        if (task != null) {
            if (TaskType.SFSSTaskType_checkcontactstatus == task.taskType) {
                onCheckContactStatus(task, result);
            } else if (TaskType.SFSSTaskType_getcontactfile == task.taskType) {
                onPhotoDownloaded(task, result);
            } else if (TaskType.SFSSTaskType_addtocontactlist == task.taskType) {
            }
            if (TaskType.SFSSTaskType_getcontactlist == task.taskType) {
                onContactListFetched(task, result);
            }
        }
    }

    /**
     * In mode 1, a store that already holds unfiltered contacts skips the whole chain and only
     * sends the completion broadcast; every other case starts a full import.
     */
    public void start() {
        if (1 == this.mode && this.store.countUnfiltered() > 0) {
            notifyDone();
        } else {
            startImport();
        }
    }

    /**
     * Mirrors the condition in start(). It returns true when start() would import, so the two must
     * be kept in step.
     */
    public boolean importNeeded() {
        // For example, mode 2 returns true whatever the store holds.
        return 1 != this.mode || this.store.countUnfiltered() <= 0;
    }
}
