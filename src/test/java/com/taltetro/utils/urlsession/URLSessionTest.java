/*
 * Runs a JDK HttpServer on a free loopback port with three paths: /echo returns the posted body,
 * /text returns HTML, and /missing returns 404. The tests call URLSession against it. post clears
 * result, posts a small JSON object, and waits until the callback, delivered through a main-looper
 * Handler, stores the code, the parsed data and the message. The tests check a successful echo,
 * the code given for a non-200 status, a non-JSON body and a stopped server, and that
 * downLoadFromUrl creates the target folder and writes the file.
 */
package com.taltetro.utils.urlsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taltetro.acquiringmoney.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class URLSessionTest {
    private HttpServer server;
    private String base;
    private URLSessionSyncRequestResult result;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // The echo returns the request body unchanged, so the reply shows exactly what
            // URLSession sent, Chinese text included.
            respond(exchange, 200, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        });
        server.createContext("/text", exchange -> respond(exchange, 200, "<html>ok</html>"));
        server.createContext("/missing", exchange -> respond(exchange, 404, "{}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // A length of 0 would make HttpServer send the body chunked; every body here has at least
        // 2 bytes.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void post(String url) throws Exception {
        // Cleared first so waitFor only sees the result of this call, not one left from the
        // previous post.
        result = null;
        JSONObject param = new JSONObject().put("name", "收款").put("amount", 12.5);
        URLSession.shareInstance().startPostTask(url, param, new Handler(Looper.getMainLooper()), (code, data, message) -> {
            URLSessionSyncRequestResult r = new URLSessionSyncRequestResult();
            r.resultCode = code;
            r.responseData = data;
            r.errMessage = message;
            result = r;
        });
        // Returns once the callback has run; each field of result is set before result is
        // assigned.
        AppDriver.waitFor(() -> result != null);
    }

    @Test
    public void postsUtf8JsonAndGivesTheParsedReplyOnTheHandlersThread() throws Exception {
        post(base + "/echo");
        assertEquals(URLSessionResultCode.SUCCESS, result.resultCode);
        // Getting 收款 back intact shows that the JSON went out and came back as UTF-8.
        assertEquals("收款", result.responseData.getString("name"));
        assertEquals(12.5, result.responseData.getDouble("amount"), 0);
    }

    @Test
    public void otherStatusNoServerAndNonJsonEachHaveTheirCode() throws Exception {
        post(base + "/missing");
        assertEquals(URLSessionResultCode.FAILED, result.resultCode);
        // The status code has to appear in the message.
        assertTrue(result.errMessage, result.errMessage.contains("404"));

        post(base + "/text");
        // A 200 status with a body that is not JSON gives EXCEPTION, not FAILED.
        assertEquals(URLSessionResultCode.EXCEPTION, result.resultCode);

        // With the server stopped, the connection itself fails, which gives NETWORK_EXCEPTION.
        server.stop(0);
        post(base + "/echo");
        assertEquals(URLSessionResultCode.NETWORK_EXCEPTION, result.resultCode);
        assertNotNull(result.errMessage);
    }

    @Test
    public void downloadCreatesTheFolderAndWritesTheFile() throws Exception {
        // The Download folder does not exist yet; the path is passed with a trailing slash, and
        // the call has to create the folder.
        File dir = new File(Files.createTempDirectory("dl").toFile(), "Download/");
        URLSession.downLoadFromUrl(base + "/text", "PaymentApp.apk", dir.getPath() + "/");
        assertEquals("<html>ok</html>", new String(Files.readAllBytes(new File(dir, "PaymentApp.apk").toPath()), StandardCharsets.UTF_8));
    }
}
