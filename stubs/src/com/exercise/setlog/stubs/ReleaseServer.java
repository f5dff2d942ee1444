/*
 * Stand-in for Set Log's release server (the real one, DOWNLOAD_BASE_URL in update/AppUpdater.kt,
 * is outside this project). It serves the files of one folder over HTTP on 127.0.0.1:
 * latest.json, latest.json.sig and the APK that latest.json names, and it holds the private half
 * of the release signing key (EC P-256; update/UpdateVerifier.kt embeds the public half).
 * latest.json.sig is the Base64 of the SHA256withECDSA signature over latest.json's bytes.
 *
 * Run (no build needed):  java stubs/src/com/exercise/setlog/stubs/ReleaseServer.java <folder> [port]
 * signs <folder>/latest.json into latest.json.sig, then serves <folder> until stopped.
 * Point the app at it with the system property setlog.update.baseUrl=http://127.0.0.1:<port>/
 * The tests compile it as a test source (pom: build-helper add-test-source stubs/src).
 */
package com.exercise.setlog.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class ReleaseServer implements AutoCloseable {

    /** Private half of the release signing key (PKCS#8, Base64); lives only with the stand-in. */
    private static final String PRIVATE_KEY =
        "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCDMuRwwX2NCnMQm2fBbBP+Yf2lxRjoazHwdheu3aM/r2A==";

    private final HttpServer server;

    /** Serves [folder] on 127.0.0.1:[port] (0 picks a free port). */
    public ReleaseServer(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(root)
                        || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                String type = file.toString().endsWith(".json") ? "application/json"
                    : file.toString().endsWith(".apk") ? "application/vnd.android.package-archive"
                    : "text/plain";
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** Base URL to put in setlog.update.baseUrl (ends with a slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Signs the bytes of [folder]/latest.json and writes the signature to latest.json.sig. */
    public static void sign(Path folder) throws IOException, GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(KeyFactory.getInstance("EC")
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        signature.update(Files.readAllBytes(folder.resolve("latest.json")));
        String text = Base64.getEncoder().encodeToString(signature.sign()) + "\n";
        Files.write(folder.resolve("latest.json.sig"), text.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ReleaseServer <folder> [port]");
            System.exit(2);
        }
        Path folder = Path.of(args[0]);
        sign(folder);
        ReleaseServer server = new ReleaseServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + folder.toAbsolutePath() + " at " + server.baseUrl());
    }
}
