/*
 * Renders a QR code for a URL and lets the user email the image or open it in another app.
 * newInstance stores the URL in the arguments, onCreateView finds the image view, and
 * onActivityCreated reads the URL, draws the code and turns on the options menu. A menu choice
 * records its id in pendingActionId and calls checkPermissionAndExport, which may stop when no
 * email client exists or pause for the storage permission prompt. saveAndShareQr then runs either
 * directly or from onRequestPermissionsResult, so the recorded id has to survive that round trip.
 */
package com.mitenix.asking.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

public class QrCodeFragment extends Fragment {

    private ImageView qrImageView;
    private String url;

    /**
     * Encodes the text as a QR code with UTF-8 and the highest error-correction level (H), then
     * copies the module matrix into an ARGB bitmap, black for set modules and white otherwise. It
     * returns null when the encoder throws WriterException, so callers must check the result. The
     * pixel array is row-major: with a width of 250, module (3, 2) lands at index 2*250+3 = 503.
     */
    public static Bitmap generateQrBitmap(String barcode, int width, int height) {
        Map<com.google.zxing.EncodeHintType, Object> hints = new EnumMap<com.google.zxing.EncodeHintType, Object>(com.google.zxing.EncodeHintType.class);
        hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H);
        com.google.zxing.common.BitMatrix bitMatrix;
        try {
            bitMatrix = new com.google.zxing.MultiFormatWriter().encode(barcode,
                    com.google.zxing.BarcodeFormat.QR_CODE, width, height, hints);

        } catch (com.google.zxing.WriterException iae) {
            return null;
        }
        // The size comes from the matrix the encoder returned, not from the requested width and
        // height.
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    public static QrCodeFragment newInstance(String url) {
        QrCodeFragment fragment = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Draws the code at 250 by 250 into qrImageView, which onCreateView set. If encoding fails,
     * the view keeps whatever it showed before.
     */
    private void showQrCode() {
        Bitmap bitmap = generateQrBitmap(this.url, 250, 250);
        if (bitmap != null) {
            this.qrImageView.setImageBitmap(bitmap);
        }

    }

    /**
     * Request code 1 here must match the case handled in onRequestPermissionsResult. The
     * annotation only affects lint; the SDK_INT test is what guards the checkSelfPermission call
     * on older releases.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionAndExport() {
        if (R.id.action_email == pendingActionId) {
            // Make sure an email client is available
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.setData(Uri.parse("mailto:"));
            // A mailto SENDTO intent is used to probe whether any email app exists. Without one
            // the user gets an alert, and no file is written and no permission is asked.
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                AppUtils.showAlert(getString(R.string.this_device_not_able_to_send_email), getActivity());
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            saveAndShareQr();
        }
    }

    /**
     * Holds the id of the menu action waiting to export. It is set before the permission flow so
     * that saveAndShareQr still knows the choice after the asynchronous prompt; its default of 0
     * matches neither action.
     */
    private int pendingActionId;

    /**
     * Regenerates the bitmap instead of reading the view and writes it as PNG to qr_code.png in
     * the app-specific external Downloads folder, replacing the previous export. It then shares
     * the file according to pendingActionId. Any exception while writing ends the method silently,
     * so nothing is shared.
     */
    private void saveAndShareQr() {
        Bitmap bitmap = generateQrBitmap(this.url, 250, 250);
        File file = new File(getContext().getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS), "qr_code.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return;
        }

        if (R.id.action_email == pendingActionId) {
            // Send email
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.qr_code));
            // FileProvider.getUriForFile needs an authority declared for the app; this one is the
            // package name plus ".provider". The read-grant flag lets the mail app open the
            // attachment.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else if (R.id.action_open_in == pendingActionId) {
            Uri selectedUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
            String type = null;
            // The extension is taken from the content URI string, so "qr_code.png" gives "png" and
            // the lookup yields "image/png". If no type is found, the intent carries the URI with
            // a null type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension.toLowerCase());
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(selectedUri, type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /* Options menu events */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the email and open-in items are consumed here, and the recorded id drives the whole
        // export path. Other items go to the superclass.
        if (item.getItemId() == R.id.action_email || item.getItemId() == R.id.action_open_in) {
            pendingActionId = item.getItemId();
            checkPermissionAndExport();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveAndShareQr();

                }
                // Every result for code 1, granted or denied, ends here; a denial leaves the
                // export undone with no message.
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Change title and remove tabs
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // Relies on the host being an AppCompatActivity with a support action bar and a tab_layout
        // view.
        activity.getSupportActionBar().setTitle(R.string.qr_code);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetch parameters
        Bundle bundle = getArguments();

        // Runs after onCreateView, so qrImageView is ready when showQrCode draws.
        if (bundle != null) {
            if (bundle.containsKey("url")) {
                this.url = (String) bundle.get("url");
            }
        }

        // Render
        showQrCode();

        // Enable options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added earlier by the activity or other fragments, leaving
        // only the qrcode_gen entries.
        menu.clear();
        inflater.inflate(R.menu.qrcode_gen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrcode_gen, container, false);

        this.qrImageView = (ImageView) view.findViewById(R.id.imageView);

        return view;
    }
}
