package com.quaverel.aihome.util;

/**
 * The signed-in user, whose devices the local I/O records.
 */
public class UserManager {
    public static String userId = "";
}
