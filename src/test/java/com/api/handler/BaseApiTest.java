/*
 * Checks BaseApi end to end against a local HTTP server that echoes each request back as plain
 * text, so every test reads from the response what was actually sent. The server starts once on a
 * free loopback port before all tests and stops after them. The api helper points a fresh BaseApi
 * at that port. Two paths change the server's behaviour: /slow waits two seconds before answering,
 * and /redirect answers 302 with a Location of /echo. The body helper keeps only the echoed
 * request body, dropping the request line and headers.
 */
package com.api.handler;

import com.api.enums.ContentType;
import com.api.enums.MethodType;
import com.sun.net.httpserver.HttpServer;
import io.restassured.http.Header;
import io.restassured.response.Response;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static org.junit.Assert.*;

public class BaseApiTest {

    /**
     * Shared by all tests: startServer sets it and api() reads its port, so every test relies on
     * startServer having run first.
     */
    private static HttpServer server;

    /** Answers with what it received: "METHOD URI", one "name: value" line per header, a blank line, the body. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on a pooled thread, so a sleeping /slow exchange does not hold up the
        // server's dispatcher.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                // Two seconds is longer than the 500 ms timeouts in socketTimeoutEndsSlowRequest;
                // if the sleep is interrupted, the interrupt flag is restored.
                try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            if (path.equals("/redirect")) {
                exchange.getResponseHeaders().add("Location", "/echo");
                // A length of -1 means no response body is sent.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            // The raw path and query keep percent escapes as received, which
            // urlEncodesParamsOnlyWhenFlagged needs to tell single from double encoding.
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
            if (exchange.getRequestURI().getRawQuery() != null) echo.append('?').append(exchange.getRequestURI().getRawQuery());
            echo.append('\n');
            // Header names are lower-cased so assertions match whatever case the client used, and
            // each value gets its own line; for example, X-One: 1 echoes as "x-one: 1".
            exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> echo.append(name.toLowerCase()).append(": ").append(v).append('\n')));
            // The blank line separates the echoed headers from the body, and body() splits on it.
            echo.append('\n').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = echo.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The length is the UTF-8 byte count rather than the string length, because one
            // character can take several bytes.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Each call builds a new BaseApi, so settings never carry over between tests; method may be
     * null.
     */
    private static BaseApi api(String path, MethodType method) {
        BaseApi api = new BaseApi();
        api.setBaseUrL("http://127.0.0.1:" + server.getAddress().getPort());
        api.setEndpointPath(path);
        api.setMethod(method);
        return api;
    }

    private static String body(Response response) {
        String echo = response.asString();
        // The echo always contains "\n\n" after the headers, so this returns what follows it, or
        // "" when the request had no body.
        return echo.substring(echo.indexOf("\n\n") + 2);
    }

    @Test
    public void sendsEachMethodToBaseUrlAndPathAndLogsIt() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Stdout is captured to check request and response logging, and it is restored in finally
        // so that a failed assertion doesn't leave output redirected.
        System.setOut(new PrintStream(log, true));
        try {
            for (MethodType method : MethodType.values()) {
                Response response = api("/echo", method).execute();
                assertEquals(200, response.getStatusCode());
                // The first echoed line is "METHOD /echo", so this one check covers both the verb
                // and the path.
                assertTrue(response.asString().startsWith(method + " /echo\n"));
            }
        } finally {
            System.setOut(stdout);
        }
        assertTrue(log.toString().contains("Request method:\tDELETE"));
        assertTrue(log.toString().contains("HTTP/1.1 200 OK"));
    }

    @Test
    public void sendsBodyWithContentType() {
        BaseApi api = api("/echo", MethodType.POST);
        api.setContentType(ContentType.JSON);
        api.setBody("{\"id\":7}");
        Response response = api.execute();
        assertTrue(response.asString().contains("content-type: application/json"));
        // The body arrives byte for byte as set.
        assertEquals("{\"id\":7}", body(response));
    }

    @Test
    public void sendsHeaders() {
        BaseApi api = api("/echo", MethodType.GET);
        api.addHeader("X-One", "1");
        api.addHeaders(Arrays.asList(new Header("X-Two", "2"), new Header("X-Three", "3")));
        String echo = api.execute().asString();
        assertTrue(echo.contains("x-one: 1\n"));
        assertTrue(echo.contains("x-two: 2\n"));
        assertTrue(echo.contains("x-three: 3\n"));
    }

    @Test
    public void addsAndRemovesQueryParams() {
        BaseApi api = api("/echo", MethodType.GET);
        api.addQueryParam("a", 1);
        // Map.of has no fixed order, so the checks below test only whether each pair is present,
        // not where it appears.
        api.addQueryParams(Map.of("b", "2", "c", "3"));
        api.removeQueryParam("b");
        // The first line holds the path and the query.
        String line = api.execute().asString().split("\n")[0];
        assertTrue(line.contains("a=1"));
        assertTrue(line.contains("c=3"));
        assertFalse(line.contains("b=2"));

        api.removeAllQueryParams();
        // With every query param cleared, no '?' is sent and the line is exactly "GET /echo".
        assertEquals("GET /echo", api.execute().asString().split("\n")[0]);
    }

    @Test
    public void addsAndRemovesPathParams() {
        // Braced segments are placeholders, filled from path params by name.
        BaseApi api = api("/users/{id}/{section}", MethodType.GET);
        api.addPathParam("id", 7);
        api.addPathParams(Map.of("section", "posts", "unused", "x"));
        api.removePathParam("unused");
        assertTrue(api.execute().asString().startsWith("GET /users/7/posts\n"));

        api.removeAllPathParams();
        // With the placeholders left unfilled, execute is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, api::execute);
    }

    @Test
    public void addsAndRemovesFormBodyParams() {
        BaseApi api = api("/echo", MethodType.POST);
        api.addFormBodyParam("a", "1");
        api.addFormBodyParams(Map.of("b", "2", "c", "3"));
        api.removeFormBodyParam("b");
        Response response = api.execute();
        assertTrue(response.asString().contains("content-type: application/x-www-form-urlencoded"));
        List<String> fields = Arrays.asList(body(response).split("&"));
        // Only two fields remain because b was removed; their order is not checked.
        assertEquals(2, fields.size());
        assertTrue(fields.containsAll(Arrays.asList("a=1", "c=3")));

        api.removeAllFormBodyParams();
        // After every form param is cleared, the echoed body is empty.
        assertEquals("", body(api.execute()));
    }

    @Test
    public void sendsMultipartFilesAndTexts() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "file content");
        BaseApi api = api("/echo", MethodType.POST);
        api.addMultiPart("plainFile", file);
        api.addMultiPart("csvFile", file, "text/csv");
        api.addMultiPart("note", "hello");
        api.addMultiPart("page", "<p>hi</p>", "text/html");
        String body = body(api.execute());
        // A file part with no given type is expected as application/octet-stream, and a text part
        // with no type as text/plain.
        assertTrue(body.contains("name=\"plainFile\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream"));
        assertTrue(body.contains("name=\"csvFile\"; filename=\"" + file.getName() + "\"\r\nContent-Type: text/csv"));
        assertTrue(body.contains("file content"));
        assertTrue(body.contains("name=\"note\"\r\nContent-Type: text/plain"));
        assertTrue(body.contains("hello"));
        assertTrue(body.contains("name=\"page\"\r\nContent-Type: text/html"));
    }

    @Test
    public void sendsFormUrlEncodedFields() {
        BaseApi api = api("/echo", MethodType.POST);
        api.addFormURLEncoded("a", "1");
        api.addFormURLEncoded(Map.of("b", "x y"));
        Response response = api.execute();
        assertTrue(response.asString().contains("content-type: application/x-www-form-urlencoded"));
        // The space in "x y" is expected as %20, not '+'.
        assertTrue(Arrays.asList(body(response).split("&")).containsAll(Arrays.asList("a=1", "b=x%20y")));
    }

    @Test
    public void sendsCookie() {
        BaseApi api = api("/echo", MethodType.GET);
        api.setCookie("session");
        assertTrue(api.execute().asString().contains("cookie: session"));
    }

    @Test
    public void sendsPreemptiveBasicAuth() {
        BaseApi api = api("/echo", MethodType.GET);
        api.setBasicAuth("user", "pass");
        // The Authorization header must be on the first request, sent without waiting for a 401
        // challenge.
        assertTrue(api.execute().asString().contains("authorization: Basic dXNlcjpwYXNz\n"));
    }

    @Test
    public void socketTimeoutEndsSlowRequest() {
        BaseApi api = api("/slow", MethodType.GET);
        api.setApiTimeOut(500L, 500L);
        // The 500 ms timeouts end the wait before /slow answers.
        assertThrows(SocketTimeoutException.class, api::execute);
    }

    @Test
    public void followsRedirectsOnlyWhenFlagged() {
        BaseApi api = api("/redirect", MethodType.GET);
        api.setRedirectFlag(false);
        // With the flag off, the 302 comes back as is; the fresh BaseApi below keeps the default
        // and ends at /echo with 200.
        assertEquals(302, api.execute().getStatusCode());

        Response followed = api("/redirect", MethodType.GET).execute();
        assertEquals(200, followed.getStatusCode());
        assertTrue(followed.asString().startsWith("GET /echo\n"));
    }

    @Test
    public void urlEncodesParamsOnlyWhenFlagged() {
        BaseApi api = api("/echo", MethodType.GET);
        api.addQueryParam("q", "a%2Fb");
        api.setUrlEncodingFlag(true);
        // With the flag on, the '%' in a%2Fb is itself encoded as %25, giving a%252Fb; with it
        // off, the value goes out as written.
        assertEquals("GET /echo?q=a%252Fb", api.execute().asString().split("\n")[0]);
        api.setUrlEncodingFlag(false);
        assertEquals("GET /echo?q=a%2Fb", api.execute().asString().split("\n")[0]);
    }

    @Test
    public void executeWithoutMethodThrowsOwnError() {
        // A null method makes execute throw its own RuntimeException carrying this message.
        RuntimeException error = assertThrows(RuntimeException.class, api("/echo", null)::execute);
        assertEquals("Request Api Method Not Specified...!", error.getMessage());
    }
}
