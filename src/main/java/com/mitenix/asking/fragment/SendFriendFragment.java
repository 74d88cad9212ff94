/*
 * Shows a screen for sharing one link: it reads settings from a map passed in the arguments, fills
 * three header text views, and lists share options as rows of a one-section list.
 * onActivityCreated unpacks the map into fields through loadBundleItems, picks the row labels,
 * fills the header and builds the adapter. A tap matches the row's text against localized strings,
 * sets sendType and calls the matching share method; sendType is shared state that sendByUrlScheme
 * and showUnsupportedToast read, so it must be set first. The QQ client is created in onCreate,
 * used on the main thread and released in onDestroy.
 */
package com.mitenix.asking.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SendFriendFragment extends Fragment {
    /**
     * Map handed to newInstance and read back from the arguments in onActivityCreated;
     * loadBundleItems copies its values into the typed fields below.
     */
    private HashMap bundleItems;
    /**
     * Row labels; the click handler compares a row's text to string resources, so each label in
     * the arrays must equal one of those strings exactly to do anything.
     */
    private String[] menuItems;
    private SectionedAdapter adapter;
    private ListView listView;
    /**
     * Static, so every instance shares one client; each onCreate replaces it and each onDestroy
     * releases whichever client is current.
     */
    public static com.tencent.tauth.Tencent tencentApi;

    /**
     * Records which share option was tapped last, so a shared failure path can pick the matching
     * message.
     */
    public enum SendType{
        SEND_TYPE_CLIPBOARD,
        SEND_TYPE_QRCODE,
        SEND_TYPE_EMAIL,
        SEND_TYPE_SMS,
        SEND_TYPE_TWITTER,
        SEND_TYPE_FACEBOOK,
        SEND_TYPE_FACEBOOKMESSENGER,
        SEND_TYPE_LINE,
        SEND_TYPE_WHATSAPP,
        SEND_TYPE_WECHAT,
        SEND_TYPE_QQ,
        SEND_TYPE_SINAWEIBO,
        SEND_TYPE_TENCENTWEIBO;

        public static String BUNDLE_ID = "SendFriendType";
    }

    /**
     * Each of these fields stays null when its key is absent from the map; the share methods check
     * title and description for null before using them.
     */
    private Boolean createQrCodeEnabled;
    private String surveyUrl;
    private Number expireTime;
    private String description;
    private String title;
    private String displayText;
    private String textBeforeUrl;
    private SendType sendType;

    /**
     * Copies each known key with a cast to the field's type; a value of another type throws
     * ClassCastException, and a missing key leaves the field unchanged.
     */
    private void loadBundleItems(){
        if (bundleItems.containsKey("SENDFRIEND_CREATE_QRCODE_ENABLE")) {
            createQrCodeEnabled = (Boolean)bundleItems.get("SENDFRIEND_CREATE_QRCODE_ENABLE");
        }
        if (bundleItems.containsKey("SENDFRIEND_SURVEY_URL")) {
            surveyUrl = (String)bundleItems.get("SENDFRIEND_SURVEY_URL");
        }
        if (bundleItems.containsKey("SENDFRIEND_EXPIRE_TIME")) {
            expireTime = (Number)bundleItems.get("SENDFRIEND_EXPIRE_TIME");
        }
        if (bundleItems.containsKey("SENDFRIEND_DESCRIPTION")) {
            description = (String)bundleItems.get("SENDFRIEND_DESCRIPTION");
        }
        if (bundleItems.containsKey("SENDFRIEND_TITLE")) {
            title = (String)bundleItems.get("SENDFRIEND_TITLE");
        }
        if (bundleItems.containsKey("SENDFRIEND_DISPLAY_TEXT")) {
            displayText = (String)bundleItems.get("SENDFRIEND_DISPLAY_TEXT");
        }
        if (bundleItems.containsKey("SENDFRIEND_TEXT_BEFORE_URL")) {
            textBeforeUrl = (String)bundleItems.get("SENDFRIEND_TEXT_BEFORE_URL");
        }
    }

    private void enableOptionsMenu() {
        setHasOptionsMenu(true);
    }

    /**
     * The map is cast to Serializable for the Bundle, so it must be serializable at run time;
     * onActivityCreated later casts it back to HashMap, so a HashMap fits both casts.
     */
    public static SendFriendFragment newInstance(Map initInfo) {
        SendFriendFragment fragment = new SendFriendFragment();
        Bundle args = new Bundle();
        args.putSerializable("bundle_item", (Serializable) initInfo);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a per-call unique id: "webpage" plus a current millisecond count of 12345 gives
     * "webpage12345", and a null input gives just the digits.
     */
    private String appendTimestamp(String input) {
        if (input == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return input + System.currentTimeMillis();
    }

    /**
     * Does nothing, and shows no alert, when no URL was supplied.
     */
    private void copyToClipboard() {
        if (surveyUrl != null) {

            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", surveyUrl);
            clipboard.setPrimaryClip(clip);
            AppUtils.showAlert(getString(R.string.url_been_copied_to_clipboard), getActivity());
        }
    }

    /**
     * Composes an HTML body and hands it as styled text to an email app; the mailto: data limits
     * the match to apps that handle that scheme, and when none resolves the failure alert is shown
     * instead.
     */
    private void sendByEmail() {

        String subject = "";
        if (title != null) {
            subject = title;
        }

        String text = "";
        if (description != null) {
            text += description;
        }
        // With description "Please answer" and URL u, the body is "Please answer<br/><br/><a
        // href='u'>u</a>", so the link sits two line breaks below the text.
        text += "<br/><br/><a href='" + surveyUrl + "'>" + surveyUrl + "</a>";


        Intent emailIntent = new Intent();

        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Spanned emailText = Html.fromHtml(text);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        }
        else {
            showUnsupportedToast();
        }

    }
    /**
     * Same text as the email path but as plain text with two newlines before the URL, passed as
     * the sms_body extra so the messaging app opens with the message prefilled.
     */
    private void sendBySms() {
        String subject = "";
        if (title != null) {
            subject = title;
        }

        String text = "";
        if (description != null) {
            text += description;
        }
        text += "\n\n" + surveyUrl;

        Intent smsIntent = new Intent();

        smsIntent.setAction(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");

        smsIntent.putExtra("sms_body", text);
        if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(smsIntent);
        }
        else {
            showUnsupportedToast();
        }

    }

    /**
     * Builds a deep link for the chat app chosen in sendType: the description and URL are joined
     * by a newline, URL-encoded as UTF-8, and put into that app's scheme.
     */
    private void sendByUrlScheme() {

        String text = "";

        if (description != null  ) {
            text += description;
        }
        // With a null description the text starts with the newline, so it becomes "\n" followed by
        // the URL.
        text = String.format("%s\n%s", text, surveyUrl);

        try {
            // Encoding turns spaces into '+' and the newline into %0A so the text fits in a URI;
            // if encoding throws, the raw text is used unchanged.
            text=URLEncoder.encode(text, "utf-8");

        }
        catch(Exception e) {
            e.printStackTrace();
        }

        String urlScheme = "";

        // Callers set sendType to LINE or WHATSAPP before calling; any other value leaves
        // urlScheme as the empty string.
        switch (sendType) {

            case SEND_TYPE_LINE:

                urlScheme = String.format("line://msg/text/%s", text);
                break;
            case SEND_TYPE_WHATSAPP:
                urlScheme = String.format("whatsapp://send?text=%s", text);
                break;
            default:
                break;
        }

        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
        else {

            showUnsupportedToast();
        }

    }



    /**
     * Shares the URL as a webpage card to a chat through the WeChat SDK, using the shared
     * App.wxApi client; when the client app is not installed only the failure alert is shown.
     */
    private void shareToWechat() {

        if(!App.wxApi.isWXAppInstalled()) {
            showUnsupportedToast();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = surveyUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (title != null) {
            msg.title = title;
        }
        if (description != null) {
            msg.description = description;
        }

        // The app icon is scaled to 150 by 150 and stored as PNG bytes as the card's thumbnail.
        int THUMB_SIZE = 150;

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_120x120);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
        thumb.recycle();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A new timestamped transaction id on each call keeps requests from sharing an id.
        req.transaction = appendTimestamp("webpage");
        req.message = msg;
        // WXSceneSession sends to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        App.wxApi.sendReq(req);

    }



    /**
     * Packs title, summary and target URL into the Bundle the QQ SDK reads; absent title or
     * description keys are left out, and the share call itself runs later on the main thread.
     */
    private void shareToQq() {

        Bundle params = new Bundle();

        if (title != null) {
            params.putString("title", title);
        }
        if (description != null) {
            params.putString("summary", description);
        }
        params.putString("targetUrl",surveyUrl);

        params.putInt("req_type", 1);

        postToQqHandler(params);

    }
    /**
     * Posting to the main looper runs the share on the UI thread whatever thread calls this;
     * getActivity is read when the task runs, and nothing happens if no client exists.
     */
    private void postToQqHandler(final Bundle params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != tencentApi) {
                    tencentApi.shareToQQ(getActivity(),params,tencentListener);
                }
            }
        });

    }
    /**
     * Only errors give feedback, as an alert with the SDK's message; cancel and complete are
     * ignored. The same listener also receives results forwarded from onActivityResult.
     */
    com.tencent.tauth.IUiListener tencentListener = new com.tencent.tauth.IUiListener() {
        @Override
        public void onError(com.tencent.tauth.UiError uiError) {

            AppUtils.showAlert(uiError.errorMessage, getActivity());

        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Object v) {
        }
    };
    /**
     * Shares the URL as a link post through the Facebook share dialog when canShow says it can
     * present link content, otherwise shows the failure alert.
     */
    private void shareToFacebook() {

        if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {

            // The builder is declared as the base type and then cast back to the link builder,
            // since only the link builder has the title and description setters used below.
            com.facebook.share.model.ShareContent.Builder builder = new com.facebook.share.model.ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(surveyUrl));
            com.facebook.share.model.ShareLinkContent.Builder contentBuilder = (com.facebook.share.model.ShareLinkContent.Builder) builder;
            if (title != null) {
                contentBuilder.setContentTitle(title);
            }
            if (description != null) {
                contentBuilder.setContentDescription(description);
            }

            com.facebook.share.model.ShareLinkContent content = contentBuilder.build();

            // Passing the fragment rather than the activity lets the dialog be hosted from this
            // fragment.
            com.facebook.share.widget.ShareDialog.show(this,content);
        }
        else {
            showUnsupportedToast();
        }

    }





    /**
     * Same link content as shareToFacebook, but sent through the Messenger message dialog, with
     * its own canShow check and failure alert.
     */
    private void shareToFacebookMessenger() {

        if (com.facebook.share.widget.MessageDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {

            com.facebook.share.model.ShareContent.Builder builder = new com.facebook.share.model.ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(surveyUrl));
            com.facebook.share.model.ShareLinkContent.Builder contentBuilder = (com.facebook.share.model.ShareLinkContent.Builder) builder;
            if (title != null) {
                contentBuilder.setContentTitle(title);
            }
            if (description != null) {
                contentBuilder.setContentDescription(description);
            }

            com.facebook.share.model.ShareLinkContent content = contentBuilder.build();

            com.facebook.share.widget.MessageDialog.show(this,content);
        }
        else {
            showUnsupportedToast();
        }

    }
    /**
     * Fills three header views looked up in the whole activity; any view not found is skipped.
     */
    private void populateHeader() {
        TextView textView1 = getActivity().findViewById(R.id.textView1);
        if (textView1 != null) {
            // Without textBeforeUrl the first view keeps whatever text it already has.
            if (textBeforeUrl != null ) {
                textView1.setText(textBeforeUrl);
            }

        }
        TextView textView2 = getActivity().findViewById(R.id.textView2);
        if (textView2 != null && surveyUrl != null) {

            // The URL is shown as a link, but setLinkHtml rewires the tap to open LinkMoreFragment
            // instead of a browser.
            setLinkHtml(textView2, "<a href='" + surveyUrl + "'>" + surveyUrl + "</a>");

        }
        TextView textView3 = getActivity().findViewById(R.id.textView3);
        String s=null;
        if (textView3 != null ) {
            // displayText wins over the expiry; the expiry is read as milliseconds since the epoch
            // and formatted with the device's date-only format, giving the expire-time label, a
            // colon and that date.
            if (displayText != null) {
                s = displayText;
            }
            else if (expireTime != null) {

                Date dt = new Date(expireTime.longValue());
                java.text.DateFormat df = DateFormat.getDateFormat(getActivity());
                String tz = df.format(dt);

                s = String.format("%s: %s", getString(R.string.link_expire_time), tz);
            }
            else {
                // With neither value set, the third view is left untouched.
                return;
            }
            textView3.setText(s);


        }

    }

    /**
     * The new clickable span covers exactly the same range with the same flags, and removing the
     * URLSpan stops the default handler from opening the address.
     */
    protected void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span){
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan(){
            public void onClick(View view){
                openMoreLinks();
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
    /**
     * Parses the HTML, copies it into a mutable builder so spans can be swapped, replaces every
     * URLSpan, then sets LinkMovementMethod, which a TextView needs before a ClickableSpan
     * receives taps.
     */
    protected void setLinkHtml(TextView view, String text)
    {
        Spanned result = Html.fromHtml(text);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(result);
        URLSpan[] urls = strBuilder.getSpans(0, result.length(), URLSpan.class);
        for (URLSpan span: urls) {
            replaceUrlSpan(strBuilder, span);
        }
        view.setText(strBuilder);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Needs the host activity to be MyTabsActivity, since the cast throws otherwise;
     * LinkMoreFragment is added over the current container with the URL under "linkmore_url".
     */
    private void openMoreLinks() {

        androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();

        Map initInfo = new HashMap();
        initInfo.put("linkmore_url", surveyUrl);
        LinkMoreFragment fragment = LinkMoreFragment.newInstance(initInfo);
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId() , fragment, null);

        // Added rather than replaced and put on the back stack, so this fragment stays underneath
        // and Back returns to it.
        transaction.addToBackStack(null);
        transaction.commit();


    }

    /**
     * Picks the failure text for the current sendType and shows it with AppUtils.showAlert; a type
     * with no case here gives an empty message.
     */
    private void showUnsupportedToast() {
        String message = "";
        switch (sendType) {
            case SEND_TYPE_EMAIL:
                message = getString(R.string.this_device_not_able_to_send_email);
                break;
            case SEND_TYPE_SMS:
                message = getString(R.string.this_device_not_able_to_send_sms);
                break;
            case SEND_TYPE_LINE:
                message = getString(R.string.this_device_not_able_to_send_with_line);
                break;
            case SEND_TYPE_WHATSAPP:
                message = getString(R.string.this_device_not_able_to_send_with_watsapp);
                break;
            case SEND_TYPE_WECHAT:
                message = getString(R.string.this_device_not_able_to_send_with_wechat);
                break;
            case SEND_TYPE_QQ:
                message = getString(R.string.this_device_not_able_to_send_with_qq);
                break;
            case SEND_TYPE_FACEBOOKMESSENGER:
                message = getString(R.string.this_device_not_able_to_send_with_messenger);
                break;
            case SEND_TYPE_FACEBOOK:
                message = getString(R.string.this_device_not_able_to_post_to_facebook);
                break;

        }
        AppUtils.showAlert( message, getActivity());
    }

    /**
     * Runs on every resume: re-enables the options menu and hides the activity's tab bar while
     * this screen is shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        enableOptionsMenu();

        TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);

    }

    /**
     * Clearing first removes items other fragments or the activity added, so this screen shows an
     * empty menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Only inflates the layout and keeps the list; its data is attached in onActivityCreated once
     * the arguments are loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_send_friend, container, false);

        listView = (ListView) view.findViewById(R.id.listView);



        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {


            // Without arguments bundleItems keeps its earlier value.
            this.bundleItems = (HashMap) getArguments().get("bundle_item");

        }
        // Fields must be loaded before choosing labels, because createQrCodeEnabled decides which
        // array is used; null counts as disabled.
        loadBundleItems();
        if (createQrCodeEnabled != null && createQrCodeEnabled) {
            this.menuItems = getResources().getStringArray(R.array.list_send_friend_with_qrcode);

        }
        else {
            this.menuItems = getResources().getStringArray(R.array.list_send_friend);
        }



        populateHeader();


        // One section whose row count is the label count; each row shows one label.
        adapter = new SectionedAdapter(getContext(), listView) {


            @Override
            public int getSectionCount() {
                return 1;
            }

            @Override
            public int getRowCountInSection(int section) {
                if (section == 0) {
                    return menuItems.length;
                } else {
                    return 0;
                }
            }

            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int pos, Map item) {

                LayoutInflater inflater = (LayoutInflater) getLayoutInflater(null);

                if (section == 0) {
                    // Inflates a row only when the list has no view to reuse, then sets the text
                    // either way.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_item_text, parent, false);
                    }
                    TextView textView = (TextView) convertView.findViewById(R.id.text_view_title);
                    textView.setText(menuItems[pos]);
                }
                return convertView;
            }

            // Dispatches on the tapped row's visible text compared with the localized strings, so
            // a label that matches none of them does nothing. sendType is set before each call
            // because the share and failure paths read it.
            @Override
            public void onItemClicked(View convertView, int section, int pos, Map item) {
                if (section == 0) {
                    TextView textView = (TextView) convertView.findViewById(R.id.text_view_title);
                    String textTitle = textView.getText().toString();

                    if (textTitle.equals(getString(R.string.create_qr_code))) {

                        // Opens the QR code screen for the URL over the current container, kept on
                        // the back stack so Back returns here.
                        androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();

                        QrCodeFragment fragment = QrCodeFragment.newInstance(surveyUrl);
                        transaction.add(((MyTabsActivity) getActivity()).currentContainerId() , fragment);

                        transaction.addToBackStack(null);
                        transaction.commit();

                    }
                    else if (textTitle.equals(getString(R.string.copy_to_clipboard))) {

                        sendType = SendType.SEND_TYPE_CLIPBOARD;
                        copyToClipboard();
                    }
                    else if (textTitle.equals(getString(R.string.send_with_email))) {

                        sendType = SendType.SEND_TYPE_EMAIL;
                        sendByEmail();


                    }
                    else if (textTitle.equals(getString(R.string.send_with_sms))) {

                        sendType = SendType.SEND_TYPE_SMS;
                        sendBySms();

                    }
                    else if (textTitle.equals(getString(R.string.send_with_line))) {

                        sendType = SendType.SEND_TYPE_LINE;
                        sendByUrlScheme();
                    }
                    else if (textTitle.equals(getString(R.string.send_with_whatsapp))) {

                        sendType = SendType.SEND_TYPE_WHATSAPP;
                        sendByUrlScheme();
                    }
                    else if (textTitle.equals(getString(R.string.send_with_wechat))) {

                        sendType = SendType.SEND_TYPE_WECHAT;
                        shareToWechat();
                    }
                    else if (textTitle.equals(getString(R.string.send_with_qq))) {

                        sendType = SendType.SEND_TYPE_QQ;

                        shareToQq();
                    }
                    else if (textTitle.equals(getString(R.string.send_with_facebook_messenger))) {

                        sendType = SendType.SEND_TYPE_FACEBOOKMESSENGER;
                        shareToFacebookMessenger();
                    }
                    else if (textTitle.equals(getString(R.string.post_to_facebook))) {

                        sendType = SendType.SEND_TYPE_FACEBOOK;
                        shareToFacebook();

                    }
                    else if (textTitle.equals(getString(R.string.post_to_sina_weibo))) {


                    }
                    else if (textTitle.equals(getString(R.string.post_to_tencent_weibo))) {


                    }
                    else if (textTitle.equals(getString(R.string.tweet))) {

                    }

                }

            }

        };
        // Sections are built before the adapter is handed to the list.
        adapter.reloadSections();

        listView.setAdapter(adapter);

    }
    /**
     * Creates the QQ client from App.qqAppId and the app-wide context, replacing any client a
     * previous instance left in the static field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tencentApi = com.tencent.tauth.Tencent.createInstance(App.qqAppId, App.context);
    }

    /**
     * Only request code 1 is forwarded to the QQ SDK, with the same listener, so errors from that
     * result also appear as alerts.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if(requestCode == 1) {
            com.tencent.tauth.Tencent.onActivityResultData(requestCode, responseCode, intent, tencentListener);
        }
    }
    /**
     * Releases the shared static client, whichever instance created it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( null != tencentApi ){
            tencentApi.releaseResource();
        }
    }
}
