/*
 * Small working replacement of the app's own server (its real one is not here), for tests and the
 * start class: the calls of RestClient, the S3 PUT of Utils.uploadFile and reverse geocoding, kept
 * in memory and computed from what it was sent. Every answer is {"result": ...} or
 * {"error": {"type": ...}}; the caller's token rides in the x-access-token header.
 */
package com.dorroria.couplecare.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

    /** One user: account, profile, pairing, and what their device sent or is to do. */
    public static class Account {
        public String id, pw, email, token, nickname, gender, country, number, pushToken, os;
        public boolean isModeShareAll;
        public int heart, mode, volume;
        public Account partner;
        public final List<JSONArray> locations = new ArrayList<>();
        public final List<JSONArray> batteries = new ArrayList<>();
        public final List<JSONObject> alarms = new ArrayList<>();
        public final List<JSONObject> commands = new ArrayList<>();
        public final List<JSONObject> posts = new ArrayList<>();
        public final List<String> pushes = new ArrayList<>();
    }

    private static class Invitation {
        String id, country, number;
        Account from;
    }

    /** Places for reverse geocoding: latitude, longitude, address. */
    private static final Object[][] PLACES = {
            {37.5665, 126.9780, "Seoul City Hall, Jung-gu, Seoul"},
            {37.4979, 127.0276, "Gangnam Station, Gangnam-gu, Seoul"},
            {35.1796, 129.0756, "Busan City Hall, Yeonje-gu, Busan"},
            {51.5074, -0.1278, "Trafalgar Square, London"},
            {40.7580, -73.9855, "Times Square, New York"},
    };

    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, byte[]> s3 = new HashMap<>();
    private final List<Invitation> invitations = new ArrayList<>();
    private final HttpServer server;
    private final ServerSocket s3Server;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
        s3Server = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getByName("127.0.0.1"));
        Thread s3Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!s3Server.isClosed()) {
                    try (Socket socket = s3Server.accept()) {
                        putObject(socket);
                    } catch (Exception e) {
                        if (!s3Server.isClosed()) e.printStackTrace();
                    }
                }
            }
        });
        s3Thread.setDaemon(true);
        s3Thread.start();
    }

    /** Starts on the port, 0 for a free one. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The S3 endpoint: a plain socket, since the JDK server sends "ETag" as "Etag", which the S3 client does not read. */
    public String s3Url() {
        return "http://127.0.0.1:" + s3Server.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        try {
            s3Server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server on " + s.url() + ", S3 on " + s.s3Url());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        byte[] in = read(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
                reply(ex, 200, "application/json", call(path.substring(5), body,
                        ex.getRequestHeaders().getFirst("x-access-token")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/maps/api/geocode/json")) {
                String[] ll = ex.getRequestURI().getQuery().replaceAll(".*latlng=([^&]*).*", "$1").split(",");
                reply(ex, 200, "application/json", geocode(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]))
                        .toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores the body of one S3 PUT under its path and answers its MD5 as the ETag. */
    private void putObject(Socket socket) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String path = readLine(in).split(" ")[1];
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        byte[] body = new byte[Integer.parseInt(headers.get("content-length"))];
        new DataInputStream(in).readFully(body);
        if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(headers.get("x-amz-content-sha256"))) {
            body = unchunk(body);
        }
        synchronized (this) {
            s3.put(path, body);
        }
        out.write(("HTTP/1.1 200 OK\r\nETag: \"" + md5(body) + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private JSONObject call(String name, JSONObject b, String token) throws JSONException {
        if ("signup".equals(name)) {
            for (Account a : accounts.values()) {
                if (a.email.equalsIgnoreCase(b.getString("email"))) return error("EmailExistsError");
            }
            if (accounts.containsKey(b.getString("id"))) return error("IdExistsError");
            Account a = new Account();
            a.id = b.getString("id");
            a.pw = b.getString("pw");
            a.email = b.getString("email");
            accounts.put(a.id, a);
            return login(a);
        }
        if ("login".equals(name)) {
            Account a = accounts.get(b.getString("id"));
            return a != null && a.pw.equals(b.getString("pw")) ? login(a) : error("LoginError");
        }
        Account me = null;
        for (Account a : accounts.values()) {
            if (a.token != null && a.token.equals(token)) me = a;
        }
        if (me == null) return error("AuthError");
        Account partner = me.partner;
        switch (name) {
            case "getUser": return result(user(me, b.optBoolean("partner")));
            case "setUser":
                me.nickname = b.getString("nickname");
                me.gender = b.getString("gender");
                return result(user(me, false));
            case "setMode":
                me.isModeShareAll = b.getBoolean("isModeShareAll");
                return result(user(me, false));
            case "setPushToken":
                me.pushToken = b.getString("token");
                me.os = b.getString("os");
                return result(new JSONObject());
            case "getInvitation":
                me.country = b.getString("country");
                me.number = b.getString("number");
                for (Invitation inv : invitations) {
                    if (inv.country.equals(me.country) && inv.number.equals(me.number)
                            && b.optString("countryPartner").equals(inv.from.country)
                            && b.optString("numberPartner").equals(inv.from.number)) {
                        return result(new JSONObject().put("_id", inv.id));
                    }
                }
                return result(new JSONObject());
            case "sendInvitation":
                Invitation inv = new Invitation();
                inv.id = UUID.randomUUID().toString();
                inv.country = b.getString("country");
                inv.number = b.getString("number");
                inv.from = me;
                invitations.add(inv);
                return result(new JSONObject().put("_id", inv.id));
            case "acceptInvitation":
                for (Invitation i : invitations) {
                    if (i.id.equals(b.getString("id"))) {
                        invitations.remove(i);
                        me.partner = i.from;
                        i.from.partner = me;
                        i.from.pushes.add("MATCHED");
                        return result(new JSONObject().put("partner", i.from.id));
                    }
                }
                return error("NotFoundError");
            case "sendDataLoc":
                JSONArray locs = b.getJSONArray("LOC");
                for (int i = 0; i < locs.length(); i++) me.locations.add(locs.getJSONArray(i));
                return result(new JSONObject().put("count", locs.length()));
            case "setHeart":
                me.heart += b.getInt("point");
                return result(new JSONObject().put("heart", me.heart));
            case "getAlarmList": return result(new JSONArray(me.alarms));
            case "createAlarm":
                b.put("_id", UUID.randomUUID().toString());
                me.alarms.add(b);
                return result(b);
        }
        if (partner == null) return error("NoPartnerError");
        switch (name) {
            case "getDataLoc": return result(new JSONObject().put("LOC", locations(partner, new DateTime(b.getString("date")))));
            case "getDataBat":
                JSONArray bat = new JSONArray();
                for (JSONArray r : partner.batteries) {
                    if (!new DateTime(r.getString(0)).isBefore(new DateTime(b.getString("since")))) bat.put(r);
                }
                return result(new JSONObject().put("BAT", bat));
            case "getCurrentLocation":
                return command(partner, new JSONObject().put("command", "LOCATION"));
            case "sendCommand":
                if ("MODE".equals(b.getString("command"))) {
                    partner.mode = b.getInt("mode");
                    partner.volume = b.getInt("volume");
                }
                return command(partner, b);
            case "sendNow":
            case "sendNowDone":
                JSONObject post = new JSONObject().put("_id", UUID.randomUUID().toString()).put("from", me.id)
                        .put("url", b.getString("url")).put("msg", b.getString("msg")).put("orderId", b.opt("orderId"));
                me.posts.add(post);
                partner.pushes.add("NOW");
                return result(post);
        }
        return error("UnknownCallError");
    }

    /** The partner's samples from the day before the given day to its end, newest first. */
    private JSONArray locations(Account a, DateTime day) throws JSONException {
        List<JSONArray> list = new ArrayList<>();
        for (JSONArray r : a.locations) {
            DateTime t = new DateTime(r.getString(2));
            if (!t.isBefore(day.minusDays(1)) && t.isBefore(day.plusDays(1))) list.add(r);
        }
        Collections.sort(list, new Comparator<JSONArray>() {
            @Override
            public int compare(JSONArray x, JSONArray y) {
                return new DateTime(y.optString(2)).compareTo(new DateTime(x.optString(2)));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONArray r : list) out.put(r);
        return out;
    }

    private JSONObject command(Account to, JSONObject cmd) throws JSONException {
        to.commands.add(cmd);
        return result(new JSONObject().put("queued", to.commands.size()));
    }

    private JSONObject login(Account a) throws JSONException {
        a.token = UUID.randomUUID().toString();
        return result(new JSONObject().put("token", a.token));
    }

    private JSONObject user(Account a, boolean withPartner) throws JSONException {
        JSONObject jo = new JSONObject().put("username", a.id).put("email", a.email).put("nickname", a.nickname)
                .put("gender", a.gender).put("isModeShareAll", a.isModeShareAll).put("heart", a.heart)
                .put("os", a.os).put("mode", a.mode).put("volume", a.volume);
        if (withPartner && a.partner != null) jo.put("partner", user(a.partner, false));
        return jo;
    }

    private JSONObject geocode(double lat, double lng) throws JSONException {
        Object[] nearest = PLACES[0];
        for (Object[] p : PLACES) {
            if (dist(p, lat, lng) < dist(nearest, lat, lng)) nearest = p;
        }
        return new JSONObject().put("status", "OK").put("results",
                new JSONArray().put(new JSONObject().put("formatted_address", nearest[2])));
    }

    private static double dist(Object[] p, double lat, double lng) {
        return Math.hypot((Double) p[0] - lat, (Double) p[1] - lng);
    }

    private static JSONObject result(Object o) throws JSONException {
        return new JSONObject().put("result", o);
    }

    private static JSONObject error(String type) {
        try {
            return new JSONObject().put("error", new JSONObject().put("type", type));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** An S3 body in aws-chunked encoding: "hex-size;chunk-signature=...\r\n" data "\r\n", up to size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; ; ) {
            int eol = new String(in, i, in.length - i, StandardCharsets.ISO_8859_1).indexOf("\r\n") + i;
            int size = Integer.parseInt(new String(in, i, eol - i, StandardCharsets.ISO_8859_1).split(";")[0], 16);
            if (size == 0) return out.toByteArray();
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
