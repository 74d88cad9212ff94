/*
 * Refreshes one contact's registration status and photo from the server through a chain of
 * callbacks. process picks a path by action type: 10001 marks a known, not yet registered contact
 * as registered and newly registered, and 10002 rechecks any known contact. Both paths send the
 * phone to the status check, whose reply updates registration info and, when this phone needs a
 * new photo, downloads it, crops it and stores it. Every path that stops, whether on success,
 * error or nothing to do, ends with exactly one release from App.taskHolder and one finish of
 * contactTag on App.contactUpdater.
 */
package com.mitenix.asking.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactSyncTask {
    private int actionType;
    private String phoneNumber;
    private String contactTag;
    private Context context;
    private Fragment fragment;
    /**
     * Holds the request currently in flight; each server call replaces it.
     */
    private ServerTask requestTask;

    public ContactSyncTask(int actionType, String phoneNumber, String contactTag, Context context, Fragment fragment) {
        this.actionType = actionType;
        this.phoneNumber = phoneNumber;
        this.contactTag = contactTag;
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Expects PHOTO_PATH in the reply to name the downloaded file; if that file does not exist, no
     * photo is stored, but the adapter broadcast, release and finish still run.
     */
    private void savePhoto(Map<String, Object> fields, String phone){
        String photoPath = (String) fields.get("PHOTO_PATH");
        File photoFile = new File(photoPath);

        if (photoFile.exists() == true) {
            String photoTag = (String) fields.get("phototag");
            Bitmap photo = BitmapFactory.decodeFile(photoPath);
            // The photo is center-cropped to a fixed 136 by 136 before it is stored under the
            // contact's phone and phototag.
            int width = 136;
            int height = 136;
            photo = ImageUtils.centerCropBitmap(photo, width, height);
            App.contactStore.savePhotoWithTag(phone, photoTag, photo);

            try {
                // The downloaded file is removed once its cropped copy is saved; a failure here is
                // only printed, so the task still finishes.
                photoFile.delete();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        AppUtils.sendLocalBroadcast(context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
        App.taskHolder.release(this);
        App.contactUpdater.finish(contactTag);
    }

    private void downloadContactPhoto(String phone) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mphone", phone);
        String path = StoragePaths.getContactPhotoDir(App.context);
        params.put("mycontactphotodownloadpath", path);
        final String phone1 = phone;
        requestTask = new ServerTask(TaskType.SFSSTaskType_getcontactfile, params, false, context, fragment) {
            @Override
            public void onSuccess(Map<String, Object> fields, Context context, Fragment fragment) {
                // savePhoto already does the release and finish for this path, so only the extra
                // broadcast follows it.
                savePhoto(fields, phone1);
                AppUtils.sendLocalBroadcast(ContactSyncTask.this.context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
            }

            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                AppUtils.sendLocalBroadcast(ContactSyncTask.this.context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
                App.taskHolder.release(ContactSyncTask.this);
                App.contactUpdater.finish(contactTag);
            }
        };

        requestTask.execute();
    }

    private void handleContactPhones(Map<String, Object> fields, String phone) {
        ArrayList<Map> phones = (ArrayList<Map>) fields.get("cphones");

        // An absent or empty cphones list means there is nothing to update, so the task ends
        // without any broadcast.
        if (phones == null || phones.size() == 0) {
            App.taskHolder.release(this);
            App.contactUpdater.finish(contactTag);
            return;
        }

        App.contactStore.updateRegistrationInfo(phones);
        ArrayList<String> pphones = App.contactStore.getPhonesNeedPhotoUpdate();
        boolean downloadPhoto = false;

        App.contactStore.deleteByKey("MUST_UPDATE_PHOTO");

        // Only this task's own phone triggers a download, compared by exact string equality, and
        // the break keeps it to one request; the download callbacks then handle the release and
        // finish.
        for (int i = 0; i < pphones.size(); i++) {
            String itemPhone = pphones.get(i);

            if (itemPhone.equals(phone) == true) {
                downloadContactPhoto(phone);
                downloadPhoto = true;
                break;
            }
        }

        // Without a download the task ends here, still telling the contact browser to refresh for
        // the updated registration info.
        if (downloadPhoto == false) {
            AppUtils.sendLocalBroadcast(context, "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
            App.taskHolder.release(this);
            App.contactUpdater.finish(contactTag);
        }
    }

    private void checkContactStatus() {
        final String phone = phoneNumber;
        ArrayList<String> phoneArray = new ArrayList<String>();
        phoneArray.add(phone);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phonearray", phoneArray);

        requestTask = new ServerTask(TaskType.SFSSTaskType_checkcontactstatus, params, false, context, fragment) {
            @Override
            public void onSuccess(Map<String, Object> fields, Context context, Fragment fragment) {
                handleContactPhones(fields, phone);
            }

            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                App.taskHolder.release(ContactSyncTask.this);
                App.contactUpdater.finish(contactTag);
            }
        };

        requestTask.execute();
    }

    /**
     * Returns true only when a status check was started, which hands the release and finish to
     * that request's callbacks; an unknown contact, a null phone, or a contact already marked
     * REGISTERED as "1" returns false.
     */
    private boolean registerNewContact() {
        boolean stat = false;

        if (App.contactStore != null && phoneNumber != null && App.contactStore.hasContact(phoneNumber) == true) {
            String registered = App.contactStore.getContactValue(phoneNumber, "REGISTERED");
            boolean isRegistered = registered != null && registered.equals("1");

            if (isRegistered == false) {
                App.contactStore.saveContactValue(phoneNumber, "REGISTERED", "1");
                App.contactStore.saveContactValue(phoneNumber, "NEW_REGISTERED", "1");
                checkContactStatus();
                stat = true;
            }
        }

        return stat;
    }

    private boolean checkRegisteredContact() {
        boolean stat = false;

        if (App.contactStore != null && phoneNumber != null && App.contactStore.hasContact(phoneNumber)) {
            checkContactStatus();
            stat = true;
        }

        return stat;
    }

    public void process() {
        boolean processed = false;

        if (10001 == actionType) {
            processed = registerNewContact();
        } else if (10002 == actionType) {
            processed = checkRegisteredContact();
        }

        // Covers unknown action types and paths that started no request, so the task is released
        // here instead.
        if (processed == false) {
            App.taskHolder.release(this);
            App.contactUpdater.finish(contactTag);
        }
    }
}
