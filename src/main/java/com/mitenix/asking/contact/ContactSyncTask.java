/*
 * Refreshes one contact from the server, given a phone number and country code. start checks the
 * number, then requests its contact status. A non-empty reply updates the contact store, and a
 * photo is downloaded only if this phone is among those flagged for a photo update. Every path
 * ends in handleResult, which reports through onComplete or onError; the base versions throw, so a
 * caller must subclass to receive results. A progress dialog is shown around each server call and
 * dismissed before the reply is handled.
 */
package com.mitenix.asking.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.fragment.ProgressDialogFragment;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactSyncTask {
    private Fragment fragment;
    private Context context;
    private String phoneNumber;
    private String countryCode;
    private ProgressDialogFragment progressFragment;
    private ProgressDialog progressDialog;
    /**
     * Holds the request currently in flight: the status check first, then possibly the photo
     * download.
     */
    private ServerTask serverTask;

    public ContactSyncTask(String cCode, String phoneNum, Context ctx, Fragment frg) {
        phoneNumber = phoneNum;
        countryCode = cCode;
        context = ctx;
        fragment = frg;
    }

    // Expected to be overridden by callers.
    public void onComplete(Context ctx, Fragment frg) {
        // throw null raises a NullPointerException.
        throw null;
    }

    public void onError(TaskResult error, Context ctx, Fragment frg) {
        throw null;
    }

    /**
     * A null error means success; every path in this class finishes here.
     */
    private void handleResult(TaskResult error) {

        if(error != null) {
            onError(error, context, fragment);
        } else{
            onComplete(context, fragment);
        }
    }

    /**
     * The title changes per step. The dialog is wrapped in a non-cancelable ProgressDialogFragment
     * and shown through the current activity's fragment manager. That requires App.currentActivity
     * to be a MyTabsActivity, or the cast throws ClassCastException.
     */
    private void showProgress(String text) {
        if (progressDialog != null) return;
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(text);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressFragment = new ProgressDialogFragment();
        progressFragment.dialog = progressDialog;
        progressFragment.setCancelable(false);
        progressFragment.show(((MyTabsActivity) App.currentActivity).currentFragmentManager(), "prgs_dlg");
    }

    /**
     * progressDialog and progressFragment are set and cleared together, so one null check covers
     * both.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressFragment.dismiss();
            progressFragment = null;
            progressDialog = null;
        }
    }

    private void saveContactPhoto(Map<String, Object> resp, String phone_number) {
        // The reply must carry PHOTO_PATH, because new File(null) throws NullPointerException.
        File contact_photo = new File((String) resp.get("PHOTO_PATH"));
        if(contact_photo.exists()) {
            String phototag = (String) resp.get("phototag");
            Bitmap bitmap = BitmapFactory.decodeFile(contact_photo.getAbsolutePath());
            // Crops the decoded image to a 136 by 136 square before storing it under the phone
            // number with the reply's phototag.
            bitmap = ImageUtils.centerCropBitmap(bitmap,136,136);

            App.contactStore.savePhotoWithTag(phone_number, phototag, bitmap);
            try {
                // The downloaded file is removed once stored; a failure there is only logged.
                contact_photo.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when the file was missing, so the contact list refreshes and the task still
        // completes.
        AppUtils.sendLocalBroadcast(context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
        handleResult(null);
    }

    private void downloadContactPhoto(final String phone_number) {
        // Reuses the shared dialog; the status-check dialog was dismissed before this call, so the
        // null guard lets a new one appear.
        showProgress(context.getString(R.string.getting_contact_photo));
        HashMap<String,Object> params = new HashMap<>();

        params.put("mphone", phone_number);
        params.put("mycontactphotodownloadpath", StoragePaths.getContactPhotoDir(App.context));
        serverTask = new ServerTask(TaskType.SFSSTaskType_getcontactfile, params, false, context, fragment) {
            @Override
            public void onSuccess(Map<String, Object> resp, Context ctx, Fragment frg) {
                dismissProgress();
                saveContactPhoto(resp, phone_number);
                AppUtils.sendLocalBroadcast(ContactSyncTask.this.context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
            }

            @Override
            public void onError(TaskResult error, Context ctx, Fragment frg) {
                dismissProgress();
                AppUtils.sendLocalBroadcast(ContactSyncTask.this.context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
                handleResult(error);
            }
        };
        serverTask.execute();
    }

    private void handleContactStatus(Map<String, Object> resp, String phone) {
        // A missing or empty "cphones" list completes at once without changing the contact store.
        ArrayList<Map> phones =(ArrayList<Map>) resp.get("cphones");

        if(phones == null || phones.size() == 0){
            handleResult(null);
            return;
        }

        // Clears the names for this number and country code, then applies the server's
        // registration details.
        App.contactStore.clearNames(phoneNumber, countryCode);
        App.contactStore.updateRegistrationInfo(phones);

        // The phones needing a photo update are read before the MUST_UPDATE_PHOTO entry is
        // deleted, so this read still sees them.
        ArrayList<String> curPhones = App.contactStore.getPhonesNeedPhotoUpdate();
        App.contactStore.deleteByKey("MUST_UPDATE_PHOTO");

        boolean found = false;
        // Only the requested phone triggers a download; other flagged phones are skipped, and the
        // loop stops at the first match.
        for (int i = 0; i < curPhones.size(); i++) {
            String photoed_phone = curPhones.get(i);
            if (photoed_phone.equals(phone)) {
                downloadContactPhoto(phone);
                found = true;
                break;
            }
        }
        // No download is needed, so the list is refreshed and the task completes here.
        if(!found) {
            AppUtils.sendLocalBroadcast(context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
            handleResult(null);
        }
    }

    private void checkContactStatus() {
        showProgress(context.getString(R.string.getting_contact_information));
        final String phone = phoneNumber;
        // The status request takes an array, here holding just this one number.
        ArrayList<String> phones = new ArrayList<>();
        phones.add(phone);
        HashMap<String,Object> params = new HashMap<>();
        params.put("phonearray", phones);
        serverTask = new ServerTask(TaskType.SFSSTaskType_checkcontactstatus, params, false, context, fragment) {
            @Override
            public void onSuccess(Map<String, Object> resp, Context ctx, Fragment frg) {
                dismissProgress();
                handleContactStatus(resp, phone);
            }

            @Override
            public void onError(TaskResult error, Context ctx, Fragment frg) {
                dismissProgress();
                handleResult(error);
            }
        };
        serverTask.execute();
    }

    private boolean hasPhoneNumber(){
        return phoneNumber != null && phoneNumber.length() != 0;
    }

    public void start() {
        // A null or empty number fails at once with code 501 and a localized message. It goes
        // through onError, and no request is sent.
        if (!hasPhoneNumber()) {
            TaskResult error = new TaskResult(501, "ServerURLErrorDomain");
            error.message = context.getString(R.string.phone_is_required);
            handleResult(error);
            return;
        }
        checkContactStatus();
    }
}
