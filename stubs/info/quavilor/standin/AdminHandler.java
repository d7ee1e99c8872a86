// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import info.quavilor.common.typesystem.ServiceStatus;
import info.quavilor.common.typesystem.Version;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.predefined.QuavilorIndex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Server code, indexes, configuration, rate limiting, status and version: /code, /index, /config, /banned, /status, /version.
 * GET or POST /code/B runs the code stored at /code/B/module as the body of a function of {@code input} (the
 * posted JSON, null for a GET) and answers its result as JSON.
 */
class AdminHandler implements StandInServer.Handler {

    private final StandInServer server;
    /**
     * Stored code by its path, e.g. /code/Todo/insert.
     */
    private final Map<String, String> code = new ConcurrentSkipListMap<>();
    private final Map<String, List<QuavilorIndex>> indexes = new ConcurrentHashMap<>();
    private volatile RuntimeConfiguration config = new RuntimeConfiguration(new Version(1));

    AdminHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        String path = "/" + String.join("/", call.path);
        if (call.is("GET", "code")) {
            call.send(200, new ArrayList<>(code.keySet()));
        } else if (call.is("GET", "code", null, null)) {
            call.send(200, storedCode(path));
        } else if (call.is("PUT", "code", null, null)) {
            code.put(path, call.text());
            call.send(200, call.text());
        } else if (call.is("DELETE", "code", null, null)) {
            code.remove(path);
            call.send(200, null);
        } else if (call.is("GET", "code", null) || call.is("POST", "code", null)) {
            call.sendBytes(200, "application/json", runModule(storedCode(path + "/module"), call.text()));
        } else if (call.is("GET", "index", null)) {
            call.send(200, indexes.getOrDefault(call.segment(1), List.of()));
        } else if (call.is("POST", "index", null)) {
            QuavilorIndex index = call.entity(QuavilorIndex.class);
            List<QuavilorIndex> list = indexes.computeIfAbsent(call.segment(1), b -> new CopyOnWriteArrayList<>());
            list.removeIf(i -> i.getKeys().equals(index.getKeys()));
            if (!index.isDrop()) {
                list.add(index);
            }
            call.send(200, null);
        } else if (call.is("DELETE", "index", null)) {
            indexes.remove(call.segment(1));
            call.send(200, null);
        } else if (call.is("GET", "config")) {
            call.send(200, config);
        } else if (call.is("PUT", "config")) {
            call.send(200, updateConfig(call));
        } else if (call.is("DELETE", "banned") || call.is("DELETE", "banned", null)) {
            System.out.println("Stand-in: rate limiting reset for " + (call.path.size() == 1 ? "every address" : call.segment(1)));
            call.send(200, null);
        } else if (call.is("GET", "status")) {
            call.send(200, ServiceStatus.OK);
        } else if (call.is("GET", "version")) {
            call.send(200, "stand-in 1.0");
        } else {
            return false;
        }
        return true;
    }

    private String storedCode(String path) {
        String stored = code.get(path);
        if (stored == null) {
            throw Failure.notFound("NotFound", "No code is stored at " + path + ".");
        }
        return stored;
    }

    /**
     * The JSON of what the module returns for the input JSON (none when empty).
     */
    private static byte[] runModule(String module, String input) throws Exception {
        ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();
        js.put("text", input.isEmpty() ? null : input);
        Object json = js.eval("JSON.stringify((function (input) {\n" + module + "\n})(text == null ? null : JSON.parse(text))) || 'null'");
        return ((String) json).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Stores the sent values at the next revision if If-Match names the current one.
     */
    private synchronized RuntimeConfiguration updateConfig(Call call) throws IOException {
        String ifMatch = call.header("If-Match");
        if (ifMatch == null || !Version.parse(ifMatch).equals(config.getRevision())) {
            throw Failure.outOfDate("The configuration is at revision " + config.getRevision() + ".");
        }
        RuntimeConfiguration sent = call.entity(RuntimeConfiguration.class);
        config = new RuntimeConfiguration(config.getRevision().next(), sent.getValues());
        return config;
    }
}
