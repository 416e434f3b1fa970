/*
 * Keeps Tag objects in insertion order in a raw list and finds them by linear scan, each finder
 * returning the first match or null. Entries are added either with addTag, which allows
 * duplicates, or with setParameter, which replaces a matching entry in place.
 */
package com.a.a.a.template;

import java.util.ArrayList;

public class TagList {
	private ArrayList tags;
	
	public TagList() {
		tags = new ArrayList();
	}
	
	public Tag findByType(int tagType) {
		int i = 0;
		Tag tag;
		
		while (i < tags.size()) {
			tag = (Tag)tags.get(i);
			
			if (tag.getType() == tagType) {
				return tag;
			}
			
			i++;
		}	
		
		return null;
	}
	
	public void addTag(int type, int value, int extra) {
		Tag tag = new Tag(type, value, extra);
		tags.add(tag);
	}
	
	public void setParameter(int type, int value, int extra) {
		for (int i = 0; i < tags.size(); i++) {
			Tag tag = (Tag)tags.get(i);
			
			// Type 0x2A0200 must also match on extra, so such tags coexist keyed by extra and
			// findByExtra looks them up; for any other type the first tag of that type is
			// replaced.
			if (tag.getType() == type && (type != 0x2A0200 || tag.getExtra() == extra)) {
				tags.set(i, new Tag(type, value, extra));
				return;
			}
		}
		
		addTag(type, value, extra);
	}
	
	public Tag findByExtra(int extra) {

		int i = 0;
		Tag tag;
		
		while (i < tags.size()) {
			tag = (Tag)tags.get(i);
			
			if (tag.getType() == 0x2A0200 && tag.getExtra() == extra) {
				return tag;
			}
			
			i++;
		}
		
		return null;
	}
	
	public Tag findAppendSequence() {
		int i = 0;
		Tag tag;
		
		while (i < tags.size()) {
			tag = (Tag)tags.get(i);
			
			if (tag.getType() == 0x2A1000) {
				return tag;
			}
			
			i++;
		}
		
		return null;
	}
	
	public Tag findAppendFileId() {
		int i = 0;
		Tag tag;
			
		while (i < tags.size()) {
			tag = (Tag)tags.get(i);
				
			if (tag.getType() == 0x2A1001) {
				return tag;
			}
				
			i++;
		}
			
		return null;
	}
}
