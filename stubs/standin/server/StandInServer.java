// Stand-in for the app's real servers: the REST API, the cover upload form and the socket.io comment
// stream. Holds everything in memory; started from a seed (agents, categories, activities).
package standin.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Type MAP = new TypeToken<Map<String, Object>>() {
    }.getType();
    private static final Pattern ID = Pattern.compile("/(\\d+)(?=/|$)");

    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];
    private final List<Map<String, Object>> agents = new ArrayList<>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<String> categories = new ArrayList<>();
    private final Map<String, Map<String, Object>> activities = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long lastActivityId;
    private long lastCommentId;
    private HttpServer http;
    private SocketIOServer io;
    private int streamPort;

    /** An answer with an HTTP error code; its body is {"status":code,"message":...}. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        String seed = Files.readString(Path.of(System.getProperty("standin.seed", "stubs/standin/server/seed.json")));
        StandInServer s = start(Integer.getInteger("standin.port", 8360), Integer.getInteger("standin.stream.port", 8361), seed);
        System.out.println("REST API:  " + s.apiUrl());
        System.out.println("socket.io: " + s.streamUrl());
        System.out.println("App settings: -Dshangzhibo.api=" + s.apiUrl() + " -Dshangzhibo.stream=" + s.streamUrl());
    }

    public static StandInServer start(int port, int streamPort, String seedJson) throws IOException {
        StandInServer s = new StandInServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.startStream(streamPort);
        s.seed(GSON.fromJson(seedJson, JsonObject.class));
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int streamPort() {
        return streamPort;
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String streamUrl() {
        return "http://127.0.0.1:" + streamPort;
    }

    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public void stop() {
        http.stop(0);
        io.stop();
    }

    private synchronized void seed(JsonObject seed) throws IOException {
        random.nextBytes(secret);
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 120; y++) {
                img.setRGB(x, y, 0xE8453C);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        files.put("share.png", png.toByteArray());
        for (JsonElement e : seed.getAsJsonArray("agents")) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", (long) agents.size() + 1);
            a.putAll(GSON.fromJson(e, MAP));
            a.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
            agents.add(a);
        }
        if (seed.has("categories")) {
            seed.getAsJsonArray("categories").forEach(c -> categories.add(c.getAsString()));
        }
        Instant now = Instant.now();
        for (JsonElement e : seed.getAsJsonArray("activities")) {
            JsonObject o = e.getAsJsonObject();
            addActivity(o.get("name").getAsString(),
                    now.plus(o.get("startOffsetHours").getAsLong(), ChronoUnit.HOURS),
                    now.plus(o.get("endOffsetHours").getAsLong(), ChronoUnit.HOURS),
                    o.get("mode").getAsString(), o.has("imgCover") ? o.get("imgCover").getAsString() : null,
                    o.has("status") ? o.get("status").getAsString() : "enabled");
        }
    }

    private Map<String, Object> addActivity(String name, Instant start, Instant end, String mode, String cover, String status) {
        String id = String.valueOf(++lastActivityId);
        Map<String, Object> wechat = new LinkedHashMap<>();
        wechat.put("text", name);
        wechat.put("image", apiUrl() + "files/share.png");
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("isAPPEnterSignalEnabled", false);
        template.put("share", new LinkedHashMap<>(Map.of("wechat", wechat)));
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", id);
        a.put("name", name);
        a.put("type", "live");
        a.put("startedAt", TIME.format(start));
        a.put("endedAt", TIME.format(end));
        a.put("status", status);
        a.put("pushDomain", "127.0.0.1");
        a.put("app", "live");
        a.put("stream", "s" + id);
        a.put("mode", mode);
        a.put("link", apiUrl() + "watch/" + id);
        a.put("imgCover", cover);
        a.put("template", template);
        activities.put(id, a);
        comments.put(id, new ArrayList<>());
        return a;
    }

    // ---- socket.io ----

    private void startStream(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
        }
        streamPort = port;
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        c.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(c);
        io.addEventListener("join", String.class, (client, room, ack) -> {
            client.joinRoom(room);
            Map<String, Object> signal = new LinkedHashMap<>();
            synchronized (this) {
                Map<String, Object> agent = byToken(client.getHandshakeData().getSingleUrlParam("token"));
                Map<String, Object> act = activities.get(room.substring(room.lastIndexOf('/') + 1));
                boolean app = act != null && Boolean.TRUE.equals(template(act).get("isAPPEnterSignalEnabled"));
                signal.put("nickname", agent == null ? "游客" : agent.get("nickname"));
                signal.put("scope", app ? List.of("app", "web") : List.of("web"));
            }
            io.getRoomOperations(room).sendEvent("enter-signal", signal);
        });
        io.start();
    }

    private void emit(String activityId, String event, Map<String, Object> body) {
        Map<String, Object> rep = new LinkedHashMap<>();
        rep.put("status", 200);
        rep.put("body", new LinkedHashMap<>(body));
        rep.put("statusMessage", "OK");
        io.getRoomOperations("/activity/" + activityId).sendEvent(event, rep);
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        Object out;
        try {
            if (path.startsWith("/files/")) {
                String name = path.substring(7);
                if (!files.containsKey(name)) {
                    throw new Fail(404, "文件不存在");
                }
                String type = URLConnection.guessContentTypeFromName(name);
                send(ex, 200, type == null ? "application/octet-stream" : type, files.get(name));
                return;
            }
            out = route(ex, path, ex.getRequestBody().readAllBytes());
        } catch (Fail f) {
            code = f.code;
            out = Map.of("status", f.code, "message", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = Map.of("status", 500, "message", "服务器错误");
        }
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(out).getBytes(UTF_8));
    }

    private Object route(HttpExchange ex, String path, byte[] body) {
        Matcher m = ID.matcher(path);
        String id = m.find() ? m.group(1) : null;
        String key = ex.getRequestMethod() + " " + m.replaceFirst("/{id}");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        switch (key) {
            case "POST /api/agent/login": {
                Map<String, String> p = params(ex, body);
                for (Map<String, Object> a : agents) {
                    if ((a.get("username").equals(p.get("name")) || a.get("phone").equals(p.get("name")))
                            && a.get("password").equals(p.get("password"))) {
                        return login(ex, a);
                    }
                }
                throw new Fail(400, "用户名或密码错误");
            }
            case "POST /api/agent/sms": {
                String phone = params(ex, body).get("mobile");
                agentBy("phone", phone, 404, "手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                System.out.println("短信验证码 " + phone + ": " + code);
                return Map.of("message", "验证码已发送");
            }
            case "POST /api/agent/login/sms": {
                Map<String, String> p = params(ex, body);
                String code = smsCodes.get(p.get("mobile"));
                if (code == null || !code.equals(p.get("code"))) {
                    throw new Fail(400, "验证码错误");
                }
                smsCodes.remove(p.get("mobile"));
                return login(ex, agentBy("phone", p.get("mobile"), 404, "手机号未注册"));
            }
            case "POST /api/v3/agent/login": {
                Map<String, Object> a = agentBy("qrToken", params(ex, body).get("token"), 400, "二维码已失效");
                login(ex, a);
                return Map.of("accessToken", a.get("accessToken"));
            }
            case "POST /upload":
                return upload(ex, body);
            default:
        }
        Map<String, Object> me = me(ex);
        switch (key) {
            case "GET /api/agent/me":
                return agentView(me);
            case "GET /api/category": {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < categories.size(); i++) {
                    list.add(Map.of("id", i + 1, "name", categories.get(i)));
                }
                return list;
            }
            case "GET /api/activity": {
                int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
                int size = Integer.parseInt(q.getOrDefault("pageSize", q.getOrDefault("limit", "20")));
                List<Map<String, Object>> all = activities.values().stream()
                        .filter(a -> !q.containsKey("name") || ((String) a.get("name")).contains(q.get("name")))
                        .filter(a -> !q.containsKey("type") || a.get("type").equals(q.get("type")))
                        .sorted(Comparator.comparing((Map<String, Object> a) -> !"enabled".equals(a.get("status")))
                                .thenComparing(a -> -Long.parseLong((String) a.get("id"))))
                        .collect(Collectors.toList());
                int from = Math.min((page - 1) * size, all.size());
                return Map.of("items", all.subList(from, Math.min(from + size, all.size())), "count", all.size());
            }
            case "POST /api/activity": {
                Map<String, String> p = params(ex, body);
                String name = p.get("name");
                if (name == null || name.trim().isEmpty()) {
                    throw new Fail(400, "名称不能为空");
                }
                return addActivity(name, time(p.get("startedAt")), time(p.get("endedAt")),
                        p.getOrDefault("mode", "horizontal"), p.get("imgCover"), "enabled");
            }
            case "GET /api/activity/{id}":
                return activity(id);
            case "GET /api/activity/{id}/template":
                return Map.of("data", template(activity(id)));
            case "PUT /api/activity/{id}/template": {
                Map<String, Object> t = template(activity(id));
                merge(t, GSON.fromJson(GSON.fromJson(new String(body, UTF_8), JsonObject.class).get("data"), MAP));
                return Map.of("data", t);
            }
            case "GET /api/user/activity/{id}/ping":
                activity(id);
                return Map.of("concurrent", (long) io.getRoomOperations("/activity/" + id).getClients().size(), "isPushing", false);
            case "GET /api/v3/activity/{id}/recent-comment": {
                activity(id);
                long max = q.containsKey("max") ? Long.parseLong(q.get("max")) : Long.MAX_VALUE;
                return comments.get(id).stream()
                        .filter(c -> Boolean.TRUE.equals(c.get("isPassed")) && (Long) c.get("id") < max)
                        .sorted(Comparator.comparing(c -> -(Long) c.get("id")))
                        .limit(Long.parseLong(q.getOrDefault("limit", "30")))
                        .collect(Collectors.toList());
            }
            case "POST /api/user/activity/{id}/comment": {
                activity(id);
                Map<String, String> p = params(ex, body);
                String content = p.get("content");
                if (content == null || content.trim().isEmpty()) {
                    throw new Fail(400, "评论内容不能为空");
                }
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("avatar", me.get("avatar"));
                user.put("role", Boolean.TRUE.equals(me.get("subAgent")) ? "subagent" : "agent");
                user.put("name", me.get("username"));
                user.put("nickname", me.get("nickname"));
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("id", ++lastCommentId);
                c.put("content", content);
                c.put("type", "question".equals(p.get("type")) ? "question" : "normal");
                c.put("isPassed", true);
                c.put("user", user);
                comments.get(id).add(c);
                emit(id, "POST /api/user/activity/" + id + "/comment", c);
                return c;
            }
            case "PUT /api/activity/{id}/comment": {
                activity(id);
                Map<String, String> p = params(ex, body);
                for (Map<String, Object> c : comments.get(id)) {
                    if (String.valueOf(c.get("id")).equals(p.get("id"))) {
                        c.put("isPassed", Boolean.parseBoolean(p.getOrDefault("isPassed", "false")));
                        emit(id, "PUT /api/activity/" + id + "/comment", c);
                        return c;
                    }
                }
                throw new Fail(404, "评论不存在");
            }
            case "GET /api/upload": {
                String name = q.get("filename");
                if (name == null || name.isEmpty()) {
                    throw new Fail(400, "文件名不能为空");
                }
                JsonObject policy = new JsonObject();
                policy.addProperty("save-key", apiUrl() + "files/" + name);
                policy.addProperty("expiration", Instant.now().getEpochSecond() + 1800);
                String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(UTF_8));
                return Map.of("policy", encoded, "signature", sign(encoded), "action", apiUrl() + "upload",
                        "absolutePath", apiUrl() + "files/" + name);
            }
            default:
                throw new Fail(404, "接口不存在");
        }
    }

    private Object upload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile(" name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(h, 0)));
                if (h >= 0 && m.find()) {
                    parts.put(m.group(1), part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1));
                }
            }
        }
        if (!parts.containsKey("file") || !parts.containsKey("policy") || !parts.containsKey("signature")) {
            throw new Fail(400, "缺少上传参数");
        }
        String policy = new String(parts.get("policy"), UTF_8);
        if (!sign(policy).equals(new String(parts.get("signature"), UTF_8))) {
            throw new Fail(403, "签名错误");
        }
        JsonObject p = GSON.fromJson(new String(Base64.getDecoder().decode(policy), UTF_8), JsonObject.class);
        if (p.get("expiration").getAsLong() < Instant.now().getEpochSecond()) {
            throw new Fail(403, "上传已过期");
        }
        String saveKey = p.get("save-key").getAsString();
        files.put(saveKey.substring(saveKey.lastIndexOf('/') + 1), parts.get("file"));
        return Map.of("message", "上传成功", "url", saveKey);
    }

    // ---- helpers ----

    private Map<String, Object> login(HttpExchange ex, Map<String, Object> agent) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, agent);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        return agentView(agent);
    }

    /** The agent of the request's sid cookie or bearer token; 401 without one. */
    private Map<String, Object> me(HttpExchange ex) {
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals("sid") && kv.length == 2 && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> a = auth != null && auth.toLowerCase().startsWith("bearer ") ? byToken(auth.substring(7).trim()) : null;
        if (a == null) {
            throw new Fail(401, "请先登录");
        }
        return a;
    }

    private Map<String, Object> byToken(String token) {
        for (Map<String, Object> a : agents) {
            if (a.get("accessToken").equals(token)) {
                return a;
            }
        }
        return null;
    }

    private Map<String, Object> agentBy(String field, String value, int code, String message) {
        for (Map<String, Object> a : agents) {
            if (value != null && value.equals(a.get(field))) {
                return a;
            }
        }
        throw new Fail(code, message);
    }

    private static Map<String, Object> agentView(Map<String, Object> a) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : new String[]{"id", "accessToken", "subAgent", "username", "avatar", "nickname"}) {
            v.put(k, a.get(k));
        }
        return v;
    }

    private Map<String, Object> activity(String id) {
        Map<String, Object> a = activities.get(id);
        if (a == null) {
            throw new Fail(404, "活动不存在");
        }
        return a;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> template(Map<String, Object> activity) {
        return (Map<String, Object>) activity.get("template");
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (e.getValue() instanceof Map && into.get(e.getKey()) instanceof Map) {
                merge((Map<String, Object>) into.get(e.getKey()), (Map<String, Object>) e.getValue());
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    private static Instant time(String s) {
        try {
            return Instant.parse(s);
        } catch (RuntimeException e) {
            throw new Fail(400, "时间格式错误");
        }
    }

    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form fields of a JSON body or of a url-encoded body, as strings. */
    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String s = new String(body, UTF_8);
        if (type == null || !type.contains("json")) {
            return form(s);
        }
        Map<String, String> p = new HashMap<>();
        GSON.fromJson(s, JsonObject.class).entrySet().forEach(e -> {
            if (e.getValue().isJsonPrimitive()) {
                p.put(e.getKey(), e.getValue().getAsString());
            }
        });
        return p;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> p = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
