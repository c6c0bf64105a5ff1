// Host stand-in: how serious a message about a bill is; Error and FatalError keep the bill out of the operation.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
