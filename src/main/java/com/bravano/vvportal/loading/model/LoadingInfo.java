/*
 * Pairs an active flag with a position; the position-only constructor starts the entry inactive.
 */
package com.bravano.vvportal.loading.model;

public class LoadingInfo {

    public boolean active;
    public int position;

    public LoadingInfo(int position) {
        this.position = position;
        this.active = false;
    }


    public LoadingInfo(boolean active, int position) {
        this.active = active;
        this.position = position;
    }
}
