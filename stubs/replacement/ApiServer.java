package replacement;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import cn.smssdk.SMSSDK;

/**
 * Replacement for the app's API server (the endpoints under DMUrlConfig.ZHUJI), written from the
 * app's calls and the reply fields it reads. State lives in memory. Replies are JSON with a
 * numeric ErrCode: 0 ok, 2 account exists, 3 wrong password, 8 no such account, 14 wrong SMS
 * code, 24 invalid session.
 */
public class ApiServer {
    /** One account. */
    public static class User {
        public int uid;
        public String account;
        public String pwd;
        public String token;
        public String nickName;
        public int sex;
        public String image = "";
        public String signature = "";
        public String location = "";
        public String tel = "";
        public int diamond;

        /** The keys of the app's LoginedUser. */
        Map<String, Object> info() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("Account", account);
            m.put("AnchorExp", 0);
            m.put("AnchorLevel", 1);
            m.put("Coupons", 0);
            m.put("Diamond", diamond);
            m.put("Fans", 0);
            m.put("Focus", 0);
            m.put("Image", image);
            m.put("Location", location);
            m.put("NickName", nickName);
            m.put("Push", true);
            m.put("Sex", sex);
            m.put("Signature", signature);
            m.put("Tel", tel);
            m.put("Token", token);
            m.put("Uid", uid);
            m.put("UserExp", 0);
            m.put("UserLevel", 1);
            return m;
        }
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Map<String, User> byAccount = new HashMap<String, User>();
    private final Map<String, User> byToken = new HashMap<String, User>();
    private int nextUid = 10001;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address that DMUrlConfig.ZHUJI is set to. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized User user(String account) {
        return byAccount.get(account);
    }

    /** Makes an account with a fresh session, as a registration does. */
    public synchronized User addUser(String account, String pwd) {
        User u = new User();
        u.uid = nextUid++;
        u.account = account;
        u.tel = account;
        u.pwd = pwd;
        u.nickName = account;
        u.token = UUID.randomUUID().toString();
        byAccount.put(account, u);
        byToken.put(u.token, u);
        return u;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(params(body.toString("UTF-8")));
        }
        Object reply;
        synchronized (this) {
            reply = route(exchange.getRequestURI().getPath(), p);
        }
        byte[] out = (reply == null ? "" : gson.toJson(reply)).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return p;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static Map<String, Object> err(int code) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("ErrCode", code);
        return m;
    }

    private static boolean codeOk(String phone, String code) {
        String sent = SMSSDK.codeSentTo(phone);
        return sent != null && sent.equals(code);
    }

    private Object route(String path, Map<String, String> p) {
        if ("/action/register".equals(path)) {
            return register(p);
        } else if ("/action/login".equals(path)) {
            return login(p);
        } else if ("/action/modify_pwd".equals(path)) {
            return findPwd(p);
        }
        User me = byToken.get(p.get("token"));
        if ("/user/modify_char".equals(path)) {
            if (me == null) {
                return err(24);
            }
            me.nickName = p.get("nickname");
            me.sex = Integer.parseInt(p.get("sex"));
            return err(0);
        }
        return null;
    }

    private Object register(Map<String, String> p) {
        String account = p.get("account");
        if (byAccount.containsKey(account)) {
            return err(2);
        }
        if (!codeOk(account, p.get("code"))) {
            return err(14);
        }
        User u = addUser(account, p.get("pwd"));
        Map<String, Object> m = err(0);
        m.put("nickname", u.nickName);
        m.put("token", u.token);
        m.put("user", u.info());
        return m;
    }

    private Object login(Map<String, String> p) {
        User u = byAccount.get(p.get("account"));
        if (u == null) {
            return err(8);
        }
        if (!u.pwd.equals(p.get("pwd"))) {
            return err(3);
        }
        byToken.remove(u.token);
        u.token = UUID.randomUUID().toString();
        byToken.put(u.token, u);
        Map<String, Object> m = err(0);
        m.put("user", u.info());
        return m;
    }

    private Object findPwd(Map<String, String> p) {
        User u = byAccount.get(p.get("account"));
        if (u == null) {
            return err(8);
        }
        if (!codeOk(u.account, p.get("code"))) {
            return err(14);
        }
        u.pwd = p.get("pwd");
        return err(0);
    }
}
