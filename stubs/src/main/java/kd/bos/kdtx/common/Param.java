// Host stand-in: the parameter a distributed-transaction branch is called with.
package kd.bos.kdtx.common;

public interface Param {
}
