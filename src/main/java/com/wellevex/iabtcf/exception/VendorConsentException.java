package com.wellevex.iabtcf.exception;

/**
 * Vendor consent exception base class.
 */
public class VendorConsentException extends RuntimeException {

    public VendorConsentException(String message) {
        super(message);
    }

}
