// Host stand-in: one message of an operation about a bill (its pk), with its level.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private Object pkValue;
    private ErrorLevel level = ErrorLevel.Error;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, ErrorLevel level, String message) {
        this.pkValue = pkValue;
        this.level = level;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
