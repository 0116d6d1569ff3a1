/*
 * Holds an index, weight and label in public fields that the constructor sets.
 */
package com.bravano.vvportal.epubx.event;

public class ItemInfo {

    public int index;

    public float weight;

    public String label;

    public ItemInfo(int index, float weight, String label) {
        this.index = index;
        this.weight = weight;
        this.label = label;
    }

}
