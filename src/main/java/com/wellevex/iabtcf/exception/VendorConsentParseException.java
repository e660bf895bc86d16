/*
 * Unchecked VendorConsentException subtype with a message-only constructor and no cause.
 */
package com.wellevex.iabtcf.exception;

/**
 * Parse vendor consent exception.
 */
public class VendorConsentParseException extends VendorConsentException {

    public VendorConsentParseException(String message) {
        super(message);
    }
}
