// Stand-in for the game's online server, an online service of the game's maker that cannot be
// had and is treated as a billing service. It listens on 127.0.0.1:8251, the port of the URL in
// the texts (252), prints each request's method, path and its b, id and a headers, and answers
// every request unpaid (HTTP 402), so MainCanvas.checkUpdate returns false and caption 251 stays.
// Run: java stubs/server/OnlineServer.java
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class OnlineServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8251), 0);
        server.createContext("/", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " b=" + headers.getFirst("b") + " id=" + headers.getFirst("id") + " a=" + headers.getFirst("a"));
            exchange.sendResponseHeaders(402, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Online server stand-in on http://127.0.0.1:8251/, answering 402");
    }
}
