package com.sonyericsson.photomate;

/**
 * A link at the end of a section: 0 goes on to the next section, 1 finishes the module.
 */
public final class LinkItem extends SectionItem {
	private final int value;

	LinkItem(int value) {
		super(8);
		this.value = value;
	}

	public final int getFlag() {
		return value;
	}

	public final int getValue() {
		return value;
	}
}
