/*
 * STAND-IN for the base host that Cgi calls (a server that can't be had), on this machine's
 * loopback: POST /addFeature {palmId, palmFeature} keeps the feature (base64) under its palmId;
 * POST /getIdentification {palmFeature} identifies it against the kept ones with the palm
 * recognition stand-in, best score 60 or more. Answers are JSON {code, msg[, palmId, score]}, code
 * 0 for success; other paths get 404.
 */
package standin;

import android.util.Base64;

import com.lorbelor.palm.JXPalmNative;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BaseHostServer implements AutoCloseable {
    private static final int MATCH_SCORE = 60;

    private final HttpServer server;
    private final Map<String, byte[]> features = new LinkedHashMap<>();

    public BaseHostServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The ip argument that Cgi takes, e.g. http://127.0.0.1:port */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            if (path.equals("/addFeature")) {
                String palmId = request.getString("palmId");
                features.put(palmId, Base64.decode(request.getString("palmFeature"), Base64.DEFAULT));
                answer = message(0, "added").put("palmId", palmId);
            } else if (path.equals("/getIdentification")) {
                answer = identify(Base64.decode(request.getString("palmFeature"), Base64.DEFAULT));
            } else {
                status = 404;
                answer = message(404, "no such path: " + path);
            }
        } catch (Exception e) {
            status = 400;
            answer = message(400, "bad request: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject message(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONObject identify(byte[] feature) throws Exception {
        String best = null;
        int bestScore = 0;
        for (Map.Entry<String, byte[]> palm : features.entrySet()) {
            int[] scores = JXPalmNative.compare(feature, palm.getValue());
            int score = Math.max(scores[0], scores[1]);
            if (best == null || score > bestScore) {
                best = palm.getKey();
                bestScore = score;
            }
        }
        if (best == null || bestScore < MATCH_SCORE) {
            return message(1, "not identified").put("score", bestScore);
        }
        return message(0, "identified").put("palmId", best).put("score", bestScore);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
