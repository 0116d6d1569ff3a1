package com.bravano.vvportal.exceptions;

public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
