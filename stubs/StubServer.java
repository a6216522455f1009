/*
 * Stand-in for the two outside hosts that the app reads: the provider catalogue site and the
 * forum with the printable topic pages and the archives. Neither can be reached here, so this
 * small HTTPS server answers for both on port 443 of this machine, serving the files under
 * stubs/www/<host name>/. stubs/hosts points both host names at 127.0.0.1 for the JVM that runs
 * the app, and the build makes the self-signed certificate (target/stubs/server.p12) and the
 * trust store that goes with it.
 *
 * A request for <path>?<query> is answered with the file www/<host><path>_<query>, where the
 * query's '?', '&' and '=' are written as '_'. GET and POST are answered alike. The server ends
 * when the process that started it ends.
 *
 * Usage: java StubServer <key store (PKCS12, password changeit)>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Path ROOT = Paths.get("www").toAbsolutePath();

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        // A server of an earlier build may still be ending: the port is tried again for a while.
        HttpsServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                if (tries == 50) throw e;
                Thread.sleep(200);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::serve);
        // A connection that is opened and left without a request must not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
    }

    static void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String query = exchange.getRequestURI().getRawQuery();
        String name = exchange.getRequestURI().getPath() + (query == null ? "" : "_" + query.replaceAll("[?&=]", "_"));
        Path file = ROOT.resolve(host + name).normalize();
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".zip") ? "application/zip" : "text/html; charset=utf-8";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
