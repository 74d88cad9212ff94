/*
 * Runs one server request per task object: dispatchRequest picks a private method by taskType, and
 * that method reads its inputs from params, adds the access token decrypted from shared
 * preferences, and enqueues a Retrofit call. On success a callback stores the decoded response map
 * in result and calls deliverResult(null). On failure it passes a TaskResult carrying the HTTP
 * status, or -1000 for missing input or a network failure, with a localized message for statuses
 * each request knows. A first 401 starts a token refresh through reloadCredentials instead of
 * reporting failure, and errorState records that it happened. Unread queue entries are fetched and
 * confirmed one at a time through queueState, and downloaded files land in a shared temp file that
 * saveContactPhoto later renames.
 */
package com.mitenix.asking.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.R;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.database.SurveyDatabase2;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implements ProgressRequestBody.ProgressListener so uploadAccountPhoto can hand the task itself
 * to the upload body as its listener, and onProgress then drives an optional ProgressDialog taken
 * from params. One instance carries one request plus any follow-up steps it schedules for itself
 * (token refresh, retries, queue steps), and all of those steps share the public fields below, so
 * a step started later sees what an earlier step left behind.
 */
public class ServerRequestTask implements ProgressRequestBody.ProgressListener{

    /**
     * Inputs keyed by name, for example "surveyid", "folder_id" or "phonearray". Each request
     * method casts the value it expects, so a value of another type throws ClassCastException
     * rather than failing the input check. reloadCredentials also writes "mid" and "mphone" back
     * into this map, so they persist for any later step of the same task.
     */
    public Map<String,Object> params;
    /**
     * Output of a successful call. Success callbacks replace this reference with the decoded
     * response map, so when the body is not a map the earlier contents stay (an empty map at
     * first); the listener reads it after deliverResult(null). Error paths that decode the error
     * body also store that map here.
     */
    public Map<String,Object> result;
    /**
     * Counts calls to retryOnConnectionError. The constructor sets it to 0 and that method only
     * increments it, so the three-retry budget covers the whole life of the task, not each
     * attempt.
     */
    public int retryCount;
    public boolean busy;
    /**
     * Selects which request method dispatchRequest runs; it is fixed by the constructor and read
     * again on every re-dispatch.
     */
    public TaskType taskType;
    public TaskResultListener helper;
    /**
     * Last temporary server error handled for this task. Each handle/is check sets it and returns
     * true only when the state actually changes, so each special case fires once per task; a
     * repeat of the same status falls through to an ordinary failure.
     */
    public ServerErrorState errorState;
    public Context context;
    /**
     * Only passed on to AppUtils.clearSessionTokens together with context when the refresh-token
     * state is reached.
     */
    public Fragment fragment;
    /**
     * Receiver for deliverResult; while it is null every outcome, success or failure, is dropped
     * without notice.
     */
    public ResultCallback listener;
    /**
     * Scratch state for the unread-queue steps: "queueids", "WJ_CURRENT_READ_QUEUE_INDEX" and the
     * two 0/1 flag lists built by initReceiveQueue, plus the "WJ_ALREADY_LIST_UNREAD" marker
     * checked by listUnreadQueue and a fallback "phototag" read by saveContactPhoto.
     */
    public Map<String,Object> queueState;
    
    /**
     * Starts with no error state, zero retries, an empty result and an empty queue state. listener
     * is left null and has to be assigned before dispatchRequest for any result to reach a caller;
     * busy is only initialised here.
     */
    public ServerRequestTask(TaskType _taskType,Map<String,Object> _params,Context _context,Fragment _fragment){
        taskType=_taskType;
        // A null params map becomes an empty one, so each request method's params.get returns null
        // and that method fails its own input check with -1000 instead of throwing a
        // NullPointerException.
        params=_params!=null?_params:new HashMap<String,Object>();
        errorState= ServerErrorState.SFSServerTempErrorState_none;
        result=new HashMap<String,Object>();
        retryCount=0;
        busy=false;
        queueState=new HashMap<>();
        context=_context;
        fragment=_fragment;
    }
    /**
     * Single exit for outcomes: null means success with the data left in result, while a
     * TaskResult carries a status code (an HTTP status or -1000) and a message. Input checks,
     * network callbacks and queue steps all report through here.
     */
    final void deliverResult(final TaskResult _result){
    	if(this.listener==null){
    		return;
    	}
    	if(this.listener instanceof ResultCallback) {
            this.listener.onResult(this, _result);
        }
    }
    // Schedules the next step for the current queue entry: receive it, confirm it, or move on to the next one.
    final boolean advanceQueue(){
        // The index is read through Number because it is stored as a Long (0L in initReceiveQueue
        // and (long)idx below); intValue converts it for list access.
        Number n=(Number)this.queueState.get("WJ_CURRENT_READ_QUEUE_INDEX");
        int idx=n.intValue();
        ArrayList<String> ids=(ArrayList<String>)this.queueState.get("queueids");
        // Past the end of the id list there is nothing left to schedule; a false return tells the
        // caller that it must deliver the final result itself.
        if(idx>=ids.size()){
            return false;
        }
        ArrayList<Long> arRead=(ArrayList<Long>)this.queueState.get("WJ_ALREADY_READ_ARRAY");
        ArrayList<Long> arConf=(ArrayList<Long>)this.queueState.get("WJ_ALREADY_CONFIRMED_ARRAY");
        // The read and confirmed lists run parallel to queueids with one flag per entry, and any
        // nonzero value counts as set.
        Number nrd=arRead.get(idx);
        Number ncf=arConf.get(idx);
        boolean rd=nrd.intValue()!=0;
        boolean cf=ncf.intValue()!=0;

        // Each next step is posted to a Handler with zero delay, so it runs on a later pass of the
        // calling thread's Looper instead of nesting inside the current callback; new Handler()
        // needs that thread to have a Looper.
        final ServerRequestTask this_0=this;
        // Not yet read: fetch the current entry from the server through receiveQueue.
        if(rd==false){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    this_0.receiveQueue();
                }
            }, 0);
            return true;
        }
        else if(rd!=false && cf==false){
            // Read but not yet confirmed: confirmCurrentQueueItem deletes the local pending record
            // and sets the confirmed flag.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    this_0.confirmCurrentQueueItem();
                }
            }, 0);
            return true;
        }
        else if(rd!=false && cf!=false){
            // Both flags set: move on. Example with two ids, index 0, read [1,0] and confirmed
            // [1,0]: the index becomes 1, still below 2, so receiveQueue is posted for the second
            // id; had it reached 2, false would come back and nothing would be posted.
            idx++;
            // The new index is written back before the bounds check, so a later call sees the
            // advanced position even when this call returns false.
            this.queueState.put("WJ_CURRENT_READ_QUEUE_INDEX",(long)idx);
            if(idx>=ids.size()){
                return false;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    this_0.receiveQueue();
                }
            }, 0);
            return true;
        }
        return false;
    }
    /**
     * Loads the locally stored unread ids from the SurveyMySurvey database and resets queue
     * processing to the first id, with both flag lists zeroed to the same length. Returns false,
     * leaving queueState untouched, when collectUnread reports no queue.
     */
    final boolean initReceiveQueue(){
        SurveyDatabase2 db=SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
        ArrayList<String> ids=new ArrayList<String>();
        boolean hasqueue=db.collectUnread(ids);
        if(hasqueue){
            this.queueState.put("queueids",ids);
            this.queueState.put("WJ_CURRENT_READ_QUEUE_INDEX",0L);
            ArrayList<Long> arRead=new ArrayList<Long>();
            ArrayList<Long> arConf=new ArrayList<Long>();
            // The flag lists must match ids in length, because advanceQueue, receiveQueue and
            // confirmCurrentQueueItem all index the three lists with the same idx.
            for(int ii=0;ii<ids.size();ii++){
                arRead.add(0L);
                arConf.add(0L);
            }
            this.queueState.put("WJ_ALREADY_READ_ARRAY",arRead);
            this.queueState.put("WJ_ALREADY_CONFIRMED_ARRAY",arConf);
            return true;
        }
        return false;
    }
    
    /**
     * Runs after a first 401 (posted by handleAccessTokenExpired): refreshes "mid" and "mphone" in
     * params from the app data directory and preferences, decrypts the stored refresh token and
     * asks for a new access token. A missing value is just not written, and fetchAccessToken then
     * fails the task with -1000 if mphone, mid or the refresh token is still absent.
     */
    private void reloadCredentials(){
    	SharedPreferences sp=this.context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        String mid= AppUtils.getAppDataDir(this.context);
        String mphone=sp.getString("mphone",null);
        String refreshtoken=null;
        String refreshtokendata=sp.getString("refreshtokendata",null);
        // The refresh token is stored encrypted under "refreshtokendata" and decrypted with
        // AesCipher, the same scheme readAccessToken uses for "accesstokendata".
        if(refreshtokendata!=null) refreshtoken= AesCipher.decrypt(refreshtokendata);
        if(mid!=null) this.params.put("mid",mid);
        if(mphone!=null) this.params.put("mphone",mphone);
        fetchAccessToken(refreshtoken);
    }
    // Retries the whole request (up to three times) when the server reports error -1003.
    final boolean retryOnConnectionError(int errorcode){
        // Incremented before the test, so the first three -1003 responses (counts 1, 2 and 3)
        // re-dispatch and the fourth (count 4) is reported; a call with any other code still uses
        // up one count.
        retryCount++;
        if(-1003==errorcode && 3>=retryCount){
            final ServerRequestTask this_0=this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Going through dispatchRequest rebuilds the request from scratch, so the
                    // access token and params are read again on each attempt.
                    this_0.dispatchRequest();
                }
            }, 0);
            return true;
        }
        return false;
    }
    /**
     * Entry point for the task: runs the request method that matches taskType. A type with no
     * branch does nothing and delivers no result. Each method checks its own required inputs and
     * reports -1000 when one is missing; getaccinfo is the one branch that loads the token here
     * and passes it in, because getAccountInfo takes it as an argument.
     */
    public void dispatchRequest(){
        TaskType type=this.taskType;
        if(TaskType.SFSSTaskType_requestsmscode==type) requestSmsCode();
        else if(TaskType.SFSSTaskType_smsreg==type) smsRegister();
        else if(TaskType.SFSSTaskType_getaccinfo==type) getAccountInfo(loadAccessToken());
        else if(TaskType.SFSSTaskType_updateaccinfo==type) updateAccountInfo();
        else if(TaskType.SFSSTaskType_getmysurveyfile==type) downloadSurveyFile();
        else if(TaskType.SFSSTaskType_notifyaccinfoupdated==type) notifyAccountInfoUpdated();
        else if(TaskType.SFSSTaskType_getcontactlist==type) getContactList();
        else if(TaskType.SFSSTaskType_checkcontactstatus==type) checkContactStatus();
        else if(TaskType.SFSSTaskType_getcontactfile==type) downloadContactFile();
        else if(TaskType.SFSSTaskType_getmysurveyupdatetime==type) getSurveyUpdateTime();
        else if(TaskType.SFSSTaskType_getmysurveyfiletag==type) getMySurveyFileTag();
        else if(TaskType.SFSSTaskType_listmysurvey==type) listMySurvey();
        else if(TaskType.SFSSTaskType_getsurveyuploadtoken==type) getSurveyUploadToken();
        else if(TaskType.SFSSTaskType_updatesurveyfilelist==type) updateSurveyFileList();
        else if(TaskType.SFSSTaskType_listmysurveyfolder==type) listMySurveyFolder();
        else if(TaskType.SFSSTaskType_browsesharefolder==type) browseShareFolder();
        else if(TaskType.SFSSTaskType_getfriendsurveystatus==type) getFriendSurveyStatus();
        else if(TaskType.SFSSTaskType_getpublicsurveystatus==type) getPublicSurveyStatus();
        else if(TaskType.SFSSTaskType_getfriendsurveyresult2==type) getFriendSurveyResult();
        else if(TaskType.SFSSTaskType_issuesurveyforfriend==type) issueSurveyForFriend();
        else if(TaskType.SFSSTaskType_neweditsurvey==type) neweditSurvey();
        else if(TaskType.SFSSTaskType_stopsurvey==type) stopSurvey();
        else if(TaskType.SFSSTaskType_issuesurveypublic==type) issueSurveyPublic();
        else if(TaskType.SFSSTaskType_getpublicsurveyresult2==type) getPublicSurveyResult();
        else if(TaskType.SFSSTaskType_getsharefoldersurveylock==type) getShareFolderSurveyLock();
        else if(TaskType.SFSSTaskType_relsharefoldersurveylock==type) releaseShareFolderSurveyLock();
        else if(TaskType.SFSSTaskType_getsharelinkinfo==type) getShareLinkInfo();
        else if(TaskType.SFSSTaskType_getsharesurveyfile==type) downloadShareSurveyFile();
        else if(TaskType.SFSSTaskType_createsurveyfolder==type) createSurveyFolder();
        else if(TaskType.SFSSTaskType_removesurvey==type) removeSurvey();
        else if(TaskType.SFSSTaskType_movesurveytofolder==type) moveSurveyToFolder();
        else if(TaskType.SFSSTaskType_getmymember==type) getMyMember();
        else if(TaskType.SFSSTaskType_getsharesurveylink==type) getShareSurveyLink();
        else if(TaskType.SFSSTaskType_userwebapplogin==type) userWebAppLogin();
        else if(TaskType.SFSSTaskType_sharesurveyfolder==type) shareSurveyFolder();
        else if(TaskType.SFSSTaskType_unsharesurveyfolder==type) unshareSurveyFolder();
        else if(TaskType.SFSSTaskType_removesurveyfolder==type) removeSurveyFolder();
        else if(TaskType.SFSSTaskType_renamesurveyfolder==type) renameSurveyFolder();
        else if(TaskType.SFSSTaskType_getiapid==type) getIapId();
        else if(TaskType.SFSSTaskType_buyiabreceipt==type) buyIabReceipt();
        else if(TaskType.SFSSTaskType_getmytoken==type) getMyToken();
        else if(TaskType.SFSSTaskType_getmytokenlog==type) getMyTokenLog();
        else if(TaskType.SFSSTaskType_getmymemberlog==type) getMyMemberLog();
        else if(TaskType.SFSSTaskType_getmytokenexpirelist==type) getTokenExpireList();
        else if(TaskType.SFSSTaskType_getredeemlist==type) getRedeemList();
        else if(TaskType.SFSSTaskType_redeemitem==type) redeemItem();
        else if(TaskType.SFSSTaskType_addtocontactlist==type) addToContactList();
        else if(TaskType.SFSSTaskType_removefromcontactlist==type) removeFromContactList();
        else if(TaskType.SFSSTaskType_listunrecv==type) listUnreadQueue();
        else if(TaskType.SFSSTaskType_didjoinsharefolder==type) didJoinShareFolder();
        else if(TaskType.SFSSTaskType_joinsharefolder==type) joinShareFolder();
        else if(TaskType.SFSSTaskType_setsurveynotify==type) setSurveyNotify();
        else if(TaskType.SFSSTaskType_getparentfolder==type) getParentFolder();
        else if(TaskType.SFSSTaskType_listuseronsharefolder==type) listUserOnShareFolder();
        else if(TaskType.SFSSTaskType_leavesharefolder==type) leaveShareFolder();
        else if(TaskType.SFSSTaskType_inviteusertosharefolder==type) inviteUserToShareFolder();
        else if(TaskType.SFSSTaskType_modifyuserrights==type) modifyUserRights();
        else if(TaskType.SFSSTaskType_makeuserownerofsharefolder==type) makeUserOwnerOfShareFolder();
        else if(TaskType.SFSSTaskType_removeuserfromsharefolder==type) removeUserFromShareFolder();
    }
    // On the first 401 the access token is refreshed and the request is not reported as failed.
    final boolean handleAccessTokenExpired(int errorcode){
        // Only status 401 is considered. The first 401 moves errorState to accesstokenexpired and
        // returns true; a second 401 on the same task finds that state already set, returns false,
        // and the caller reports the failure with the server's status.
        if(401==errorcode){
            ServerErrorState ss= ServerErrorState.SFSServerTempErrorState_accesstokenexpired;
            if(ss!=this.errorState){
                this.errorState=ss;
                final ServerRequestTask this_0=this;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Posted rather than called directly so the refresh begins after the
                        // failed call's callback returns; reloadCredentials ends by sending the
                        // access-token request.
                        this_0.reloadCredentials();
                    }
                }, 0);
                return true;
            }
        }
        return false;
    }
    /**
     * Decodes an error response body into a map with the Retrofit instance's own response
     * converter, using the raw HashMap class as the target type. Returns null when decoding throws
     * IOException; other runtime exceptions propagate to the caller.
     */
    public HashMap<String,Object> parseResultMap(Response<?> response) {
        Converter cvt = ApiService.retrofit.responseBodyConverter(new HashMap<String,Object>().getClass(), new Annotation[0]);
        HashMap<String,Object> ret=null;
        try {
            // errorBody is only set on unsuccessful responses; the callers here check it for null
            // before calling this method.
            ret=(HashMap<String,Object>)cvt.convert(response.errorBody());
        }
        catch(IOException ex) {
        }
        return ret;
    }
    /**
     * Same once-per-task rule as handleAccessTokenExpired with its own state: the first 401 sets
     * refreshtokenexpired, clears the stored session tokens through AppUtils.clearSessionTokens
     * with context and fragment, and returns true; a repeat returns false.
     */
    final boolean handleRefreshTokenExpired(int errorcode){
        if(401==errorcode){
            ServerErrorState ss= ServerErrorState.SFSServerTempErrorState_refreshtokenexpired;
            if(ss!=this.errorState){
                this.errorState=ss;
                AppUtils.clearSessionTokens(this.context,this.fragment);
                return true;
            }
        }
        return false;
    }
    /**
     * Checks status 422 with the once-per-task rule. It only records the state; requestSmsCode and
     * getIapId use the true result to show the update-the-app message.
     */
    final boolean isAppIdExpired(int errorcode){
        if(422==errorcode){
            ServerErrorState ss= ServerErrorState.SFSServerTempErrorState_appidexpired;
            if(ss!=this.errorState){
                this.errorState=ss;
                return true;
            }
        }
        return false;
    }
    /**
     * Checks status 421 the same way; the callers then show the adjust-device-time message, since
     * the signed timenonce is built from the device clock.
     */
    final boolean isWrongTimeNonce(int errorcode){
        if(421==errorcode){
            ServerErrorState ss= ServerErrorState.SFSServerTempErrorState_wrongtimenonce;
            if(ss!=this.errorState){
                this.errorState=ss;
                return true;
            }
        }
        return false;
    }

    /**
     * Registers with an SMS code. It needs mphone, mid, smsregcode, mname and lang in params plus
     * a two-letter country from preferences; displayname is sent only when present. Like
     * fetchAccessToken it authenticates with the app id and an HMAC-signed time nonce instead of
     * an access token, and RefreshTokenCallback handles the reply.
     */
    private void smsRegister(){
        SharedPreferences sp=context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        String country=sp.getString("ISO_ALPHA_2_Code_suffix",null);
        final String mphone=(String)params.get("mphone");
        String mid=(String)params.get("mid");
        String smscode=(String)params.get("smsregcode");
        String devtoken=(String)params.get("apnsdt");
        String dispname=(String)params.get("displayname");
        String mname=(String)params.get("mname");
        String lang=(String)params.get("lang");
        
        // The stored value must be exactly 3 characters and loses its first one, e.g. "xAB"
        // becomes "AB"; any other length, or no stored value, makes country null, which fails the
        // check below with -1000.
        if(country!=null && 3==country.length()) country=country.substring(1);
        else country=null;
        Map<String,Object> map;
        if(mphone==null || mid==null || smscode==null || mname==null || lang==null || country==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        // The timestamp string and its signature are both sent, so they must come from the same
        // tmstr; re-reading the clock between the two would send a signature that does not match
        // the timenonce.
        long tm=System.currentTimeMillis();
        String tmstr=this.formatTimestamp(tm);
        String apphmac256=this.signTimeNonce(tmstr);
        // A null signature means building the HMAC failed, and the request is not sent at all.
        if(apphmac256==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        map=new HashMap<>();
        map.put("appid","YOUR_APP_ID");
        map.put("timenonce",tmstr);
        map.put("apphmac256",apphmac256);
        map.put("mphone",mphone);
        map.put("mid",mid);
        map.put("smsregcode",smscode);
        map.put("mname",mname);
        map.put("lang",lang);
        map.put("country",country);
        if(dispname!=null) map.put("displayname",dispname);
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).request("smsreg",map);
        call.enqueue(new RefreshTokenCallback(this, this));
        return;
    }
    /**
     * Computes HMAC-SHA256 of value keyed by key, both encoded as UTF-8, and returns the 32-byte
     * digest as Base64 without line breaks, which is 44 characters ending in one '='.
     */
    private String hmacSha256(String key, String value) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        String type = "HmacSHA256";
        Mac mac = Mac.getInstance(type);
        SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), type);
        mac.init(secret);
        byte[] bytes = mac.doFinal(value.getBytes("UTF-8"));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
    // Signs the time nonce with the app key; null when signing fails.
    private String signTimeNonce(String tmstr){
        // Any exception, from the key lookup or from the Mac, is swallowed here and turned into
        // the null return that callers check.
        try {
            String key = TaskQueue.getSignatureHash();
            return hmacSha256(key, tmstr);
        }
        catch(Exception ex){
        }
        return null;
    }
    /**
     * Wraps epoch milliseconds in a Joda DateTime fixed to UTC; its toString is ISO 8601 with
     * milliseconds and a Z offset, and that exact string is what gets signed and sent as
     * timenonce.
     */
    private String formatTimestamp(long tm){
        DateTime dt = new DateTime(tm,DateTimeZone.UTC);
        String tmstr=dt.toString();
        return tmstr;
    }

    /**
     * Requests a new access token with mphone and mid from params and the given refresh token,
     * signed with the time nonce like smsRegister. A missing input or a signing failure ends the
     * task with -1000; otherwise AccessTokenCallback handles the reply.
     */
    final void fetchAccessToken(String refreshtoken){
        String mphone=(String)params.get("mphone");
        String mid=(String)params.get("mid");
        Map<String,Object> map;
        if(mphone==null || mid==null || refreshtoken==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        long tm=System.currentTimeMillis();
        String tmstr=this.formatTimestamp(tm);
        String apphmac256=this.signTimeNonce(tmstr);
        if(apphmac256==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        map=new HashMap<>();
        map.put("appid","YOUR_APP_ID");
        map.put("timenonce",tmstr);
        map.put("apphmac256",apphmac256);
        map.put("mphone",mphone);
        map.put("mid",mid);
        map.put("refreshtoken",refreshtoken);
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).request("getaccesstoken",map);
        call.enqueue(new AccessTokenCallback(this, this));
    }
    /**
     * Asks the server to send an SMS code to mphone; mid is also required. The send time is stored
     * in preferences before the call and removed again on any error status or network failure, so
     * it stays stored only after a successful request.
     */
    private void requestSmsCode(){
        String mphone=(String)params.get("mphone");
        String mid=(String)params.get("mid");
        Map<String,Object> map;
        if(mphone==null || mid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        long tm=System.currentTimeMillis();
        // Stored under "WJSMSCODEDATETIME" with commit, which writes synchronously, so the value
        // is on disk before the request goes out.
        Long savedtm=new Long(tm);
        SharedPreferences sp=context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putLong("WJSMSCODEDATETIME",savedtm);
        editor.commit();
        String tmstr=this.formatTimestamp(tm);
        String apphmac256=this.signTimeNonce(tmstr);
        if(apphmac256==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        map=new HashMap<>();
        map.put("appid","YOUR_APP_ID");
        map.put("timenonce",tmstr);
        map.put("apphmac256",apphmac256);
        map.put("mphone",mphone);
        map.put("mid",mid);
        final String mphone2=mphone;
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).request("requestsmscode",map);
        call.enqueue(new Callback<HashMap<String,Object>>(){
            @Override
            public void onResponse(Call<HashMap<String,Object>> call, Response<HashMap<String,Object>> _response) {
                if(_response.isSuccessful()){
                    // On success the user sees an alert with the number after a '+', and the task
                    // succeeds without touching result.
                    String msg= String.format("%s +%s",context.getResources().getString(R.string.verification_code_sent_to),mphone2);
		            AppUtils.showAlert(msg,context);
		            deliverResult(null);
                }
                else{
                    SharedPreferences sp=context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=sp.edit();
                    editor.remove("WJSMSCODEDATETIME");
                    editor.commit();
                    int errcode =_response.code();
                    // Both checks run on every error, and each may change errorState. A first 422
                    // gives the update message; a second 422 in the same task returns false and
                    // keeps the server's reason phrase. The 420 and 503 checks below run
                    // afterwards.
                    boolean ss1=isAppIdExpired(errcode);
                    boolean ss2=isWrongTimeNonce(errcode);
                    String msg=_response.message();
                    TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                    result.message=msg;
                    if(ss1){
		                msg=context.getResources().getString(R.string.please_update_the_latest_version_of_Asking);
		                result.message=msg;
                    }
                    else if(ss2){
		                msg=context.getResources().getString(R.string.please_adjust_time_on_your_device);
		                result.message=msg;
                    }
                    // Checked last, so these two messages replace any message chosen above for the
                    // same response.
                    if(420==errcode){
                        msg=context.getResources().getString(R.string.wrong_country_code_or_phone_number);
                        result.message=msg;
                    }
                    else if(503==errcode){
                        msg=context.getResources().getString(R.string.tried_too_many_times_within_time);
                        result.message=msg;
                    }
                    deliverResult(result);
                }
            }
            @Override
            public void onFailure(Call<HashMap<String,Object>> call, Throwable t) {
                SharedPreferences sp=context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.remove("WJSMSCODEDATETIME");
                editor.commit();
                TaskResult result=new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Fetches in-app purchase ids without an access token, authenticated by the signed time nonce;
     * "type" is optional and sent only when present. A successful response whose body is not a map
     * still succeeds and leaves result as it was.
     */
    private void getIapId(){
        Map<String,Object> map;
        String type=(String)params.get("type");
        long tm=System.currentTimeMillis();
        String tmstr=this.formatTimestamp(tm);
        String apphmac256=this.signTimeNonce(tmstr);
        if(apphmac256==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        map=new HashMap<>();
        map.put("appid","YOUR_APP_ID");
        map.put("timenonce",tmstr);
        map.put("apphmac256",apphmac256);
        if(type!=null) map.put("type",type);
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).request("getiapid",map);
        call.enqueue(new Callback<HashMap<String,Object>>(){
            @Override
            public void onResponse(Call<HashMap<String,Object>> call, Response<HashMap<String,Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result=_response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                // Same 422/421 message mapping as requestSmsCode, without its 420 and 503 cases.
                boolean ss1=isAppIdExpired(errcode);
                boolean ss2=isWrongTimeNonce(errcode);
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(ss1){
	                msg=context.getResources().getString(R.string.please_update_the_latest_version_of_Asking);
	                result.message=msg;
                }
                else if(ss2){
	                msg=context.getResources().getString(R.string.please_adjust_time_on_your_device);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String,Object>> call, Throwable t) {
                SharedPreferences sp=context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.remove("WJSMSCODEDATETIME");
                editor.commit();
                TaskResult result=new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }

    /**
     * Sends the list in "phonearray" in the request body under "cphones". "newreg" works as a
     * flag: when present it is sent with an empty value, whatever it held.
     */
    private void checkContactStatus(){
        String accesstoken=loadAccessToken();
        ArrayList<String> cphones=(ArrayList<String>)this.params.get("phonearray");
        String newreg=(String)this.params.get("newreg");
        if(accesstoken==null || cphones==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        // Only the presence of "newreg" is passed on; its own value is dropped.
        if(newreg!=null) map.put("newreg","");
        Map<String,Object> map2=new HashMap<>();
        map2.put("cphones",cphones);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("checkcontactstatus", map, map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
	                    // This request insists on a map body: a successful response whose body is
	                    // not a HashMap (including a null body) is reported as -1000 instead of
	                    // success.
	                    deliverResult(null);
                    }
                    else{
	                    TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
	                    deliverResult(result);                        
                    }
                    return;
                }
                int errcode =_response.code();
                // After a first 401 the outcome is left to the token refresh that
                // handleAccessTokenExpired started, so nothing is delivered here.
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                // Inside the callback this local TaskResult shadows the result field; the field
                // keeps whatever it held before.
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Lists contacts of the kind given by "cltype"; both it and the token are required. As in
     * checkContactStatus, a successful non-map body is reported as -1000.
     */
    private void getContactList(){
        String accesstoken=loadAccessToken();
        String cltype=(String)this.params.get("cltype");
        if(accesstoken==null || cltype==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("cltype",cltype);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getcontactlist",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
	                    deliverResult(null);
                    }
                    else{
	                    TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
	                    deliverResult(result);
                    }
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Queries one survey's update time by "surveyid". Unlike the strict methods, success is
     * reported even when the body is not a map, so result may still hold earlier data.
     */
    private void getSurveyUpdateTime(){
        String accesstoken=loadAccessToken();
        String survid=(String)this.params.get("surveyid");
        if(accesstoken==null || survid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",survid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getmysurveyupdatetime",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    // instanceof is false for a null body as well, so an empty successful response
                    // succeeds with result unchanged.
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Asks for the tag of one file ("file") of a survey; surveyid, file and the token are all
     * required and sent as plain parameters.
     */
    private void getMySurveyFileTag(){
        String accesstoken=loadAccessToken();
        String survid=(String)this.params.get("surveyid");
        String file=(String)this.params.get("file");
        if(accesstoken==null || survid==null || file==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",survid);
        map.put("file",file);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getmysurveyfiletag",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Sends the "surveyids_dictionary" map as the request body with only the token as a parameter;
     * a successful non-map body counts as failure (-1000).
     */
    private void listMySurvey(){
        String accesstoken=loadAccessToken();
        HashMap<String,String> map2=(HashMap<String,String>)this.params.get("surveyids_dictionary");
        if(accesstoken==null || map2==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);

        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("listmysurvey",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
	                    deliverResult(null);
                    }
                    else{
	                    TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
	                    deliverResult(result);                        
                    }
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Sends the "files_dictionary" map as the body for the survey in "surveyid", which goes in the
     * parameters; strict about a map body on success.
     */
    private void updateSurveyFileList(){
        String accesstoken=loadAccessToken();
        String survid=(String)this.params.get("surveyid");
        HashMap<String,String> map2=(HashMap<String,String>)this.params.get("files_dictionary");
        if(accesstoken==null || survid==null || map2==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",survid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("updatesurveyfilelist",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
	                    deliverResult(null);
                    }
                    else{
	                    TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
	                    deliverResult(result);                        
                    }
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Posts "get_my_token_dictionary" as the body. A missing key and a key mapped to null both
     * leave map2 null, and either fails with -1000.
     */
    private void getMyToken(){
        String accesstoken=loadAccessToken();
        HashMap<String,String> map2=null;
        if(this.params.containsKey("get_my_token_dictionary")){
            map2=(HashMap<String,String>)this.params.get("get_my_token_dictionary");
        }
        if(accesstoken==null || map2==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("getmytoken",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    
    /**
     * Leaves the share folder in "folder_id", a Number sent as-is. 403 and 426 get localized
     * messages; any other status keeps the server's reason phrase.
     */
    private void leaveShareFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        if(accesstoken==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("leavesharefolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder);
	                result.message=msg;
                }
                else if(426==errcode){
		            msg= this_0.context.getResources().getString(R.string.trying_to_leave_a_folder_with_owner_rights_not_allowed);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * The invitation details travel in the body from "invite_user_to_share_folder_dictionary";
     * only the token goes in the parameters. 403 and 425 map to folder-specific messages.
     */
    private void inviteUserToShareFolder(){
        String accesstoken=loadAccessToken();
        HashMap<String,String> invite_user_to_share_folder_dictionary=null;
        if(this.params.containsKey("invite_user_to_share_folder_dictionary")) {
            invite_user_to_share_folder_dictionary=(HashMap<String,String>) this.params.get("invite_user_to_share_folder_dictionary");
        }
        if(accesstoken==null || invite_user_to_share_folder_dictionary==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        final ServerRequestTask this_0=this;
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).
            requestWithBody("inviteusertosharefolder",map,invite_user_to_share_folder_dictionary);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_owner_rights_on_share_folder);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Sets the notify value for one survey. "notify" must be a Number, so a Boolean or String in
     * params throws at the cast before the input check runs.
     */
    private void setSurveyNotify(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        Number notify=(Number)this.params.get("notify");
        if(accesstoken==null || surveyid==null || notify==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        map.put("notify",notify);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("setsurveynotify",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Sends "folder_id" with the token; 403 maps to the not-a-share-folder message and 425 to the
     * did-not-join-previously message.
     */
    private void didJoinShareFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        if(accesstoken==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("didjoinsharefolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.you_did_not_join_this_share_folder_previously);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Answers a share-folder request identified by "queueid". "refuse" is optional and sent only
     * when present, so leaving it out sends no refuse field at all.
     */
    private void joinShareFolder(){
        String accesstoken=loadAccessToken();
        Number refuse=(Number)this.params.get("refuse");
        String queueid=(String)this.params.get("queueid");
        if(accesstoken==null || queueid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("queueid",queueid);
        if(refuse!=null) map.put("refuse",refuse);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("joinsharefolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.you_did_not_join_this_share_folder_previously);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Lists the members of "folder_id". Here 425 maps to the no-read-rights message, while other
     * folder requests use the same status for owner or write rights.
     */
    private void listUserOnShareFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        if(accesstoken==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("listuseronsharefolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder);
	                result.message=msg;
                }
                else if(425==errcode){
                	msg= this_0.context.getResources().getString(R.string.no_read_rights_on_share_folder);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Only the token is required; "folder_id" and "surveyid" are each sent when present, so the
     * request can name a folder, a survey, both or neither.
     */
    private void getParentFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        if(folder_id!=null) map.put("folder_id",folder_id);
        if(surveyid!=null) map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getparentfolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Updates the optional "fcmtoken" and "displayname"; with neither present only the token is
     * sent. The display name is handed to DisplayNameSaveCallback along with the task, and that
     * callback handles the reply.
     */
    private void updateAccountInfo() {
        String accesstoken=loadAccessToken();
        if(accesstoken==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        String fcmtoken=(String)this.params.get("fcmtoken");
        String displayname=(String)this.params.get("displayname");
        final Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        if(fcmtoken!=null) {
            map.put("fcmtoken",fcmtoken);
        }
        if(displayname!=null){
            map.put("displayname",displayname);
        }
        final String dispname=displayname;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("updateaccinfo",map);
        call.enqueue(new DisplayNameSaveCallback(this, dispname, this));
    }
    /**
     * Takes the token as an argument rather than loading it. Each name in "acc_info_keys" becomes
     * a parameter with an empty value, e.g. ["displayname","photo"] adds displayname="" and
     * photo=""; DisplayNameCallback receives the same token with the task.
     */
    final void getAccountInfo(String accesstoken){
        if(accesstoken==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        final Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        ArrayList<String> ar=(ArrayList<String>)this.params.get("acc_info_keys");
        // The list is iterated without a null check, so "acc_info_keys" has to be in params for
        // this task type.
        for(String key:ar){
            map.put(key,"");
        }
        final String token=accesstoken;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getaccinfo",map);
        call.enqueue(new DisplayNameCallback(this, this, token));
    }
    /**
     * Tells the server that account info changed; success delivers null without reading the body
     * or touching result.
     */
    private void notifyAccountInfoUpdated() {
        String accesstoken=loadAccessToken();
        if(accesstoken==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        ProgressDialog pd=(ProgressDialog)params.get("ProgressDialog");
        final Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("notifyaccinfoupdated", map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if (_response.isSuccessful()) {
                    deliverResult(null);
                    return;
                }
                int errcode = _response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg = _response.message();
                TaskResult result = new TaskResult(errcode, "ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Creates a folder named "name"; "parent_id" and "share" are optional Numbers sent only when
     * present. 402 maps to the cannot-be-created message and 425 to no write rights on the parent.
     */
    private void createSurveyFolder(){
        String accesstoken=loadAccessToken();
        Number parent_id=(Number)this.params.get("parent_id");
        String name=(String)this.params.get("name");
        Number share=(Number)this.params.get("share");
        if(accesstoken==null || name==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("name",name);
        if(parent_id!=null) map.put("parent_id",parent_id);
        if(share!=null) map.put("share",share);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("createsurveyfolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(402==errcode){
		            msg= this_0.context.getResources().getString(R.string.folder_cannot_be_created);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_write_rights_on_parent_share_folder);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Token-only request; a map response becomes result.
     */
    private void getMyMember(){
        String accesstoken=loadAccessToken();
        if(accesstoken==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        final Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getmymember",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Asks for the share link of "surveyid"; no status gets a custom message.
     */
    private void getShareSurveyLink(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getsharesurveylink",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Sends "alid" with the token; every error keeps the server's reason phrase.
     */
    private void userWebAppLogin(){
        String accesstoken=loadAccessToken();
        String alid=(String)this.params.get("alid");
        if(accesstoken==null || alid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("alid",alid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("userwebapplogin",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Shares the folder in "folder_id"; 403 maps to the not-your-folder-or-already-shared message.
     */
    private void shareSurveyFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        if(accesstoken==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("sharesurveyfolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_your_survey_folder_or_already_share_folder);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Stops sharing "folder_id"; 403 maps to the not-shared-or-no-owner-rights message.
     */
    private void unshareSurveyFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        if(accesstoken==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("unsharesurveyfolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder_or_no_owner_rights);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Removes the folder in "folder_id"; 403 reports that surveys are still inside it and 425 a
     * lack of owner rights.
     */
    private void removeSurveyFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        if(accesstoken==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("removesurveyfolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.survey_folder_still_has_surveys_within);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_owner_rights_on_share_folder);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Renames "folder_id" to "name"; the token, name and folder_id are all required. 404 maps to
     * folder-missing and 425 to no write rights on the parent.
     */
    private void renameSurveyFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        String name=(String)this.params.get("name");
        if(accesstoken==null || name==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("name",name);
        map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("renamesurveyfolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(404==errcode){
		            msg= this_0.context.getResources().getString(R.string.survey_folder_not_exist_or_deleted);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_write_rights_on_parent_share_folder);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Sets "rights", a Number, for the member "mphone" in "folder_id"; all four inputs are
     * required. 403, 425 and 426 map to messages, 426 covering an owner changing their own rights.
     */
    private void modifyUserRights(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        String mphone=(String)this.params.get("mphone");
        Number rights=(Number)this.params.get("rights");
        if(accesstoken==null || mphone==null || folder_id==null || rights==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        map.put("mphone",mphone);
        map.put("rights",rights);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("modifyuserrights",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder);
		            result.message=msg;
                }
                else if(425==errcode){
	                msg= this_0.context.getResources().getString(R.string.no_owner_rights_on_share_folder);
	                result.message=msg;
                }
                else if(426==errcode){
	                msg= this_0.context.getResources().getString(R.string.you_tried_to_modify_yourself_with_owner_rights);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Makes the member "mphone" owner of "folder_id"; 403, 425 and 426 map as in modifyUserRights,
     * with 426 reporting that the user tried to set themselves as owner.
     */
    private void makeUserOwnerOfShareFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        String mphone=(String)this.params.get("mphone");
        if(accesstoken==null || mphone==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        map.put("mphone",mphone);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("makeuserownerofsharefolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder);
	                result.message=msg;
                }
                else if(425==errcode){
	                msg= this_0.context.getResources().getString(R.string.no_owner_rights_on_share_folder);
	                result.message=msg;
                }
                else if(426==errcode){
	                msg= this_0.context.getResources().getString(R.string.trying_to_set_yourself_with_owner_rights_is_no_meaning);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Removes the member "mphone" from "folder_id"; 426 reports that an owner tried to remove
     * themselves.
     */
    private void removeUserFromShareFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        String mphone=(String)this.params.get("mphone");
        if(accesstoken==null || folder_id==null || mphone==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        map.put("mphone",mphone);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("removeuserfromsharefolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_share_folder);
	                result.message=msg;
                }
                else if(425==errcode){
	                msg= this_0.context.getResources().getString(R.string.no_owner_rights_on_share_folder);
	                result.message=msg;
                }
                else if(426==errcode){
	                msg= this_0.context.getResources().getString(R.string.trying_to_remove_yourself_with_owner_rights_is_not_allowed);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Entry point for the unread queue, and it decides the phase from queueState each time it
     * runs. With an index present, processing resumes through advanceQueue. With
     * "WJ_ALREADY_LIST_UNREAD" present, the known ids are confirmed. Otherwise the server is asked
     * for the unread list and QueueIdsCallback handles the reply.
     */
    private void listUnreadQueue(){
        if(this.queueState.get("WJ_CURRENT_READ_QUEUE_INDEX")!=null){
            this.advanceQueue();
            return;
        }
        // Posted with zero delay so confirmReceiveQueue runs after this method returns.
        if(this.queueState.get("WJ_ALREADY_LIST_UNREAD")!=null){
            final ServerRequestTask this_0=this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    this_0.confirmReceiveQueue();
                }
            }, 0);
            return;
        }
        String accesstoken=loadAccessToken();
        if(accesstoken==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        SharedPreferences sp=context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        sp.getString("WJLASTBANNERID",null);
        
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("listunrecv",map);
        call.enqueue(new QueueIdsCallback(this, this));
    }
    /**
     * Posts "list_my_survey_folder_dictionary" as the body; strict about a map body on success.
     */
    private void listMySurveyFolder(){
        String accesstoken=loadAccessToken();
        HashMap<String,String> ar=(HashMap<String,String>)this.params.get("list_my_survey_folder_dictionary");
        if(accesstoken==null || ar==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        // share=1 is added unconditionally, next to the token.
        map.put("share",1L);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("listmysurveyfolder",map,ar);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();                
	                    deliverResult(null);
                    }
                    else{
	                    TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
	                    deliverResult(result);  
                    }                      
                    return;
                }
                int errcode = _response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg = _response.message();
                TaskResult result = new TaskResult(errcode, "ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * The "move_survey_to_folder_dictionary" body is required, while "folder_id" is optional and
     * omitted when absent. 425 maps to the no-write-rights-on-source-or-destination message.
     */
    private void moveSurveyToFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        HashMap<String,Object> map2=(HashMap<String,Object>)this.params.get("move_survey_to_folder_dictionary");
        if(accesstoken==null || map2==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        if(folder_id!=null) map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("movesurveytofolder",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_write_rights_on_source_or_destination);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Browses the share folder in "folder_id"; 403 maps to the not-your-folder-or-missing message.
     */
    private void browseShareFolder(){
        String accesstoken=loadAccessToken();
        Number folder_id=(Number)this.params.get("folder_id");
        if(accesstoken==null || folder_id==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("folder_id",folder_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("browsesharefolder",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.not_your_share_folder_or_not_exist);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Reads the status of a friend survey by "surveyid"; errors keep the server's reason phrase.
     */
    private void getFriendSurveyStatus(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getfriendsurveystatus",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Same request shape as getFriendSurveyStatus, sent to the public-survey endpoint.
     */
    private void getPublicSurveyStatus(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getpublicsurveystatus",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Pages through results with "offset" and "limit"; both are required Numbers passed through
     * unchanged, along with "surveyid".
     */
    private void getFriendSurveyResult(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        Number offset=(Number)this.params.get("offset");
        Number limit=(Number)this.params.get("limit");
        if(accesstoken==null || surveyid==null || offset==null || limit==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        map.put("offset",offset);
        map.put("limit",limit);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getfriendsurveyresult2",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Same paging request as getFriendSurveyResult, sent to the public-result endpoint.
     */
    private void getPublicSurveyResult(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        Number offset=(Number)this.params.get("offset");
        Number limit=(Number)this.params.get("limit");
        if(accesstoken==null || surveyid==null || offset==null || limit==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        map.put("offset",offset);
        map.put("limit",limit);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getpublicsurveyresult2",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Issues "surveyid" to friends with "issue_survey_dictionary" as the body, strict about a map
     * body on success. On an error status the decoded error body, when it is a map, becomes
     * result, so the listener can read the server's detail next to the status code.
     */
    private void issueSurveyForFriend(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        HashMap<String,Object> map2=(HashMap<String,Object>)this.params.get("issue_survey_dictionary");
        if(accesstoken==null || map2==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("issuesurveyforfriend",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
	                    deliverResult(null);
                    }
                    else{
	                    TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
	                    deliverResult(result);
                    }
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                // This assignment targets the result field only because the local TaskResult of
                // the same name is declared below it; moving that declaration above would make
                // this line refer to the local and stop it compiling.
                if(_response.errorBody()!=null){
                    HashMap<String,Object> map3=this_0.parseResultMap(_response);
                    if(map3!=null && map3 instanceof HashMap) {
                        result=map3;
                    }
                }
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                // Each mapped status replaces the reason phrase: 402 upgrade, 403 public survey
                // cannot become a friend survey, 425 no write rights, 430 removed for a violation.
                if(402==errcode){
		            msg= this_0.context.getResources().getString(R.string.upgrade_program);
	                result.message=msg;
                }
                else if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.public_survey_can_not_be_changed_to_friend_survey);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_write_rights_on_parent_share_folder);
	                result.message=msg;
                }
                else if(430==errcode){
		            msg= this_0.context.getResources().getString(R.string.public_survey_removed_from_public_due_to_violation);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Same flow as issueSurveyForFriend for public issue; here 402 reports that there is not
     * enough coin and 403 that the survey is a friend survey or is stopping.
     */
    private void issueSurveyPublic(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        HashMap<String,Object> map2=(HashMap<String,Object>)this.params.get("issue_survey_dictionary");
        if(accesstoken==null || map2==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("issuesurveypublic",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
	                    deliverResult(null);
                    }
                    else{
	                    TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
	                    deliverResult(result);
                    }
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                if(_response.errorBody()!=null){
                    HashMap<String,Object> map3=this_0.parseResultMap(_response);
                    if(map3!=null && map3 instanceof HashMap) {
                        result=map3;
                    }
                }
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(402==errcode){
		            msg= this_0.context.getResources().getString(R.string.surveycoin_not_enough_to_issue_public_survey);
	                result.message=msg;
                }
                else if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.survey_is_friend_or_stopping_public_survey);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_write_rights_on_parent_share_folder);
	                result.message=msg;
                }
                else if(430==errcode){
		            msg= this_0.context.getResources().getString(R.string.public_survey_removed_from_public_due_to_violation);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Starts a new survey edit; only the token is required and "parent_id" is sent when present.
     * 402 maps to no more slots, 404 to folder missing and 425 to no write rights.
     */
    private void neweditSurvey(){
        String accesstoken=loadAccessToken();
        Number parent_id=(Number)this.params.get("parent_id");
        if(accesstoken==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        if(parent_id!=null) map.put("parent_id",parent_id);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("neweditsurvey",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(402==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_more_slots);
	                result.message=msg;
                }
                else if(404==errcode){
		            msg= this_0.context.getResources().getString(R.string.survey_folder_not_exist_or_deleted);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_write_rights_on_parent_share_folder);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Stops "surveyid"; 403 reports that the survey is not a public online survey and 425 a lack
     * of write rights on the shared survey.
     */
    private void stopSurvey(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("stopsurvey",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.survey_not_public_online_survey);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_write_rights_on_share_folder_survey);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Removes "surveyid"; 403 covers a survey still online or owned by someone else, 425 a lack of
     * owner rights.
     */
    private void removeSurvey(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("removesurvey",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.survey_cannot_be_removed_because_still_online_or_not_your_survey);
	                result.message=msg;
                }
                else if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_owner_rights_on_share_folder);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Downloads one survey file into the fixed temp file "sfstmpfile.tmp" inside the folder from
     * "mycontactphotodownloadpath"; ProgressFileDownloadCallback gets the temp path, folder and
     * file name and handles the reply. Folder, file, surveyid and token are all required.
     */
    private void downloadSurveyFile(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        String file=(String)this.params.get("file");
        String photopathfolder=(String)this.params.get("mycontactphotodownloadpath");
        if(photopathfolder==null||file==null||surveyid==null||accesstoken==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        String fullphotopath=AppUtils.joinPath(photopathfolder,"sfstmpfile.tmp");
        File fpath=new File(photopathfolder);
        // The folder is created when missing; a failure here is only printed, and the download is
        // still sent.
        if(false==fpath.exists() || false==fpath.isDirectory()){
            try{ fpath.mkdirs(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }
        File file2=new File(fullphotopath);
        // A stale temp file is removed first. Every download into this folder uses the same temp
        // name, so two downloads into one folder must not run at the same time.
        if(file2.exists()){
            try{ file2.delete(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("file",file);
        map.put("surveyid",surveyid);
        ProgressFileDownloadCallback cb = new ProgressFileDownloadCallback(this, fullphotopath, this, photopathfolder, file);
        // Uses downloadLargeFile, while the contact and account photo downloads use downloadFile.
        ApiService.retrofit.create(ApiService.class).downloadLargeFile("getmysurveyfile",map).enqueue(cb);
        return;
    }
    /**
     * Fetches an upload token for "surveyid". It is the only request here that also retries on
     * -1003; otherwise 403 maps to the not-in-edit-status message.
     */
    private void getSurveyUploadToken(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getsurveyuploadtoken",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                // Order matters: a 401 is handled first, and because retryOnConnectionError
                // increments retryCount even for codes it does not retry, each error that reaches
                // it uses up one of the three attempts.
                if (this_0.retryOnConnectionError(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.survey_is_not_in_edit_status);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Releases the edit lock on "surveyid"; errors keep the server's reason phrase.
     */
    private void releaseShareFolderSurveyLock(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("relsharefoldersurveylock",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Looks up "shareid"; 403 maps to the link-expired-or-missing message.
     */
    private void getShareLinkInfo(){
        String accesstoken=loadAccessToken();
        String shareid=(String)this.params.get("shareid");
        if(accesstoken==null || shareid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("shareid",shareid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getsharelinkinfo",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(403==errcode){
		            msg= this_0.context.getResources().getString(R.string.link_expired_or_not_exist);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Same preparation as downloadSurveyFile with "shareid" also required and sent, but the reply
     * goes to RenamingFileDownloadCallback.
     */
    private void downloadShareSurveyFile(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        String shareid=(String)this.params.get("shareid");
        String file=(String)this.params.get("file");
        String photopathfolder=(String)this.params.get("mycontactphotodownloadpath");
        if(photopathfolder==null||file==null||surveyid==null||shareid==null||accesstoken==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        String fullphotopath=AppUtils.joinPath(photopathfolder,"sfstmpfile.tmp");
        File fpath=new File(photopathfolder);
        if(false==fpath.exists() || false==fpath.isDirectory()){
            try{ fpath.mkdirs(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }
        File file2=new File(fullphotopath);
        if(file2.exists()){
            try{ file2.delete(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("file",file);
        map.put("surveyid",surveyid);
        map.put("shareid",shareid);
        RenamingFileDownloadCallback cb = new RenamingFileDownloadCallback(this, fullphotopath, this, photopathfolder, file);
        ApiService.retrofit.create(ApiService.class).downloadLargeFile("getsharesurveyfile",map).enqueue(cb);
        return;
    }
    /**
     * Takes the edit lock on "surveyid". On an error status the decoded error body, when it is a
     * map, becomes result; then 425, 409, 404 and 403 map to messages, 409 meaning another user is
     * editing.
     */
    private void getShareFolderSurveyLock(){
        String accesstoken=loadAccessToken();
        String surveyid=(String)this.params.get("surveyid");
        if(accesstoken==null || surveyid==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("surveyid",surveyid);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getsharefoldersurveylock",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                if(_response.errorBody()!=null){
	                HashMap<String,Object> map3=this_0.parseResultMap(_response);
	                if(map3!=null && map3 instanceof HashMap) {
		                result=map3;
	                }
                }
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(425==errcode){
		            msg= this_0.context.getResources().getString(R.string.no_write_rights_on_share_survey);
	                result.message=msg;
                }
                else if(409==errcode){
		            msg= this_0.context.getResources().getString(R.string.survey_being_edited_by_another_user);
	                result.message=msg;
                }
                else if(404==errcode){
	                msg= this_0.context.getResources().getString(R.string.survey_not_exist);
	                result.message=msg;
                }
                else if(403==errcode){
	                msg= this_0.context.getResources().getString(R.string.no_write_rights_on_survey);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Token-only request for the redeem list; a map response becomes result.
     */
    private void getRedeemList(){
        String accesstoken=loadAccessToken();
        if(accesstoken==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        final Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getredeemlist",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Posts "redeem_item_dictionary" as the body; 402 maps to the not-enough-gift-points message.
     */
    private void redeemItem(){
        String accesstoken=loadAccessToken();
        HashMap<String,String> redeem_item_dictionary=null;
        if(this.params.containsKey("redeem_item_dictionary")) {
            redeem_item_dictionary=(HashMap<String,String>) this.params.get("redeem_item_dictionary");
        }
        if(accesstoken==null || redeem_item_dictionary==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        final ServerRequestTask this_0=this;
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).
            requestWithBody("redeemitem",map,redeem_item_dictionary);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                if(402==errcode){
		            msg= this_0.context.getResources().getString(R.string.sorry_gift_points_not_enough);
	                result.message=msg;
                }
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Sends the required "type" with the token; errors keep the server's reason phrase.
     */
    private void getTokenExpireList(){
        String accesstoken=loadAccessToken();
        String gestoken_type=(String)this.params.get("type");
        if(accesstoken==null || gestoken_type==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("type",gestoken_type);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getmytokenexpirelist",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Requires "type", "offset" and "limit" along with the token and sends all of them unchanged.
     */
    private void getMyTokenLog(){
        String accesstoken=loadAccessToken();
        String gesttlog_type=(String)this.params.get("type");
        Number gesttlog_offset=(Number)this.params.get("offset");
        Number gesttlog_limit=(Number)this.params.get("limit");
        if(accesstoken==null || gesttlog_type==null || gesttlog_offset==null || gesttlog_limit==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("type",gesttlog_type);
        map.put("offset",gesttlog_offset);
        map.put("limit",gesttlog_limit);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getmytokenlog",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }

    /**
     * Downloads the photo of the contact in "mphone", sent as "cphone" with field=photo, into the
     * shared temp file after preparing the folder as the other downloads do; FileDownloadCallback
     * handles the reply.
     */
    private void downloadContactFile(){
        String accesstoken=loadAccessToken();
        String photopathfolder=(String)this.params.get("mycontactphotodownloadpath");
        String mphone=(String)this.params.get("mphone");
        if(photopathfolder==null||mphone==null||accesstoken==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        String fullphotopath=AppUtils.joinPath(photopathfolder,"sfstmpfile.tmp");
        File fpath=new File(photopathfolder);
        if(false==fpath.exists() || false==fpath.isDirectory()){
            try{ fpath.mkdirs(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }
        File file2=new File(fullphotopath);
        if(file2.exists()){
            try{ file2.delete(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("field","photo");
        map.put("cphone",mphone);
        FileDownloadCallback cb = new FileDownloadCallback(this, fullphotopath, this);
        ApiService.retrofit.create(ApiService.class).downloadFile("getcontactfile",map).enqueue(cb);
        return;
    }
    /**
     * "cltype" goes in the parameters and the phone list in the body under "cphones"; the list,
     * cltype and the token are all required.
     */
    private void addToContactList(){
        String accesstoken=loadAccessToken();
        ArrayList<String> cphones=(ArrayList<String>)this.params.get("phonearray");
        String cltype=(String)this.params.get("cltype");
        if(accesstoken==null || cphones==null || cltype==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("cltype",cltype);
        Map<String,Object> map2=new HashMap<>();
        map2.put("cphones",cphones);
        final ServerRequestTask this_0=this;
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("addtocontactlist",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Same request shape as addToContactList, sent to the remove endpoint.
     */
    private void removeFromContactList(){
        String accesstoken=loadAccessToken();
        ArrayList<String> cphones=(ArrayList<String>)this.params.get("phonearray");
        String cltype=(String)this.params.get("cltype");
        if(accesstoken==null || cphones==null || cltype==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("cltype",cltype);
        Map<String,Object> map2=new HashMap<>();
        map2.put("cphones",cphones);
        final ServerRequestTask this_0=this;
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("removefromcontactlist",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    /**
     * Requires "offset" and "limit", both Numbers, and sends them with the token.
     */
    private void getMyMemberLog(){
        String accesstoken=loadAccessToken();
        Number gesttlog_offset=(Number)this.params.get("offset");
        Number gesttlog_limit=(Number)this.params.get("limit");
        if(accesstoken==null || gesttlog_offset==null || gesttlog_limit==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("offset",gesttlog_offset);
        map.put("limit",gesttlog_limit);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("getmymemberlog",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    
    /**
     * Fetches the queue entry at the current index with recvqueue. Apart from a first 401, every
     * outcome updates that entry's flags and lets advanceQueue choose the next step, so a result
     * is delivered only once no steps remain.
     */
    private void receiveQueue(){
        // result is emptied first so data from the previous entry is not saved or delivered as
        // this one's when the body is not a map.
        this.result.clear();
        final int idx=((Number)this.queueState.get("WJ_CURRENT_READ_QUEUE_INDEX")).intValue();
        ArrayList<String> ids=(ArrayList<String>)this.queueState.get("queueids");
        final String queueid=ids.get(idx);
        String accesstoken=loadAccessToken();
        // Without a token the entry is marked read and confirmed, i.e. skipped, and processing
        // moves on; -1000 is delivered only when no entries remain.
        if(accesstoken==null){
            ArrayList<Long> arRead=(ArrayList<Long>)this.queueState.get("WJ_ALREADY_READ_ARRAY");
            // remove followed by add at the same idx replaces the flag in place, keeping the list
            // as long as queueids.
            arRead.remove(idx);
            arRead.add(idx,1L);
            ArrayList<Long> arConf=(ArrayList<Long>)this.queueState.get("WJ_ALREADY_CONFIRMED_ARRAY");
            arConf.remove(idx);
            arConf.add(idx,1L);
            if(!this.advanceQueue()){
                deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            }
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("queueid",queueid);

        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).request("recvqueue",map);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();                
                    }
                    // An "OPEN_QUEUEID" param, when present, is copied into result so the listener
                    // sees it next to the fetched data.
                    Object tag=this_0.params.get("OPEN_QUEUEID");
                    if(tag!=null) this_0.result.put("OPEN_QUEUEID",tag);

                    // The fetched map is saved locally under its queue id before the read flag is
                    // set; advanceQueue then finds read without confirmed and posts
                    // confirmCurrentQueueItem.
                    SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).saveSurveyMap(queueid, result);
                    ArrayList<Long> arRead=(ArrayList<Long>)queueState.get("WJ_ALREADY_READ_ARRAY");
                    arRead.remove(idx);
                    arRead.add(idx,1L);
                    // advanceQueue returns true here while the entry still needs confirming, so
                    // the final success for the run comes from confirmCurrentQueueItem.
                    if(!this_0.advanceQueue()) this_0.deliverResult(null);
                    return;
                }
                int errcode = _response.code();
                // After a first 401 the flags are left unchanged and the entry stays unread.
                if (this_0.handleAccessTokenExpired(errcode)) return;
                // Any other error marks the entry read and confirmed, so it is skipped without
                // deleting its local record; the error status is delivered only when no entries
                // remain.
                ArrayList<Long> arRead=(ArrayList<Long>)queueState.get("WJ_ALREADY_READ_ARRAY");
                arRead.remove(idx);
                arRead.add(idx,1L);
                ArrayList<Long> arConf=(ArrayList<Long>)queueState.get("WJ_ALREADY_CONFIRMED_ARRAY");
                arConf.remove(idx);
                arConf.add(idx,1L);
                if(!this_0.advanceQueue()){
                    String msg = _response.message();
                    TaskResult result = new TaskResult(errcode, "ServerURLErrorDomain");
                    result.message=msg;
                    deliverResult(result);
                }
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                // A network failure skips the entry the same way and reports -1000 only at the end
                // of the list.
                ArrayList<Long> arRead=(ArrayList<Long>)queueState.get("WJ_ALREADY_READ_ARRAY");
                arRead.remove(idx);
                arRead.add(idx,1L);
                ArrayList<Long> arConf=(ArrayList<Long>)queueState.get("WJ_ALREADY_CONFIRMED_ARRAY");
                arConf.remove(idx);
                arConf.add(idx,1L);
                if(!this_0.advanceQueue()){
                    TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
                    deliverResult(result);
                }
            }
        });
    }
    /**
     * Local confirm step for the current id, with no server call: deletes its pending record from
     * the SurveyMySurvey database, sets its confirmed flag and advances. When that was the last
     * entry the whole queue run ends with deliverResult(null).
     */
    private void confirmCurrentQueueItem(){
        int idx=((Number)this.queueState.get("WJ_CURRENT_READ_QUEUE_INDEX")).intValue();
        ArrayList<String> ids=(ArrayList<String>)this.queueState.get("queueids");
        final String queueid=ids.get(idx);
        SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).deleteUnrecv(queueid);
		ArrayList<Long> arRead=(ArrayList<Long>)queueState.get("WJ_ALREADY_CONFIRMED_ARRAY");
		arRead.remove(idx);
		arRead.add(idx,1L);
		if(!this.advanceQueue()) this.deliverResult(null);
    }
    /**
     * Sends the ids stored under "queueids" in queueState to confirmrecvqueue in the request body.
     * On success it loads the locally stored unread ids and starts stepping through them, and with
     * none stored the task succeeds at once. Both a token and a "queueids" entry are required.
     */
    final void confirmReceiveQueue(){
        String accesstoken=loadAccessToken();
        final ArrayList<Long> ar=(ArrayList<Long>)this.queueState.get("queueids");
        if(accesstoken==null || ar==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        Map<String,Object> map2=new HashMap<>();
        map2.put("queueids",ar);
        final ServerRequestTask this_0=this;
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("confirmrecvqueue",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()){
                    if(this_0.initReceiveQueue()){
                        // initReceiveQueue has just reset the index to 0 with all flags clear, so
                        // this posts receiveQueue for the first id.
                        this_0.advanceQueue();
                    }
                    else{
		                deliverResult(null);
                    }
                    return;
                }
                int errcode = _response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg = _response.message();
                TaskResult result = new TaskResult(errcode, "ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    
    /**
     * Posts "buy_iab_receipt_dictionary" as the body; a map response becomes result and no status
     * gets a custom message.
     */
    private void buyIabReceipt(){
        String accesstoken=loadAccessToken();
        HashMap<String,Object> map2=null;
        if(this.params.containsKey("buy_iab_receipt_dictionary")){
            map2=(HashMap<String,Object>)this.params.get("buy_iab_receipt_dictionary");
        }
        if(accesstoken==null || map2==null) {
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        final ServerRequestTask this_0=this;
        Call<HashMap<String, Object>> call = ApiService.retrofit.create(ApiService.class).requestWithBody("buyiabreceipt",map,map2);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> _response) {
                if(_response.isSuccessful()) {
                    if(_response.body() instanceof HashMap) {
	                    result = _response.body();
                    }
	                deliverResult(null);
                    return;
                }
                int errcode =_response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg=_response.message();
                TaskResult result=new TaskResult(errcode,"ServerURLErrorDomain");
                result.message=msg;
                deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                TaskResult result = new TaskResult(-1000,"ServerURLErrorDomain");
                deliverResult(result);
            }
        });
    }
    
    /**
     * Uploads the file at "mycontactphototempfullpath" as the account photo in a multipart request
     * to updateaccfile, with field=photo and the token as text parts. The file part is a
     * ProgressRequestBody that reports to this task, so onProgress updates the dialog during the
     * upload. A missing token, path or file ends with -1000.
     */
    final void uploadAccountPhoto(){
        String accesstoken=loadAccessToken();
        String photopath=(String)this.params.get("mycontactphototempfullpath");
        if(accesstoken==null||photopath==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        final File file=new File(photopath);
        if(!file.exists()){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        String filename=file.getName();
        Map<String,RequestBody> maps=new HashMap<>();
        // The MIME type comes from the lowercased extension of the path, e.g. /x/me.JPG gives
        // "jpg" and then "image/jpeg"; an extension Android does not know gives null.
        String ext=MimeTypeMap.getFileExtensionFromUrl(photopath).toLowerCase();
        String mimetype=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        ProgressRequestBody pr=new ProgressRequestBody(file,this,mimetype);
        // The two text parts carry field=photo and the access token, each as text/plain.
        maps.put("field",RequestBody.create(MediaType.parse("text/plain"),"photo"));
        maps.put("accesstoken",RequestBody.create(MediaType.parse("text/plain"),accesstoken));
        // When the map key is written into the part header as name="<key>", the embedded quotes
        // close the name and add a filename, e.g. for me.jpg the header reads name="file";
        // filename="me.jpg".
        String keyfile="file\"; filename=\""+filename;
        maps.put(keyfile,pr);
        final ServerRequestTask this_0=this;
        Call<HashMap<String,Object>> call = ApiService.retrofit.create(ApiService.class).uploadFile("updateaccfile",maps);
        // Success delivers null without reading the body; a first 401 defers to the token refresh
        // like the other requests.
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String,Object>> call, Response<HashMap<String,Object>> _response) {
                if(_response.isSuccessful()){
                    this_0.deliverResult(null);
                    return;
                }
                int errcode = _response.code();
                if (this_0.handleAccessTokenExpired(errcode)) return;
                String msg = _response.message();
                TaskResult result = new TaskResult(errcode, "ServerURLErrorDomain");
                result.message=msg;
                this_0.deliverResult(result);
            }
            @Override
            public void onFailure(Call<HashMap<String,Object>> call, Throwable t) {
                TaskResult result=new TaskResult(-1000,"ServerURLErrorDomain");
                this_0.deliverResult(result);
            }
        });
    }
    /**
     * Finishes a photo download from its response headers: moves the temp file to the header's
     * file name inside the same folder, records that name and the photo tag in preferences,
     * deletes the previously saved photo when the name changed, and passes the new path to
     * AppUtils.sendToMobile. Returns quietly when the folder param, the temp file or a file name
     * is missing, or when the name would leave the folder.
     */
    final void saveContactPhoto(final Headers headers){
        String photopathfolder=(String)this.params.get("mycontactphotodownloadpath");
        if(photopathfolder==null) {
        	return;
        }
        String fullphotopath=AppUtils.joinPath(photopathfolder,"sfstmpfile.tmp");
        File file2=new File(fullphotopath);
        if(!file2.exists()){
        	return;
        }
        String filename=null;
        String etag0=headers.get("Content-Disposition");
        // The Etag header value becomes the stored "phototag"; "ETag" is looked up as a second
        // spelling.
        String etag=headers.get("Etag");
        if(etag==null) etag=headers.get("ETag");
        // The downloaded file is renamed to the name given in the Content-Disposition header.
        int pos=etag0.indexOf("filename=");
        // Everything after filename= is taken, then one leading and one trailing quote are
        // stripped: attachment; filename="me.jpg" yields "me.jpg" with quotes and then me.jpg. An
        // unquoted value such as filename=me.jpg passes through unchanged.
        if(-1!=pos){
	        String fname= etag0.substring(pos+9);
	        if(fname!=null){
		        if(fname.startsWith("\"")) fname= fname.substring(1);
		        if(fname.endsWith("\"") && fname.length()>1) fname = fname.substring(0, (fname.length()-1));
	        }
	        filename= fname;
        }
        if(filename==null) {
        	return;
        }
        String alt_fullphotopath=AppUtils.joinPath(photopathfolder,filename);
        File file3=new File(alt_fullphotopath);
        // The target is checked by canonical path, so a name such as ../x.jpg that resolves
        // outside the folder is refused and the temp file stays where it is.
        if(!isInsideFolder(new File(photopathfolder),file3)){
        	return;
        }
        // An existing file with the target name is deleted first so the rename can take its place.
        if(file3.exists()){
            try{ file3.delete(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }
        try{
	        // When the rename fails nothing is recorded in preferences and the temp file is left
	        // in place.
	        if(!file2.renameTo(file3)){ 
		        return; 
	        }
	        SharedPreferences sp=context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
	        String saved_filename=sp.getString("mycontactphotosavepath",null);
	        // The old photo is looked up in StoragePaths.getContactPhotoDir, not in the download
	        // folder, and deleted only when its saved name differs ignoring case, so downloading
	        // the same name again keeps the new file.
	        if(saved_filename!=null && !saved_filename.equalsIgnoreCase(filename)){
		        String old_fullphotopath=AppUtils.joinPath(StoragePaths.getContactPhotoDir(this.context),saved_filename);
		        File file4=new File(old_fullphotopath);
		        if(file4.exists()){
		            try{ file4.delete(); }
		            catch(Exception ex){ ex.printStackTrace(); }
		        }
	        }
	        SharedPreferences.Editor editor = sp.edit();
	        editor.putString("mycontactphotosavepath",filename);
	        // The name is committed before sendToMobile runs; the tag is committed separately
	        // afterwards.
	        editor.commit();
	        AppUtils.sendToMobile(this.context,alt_fullphotopath);
	        if(etag!=null){
		        editor.putString("phototag",etag);
	        }
	        else{
		        // Without an Etag header the tag falls back to "phototag" in queueState; if that
		        // is absent too, the method returns after the name commit and the stored tag keeps
		        // its old value.
		        String tag=(String)this.queueState.get("phototag");
		        if(tag==null) return;
		        editor.putString("phototag",tag);
	        }
	        editor.commit();
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }
    /**
     * Compares canonical paths, which resolve . and .. segments and symbolic links, and requires
     * the file path to start with the folder path plus a separator. The separator matters: for
     * folder /data/photos, /data/photos2/a.jpg shares the prefix /data/photos but not
     * /data/photos/, so it is rejected. The folder itself is rejected as well, and an IOException
     * returns false.
     */
    private static boolean isInsideFolder(File folder, File file){
        try{
            String base=folder.getCanonicalPath();
            String path=file.getCanonicalPath();
            String prefix=base.endsWith(File.separator) ? base : base+File.separator;
            return path.startsWith(prefix);
        }
        catch(IOException ex){
            return false;
        }
    }
    /**
     * Removes the shared temp file from the download folder; with no folder param or no temp file
     * it does nothing, and a delete failure is only printed.
     */
    final void deleteTempPhoto(){
        String photopathfolder=(String)this.params.get("mycontactphotodownloadpath");
        if(photopathfolder==null) {
        	return;
        }
        String fullphotopath=AppUtils.joinPath(photopathfolder,"sfstmpfile.tmp");
        File file2=new File(fullphotopath);
        if(!file2.exists()){
        	return;
        }
        try{ file2.delete(); }
        catch(Exception ex){ ex.printStackTrace(); }
    }
    /**
     * Downloads the account's photo field from getaccfile into the shared temp file using the
     * given token, creating the folder when missing and removing a stale temp file as the other
     * downloads do. DownloadCallback handles the reply.
     */
    final void downloadContactPhoto(String accesstoken){
        String photopathfolder=(String)this.params.get("mycontactphotodownloadpath");
        if(photopathfolder==null||accesstoken==null){
            deliverResult(new TaskResult(-1000,"ServerURLErrorDomain"));
            return;
        }
        String fullphotopath=AppUtils.joinPath(photopathfolder,"sfstmpfile.tmp");
        File file2=new File(photopathfolder);
        if(false==file2.exists() || false==file2.isDirectory()){
            try{ file2.mkdirs(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }
        file2=new File(fullphotopath);
        if(file2.exists()){
            try{ file2.delete(); }
            catch(Exception ex){ ex.printStackTrace(); }
        }

        Map<String,Object> map=new HashMap<>();
        map.put("accesstoken",accesstoken);
        map.put("field","photo");
        
        DownloadCallback cb = new DownloadCallback(this, fullphotopath, this);
        ApiService.retrofit.create(ApiService.class).downloadFile("getaccfile",map).enqueue(cb);
        return;
    }
    private String loadAccessToken(){
        return readAccessToken(this.context);
    }
    /**
     * Reads the encrypted "accesstokendata" string from the private "MyPreferences" file and
     * decrypts it with AesCipher; returns null when nothing is stored, which the request methods
     * that need a token report as -1000 (receiveQueue instead skips the entry).
     */
    public static String readAccessToken(Context context){
        String accesstokendata=context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE).getString("accesstokendata",null);
        return accesstokendata!=null ? AesCipher.decrypt(accesstokendata) : null;
    }
    @Override
    public void onComplete() {
    }
    /**
     * Converts bytes sent into a whole percentage for the ProgressDialog stored under
     * "ProgressDialog" in params, e.g. 512 of 2048 bytes gives 0.25 × 100 = 25; without a dialog
     * it does nothing.
     */
    @Override
    public void onProgress(long NumBytes,long TotalBytes) {
        ProgressDialog pd=(ProgressDialog)params.get("ProgressDialog");
        if(pd!=null) pd.setProgress((int)((double)NumBytes /(double)TotalBytes *100));
    }
}
