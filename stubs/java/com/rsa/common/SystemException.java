// Stand-in for RSA Authentication Manager's command API (not served by any registry): the unchecked failure to
// reach the command server or to find a session.
package com.rsa.common;

public class SystemException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SystemException(String message) {
        super(message);
    }

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
