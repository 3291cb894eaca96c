/*
 * Runs a small JSON HTTP API on the JDK's built-in com.sun.net.httpserver, only when
 * studio.enabled is true in the "config" file. Every request to the three contexts passes through
 * dispatch. Dispatch adds CORS headers and answers OPTIONS preflights with 204. It then compares
 * the X-Misaro-Token header with the token read in start before calling the handler, and all
 * replies go out through respond. The handlers report live server state, dump or overwrite the
 * YAML files named in ConfigManager.FILES, and list LuckPerms groups. A saved file triggers
 * plugin::fullReload on the main server thread.
 */
package dev.misaro.studio;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.misaro.MisaroPlugin;
import dev.misaro.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class StudioServer {

    private final MisaroPlugin plugin;
    private HttpServer server;
    /**
     * Set by start and read by dispatch on the pool threads; while it is null or blank, every
     * request other than OPTIONS gets 401.
     */
    private String token;

    private static final Gson GSON = new Gson();
    /**
     * Whitelist shared by GET and POST on /api/config: only these names are ever read or written,
     * each as name + ".yml" in the data folder.
     */
    private static final List<String> CONFIG_FILES = ConfigManager.FILES;

    public StudioServer(MisaroPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        FileConfiguration cfg = plugin.getConfigManager().get("config");
        // Returning here leaves server null, so shutdown later does nothing.
        if (!cfg.getBoolean("studio.enabled", false)) return;

        int    port   = cfg.getInt("studio.port", 25660);
        // With the empty default, dispatch refuses every authenticated request until a token is
        // configured.
        token         = cfg.getString("studio.token", "");
        String origin = cfg.getString("studio.allowed-origin", "*");

        try {
            // A backlog of 0 makes HttpServer use the system default queue length.
            server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
            // Two worker threads means at most two requests are processed at once; shutdown casts
            // this executor back to ExecutorService to end them.
            server.setExecutor(Executors.newFixedThreadPool(2));
            // HttpServer matches contexts by path prefix, so for example /api/status/x is also
            // routed to handleStatus.
            server.createContext("/api/status",           ex -> dispatch(ex, origin, this::handleStatus));
            server.createContext("/api/config",           ex -> dispatch(ex, origin, this::handleConfig));
            server.createContext("/api/luckperms/groups", ex -> dispatch(ex, origin, this::handleLpGroups));
            server.start();
            plugin.getLogger().info("[Studio] API running on port " + port);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[Studio] Failed to start on port " + port, e);
        }
    }

    public void shutdown() {
        // stop(0) does not wait for exchanges in progress, and the pool has to be shut down
        // separately because the server does not own it. Nulling the field makes a second call a
        // no-op.
        if (server != null) { server.stop(0); ((ExecutorService) server.getExecutor()).shutdown(); server = null; }
    }

    @FunctionalInterface
    interface Handler { void run(HttpExchange ex) throws IOException; }

    /**
     * Wraps every handler so that any exception, including runtime ones, is logged and turned into
     * a 500 JSON reply carrying the exception message.
     */
    private void dispatch(HttpExchange ex, String origin, Handler h) {
        try {
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
            ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, X-Misaro-Token");

            // Handled before the token check, since a browser preflight carries no X-Misaro-Token
            // header and would otherwise get 401.
            if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(204, -1); return;
            }

            String clientToken = ex.getRequestHeaders().getFirst("X-Misaro-Token");
            if (token == null || token.isBlank() || !token.equals(clientToken)) {
                respond(ex, 401, "{\"ok\":false,\"error\":\"Invalid token\"}");
                return;
            }
            h.run(ex);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Studio] request error", e);
            // respond can itself throw, for example when the handler already sent headers, so that
            // failure is swallowed here.
            try { respond(ex, 500, "{\"ok\":false,\"error\":\"" + esc(e.getMessage()) + "\"}"); } catch (IOException ignored) {}
        }
    }

    /**
     * GET only; builds the status JSON by hand, passing each string value through esc.
     */
    private void handleStatus(HttpExchange ex) throws IOException {
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod()))
        { respond(ex, 405, "{\"ok\":false,\"error\":\"Method not allowed\"}"); return; }

        Server srv = plugin.getServer();
        // Only the first TPS average is used, capped at 20.0 so the reported value never exceeds
        // the nominal tick rate.
        double tps = Math.min(20.0, srv.getTPS()[0]);

        StringBuilder players = new StringBuilder("[");
        boolean first = true;
        for (Player p : srv.getOnlinePlayers()) {
            if (!first) players.append(",");
            first = false;
            // Without LuckPerms, every player is reported in group "default".
            String group = plugin.hasLuckPerms()
                    ? plugin.getLuckPermsHook().getPrimaryGroup(p) : "default";
            players.append(String.format(
                    "{\"name\":\"%s\",\"uuid\":\"%s\",\"ping\":%d,\"world\":\"%s\",\"group\":\"%s\"}",
                    esc(p.getName()), p.getUniqueId(), p.getPing(),
                    esc(p.getWorld().getName()), esc(group)));
        }
        players.append("]");

        // Locale.ROOT keeps a dot as the decimal separator; tps is emitted as a quoted string with
        // one decimal, so 19.96 becomes "20.0".
        String json = String.format(Locale.ROOT,
                "{\"ok\":true,\"serverName\":\"%s\",\"version\":\"%s\",\"pluginVersion\":\"%s\"," +
                        "\"online\":%d,\"maxPlayers\":%d,\"tps\":\"%.1f\"," +
                        "\"luckperms\":%b,\"papi\":%b,\"players\":%s}",
                esc(srv.getName()), esc(srv.getVersion()), esc(plugin.getDescription().getVersion()),
                srv.getOnlinePlayers().size(), srv.getMaxPlayers(), tps,
                plugin.hasLuckPerms(), plugin.hasPAPI(), players);
        respond(ex, 200, json);
    }

    private void handleConfig(HttpExchange ex) throws IOException {
        if ("GET".equalsIgnoreCase(ex.getRequestMethod())) handleConfigGet(ex);
        else if ("POST".equalsIgnoreCase(ex.getRequestMethod())) handleConfigPost(ex);
        else respond(ex, 405, "{\"ok\":false,\"error\":\"Method not allowed\"}");
    }

    /**
     * Emits one key per whitelisted name, with flattened contents, or {} when the file does not
     * exist. For names config and nametag with nametag missing, the result is
     * {"ok":true,"config":{...},"nametag":{}}.
     */
    private void handleConfigGet(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("{\"ok\":true");
        for (String name : CONFIG_FILES) {
            sb.append(",\"").append(name).append("\":");
            File f = new File(plugin.getDataFolder(), name + ".yml");
            if (f.exists()) {
                FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                sb.append(cfgToJson(cfg));
            } else sb.append("{}");
        }
        sb.append("}");
        respond(ex, 200, sb.toString());
    }

    /**
     * Reads a JSON body {"file":..., "content":...}. It rejects unknown files, missing content and
     * unparsable YAML with 400. Otherwise it backs up the old file, writes the new text and
     * schedules a reload.
     */
    private void handleConfigPost(HttpExchange ex) throws IOException {
        InputStream bodyStream = ex.getRequestBody();
        String contentEncoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        // Only gzip is decoded; any other Content-Encoding value is read as plain UTF-8 bytes.
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            bodyStream = new GZIPInputStream(bodyStream);
        }
        // The whole body is buffered in memory before parsing.
        String rawBody = new String(bodyStream.readAllBytes(), StandardCharsets.UTF_8);

        String file, content;
        try {
            // Syntax errors, an empty body and IllegalStateException from getAsString answer 400.
            // Any other failure reaches dispatch as a 500.
            JsonObject json = GSON.fromJson(rawBody, JsonObject.class);
            if (json == null) throw new JsonSyntaxException("empty body");
            file    = json.has("file")    ? json.get("file").getAsString() : null;
            content = json.has("content") ? json.get("content").getAsString() : null;
        } catch (JsonSyntaxException | IllegalStateException e) {
            respond(ex, 400, "{\"ok\":false,\"error\":\"Invalid JSON body: " + esc(e.getMessage()) + "\"}");
            return;
        }

        // Only names from CONFIG_FILES reach the path built below.
        if (file == null || !CONFIG_FILES.contains(file)) {
            respond(ex, 400, "{\"ok\":false,\"error\":\"Invalid 'file'. Allowed: " + CONFIG_FILES + "\"}");
            return;
        }
        if (content == null) {
            respond(ex, 400, "{\"ok\":false,\"error\":\"Missing 'content' field\"}");
            return;
        }

        // Validate the YAML before overwriting anything on disk
        try { new YamlConfiguration().loadFromString(content); }
        catch (Exception e) {
            // The YAML parser's message is escaped so the quoted error stays valid JSON.
            respond(ex, 400, "{\"ok\":false,\"error\":\"Invalid YAML: " + esc(e.getMessage()) + "\"}");
            return;
        }

        File dest = new File(plugin.getDataFolder(), file + ".yml");
        plugin.getDataFolder().mkdirs();
        if (dest.exists()) {
            // Keeps exactly one previous copy; each save replaces the last .yml.bak.
            Files.copy(dest.toPath(), new File(plugin.getDataFolder(), file + ".yml.bak").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(dest.toPath(), content, StandardCharsets.UTF_8);
        // This runs on an HTTP pool thread, so the reload is handed to the main thread for the
        // next tick. The 200 below is sent before it runs and does not report whether the reload
        // succeeded.
        plugin.getServer().getScheduler().runTask(plugin, plugin::fullReload);
        respond(ex, 200, "{\"ok\":true,\"message\":\"Saved and reloading " + file + ".yml\"}");
    }

    private void handleLpGroups(HttpExchange ex) throws IOException {
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod()))
        { respond(ex, 405, "{\"ok\":false,\"error\":\"Method not allowed\"}"); return; }

        // Without LuckPerms the reply is still ok, with an empty group list, rather than an error.
        if (!plugin.hasLuckPerms()) { respond(ex, 200, "{\"ok\":true,\"groups\":[]}"); return; }

        LuckPerms api = plugin.getLuckPermsHook().getApi();
        StringBuilder sb = new StringBuilder("{\"ok\":true,\"groups\":[");
        boolean first = true;
        for (Group group : api.getGroupManager().getLoadedGroups()) {
            if (!first) sb.append(",");
            first = false;
            // Groups without a weight are reported with weight 0.
            int weight = group.getWeight().orElse(0);
            // Prefix comes from ranks.<group name>.prefix in the nametag config, or "" when
            // absent.
            String prefix = plugin.getConfigManager().get("nametag")
                    .getString("ranks." + group.getName() + ".prefix", "");
            sb.append(String.format(
                    "{\"id\":\"%s\",\"weight\":%d,\"prefix\":\"%s\"}",
                    esc(group.getName()), weight, esc(prefix)));
        }
        sb.append("]}");
        respond(ex, 200, sb.toString());
    }

    /**
     * Flattens the config into one JSON object keyed by full dotted paths, skipping the section
     * entries themselves. For example, "a: {b: 1}" becomes {"a.b":1}.
     */
    private String cfgToJson(FileConfiguration cfg) {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (String key : cfg.getKeys(true)) {
            Object val = cfg.get(key);
            if (val instanceof ConfigurationSection) continue;
            if (!first) sb.append(",");
            first = false;
            sb.append("\"").append(esc(key)).append("\":");
            sb.append(toJsonValue(val));
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Booleans and numbers are written bare and lists recursively; every other value, maps
     * included, becomes a quoted, escaped toString.
     */
    private String toJsonValue(Object val) {
        if (val == null)            return "null";
        if (val instanceof Boolean b) return b.toString();
        if (val instanceof Number n)  return n.toString();
        if (val instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("["); boolean f = true;
            for (Object item : l) { if (!f) sb.append(","); f = false; sb.append(toJsonValue(item)); }
            return sb.append("]").toString();
        }
        return "\"" + esc(val.toString()) + "\"";
    }

    /**
     * The length is sent up front from the UTF-8 byte count, and closing the body stream completes
     * the exchange.
     */
    private void respond(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static String esc(String s) {
        // Null becomes an empty string. Backslash and quote are escaped first so the later
        // replacements are not double-escaped; CR is dropped, not escaped.
        if (s == null) return "";
        return s.replace("\\","\\\\").replace("\"","\\\"")
                .replace("\n","\\n").replace("\r","").replace("\t","\\t");
    }
}
