/*
 * Stand-in for the app's version server (the address in Constant.URL_NEWEST_VERSION), which can't be had.
 * GET /jframe/api/version/newest_version answers the record with the highest id among the data folder's
 * *.json files (one version record a file, in VersionModel's field names); any other GET path serves the
 * file of that name from the folder. Start: java versionserver.VersionServer <port> <data folder>
 */
package versionserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VersionServer {
    static final String NEWEST_VERSION = "/jframe/api/version/newest_version";

    public static HttpServer start(InetSocketAddress address, final File folder) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (path.equals(NEWEST_VERSION)) {
                reply(exchange, 200, newest(folder).toString().getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    static JsonObject newest(File folder) throws IOException {
        JsonObject newest = null;
        File[] records = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File record : records == null ? new File[0] : records) {
            JsonObject version = JsonParser.parseString(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (newest == null || version.get("id").getAsInt() > newest.get("id").getAsInt()) {
                newest = version;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", newest == null ? -1 : 0);
        answer.addProperty("msg", newest == null ? "no version" : "success");
        answer.add("data", newest);
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new InetSocketAddress(Integer.parseInt(args[0])), new File(args[1]));
        System.out.println("version server on port " + args[0] + ", data " + args[1]);
    }
}
