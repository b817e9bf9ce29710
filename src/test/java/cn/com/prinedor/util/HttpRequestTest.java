package cn.com.prinedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private HttpServer server;
    private String base;
    private final List<String> uploads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            byte[] body = ("line1\n" + exchange.getRequestURI().getRawQuery()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/upload", exchange -> {
            uploads.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
            byte[] body = "ok\r\ndone".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getMergesTheQueryWithAddedParamsEncoded() {
        String body = new HttpRequest(base + "/echo?a=1&b=x y&c=")
                .setParams("c", "中 文").setParams(new String[][]{{"d", "&"}, {"a", "2"}}).get();
        assertEquals(new HashSet<>(Arrays.asList("a=2", "b=x+y", "c=%E4%B8%AD+%E6%96%87", "d=%26")),
                new HashSet<>(Arrays.asList(body.substring("line1".length()).split("&"))));
        assertEquals("line1c=%D6%D0", new HttpRequest(base + "/echo").setCharacterEncoding("GBK").setParams("c", "中").get());
    }

    @Test
    public void getGivesEmptyForAnotherStatusOrATimeout() {
        assertEquals("", new HttpRequest(base + "/missing").get());
        long start = System.currentTimeMillis();
        assertEquals("", new HttpRequest(base + "/slow").setReadTimeout(200).get());
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test
    public void postSendsOneMultipartPartAndHandsOnTheBody() throws Exception {
        List<Message> answers = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(Message.obtain(msg)));
        byte[] data = {0, 1, 2, '\r', '\n', (byte) 0xff};
        ServerSocket closed = new ServerSocket(0);
        int closedPort = closed.getLocalPort();
        closed.close();
        new HttpRequest(base + "/upload").post(new ByteArrayInputStream(data), "a.bin", "file", handler);
        new HttpRequest(base + "/upload").post(null, "b.bin", "file", handler);
        new HttpRequest("http://127.0.0.1:" + closedPort + "/upload").post(new ByteArrayInputStream(data), "c.bin", "file", handler);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, uploads.size());
        String[] request = uploads.get(0).split("\n", 2);
        String boundary = request[0].substring(request[0].indexOf("boundary=") + "boundary=".length());
        String body = request[1];
        assertTrue(body.startsWith("--" + boundary + "\r\n"));
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
        assertEquals(2, body.split("--" + boundary, -1).length - 1);
        String headers = body.substring(0, body.indexOf("\r\n\r\n"));
        assertTrue(headers.contains("name=\"file\"") && headers.contains("filename=\"a.bin\""));
        String part = body.substring(headers.length() + 4, body.length() - ("\r\n--" + boundary + "--\r\n").length());
        assertEquals(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1), part);
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).what);
        assertEquals("okdone", answers.get(0).obj);
        assertTrue(ShadowLog.getLogsForTag("HttpRequest").stream().anyMatch(log -> log.type == Log.ERROR));
    }
}
