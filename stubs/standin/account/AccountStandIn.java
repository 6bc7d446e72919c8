// Stand-in for the app maker's account / sign-in server (the host that ApiController talks to; not
// served by any registry). It is not a rebuild of that server: a small HTTP server on 127.0.0.1 that
// answers the endpoints ApiController calls, in the {"status":0,"data":...} shape ApiController
// parses, from users and verification codes it keeps in memory. Codes it "sends" are random and
// written to its log; launch-page images come from a folder given at start.
package standin.account;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Each request goes through handle. Paths under /launch/ and /upload/ are served as raw bytes. Any
 * other path must be in PATHS and use its expected method: POST for the two add calls, save and
 * upload, and GET for the rest. answer then dispatches under the instance lock, which also guards
 * users, codes, uploads, nextId and requests. A thrown Failure becomes status 1 with msg, and any
 * other exception becomes HTTP 500. Each account keeps only its last code, and a matching
 * checkCode removes it, so a code completes one step of its purpose.
 */
public class AccountStandIn {

    /** Every endpoint that a method of ApiController calls. */
    private static final List<String> PATHS = Arrays.asList(
            "/sms/send_code_login.jhu", "/sms/send_code_register.jhu",
            "/sms/send_code_update_password.jhu", "/sms/send_code_update_data.jhu",
            "/email/send_email_code_login.jhu", "/email/send_email_code_register.jhu",
            "/email/send_email_code_updatepassword.jhu", "/email/send_email_code_updatedata.jhu",
            "/wxuser/isPhoneExist.jhu", "/wxuser/isEmailExist.jhu",
            "/wxuser/checkPhoneCode.jhu", "/wxuser/checkEmailCode.jhu",
            "/wxuser/updateByPhoneCode.jhu", "/wxuser/updateByEmailCode.jhu",
            "/wxuser/addByPhone.jhu", "/wxuser/addByEmail.jhu",
            "/wxuser/checkUserLoginByPhoneCode.jhu", "/wxuser/checkUserLoginByEmailCode.jhu",
            "/wxuser/loginByCode.jhu", "/wxuser/select_detail.jhu", "/wxuser/save.jhu",
            "/file/upload.jhu", "/launchPage/get_LaunchPage_list.jhu");

    private static final String[] IMAGE_TYPES = {".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp"};

    /** Purposes of a code; a code is only accepted by the step it was sent for. */
    private static final String LOGIN = "login";
    private static final String REGISTER = "register";
    private static final String UPDATE_PASSWORD = "update_password";
    private static final String UPDATE = "update";

    private final HttpServer server;
    private final File launchDir;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    /** Users by id; each user is kept as the JSON object the app reads as WxUserInfo. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Last code sent to each account (phone, or e-mail in lower case). */
    private final Map<String, Code> codes = new LinkedHashMap<>();
    /** Uploaded files by the name they are served under. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 10001;
    private int requests;

    private static class Code {
        final String value;
        final String purpose;

        Code(String value, String purpose) {
            this.value = value;
            this.purpose = purpose;
        }
    }

    /** Failure answer: status != 0 with a message. */
    private static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private AccountStandIn(HttpServer server, File launchDir) {
        this.server = server;
        this.launchDir = launchDir;
    }

    /**
     * Starts listening on 127.0.0.1:port (0 picks a free port). launchDir holds the launch-page
     * images (may be null: no launch pages).
     */
    public static AccountStandIn start(int port, File launchDir) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AccountStandIn standIn = new AccountStandIn(server, launchDir);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.handle(exchange);
            }
        });
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds an account (phone, email or nickName may be null) and returns its id. */
    public synchronized String addUser(String phone, String email, String nickName) {
        JsonObject user = new JsonObject();
        String id = String.valueOf(nextId++);
        user.addProperty("id", id);
        user.addProperty("phone", phone);
        user.addProperty("email", email);
        user.addProperty("nickName", nickName);
        users.put(id, user);
        return id;
    }

    /** How many requests of the app's API (not file downloads) have arrived. */
    public synchronized int requestCount() {
        return requests;
    }

    /** The last code sent to this phone number or e-mail address, or null. */
    public synchronized String lastCode(String account) {
        Code code = codes.get(key(account));
        return code == null ? null : code.value;
    }

    public static void main(String[] args) throws IOException {
        int port = 9080;
        File launch = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--launch".equals(args[i]) && i + 1 < args.length) {
                launch = new File(args[++i]);
            } else {
                System.err.println("usage: AccountStandIn [--port N] [--launch DIR]");
                System.exit(2);
            }
        }
        AccountStandIn standIn = start(port, launch);
        System.out.println("Account stand-in listening on " + standIn.baseUrl()
                + (launch == null ? " (no launch images)"
                : ", launch images from " + launch.getAbsolutePath()));
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private static void log(String message) {
        System.out.println("[account] " + message);
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            log(method + " " + exchange.getRequestURI());
            if (path.startsWith("/launch/")) {
                File file = launchFile(path.substring("/launch/".length()));
                sendBytes(exchange, file == null ? null : Files.readAllBytes(file.toPath()), path);
                return;
            }
            if (path.startsWith("/upload/")) {
                byte[] data;
                synchronized (this) {
                    data = uploads.get(path.substring("/upload/".length()));
                }
                sendBytes(exchange, data, path);
                return;
            }
            if (!PATHS.contains(path)) {
                sendStatus(exchange, HttpURLConnection.HTTP_NOT_FOUND);
                return;
            }
            boolean post = path.equals("/wxuser/addByPhone.jhu") || path.equals("/wxuser/addByEmail.jhu")
                    || path.equals("/wxuser/save.jhu") || path.equals("/file/upload.jhu");
            if (!method.equals(post ? "POST" : "GET")) {
                sendStatus(exchange, HttpURLConnection.HTTP_BAD_METHOD);
                return;
            }
            synchronized (this) {
                requests++;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = post ? readAll(exchange.getRequestBody()) : new byte[0];
            JsonObject answer;
            try {
                JsonElement data;
                synchronized (this) {
                    data = answer(path, query, body, exchange.getRequestHeaders().getFirst("Content-Type"));
                }
                answer = new JsonObject();
                answer.addProperty("status", 0);
                answer.add("data", data);
            } catch (Failure failure) {
                log("refused: " + failure.getMessage());
                answer = new JsonObject();
                answer.addProperty("status", 1);
                answer.addProperty("msg", failure.getMessage());
                answer.add("data", null);
            }
            byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, json.length);
            exchange.getResponseBody().write(json);
        } catch (Exception e) {
            log("error: " + e);
            sendStatus(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } finally {
            exchange.close();
        }
    }

    /** The data of a successful answer (often null); throws Failure for a status != 0 answer. */
    private JsonElement answer(String path, Map<String, String> q, byte[] body, String contentType)
            throws Failure {
        switch (path) {
            case "/sms/send_code_login.jhu":
                return sendCode("phone", q.get("phone"), LOGIN);
            case "/sms/send_code_register.jhu":
                return sendCode("phone", q.get("phone"), REGISTER);
            case "/sms/send_code_update_password.jhu":
                return sendCode("phone", q.get("phone"), UPDATE_PASSWORD);
            case "/sms/send_code_update_data.jhu":
                return sendCode("phone", q.get("phone"), UPDATE);
            case "/email/send_email_code_login.jhu":
                return sendCode("email", q.get("email"), LOGIN);
            case "/email/send_email_code_register.jhu":
                return sendCode("email", q.get("email"), REGISTER);
            case "/email/send_email_code_updatepassword.jhu":
                return sendCode("email", q.get("email"), UPDATE_PASSWORD);
            case "/email/send_email_code_updatedata.jhu":
                return sendCode("email", q.get("email"), UPDATE);
            case "/wxuser/isPhoneExist.jhu":
                return exists("phone", q.get("phone"));
            case "/wxuser/isEmailExist.jhu":
                return exists("email", q.get("email"));
            case "/wxuser/checkPhoneCode.jhu":
                checkCode(q.get("phone"), q.get("code"), UPDATE);
                return null;
            case "/wxuser/checkEmailCode.jhu":
                checkCode(q.get("email"), q.get("code"), UPDATE);
                return null;
            case "/wxuser/updateByPhoneCode.jhu":
                return changeAccount("phone", q.get("id"), q.get("code"), q.get("newPhone"));
            case "/wxuser/updateByEmailCode.jhu":
                return changeAccount("email", q.get("id"), q.get("code"), q.get("newEmail"));
            case "/wxuser/addByPhone.jhu":
                return register("phone", parse(body));
            case "/wxuser/addByEmail.jhu":
                return register("email", parse(body));
            case "/wxuser/checkUserLoginByPhoneCode.jhu":
                return login("phone", q.get("phone"), q.get("code"));
            case "/wxuser/checkUserLoginByEmailCode.jhu":
                return login("email", q.get("email"), q.get("code"));
            case "/wxuser/loginByCode.jhu":
                return loginByCode(q.get("code"));
            case "/wxuser/select_detail.jhu":
                return user(q.get("id"));
            case "/wxuser/save.jhu":
                return save(parse(body));
            case "/file/upload.jhu":
                return upload(body, contentType);
            case "/launchPage/get_LaunchPage_list.jhu":
                return launchPages();
            default:
                throw new Failure("unknown endpoint");
        }
    }

    // ---- accounts and codes ------------------------------------------------------------------

    /** Phone numbers as given (trimmed), e-mail addresses in lower case. */
    private static String key(String account) {
        if (account == null) return "";
        String key = account.trim();
        return key.contains("@") ? key.toLowerCase(Locale.ROOT) : key;
    }

    private JsonObject findBy(String field, String account) {
        String key = key(account);
        if (key.isEmpty()) return null;
        for (JsonObject user : users.values()) {
            JsonElement value = user.get(field);
            if (value != null && value.isJsonPrimitive() && key.equals(key(value.getAsString()))) {
                return user;
            }
        }
        return null;
    }

    private static void requireAccount(String field, String account) throws Failure {
        String key = key(account);
        if (key.isEmpty()) throw new Failure("no " + field + " given");
        if ("email".equals(field) != key.contains("@")) throw new Failure("not a valid " + field);
    }

    private JsonElement sendCode(String field, String account, String purpose) throws Failure {
        requireAccount(field, account);
        boolean known = findBy(field, account) != null;
        if ((LOGIN.equals(purpose) || UPDATE_PASSWORD.equals(purpose)) && !known) {
            throw new Failure("unknown account");
        }
        if (REGISTER.equals(purpose) && known) throw new Failure("account already registered");
        String value = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(key(account), new Code(value, purpose));
        log("code " + value + " sent to " + key(account) + " (" + purpose + ")");
        return null;
    }

    /** Accepts the code once: a matching code is used up. */
    private void checkCode(String account, String code, String purpose) throws Failure {
        Code sent = codes.get(key(account));
        if (sent == null || code == null || !sent.purpose.equals(purpose)
                || !sent.value.equals(code.trim())) {
            throw new Failure("wrong code");
        }
        codes.remove(key(account));
    }

    private JsonElement exists(String field, String account) throws Failure {
        if (findBy(field, account) == null) throw new Failure("unknown account");
        return null;
    }

    private JsonElement register(String field, JsonObject request) throws Failure {
        JsonObject wxUser = request.has("wxUser") && request.get("wxUser").isJsonObject()
                ? request.getAsJsonObject("wxUser") : new JsonObject();
        String account = string(wxUser, field);
        requireAccount(field, account);
        if (findBy(field, account) != null) throw new Failure("account already registered");
        checkCode(account, string(request, "code"), REGISTER);
        String id = String.valueOf(nextId++);
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty(field, account.trim());
        for (Map.Entry<String, JsonElement> entry : wxUser.entrySet()) {
            // phone and e-mail are only set through a code sent to them
            String name = entry.getKey();
            if (name.equals("id") || name.equals("phone") || name.equals("email")) continue;
            user.add(name, entry.getValue().deepCopy());
        }
        users.put(id, user);
        log("registered user " + id + ": " + user);
        return user;
    }

    private JsonElement login(String field, String account, String code) throws Failure {
        JsonObject user = findBy(field, account);
        if (user == null) throw new Failure("unknown account");
        checkCode(account, code, LOGIN);
        return user;
    }

    /** Log-in by a login code alone: the account the code was sent to. */
    private JsonElement loginByCode(String code) throws Failure {
        for (Map.Entry<String, Code> entry : codes.entrySet()) {
            Code sent = entry.getValue();
            if (code != null && LOGIN.equals(sent.purpose) && sent.value.equals(code.trim())) {
                String account = entry.getKey();
                return login(account.contains("@") ? "email" : "phone", account, code);
            }
        }
        throw new Failure("wrong code");
    }

    private JsonObject user(String id) throws Failure {
        JsonObject user = id == null ? null : users.get(id.trim());
        if (user == null) throw new Failure("unknown account");
        return user;
    }

    private JsonElement changeAccount(String field, String id, String code, String newAccount)
            throws Failure {
        JsonObject user = user(id);
        requireAccount(field, newAccount);
        JsonObject holder = findBy(field, newAccount);
        if (holder != null && holder != user) throw new Failure(field + " already in use");
        checkCode(newAccount, code, UPDATE);
        user.addProperty(field, newAccount.trim());
        log("user " + string(user, "id") + " now has " + field + " " + newAccount.trim());
        return null;
    }

    /** Saves the fields the app sends for a user; phone and e-mail change only with a code. */
    private JsonElement save(JsonObject request) throws Failure {
        JsonObject user = user(string(request, "id"));
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            String name = entry.getKey();
            if (name.equals("id") || name.equals("phone") || name.equals("email")) continue;
            user.add(name, entry.getValue().deepCopy());
        }
        log("saved user " + string(user, "id") + ": " + user);
        return user;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static JsonObject parse(byte[] body) throws Failure {
        try {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (element.isJsonObject()) return element.getAsJsonObject();
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Failure("body is not a JSON object");
    }

    // ---- files -------------------------------------------------------------------------------

    /** The image files of the launch folder, by name. */
    private List<File> launchImages() {
        List<File> images = new ArrayList<>();
        File[] files = launchDir == null ? null : launchDir.listFiles();
        if (files == null) return images;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            for (String type : IMAGE_TYPES) {
                if (file.isFile() && name.endsWith(type)) {
                    images.add(file);
                    break;
                }
            }
        }
        return images;
    }

    private File launchFile(String name) {
        for (File file : launchImages()) {
            if (file.getName().equals(name)) return file;
        }
        return null;
    }

    /** LaunchPageData: one page in use, one file entry per image, each s3Key a full URL here. */
    private JsonElement launchPages() {
        JsonArray files = new JsonArray();
        for (File image : launchImages()) {
            JsonObject file = new JsonObject();
            file.addProperty("s3Key", baseUrl() + "/launch/" + encode(image.getName()));
            files.add(file);
        }
        JsonArray records = new JsonArray();
        if (files.size() > 0) {
            JsonObject page = new JsonObject();
            page.add("files", files);
            page.addProperty("pageSize", files.size());
            page.addProperty("isUse", "1");
            page.addProperty("launchPageVersion", 1.0f);
            records.add(page);
        }
        JsonObject data = new JsonObject();
        data.add("records", records);
        return data;
    }

    /** Keeps the first file part of a multipart/form-data upload and answers its URL. */
    private JsonElement upload(byte[] body, String contentType) throws Failure {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) throw new Failure("not a multipart upload");
        String fileName = null;
        byte[] data = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && data == null) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            fileName = headerParam(headers, "filename");
            if (fileName != null) {
                data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            at = next;
        }
        if (data == null || data.length == 0) throw new Failure("no file in the upload");
        String type = "";
        if (fileName.lastIndexOf('.') >= 0) {
            type = fileName.substring(fileName.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "");
        }
        String stored = UUID.randomUUID().toString().replace("-", "") + type;
        uploads.put(stored, data);
        String url = baseUrl() + "/upload/" + stored;
        log("kept upload " + fileName + " (" + data.length + " bytes) as " + url);
        return new JsonPrimitive(url);
    }

    private static String headerParam(String header, String name) {
        if (header == null) return null;
        for (String part : header.split("[;\r\n]")) {
            String item = part.trim();
            if (item.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
                String value = item.substring(name.length() + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void sendBytes(HttpExchange exchange, byte[] data, String path) throws IOException {
        if (data == null) {
            sendStatus(exchange, HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    private static String contentType(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".bmp")) return "image/bmp";
        return "application/octet-stream";
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
