package com.sonyericsson.photomate;

import javax.microedition.lcdui.Image;

/**
 * A before/after picture pair; the select key switches between the two.
 */
public final class ImageItem extends SectionItem {
	private final Image before;
	private final Image after;
	private int flag;

	ImageItem(Image before, Image after) {
		super(7);
		this.before = before;
		this.after = after;
	}

	/** The picture shown now. */
	public final Image getImage() {
		return (flag == 0) ? before : after;
	}

	/** 0 while "before" shows, else 1. */
	public final int getFlag() {
		return flag;
	}

	/** Switches to the other picture and returns the new flag. */
	public final int getValue() {
		flag = 1 - flag;
		return flag;
	}
}
