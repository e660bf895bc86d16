/*
 * Unchecked VendorConsentException subtype that carries only a message and no cause.
 */
package com.wellevex.iabtcf.exception;

/**
 * Create vendor consent exception.
 */
public class VendorConsentCreateException extends VendorConsentException {

    public VendorConsentCreateException(String message) {
        super(message);
    }
}
