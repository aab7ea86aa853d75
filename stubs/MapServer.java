/*
 * Stand-in for the game's map server, which cannot be had here. It serves GET /maps/<id> with the
 * map package kept in the file <folder>/<id> (the layout MapDownloadForm.run reads) and answers 404
 * for an id it does not hold. The game keeps asking www.mapsite.example; start it with the JVM
 * properties http.proxyHost=127.0.0.1 and http.proxyPort=<port> to reach this server.
 *
 * Run: java stubs/MapServer.java [port] [folder]   (port 0 takes a free one; it prints the port)
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MapServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/maps");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("map server on port " + server.getAddress().getPort());
    }

    static void serve(HttpExchange exchange, File folder) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/maps/".length());
        File map = new File(folder, id);
        boolean known = "GET".equals(exchange.getRequestMethod()) && id.matches("[0-9A-Za-z_-]+") && map.isFile();
        byte[] body = known ? Files.readAllBytes(map.toPath()) : "no such map".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", known ? "application/octet-stream" : "text/plain");
        exchange.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
