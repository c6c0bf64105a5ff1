// Host stand-in: how a global session joins the one already open.
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
    REQUIRES_NEW
}
