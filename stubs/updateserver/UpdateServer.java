/*
 * Stand-in for the app's update server (https://downloads.example/autoupdate/), which can't be reached
 * from these machines: serves the files of a folder (version.json, autoupdate.apk) at /autoupdate/...
 * on this machine, 404 for what the folder lacks. By hand: java stubs/updateserver/UpdateServer.java PORT FOLDER
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/autoupdate/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/autoupdate/".length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("serving " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/autoupdate/");
    }
}
