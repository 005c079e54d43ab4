/*
 * Holds a title paired with a value of any type.
 */
package com.taldatra.model;

public class NamedValue {
	
	
	public String title;
	public Object value;
	
	public NamedValue(String title,Object value)
	{
		this.title = title;
		this.value = value;
	}
}
