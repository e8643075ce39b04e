/*
 * Holds a shared integer request code as a public constant.
 */
package com.parse;

public class Constants {

    public static final int FB_DEFAULT_AUTH_ACTIVITY_CODE = 64206;
}
