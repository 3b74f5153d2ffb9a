/*
 * Runs a loopback HTTP server whose handler collects query and form parameters, then draws a
 * coloured PNG for /images/ paths, returns a stored file for /files/ paths, stores multipart posts
 * as Qiniu-style form uploads, or routes the request to a method that edits in-memory users,
 * rooms, gifts, orders and letters. Routing and storage happen under the server's own lock, so
 * requests change that state one at a time. All routes checked after the public ones need a token
 * from register or login, and each login replaces the user's earlier token. A ChatServer on a free
 * port is started with it; gifts are announced in rooms through it, and the room and audience
 * routes read their viewer counts from it.
 */
package replacement;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import cn.smssdk.SMSSDK;

/**
 * Replacement for the app's API server (the endpoints under DMUrlConfig.ZHUJI), written from the
 * app's calls and the reply fields it reads. State lives in memory. Replies are JSON with a
 * numeric ErrCode: 0 ok, 2 account exists, 3 wrong password, 8 no such account, 14 wrong SMS
 * code, 10 too few diamonds, 24 invalid session. Pictures (gift icons, covers) are made on request
 * under /images/.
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
        public boolean push = true;
        public int rice;
        /** Money taken out so far (yuan); what is left to take is rice / RICE_PER_YUAN less this. */
        public int cashed;
        /** The phone and the bank card that withdrawals go through; "" until bound. */
        public String cashTel = "";
        public String card = "";
        /** Withdrawals, the latest first. */
        final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
        /** The address of the room's cover, once one is uploaded. */
        public String cover;
        /** The uids this user follows, in the order followed. */
        public final LinkedHashSet<Integer> follows = new LinkedHashSet<Integer>();
        /** The uids that follow this user, in the order they came. */
        public final LinkedHashSet<Integer> fans = new LinkedHashSet<Integer>();
        /** The uids whose letters this user refuses. */
        public final LinkedHashSet<Integer> blacks = new LinkedHashSet<Integer>();
        /** This user's copy of each conversation, by the other's uid, the latest last. */
        final LinkedHashMap<Integer, List<Letter>> letters = new LinkedHashMap<Integer, List<Letter>>();

        /** The keys of the app's LoginedUser. */
        Map<String, Object> info() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("Account", account);
            m.put("AnchorExp", 0);
            m.put("AnchorLevel", 1);
            m.put("Coupons", 0);
            m.put("Diamond", diamond);
            m.put("Fans", fans.size());
            m.put("Focus", follows.size());
            m.put("Image", image);
            m.put("Location", location);
            m.put("NickName", nickName);
            m.put("Push", push);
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

    /** A letter as one side of the conversation keeps it. */
    static class Letter {
        boolean isSend;
        String messageBody;
        String time;
        boolean read;
    }

    /** A user's room; its id is the owner's uid. */
    public static class Room {
        public User owner;
        public String name;
        public String location;
        public boolean live;
        long started;
        int riceAtStart;
    }

    static final int RICE_PER_YUAN = 10;
    /** What can be bought: diamonds, price in yuan. */
    static final int[][] PAY_ITEMS = {{60, 6}, {300, 30}, {980, 98}, {2980, 298}};

    static final String[] GIFTS = {"玫瑰", "棒棒糖", "啤酒", "巧克力", "香水", "钻戒", "跑车", "游艇", "飞机", "城堡"};
    static final int[] PRICES = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000};

    private final HttpServer http;
    private final ChatServer chat;
    private final Gson gson = new Gson();
    private final Map<String, User> byAccount = new HashMap<String, User>();
    private final Map<String, User> byToken = new HashMap<String, User>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    /** Every gift sent: sender uid, receiver uid, diamonds, when (ms). */
    private final List<long[]> gifts = new ArrayList<long[]>();
    /** Uploads allowed by /upfile/gen_7niu_token, by their token: the user, the key and uptype. */
    private final Map<String, Object[]> uploads = new HashMap<String, Object[]>();
    /** WeChat orders not yet paid, by prepay id: the user and the item. */
    private final Map<String, Object[]> orders = new HashMap<String, Object[]>();
    /** Files uploaded, by key. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextUid = 10001;
    /** While set, every request fails with HTTP 500, as a server that is down. */
    public volatile boolean down;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        chat = new ChatServer(this, freePort());
        chat.start();
    }

    private static int freePort() throws IOException {
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** The address that DMUrlConfig.CHATUSERURL is set to. */
    public String getChannelUrl() {
        return "ws://127.0.0.1:" + chat.getPort() + "/channel/";
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address that DMUrlConfig.ZHUJI is set to. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        chat.stop();
    }

    public synchronized User userByToken(String token) {
        return token == null ? null : byToken.get(token);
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
        if (down) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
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
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            picture(exchange, path);
            return;
        }
        Object reply;
        synchronized (this) {
            if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                send(exchange, "image/jpeg", files.get(path.substring(7)));
                return;
            }
            // The Qiniu SDK's form upload, which reaches this server as its HTTP proxy.
            reply = type != null && type.startsWith("multipart/form-data")
                    ? upload(form(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9)))
                    : route(path, p);
        }
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        byte[] out = (reply == null ? "" : gson.toJson(reply)).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }

    /** The parts of a multipart form, by name; text parts are UTF-8. */
    private static Map<String, byte[]> form(byte[] body, String boundary) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String text = new String(body, "ISO-8859-1");
        String delimiter = "--" + boundary;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(name, value.getBytes("ISO-8859-1"));
        }
        return parts;
    }

    /**
     * Keeps an uploaded file under the key its token allows; it becomes a cover or an avatar. An
     * unknown token or a file that fails its CRC is refused (null).
     */
    private Object upload(Map<String, byte[]> parts) throws IOException {
        Object[] allowed = parts.containsKey("token") ? uploads.remove(new String(parts.get("token"), "UTF-8")) : null;
        byte[] file = parts.get("file");
        if (allowed == null || file == null || !allowed[1].equals(new String(parts.get("key"), "UTF-8"))) {
            return null;
        }
        if (parts.containsKey("crc32")) {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(file);
            if (crc.getValue() != Long.parseLong(new String(parts.get("crc32"), "UTF-8"))) {
                return null;
            }
        }
        User user = (User) allowed[0];
        files.put((String) allowed[1], file);
        String address = getUrl() + "/files/" + allowed[1];
        if ((Integer) allowed[2] == 2) {
            user.cover = address;
        } else {
            user.image = address;
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("key", allowed[1]);
        // Qiniu's reply hash is its etag, built from SHA-1 digests of the file's blocks; here it
        // is the hex of Arrays.hashCode, so it will not match a hash computed by Qiniu's
        // algorithm.
        m.put("hash", Long.toHexString(java.util.Arrays.hashCode(file)));
        return m;
    }

    /** A plain picture in a colour of its own for each name. */
    private static void picture(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f)));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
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

    private Object route(String path, Map<String, String> p) throws IOException {
        if ("/action/register".equals(path)) {
            return register(p);
        } else if ("/action/login".equals(path)) {
            return login(p);
        } else if ("/action/modify_pwd".equals(path)) {
            return findPwd(p);
        }
        if ("/gift_config".equals(path)) {
            return giftConfig();
        } else if ("/look_info".equals(path)) {
            User u = byUid(Integer.parseInt(p.get("uid")));
            if (u == null) {
                return err(8);
            }
            Map<String, Object> m = err(0);
            m.put("user", u.info());
            return m;
        } else if ("/chat_info".equals(path)) {
            return audience(p.get("rid"));
        } else if ("/pay/weixin_notify".equals(path)) {
            // WeChat's notice that an order is paid: the buyer gets the item's diamonds, once.
            Object[] order = orders.remove(p.get("prepayid"));
            if (order == null) {
                return err(1);
            }
            ((User) order[0]).diamond += PAY_ITEMS[(Integer) order[1]][0];
            return err(0);
        } else if ("/list_room".equals(path)) {
            // Live rooms first, then the newest.
            return roomList(p, new Comparator<Room>() {
                @Override
                public int compare(Room a, Room b) {
                    return a.live != b.live ? (a.live ? -1 : 1) : Long.compare(b.started, a.started);
                }
            });
        } else if ("/recommand_list".equals(path)) {
            // Live rooms first, then the most watched.
            return roomList(p, new Comparator<Room>() {
                @Override
                public int compare(Room a, Room b) {
                    return a.live != b.live ? (a.live ? -1 : 1) : chat.count("" + b.owner.uid) - chat.count("" + a.owner.uid);
                }
            });
        }
        User me = byToken.get(p.get("token"));
        if (me == null) {
            return err(24);
        }
        if ("/user/modify_char".equals(path)) {
            me.nickName = p.get("nickname");
            me.sex = Integer.parseInt(p.get("sex"));
            return err(0);
        } else if ("/user/modify_info_nick".equals(path)) {
            me.nickName = p.get("nick_name");
            return err(0);
        } else if ("/user/modify_info_sex".equals(path)) {
            me.sex = Integer.parseInt(p.get("sex"));
            return err(0);
        } else if ("/user/modify_info_sign".equals(path)) {
            me.signature = p.get("sign");
            return err(0);
        } else if ("/user/modify_info_location".equals(path)) {
            me.location = p.get("location");
            return err(0);
        } else if ("/user/set_push".equals(path)) {
            // "0" takes the notices, "1" doesn't.
            me.push = "0".equals(p.get("push"));
            return err(0);
        } else if ("/user/modify_pwd".equals(path)) {
            if (!me.pwd.equals(p.get("oldpwd"))) {
                return err(3);
            }
            me.pwd = p.get("newpwd");
            return err(0);
        } else if ("/upfile/gen_7niu_token".equals(path)) {
            Map<String, Object> m = err(0);
            m.put("key", me.uid + "/" + UUID.randomUUID() + ".jpeg");
            // An upload token in Qiniu's form, access key:sign:put policy, which the SDK reads.
            String policy = "{\"scope\":\"files:" + m.get("key") + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
            // A real Qiniu upload token's middle part is an HMAC-SHA1 of the encoded put policy,
            // made with the secret key; here it is a random UUID. The token is checked only by
            // looking it up in uploads when the file arrives.
            m.put("token", "replacement:" + UUID.randomUUID() + ":" + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes("UTF-8")));
            uploads.put((String) m.get("token"), new Object[]{me, m.get("key"), Integer.parseInt(p.get("uptype"))});
            return m;
        } else if (path.startsWith("/pay/") || path.startsWith("/card/")) {
            return money(me, path, p);
        } else if ("/focus/search_focus".equals(path)) {
            return err(me.follows.contains(Integer.parseInt(p.get("oid"))) ? 0 : 6);
        } else if ("/chat/gag".equals(path)) {
            chat.mute("" + me.uid, Integer.parseInt(p.get("oid")));
            return err(0);
        } else if ("/room/live_create".equals(path)) {
            Map<String, Object> m = err(0);
            m.put("liveid", "" + me.uid);
            m.put("url", liveUrl(me));
            return m;
        } else if ("/room/create_room".equals(path)) {
            return createRoom(me, p);
        } else if ("/room/close_room".equals(path)) {
            return closeRoom(me);
        } else if ("/gift/send_gift".equals(path)) {
            return sendGift(me, p);
        } else if ("/gift/gain_rank".equals(path)) {
            return rank(p, 1, 0);
        } else if ("/gift/send_rank".equals(path)) {
            return rank(p, 0, System.currentTimeMillis() - 7 * 24 * 3600 * 1000L);
        } else if ("/all_rank".equals(path)) {
            return rank(p, 0, 0);
        } else if ("/focus/focus_other".equals(path) || "/focus/cancel_focus".equals(path)) {
            User other = byUid(Integer.parseInt(p.get("oid")));
            if (other == null) {
                return err(8);
            }
            boolean follow = "/focus/focus_other".equals(path);
            if (follow) {
                me.follows.add(other.uid);
                other.fans.add(me.uid);
            } else {
                me.follows.remove(other.uid);
                other.fans.remove(me.uid);
            }
            return err(0);
        } else if ("/focus/fans_list".equals(path)) {
            List<Integer> newestFirst = new ArrayList<Integer>(me.fans);
            Collections.reverse(newestFirst);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (int uid : page(newestFirst, p)) {
                Map<String, Object> fan = person(byUid(uid));
                fan.put("relation", me.follows.contains(uid) ? "1" : "0");
                list.add(fan);
            }
            Map<String, Object> m = err(0);
            m.put("fans", list);
            return m;
        } else if (path.startsWith("/letter/") || path.startsWith("/black/")) {
            return letters(me, path, p);
        } else if ("/focus/focus_list".equals(path)) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (int uid : page(new ArrayList<Integer>(me.follows), p)) {
                list.add(followed(byUid(uid)));
            }
            Map<String, Object> m = err(0);
            m.put("focus", list);
            return m;
        }
        return null;
    }

    /**
     * The users by the diamonds of the gifts they received (who 1) or sent (who 0) since the time
     * given, the most first.
     */
    private Object rank(Map<String, String> p, int who, long since) {
        final Map<Integer, Long> totals = new HashMap<Integer, Long>();
        for (long[] gift : gifts) {
            if (gift[3] >= since) {
                int uid = (int) gift[who];
                totals.put(uid, (totals.containsKey(uid) ? totals.get(uid) : 0) + gift[2]);
            }
        }
        List<Integer> order = new ArrayList<Integer>(totals.keySet());
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Long.compare(totals.get(b), totals.get(a));
            }
        });
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int uid : page(order, p)) {
            User u = byUid(uid);
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("nick_name", u.nickName);
            item.put("image", u.image);
            item.put("count", "" + totals.get(uid));
            item.put("sex", "" + u.sex);
            list.add(item);
        }
        Map<String, Object> m = err(0);
        m.put("rank", list);
        return m;
    }

    /** A user as the lists of people read one. */
    private static Map<String, Object> person(User u) {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("uid", "" + u.uid);
        item.put("nick_name", u.nickName);
        item.put("image", u.image);
        item.put("signature", u.signature);
        item.put("user_level", "1");
        return item;
    }

    /** Letters and the black list. */
    private Object letters(User me, String path, Map<String, String> p) {
        String oid = p.containsKey("oid") ? p.get("oid") : p.get("blackid");
        User other = oid == null ? null : byUid(Integer.parseInt(oid));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> m = err(0);
        if ("/letter/letter_list".equals(path)) {
            List<Integer> latestFirst = new ArrayList<Integer>(me.letters.keySet());
            Collections.reverse(latestFirst);
            for (int uid : page(latestFirst, p)) {
                List<Letter> conversation = me.letters.get(uid);
                Letter last = conversation.get(conversation.size() - 1);
                int unread = 0;
                for (Letter letter : conversation) {
                    unread += letter.read ? 0 : 1;
                }
                Map<String, Object> item = person(byUid(uid));
                item.put("message_body", last.messageBody);
                item.put("record_time", last.time);
                item.put("unread", "" + unread);
                list.add(item);
            }
            m.put("letter", list);
            return m;
        } else if ("/black/black_list".equals(path)) {
            for (int uid : page(new ArrayList<Integer>(me.blacks), p)) {
                list.add(person(byUid(uid)));
            }
            m.put("black", list);
            return m;
        } else if (other == null) {
            return err(8);
        } else if ("/letter/letter_show".equals(path)) {
            List<Letter> conversation = me.letters.containsKey(other.uid) ? me.letters.get(other.uid) : new ArrayList<Letter>();
            for (Letter letter : conversation) {
                letter.read = true;
            }
            m.put("letter", conversation);
        } else if ("/letter/write_letter".equals(path)) {
            if (other.blacks.contains(me.uid)) {
                return err(1);
            }
            keep(me, other.uid, p.get("msg"), true);
            keep(other, me.uid, p.get("msg"), false);
        } else if ("/letter/del_session".equals(path)) {
            me.letters.remove(other.uid);
        } else if ("/black/add_black".equals(path)) {
            me.blacks.add(other.uid);
        } else if ("/black/del_black".equals(path)) {
            me.blacks.remove(other.uid);
        } else {
            return null;
        }
        return m;
    }

    private static void keep(User owner, int other, String body, boolean isSend) {
        Letter letter = new Letter();
        letter.isSend = isSend;
        letter.messageBody = body;
        letter.time = new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date());
        letter.read = isSend;
        List<Letter> conversation = owner.letters.remove(other);
        if (conversation == null) {
            conversation = new ArrayList<Letter>();
        }
        conversation.add(letter);
        // Put back last, so the conversation counts as the latest.
        owner.letters.put(other, conversation);
    }

    /** Ten a page; index counts pages from 0. */
    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int index = p.containsKey("index") ? Integer.parseInt(p.get("index")) : 0;
        return all.subList(Math.min(all.size(), index * 10), Math.min(all.size(), index * 10 + 10));
    }

    public synchronized User byUid(int uid) {
        for (User u : byAccount.values()) {
            if (u.uid == uid) {
                return u;
            }
        }
        return null;
    }

    private Object roomList(Map<String, String> p, Comparator<Room> order) {
        List<Room> all = new ArrayList<Room>(rooms.values());
        Collections.sort(all, order);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Room room : page(all, p)) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("live_url", liveUrl(room.owner));
            item.put("cover", room.owner.cover != null ? room.owner.cover : getUrl() + "/images/cover" + room.owner.uid + ".png");
            item.put("room_name", room.name);
            item.put("nick_name", room.owner.nickName);
            item.put("location", room.location);
            item.put("viewer", "" + chat.count("" + room.owner.uid));
            item.put("statue", room.live ? "1" : "0");
            item.put("sex", "" + room.owner.sex);
            item.put("owner_id", "" + room.owner.uid);
            item.put("room_id", "" + room.owner.uid);
            list.add(item);
        }
        Map<String, Object> m = err(0);
        m.put("RoomList", list);
        return m;
    }

    /** A followed user as the followed lists read it; statue "1" while the user is live. */
    private Map<String, Object> followed(User u) {
        Room room = rooms.get(u.uid);
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("uid", "" + u.uid);
        item.put("nick_name", u.nickName);
        item.put("image", u.image);
        item.put("statue", room != null && room.live ? "1" : "0");
        item.put("location", u.location);
        item.put("sex", "" + u.sex);
        item.put("user_level", "1");
        item.put("signature", u.signature);
        item.put("room_id", room == null ? "" : "" + u.uid);
        item.put("live", liveUrl(u));
        return item;
    }

    static String liveUrl(User owner) {
        return "rtmp://127.0.0.1/live/" + owner.uid;
    }

    /** Recharge, income and withdrawals. */
    private Object money(User me, String path, Map<String, String> p) {
        Map<String, Object> m = err(0);
        if ("/pay/pay_config_android".equals(path)) {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < PAY_ITEMS.length; i++) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("Describe", PAY_ITEMS[i][0] + "钻石");
                item.put("Diamond", PAY_ITEMS[i][0]);
                item.put("ItemId", "" + i);
                item.put("Money", PAY_ITEMS[i][1]);
                items.add(item);
            }
            m.put("diamond", me.diamond);
            m.put("item", items);
        } else if ("/pay/weixin_prepay".equals(path)) {
            int item = Integer.parseInt(p.get("itemid"));
            if (item < 0 || item >= PAY_ITEMS.length) {
                return err(1);
            }
            Map<String, Object> weixin = new LinkedHashMap<String, Object>();
            weixin.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
            weixin.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            weixin.put("timestamp", "" + System.currentTimeMillis() / 1000);
            // WeChat Pay signs these fields as an MD5 or HMAC-SHA256 over the sorted parameters
            // and the merchant key; here the sign is the hex hashCode of the map's text, which
            // WeChat's own verification would reject.
            weixin.put("sign", Integer.toHexString(weixin.toString().hashCode()));
            orders.put((String) weixin.get("prepayid"), new Object[]{me, item});
            m.put("weixin", weixin);
        } else if ("/card/show_cash".equals(path)) {
            m.put("money", "" + (me.rice / RICE_PER_YUAN - me.cashed));
            m.put("rice", "" + me.rice);
        } else if ("/card/check_tel".equals(path)) {
            m.put("tel", me.cashTel);
            m.put("card", me.card);
        } else if ("/card/cash_tel".equals(path)) {
            if (!codeOk(p.get("cash_tel"), p.get("code"))) {
                return err(14);
            }
            me.cashTel = p.get("cash_tel");
        } else if ("/card/reset_tel".equals(path)) {
            if (!codeOk(me.cashTel, p.get("code"))) {
                return err(14);
            }
            me.cashTel = "";
        } else if ("/card/add_card".equals(path)) {
            me.card = p.get("bank") + " " + p.get("card_no") + " " + p.get("real_name");
        } else if ("/card/cash_bank".equals(path)) {
            int amount = Integer.parseInt(p.get("money"));
            if (!codeOk(me.cashTel, p.get("code"))) {
                return err(14);
            }
            if (amount <= 0 || amount > me.rice / RICE_PER_YUAN - me.cashed || me.card.isEmpty()) {
                return err(1);
            }
            me.cashed += amount;
            Map<String, Object> record = new LinkedHashMap<String, Object>();
            record.put("CreateTime", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()));
            record.put("Money", "" + amount);
            record.put("Rice", "" + amount * RICE_PER_YUAN);
            // 审核中: the withdrawal waits to be checked.
            record.put("Statue", "1");
            me.records.add(0, record);
        } else if ("/card/cash_record".equals(path)) {
            m.put("record", page(me.records, p));
        } else {
            return null;
        }
        return m;
    }

    /** Who is in the room besides its host: count, the host's rice and the audience. */
    private Map<String, Object> audience(String room) {
        User owner = byUid(Integer.parseInt(room));
        List<User> users;
        int count;
        // Both read at one moment: a host who leaves in between would otherwise count as gone
        // from one and present in the other.
        synchronized (chat) {
            users = chat.users(room);
            count = chat.count(room) - (users.remove(owner) ? 1 : 0);
        }
        List<Map<String, Object>> info = new ArrayList<Map<String, Object>>();
        for (User u : users) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("AnchorLevel", 1);
            item.put("Image", u.image);
            item.put("Location", u.location);
            item.put("NickName", u.nickName);
            item.put("Sex", u.sex);
            item.put("Signature", u.signature);
            item.put("Uid", u.uid);
            item.put("UserLevel", 1);
            info.add(item);
        }
        Map<String, Object> m = err(0);
        m.put("count", count);
        m.put("rice", owner == null ? 0 : owner.rice);
        m.put("info", info);
        return m;
    }

    private Object createRoom(User me, Map<String, String> p) {
        Room room = rooms.get(me.uid);
        if (room == null) {
            room = new Room();
            room.owner = me;
            rooms.put(me.uid, room);
        }
        room.name = p.get("room_name");
        room.location = p.get("location");
        room.live = true;
        room.started = System.nanoTime();
        room.riceAtStart = me.rice;
        Map<String, Object> m = err(0);
        m.put("roomid", "" + me.uid);
        return m;
    }

    private Object closeRoom(User me) {
        Room room = rooms.get(me.uid);
        if (room == null || !room.live) {
            return err(1);
        }
        room.live = false;
        Map<String, Object> m = err(0);
        m.put("time", (int) ((System.nanoTime() - room.started) / 1000000000L));
        m.put("count", audience("" + me.uid).get("count"));
        m.put("rice", me.rice - room.riceAtStart);
        return m;
    }

    private Object giftConfig() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < GIFTS.length; i++) {
            Map<String, Object> gift = new LinkedHashMap<String, Object>();
            gift.put("id", i + 1);
            gift.put("name", GIFTS[i]);
            // The two dearest are shown across the top of the host's screen.
            gift.put("type", i < GIFTS.length - 2 ? 0 : 1);
            gift.put("icon", "/images/gift" + (i + 1) + ".png");
            gift.put("pic", getUrl() + "/images/gift" + (i + 1) + ".png");
            gift.put("price", PRICES[i]);
            list.add(gift);
        }
        Map<String, Object> m = err(0);
        m.put("gift", list);
        return m;
    }

    private Object sendGift(User me, Map<String, String> p) {
        int id = Integer.parseInt(p.get("giftid"));
        int num = Integer.parseInt(p.get("num"));
        User to = byUid(Integer.parseInt(p.get("revid")));
        if (to == null || id < 1 || id > GIFTS.length || num < 1) {
            return err(1);
        }
        int cost = PRICES[id - 1] * num;
        if (me.diamond < cost) {
            return err(10);
        }
        me.diamond -= cost;
        to.rice += cost;
        gifts.add(new long[]{me.uid, to.uid, cost, System.currentTimeMillis()});
        Map<String, Object> line = new LinkedHashMap<String, Object>();
        line.put("mtype", 2);
        line.put("gift_id", id);
        line.put("gift_num", num);
        line.put("rev_id", to.uid);
        line.put("rev_name", to.nickName);
        line.put("send_Image", me.image);
        line.put("send_id", me.uid);
        line.put("send_name", me.nickName);
        chat.toRoom("" + to.uid, gson.toJson(line), null);
        Map<String, Object> m = err(0);
        m.put("diamond", me.diamond);
        return m;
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
