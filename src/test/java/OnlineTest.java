/*
 * Runs a local HttpServer that answers the online check MainCanvas.checkUpdate makes when a new
 * game plays caption 251. Each request is logged as its method, path, b, id and a headers and body
 * length, and its body is kept, so tests can compare them afterwards. Whether a coded list comes
 * back decides whether caption object 0 of area 0 ends up hidden for good.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Caption 251 and its online check (MainCanvas.checkUpdate). */
public class OnlineTest {
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<byte[]>());
    HttpServer server;
    String list;

    @After
    public void stop() {
        server.stop(0);
        // Points texts[252] back at port 8251, where the first test's server listens, since the
        // other test sets it elsewhere.
        MainCanvas.texts[252] = "http://127.0.0.1:8251/list";
    }

    /** Serves on this machine: /list answers the list when there is one, paths under /ok 200, the rest status. */
    String serve(int port, int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) body.write(buffer, 0, n);
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " b=" + headers.getFirst("b") + " id="
                    + headers.getFirst("id") + " a=" + headers.getFirst("a") + " " + body.size());
            bodies.add(body.toByteArray());
            byte[] answer = path.equals("/list") && list != null ? coded(list) : new byte[0];
            // A length of -1 sends no body, which happens whenever the answer is empty, whatever
            // the status.
            exchange.sendResponseHeaders(answer.length > 0 || path.startsWith("/ok") ? 200 : status, answer.length > 0 ? answer.length : -1);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The list as the server sends it: each byte XORed with the one sent before it. */
    static byte[] coded(String list) {
        byte[] bytes = list.getBytes();
        // Each byte is XORed with the already coded byte before it, so x, y, z go out as x, x^y,
        // x^y^z.
        for (int i = 1; i < bytes.length; i++) bytes[i] ^= bytes[i - 1];
        return bytes;
    }

    @Test
    public void caption251AsksTheServerWhichAnswersUnpaidSoTheCaptionStays() throws IOException {
        // 402 answers the list request, so no further request follows and the caption stays.
        serve(8251, 402);
        Play.newGame();
        assertEquals("GET /list b=GameClient3-S40-mbox-0 id=APP_ID a= 0", requests.get(0));
        assertEquals(1, requests.size());
        assertFalse(Play.hidden(0, 0));
        assertEquals(0, Play.game.findObjectById((byte) 0)[5] & 8);
    }

    @Test
    public void aPaidListIsRequestedInFullAndHidesTheCaptionForGood() throws IOException {
        String base = serve(0, 404);
        list = "\2GET\0" + base + "/ok/get\0POST\0" + base + "/ok/post\0";
        Play.start();
        // Set once the game has started and before newGame runs the check.
        MainCanvas.texts[252] = base + "/list";
        Play.newGame();
        assertTrue(Play.hidden(0, 0));
        assertEquals(3, requests.size());
        assertTrue(requests.get(1).startsWith("GET /ok/get "));
        assertEquals("POST /ok/post b=null id=null a=null 13", requests.get(2));
        assertArrayEquals(new byte[] {57, 48, 48, 32, 83, 117, 99, 99, 101, 115, 115, 13, 10}, bodies.get(2));
        list = "\1GET\0" + base + "/missing\0";
        // The list is fetched again as request 3; its one GET to /missing gets 404, so checkUpdate
        // returns false.
        assertFalse(MainCanvas.checkUpdate());
        assertEquals("GET /missing b=null id=null a=null 0", requests.get(4));
    }
}
