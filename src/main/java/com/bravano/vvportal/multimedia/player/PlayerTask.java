/*
 * An empty class declaring no fields, constructors or methods whatsoever.
 */
package com.bravano.vvportal.multimedia.player;

public class PlayerTask {
}
