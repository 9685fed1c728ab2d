/*
 * Prints diagnostic text or numbers to standard output only while the static enabled flag is true;
 * nothing here clears it.
 */
package com.sonyericsson.photomate;

/**
 * Utility log class for diagnostic printouts. 
 */
public final class Log {

    private static boolean enabled = true;

    public static void print(String text) {
        if (enabled){
            System.out.println(text);
        }
    }

    public static void print(int text){
        if (enabled){
            System.out.println(text);
        }
    }
}
