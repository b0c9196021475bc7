// Stand-in for the SDK's exception, handed to ConnectDeviceCallback.onError.
package com.belnenex.api.utils;

public class BelneNexException extends Exception {
    public BelneNexException(String message) {
        super(message);
    }

    public BelneNexException(String message, Throwable cause) {
        super(message, cause);
    }
}
