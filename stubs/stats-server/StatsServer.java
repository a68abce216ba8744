/*
 * Stand-in for the statistics server that LogSearchRequests reports to (not reachable here).
 * It serves /Mietpreis-Atlas/Store.jsp, records the parameters of each request as one line in a
 * file and on its output, and answers 200. Not part of the app's classpath.
 *
 * Start: java stubs/stats-server/StatsServer.java PORT LOGFILE
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StatsServer {

    private static final String[] PARAMS = {"deviceId", "locationLatitude", "locationLongitude",
            "searchLatitude", "searchLongitude", "searchPhrase"};

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String logFile = args[1];
        new File(logFile).getAbsoluteFile().getParentFile().mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Mietpreis-Atlas/Store.jsp", exchange -> {
            String line = record(exchange.getRequestURI().getRawQuery());
            synchronized (StatsServer.class) {
                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.write(line + "\n");
                }
                System.out.println(line);
            }
            byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("statistics server on port " + port + ", recording to " + logFile);
    }

    /** The known parameters of a query, in a fixed order, as "name=value" separated by tabs. */
    static String record(String query) {
        StringBuilder line = new StringBuilder();
        for (String name : PARAMS) {
            String value = "";
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).equals(name)) {
                        value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    }
                }
            }
            if (line.length() > 0) {
                line.append('\t');
            }
            line.append(name).append('=').append(value);
        }
        return line.toString();
    }
}
