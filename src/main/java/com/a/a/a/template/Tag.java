/*
 * Immutable triple of int type, value and extra, all zero from the no-argument constructor;
 * TagList replaces entries rather than editing them.
 */
package com.a.a.a.template;

public class Tag {
	private int type;
	private int value;
	private int extra;
	
	public Tag() {
		type = 0;
		value = 0;
		extra = 0;
	}
	
	public Tag(int type, int value, int extra) {
		this.type = type;
		this.value = value;
		this.extra = extra;
	}
	
	public int getType() {
		return type;
	}
	
	public int getValue() {
		return value;
	}
	
	public int getExtra() {
		return extra;
	}
}
