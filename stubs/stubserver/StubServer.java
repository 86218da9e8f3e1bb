// Stand-in for the four servers the app calls by host name: the user service, the QR service, the app
// server and the report API. One process serves them on loopback under /user, /qr, /app and /report; the
// config.ini settings userServiceUrl, qrServiceUrl, appServerUrl and reportApiUrl point the app at them.
// All state is in the data dir it is given (README.md lists its files); what it changes it writes back.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * All requests go through one synchronized handler, so they are served one at a time. The first
 * path segment picks the service and the rest is that service's path. Each request is appended to
 * access.log with its status, and any exception inside a service becomes a 500 carrying the
 * exception text. Data files are read again on every request, so edits to the data dir take effect
 * without a restart. A missing properties or JSON file counts as empty.
 */
public class StubServer {
    private final File data;
    private final Gson gson = new Gson();
    private HttpServer server;

    public StubServer(File dataDir) {
        data = dataDir;
    }

    /** Starts serving on the loopback port (0 picks a free one). */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL of one service: "user", "qr", "app" or "report". */
    public String url(String service) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + service;
    }

    /** Usage: StubServer data-dir [port]; prints the config.ini lines that point the app here. */
    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("userServiceUrl=" + s.url("user") + "\nqrServiceUrl=" + s.url("qr")
                + "\nappServerUrl=" + s.url("app") + "\nreportApiUrl=" + s.url("report"));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/", 3);
        String path = parts.length > 2 ? "/" + parts[2] : "/";
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object[] reply;
        try {
            switch (parts.length > 1 ? parts[1] : "") {
                case "user": reply = user(path, q); break;
                case "qr": reply = qr(path, q, body); break;
                case "app": reply = app(path); break;
                case "report": reply = report(ex, path, body); break;
                default: reply = new Object[]{404, "no such service"};
            }
        } catch (Exception e) {
            reply = new Object[]{500, String.valueOf(e)};
        }
        byte[] bytes = reply[1] instanceof byte[] ? (byte[]) reply[1] : reply[1].toString().getBytes(StandardCharsets.UTF_8);
        Files.write(new File(data, "access.log").toPath(), (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + reply[0] + "\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ex.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // user service: login tokens for the accounts in users.properties, fpuser records by uuid
    private Object[] user(String path, Map<String, String> q) throws IOException {
        if (path.equals("/loginsys/login")) {
            String password = props("users.properties").getProperty(String.valueOf(q.get("username")));
            if (password == null || !password.equals(q.get("password"))) {
                return new Object[]{401, "bad username or password"};
            }
            String token = UUID.randomUUID().toString();
            Properties tokens = props("tokens.properties");
            tokens.setProperty(token, q.get("username"));
            store("tokens.properties", tokens);
            return new Object[]{200, token};
        }
        if (path.startsWith("/usersys/v1/sys/fpuser/")) {
            if (!props("tokens.properties").containsKey(String.valueOf(q.get("tocken")))) {
                return new Object[]{401, "bad token"};
            }
            File record = new File(data, "fpuser/" + path.substring(23) + ".json");
            return record.isFile() ? new Object[]{200, Files.readAllBytes(record.toPath())} : new Object[]{404, "user not exists"};
        }
        return new Object[]{404, "not found"};
    }

    // QR service: a phone opening (GET) or posting a user to (POST) the QR's URL grants its access token
    private Object[] qr(String path, Map<String, String> q, String body) throws IOException {
        File grants = new File(data, "grants.txt");
        if (path.startsWith("/usersys/v1/access_tocken/")) {
            return new Object[]{200, String.valueOf(grants.isFile() && Files.readAllLines(grants.toPath()).contains(path.substring(26)))};
        }
        if (path.startsWith("/usersys/v1/sys/fpuser/") && q.containsKey("access_tocken")) {
            if (!props("tokens.properties").containsKey(String.valueOf(q.get("tocken")))) {
                return new Object[]{401, "bad token"};
            }
            if (!body.isEmpty()) {
                new File(data, "fpuser").mkdirs();
                Files.write(new File(data, "fpuser/" + path.substring(23) + ".json").toPath(), body.getBytes(StandardCharsets.UTF_8));
            }
            Files.write(grants.toPath(), (q.get("access_tocken") + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return new Object[]{200, "ok"};
        }
        return new Object[]{404, "not found"};
    }

    // app server: the files under app/; poster/poster.list is made from app/poster/ with each file's md5
    private Object[] app(String path) throws Exception {
        if (path.equals("/poster/poster.list")) {
            StringBuilder list = new StringBuilder();
            File[] files = new File(data, "app/poster").listFiles();
            if (files == null) {
                return new Object[]{404, "not found"};
            }
            Arrays.sort(files);
            for (File f : files) {
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
                    md5.append(String.format("%02x", b));
                }
                list.append(md5).append(' ').append(f.getName()).append('\n');
            }
            return new Object[]{200, list};
        }
        File f = new File(data, "app" + path);
        return f.isFile() ? new Object[]{200, Files.readAllBytes(f.toPath())} : new Object[]{404, "not found"};
    }

    // report API: agents.json accounts with their tokens, customers.json customers with update times
    private Object[] report(HttpExchange ex, String path, String body) throws Exception {
        if (!"application/vnd.radish.v1+json".equals(ex.getRequestHeaders().getFirst("Accept"))) {
            return error(406, "unsupported Accept");
        }
        JsonArray agents = json("agents.json");
        if (path.startsWith("/api/auth/")) {
            JsonObject in = gson.fromJson(body, JsonObject.class);
            JsonObject agent = null;
            for (JsonElement a : agents) {
                if (a.getAsJsonObject().get("username").equals(in.get("username"))) {
                    agent = a.getAsJsonObject();
                }
            }
            if (path.equals("/api/auth/register")) {
                if (agent != null || !in.has("username")) {
                    return error(422, "username missing or taken");
                }
                agent = in;
                agent.addProperty("id", agents.size() + 1);
                agents.add(agent);
            } else if (agent == null || !Objects.equals(agent.get("password"), in.get("password"))) {
                return error(401, "bad username or password");
            }
            agent.addProperty("token", UUID.randomUUID().toString());
            write("agents.json", agents);
            JsonObject out = agent.deepCopy();
            out.remove("password");
            return new Object[]{200, out};
        }
        if (path.startsWith("/api/customers/")) {
            JsonObject agent = null;
            for (JsonElement a : agents) {
                JsonElement token = a.getAsJsonObject().get("token");
                if (token != null && ("Bearer {" + token.getAsString() + "}").equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    agent = a.getAsJsonObject();
                }
            }
            if (agent == null) {
                return error(401, "bad token");
            }
            long start = Long.parseLong(path.substring(15));
            long end = System.currentTimeMillis() / 1000;
            JsonArray models = new JsonArray();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (JsonElement c : json("customers.json")) {
                long updated = format.parse(c.getAsJsonObject().get("updated_at").getAsString()).getTime() / 1000;
                if (c.getAsJsonObject().get("agent_number").equals(agent.get("username")) && updated > start && updated <= end) {
                    models.add(c);
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("start", start);
            out.addProperty("end", end);
            out.add("models", models);
            return new Object[]{200, out};
        }
        return error(404, "not found");
    }

    private Object[] error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.addProperty("status_code", code);
        return new Object[]{code, body};
    }

    private Properties props(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(data, name);
        if (f.isFile()) {
            try (FileReader in = new FileReader(f, StandardCharsets.UTF_8)) {
                p.load(in);
            }
        }
        return p;
    }

    private void store(String name, Properties p) throws IOException {
        try (FileWriter out = new FileWriter(new File(data, name), StandardCharsets.UTF_8)) {
            p.store(out, null);
        }
    }

    private JsonArray json(String name) throws IOException {
        File f = new File(data, name);
        return f.isFile() ? gson.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), JsonArray.class) : new JsonArray();
    }

    private void write(String name, JsonElement value) throws IOException {
        Files.write(new File(data, name).toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }
}
