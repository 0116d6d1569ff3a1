package com.bravano.vvportal.viewer.pdf.keys;

public class PageKeys {

    public static int cacheLimit = 500;

    /**
     *
     * @param firstPart     first part of the key
     * @param secondPart    second part of the key
     * @return              key of the form "firstPart_secondPart"
     */
    public static String buildKey(int firstPart, int secondPart) {
        // Formats with %d, so negative parts keep their sign: buildKey(3, -1) gives "3_-1", and
        // buildKey(12, 5) gives "12_5".
        return String.format("%d_%d", firstPart, secondPart);
    }
}
