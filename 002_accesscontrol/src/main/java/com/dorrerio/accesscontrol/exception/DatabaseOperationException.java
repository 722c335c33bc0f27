/*
 * Unchecked exception that carries both a message and the underlying cause.
 */
package com.dorrerio.accesscontrol.exception;

public class DatabaseOperationException extends RuntimeException {
    public DatabaseOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
