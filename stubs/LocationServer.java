/*
 * Stand-in for the app's server, which is not known here: takes MainActivity's location upload
 * (POST /location, JSON with token, longitude and latitude) on this machine and prints it.
 * Start it with `java stubs/LocationServer.java`; res/values/values.xml points the app at it.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LocationServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/location", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("LocationServer listening on http://localhost:18080/location");
    }
}
