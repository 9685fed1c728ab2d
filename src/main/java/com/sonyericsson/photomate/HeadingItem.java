package com.sonyericsson.photomate;

import java.util.Hashtable;

/**
 * A heading, drawn underlined.
 */
public final class HeadingItem extends TextItem {

	HeadingItem(Hashtable texts) {
		super(1, texts);
	}
}
