// Stand-in for the update server that DataAdapt asks: an HTTP server on 127.0.0.1 (any free port)
// that answers /back/api.php with the lines it was given, one per line, in the protocol DataAdapt
// reads (each line a Base64 JSON record with code, is_update, update_url, is_wap, wap_url; encode()
// makes such a line). DataAdapt is pointed at it with the system property "jumpweb.update.url".
package com.synotor.update;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public class UpdateServer {
    private final List<String> lines;
    private HttpServer server;

    public UpdateServer(List<String> lines) {
        this.lines = lines;
    }

    /** One line of the protocol: the JSON record in Base64. */
    public static String encode(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts serving and returns the URL to put in "jumpweb.update.url". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/back/api.php", exchange -> {
            StringBuilder body = new StringBuilder();
            for (String line : lines) {
                body.append(line).append('\n');
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/back/api.php";
    }

    public void stop() {
        server.stop(0);
    }
}
