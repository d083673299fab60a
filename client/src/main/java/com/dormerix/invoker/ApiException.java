package com.dormerix.invoker;

/**
 * A failed API call: the server could not be reached (code 0), answered with a status outside
 * 2xx, or sent a body that could not be decoded. The message carries the server's error text.
 */
public class ApiException extends Exception {
    private final int code;

    public ApiException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = 0;
    }

    public ApiException(String message, int code) {
        super(message);
        this.code = code;
    }

    /** The HTTP status, or 0 when no response arrived. */
    public int getCode() {
        return code;
    }
}
