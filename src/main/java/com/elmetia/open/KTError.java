package com.elmetia.open;

import com.kryptanium.error.KryptaniumError;

/**
 * The SDK's error: what its calls hand to their listeners when they fail. A server's answer with a
 * non-zero code becomes a KTError with that code and the server's message.
 */
public class KTError extends KryptaniumError {

    public KTError(String description, String failureReason, String recoverySuggestion) {
        super(0, description, failureReason, recoverySuggestion);
    }

    public KTError(int code, String description) {
        super(code, description, description, null);
    }
}
