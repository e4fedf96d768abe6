/*
 * Loads the native decryptlib library at class initialization, before any readFile call.
 */
package yl.demo.pathHelper.utils;

/**
 * 解密类
 */
public class DecryptUtil {
    static {
        System.loadLibrary("decryptlib");
    }
    public static native String readFile(String filePath);
}
