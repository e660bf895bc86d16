/*
 * Stand-in for the Facebook SDK's HttpMethod (sign-in is a service that is not rebuilt).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
