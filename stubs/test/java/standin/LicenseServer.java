/*
 * STAND-IN for the palm SDK's licence server, on this machine's loopback. It always refuses: every
 * request to /common/license/v1/checkLicense is answered {code: 1001, message} and no licence is
 * ever issued. It keeps the last request (headers and body) for a run to read.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer implements AutoCloseable {
    public static final int REFUSED = 1001;

    private final HttpServer server;
    public volatile Headers lastHeaders;
    public volatile String lastBody;

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/common/license/v1/checkLicense", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            try {
                answer = new JSONObject().put("code", REFUSED).put("message", "no licence for this device").toString();
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/common/license/v1/checkLicense";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
