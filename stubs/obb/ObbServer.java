// Stand-in for the game's OBB download server, which is not rebuilt here. It answers the form that
// DownloadTask POSTs (pn=<package>&vc=<version>[&ofs=<bytes already held>]) with the bytes of
// <dir>/main.<vc>.<pn>.obb from ofs on, or 404 when that file is absent.
// By hand: java stubs/obb/ObbServer.java DIR PORT
package obb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ObbServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("ObbServer: http://127.0.0.1:" + server.getAddress().getPort() + "/android/obb/ serves " + args[0]);
    }

    // Port 0 picks a free port; the caller stops the server.
    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(dir, exchange));
        server.start();
        return server;
    }

    static void serve(File dir, HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        File obb = new File(dir, "main." + form.get("vc") + "." + form.get("pn") + ".obb");
        long ofs = Long.parseLong(form.getOrDefault("ofs", "0"));
        long length = Math.max(0, obb.length() - ofs);
        System.out.println("ObbServer: " + exchange.getRequestMethod() + " " + body + " -> " + (obb.isFile() ? 200 : 404));
        if (!obb.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // A length of 0 would mean chunked to HttpServer; -1 sends Content-Length: 0.
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (InputStream in = new FileInputStream(obb); OutputStream out = exchange.getResponseBody()) {
            in.skip(ofs);
            in.transferTo(out);
        }
    }
}
