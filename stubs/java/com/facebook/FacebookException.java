// Stand-in for the Facebook SDK's FacebookException (Facebook sign-in is not rebuilt; the
// stand-in's login never fails with one).
package com.facebook;

/**
 * Only the no-argument constructor exists here, while the SDK's class also takes a message or a
 * cause.
 */
public class FacebookException extends RuntimeException {
}
