// Host stand-in: the kind of a global session.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    COMBINATION
}
