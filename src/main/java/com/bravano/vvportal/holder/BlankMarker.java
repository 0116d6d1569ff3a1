/*
 * Empty class with no members, usable only as a distinct type.
 */
package com.bravano.vvportal.holder;

public class BlankMarker {
}
