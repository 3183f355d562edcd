// Stands in for the score and registration server the menu and the high-score lists
// talk to: keeps the registrations and scores it is sent and answers a list as a title
// line and "name TAB score" lines, best first ("order=asc": lowest first).
// Usage: java ScoreServer [port]   (the program finds it through Config.requestTarget/requestAction)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    final List<String[]> registrations = new ArrayList<>();
    final Map<String, List<Object[]>> lists = new HashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = new ScoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score server on port " + server.getAddress().getPort());
    }

    public HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    synchronized String answer(String path, Map<String, String> p) {
        String list = p.getOrDefault("start", "") + "/" + p.getOrDefault("end", "");
        List<Object[]> scores = lists.computeIfAbsent(list, k -> new ArrayList<>());
        if (path.startsWith("/register")) {
            registrations.add(new String[] { p.get("name"), p.get("email") });
            return "ok\n";
        }
        if (path.startsWith("/submit")) {
            scores.add(new Object[] { p.get("name"), Integer.valueOf(p.get("score")) });
            return "ok\n";
        }
        int sign = "asc".equals(p.get("order")) ? 1 : -1;
        List<Object[]> sorted = new ArrayList<>(scores);
        sorted.sort((a, b) -> sign * ((Integer) a[1]).compareTo((Integer) b[1]));
        StringBuilder text = new StringBuilder("High scores " + list + "\n");
        int size = Integer.parseInt(p.getOrDefault("size", "10"));
        for (int i = 0; i < sorted.size() && i < size; i++)
            text.append(sorted.get(i)[0]).append('\t').append(sorted.get(i)[1]).append('\n');
        return text.toString();
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        Map<String, String> params = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body.toString(StandardCharsets.UTF_8).trim()).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                params.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path + " " + params);
        byte[] reply;
        int status = 200;
        try {
            reply = answer(path, params).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            reply = ("bad request: " + e + "\n").getBytes(StandardCharsets.UTF_8);
            status = 400;
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
