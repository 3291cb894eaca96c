/*
 * Exercises the Studio HTTP API over real HTTP on localhost: status, config read and write,
 * LuckPerms groups, token checks, the CORS preflight and shutdown. Each test turns Studio on in
 * config.yml with a free port before start(), then sends requests with the JDK HttpClient. get()
 * requires status 200 and parses JSON, and post() wraps a file name and YAML text in a JSON body.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 18 to 22: the Studio HTTP API. */
class StudioTest extends ServerTest {

    /**
     * Token the helpers send unless a test passes its own.
     */
    static final String TOKEN = "secret-token";
    int port;

    /**
     * Opens and closes a socket on port 0 to learn a free port, then writes a config that turns
     * Studio on with that port and the allowed CORS origin. The token is quoted so an empty one
     * stays a string.
     */
    void startStudio(String token, String... standIns) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        write("config", "studio:\n  enabled: true\n  port: " + port + "\n  token: '" + token + "'\n  allowed-origin: https://studio.example\n");
        start(standIns);
    }

    /**
     * Sends a request with an optional body, X-Misaro-Token header and Content-Encoding gzip
     * header. The body bytes go out as given, so a caller asking for gzip must compress them
     * itself.
     */
    HttpResponse<String> send(String method, String path, String token, byte[] body, boolean gzip) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (token != null) req.header("X-Misaro-Token", token);
        if (gzip) req.header("Content-Encoding", "gzip");
        return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    JsonObject get(String path) throws Exception {
        HttpResponse<String> res = send("GET", path, TOKEN, null, false);
        // The body is the failure message, so a refused request shows the server's error.
        assertEquals(200, res.statusCode(), res.body());
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    /**
     * Either field is left out when null, which lets tests send a body lacking file or content.
     */
    HttpResponse<String> post(String file, String content) throws Exception {
        JsonObject json = new JsonObject();
        if (file != null) json.addProperty("file", file);
        if (content != null) json.addProperty("content", content);
        return send("POST", "/api/config", TOKEN, json.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    @Test
    void statusListsServerAndEachPlayer() throws Exception {
        startStudio(TOKEN);
        join("Alice");
        join("Bob");
        JsonObject status = get("/api/status");
        // Status reports server name, plugin version, online and maximum counts, TPS as the string
        // 20.0, and whether LuckPerms is hooked.
        assertEquals("StandIn", status.get("serverName").getAsString());
        assertEquals("1.0.0", status.get("pluginVersion").getAsString());
        assertEquals(2, status.get("online").getAsInt());
        assertEquals(20, status.get("maxPlayers").getAsInt());
        assertEquals("20.0", status.get("tps").getAsString());
        assertFalse(status.get("luckperms").getAsBoolean());
        // Players are listed in join order with name, world and group.
        JsonObject alice = status.getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Alice", alice.get("name").getAsString());
        assertEquals("world", alice.get("world").getAsString());
        assertEquals("default", alice.get("group").getAsString());
        assertEquals("Bob", status.getAsJsonArray("players").get(1).getAsJsonObject().get("name").getAsString());
        // Without LuckPerms the groups endpoint still answers, with an empty list.
        assertEquals(0, get("/api/luckperms/groups").getAsJsonArray("groups").size());
    }

    @Test
    void configGetGivesSixFlatMaps() throws Exception {
        startStudio(TOKEN);
        JsonObject config = get("/api/config");
        for (String name : new String[]{"config", "tablist", "scoreboard", "nametag", "announcer", "animations"})
            assertTrue(config.has(name), name);
        JsonObject scoreboard = config.getAsJsonObject("scoreboard");
        // Each file is flattened to dotted keys that hold only leaf values, so scoreboards.default
        // itself is absent. Numbers stay numbers and lists stay JSON arrays.
        assertEquals("<bold>%animation:title%</bold>", scoreboard.get("scoreboards.default.title").getAsString());
        assertFalse(scoreboard.has("scoreboards.default"));
        assertEquals(10, scoreboard.get("refresh-interval-ticks").getAsInt());
        // studio.enabled reads true because startStudio wrote it.
        assertTrue(config.getAsJsonObject("config").get("studio.enabled").getAsBoolean());
        assertEquals(2, config.getAsJsonObject("tablist").getAsJsonArray("designs.default.header").size());
    }

    @Test
    void configPostWritesKeepsBackupAndReloads() throws Exception {
        startStudio(TOKEN);
        Player alice = join("Alice");
        String before = Files.readString(file("scoreboard.yml"));
        String content = "default:\n  title: Posted\n";
        // The JSON body is gzipped and sent with Content-Encoding gzip. Newlines in the YAML are
        // written as backslash-n so the body stays valid JSON.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(("{\"file\":\"scoreboard\",\"content\":\"" + content.replace("\n", "\\n") + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        HttpResponse<String> res = send("POST", "/api/config", TOKEN, zipped.toByteArray(), true);
        assertEquals(200, res.statusCode(), res.body());
        assertEquals(content, Files.readString(file("scoreboard.yml")));
        // The new file is on disk before the reply, with the previous text kept as
        // scoreboard.yml.bak. One tick later the sidebar shows the posted title.
        assertEquals(before, Files.readString(file("scoreboard.yml.bak")));
        server.tick(1);
        assertEquals("Posted", title(alice));
    }

    @Test
    void configPostRejectsBadInput() throws Exception {
        startStudio(TOKEN);
        String before = Files.readString(file("config.yml"));
        // Each bad request gets 400 with a message naming the problem: malformed JSON, a file name
        // outside the six (one with a path part too), missing content, and YAML that is unclosed
        // or only plain text.
        HttpResponse<String> res = send("POST", "/api/config", TOKEN, "{bad".getBytes(StandardCharsets.UTF_8), false);
        assertEquals(400, res.statusCode());
        assertTrue(res.body().contains("Invalid JSON body"), res.body());
        res = post("secret", "a: 1");
        assertEquals(400, res.statusCode());
        assertTrue(res.body().contains("Invalid 'file'"), res.body());
        res = post("../config", "a: 1");
        assertEquals(400, res.statusCode());
        res = post("config", null);
        assertEquals(400, res.statusCode());
        assertTrue(res.body().contains("Missing 'content'"), res.body());
        for (String bad : new String[]{"a: [1", "just text"}) {
            res = post("config", bad);
            assertEquals(400, res.statusCode());
            assertTrue(res.body().contains("Invalid YAML"), res.body());
        }
        // After every refusal config.yml is unchanged and no backup has been made.
        assertEquals(before, Files.readString(file("config.yml")));
        assertFalse(Files.exists(file("config.yml.bak")));
    }

    @Test
    void luckPermsGroupsWithWeightAndPrefix() throws Exception {
        // With LuckPerms installed there are two groups, admin and default, each with id, weight
        // and prefix. Default carries a prefix and admin has an empty one.
        startStudio(TOKEN, "LuckPerms");
        server.runLine("lp group admin weight 100");
        JsonArray groups = get("/api/luckperms/groups").getAsJsonArray("groups");
        assertEquals(2, groups.size());
        for (var g : groups) {
            JsonObject group = g.getAsJsonObject();
            boolean admin = group.get("id").getAsString().equals("admin");
            assertEquals(admin ? 100 : 0, group.get("weight").getAsInt());
            assertEquals(admin ? "" : "<gray>[{rank}] ", group.get("prefix").getAsString());
        }
    }

    @Test
    void tokenIsCheckedAndPreflightAnswers() throws Exception {
        startStudio(TOKEN);
        // A missing or wrong token gets 401.
        assertEquals(401, send("GET", "/api/status", null, null, false).statusCode());
        assertEquals(401, send("GET", "/api/status", "wrong", null, false).statusCode());
        // A preflight OPTIONS request needs no token and gets 204 with the configured origin and
        // the allowed methods and headers.
        HttpResponse<String> preflight = send("OPTIONS", "/api/config", null, null, false);
        assertEquals(204, preflight.statusCode());
        assertEquals("https://studio.example", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals("GET, POST, OPTIONS", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(""));
        assertEquals("Content-Type, X-Misaro-Token", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(""));
    }

    @Test
    void stopEndsTheWorkerThreads() throws Exception {
        // Threads alive before start are recorded. After stop, every new non-daemon thread must
        // end within five seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startStudio(TOKEN);
        get("/api/status");
        server.stop();
        // Cleared so the @AfterEach stop() does not stop the server a second time.
        server = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!t.isDaemon() && !before.contains(t)) { t.join(5000); assertFalse(t.isAlive(), t.getName()); }
    }

    @Test
    void blankTokenRefusesEveryRequest() throws Exception {
        // With an empty configured token, a request that sends an empty token is still refused.
        startStudio("");
        assertEquals(401, send("GET", "/api/status", "", null, false).statusCode());
    }
}
