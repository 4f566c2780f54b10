// Stand-in of the host API (kd.bos): how grave a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
