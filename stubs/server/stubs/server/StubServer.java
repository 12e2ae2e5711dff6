// Replacement for the product's backend, which can't be had here; written from what the client in
// com.dortevo sends and reads. HTTPS POST /App with OPTION=... (tokens, login codes, settings,
// history, directory, voicemail, log reports) here; WSS signalling in Signalling. Data and voicemail
// WAVs come from <dataDir>/accounts.json, state lives in memory.
// Start: java -cp <test class path> stubs.server.StubServer [dataDir keystore password httpsPort wssPort]
// (defaults stubs/data target/stub-cert/localhost.p12 changeit 443 8443), or StubServer.start(...) in-process.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {
    record Grant(JSONObject account, long expires) {}
    record Reply(int code, String type, byte[] body) {}

    public volatile int tokenLifetimeSeconds;
    public volatile int refreshTokenLifetimeSeconds;
    public volatile int loginTokenLifetimeSeconds;
    public final Path cspLog;
    /** Stand-in for FCM: the data messages the signalling would push to a sleeping app. */
    public final LinkedBlockingQueue<Map<String, String>> pushes = new LinkedBlockingQueue<>();
    private final Path dataDir;
    private final JSONObject data;
    private final int wssPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> access = new HashMap<>();
    private final Map<String, Grant> refresh = new HashMap<>();
    private final Map<String, Grant> loginTokens = new HashMap<>();
    private final Map<JSONObject, Long> securityAsked = new HashMap<>();
    private final Map<JSONObject, List<JSONObject>> history = new HashMap<>();
    private HttpsServer https;
    private Signalling signalling;
    private SSLContext ssl;

    private StubServer(Path dataDir, int wssPort) throws Exception {
        this.dataDir = dataDir;
        this.wssPort = wssPort;
        data = new JSONObject(Files.readString(dataDir.resolve("accounts.json")));
        tokenLifetimeSeconds = data.optInt("tokenLifetimeSeconds", 3600);
        refreshTokenLifetimeSeconds = data.optInt("refreshTokenLifetimeSeconds", 86400);
        loginTokenLifetimeSeconds = data.optInt("loginTokenLifetimeSeconds", 300);
        cspLog = Path.of(data.optString("cspReportLog", "target/stub-cspreport.log"));
    }

    public static StubServer start(Path dataDir, Path keystore, char[] password, int httpsPort, int wssPort) throws Exception {
        StubServer s = new StubServer(dataDir, wssPort);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.ssl = ssl;
        s.signalling = new Signalling(s, new InetSocketAddress(InetAddress.getLoopbackAddress(), wssPort), ssl);
        s.signalling.begin();
        s.https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.https.createContext("/App", s);
        s.https.start();
        return s;
    }

    public void stop() throws InterruptedException {
        https.stop(0);
        signalling.stop(1000);
    }

    /** Ends every session (access and refresh tokens), as when an account is signed out everywhere. */
    public synchronized void endSessions() {
        access.clear();
        refresh.clear();
    }

    /** Closes the signalling port, dropping its clients, or opens it again (a signalling outage). */
    public void signalling(boolean open) throws Exception {
        if (open) {
            signalling = new Signalling(this, signalling.publicAddress, ssl);
            signalling.begin();
        } else {
            signalling.stop(1000);
        }
    }

    public static void main(String[] args) throws Exception {
        String[] a = {"stubs/data", "target/stub-cert/localhost.p12", "changeit", "443", "8443"};
        System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
        start(Path.of(a[0]), Path.of(a[1]), a[2].toCharArray(), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
        System.out.println("Stub server: https://localhost:" + a[3] + "/App and wss://localhost:" + a[4]);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (!"CSPREPORT".equals(p.get("OPTION"))) {
            p.putAll(form(text));
        }
        Reply r;
        try {
            synchronized (this) {
                r = answer(p, ex.getRequestHeaders().getFirst("Authorization"), text);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "application/json", ("{\"status\":-1,\"RESULT\":500,\"MESSAGES\":[[\"error\"," + JSONObject.quote(e.toString()) + "]]}").getBytes(UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(r.code(), r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> p = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String kv : s.split("&")) {
                String[] e = kv.split("=", 2);
                p.put(URLDecoder.decode(e[0], UTF_8), e.length > 1 ? URLDecoder.decode(e[1], UTF_8) : "");
            }
        }
        return p;
    }

    private Reply answer(Map<String, String> p, String auth, String text) throws Exception {
        String option = p.getOrDefault("OPTION", "");
        if (option.equals("OAuthToken")) {
            return oauth(p);
        }
        if (option.equals("CSPREPORT")) {
            Files.createDirectories(cspLog.toAbsolutePath().getParent());
            Files.writeString(cspLog, "# inb " + p.get("inb") + " " + Instant.now() + "\n" + text, UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return json(200, result(0, 0));
        }
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        Grant g = access.get(token);
        if (g == null || g.expires() < System.currentTimeMillis()) {
            access.remove(token);
            return json(401, result(-1, 401).put("MESSAGES", messages("error", "Your session has expired")));
        }
        JSONObject a = g.account();
        JSONArray vms = a.getJSONArray("voicemails");
        switch (option) {
            case "appConfigData":
                return json(200, copy(a, result(0, 0), "mailboxId", "extension", "showCallerIdSettings", "appDebug")
                        .put("companyName", data.optString("companyName")).put("consoleTester", false).put("resellerLogo", ""));
            case "WebPhoneStart":
                return json(200, result(0, 0).put("isACDAgent", a.optBoolean("isACDAgent")).put("inbound", a.getLong("inbound"))
                        .put("isVideoEnabled", false).put("webPhonePort", wssPort).put("xclPhoneAPI", 1));
            case "WebPhoneCredentials": {
                String user = (System.currentTimeMillis() / 1000 + 43200) + ":" + a.getLong("inbound");
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(data.optString("turnSecret").getBytes(UTF_8), "HmacSHA1"));
                return json(200, result(0, 0).put("username", user).put("password", Base64.getEncoder().encodeToString(mac.doFinal(user.getBytes(UTF_8))))
                        .put("turnServers", data.optString("turnServers")));
            }
            case "SoftPhoneCallHistory": {
                JSONArray calls = new JSONArray();
                List<JSONObject> h = history.getOrDefault(a, List.of());
                for (int i = h.size() - 1; i >= 0; i--) {
                    calls.put(h.get(i));
                }
                return json(200, result(0, 0).put("calls", calls));
            }
            case "SoftPhoneContacts":
                return json(200, result(0, 0).put("items", data.getJSONArray("contacts")));
            case "SoftPhoneCallHandling":
                return json(200, result(0, 0).put("callHandlingSettings", a.getJSONObject("callHandling")));
            case "SoftPhoneCallHandlingUpdate":
                return json(200, callHandlingUpdate(a.getJSONObject("callHandling"), p).put("callHandlingSettings", a.getJSONObject("callHandling")));
            case "SoftPhone7DigitCalling":
                return json(200, result(0, 0).put("digitCallingSettings", a.getJSONObject("digitCalling")));
            case "SoftPhone7DigitCallingUpdate": {
                JSONObject s = a.getJSONObject("digitCalling");
                JSONArray m = new JSONArray();
                String area = p.getOrDefault("mailboxAreaCode", "");
                String country = p.getOrDefault("mailboxCountryCode", "");
                if (area.matches("\\d{3}")) {
                    s.put("areaCode", area);
                } else {
                    m.put(message("warning", "The area code must be 3 digits: " + area));
                }
                if (country.matches("\\d{1,3}")) {
                    s.put("countryCode", country);
                } else if (!country.isEmpty()) {
                    m.put(message("warning", "The country code must be 1 to 3 digits: " + country));
                }
                s.put("radioAccountArea", p.getOrDefault("RADIO_ACCOUNT_AREA", s.optString("radioAccountArea"))).put("useDefault", "true".equals(p.get("useDefault")));
                return json(200, result(0, 0).put("MESSAGES", m).put("digitCallingSettings", s));
            }
            case "SoftPhoneCallerId":
                return json(200, callerIds(a, new JSONArray()));
            case "SoftPhoneCallerIdUpdate": {
                String value = p.getOrDefault("mailboxDefaultCallerId", "");
                JSONArray ids = a.getJSONArray("callerIds");
                boolean known = false;
                for (int i = 0; i < ids.length(); i++) {
                    known |= ids.getJSONObject(i).optString("value").equals(value);
                }
                JSONArray m = new JSONArray();
                if (known) {
                    a.put("defaultCallerId", value);
                } else {
                    m.put(message("warning", "Not one of your caller IDs: " + value));
                }
                return json(200, callerIds(a, m));
            }
            case "SoftPhoneVoicemail":
                return json(200, voicemails(a, new JSONArray()));
            case "SoftPhoneVoicemailSave":
            case "SoftPhoneVoicemailDelete":
                return json(200, voicemails(a, move(a, p, option.endsWith("Save"))));
            case "SoftPhonePlayVoicemail":
            case "SoftPhoneVoicemailTranscript": {
                int i = indexOf(vms, p.get("voicemailId"));
                if (i < 0) {
                    return json(404, result(-1, 404).put("MESSAGES", messages("error", "Voicemail not found")));
                }
                JSONObject vm = vms.getJSONObject(i);
                if (option.equals("SoftPhoneVoicemailTranscript")) {
                    int status = vm.optInt("transcriptionStatus");
                    return json(200, result(0, 0).put("voicemail", new JSONObject().put("voicemailId", p.get("voicemailId"))
                            .put("voicemailText", new JSONObject().put("transcribeText", vm.optString("transcript"))
                                    .put("transcribeTextAvailable", status > 0).put("transcriptionStatus", status))));
                }
                byte[] wav = Files.readAllBytes(dataDir.resolve(vm.getString("file")));
                if (vm.getInt("statusCode") == 0) {
                    vm.put("statusCode", 1);
                    signalling.pushMessages(a);
                }
                return new Reply(200, "audio/wav", wav);
            }
            default:
                return json(400, result(-1, 404).put("MESSAGES", messages("error", "Unknown OPTION " + option)));
        }
    }

    private Reply oauth(Map<String, String> p) throws Exception {
        long now = System.currentTimeMillis();
        if ("refresh_token".equals(p.get("grant_type"))) {
            Grant g = refresh.get(p.get("refresh_token"));
            if (g == null || g.expires() < now) {
                return json(400, result(-1, 401).put("error", "invalid_grant").put("error_description", "Your session has expired, please log in again"));
            }
            return issue(g.account(), p.get("refresh_token"));
        }
        JSONObject a = account("username", p.get("username"));
        if (a == null || !a.getString("password").equals(p.get("password"))) {
            return json(200, result(-1, 404).put("MESSAGES", messages("error", "Credentials not recognized")));
        }
        if (a.has("twoFactorCode")) {
            if (!p.containsKey("loginToken")) {
                String t = token();
                loginTokens.put(t, new Grant(a, now + loginTokenLifetimeSeconds * 1000L));
                return json(200, result(0, -20).put("OBJECTS", new JSONObject().put("loginToken", t)));
            }
            Grant g = loginTokens.get(p.get("loginToken"));
            if (g == null || g.account() != a || g.expires() < now) {
                return json(200, result(-1, -21).put("MESSAGES", messages("error", "Your login has expired, please log in again")));
            }
            if (!a.getString("twoFactorCode").equals(p.get("twoFactor"))) {
                return json(200, result(-1, -23).put("MESSAGES", messages("error", "Invalid two-factor code")));
            }
            loginTokens.remove(p.get("loginToken"));
        } else if (a.has("securityCode")) {
            if (!p.containsKey("securityCode")) {
                securityAsked.put(a, now + loginTokenLifetimeSeconds * 1000L);
                return json(200, result(0, -12).put("MESSAGES", messages("warning", "Enter your security code")));
            }
            Long asked = securityAsked.get(a);
            if (asked == null || asked < now) {
                return json(200, result(-1, -21).put("MESSAGES", messages("error", "Your login has expired, please log in again")));
            }
            if (!a.getString("securityCode").equals(p.get("securityCode"))) {
                return json(200, result(-1, -16).put("MESSAGES", messages("error", "Invalid security code")));
            }
            securityAsked.remove(a);
        }
        return issue(a, token());
    }

    private Reply issue(JSONObject a, String refreshToken) throws Exception {
        long now = System.currentTimeMillis();
        String t = token();
        access.put(t, new Grant(a, now + tokenLifetimeSeconds * 1000L));
        refresh.putIfAbsent(refreshToken, new Grant(a, now + refreshTokenLifetimeSeconds * 1000L));
        return json(200, result(0, 0).put("access_token", t).put("token_type", "Bearer")
                .put("expires_in", tokenLifetimeSeconds).put("refresh_token", refreshToken));
    }

    private JSONObject callHandlingUpdate(JSONObject s, Map<String, String> p) throws Exception {
        JSONArray m = new JSONArray();
        forward(s, p, m, "mailboxTransferType", "mailboxTransferNumber", "transferType", null, "transferFormattedNumber");
        forward(s, p, m, "mailboxNoAnswerType", "mailboxNoAnswerNumber", "noAnswerType", "noAnswerNumber", "noAnswerFormattedNumber");
        forward(s, p, m, "mailboxFailOverType", "mailboxFailOverNumber", "failoverType", null, "failoverFormattedNumber");
        String[][] flags = {{"mailboxBlockCallerId", "blockCallerId"}, {"mailboxBlockAnonymousCalls", "blockAnonymousCalls"},
                {"mailboxDndMode", "dndMode"}, {"mailboxDisableCallWaiting", "disableCallWaiting"},
                {"mailboxBlockLowConfidenceCalls", "blockLowConfidenceCalls"}, {"mailboxDisableMusicOnHold", "disableMusicOnHold"}};
        for (String[] f : flags) {
            if (p.containsKey(f[0] + "0")) {
                s.put(f[1], "true".equals(p.get(f[0])) ? 1 : 0);
            }
        }
        if (p.containsKey("mailboxRoboCalling0")) {
            s.put("captcha", "true".equals(p.get("mailboxRoboCalling")));
        }
        return result(0, 0).put("MESSAGES", m);
    }

    private void forward(JSONObject s, Map<String, String> p, JSONArray m, String typeKey, String numberKey, String typeField, String rawField, String formattedField) throws Exception {
        if (!p.containsKey(typeKey + "0")) {
            return;
        }
        boolean on = "true".equals(p.get(typeKey));
        String number = p.getOrDefault(numberKey, "").replaceAll("[\\s().+-]", "");
        if (!number.matches("[0-9*#]*") || on && number.isEmpty()) {
            m.put(message("warning", "Not a valid forwarding number: " + p.get(numberKey)));
            return;
        }
        s.put(typeField, on ? 1 : 0).put(formattedField, number.matches("\\d{10}")
                ? "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6) : number);
        if (rawField != null) {
            s.put(rawField, number);
        }
    }

    private JSONObject callerIds(JSONObject a, JSONArray m) throws Exception {
        JSONArray ids = a.getJSONArray("callerIds");
        JSONArray out = new JSONArray();
        String selected = a.optString("defaultCallerId");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject id = ids.getJSONObject(i);
            out.put(copy(id, new JSONObject(), "id", "value", "displayName").put("isSelected", id.optString("value").equals(selected)));
        }
        return result(0, 0).put("MESSAGES", m).put("callerIdSettings", new JSONObject().put("defaultCallerId", selected).put("callerIds", out));
    }

    private JSONArray move(JSONObject a, Map<String, String> p, boolean save) throws Exception {
        JSONArray vms = a.getJSONArray("voicemails");
        JSONObject quota = data.getJSONObject("voicemailQuota");
        JSONArray m = new JSONArray();
        for (String key : p.keySet()) {
            if (!key.startsWith("voicemailBulkId")) {
                continue;
            }
            int i = indexOf(vms, p.get(key));
            if (i < 0) {
                m.put(message("error", "Voicemail " + p.get(key) + " not found"));
                continue;
            }
            JSONObject vm = vms.getJSONObject(i);
            if (save) {
                if (vm.getInt("folder") != 1 && count(vms, 1) >= quota.getInt("SavedVoicemailMax")) {
                    m.put(message("error", "Your saved folder is full"));
                } else {
                    vm.put("folder", 1).put("statusCode", 1);
                }
            } else if (vm.getInt("folder") == 2) {
                vms.remove(i);
            } else {
                vm.put("folder", 2);
                if (count(vms, 2) > quota.getInt("DeletedVoicemailMax")) {
                    int oldest = -1;
                    for (int j = 0; j < vms.length(); j++) {
                        if (vms.getJSONObject(j).getInt("folder") == 2 && (oldest < 0 || vms.getJSONObject(j).getLong("timeLong") < vms.getJSONObject(oldest).getLong("timeLong"))) {
                            oldest = j;
                        }
                    }
                    vms.remove(oldest);
                }
            }
        }
        signalling.pushMessages(a);
        return m;
    }

    private JSONObject voicemails(JSONObject a, JSONArray m) throws Exception {
        JSONArray vms = a.getJSONArray("voicemails");
        JSONArray out = new JSONArray();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US).withZone(ZoneId.systemDefault());
        for (int i = 0; i < vms.length(); i++) {
            JSONObject vm = vms.getJSONObject(i);
            int folder = vm.getInt("folder");
            String status = folder == 2 ? "Deleted" : folder == 1 ? "Saved" : vm.getInt("statusCode") != 0 ? "Played" : vm.getInt("type") == 1 ? "Urgent" : "New";
            out.put(copy(vm, new JSONObject(), "id", "timeLong", "displayName", "fromWho", "duration", "statusCode", "type", "folder")
                    .put("status", status).put("timeFormatted", f.format(Instant.ofEpochMilli(vm.getLong("timeLong"))))
                    .put("voicemailTranscriptionText", vm.optInt("transcriptionStatus") == 2 ? vm.optString("transcript") : ""));
        }
        JSONObject quota = data.getJSONObject("voicemailQuota");
        return result(0, 0).put("MESSAGES", m).put("voicemailSettings", new JSONObject().put("voicemails", out)
                .put("SavedVoicemailMax", quota.optString("SavedVoicemailMax")).put("UnSavedVoicemailMax", quota.optString("UnSavedVoicemailMax"))
                .put("DeletedVoicemailMax", quota.optString("DeletedVoicemailMax")).put("voicemailTranscriptionAvailable", true));
    }

    /** New and total voicemails outside the deleted folder. */
    int[] messageCounts(JSONObject a) throws Exception {
        JSONArray vms = a.getJSONArray("voicemails");
        int[] c = new int[2];
        for (int i = 0; i < vms.length(); i++) {
            if (vms.getJSONObject(i).getInt("folder") != 2) {
                c[0] += vms.getJSONObject(i).getInt("statusCode") == 0 ? 1 : 0;
                c[1]++;
            }
        }
        return c;
    }

    /** Adds a call to the account's history; type 0 outbound, 1 inbound (missed until answered). */
    JSONObject record(JSONObject a, String phone, String name, int type) throws Exception {
        JSONObject h = new JSONObject().put("phone", phone).put("displayName", name).put("missed", type == 1)
                .put("when", System.currentTimeMillis()).put("duration", 0).put("type", type);
        history.computeIfAbsent(a, k -> new ArrayList<>()).add(h);
        return h;
    }

    JSONObject account(String key, String value) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static int indexOf(JSONArray vms, String id) throws Exception {
        for (int i = 0; i < vms.length(); i++) {
            if (String.valueOf(vms.getJSONObject(i).getLong("id")).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static int count(JSONArray vms, int folder) throws Exception {
        int n = 0;
        for (int i = 0; i < vms.length(); i++) {
            n += vms.getJSONObject(i).getInt("folder") == folder ? 1 : 0;
        }
        return n;
    }

    private static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws Exception {
        for (String k : keys) {
            to.put(k, from.opt(k));
        }
        return to;
    }

    private static JSONObject result(int status, int result) throws Exception {
        return new JSONObject().put("status", status).put("RESULT", result);
    }

    private static JSONArray message(String type, String text) {
        return new JSONArray().put(type).put(text);
    }

    private static JSONArray messages(String type, String text) {
        return new JSONArray().put(message(type, text));
    }

    private static Reply json(int code, JSONObject o) {
        return new Reply(code, "application/json", o.toString().getBytes(UTF_8));
    }
}
