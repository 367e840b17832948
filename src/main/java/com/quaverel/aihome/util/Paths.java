package com.quaverel.aihome.util;

import java.io.File;

/**
 * Joins path parts with the file separator.
 */
public class Paths {
    public static String get(String first, String... more) {
        File file = new File(first);
        for (String part : more) {
            file = new File(file, part);
        }
        return file.getPath();
    }
}
