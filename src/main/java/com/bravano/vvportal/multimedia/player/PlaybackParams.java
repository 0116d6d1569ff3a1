/*
 * A class with no fields and only an explicit no-argument constructor.
 */
package com.bravano.vvportal.multimedia.player;

public class PlaybackParams {

    public PlaybackParams() {
    }
}
