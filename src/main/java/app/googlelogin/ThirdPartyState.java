/*
 * Holds one mutable public static string, sharedValue, with no logic of its own.
 */
package app.googlelogin;

public class ThirdPartyState { public static String sharedValue; }
