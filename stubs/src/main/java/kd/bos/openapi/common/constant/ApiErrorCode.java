// Host stand-in: open-API error codes with the HTTP status the host answers them with.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    HTTP_BAD_REQUEST(400),
    HTTP_INTERNAL_ERROR(500);

    private final int status;

    ApiErrorCode(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
