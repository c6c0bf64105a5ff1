// Host stand-in: an open-API failure (unchecked) with its error code; the message's {0}... are
// filled from the arguments.
package kd.bos.openapi.common.exception;

import java.text.MessageFormat;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ApiErrorCode errorCode;

    public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message, Object... args) {
        super(args == null || args.length == 0 || message == null ? message : MessageFormat.format(message, args), cause);
        this.errorCode = errorCode;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }
}
