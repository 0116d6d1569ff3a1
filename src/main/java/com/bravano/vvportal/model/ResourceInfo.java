/*
 * Plain, non-serializable holder of a title, a type and a count.
 */
package com.bravano.vvportal.model;

public class ResourceInfo {

	public String title;
	public int type;
	public int count;
	
}
