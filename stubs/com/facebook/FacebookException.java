/*
 * Stand-in for the Facebook SDK's FacebookException (sign-in is a service that is not rebuilt).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
