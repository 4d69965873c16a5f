/*
 * Stand-in for the service server that deployment targets: takes a PUT of a service package with
 * the Basic credentials it was started with and stores it in a folder (201); other credentials
 * get 401. Listens on loopback only.
 * Run: DeployTarget <port> <folder> <user> <password>
 */
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

public class DeployTarget {

    private final HttpServer server;

    public DeployTarget(int port, File folder, String user, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status;
            if (!"PUT".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                String name = new File(exchange.getRequestURI().getPath()).getName();
                try (InputStream in = exchange.getRequestBody()) {
                    Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                status = 201;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address to deploy to, e.g. http://localhost:8080 */
    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        DeployTarget target = new DeployTarget(Integer.parseInt(args[0]), folder, args[2], args[3]);
        System.out.println("Deploy target " + target.getAddress() + " storing packages in " + folder.getAbsolutePath());
    }
}
