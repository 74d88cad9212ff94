/*
 * Shows and edits the user's account info (display name, mobile phone and contact photo) as a
 * fragment that either completes registration or edits an existing account. refreshUI fills a
 * two-row list and the photo view from the "MyPreferences" SharedPreferences and wires the
 * buttons. The edit button opens a chooser, and onActivityResult resizes the camera or gallery
 * image into a temp thumbnail held in photoPath. Submitting sends an update task through
 * App.taskQueue, and onTaskResult chains further tasks before closing the progress dialog: a fetch
 * back when a photo was sent, and a notify step outside registration. The fields displayName,
 * photoPath, infoFetched, uploadPending and registrationMode are shared by these steps and decide
 * which branch each task result takes.
 */
package com.mitenix.asking.Registration;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements TaskResultListener so every server task it submits reports back to onTaskResult,
 * which drives the update, fetch and notify chain.
 */
public class AccInfoFragment extends Fragment implements TaskResultListener {

    /**
     * Path of the photo that is previewed and uploaded. It is set either to the staged copy made
     * by loadSavedPhoto or to the resized thumbnail from onActivityResult, and stays null while no
     * photo is known.
     */
    private String photoPath;
    /**
     * Name shown in row 0 and sent as "displayname". It comes from preferences or from the name
     * dialog.
     */
    private String displayName;
    /**
     * Phone number read from preferences for row 1; it is only displayed here, never submitted.
     */
    private String mobilePhone;

    private Button editButton;
    private Button submitButton;
    private ImageView photoView;
    private ListView infoList;

    private String cameraFileName;
    /**
     * Content URI that onActivityResult reads the image from: the FileProvider URI of the camera
     * output, or the URI returned by the gallery picker.
     */
    private Uri photoUri;

    /**
     * Set when an update is submitted with a photo path, so the update result triggers a fresh
     * fetch of account info before the chain goes on.
     */
    private boolean uploadPending;
    /**
     * Holds at most one dialog at a time. showProgress reuses it, dismissProgress clears it, and
     * tasks receive it under the "ProgressDialog" parameter key.
     */
    private ProgressDialog progressDialog;

    /**
     * When true, the submit button is hidden and the toolbar Done item takes its role.
     */
    private boolean showDoneMenu;

    /**
     * Does nothing when no dialog is held, so each end of the task chain can call it without
     * tracking whether one was opened.
     */
    private void dismissProgress(){

        if(null != this.progressDialog){

            this.progressDialog.dismiss();
            this.progressDialog = null;

        }

    }

    /**
     * Creates and shows a dialog only if none is held, so a repeated submit keeps the existing
     * one. Cancelable is turned off so the user cannot close it before the task chain dismisses
     * it.
     */
    private void showProgress(){

        if(null == this.progressDialog){

            this.progressDialog = new ProgressDialog(this.getActivity());
            this.progressDialog.setMessage(App.context.getResources().getString(R.string.sending_now));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.show();

            this.progressDialog.setCancelable(false);

        }

    }

    /**
     * Inside MyTabsActivity the fragment sits in the tab's own fragment manager, so that manager's
     * stack is popped rather than the activity's.
     */
    private void goBack(){

        androidx.fragment.app.FragmentManager fm = this.getActivity() instanceof MyTabsActivity ? ((MyTabsActivity)this.getActivity()).currentFragmentManager() : this.getActivity().getSupportFragmentManager();
        fm.popBackStack();

    }

    /**
     * After the chain finishes, this picks between moving on through navigateIfLoggedIn and
     * popping back. It also picks the submit button label and whether account info is fetched on
     * open.
     */
    public boolean registrationMode;
    /**
     * Stays false until an update result arrives. While it is false, a fetch result only reloads
     * the screen from preferences.
     */
    public boolean infoFetched;

    /**
     * Runs after the last task in the chain. The zero-delay post lets the current task callback
     * return before navigation or the back-stack pop changes the fragment.
     */
    private void continueFlow(){

        final AccInfoFragment fragment = this;

        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(fragment.registrationMode){

                    AppUtils.navigateIfLoggedIn(fragment.getActivity(), fragment);

                }else{

                    fragment.goBack();

                }

            }
        }, 0);

    }

    private void launchCamera(){

        // The capture goes into the external cache under Temp_Asking. onActivityResult also writes
        // Temp.jpg into this directory.
        File dir = new File(App.context.getExternalCacheDir() + File.separator + "Temp_Asking");
        if(!dir.exists()){

            dir.mkdirs();

        }

        this.cameraFileName = "fromcamera.jpg";

        /////////////////////////////////////////////////////////////////////
        //
        // Take photo using camera. We need to specify an output file.

        this.cameraFileName = this.cameraFileName + ".jpg";

        // With the second extension appended above, the capture file is
        // Temp_Asking/fromcamera.jpg.jpg. Any existing file is deleted so the camera writes to a
        // fresh one.
        File photo = new File(dir, this.cameraFileName);
        if(photo.exists()){
            try {
                photo.delete();
            }catch (Exception exp){

                exp.printStackTrace();

            }
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The authority is the package name plus ".provider". It must match the FileProvider
        // declared for the app, or getUriForFile throws.
        this.photoUri = FileProvider.getUriForFile(this.getContext(), this.getContext().getApplicationContext().getPackageName() + ".provider", photo);

        try{

            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
            intent.putExtra("return-data", true);
            // Request code 1 tells onActivityResult that the image came from the camera, so it
            // reads the photoUri set here and deletes the capture afterwards. Exceptions, such as
            // no camera app being available, are printed and the launch is dropped.
            this.startActivityForResult(intent, 1);

        }catch(Exception ex){

            ex.printStackTrace();

        }

    }

    /**
     * Builds, but does not show, a two-item list dialog: index 0 takes a photo and index 1 picks
     * one from the gallery. refreshUI creates the dialog once and the edit button shows it.
     */
    private AlertDialog.Builder createPhotoChooser(){

        String[] options = new String[2];
        options[0] = App.context.getResources().getString(R.string.take_photo);
        options[1] = App.context.getResources().getString(R.string.existing_photo);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), R.layout.list_item_text, options);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Created for both choices because onActivityResult writes Temp.jpg into this
                // directory without creating it.
                File dir = new File(App.context.getExternalCacheDir() + File.separator + "Temp_Asking");
                if(!dir.exists()){

                    dir.mkdirs();

                }

                if(0 == which){

                    // Take photo.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Runtime permission check on API 23 and up. When the permission is
                        // missing, the camera is launched later from onRequestPermissionsResult
                        // instead of here.
                        if(AccInfoFragment.this.getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){

                            String[] permissions = new String[1];
                            permissions[0] = Manifest.permission.CAMERA;
                            // The rationale call's result is ignored; the request uses code 100,
                            // which onRequestPermissionsResult checks before launching the camera.
                            AccInfoFragment.this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                            AccInfoFragment.this.requestPermissions(permissions, 100);

                        }else{

                            AccInfoFragment.this.launchCamera();

                        }

                    }else{

                        AccInfoFragment.this.launchCamera();

                    }

                    dialog.cancel();

                }else{

                    ///////////////////////////////////////////////////////////////
                    //
                    // Choose photo from your gallery.

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    Intent chooser = Intent.createChooser(intent, App.context.getResources().getString(R.string.complete_action_using));
                    // Code 2 marks a gallery pick, for which onActivityResult takes the image URI
                    // from the returned intent.
                    AccInfoFragment.this.startActivityForResult(chooser, 2);

                }

            }
        });

        return alertDialogBuilder;

    }

    /**
     * Restores the previously saved contact photo. The file name stored under
     * "mycontactphotosavepath" is looked up in the contact photo directory and copied into the
     * temp contact-photo directory, and photoPath then points at that copy. If the key is absent,
     * the file is missing or the copy throws, photoPath keeps its prior value.
     */
    private void loadSavedPhoto(){

        SharedPreferences sharedPrefs = App.context.getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);

        String photoFileName = sharedPrefs.getString("mycontactphotosavepath", null);

        if(null != photoFileName){

            String filePath = StoragePaths.getContactPhotoDir(App.context) + File.separator + photoFileName;

            if(null != filePath){

                File photoFile = new File(filePath);
                if(photoFile.exists()  && !photoFile.isDirectory()){

                    // The copy lives in the temp contact-photo directory, which onDestroyView
                    // removes when the view goes away.
                    String tempPath = StoragePaths.getTempContactPhotoDir(App.context) + File.separator + photoFileName;

                    File tempDir = new File(StoragePaths.getTempContactPhotoDir(App.context));
                    if(!tempDir.exists() || !tempDir.isDirectory()){

                        tempDir.mkdirs();

                    }

                    File photoCopy = new File(tempPath);
                    // Any earlier copy is removed before the new one is written.
                    if(photoCopy.exists()){

                        try{

                            photoCopy.delete();

                        }catch(Exception ex){

                            ex.printStackTrace();

                        }

                    }

                    try {

                        InputStream is = new FileInputStream(photoFile);
                        OutputStream os = new FileOutputStream(photoCopy);

                        AppUtils.copyStream(is, os);
                        // Assigned only after copyStream returns, so a failed copy leaves
                        // photoPath unchanged.
                        this.photoPath = tempPath;

                    }catch (Exception exp){

                        exp.printStackTrace();

                    }

                }

            }

        }

    }

    /**
     * Sends the update request. Only non-empty values go in: a blank push token or name is left
     * out, and the photo path is sent only if it names an existing regular file. The progress
     * dialog is shown first and passed along with the parameters.
     */
    private void submitAccountInfo(){

        SharedPreferences sharedPrefs = App.context.getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);

        String apnsDeviceToken = sharedPrefs.getString("apnsdt", null);
        String userName = this.displayName;
        String photoPath = this.photoPath;

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        if(apnsDeviceToken != null && apnsDeviceToken.length() > 0){

            parameters.put("apnsdt", apnsDeviceToken);

        }

        if(userName != null && userName.length() > 0){

            parameters.put("displayname", userName);

        }

        if(photoPath != null){

            File f = new File(photoPath);
            if(f.exists() && !f.isDirectory()){

                parameters.put("mycontactphototempfullpath", photoPath);

            }

        }

        this.showProgress();

        if(null != this.progressDialog){

            parameters.put("ProgressDialog", this.progressDialog);

        }

        // Set whenever a photo path is held, so onTaskResult follows the update with
        // fetchAccountInfo to read the stored name and photo back.
        if(null != photoPath){

            this.uploadPending = true;

        }

        App.taskQueue.submit(TaskType.SFSSTaskType_updateaccinfo, parameters, this,
                false, this.getActivity(), this);

    }

    /**
     * Asks for the "displayname" and "phototag" keys and gives the contact photo directory as the
     * download location. The reply arrives in onTaskResult as a getaccinfo task.
     */
    private void fetchAccountInfo(){

        ArrayList<String> infoKeys = new ArrayList<String>();
        infoKeys.add("displayname");
        infoKeys.add("phototag");

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("acc_info_keys", infoKeys);
        parameters.put("mycontactphotodownloadpath", StoragePaths.getContactPhotoDir(App.context));

        App.taskQueue.submit(TaskType.SFSSTaskType_getaccinfo, parameters, this, false, this.getActivity(), this);

    }

    /**
     * The map is stored under "bundle_item" and read back in onActivityCreated. It must implement
     * Serializable or the cast throws ClassCastException, and MENU_DONE_KEY may be one of its
     * keys.
     */
    public static AccInfoFragment newInstance(Map bundle_item) {

        Bundle args = new Bundle();
        AccInfoFragment fragment = new AccInfoFragment();
        args.putSerializable("bundle_item", (Serializable)bundle_item);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Requires a non-empty display name. The submit is posted to the message loop so it runs after
     * the click or menu callback returns. With a null or empty name the user sees an alert and
     * nothing is sent.
     */
    private void validateAndSubmit(){

        if(this.displayName != null && this.displayName.length() > 0){

            final AccInfoFragment fragment = this;

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    fragment.submitAccountInfo();

                }
            }, 0);

        }else{

            AppUtils.showAlert(App.context.getResources().getString(R.string.please_input_display_name), AccInfoFragment.this.getActivity());

        }

    }

    /**
     * Final server step for an edit outside registration. It reuses any open progress dialog with
     * an "updating" message instead of opening a new one.
     */
    private void notifyInfoUpdated(){

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        if(null != this.progressDialog){

            this.progressDialog.setMessage(App.context.getResources().getString(R.string.updating));
            parameters.put("ProgressDialog", this.progressDialog);

        }

        App.taskQueue.submit(TaskType.SFSSTaskType_notifyaccinfoupdated, parameters, this, false, this.getActivity(), this);

    }

    /**
     * Drives the chain: each branch either posts the next request and returns, or falls through to
     * dismiss the dialog and continue. Example outside registration with a photo: update, then
     * fetch (infoFetched is now true), then notify, then dismiss and goBack. Example in
     * registration without a photo: the update result falls straight through to continueFlow.
     */
    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult taskResult){

        /////////////////////////////////////////////////////////////////////////
        //
        // Check if an error occurred first:

        if(taskResult != null){

            // A non-null result is treated as an error: the dialog closes and the chain stops
            // without navigating.
            this.dismissProgress();
            return;

        }

        if(null != task){

            /////////////////////////////////////////////////////////////////////////
            //
            // Get account info task result:

            if(TaskType.SFSSTaskType_getaccinfo == task.taskType){

                // A fetch before any update, such as the initial load, only reloads name, phone
                // and photo from preferences and ends there.
                if(!this.infoFetched){

                    android.os.Handler handler = new android.os.Handler();
                    final AccInfoFragment fragment = this;
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            fragment.refreshFromPrefs();

                        }

                    }, 0);

                    return;

                }else{

                    // After an update, a fetch result outside registration continues with the
                    // notify step. In registration mode it falls through to finish.
                    if(!this.registrationMode){

                        android.os.Handler handler = new android.os.Handler();
                        final AccInfoFragment fragment = this;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                fragment.notifyInfoUpdated();

                            }
                        }, 0);

                        return;

                    }

                }

            }

            /////////////////////////////////////////////////////////////////////////
            //
            // Update account info task result:

            else if(TaskType.SFSSTaskType_updateaccinfo == task.taskType){

                // Marks that an update has happened, so the fetch it may trigger is handled as
                // part of the chain rather than as an initial load.
                this.infoFetched = true;

                if(this.uploadPending) {   // If photo is uploading.

                    android.os.Handler handler = new android.os.Handler();
                    final AccInfoFragment fragment = this;
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            fragment.fetchAccountInfo();

                        }

                    }, 0);

                    return;

                }else{

                    // Without a photo there is nothing to fetch back, so outside registration the
                    // chain goes straight to notify.
                    if(!this.registrationMode){

                        android.os.Handler handler = new android.os.Handler();
                        final AccInfoFragment fragment = this;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                fragment.notifyInfoUpdated();

                            }
                        }, 0);

                        return;

                    }

                }

            }

            // Any other task besides the update notification is ignored.
            else if(TaskType.SFSSTaskType_notifyaccinfoupdated != task.taskType){

                return;

            }

            // Reached by the notify result, and by fetch or update results in registration mode.
            this.dismissProgress();

            this.continueFlow();

        }

    }

    /**
     * Reloads name, phone and photo from preferences and redraws the list, relying on refreshUI
     * having already installed the list adapter. A missing "displayname" keeps the current name,
     * while "mphone" is always overwritten, null included.
     */
    private void refreshFromPrefs(){

        SharedPreferences sharedPrefs = App.context.getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);

        String userName = sharedPrefs.getString("displayname", null);
        if(null != userName){

            this.displayName = userName;

        }

        this.mobilePhone = sharedPrefs.getString("mphone", null);

        this.loadSavedPhoto();
        this.showPhotoPreview();

        ArrayAdapter adapter = (ArrayAdapter)this.infoList.getAdapter();
        adapter.notifyDataSetChanged();

    }

    /**
     * Draws photoPath, rounded, into the image view when it names an existing file. A radius of
     * half the height makes a square image a circle; for example, a 320 by 320 image gets radius
     * 160.
     */
    private void showPhotoPreview(){

        if(null != this.photoPath){

            File file = new File(this.photoPath);
            if(file.exists()  && !file.isDirectory()){

                Bitmap photo = BitmapFactory.decodeFile(this.photoPath);
                Bitmap photoRound = ImageUtils.roundCorners(photo, photo.getHeight() / 2);
                this.photoView.setImageBitmap(photoRound);

            }

        }

    }

    /**
     * Removes the temp contact-photo directory when the view goes away, since staged copies and
     * thumbnails are written there.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        File f = new File(StoragePaths.getTempContactPhotoDir(App.context));
        if(f.exists()){

            try {
                f.delete();
            }catch(Exception ex){

                ex.printStackTrace();

            }

        }

    }

    /**
     * The toolbar Done item runs the same validation and submit as the submit button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.acc_info_done:

                this.validateAndSubmit();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Code 100 matches the camera permission request. If the permission is denied nothing happens,
     * and the user must choose an option again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                this.launchCamera();

            }

        }

    }

    /**
     * Hides the activity's tab bar while this screen is visible, if the activity has one; nothing
     * here shows it again.
     */
    @Override
    public void onResume() {

        super.onResume();

        TabLayout tabBar = this.getActivity().findViewById(R.id.tab_layout);
        if(null != tabBar){

            tabBar.setVisibility(View.GONE);

        }

    }

    /**
     * Sets up the whole screen and is called from onActivityCreated, after onCreateView has bound
     * the views. The default head image is drawn first, and showPhotoPreview then replaces it only
     * if a saved photo exists.
     */
    private void refreshUI(){

        SharedPreferences sharedPrefs = App.context.getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);
        String userName = sharedPrefs.getString("displayname", null);
        if(null != userName){

            this.displayName = userName;

        }

        this.mobilePhone = sharedPrefs.getString("mphone", null);

        this.loadSavedPhoto();
        this.editButton.setText(App.context.getResources().getString(R.string.edit));

        Bitmap photo = BitmapFactory.decodeResource(this.getResources(), R.drawable.nonhead);
        Bitmap photoRound = ImageUtils.roundCorners(photo, photo.getHeight() / 2);
        this.photoView.setImageBitmap(photoRound);

        this.showPhotoPreview();

        // The two placeholder strings only give the adapter a count of two rows; getView draws
        // each row from the fragment's fields.
        final String[] optionTitles = new String[2];
        optionTitles[0] = "";
        optionTitles[1] = "";

        final AccInfoFragment fragment = this;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), 0, optionTitles){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_my_acc_info, parent, false);
                }

                TextView tv0 = convertView.findViewById(R.id.textView6);
                TextView tv1 = convertView.findViewById(R.id.textView7);

                // Row 0 shows the name, or a hint when none is set. Row 1 shows the phone with a
                // leading plus, so "123" appears as "+123".
                if(0 == position) {

                    tv0.setText(App.context.getResources().getString(R.string.name));
                    String name = fragment.displayName;
                    if (null == fragment.displayName) {

                        name = App.context.getResources().getString(R.string.enter_display_name);

                    }
                    tv1.setText(name);

                }else if(1 == position){

                    tv0.setText(App.context.getResources().getString(R.string.register_mobile_phone));
                    tv1.setText(String.format("+%s", fragment.mobilePhone));

                }

                return convertView;

            }

        };

        this.infoList.setAdapter(adapter);

        this.photoView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


            }

        });

        AlertDialog.Builder alertDialogBuilder = this.createPhotoChooser();
        // The chooser dialog is built once and reused on each press of the edit button.
        final AlertDialog dialog = alertDialogBuilder.create();

        this.editButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v){

                dialog.show();

            }

        });

        this.infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Only the name row opens an editor; taps on the phone row do nothing.
                if(0 == position) {   // User name

                    LayoutInflater inflater = LayoutInflater.from(App.context);

                    @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_edittext_person_name, null);
                    final EditText editText = dialogView.findViewById(R.id.editText3);
                    editText.setTextColor(Color.BLACK);

                    String hint = App.context.getResources().getString(R.string.enter_display_name);
                    editText.setHint(hint);

                    if(null != fragment.displayName){

                        editText.setText(fragment.displayName);
                        editText.setSelection(fragment.displayName.length());

                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccInfoFragment.this.getActivity());
                    alertDialogBuilder.setTitle(App.context.getResources().getString(R.string.name));
                    alertDialogBuilder.setView(dialogView);

                    alertDialogBuilder.setPositiveButton(App.context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            EditText tv = dialogView.findViewById(R.id.editText3);
                            String userName = tv.getText().toString();

                            // An empty entry is ignored and the previous name is kept. A new name
                            // stays local until it is submitted.
                            if(userName != null && userName.length() > 0) {

                                fragment.displayName = userName;

                                ArrayAdapter adapter = (ArrayAdapter)AccInfoFragment.this.infoList.getAdapter();
                                adapter.notifyDataSetChanged();

                            }

                        }

                    });

                    alertDialogBuilder.show();

                }

            }

        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                fragment.validateAndSubmit();

            }

        });

        // Outside registration, current account info is fetched at once. If the network is down,
        // only a toast is shown and the screen keeps the preference values.
        if(!this.registrationMode){

            this.submitButton.setText(App.context.getResources().getString(R.string.done));

            if (!AppUtils.isNetworkAvailable(App.context)) {

                Toast.makeText(App.context, App.context.getResources().getString(R.string.connection_error),
                        Toast.LENGTH_LONG).show();

            }else{

                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        fragment.fetchAccountInfo();

                    }

                }, 0);

            }

        }else{

            // In registration mode nothing is fetched; the screen starts from preference values.
            this.submitButton.setText(App.context.getResources().getString(R.string.registration));

        }

        // setHasOptionsMenu makes onCreateOptionsMenu run, which inflates the Done item.
        if(this.showDoneMenu){

            this.submitButton.setVisibility(View.GONE);
            this.setHasOptionsMenu(true);

        }

    }

    /**
     * Only inflates the layout and binds views; listeners and contents are set later by refreshUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_acc_info, container, false);

        this.infoList = rootView.findViewById(R.id.listView3);
        this.editButton = rootView.findViewById(R.id.button5);
        this.submitButton = rootView.findViewById(R.id.button6);
        this.photoView = rootView.findViewById(R.id.imageView2);

        return rootView;

    }

    /**
     * Handles camera (code 1) and gallery (code 2) results. The image is copied to
     * Temp_Asking/Temp.jpg, passed to decodeAndSaveJpeg with 320 by 320 limits, saved as
     * sfsMyContactPhotoThumb.jpg in the temp contact-photo directory, and shown. photoPath changes
     * only if that step succeeds, and cancelled or failed results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Activity activity = this.getActivity();

        switch (resultCode) {

            case Activity.RESULT_OK:

                // Image captured or picked; display it in image view

                if(2 == requestCode){   // Picked from gallery

                    // For a camera result, photoUri still holds the output URI set in
                    // launchCamera.
                    this.photoUri = data.getData();

                }

                File tempContactPhotoDir = new File(StoragePaths.getTempContactPhotoDir(App.context));
                if(!tempContactPhotoDir.exists()){

                    tempContactPhotoDir.mkdirs();

                }

                String photoDownLoadPath = StoragePaths.getTempContactPhotoDir(App.context) + File.separator + "sfsMyContactPhotoThumb.jpg";
                String tempPath = App.context.getExternalCacheDir() + File.separator + "Temp_Asking" + File.separator + "Temp.jpg";

                InputStream is = null;

                try {

                    is = activity.getContentResolver().openInputStream(this.photoUri);
                    OutputStream os = new FileOutputStream(tempPath);

                    AppUtils.copyStream(is, os);

                }catch(Exception ex){

                    // If the source cannot be opened or copied, processing stops here and the
                    // previous photo stays.
                    break;

                }

                // Resize and save photo:
                if(ImageUtils.decodeAndSaveJpeg(tempPath, 320, 320, photoDownLoadPath)){

                    this.photoPath = photoDownLoadPath;

                    Bitmap photo = BitmapFactory.decodeFile(photoDownLoadPath);
                    Bitmap photoRound = ImageUtils.roundCorners(photo, photo.getHeight() / 2);
                    this.photoView.setImageBitmap(photoRound);

                }

                // The intermediate copy is deleted whether or not resizing worked.
                File f = new File(tempPath);
                if(f.exists()){

                    try {
                        f.delete();
                    }catch(Exception ex){

                        ex.printStackTrace();

                    }

                }

                // The camera capture is also removed once it has been processed.
                if(1 == requestCode){   // Taken with camera

                    f = new File(this.photoUri.getPath());
                    if(f.exists()){

                        try {
                            f.delete();
                        }catch(Exception ex){

                            ex.printStackTrace();

                        }

                    }

                }

                break;

            case Activity.RESULT_CANCELED:
                // user cancelled Image capture
                break;

            default:
                // failed to capture image
                break;

        }

    }

    /**
     * Reads the optional arguments, decides whether the Done menu is used, then builds the screen.
     * refreshUI depends on the views bound in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if(null != this.getArguments()) {

            Map bundleItem = (Map)this.getArguments().getSerializable("bundle_item");
            if(null != bundleItem){

                if(bundleItem.containsKey(MENU_DONE_KEY)){

                    // Read as any Number, so Integer or Long values both work; a nonzero value
                    // means true.
                    int menuDone = ((Number)bundleItem.get(MENU_DONE_KEY)).intValue();
                    this.showDoneMenu = 0 == menuDone ? false : true;

                }

            }

        }

        // The final choice follows registrationMode: outside registration the Done menu replaces
        // the submit button.
        this.showDoneMenu = !this.registrationMode;

        this.refreshUI();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first leaves only this fragment's Done item, or nothing, in the menu.
        menu.clear();
        if(this.showDoneMenu){

            inflater.inflate(R.menu.acc_info_done, menu);

        }

    }

    /**
     * Key in the newInstance map whose numeric value turns the Done menu on when nonzero.
     */
    public static String MENU_DONE_KEY = "USE_MENU_DONE";

}
