/*
 * Streams an HTTP GET response into a file while hashing it with MD5 as it reads, then compares
 * the hex digest to the expected value and deletes the file on a mismatch. The request headers
 * from the map are set before getResponseCode opens the connection.
 */
package com.quaverel.aihome.update.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Downloads a file with HTTP GET and checks its md5.
 */
public class FileDownloader {
    /** True when the file arrived and its md5 is the expected one; otherwise no file is left. */
    public static boolean download(String url, String destPath, String md5, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // headers must not be null; each entry becomes a request property.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        File dest = new File(destPath);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try {
            // Any status other than 200 returns false before the destination folder or file is
            // touched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            dest.getParentFile().mkdirs();
            // The DigestInputStream updates the digest with every byte read, so the hash covers
            // exactly the bytes written to the file.
            try (InputStream in = new DigestInputStream(connection.getInputStream(), digest);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs whether the copy finished, threw, or the status check returned early.
            connection.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x gives two lowercase digits per byte, so 0x0a becomes "0a". The comparison below
            // ignores case, so an uppercase expected md5 also matches.
            hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equalsIgnoreCase(md5)) {
            dest.delete();
            return false;
        }
        return true;
    }
}
