package com.a.a.a.template;

/**
 * Plain mutable holder. A new instance starts with tilde processing and GS1 off, tail length 0. The setters do not
 * check one field against another.
 */
public class StateFlags {
	private boolean processTilde;
	private boolean gs1;
	private int tailLength;
	
	public StateFlags() {
		processTilde = false;
		gs1 = false;
		tailLength = 0;
	}
	
	public void setTailLength(int tailLength) {
		this.tailLength = tailLength;
	}
	
	public void setProcessTilde(boolean processTilde) {
		this.processTilde = processTilde;
	}
	
	public boolean isProcessTilde() {
		return processTilde;
	}
	
	public void setGs1(boolean gs1) {
		this.gs1 = gs1;
	}
	
	public boolean isGs1() {
		return gs1;
	}
	
	public int getTailLength() {
		return tailLength;
	}
}
