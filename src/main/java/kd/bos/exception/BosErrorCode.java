/*
 * The one error code here; its "%s" pattern shows the first argument.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
}
