// Stand-in for the DigitalPersona U.are.U SDK class UareUException (not available
// from a package registry): thrown when an image or a template cannot be used.
package com.digitalpersona.uareu;

public class UareUException extends Exception {

    public UareUException(String message) {
        super(message);
    }

    public UareUException(String message, Throwable cause) {
        super(message, cause);
    }
}
