/*
 * Holds the still picture that Section.load reads for a picture tag, as item type 3.
 */
package com.sonyericsson.photomate;

import javax.microedition.lcdui.Image;

/**
 * A still picture.
 */
public final class PictureItem extends SectionItem {
	private final Image image;

	PictureItem(Image image) {
		super(3);
		this.image = image;
	}

	public final Image getImage() {
		return image;
	}
}
