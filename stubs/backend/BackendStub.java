package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had here: the API hosts api.service.example,
 * api.shop-backend.example, api.tryon-shop.example, api.payments.example and
 * api.paywall-backend.example, all with the same paths. An HTTPS server on 127.0.0.1:443 (the
 * hosts file stubs/hosts and the trust store that the build makes point the names here) that keeps
 * accounts, verification codes, goods (stubs/payPopList.json) and orders in memory. Codes that the
 * real backend sends by SMS are printed to its log instead. No payment ever completes through it.
 */
public final class BackendStub {

    /** telnumType that a new account gets; -Dstub.telnumType sets it for a whole run. */
    public static volatile int newAccountTelnumType = Integer.getInteger("stub.telnumType", 1);

    private static final String API = "/app-api/";
    private static final String WECHAT_KEY = "stub-wechat-merchant-key";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    private static PrivateKey signingKey;
    private static final AtomicInteger nextId = new AtomicInteger(1000);
    private static final Map<String, Account> accountsByUdid = new ConcurrentHashMap<>();
    private static final Map<String, Account> accountsByToken = new ConcurrentHashMap<>();
    private static final Map<String, String> codesByTel = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static volatile JSONObject lastOrder;

    private static final class Account {
        int id;
        int telnumType;
        String tel = "";
    }

    private BackendStub() {
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        signingKey = (PrivateKey) keyStore.getKey("stub", password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(API, BackendStub::handle);
        https.start();
        server = https;
        log("listening on https://127.0.0.1:443");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The code last issued for a tel, as the user would read it from the SMS. */
    public static String codeFor(String tel) {
        return codesByTel.get(tel);
    }

    /** The order last stored: goodsId, userId, type, payType and status. */
    public static JSONObject lastOrder() {
        return lastOrder;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(API.length());
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new JSONObject();
            Account account = accountsByToken.get(bearer(exchange));
            switch (path) {
                case "member/szkjApp/user/login":
                    reply = login(body);
                    break;
                case "member/szkjApp/user/userInfo":
                    reply = account == null ? error(401, "账号未登录") : ok(userInfo(account));
                    break;
                case "member/szkjApp/user/userTel":
                    reply = userTel(account, body);
                    break;
                case "product/shopApp/category/payPopList":
                    reply = account == null ? error(401, "账号未登录") : ok(goodsData());
                    break;
                case "order/app/createOrder":
                    reply = createOrder(account, body);
                    break;
                default:
                    send(exchange, 404, error(404, "Not Found"));
                    return;
            }
        } catch (Exception e) {
            log("error: " + e);
            reply = error(500, "服务器错误: " + e.getMessage());
        }
        send(exchange, 200, reply);
    }

    private static JSONObject login(JSONObject body) throws Exception {
        String udid = body.optString("udid", "");
        if (udid.isEmpty()) {
            return error(400, "udid不能为空");
        }
        Account account = accountsByUdid.computeIfAbsent(udid, key -> {
            Account created = new Account();
            created.id = nextId.incrementAndGet();
            created.telnumType = newAccountTelnumType;
            return created;
        });
        accountsByToken.values().remove(account);
        String token = UUID.randomUUID().toString().replace("-", "");
        accountsByToken.put(token, account);
        JSONObject data = new JSONObject();
        data.put("userId", account.id);
        data.put("accessToken", token);
        data.put("telnumType", account.telnumType);
        data.put("phoneBinded", account.tel.isEmpty() ? 0 : 1);
        log("login udid=" + udid + " userId=" + account.id);
        return ok(data);
    }

    private static JSONObject userInfo(Account account) throws Exception {
        JSONObject data = new JSONObject();
        data.put("id", account.id);
        data.put("tel", account.tel);
        data.put("nickname", "用户" + account.id);
        data.put("avatar", "");
        return data;
    }

    private static JSONObject userTel(Account account, JSONObject body) throws Exception {
        String tel = body.optString("tel", "");
        if (tel.isEmpty()) {
            return error(400, "手机号不能为空");
        }
        if (body.optInt("type") == 1) {
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            codesByTel.put(tel, code);
            log("SMS to " + tel + ": verification code " + code);
            return ok(JSONObject.NULL);
        }
        if (account == null) {
            return error(401, "账号未登录");
        }
        if (!body.optString("code", "").equals(codesByTel.get(tel))) {
            return error(400, "Invalid verification code");
        }
        codesByTel.remove(tel);
        account.tel = tel;
        return ok(true);
    }

    private static JSONObject goodsData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))),
                StandardCharsets.UTF_8));
    }

    private static JSONObject findGoods(int goodsId) throws Exception {
        JSONArray types = goodsData().getJSONArray("list");
        for (int i = 0; i < types.length(); i++) {
            for (String key : new String[]{"list", "pointsList"}) {
                JSONArray goods = types.getJSONObject(i).optJSONArray(key);
                for (int j = 0; goods != null && j < goods.length(); j++) {
                    if (goods.getJSONObject(j).getInt("id") == goodsId) {
                        return goods.getJSONObject(j);
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject createOrder(Account account, JSONObject body) throws Exception {
        if (account == null) {
            return error(401, "账号未登录");
        }
        JSONObject goods = findGoods(body.optInt("goodsId"));
        if (goods == null) {
            return error(400, "商品不存在");
        }
        String orderId = "SO" + System.currentTimeMillis() + nextId.incrementAndGet();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        TreeMap<String, String> params = new TreeMap<>();
        int payType = body.optInt("payType", -1);
        if (payType == 0) {
            params.put("appid", "wx" + randomHex(8));
            params.put("partnerid", "1900000109");
            params.put("prepayid", "wx" + timestamp + randomHex(8));
            params.put("noncestr", randomHex(16));
            params.put("timestamp", timestamp);
            params.put("package", "Sign=WXPay");
            params.put("sign", md5(joined(params) + "&key=" + WECHAT_KEY).toUpperCase());
        } else if (payType == 1) {
            JSONObject biz = new JSONObject();
            biz.put("out_trade_no", orderId);
            biz.put("total_amount", goods.get("price"));
            biz.put("subject", goods.optString("name"));
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            params.put("app_id", "2021" + String.format("%012d", Math.abs(RANDOM.nextLong() % 1_000_000_000_000L)));
            params.put("biz_content", biz.toString());
            params.put("charset", "utf-8");
            params.put("method", "alipay.trade.app.pay");
            params.put("sign_type", "RSA2");
            params.put("timestamp", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            params.put("version", "1.0");
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(signingKey);
            rsa.update(joined(params).getBytes(StandardCharsets.UTF_8));
            params.put("sign", Base64.getEncoder().encodeToString(rsa.sign()));
        } else {
            return error(400, "不支持的支付方式");
        }
        JSONObject order = new JSONObject(params);
        order.put("orderId", orderId);
        lastOrder = new JSONObject().put("orderId", orderId).put("goodsId", goods.getInt("id"))
                .put("userId", account.id).put("type", body.optInt("type")).put("payType", payType)
                .put("status", "UNPAID");
        orders.put(orderId, lastOrder);
        log("order " + orderId + " goods=" + goods.getInt("id") + " payType=" + payType);
        return ok(order.toString());
    }

    private static String joined(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(v));
        return sb.toString();
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 0).put("data", data).put("msg", "");
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("[backend stub] " + line);
    }
}
