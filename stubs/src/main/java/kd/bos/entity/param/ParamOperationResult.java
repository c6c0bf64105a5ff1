// Host stand-in: the result of saving a parameter.
package kd.bos.entity.param;

public class ParamOperationResult {
    private final boolean success;
    private final String message;

    public ParamOperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
