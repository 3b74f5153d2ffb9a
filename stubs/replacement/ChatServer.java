package replacement;

import com.google.gson.Gson;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the chat server's WebSocket, /channel/<room>/ws?token=<session>: each connection
 * joins its room; a chat line (mtype 1) goes to the others in the room with the sender's uid,
 * name, face, user_level and location, a like (mtype 3) goes on as it is.
 */
public class ChatServer extends WebSocketServer {
    private final ApiServer api;
    private final Map<WebSocket, String> rooms = new HashMap<WebSocket, String>();
    private final Map<WebSocket, ApiServer.User> users = new HashMap<WebSocket, ApiServer.User>();
    private final Map<String, java.util.Set<Integer>> muted = new HashMap<String, java.util.Set<Integer>>();
    private final Gson gson = new Gson();

    public ChatServer(ApiServer api, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.api = api;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String[] parts = handshake.getResourceDescriptor().split("\\?token=", 2);
        // Looked up before taking this server's lock: the API server calls in holding its own.
        ApiServer.User user = parts.length > 1 ? api.userByToken(parts[1]) : null;
        synchronized (this) {
            rooms.put(conn, parts[0].replace("/channel/", "").replace("/ws", ""));
            if (user != null) {
                users.put(conn, user);
            }
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        rooms.remove(conn);
        users.remove(conn);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        Map<?, ?> in = gson.fromJson(message, Map.class);
        double mtype = ((Number) in.get("mtype")).doubleValue();
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        ApiServer.User user = users.get(conn);
        if (user != null && muted.containsKey(rooms.get(conn)) && muted.get(rooms.get(conn)).contains(user.uid)) {
            return;
        }
        if (mtype == 1) {
            out.put("mtype", 1);
            out.put("uid", user == null ? -1 : user.uid);
            out.put("name", user == null ? "游客" : user.nickName);
            out.put("msg", in.get("msg"));
            out.put("face", user == null ? "" : user.image);
            out.put("user_level", 1);
            out.put("location", user == null ? "" : user.location);
        } else if (mtype == 3) {
            out.put("mtype", 3);
        } else {
            return;
        }
        toRoom(rooms.get(conn), gson.toJson(out), conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /** Sends the message to everyone in the room but the one left out (may be null). */
    public synchronized void toRoom(String room, String message, WebSocket leftOut) {
        for (Map.Entry<WebSocket, String> seat : rooms.entrySet()) {
            if (seat.getValue().equals(room) && seat.getKey() != leftOut && seat.getKey().isOpen()) {
                seat.getKey().send(message);
            }
        }
    }

    /** The room's host no longer passes on the user's lines. */
    public synchronized void mute(String room, int uid) {
        if (!muted.containsKey(room)) {
            muted.put(room, new java.util.HashSet<Integer>());
        }
        muted.get(room).add(uid);
    }

    /** The logged-in users connected to the room. */
    public synchronized java.util.List<ApiServer.User> users(String room) {
        java.util.List<ApiServer.User> list = new java.util.ArrayList<ApiServer.User>();
        for (Map.Entry<WebSocket, ApiServer.User> seat : users.entrySet()) {
            if (room.equals(rooms.get(seat.getKey())) && !list.contains(seat.getValue())) {
                list.add(seat.getValue());
            }
        }
        return list;
    }

    /** How many are connected to the room. */
    public synchronized int count(String room) {
        int count = 0;
        for (String r : rooms.values()) {
            if (r.equals(room)) {
                count++;
            }
        }
        return count;
    }
}
