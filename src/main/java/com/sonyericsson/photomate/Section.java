package com.sonyericsson.photomate;

import java.util.Vector;

import javax.microedition.media.Player;

/**
 * One page of a module's document. Its items are parsed, and their pictures and players loaded,
 * only when the section is loaded.
 */
public final class Section {
	private final String source;
	private SectionItem[] items;

	Section(String source) {
		this.source = source;
	}

	/**
	 * Parses the items in document order; pictures and clips are read from dir.
	 */
	final void load(String dir) {
		ModuleLoader loader = ModuleLoader.getInstance();
		Vector found = new Vector();
		int pos = source.indexOf('<');
		while (pos != -1) {
			String tag = source.substring(pos + 1, source.indexOf('>', pos));
			String value = StringUtils.extractBetweenTags(tag, source, pos);
			String[] files = StringUtils.split(value.trim(), ",");
			if (tag.equals("heading")) {
				found.addElement(new HeadingItem(ModuleParser.parseTagValues(value)));
			} else if (tag.equals("text")) {
				found.addElement(new TextItem(2, ModuleParser.parseTagValues(value)));
			} else if (tag.equals("bullet")) {
				found.addElement(new BulletItem(ModuleParser.parseTagValues(value)));
			} else if (tag.equals("picture")) {
				found.addElement(new PictureItem(loader.getImage(dir + files[0])));
			} else if (tag.equals("image")) {
				found.addElement(new ImageItem(loader.getImage(dir + files[0]), loader.getImage(dir + files[1].trim())));
			} else if (tag.equals("clip")) {
				found.addElement(new ClipItem(dir + files[0], (files.length > 1) ? loader.getImage(dir + files[1].trim()) : null));
			} else if (tag.equals("link")) {
				found.addElement(new LinkItem(value.trim().equals("finish") ? 1 : 0));
			}
			pos = source.indexOf('<', source.indexOf("</" + tag + ">", pos) + tag.length() + 3);
		}
		SectionItem[] loaded = new SectionItem[found.size()];
		found.copyInto(loaded);
		items = loaded;
	}

	/** Closes the players of the clips and drops the items until the next load. */
	final void unload() {
		SectionItem[] loaded = getItems();
		items = null;
		for (int i = 0; i < loaded.length; i++) {
			if (loaded[i].getType() == 5) {
				((ClipItem) loaded[i]).release(null);
			}
		}
	}

	/** Empty until the section is loaded. */
	public final SectionItem[] getItems() {
		return (items == null) ? new SectionItem[0] : items;
	}

	public final SectionItem getItem(int index) {
		SectionItem[] loaded = getItems();
		return (index >= 0 && index < loaded.length) ? loaded[index] : null;
	}

	public final int getItemCount() {
		return getItems().length;
	}

	public final boolean isAvailable() {
		return items != null;
	}

	/** The clip that plays through player, or null. */
	public final ClipItem getPlayer(Player player) {
		SectionItem[] loaded = getItems();
		for (int i = 0; i < loaded.length; i++) {
			if (loaded[i].getType() == 5 && ((ClipItem) loaded[i]).player == player) {
				return (ClipItem) loaded[i];
			}
		}
		return null;
	}
}
