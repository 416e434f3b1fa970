package com.a.a.a.template;

/**
 * Plain mutable holder. A new instance starts disabled, unlocked, at level 0. The setters do not
 * check one field against another.
 */
public class StateFlags {
	private boolean enabled;
	private boolean locked;
	private int level;
	
	public StateFlags() {
		enabled = false;
		locked = false;
		level = 0;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public int getLevel() {
		return level;
	}
}
