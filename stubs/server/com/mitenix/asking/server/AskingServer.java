// Working replacement of the app's backend for tests and the start: in-memory state on the JDK's com.sun.net.httpserver.
package com.mitenix.asking.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server as the app speaks to it: GET/POST {task} with a query map, a JSON body or a multipart body, replies as
 * JSON objects or raw bytes, errors as HTTP codes. Survey files are PUT to a TLS endpoint that stands in for S3.
 * Everything lives in memory; the public fields and methods below are for tests and the start only.
 */
public class AskingServer {
    public static final int READ = 1, EDIT = 3, OWNER = 0x10003;
    public static final int FRIEND = 1, STOPPED = 0x100, STOPPING = 0x200, PUBLIC = 0x400, REMOVED = 0x800;
    /** Inbox item types (field "type" of recvqueue). */
    public static final int QUEUE_FOLDER_INVITE = 1, QUEUE_SYSTEM_MESSAGE = 2, QUEUE_CONTACT_REGISTERED = 10001, QUEUE_CONTACT_UPDATED = 10002;
    static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    public static class User {
        public String phone, mid, displayname, fcmtoken, mname, lang, country, photoName, photoTag;
        public byte[] photo;
        public boolean registered;
        public int member, surveycoin;
        public long memberExpire, infoUpdated;
        public final Set<String> contacts = new LinkedHashSet<>(), hide = new LinkedHashSet<>(), block = new LinkedHashSet<>();
        public final List<long[]> giftGrants = new ArrayList<>(); // {points left, expire time}
        public final List<Map<String, Object>> surveycoinLog = new ArrayList<>(), giftpointLog = new ArrayList<>(),
                memberLog = new ArrayList<>(), redemptions = new ArrayList<>();
    }

    public static class Folder {
        public long id, parent;
        public String name, owner;
        public boolean share, template;
        public final Map<String, Integer> members = new LinkedHashMap<>();
        public final Map<String, Integer> invites = new LinkedHashMap<>(); // queueid -> rights
    }

    public static class Survey {
        public String id, owner, title, icon, lockHolder;
        public long parent, created, updated, started, stopped, lockExpire;
        public int status, requestCount, tryCount, cancelCount, answering;
        public boolean template;
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final List<Map<String, Object>> results = new ArrayList<>();
        public final Map<String, Integer> notify = new HashMap<>();
    }

    static class Token { String phone, mid, sid; long expire; Token(String p, String m, long e) { phone = p; mid = m; expire = e; } }
    static class Item { String id, phone; Map<String, Object> fields; boolean confirmed; }
    static class Bin { byte[] data; String name, tag, type = "application/octet-stream"; Bin(byte[] d, String n, String t) { data = d; name = n; tag = t; } }
    static class Fail extends RuntimeException {
        final int code; final Object message;
        Fail(int c) { this(c, null); }
        Fail(int c, Object m) { super("HTTP " + c); code = c; message = m; }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Long, Folder> folders = new LinkedHashMap<>();
    public final Map<String, Survey> surveys = new LinkedHashMap<>();
    public final List<Map<String, Object>> redeems = new ArrayList<>();
    public final Map<String, List<Map<String, Object>>> iapIds = new HashMap<>();
    /** Store receipts the app sent (buyiabreceipt); they grant nothing: a test grants with setMember or addSurveyCoins. */
    public final List<Map<String, Object>> receipts = new ArrayList<>();
    /** Each task name, in the order the requests came. */
    public final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Free-member limits: survey slots, questions in a friend survey, friend replies one may view. */
    public int freeSurveySlots = 10, freeFriendQuestions = 15, freeFriendViewMax = 10;

    final Map<String, String[]> smsCodes = new HashMap<>(); // phone -> {code, expire}
    final Map<String, List<Long>> smsTimes = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>(), uploadTokens = new HashMap<>(),
            shareLinks = new HashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, String> webLogins = new HashMap<>();
    final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    long nextFolderId = 1, clockOffset;
    HttpServer http;
    HttpsServer https;
    static File trustStore;
    static SSLContext tls;

    public AskingServer() {
        iapIds.put("member", new ArrayList<>(Arrays.asList(
                map("iapid", "member_pro", "title", "Pro member", "price", "US$2.99", "detail", "One month of Pro membership"),
                map("iapid", "member_prime", "title", "Prime member", "price", "US$5.99", "detail", "One month of Prime membership"))));
        iapIds.put("surveycoin", new ArrayList<>(Arrays.asList(
                map("iapid", "surveycoin_100", "title", "100 survey coins", "price", "US$0.99", "detail", "100 coins for public surveys"),
                map("iapid", "surveycoin_500", "title", "500 survey coins", "price", "US$3.99", "detail", "500 coins for public surveys"))));
        templates();
    }

    /** The templates the server offers (folder -1): groups of surveys, kept as data. */
    void templates() {
        byte[] logo = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGN4VqGBFTEMLQkASIJhgeSB83sAAAAASUVORK5CYII=");
        long feedback = addTemplateFolder("Feedback");
        addTemplate(feedback, template("Restaurant feedback", "logo.png", "How was the food?", "Would you come again?"), "logo.png", logo);
        addTemplate(feedback, template("Product rating", null, "How do you rate the product?"));
        long events = addTemplateFolder("Events");
        addTemplate(events, template("Event sign-up", null, "Will you attend?", "How many guests?"));
    }

    Map<String, byte[]> template(String title, String logo, String... questions) {
        List<Object> qs = new ArrayList<>();
        for (String q : questions) {
            List<Object> choices = Arrays.asList(map("cid", 1, "choicetext", "Yes"), map("cid", 2, "choicetext", "No"));
            qs.add(map("qid", id(), "questiontype", 0, "version", 1, "requireanswer", 1, "questiondescription", q,
                    "cid_last", 2, "questionbody", map("choicearray", choices)));
        }
        Map<String, Object> main = map("questionnairetitle", title, "questionnairelogo", logo, "questionnairetype", 2,
                "questioncount", qs.size(), "load_file_array", logo == null ? new ArrayList<>() : Arrays.asList(logo), "questionarray", qs);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("main.json", gson.toJson(main).getBytes(StandardCharsets.UTF_8));
        return files;
    }

    void addTemplate(long folderId, Map<String, byte[]> files, String name, byte[] data) {
        files.put(name, data);
        addTemplate(folderId, files);
    }

    // ---------------------------------------------------------------- life cycle and test calls

    /** Starts on a free loopback port (and the S3 stand-in on another, over TLS) and returns the port. */
    public synchronized int start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(AskingServer::daemon));
        http.start();
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(AskingServer::daemon));
        https.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    public int port() { return http.getAddress().getPort(); }

    public String host() { return http.getAddress().getAddress().getHostAddress(); }

    public String baseUrl() { return "http://" + host() + ":" + port() + "/"; }

    /** The host:port the app's S3Uploader PUTs to (https). */
    public String s3Region() { return host() + ":" + https.getAddress().getPort(); }

    /** The last SMS code "sent" to this phone, or null. */
    public synchronized String smsCode(String phone) { String[] c = smsCodes.get(phone); return c == null ? null : c[0]; }

    public synchronized User user(String phone) {
        User u = users.get(phone);
        if (u == null) { u = new User(); u.phone = phone; users.put(phone, u); }
        return u;
    }

    public synchronized Survey survey(String sid) { return surveys.get(sid); }

    public synchronized Folder folder(long id) { return folders.get(id); }

    /** Membership (0 free, 1 pro, 2 prime) for 30 days. */
    public synchronized void setMember(String phone, int level) { setMember(phone, level, level == 0 ? 0 : now() + 30 * DAY); }

    public synchronized void setMember(String phone, int level, long expireMillis) {
        User u = user(phone);
        u.member = level;
        u.memberExpire = expireMillis;
        u.memberLog.add(0, map("purchase_date", date(now()), "description", "member " + level, "currency", "", "productprice", ""));
    }

    public synchronized void addSurveyCoins(String phone, int coins, String description) {
        User u = user(phone);
        u.surveycoin += coins;
        u.surveycoinLog.add(0, map("change", coins, "description", description, "createtime", date(now())));
    }

    public synchronized void addGiftPoints(String phone, int points, String description, int days) {
        User u = user(phone);
        u.giftGrants.add(new long[]{points, now() + days * DAY});
        u.giftpointLog.add(0, map("change", points, "description", description, "createtime", date(now())));
    }

    public synchronized int giftPoints(String phone) {
        int sum = 0;
        for (long[] g : user(phone).giftGrants) if (g[1] > now()) sum += g[0];
        return sum;
    }

    public synchronized void expireAccessTokens(String phone) { expire(accessTokens, phone); }

    public synchronized void expireRefreshTokens(String phone) { expire(refreshTokens, phone); }

    /** Moves the server clock on: tokens, SMS codes, locks, links and memberships expire by it. */
    public synchronized void advanceMillis(long ms) { clockOffset += ms; }

    /** Adds one reply record (protocol.md "Result record") to a survey; returns its index. */
    public synchronized int addReply(String sid, Map<String, Object> record) {
        Survey s = surveys.get(sid);
        s.results.add(record);
        s.tryCount++;
        if (s.answering > 0 && --s.answering == 0 && (s.status & STOPPING) != 0) stop(s);
        if ((s.status & PUBLIC) != 0 && s.requestCount > 0 && s.results.size() >= s.requestCount) stop(s);
        return s.results.size() - 1;
    }

    /** A respondent opens the survey's page and has not sent the reply yet (addReply ends it). */
    public synchronized void startAnswering(String sid) { surveys.get(sid).answering++; }

    /** Queues a system message for a phone; returns the queue id. */
    public synchronized String queueMessage(String phone, String message) {
        return queue(phone, map("type", QUEUE_SYSTEM_MESSAGE, "message", message));
    }

    /** A web page's login id waiting for the app's userwebapplogin. */
    public synchronized String newWebLogin() { String alid = id(); webLogins.put(alid, ""); return alid; }

    /** The phone that confirmed this web login, or null. */
    public synchronized String webLoginPhone(String alid) { String p = webLogins.get(alid); return p == null || p.isEmpty() ? null : p; }

    public synchronized long addTemplateFolder(String name) {
        Folder f = newFolder(name, -1, "");
        f.template = true;
        return f.id;
    }

    /** Adds a template survey (-1 for the top level) from its files; main.json gives the title and logo. */
    public synchronized String addTemplate(long folderId, Map<String, byte[]> files) {
        Survey s = newSurvey("", folderId);
        s.template = true;
        s.files.putAll(files);
        Map<?, ?> main = gson.fromJson(new String(files.get("main.json"), StandardCharsets.UTF_8), Map.class);
        s.title = (String) main.get("questionnairetitle");
        s.icon = (String) main.get("questionnairelogo");
        return s.id;
    }

    public synchronized String addRedeemItem(String title, String description, int giftpoint, int maxQuantity, String... prompts) {
        String id = id();
        Map<String, Object> r = map("redeemid", id, "title", title, "description", description, "giftpoint", giftpoint, "max_quantity", maxQuantity);
        for (int i = 0; i < prompts.length; i++) r.put("input" + i, prompts[i]);
        redeems.add(r);
        return id;
    }

    /** A trust store (the JDK's CAs plus the S3 stand-in's certificate); start() makes this JVM use it. */
    public static synchronized File trustStore() throws IOException { tls(); return trustStore; }

    // ---------------------------------------------------------------- HTTP

    @SuppressWarnings("unchecked")
    void handle(HttpExchange ex) throws IOException {
        Object r;
        int code = 200;
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if ("PUT".equals(ex.getRequestMethod())) r = s3Put(path, ex.getRequestHeaders(), in);
                else if (path.startsWith("/surveyicon/")) r = icon(path);
                else if (path.startsWith("/survey/")) r = page(path.substring(8));
                else {
                    String ct = ex.getRequestHeaders().getFirst("Content-Type");
                    Map<String, Object> body = ct != null && ct.startsWith("multipart/") ? multipart(in, ct)
                            : in.length > 0 ? gson.fromJson(new String(in, StandardCharsets.UTF_8), Map.class) : new HashMap<>();
                    String task = path.substring(1);
                    calls.add(task);
                    r = task(task, q, body);
                }
            }
        } catch (Fail f) {
            code = f.code;
            r = f.message == null ? new HashMap<>() : map("Message", f.message);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            r = new HashMap<>();
        }
        Headers h = ex.getResponseHeaders();
        byte[] out;
        if (r instanceof Bin) {
            Bin b = (Bin) r;
            out = b.data;
            h.set("Content-Type", b.type);
            if (b.tag != null) h.set("ETag", b.tag);
            if (b.name != null) h.set("Content-Disposition", "attachment; filename=\"" + b.name + "\"");
        } else if (r != null) {
            out = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
            h.set("Content-Type", "application/json; charset=utf-8");
        } else out = new byte[0];
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    Object task(String task, Map<String, String> q, Map<String, Object> body) {
        switch (task) {
            case "requestsmscode": return requestSmsCode(q);
            case "smsreg": return smsReg(q);
            case "getaccesstoken": return getAccessToken(q);
            case "getiapid": return map("iapids", iapIds.getOrDefault(q.get("type"), new ArrayList<>()));
        }
        User u = auth(q.get("accesstoken") != null ? q.get("accesstoken") : (String) body.get("accesstoken"));
        switch (task) {
            // account
            case "getaccinfo": return getAccInfo(u, q);
            case "getaccfile": if (u.photo == null) throw new Fail(404); return new Bin(u.photo, u.photoName, u.photoTag);
            case "updateaccinfo":
                if (q.get("displayname") != null) u.displayname = q.get("displayname");
                if (q.get("fcmtoken") != null) u.fcmtoken = q.get("fcmtoken");
                return map();
            case "updateaccfile":
                if (!"photo".equals(body.get("field")) || !(body.get("file") instanceof byte[])) throw new Fail(400);
                u.photo = (byte[]) body.get("file");
                u.photoName = new File((String) body.get("file.filename")).getName();
                u.photoTag = id(); // each upload is a new version of the photo, even with the same bytes
                return map();
            case "notifyaccinfoupdated": u.infoUpdated = now(); tellContacts(u.phone, QUEUE_CONTACT_UPDATED); return map();
            case "userwebapplogin": {
                String alid = req(q, "alid");
                if (!webLogins.containsKey(alid)) throw new Fail(404);
                webLogins.put(alid, u.phone);
                return map();
            }
            // inbox
            case "listunrecv": {
                List<String> ids = new ArrayList<>();
                for (Item i : items.values()) if (i.phone.equals(u.phone) && !i.confirmed) ids.add(i.id);
                return map("queueids", ids);
            }
            case "confirmrecvqueue":
                for (Object id : list(body, "queueids")) { Item i = items.get(String.valueOf(id)); if (i != null && i.phone.equals(u.phone)) i.confirmed = true; }
                return map();
            case "recvqueue": {
                Item i = items.get(req(q, "queueid"));
                if (i == null || !i.phone.equals(u.phone)) throw new Fail(404);
                return i.fields;
            }
            case "didjoinsharefolder": {
                Folder f = shareRoot(reqNum(q, "folder_id"));
                if (f == null) throw new Fail(403);
                if (!f.members.containsKey(u.phone)) throw new Fail(425);
                return map();
            }
            case "joinsharefolder": return joinShareFolder(u, q);
            // my surveys and folders
            case "listmysurveyfolder": return listMySurveyFolder(u);
            case "listmysurvey": return listMySurvey(u, body);
            case "getmysurveyupdatetime": {
                Survey s = readable(u, q);
                return map("updatetime", date(s.updated), "status", s.status, "createtime", date(s.created), "parent_id", s.parent);
            }
            case "getmysurveyfiletag": return map("filetag", file(readable(u, q), q).tag);
            case "getmysurveyfile": return file(readable(u, q), q);
            case "updatesurveyfilelist": return updateSurveyFileList(u, q, body);
            case "getsurveyuploadtoken": return getSurveyUploadToken(u, q);
            case "neweditsurvey": return newEditSurvey(u, q);
            case "removesurvey": return removeSurvey(u, q);
            case "movesurveytofolder": return moveSurveyToFolder(u, q, body);
            case "createsurveyfolder": return createSurveyFolder(u, q);
            case "removesurveyfolder": return removeSurveyFolder(u, q);
            case "renamesurveyfolder": {
                Folder f = folders.get(reqNum(q, "folder_id"));
                if (f == null || f.template) throw new Fail(404);
                if ((rights(u.phone, f.id) & 0x10002) == 0) throw new Fail(425);
                f.name = req(q, "name");
                return map();
            }
            case "getparentfolder": {
                Long fid = num(q.get("folder_id"));
                String sid = q.get("surveyid");
                long parent = sid != null ? readable(u, q).parent : fid != null ? fid : 0;
                return map("share", parent > 0 && inShare(parent), "folder_id", parent);
            }
            // publishing and results
            case "issuesurveyforfriend": return issueSurvey(u, q, body, false);
            case "issuesurveypublic": return issueSurvey(u, q, body, true);
            case "stopsurvey": {
                Survey s = writable(u, q);
                if (!open(s)) throw new Fail(403);
                stop(s);
                return map("status", s.status, "stoptime", date(s.stopped));
            }
            case "getfriendsurveystatus": case "getpublicsurveystatus": return surveyStatus(u, readable(u, q));
            case "getfriendsurveyresult2": case "getpublicsurveyresult2": return surveyResults(u, q, task.startsWith("getfriend"));
            case "setsurveynotify": {
                Survey s = readable(u, q);
                s.notify.put(u.phone, reqNum(q, "notify") != 0 ? 1 : 0);
                return map("notify", s.notify.get(u.phone));
            }
            case "getsharesurveylink": {
                Survey s = readable(u, q);
                String shareid = id();
                Token t = new Token(u.phone, null, now() + 7 * DAY);
                t.sid = s.id;
                shareLinks.put(shareid, t);
                return map("url", "asking://share/" + shareid, "expiretime", date(t.expire));
            }
            case "getsharelinkinfo": return map("surveyid", link(req(q, "shareid")).sid);
            case "getsharesurveyfile": {
                Token t = link(req(q, "shareid"));
                if (!t.sid.equals(req(q, "surveyid"))) throw new Fail(403);
                return file(surveys.get(t.sid), q);
            }
            // share folders
            case "browsesharefolder": return browseShareFolder(u, q);
            case "sharesurveyfolder": {
                Folder f = folders.get(reqNum(q, "folder_id"));
                if (f == null || f.template || inShare(f.id) || !u.phone.equals(f.owner) || member(u) == 0) throw new Fail(403);
                f.share = true;
                f.members.put(u.phone, OWNER);
                return map();
            }
            case "unsharesurveyfolder": {
                Folder f = shareRoot(reqNum(q, "folder_id"));
                if (f == null || f.members.getOrDefault(u.phone, 0) != OWNER) throw new Fail(403);
                f.share = false;
                f.members.clear();
                f.invites.clear();
                takeOver(f.id, u.phone);
                return map();
            }
            case "listuseronsharefolder": {
                Folder f = shareRoot(reqNum(q, "folder_id"));
                if (f == null) throw new Fail(403);
                if (!f.members.containsKey(u.phone)) throw new Fail(425);
                List<Object> l = new ArrayList<>();
                for (Map.Entry<String, Integer> e : f.members.entrySet()) l.add(map("mphone", e.getKey(), "rights", e.getValue()));
                return map("mphones", l);
            }
            case "inviteusertosharefolder": {
                Folder f = ownedShare(u, num(body.get("folder_id")));
                String phone = (String) body.get("mphone");
                Long rights = num(body.get("rights"));
                if (phone == null || rights == null || (rights != READ && rights != EDIT)) throw new Fail(400);
                String qid = queue(phone, map("type", QUEUE_FOLDER_INVITE, "folder_id", f.id, "name", f.name,
                        "displayname", u.displayname != null ? u.displayname : u.phone, "mphone", u.phone));
                f.invites.put(qid, rights.intValue());
                return map();
            }
            case "modifyuserrights": case "makeuserownerofsharefolder": case "removeuserfromsharefolder": {
                Folder f = ownedShare(u, reqNum(q, "folder_id"));
                String phone = req(q, "mphone");
                if (phone.equals(u.phone)) throw new Fail(426);
                if (!f.members.containsKey(phone)) throw new Fail(404);
                if (task.startsWith("remove")) f.members.remove(phone);
                else if (task.startsWith("make")) { f.members.put(phone, OWNER); f.members.put(u.phone, EDIT); f.owner = phone; }
                else {
                    long rights = reqNum(q, "rights");
                    if (rights != READ && rights != EDIT) throw new Fail(400);
                    f.members.put(phone, (int) rights);
                }
                return map();
            }
            case "leavesharefolder": {
                Folder f = shareRoot(reqNum(q, "folder_id"));
                if (f == null || !f.members.containsKey(u.phone)) throw new Fail(403);
                if (f.members.get(u.phone) == OWNER) throw new Fail(426);
                f.members.remove(u.phone);
                return map();
            }
            case "getsharefoldersurveylock": {
                Survey s = surveys.get(req(q, "surveyid"));
                if (s == null) throw new Fail(404);
                int r = srights(u, s);
                if (r <= 0) throw new Fail(403);
                if ((r & 0x10002) == 0) throw new Fail(425);
                if (s.lockHolder != null && !s.lockHolder.equals(u.phone) && s.lockExpire > now()) throw new Fail(409, s.lockHolder);
                s.lockHolder = u.phone;
                s.lockExpire = now() + 15 * MINUTE;
                return map("expiretime", date(s.lockExpire));
            }
            case "relsharefoldersurveylock": {
                Survey s = surveys.get(req(q, "surveyid"));
                if (s != null && u.phone.equals(s.lockHolder)) s.lockHolder = null;
                return map();
            }
            // contacts
            case "getcontactlist": {
                String type = req(q, "cltype");
                List<String> l = new ArrayList<>();
                if (type.equals("friend")) { for (String p : u.contacts) if (users.containsKey(p) && users.get(p).registered) l.add(p); }
                else l.addAll(contactList(u, type));
                return map("cphones", l);
            }
            case "checkcontactstatus": {
                List<Object> l = new ArrayList<>();
                if (list(body, "cphones").size() > 30) throw new Fail(400); // up to 30 phones a call
                for (Object o : list(body, "cphones")) {
                    String p = String.valueOf(o);
                    u.contacts.add(p);
                    User c = users.get(p);
                    Map<String, Object> e = map("cphone", p, "reg", c != null && c.registered ? "1" : "0");
                    if (c != null && c.registered) { e.put("displayname", c.displayname); e.put("phototag", c.photoTag); }
                    l.add(e);
                }
                return map("cphones", l);
            }
            case "addtocontactlist": case "removefromcontactlist": {
                Set<String> set = contactList(u, req(q, "cltype"));
                for (Object o : list(body, "cphones")) { if (task.startsWith("add")) set.add(String.valueOf(o)); else set.remove(String.valueOf(o)); }
                return map();
            }
            case "getcontactfile": {
                User c = users.get(req(q, "cphone"));
                if (c == null || c.photo == null) throw new Fail(404);
                return new Bin(c.photo, c.photoName, c.photoTag);
            }
            // membership and rewards
            case "getmymember": {
                // A free member's expiretime is sent as null, which the app reads as "no expiry".
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("member", member(u));
                m.put("expiretime", member(u) == 0 ? null : date(u.memberExpire));
                Bin b = new Bin(gson.newBuilder().serializeNulls().create().toJson(m).getBytes(StandardCharsets.UTF_8), null, null);
                b.type = "application/json; charset=utf-8";
                return b;
            }
            case "getmytoken": {
                Map<String, Object> m = map();
                for (Object t : list(body, "type")) {
                    if ("surveycoin".equals(t)) m.put("surveycoin", u.surveycoin);
                    else if ("giftpoint".equals(t)) m.put("giftpoint", giftPoints(u.phone));
                }
                return m;
            }
            case "getmytokenlog": {
                String type = req(q, "type");
                List<Map<String, Object>> log = type.equals("giftpoint") ? u.giftpointLog : type.equals("surveycoin") ? u.surveycoinLog : null;
                if (log == null) throw new Fail(400);
                return map(type, page(log, q));
            }
            case "getmymemberlog": return map("member", page(u.memberLog, q));
            case "getmytokenexpirelist": {
                List<Object> l = new ArrayList<>();
                for (long[] g : u.giftGrants) if (g[0] > 0 && g[1] > now()) l.add(map("expiretime", date(g[1]), "giftpoint", g[0]));
                return map("giftpoint", l);
            }
            case "getredeemlist": return map("redeems", redeems);
            case "redeemitem": return redeemItem(u, body);
            case "buyiabreceipt": receipts.add(map("mphone", u.phone, "receipt", body)); return map();
        }
        throw new Fail(404);
    }

    // ---------------------------------------------------------------- account

    Object requestSmsCode(Map<String, String> q) {
        String phone = req(q, "mphone");
        req(q, "mid");
        if (!phone.matches("\\d{6,15}")) throw new Fail(420);
        List<Long> times = smsTimes.computeIfAbsent(phone, k -> new ArrayList<>());
        times.removeIf(t -> t < now() - 10 * MINUTE);
        if (times.size() >= 5) throw new Fail(503);
        times.add(now());
        smsCodes.put(phone, new String[]{String.format("%06d", random.nextInt(1000000)), String.valueOf(now() + 10 * MINUTE)});
        return map();
    }

    Object smsReg(Map<String, String> q) {
        String phone = req(q, "mphone"), mid = req(q, "mid");
        String[] c = smsCodes.get(phone);
        if (c == null || !c[0].equals(req(q, "smsregcode")) || Long.parseLong(c[1]) < now()) throw new Fail(403);
        smsCodes.remove(phone);
        User u = user(phone);
        boolean newreg = !u.registered;
        u.registered = true;
        u.mid = mid;
        u.mname = q.get("mname");
        u.lang = q.get("lang");
        u.country = q.get("country");
        if (q.get("displayname") != null) u.displayname = q.get("displayname");
        if (newreg) tellContacts(phone, QUEUE_CONTACT_REGISTERED);
        String token = id();
        refreshTokens.put(token, new Token(phone, mid, now() + 90 * DAY));
        return map("refreshtoken", token, "newreg", newreg ? 1 : 0);
    }

    Object getAccessToken(Map<String, String> q) {
        Token t = refreshTokens.get(req(q, "refreshtoken"));
        if (t == null || t.expire < now() || !t.phone.equals(q.get("mphone")) || !t.mid.equals(q.get("mid"))) throw new Fail(401);
        String token = id();
        accessTokens.put(token, new Token(t.phone, t.mid, now() + HOUR));
        return map("accesstoken", token);
    }

    Object getAccInfo(User u, Map<String, String> q) {
        Map<String, Object> m = map();
        if (q.containsKey("displayname")) m.put("displayname", u.displayname);
        if (q.containsKey("phototag")) m.put("phototag", u.photoTag);
        return m;
    }

    User auth(String token) {
        Token t = token == null ? null : accessTokens.get(token);
        if (t == null || t.expire < now()) throw new Fail(401);
        return users.get(t.phone);
    }

    // ---------------------------------------------------------------- surveys

    Object listMySurveyFolder(User u) {
        List<Object> own = new ArrayList<>(), shared = new ArrayList<>();
        for (Folder f : folders.values()) {
            if (f.template) continue;
            if (!inShare(f.id) && u.phone.equals(f.owner)) {
                own.add(map("folder_id", f.id, "name", f.name, "parent_id", f.parent == 0 ? null : f.parent));
            } else if (f.share && f.members.containsKey(u.phone)) {
                boolean nested = f.parent != 0 && !inShare(f.parent) && rights(u.phone, f.parent) == OWNER;
                shared.add(map("folder_id", f.id, "name", f.name, "rights", f.members.get(u.phone), "parent_id", nested ? f.parent : null));
            }
        }
        return map("survey_folders", own, "share_folders", shared);
    }

    Object listMySurvey(User u, Map<String, Object> body) {
        List<Object> l = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        for (Survey s : surveys.values()) {
            if (!mine(u, s)) continue;
            ids.add(s.id);
            l.add(map("surveyid", s.id, "status", s.status, "createtime", date(s.created), "updatetime", date(s.updated),
                    "parent_id", s.parent == 0 ? null : s.parent));
        }
        List<Object> gone = new ArrayList<>();
        for (Object o : list(body, "surveyids")) {
            Object id = o instanceof Map ? ((Map<?, ?>) o).get("surveyid") : null;
            if (id != null && !ids.contains(id)) gone.add(id);
        }
        return map("surveyids", l, "notinserver", gone);
    }

    Object newEditSurvey(User u, Map<String, String> q) {
        Long parent = num(q.get("parent_id"));
        long p = parent == null ? 0 : parent;
        if (p != 0) {
            if (!folders.containsKey(p) || folders.get(p).template) throw new Fail(404);
            if ((rights(u.phone, p) & 0x10002) == 0) throw new Fail(425);
        }
        if (member(u) == 0) {
            int n = 0;
            for (Survey s : surveys.values()) if (u.phone.equals(s.owner)) n++;
            if (n >= freeSurveySlots) throw new Fail(402);
        }
        Survey s = newSurvey(u.phone, p);
        // An empty survey in the shape the app's editor saves.
        Map<String, Object> main = map("questionarray", new ArrayList<>(), "questioncount", 0, "load_file_array", new ArrayList<>());
        s.files.put("main.json", gson.toJson(main).getBytes(StandardCharsets.UTF_8));
        return map("surveyid", s.id, "createtime", date(s.created));
    }

    Object updateSurveyFileList(User u, Map<String, String> q, Map<String, Object> body) {
        Survey s = writable(u, q);
        List<String> names = new ArrayList<>();
        for (Object o : list(body, "files")) if (o instanceof String && !names.contains(o) && !((String) o).contains("/")) names.add((String) o);
        s.files.keySet().retainAll(names);
        if (body.get("title") != null) s.title = (String) body.get("title");
        if (body.get("icon") != null) s.icon = (String) body.get("icon");
        s.updated = now();
        return map("files", names, "updatetime", date(s.updated));
    }

    Object getSurveyUploadToken(User u, Map<String, String> q) {
        Survey s = surveys.get(req(q, "surveyid"));
        if (s == null || (srights(u, s) & 0x10002) == 0 || open(s)) throw new Fail(403);
        String token = id();
        Token t = new Token(u.phone, null, now() + HOUR);
        t.sid = s.id;
        uploadTokens.put(token, t);
        // AccessKeyId and SecretAccessKey are random and nothing here checks them, since s3Put
        // reads only the session token; region is this server's TLS host:port rather than an AWS
        // region name such as us-east-1.
        return map("region", s3Region(), "bucket", "asking", "pathprefix", s.id + "/", "AccessKeyId", "AK" + id().substring(0, 18),
                "SecretAccessKey", id(), "SessionToken", token);
    }

    /** The S3 stand-in: PUT /asking/{surveyid}/{file}, authorised by the session token of getsurveyuploadtoken. */
    Object s3Put(String path, Headers h, byte[] data) {
        String[] p = path.split("/");
        // Only the x-amz-security-token header is checked, and it must belong to the survey in the
        // path; unlike S3, neither the access key nor the request's signature is ever verified.
        Token t = uploadTokens.get(h.getFirst("x-amz-security-token"));
        // Keys holding a slash fail with 403, because the path must split into exactly four parts,
        // whereas S3 accepts slashes in object keys: /asking/abc/main.json passes but
        // /asking/abc/img/a.png does not. Failures reach the client through handle as a JSON {}
        // body, where S3 sends an XML error document.
        if (p.length != 4 || !p[1].equals("asking") || t == null || t.expire < now() || !t.sid.equals(p[2]) || !surveys.containsKey(p[2])) throw new Fail(403);
        String name = URLDecoder.decode(p[3], StandardCharsets.UTF_8);
        Survey s = surveys.get(p[2]);
        s.files.put(name, data);
        // A null result makes handle answer 200 with no body and no ETag header, where S3 answers
        // a successful PUT with the object's ETag.
        return null;
    }

    Object icon(String path) {
        String[] p = path.split("/");
        Survey s = p.length == 4 ? surveys.get(p[2]) : null;
        byte[] b = s == null ? null : s.files.get(URLDecoder.decode(p[3], StandardCharsets.UTF_8));
        if (b == null) throw new Fail(404);
        return new Bin(b, null, tag(b));
    }

    /** The survey's web page (where it is answered): its title and questions from main.json. */
    Object page(String sid) {
        Survey s = surveys.get(sid);
        byte[] main = s == null ? null : s.files.get("main.json");
        if (main == null) throw new Fail(404);
        Map<?, ?> m = gson.fromJson(new String(main, StandardCharsets.UTF_8), Map.class);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(html(m.get("questionnairetitle")))
                .append("</title></head><body><h1>").append(html(m.get("questionnairetitle"))).append("</h1><ol>");
        for (Object q : m.get("questionarray") instanceof List ? (List<?>) m.get("questionarray") : new ArrayList<>())
            sb.append("<li>").append(html(((Map<?, ?>) q).get("questiondescription"))).append("</li>");
        Bin b = new Bin(sb.append("</ol></body></html>").toString().getBytes(StandardCharsets.UTF_8), null, null);
        b.type = "text/html; charset=utf-8";
        return b;
    }

    static String html(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    Object removeSurvey(User u, Map<String, String> q) {
        Survey s = surveys.get(req(q, "surveyid"));
        if (s == null || s.template) throw new Fail(403);
        int r = srights(u, s);
        if (s.parent != 0 && inShare(s.parent)) { if ((r & 0x10000) == 0) throw new Fail(425); }
        else if (r != OWNER) throw new Fail(403);
        if (open(s)) throw new Fail(403);
        surveys.remove(s.id);
        return map();
    }

    Object moveSurveyToFolder(User u, Map<String, String> q, Map<String, Object> body) {
        Long fid = num(q.get("folder_id"));
        long to = fid == null ? 0 : fid;
        if (to != 0 && (!folders.containsKey(to) || (rights(u.phone, to) & 0x10002) == 0)) throw new Fail(425);
        List<Survey> moving = new ArrayList<>();
        for (Object o : list(body, "surveyids")) {
            Survey s = surveys.get(String.valueOf(o));
            if (s == null || (srights(u, s) & 0x10002) == 0) throw new Fail(425);
            moving.add(s);
        }
        for (Survey s : moving) {
            s.parent = to;
            if (to == 0 || !inShare(to)) s.owner = u.phone;
        }
        return map();
    }

    Object issueSurvey(User u, Map<String, String> q, Map<String, Object> body, boolean pub) {
        Survey s = surveys.get(req(q, "surveyid"));
        if (s == null) throw new Fail(404);
        int r = srights(u, s);
        if ((r & 0x10002) == 0) throw new Fail(s.parent != 0 && inShare(s.parent) ? 425 : 403);
        if ((s.status & REMOVED) != 0) throw new Fail(430);
        Long questions = num(body.get("questioncount"));
        if (pub) {
            if ((s.status & (FRIEND | STOPPING)) != 0) throw new Fail(403);
            Long count = num(body.get("request_count"));
            if (count == null || count <= 0) throw new Fail(400);
            // each reply still wanted costs one coin per page of 15 questions, as the app's confirmation says
            long cost = Math.max(0, count - s.results.size()) * ((Math.max(1, questions == null ? 0 : questions) + 14) / 15);
            if (u.surveycoin < cost) throw new Fail(402, cost - u.surveycoin);
            u.surveycoin -= cost;
            u.surveycoinLog.add(0, map("change", -cost, "description", s.title, "createtime", date(now())));
            s.requestCount = count.intValue();
            if (body.get("title") != null) s.title = (String) body.get("title");
            if (body.get("icon") != null) s.icon = (String) body.get("icon");
        } else {
            if ((s.status & PUBLIC) != 0) throw new Fail(403);
            if (member(u) == 0 && questions != null && questions > freeFriendQuestions) throw new Fail(402);
        }
        s.status = (s.status & ~(STOPPED | STOPPING)) | (pub ? PUBLIC : FRIEND);
        s.started = now();
        s.stopped = 0;
        return map();
    }

    Object surveyStatus(User u, Survey s) {
        boolean friendLimit = (s.status & FRIEND) != 0 && member(u) == 0;
        Map<String, Object> m = map("status", s.status, "ans_count", s.results.size(),
                "viewable_count", friendLimit ? Math.min(s.results.size(), freeFriendViewMax) : s.results.size(),
                "request_count", s.requestCount, "cancel_count", s.cancelCount, "try_count", s.tryCount,
                "starttime", date(s.started), "stoptime", date(s.stopped), "url", baseUrl() + "survey/" + s.id,
                "notify", s.notify.getOrDefault(u.phone, 0) == 1);
        return m;
    }

    Object surveyResults(User u, Map<String, String> q, boolean friend) {
        Survey s = readable(u, q);
        int offset = (int) reqNum(q, "offset"), limit = (int) Math.min(30, reqNum(q, "limit"));
        int end = s.results.size();
        boolean capped = friend && member(u) == 0 && end > freeFriendViewMax;
        if (capped) end = freeFriendViewMax;
        List<Object> l = new ArrayList<>(s.results.subList(Math.min(offset, end), Math.min(offset + limit, end)));
        Map<String, Object> m = map("results", l);
        if (capped && l.size() < limit) { m.put("member", member(u)); m.put("frview_max", freeFriendViewMax); }
        return m;
    }

    // ---------------------------------------------------------------- folders

    Object createSurveyFolder(User u, Map<String, String> q) {
        String name = req(q, "name");
        Long parent = num(q.get("parent_id"));
        long p = parent == null ? 0 : parent;
        boolean share = num(q.get("share")) != null && num(q.get("share")) != 0;
        if (p != 0 && (!folders.containsKey(p) || folders.get(p).template || (rights(u.phone, p) & 0x10002) == 0)) throw new Fail(425);
        if (share && (member(u) == 0 || (p != 0 && inShare(p)))) throw new Fail(402);
        Folder f = newFolder(name, p, u.phone);
        if (share) { f.share = true; f.members.put(u.phone, OWNER); }
        return map("folder_id", f.id);
    }

    Object removeSurveyFolder(User u, Map<String, String> q) {
        Folder f = folders.get(reqNum(q, "folder_id"));
        if (f == null || f.template) throw new Fail(404);
        if ((rights(u.phone, f.id) & 0x10000) == 0) throw new Fail(425);
        for (Folder g : folders.values()) if (g.parent == f.id) throw new Fail(403);
        for (Survey s : surveys.values()) if (s.parent == f.id) throw new Fail(403);
        folders.remove(f.id);
        return map();
    }

    Object browseShareFolder(User u, Map<String, String> q) {
        long id = reqNum(q, "folder_id");
        Folder f = folders.get(id);
        int r = id == -1 ? READ : f == null || !(f.template || inShare(id)) ? 0 : rights(u.phone, id);
        if (r <= 0) throw new Fail(403);
        List<Object> sub = new ArrayList<>(), list = new ArrayList<>();
        for (Folder g : folders.values()) if (g.parent == id) sub.add(map("folder_id", g.id, "name", g.name));
        for (Survey s : surveys.values()) {
            if (s.parent != id || s.template != (id == -1 || f.template)) continue;
            Map<String, Object> e = map("surveyid", s.id, "title", s.title, "status", s.status, "createtime", date(s.created), "updatetime", date(s.updated));
            if (s.icon != null && s.files.containsKey(s.icon))
                e.put("icon", baseUrl() + "surveyicon/" + s.id + "/" + URLEncoder.encode(s.icon, StandardCharsets.UTF_8));
            list.add(e);
        }
        return map("rights", r, "folder_id", id, "share_folders", sub, "surveyids", list);
    }

    Object joinShareFolder(User u, Map<String, String> q) {
        Item i = items.get(req(q, "queueid"));
        if (i == null || !i.phone.equals(u.phone)) throw new Fail(425);
        Folder f = folders.get(num(i.fields.get("folder_id")));
        if (f == null || !f.share) throw new Fail(403);
        Integer rights = f.invites.remove(i.id);
        if (rights == null) throw new Fail(425);
        Long refuse = num(q.get("refuse"));
        if ((refuse == null || refuse == 0) && !f.members.containsKey(u.phone)) f.members.put(u.phone, rights);
        return map();
    }

    Object redeemItem(User u, Map<String, Object> body) {
        Map<String, Object> item = null;
        for (Map<String, Object> r : redeems) if (r.get("redeemid").equals(body.get("redeemid"))) item = r;
        if (item == null) throw new Fail(404);
        Long quantity = num(body.get("quantity"));
        if (quantity == null || quantity < 1 || quantity > ((Number) item.get("max_quantity")).longValue()) throw new Fail(400);
        long cost = quantity * ((Number) item.get("giftpoint")).longValue();
        if (giftPoints(u.phone) < cost) throw new Fail(402);
        u.giftGrants.sort((a, b) -> Long.compare(a[1], b[1]));
        long left = cost;
        for (long[] g : u.giftGrants) if (g[1] > now() && left > 0) { long take = Math.min(left, g[0]); g[0] -= take; left -= take; }
        u.giftpointLog.add(0, map("change", -cost, "description", item.get("title"), "createtime", date(now())));
        Map<String, Object> done = new LinkedHashMap<>(body);
        done.put("createtime", date(now()));
        u.redemptions.add(done);
        return map();
    }

    // ---------------------------------------------------------------- rules

    long now() { return System.currentTimeMillis() + clockOffset; }

    int member(User u) { return u.memberExpire > 0 && u.memberExpire < now() ? 0 : u.member; }

    Folder newFolder(String name, long parent, String owner) {
        Folder f = new Folder();
        f.id = nextFolderId++;
        f.name = name;
        f.parent = parent;
        f.owner = owner;
        folders.put(f.id, f);
        return f;
    }

    Survey newSurvey(String owner, long parent) {
        Survey s = new Survey();
        s.id = id();
        s.owner = owner;
        s.parent = parent;
        s.created = s.updated = now();
        surveys.put(s.id, s);
        return s;
    }

    /** A user's rights on a folder: from the share folder above it, or owner of a folder of their own. */
    int rights(String phone, long id) {
        Folder f = folders.get(id);
        if (f == null) return 0;
        for (Folder g = f; g != null; g = folders.get(g.parent)) {
            if (g.template) return READ;
            if (g.share) return g.members.getOrDefault(phone, 0);
        }
        return phone.equals(f.owner) ? OWNER : 0;
    }

    int srights(User u, Survey s) { return s.template ? READ : s.parent == 0 ? (u.phone.equals(s.owner) ? OWNER : 0) : rights(u.phone, s.parent); }

    boolean inShare(long id) {
        for (Folder g = folders.get(id); g != null; g = folders.get(g.parent)) if (g.share) return true;
        return false;
    }

    Folder shareRoot(long id) {
        for (Folder g = folders.get(id); g != null; g = folders.get(g.parent)) if (g.share) return g;
        return null;
    }

    Folder ownedShare(User u, Long id) {
        Folder f = id == null ? null : shareRoot(id);
        if (f == null) throw new Fail(403);
        if (f.members.getOrDefault(u.phone, 0) != OWNER) throw new Fail(425);
        return f;
    }

    /** Everything under a folder that stops being shared goes to its owner. */
    void takeOver(long id, String phone) {
        for (Survey s : surveys.values()) if (s.parent == id) s.owner = phone;
        for (Folder g : folders.values()) if (g.parent == id) { g.owner = phone; takeOver(g.id, phone); }
    }

    boolean mine(User u, Survey s) {
        return !s.template && u.phone.equals(s.owner) && (s.parent == 0 || (!inShare(s.parent) && rights(u.phone, s.parent) == OWNER));
    }

    boolean open(Survey s) { return (s.status & (FRIEND | PUBLIC)) != 0 && (s.status & STOPPED) == 0; }

    /** While someone is still answering, the survey is only stopping (0x200) until the last reply. */
    void stop(Survey s) { if (s.answering > 0) { s.status |= STOPPING; return; } s.status = (s.status & ~STOPPING) | STOPPED; s.stopped = now(); }

    Survey readable(User u, Map<String, String> q) {
        Survey s = surveys.get(req(q, "surveyid"));
        if (s == null) throw new Fail(404);
        if (srights(u, s) <= 0) throw new Fail(403);
        return s;
    }

    Survey writable(User u, Map<String, String> q) {
        Survey s = readable(u, q);
        if ((srights(u, s) & 0x10002) == 0) throw new Fail(s.parent != 0 && inShare(s.parent) ? 425 : 403);
        return s;
    }

    Bin file(Survey s, Map<String, String> q) {
        String name = req(q, "file");
        byte[] b = s == null ? null : s.files.get(name);
        if (b == null) throw new Fail(404);
        return new Bin(b, name, tag(b));
    }

    Token link(String shareid) {
        Token t = shareLinks.get(shareid);
        if (t == null || t.expire < now() || !surveys.containsKey(t.sid)) throw new Fail(403);
        return t;
    }

    Set<String> contactList(User u, String type) {
        if (type.equals("hide")) return u.hide;
        if (type.equals("block")) return u.block;
        if (type.equals("friend")) return u.contacts;
        throw new Fail(400);
    }

    String queue(String phone, Map<String, Object> fields) {
        Item i = new Item();
        i.id = String.valueOf(100000000 + items.size()); // in the order queued, as the app handles them
        i.phone = phone;
        i.fields = fields;
        items.put(i.id, i);
        return i.id;
    }

    /** Queues an item of this type about phone to each user whose address book holds it (as checkcontactstatus asked). */
    void tellContacts(String phone, int type) {
        for (User o : users.values()) if (o.contacts.contains(phone) && !o.phone.equals(phone)) queue(o.phone, map("type", type, "mphone", phone));
    }

    void expire(Map<String, Token> tokens, String phone) {
        for (Token t : tokens.values()) if (t.phone.equals(phone)) t.expire = 0;
    }

    // ---------------------------------------------------------------- plumbing

    static List<Map<String, Object>> page(List<Map<String, Object>> log, Map<String, String> q) {
        Long o = num(q.get("offset")), l = num(q.get("limit"));
        int from = (int) Math.min(o == null ? 0 : o, log.size());
        return new ArrayList<>(log.subList(from, (int) Math.min(from + (l == null ? 20 : l), log.size())));
    }

    static String req(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new Fail(400);
        return v;
    }

    static long reqNum(Map<String, String> q, String key) {
        Long v = num(q.get(key));
        if (v == null) throw new Fail(400);
        return v;
    }

    /** Numbers come as "1", "12.0" (a Double echoed back) or JSON numbers. */
    static Long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null || o.toString().isEmpty()) return null;
        try { return (long) Double.parseDouble(o.toString()); } catch (NumberFormatException e) { throw new Fail(400); }
    }

    static List<?> list(Map<String, Object> body, String key) {
        Object o = body.get(key);
        return o instanceof List ? (List<?>) o : new ArrayList<>();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Text parts as strings; a file part as bytes under its name, and its file name under name + ".filename". */
    static Map<String, Object> multipart(byte[] b, String contentType) {
        Map<String, Object> m = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!bm.find()) throw new Fail(400);
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0) + delim.length;
        while (pos >= delim.length && pos + 1 < b.length && !(b[pos] == '-' && b[pos + 1] == '-')) {
            pos += 2;
            int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(b, delim, head + 4);
            if (head < 0 || end < 0) throw new Fail(400);
            String headers = new String(b, pos, head - pos, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] data = Arrays.copyOfRange(b, head + 4, end);
            if (name.find()) {
                if (file.find()) { m.put(name.group(1), data); m.put(name.group(1) + ".filename", file.group(1)); }
                else m.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = end + delim.length;
        }
        return m;
    }

    static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String date(long t) {
        return t <= 0 ? null : DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(t));
    }

    /** The quoted MD5 hex of the bytes: the ETag of files and photos. */
    static String tag(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.append('"').toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static Thread daemon(Runnable r) { Thread t = new Thread(r, "asking-server"); t.setDaemon(true); return t; }

    static String id() { return UUID.randomUUID().toString().replace("-", ""); }

    /**
     * A self-signed certificate for the loopback host, made once per JVM with the JDK's keytool, and a trust store
     * holding it with the JDK's own CAs; javax.net.ssl.trustStore is pointed at that store so this JVM trusts it.
     */
    static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        try {
            File dir = Files.createTempDirectory("asking-s3").toFile();
            File keys = new File(dir, "s3.p12");
            char[] pw = "changeit".toCharArray();
            String ip = InetAddress.getLoopbackAddress().getHostAddress();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "s3", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:" + ip, "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
            if (cacerts.exists()) {
                KeyStore ca = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(cacerts)) { ca.load(in, null); }
                for (Iterator<String> it = ca.aliases().asIterator(); it.hasNext(); ) {
                    String a = it.next();
                    Certificate c = ca.getCertificate(a);
                    if (c != null) trust.setCertificateEntry(a, c);
                }
            }
            trust.setCertificateEntry("asking-s3", ks.getCertificate("s3"));
            trustStore = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trustStore)) { trust.store(out, pw); }
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return tls = ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
