/*
 * Pairs a file name with its bytes for one multipart file part.
 */
package com.bravano.vvportal.net.http;

public class FormFile {

    public String name;

    public byte[] data;

    public FormFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

}
