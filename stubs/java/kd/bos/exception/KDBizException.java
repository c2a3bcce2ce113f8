// Stand-in of the host platform (business exception), for running the plugins here.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
