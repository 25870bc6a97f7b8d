/*
 * Unchecked exception that carries a message, so code that throws it need not declare it.
 */
package com.drarotix.fusion.migratecm7tocmx.exception;

public class BadRequestException extends RuntimeException{
    public BadRequestException(String message) {
        super(message);
    }
}
