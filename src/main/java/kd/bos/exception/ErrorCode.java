/*
 * A code and a String.format pattern, both read by KDException.
 */
package kd.bos.exception;

public class ErrorCode {
    final String code;
    final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
