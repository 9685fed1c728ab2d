package com.sonyericsson.photomate;

import java.util.Hashtable;

/**
 * A paragraph drawn indented behind a square bullet.
 */
public final class BulletItem extends TextItem {

	BulletItem(Hashtable texts) {
		super(9, texts);
	}
}
