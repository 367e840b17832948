/*
 * Builds the archive once, in memory, and makes its bytes and their MD5 (lowercase hex, 32
 * characters) public, so tests can compare them with what a download saved or reported. The server
 * listens on loopback at a port the OS picks and counts each request in hits. url gives the full
 * address for a path, and close stops serving at once.
 */
package testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/** A local HTTP server that answers every path with one tar.gz holding an index.html. */
public class PackageServer implements AutoCloseable {
    public final byte[] archive;
    public final String md5;
    public final AtomicInteger hits = new AtomicInteger();
    private final HttpServer server;

    public PackageServer(String page) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block must end before toByteArray: closing the tar stream finishes the tar and
        // writes the gzip trailer, so archive is complete.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            byte[] html = page.getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry("index.html");
            entry.setSize(html.length);
            tar.putArchiveEntry(entry);
            tar.write(html);
            tar.closeArchiveEntry();
        }
        archive = bytes.toByteArray();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(archive)) hex.append(String.format("%02x", b));
        md5 = hex.toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // The length is known, so the response goes out with a fixed Content-Length rather
            // than chunked.
            exchange.sendResponseHeaders(200, archive.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(archive);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
