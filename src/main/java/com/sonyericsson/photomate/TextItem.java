/*
 * Keeps a paragraph's texts by language code; the type given marks heading, text or bullet, and
 * getWrapped breaks one language into lines.
 */
package com.sonyericsson.photomate;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * A paragraph with a text for each language code.
 */
public class TextItem extends SectionItem {
	private final Hashtable texts;

	TextItem(int type, Hashtable texts) {
		super(type);
		this.texts = texts;
	}

	/**
	 * Empty string when the locale has no text.
	 */
	public final String getText(String locale) {
		return Module.localized(texts, locale);
	}

	public final String[] getWrapped(String locale, Font font, int width) {
		return StringUtils.wrapText(getText(locale), width, font);
	}
}
