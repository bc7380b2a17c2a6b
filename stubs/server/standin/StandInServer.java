// Stand-in for the two servers the app calls at fixed https addresses, which can't be had here: the
// child support API with its SSO kickoff (www.csaonline.gov.au) and the myGov sign-in service
// (auth.my.gov.au), which signs its one configured user in without a password page, or answers with
// the error its account state gives, and the payment gateway the add-card form posts to. It listens
// with TLS on 127.0.0.1:443; -Djdk.net.hosts.file=stubs/hosts points both host names at it.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final String API = "https://www.csaonline.gov.au";
    public static final String MYGOV_AUTHORIZE = "https://auth.my.gov.au/mga/sps/oauth/oauth20/authorize";
    public static final String PAYMENTS = "https://payments.humanservices.gov.au";

    /** What the SSO step answers a signed-in user: the session token, or the address it redirects to. */
    public enum Account {
        LINKED(null),
        NOT_LINKED("au.gov.csaonline:/oidcclient/error_not_linked"),
        ORPHAN("au.gov.csaonline:/oidcclient/error_orphan"),
        UNAUTHORISED("au.gov.csaonline:/oidcclient/error_unauth"),
        CLOSES_SIGN_IN("https://auth.my.gov.au/mga/sps/authsvc?_eventId=close");

        final String redirect;

        Account(String redirect) {
            this.redirect = redirect;
        }
    }

    private static StandInServer instance;

    /** The app versions it compares the update check's version with. */
    public volatile int latestVersion = 2000200;
    public volatile int minimumVersion = 2000200;
    /** The notices the entry screen shows. */
    public final List<String> notices = new CopyOnWriteArrayList<>();
    /** The one user myGov signs in, and how long the session and refresh tokens it issues last. */
    public volatile String firstName = "Alex";
    public volatile int tokenMinutes = 15;
    public volatile int refreshTokenDays = 90;
    public volatile Account account = Account.LINKED;
    /** Documents by name: those uploaded, and those a caller may download. */
    public final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    /** The headers of the last request to each path. */
    public final Map<String, Headers> lastHeaders = new ConcurrentHashMap<>();

    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> refreshTokenExpiry = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> cardSessions = new ConcurrentHashMap<>();
    private final Map<String, String> submittedCards = new ConcurrentHashMap<>();
    private final byte[] signingKey = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private int cards;

    /** Starts the server once for this class loader and answers it. */
    public static synchronized StandInServer get() throws Exception {
        if (instance == null) {
            StandInServer server = new StandInServer();
            server.start();
            instance = server;
        }
        return instance;
    }

    /** Forgets the settings and state that callers change. */
    public void reset() {
        latestVersion = 2000200;
        minimumVersion = 2000200;
        firstName = "Alex";
        tokenMinutes = 15;
        refreshTokenDays = 90;
        account = Account.LINKED;
        notices.clear();
        documents.clear();
        lastHeaders.clear();
    }

    public boolean isRefreshTokenValid(String refreshToken) {
        return refreshTokens.containsKey(refreshToken);
    }

    private void start() throws Exception {
        random.nextBytes(signingKey);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException e) {
            // Another class loader of this JVM serves the port already.
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            lastHeaders.put(path, exchange.getRequestHeaders());
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/csp_api/unauth/appdata/android/")) {
                int version = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                json(exchange, 200, new JSONObject().put("updateAvailable", version < latestVersion)
                        .put("updateRequired", version < minimumVersion));
            } else if (path.equals("/csp_api/unauth/notifications/")) {
                JSONArray list = new JSONArray();
                for (String notice : notices) {
                    list.put(new JSONObject().put("message", notice));
                }
                json(exchange, 200, new JSONObject().put("notifications", list));
            } else if (path.equals("/mga/sps/oauth/oauth20/authorize")) {
                authorize(exchange, query);
            } else if (path.equals("/mga/sps/oauth/oauth20/token")) {
                token(exchange, parse(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/sso/sps/oidc/rp/childsupport/kickoff/mygov-mobile")) {
                redirect(exchange, MYGOV_AUTHORIZE + "?response_type=id_token&client_id=childsupport&redirect_uri="
                        + URLEncoder.encode(API + "/csp", "UTF-8"));
            } else if (path.equals("/soap")) {
                String action = exchange.getRequestHeaders().getFirst("SOAPAction");
                send(exchange, 200, "text/xml", ("<Response action=\"" + action + "\" bytes=\"" + body.length + "\">"
                        + new String(body, StandardCharsets.UTF_8) + "</Response>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/csp_api/echo")) {
                JSONObject headers = new JSONObject();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
                }
                json(exchange, 200, new JSONObject().put("method", exchange.getRequestMethod())
                        .put("query", new JSONObject(query)).put("headers", headers)
                        .put("body", new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/payment/gateway") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
                String sessionId = String.valueOf(form.get("sessionId"));
                String cardNumber = form.get("cardNumber");
                if (!cardSessions.containsKey(sessionId) || cardNumber == null || cardNumber.isEmpty()) {
                    send(exchange, 400, "text/plain", "Enter a card number".getBytes(StandardCharsets.UTF_8));
                } else {
                    submittedCards.put(sessionId, cardNumber);
                    redirect(exchange, PAYMENTS + "/initComplete?sessionId=" + URLEncoder.encode(sessionId, "UTF-8"));
                }
            } else if (signedInUser(exchange) == null) {
                send(exchange, 401, "text/plain", "Sign in first".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/csp_api/payment/addCard")) {
                String sessionId = UUID.randomUUID().toString();
                String sst = UUID.randomUUID().toString();
                cardSessions.put(sessionId, sst);
                String form = "<html><body><form method=\"post\" action=\"" + API + "/payment/gateway\">"
                        + "<input name=\"sessionId\" type=\"hidden\" value=\"" + sessionId + "\">"
                        + "Card number <input name=\"cardNumber\"> Expiry <input name=\"expiry\">"
                        + "<input type=\"submit\" value=\"Add card\"></form></body></html>";
                json(exchange, 200, new JSONObject().put("form", form).put("sessionId", sessionId).put("SST", sst));
            } else if (path.equals("/csp_api/payment/newCardId") && "PUT".equals(exchange.getRequestMethod())) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String sessionId = request.optString("sessionId");
                if (submittedCards.containsKey(sessionId) && request.optString("SST").equals(cardSessions.get(sessionId))) {
                    cardSessions.remove(sessionId);
                    submittedCards.remove(sessionId);
                    json(exchange, 200, new JSONObject().put("cardId", "card-" + nextCard()));
                } else {
                    json(exchange, 400, new JSONObject().put("error", "Unknown card session"));
                }
            } else if (path.equals("/csp_api/document/upload") && "POST".equals(exchange.getRequestMethod())) {
                upload(exchange, body);
            } else if (path.startsWith("/csp_api/document/") && documents.containsKey(path.substring(18))) {
                send(exchange, 200, "application/octet-stream", documents.get(path.substring(18)));
            } else {
                send(exchange, 404, "text/plain", ("No page " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws Exception {
        String bearer = bearer(exchange);
        String redirectUri = query.get("redirect_uri");
        if (bearer != null && accessTokens.containsKey(bearer)) {
            redirect(exchange, account == Account.LINKED ? API + "/csp#token=" + jwt(accessTokens.get(bearer)) : account.redirect);
        } else if ("code".equals(query.get("response_type")) && query.get("code_challenge") != null
                && redirectUri != null) {
            String code = newToken();
            codes.put(code, new String[]{query.get("code_challenge"), redirectUri});
            // Redirects to whatever redirect_uri the request names, and client_id is never read;
            // an OAuth 2.0 authorization server only redirects to a URI registered for that
            // client.
            redirect(exchange, redirectUri + "?state=" + URLEncoder.encode(query.get("state"), "UTF-8")
                    + "&code=" + code);
        } else if (redirectUri != null) {
            redirect(exchange, redirectUri + "?error_code=invalid_request");
        } else {
            json(exchange, 400, new JSONObject().put("error", "invalid_request"));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String refreshToken = form.get("refresh_token");
        if ("deregister".equals(form.get("action"))) {
            json(exchange, 200, new JSONObject().put("revoked", refreshTokens.remove(refreshToken) != null));
        } else if ("authorization_code".equals(form.get("grant_type"))) {
            String[] issued = codes.remove(String.valueOf(form.get("code")));
            String verifier = form.get("code_verifier");
            // The code is tied only to its redirect_uri and PKCE challenge, and any client_id sent
            // with it is ignored; an OAuth 2.0 token endpoint also checks that the code was issued
            // to that client.
            if (issued == null || verifier == null || !issued[1].equals(form.get("redirect_uri"))
                    || !issued[0].equals(challenge(verifier))) {
                json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            } else {
                issueTokens(exchange, firstName);
            }
        } else if ("refresh_token".equals(form.get("grant_type")) && refreshToken != null
                && refreshTokens.containsKey(refreshToken)) {
            if (refreshTokenExpiry.get(refreshToken) < System.currentTimeMillis()) {
                json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            } else {
                issueTokens(exchange, refreshTokens.remove(refreshToken));
            }
        } else {
            json(exchange, 400, new JSONObject().put("error", "invalid_token"));
        }
    }

    private void issueTokens(HttpExchange exchange, String user) throws Exception {
        String refreshToken = newToken();
        String accessToken = newToken();
        refreshTokens.put(refreshToken, user);
        refreshTokenExpiry.put(refreshToken, System.currentTimeMillis() + refreshTokenDays * 86400000L);
        accessTokens.put(accessToken, user);
        json(exchange, 200, new JSONObject().put("refresh_token", refreshToken).put("access_token", accessToken)
                .put("token_type", "Bearer").put("scope", "register"));
    }

    private void upload(HttpExchange exchange, byte[] body) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.contains("name=\"file\"")) {
                continue;
            }
            String head = part.substring(0, end);
            String name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            String type = head.replaceAll("(?si).*Content-Type: *([^\r\n]*).*", "$1");
            byte[] content = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            documents.put(name, content);
            json(exchange, 200, new JSONObject().put("fileName", name).put("mimeType", type).put("size", content.length));
            return;
        }
        json(exchange, 400, new JSONObject().put("error", "no file part"));
    }

    private synchronized int nextCard() {
        return ++cards;
    }

    /** The user of a valid, unexpired session token sent as Bearer, else null. */
    private String signedInUser(HttpExchange exchange) {
        String token = bearer(exchange);
        if (token == null || token.split("\\.").length != 3) {
            return null;
        }
        String[] parts = token.split("\\.");
        try {
            if (!sign(parts[0] + "." + parts[1]).equals(parts[2])) {
                return null;
            }
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.getLong("exp") * 1000 > System.currentTimeMillis() ? claims.getString("firstname") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String jwt(String user) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String header = base64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
        String claims = base64(new JSONObject().put("sub", user).put("firstname", user).put("iat", now)
                .put("exp", now + tokenMinutes * 60L).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + claims + "." + sign(header + "." + claims);
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return base64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Always uses SHA-256 (S256), since code_challenge_method is never read; PKCE treats a request
     * without that parameter as plain, where the challenge equals the verifier.
     */
    private static String challenge(String verifier) throws Exception {
        return base64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int size;
        while ((size = in.read(buffer)) != -1) {
            out.write(buffer, 0, size);
        }
        return out.toByteArray();
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // No connection is kept for a later request, which could find it closed by the idle timer.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
