// Stand-in for the ad monitor's tracking server and the download host (servers that can't be
// had): a small HTTP server on the loopback address. A POST to <url>/v2/active_event,
// /v2/custom_event or /v2/extension_event whose body is the ad monitor's envelope is kept and
// answered as the tracking server answers; GET /files/NAME serves a file given to serveFile;
// anything else is refused.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class LoopbackServer {
    private static final List<String> EVENT_PATHS = Arrays.asList("/v2/active_event", "/v2/custom_event", "/v2/extension_event");
    private static final String ACCEPTED = "{\"stat\":1,\"data\":\"{\\\"status\\\":1,\\\"info\\\":\\\"ok\\\"}\"}\n";

    /** An accepted event: its path and the event data inside the envelope. */
    public static class Post {
        public final String path;
        public final JSONObject data;

        Post(String path, JSONObject data) {
            this.path = path;
            this.data = data;
        }
    }

    /** The events accepted, in the order they came. */
    public final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void serveFile(String name, byte[] body) {
        files.put("/files/" + name, body);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer = null;
        if ("POST".equals(exchange.getRequestMethod()) && EVENT_PATHS.contains(path)) {
            try {
                JSONObject envelope = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if ("ad_trace_new".equals(envelope.getString("act_id")) && envelope.has("version")) {
                    JSONObject data = new JSONObject(envelope.getString("data"));
                    if (envelope.getString("app_id").equals(data.getString("cp_app_id"))) {
                        posts.add(new Post(path, data));
                        answer = ACCEPTED.getBytes(StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception e) {
                answer = null;
            }
        } else if ("GET".equals(exchange.getRequestMethod())) {
            answer = files.get(path);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        }
        exchange.close();
    }
}
