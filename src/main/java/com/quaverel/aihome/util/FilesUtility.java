/*
 * Reads and writes UTF-8 text files and extracts gzip-compressed tar archives. doUnTarGz streams
 * the entries one at a time and resolves each one against the canonical destination. It rejects
 * any path that escapes that folder before writing any of its bytes, and drains each entry with
 * copy.
 */
package com.quaverel.aihome.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Small file helpers for the update task: text files and tar.gz archives.
 */
public class FilesUtility {
    public static String readFromFile(File file) throws IOException {
        // Surrounding whitespace such as a trailing newline is trimmed, so a stored md5 compares
        // cleanly with one passed in.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    public static void writeToFile(String text, File file) throws IOException {
        // Files.write creates or truncates the file, and the parent folder must already exist.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Unpacks a tar.gz archive into the folder; an entry that would land outside it fails. */
    public static void doUnTarGz(File tarGzFile, String destFolder) throws IOException {
        // This path and every entry's path are canonicalised, which resolves ".." and symbolic
        // links, so the prefix check compares real paths.
        File dest = new File(destFolder).getCanonicalFile();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new BufferedInputStream(new FileInputStream(tarGzFile))))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                File out = new File(dest, entry.getName()).getCanonicalFile();
                if (!out.toPath().startsWith(dest.toPath())) {
                    throw new IOException("Entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Archives may list files without their folder entries, so parent folders are made
                // as each file needs them.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // The tar stream reports end of input at the end of the current entry, so copy
                    // writes only this entry's bytes. Closing os leaves the tar stream open.
                    copy(tar, os);
                }
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
