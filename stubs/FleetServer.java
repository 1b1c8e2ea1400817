// Stand-in for the fleet server, the app's only server, which can't be had here.
// Run: java stubs/FleetServer.java (as root: it listens on 127.0.0.1 port 80, where stubs/hosts
// points the fleet server's host name). POST /gps_pos/ takes a position report as a form,
// prints its fields on one line and answers 200.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FleetServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/gps_pos/", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder report = new StringBuilder("report:");
            for (String field : form.split("&")) {
                report.append(' ').append(URLDecoder.decode(field, StandardCharsets.UTF_8));
            }
            System.out.println(report);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Fleet server stand-in listening on 127.0.0.1:80");
    }
}
