/*
 * An unchecked error whose message is the code, ": " and the formatted text, e.g. "bOS: unknown
 * entity x".
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.code + ": " + String.format(errorCode.message, args), cause);
    }
}
