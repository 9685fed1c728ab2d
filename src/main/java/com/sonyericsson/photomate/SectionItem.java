package com.sonyericsson.photomate;

/**
 * An item of a section. The type tells Gui.ModuleDrawer how to draw it: 1 heading, 2 text,
 * 3 picture, 5 clip, 7 before/after image, 8 link, 9 bullet.
 */
public abstract class SectionItem {
	private final int type;

	SectionItem(int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}
}
