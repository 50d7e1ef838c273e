/*
 * Stand-in for the app's REST API and chat server (it can't be had here): the server itself.
 * One Undertow listener on 127.0.0.1 serves the form POST API at the host root (Routes), the
 * photo files under /photos/, and the chat WebSocket at /im (Chat). The session rides in the
 * cookie "session_id". Settings: -Dserver.port (default 8080, 0 = any free port) and
 * -Dserver.data (default target/server-data, relative to the working folder).
 */
package com.alnenia.swingers.dating.threefun.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.server.handlers.PathHandler;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormEncodedDataDefinition;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.server.handlers.form.MultiPartParserDefinition;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.server.handlers.resource.ResourceHandler;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

public final class ThreeFunServer {

    /** Name of the session cookie the app's cookie jar must keep (login replies also carry session_id). */
    public static final String SESSION_COOKIE = "session_id";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** What a request did, for its log line (user id, error code). */
    static final AttachmentKey<StringBuilder> NOTE = AttachmentKey.create(StringBuilder.class);

    private final Undertow undertow;
    private final int port;
    private final Store store = new Store();
    private final Chat chat;
    private final Routes routes;
    private final FormParserFactory forms;
    private final Path dataDir;

    private ThreeFunServer(int wantedPort, File data) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dataDir = data.toPath().toAbsolutePath();
        Path photos = Files.createDirectories(dataDir.resolve("photos"));
        Path tmp = Files.createDirectories(dataDir.resolve("tmp"));
        chat = new Chat(store);
        routes = new Routes(store, chat, photos);

        MultiPartParserDefinition multipart = new MultiPartParserDefinition(tmp);
        multipart.setMaxIndividualFileSize(20L * 1024 * 1024);
        multipart.setDefaultEncoding("UTF-8");
        forms = FormParserFactory.builder(false)
                .addParsers(new FormEncodedDataDefinition().setDefaultEncoding("UTF-8"), multipart)
                .build();

        ResourceHandler files = new ResourceHandler(new PathResourceManager(photos));
        files.setDirectoryListingEnabled(false);

        HttpHandler api = new BlockingHandler(this::api);
        PathHandler paths = Handlers.path(api)
                .addPrefixPath("/photos", ex -> {
                    if (ex.getRelativePath().endsWith("/") || ex.getRelativePath().isEmpty()) ex.setStatusCode(404).endExchange();
                    else files.handleRequest(ex);
                })
                .addExactPath("/im", Handlers.websocket(chat, api));

        HttpHandler root = exchange -> {
            long start = System.nanoTime();
            exchange.putAttachment(NOTE, new StringBuilder());
            exchange.addExchangeCompleteListener((ex, next) -> {
                log(ex.getRequestMethod() + " " + ex.getRequestPath() + " " + ex.getStatusCode() + " "
                        + (System.nanoTime() - start) / 1_000_000 + "ms" + ex.getAttachment(NOTE));
                next.proceed();
            });
            paths.handleRequest(exchange);
        };
        undertow = Undertow.builder().addHttpListener(wantedPort, "127.0.0.1").setHandler(root).build();
        undertow.start();
        port = ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port); data (photos) go under dataDir. */
    public static ThreeFunServer start(int port, File dataDir) throws IOException {
        return new ThreeFunServer(port, dataDir);
    }

    /** The port it listens on. */
    public int getPort() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        chat.closeAll();
        undertow.stop();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("server.port", 8080);
        File data = new File(System.getProperty("server.data", "target/server-data"));
        ThreeFunServer server = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        log("ThreeFun stand-in server on " + server.baseUrl() + " (chat ws://127.0.0.1:" + server.port
                + "/im), data in " + server.dataDir);
    }

    static void log(String line) {
        System.out.println(Store.TIME.format(Instant.now()) + " " + line);
    }

    // ---------------------------------------------------------------- requests

    /** Everything but /photos and the WebSocket upgrade, on a worker thread in blocking mode. */
    private void api(HttpServerExchange ex) throws Exception {
        String path = ex.getRequestPath();
        if (Methods.GET.equals(ex.getRequestMethod()) || Methods.HEAD.equals(ex.getRequestMethod())) {
            String page = Routes.PAGES.get(path);
            if (page == null) {
                text(ex, 404, "text/plain", "Not Found");
            } else {
                text(ex, 200, "text/html; charset=utf-8", page);
            }
            return;
        }
        Routes.Route route = routes.get(path);
        if (route == null) {
            text(ex, 404, "text/plain", "Not Found");
            return;
        }
        if (!Methods.POST.equals(ex.getRequestMethod())) {
            text(ex, 405, "text/plain", "Method Not Allowed");
            return;
        }
        FormDataParser parser = forms.createParser(ex);
        Object reply;
        Routes.Req req = null;
        try {
            // uploads sit in <data>/tmp until the parser is closed
            FormData form = parser == null ? null : parser.parseBlocking();
            req = new Routes.Req(ex, form, store);
            synchronized (store) {
                reply = route.handle(req);
            }
        } catch (Store.ApiError e) {
            ex.getAttachment(NOTE).append(" error_code=").append(e.code).append(" (").append(e.getMessage()).append(')');
            reply = Map.of("error_code", e.code);
        } catch (IOException e) {
            ex.getAttachment(NOTE).append(" error_code=" + Store.BAD_INPUT + " (unreadable form: " + e.getMessage() + ")");
            reply = Map.of("error_code", Store.BAD_INPUT);
        } finally {
            if (parser != null) parser.close();
        }
        if (req != null && req.me != null) ex.getAttachment(NOTE).insert(0, " usr_id=" + req.me.id);
        json(ex, reply);
    }

    private static void json(HttpServerExchange ex, Object body) {
        text(ex, 200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void text(HttpServerExchange ex, int status, String type, String body) {
        ex.setStatusCode(status);
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, type);
        ex.getResponseSender().send(body);
    }
}
