// Stand-in for the ReporterAppService SOAP web service that the app talks to.
// This is NOT the real service: it is a small local server for development and tests.
// Every reply is computed from a JSON data file and from what the app sends.
package reporterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporterServiceStub {
    private static final String NS = "http://ws.reporterapp.module.newspaper.yxbxt.icss.com";
    private static final String PATH = "/gdnews/services/ReporterAppService";
    // First <ws:NAME> element that is not a parameter names the operation.
    private static final Pattern OPERATION = Pattern.compile("<ws:(?!in\\d+>)(\\w+)\\s*/?>");
    private static final String[] ACCOUNT_FIELDS =
            {"account", "phone", "password", "name", "sex", "company", "personid", "registime", "address"};
    private static final String[] LOGIN_FIELDS = {"account", "phone", "name", "sex", "company", "personid"};

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private JSONObject version;
    private final List<JSONObject> news = new ArrayList<JSONObject>();     // newest first
    private final List<JSONObject> scores = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>(); // by phone
    private final Map<String, String> codes = new HashMap<String, String>();
    private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
    private final List<JSONObject> questionnaires = new ArrayList<JSONObject>();
    private final List<JSONObject> queryLogs = new ArrayList<JSONObject>();
    private HttpServer server;
    private ExecutorService executor;

    private ReporterServiceStub(String dataJson) {
        try {
            load(new JSONObject(dataJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad data file: " + e.getMessage(), e);
        }
    }

    private void load(JSONObject data) throws JSONException {
        version = data.getJSONObject("version");
        news.addAll(objects(data, "news"));
        // Stable sort: newest first by "yyyy-MM-dd HH:mm:ss" text.
        Collections.sort(news, (a, b) -> b.optString("news_time").compareTo(a.optString("news_time")));
        scores.addAll(objects(data, "scores"));
        for (JSONObject a : objects(data, "accounts")) {
            accounts.put(a.optString("phone", a.optString("account")), a);
        }
    }

    private static List<JSONObject> objects(JSONObject data, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray arr = data.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            out.add(arr.getJSONObject(i));
        }
        return out;
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with the given data. */
    public static ReporterServiceStub start(int port, String dataJson) throws IOException {
        ReporterServiceStub stub = new ReporterServiceStub(dataJson);
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        stub.executor = Executors.newCachedThreadPool();
        stub.server.setExecutor(stub.executor);
        stub.server.createContext(PATH, stub::handle);
        stub.server.start();
        return stub;
    }

    /** The bundled data file, read from the class path. */
    public static String defaultData() throws IOException {
        try (InputStream in = ReporterServiceStub.class.getResourceAsStream("/reporter-service-data.json")) {
            if (in == null) {
                throw new IOException("resource /reporter-service-data.json not found on the class path");
            }
            return readAll(in);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- read-only views for tests (snapshots of copies) ----

    public String codeFor(String phone) {
        synchronized (lock) {
            return codes.get(phone);
        }
    }

    public List<JSONObject> feedbacks() { return snapshot(feedbacks); }

    public List<JSONObject> questionnaires() { return snapshot(questionnaires); }

    public List<JSONObject> queryLogs() { return snapshot(queryLogs); }

    public JSONObject account(String phone) {
        synchronized (lock) {
            return accounts.containsKey(phone) ? copy(accounts.get(phone)) : null;
        }
    }

    private List<JSONObject> snapshot(List<JSONObject> list) {
        synchronized (lock) {
            List<JSONObject> copy = new ArrayList<JSONObject>();
            for (JSONObject o : list) {
                copy.add(copy(o));
            }
            return Collections.unmodifiableList(copy);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP / SOAP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=UTF-8", "POST a SOAP envelope");
                return;
            }
            String body = readAll(ex.getRequestBody());
            Matcher m = OPERATION.matcher(body);
            String op = m.find() ? m.group(1) : "unknown";
            String out = "{\"status\":\"02\",\"mess\":\"请求处理失败\"}";
            try {
                synchronized (lock) {
                    out = dispatch(op, body).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<ns1:" + op + "Response xmlns:ns1=\"" + NS + "\"><ns1:out>"
                    + escapeXml(out) + "</ns1:out></ns1:" + op + "Response>"
                    + "</soap:Body></soap:Envelope>";
            send(ex, 200, "text/xml; charset=UTF-8", envelope);
        } finally {
            ex.close();
        }
    }

    private JSONObject dispatch(String op, String body) throws JSONException {
        switch (op) {
            case "findVersion": return findVersion(param(body, 0));
            case "findEditorScore": return findEditorScore(param(body, 0), param(body, 1), param(body, 2));
            case "findNewsinfoList":
                return findNewsinfoList(param(body, 1), param(body, 2), param(body, 3));
            case "insertQueryLog": return insertQueryLog(param(body, 0), param(body, 1), param(body, 2));
            case "findContentInfo": return findContentInfo(param(body, 0));
            case "addFeedbackInfo":
                return addInfoList(param(body, 0), feedbacks, "feedback_content", "反馈提交成功");
            case "addQuestionnaire":
                return addInfoList(param(body, 0), questionnaires, "question_content", "问卷提交成功");
            case "addPersonAccount": return addPersonAccount(param(body, 0), param(body, 1), param(body, 2));
            case "findNewsByKeyword": return findNewsByKeyword(param(body, 0), param(body, 1), param(body, 2));
            case "login": return login(param(body, 0), param(body, 1));
            case "sendVerification": return sendVerification(param(body, 0));
            default: return fail("未知的操作：" + op);
        }
    }

    // ---- operations ----

    private JSONObject findVersion(String type) throws JSONException {
        if (!"aversion".equals(type)) {
            return fail("未知的版本类型：" + type);
        }
        return ok().put("min_version", version.optInt("min_version"))
                .put("cur_version", version.optInt("cur_version"))
                .put("version_info", version.optString("version_info"))
                .put("verision_url", version.optString("verision_url"));
    }

    private JSONObject findEditorScore(String year, String name, String idCard) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : scores) {
            if (s.optString("year").equals(year) && s.optString("name").equals(name)
                    && s.optString("idcard").equalsIgnoreCase(idCard)) {
                JSONObject rec = new JSONObject();
                for (String k : new String[] {"name", "sex", "unitname", "examescore", "certificateno"}) {
                    rec.put(k, s.optString(k));
                }
                list.put(rec);
            }
        }
        return ok().put("resultList", list);
    }

    // newsTime (in0) is not used: pages are counted by pageNo and dataNum.
    private JSONObject findNewsinfoList(String pageNo, String dataNum, String channelId) throws JSONException {
        return newsPage(n -> n.optString("channelId").equals(channelId), pageNo, dataNum);
    }

    private JSONObject findNewsByKeyword(String keyword, String pageNo, String dataNum) throws JSONException {
        return newsPage(n -> !keyword.isEmpty() && n.optString("title").contains(keyword), pageNo, dataNum);
    }

    private JSONObject insertQueryLog(String url, String time, String place) throws JSONException {
        queryLogs.add(new JSONObject().put("url", url).put("time", time).put("place", place));
        return ok();
    }

    private JSONObject findContentInfo(String contentId) throws JSONException {
        for (JSONObject n : news) {
            if (n.optString("content_id").equals(contentId)) {
                return ok().put("content", n.optString("content"));
            }
        }
        return fail("未找到该内容：" + contentId);
    }

    // Shared by addFeedbackInfo and addQuestionnaire: {"infoList":[{...}, ...]}.
    private JSONObject addInfoList(String json, List<JSONObject> store, String requiredKey, String okMess)
            throws JSONException {
        JSONArray list;
        try {
            list = new JSONObject(json).optJSONArray("infoList");
        } catch (JSONException e) {
            return fail("提交的数据格式错误");
        }
        if (list == null || list.length() == 0) {
            return fail("提交的内容为空");
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < list.length(); i++) {
            items.add(list.optJSONObject(i));
            if (items.get(i) == null || items.get(i).optString(requiredKey).trim().isEmpty()) {
                return fail("提交的内容为空");
            }
        }
        store.addAll(items);
        return ok().put("mess", okMess);
    }

    private JSONObject addPersonAccount(String json, String accountStatus, String code) throws JSONException {
        JSONObject info;
        try {
            info = new JSONObject(json);
        } catch (JSONException e) {
            return fail("账号信息格式错误");
        }
        String phone = info.optString("phone", info.optString("account")).trim();
        if (phone.isEmpty()) {
            return fail("手机号不能为空");
        }
        if (code.isEmpty()) {
            code = info.optString("verification");
        }
        String expected = codes.get(phone);
        if (expected == null || !expected.equals(code.trim())) {
            return fail("验证码错误");
        }
        JSONObject existing = accounts.get(phone);
        if ("401".equals(accountStatus)) {
            if (existing != null) {
                return fail("该手机号已注册");
            }
            JSONObject a = new JSONObject();
            for (String k : ACCOUNT_FIELDS) {
                a.put(k, info.optString(k));
            }
            a.put("phone", phone);
            a.put("account", phone);
            accounts.put(phone, a);
            return ok().put("mess", "注册成功");
        }
        if ("402".equals(accountStatus)) {
            if (existing == null) {
                return fail("该账号不存在");
            }
            for (String k : ACCOUNT_FIELDS) {
                if (info.has(k) && !k.equals("phone") && !k.equals("account") && !k.equals("registime")) {
                    existing.put(k, info.optString(k));
                }
            }
            return ok().put("mess", "修改成功");
        }
        return fail("未知的账号操作类型：" + accountStatus);
    }

    private JSONObject login(String phone, String password) throws JSONException {
        JSONObject a = accounts.get(phone.trim());
        if (a == null || password.isEmpty() || !a.optString("password").equalsIgnoreCase(password.trim())) {
            return fail("用户名或密码错误");
        }
        JSONObject r = ok();
        for (String k : LOGIN_FIELDS) {
            r.put(k, a.optString(k));
        }
        return r;
    }

    private JSONObject sendVerification(String phone) throws JSONException {
        phone = phone.trim();
        if (!phone.matches("1\\d{10}")) {
            return fail("手机号格式错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[sendVerification] phone=" + phone + " code=" + code);
        System.out.flush();
        return ok().put("mess", "验证码已发送");
    }

    // ---- helpers ----

    // News matching the filter (already newest first), page pageNo of dataNum items.
    private JSONObject newsPage(Predicate<JSONObject> filter, String pageNo, String dataNum) throws JSONException {
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject n : news) {
            if (filter.test(n)) {
                hits.add(n);
            }
        }
        int size = Math.max(1, parseInt(dataNum, 20));
        long from = (long) (Math.max(1, parseInt(pageNo, 1)) - 1) * size;
        JSONArray out = new JSONArray();
        for (long i = from; i < hits.size() && i < from + size; i++) {
            JSONObject n = hits.get((int) i);
            out.put(new JSONObject().put("title", n.optString("title")).put("news_time", n.optString("news_time"))
                    .put("content_id", n.optString("content_id")).put("author", n.optString("author")));
        }
        return ok().put("resultList", out);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Text of <ws:inN>, its XML escapes undone; "" when absent. */
    private static String param(String body, int n) {
        Matcher m = Pattern.compile("<ws:in" + n + ">(.*?)</ws:in" + n + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "01");
    }

    private static JSONObject fail(String mess) throws JSONException {
        return new JSONObject().put("status", "02").put("mess", mess);
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Args: [port (default 8089)] [data file path (default the bundled one)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String data = args.length > 1
                ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)
                : defaultData();
        ReporterServiceStub stub = start(port, data);
        System.out.println("ReporterAppService stand-in listening at " + stub.url());
        System.out.flush();
        Thread.currentThread().join();
    }
}
