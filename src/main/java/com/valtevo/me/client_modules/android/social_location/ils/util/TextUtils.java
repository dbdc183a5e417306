/*
 * True for null or zero-length strings; whitespace counts as content.
 */
package com.valtevo.me.client_modules.android.social_location.ils.util;

public class TextUtils {

    public static boolean isEmpty(String str){
        return str == null || str.length() < 1;
    }
}
