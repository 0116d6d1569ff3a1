package com.bravano.vvportal.exception;

import java.io.IOException;

public class FileAccessException extends RuntimeException {
    public FileAccessException(String message) {
        super(message);
    }
}
