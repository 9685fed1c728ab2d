package com.sonyericsson.photomate;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * One block of the local index and, once installed, its document split into sections. The id is
 * the module's position in the module list.
 */
public final class Module {
	private int id;
	private Hashtable names;
	private Hashtable descriptions;
	private boolean active;
	private boolean removable = true;
	private boolean checked;
	private double localVersion;
	private double remoteVersion;
	private String document;
	private Section[] sections = new Section[0];
	private String basePath;

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final void setNames(Hashtable names) {
		this.names = names;
	}

	public final void setDescriptions(Hashtable descriptions) {
		this.descriptions = descriptions;
	}

	/**
	 * Returns "" while the module has no name in that language, as for a module that the update
	 * check added.
	 */
	public final String getLocalizedName(String locale) {
		return localized(names, locale);
	}

	/**
	 * The name gets the intro text's asterisk while an update is available.
	 */
	public final String[] getWrappedName(String locale, Font font, int width) {
		return StringUtils.wrapText(getLocalizedName(locale) + (isMarked() ? " *" : ""), width, font);
	}

	public final String[] getWrappedDescription(String locale, Font font, int width) {
		return StringUtils.wrapText(localized(descriptions, locale), width, font);
	}

	static String localized(Hashtable table, String locale) {
		Object text = (table == null) ? null : table.get(locale);
		return (text == null) ? "" : (String) text;
	}

	/** Installed: drawn in colour and can be opened. */
	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final void setRemovable(boolean removable) {
		this.removable = removable;
	}

	/** False for the fixed modules, which cannot be uninstalled. */
	public final boolean isAvailable() {
		return removable;
	}

	/** Ticked in the "Mark several" mode. */
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	public final boolean hasSubItems() {
		return checked;
	}

	public final void setLocalVersion(double version) {
		this.localVersion = version;
	}

	public final void setRemoteVersion(double version) {
		this.remoteVersion = version;
	}

	/** Installed, with a newer version on the server. */
	public final boolean isMarked() {
		return active && remoteVersion > localVersion;
	}

	public final boolean hasDocument() {
		return document != null;
	}

	/**
	 * Keeps the text of module_<id>/<id>.data and splits it into its sections, none loaded yet.
	 */
	public final void setDocument(String document) {
		this.document = document;
		Vector found = new Vector();
		int pos = document.indexOf("<section>");
		while (pos != -1) {
			found.addElement(new Section(StringUtils.extractBetweenTags("section", document, pos)));
			pos = document.indexOf("<section>", document.indexOf("</section>", pos));
		}
		sections = new Section[found.size()];
		found.copyInto(sections);
	}

	public final void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public final int getSectionCount() {
		return sections.length;
	}

	public final Section getSection(int index) {
		return (index >= 0 && index < sections.length) ? sections[index] : null;
	}

	public final boolean isCached(int index) {
		Section section = getSection(index);
		return section != null && section.isAvailable();
	}

	/** Loads section index: its items, pictures and players. */
	public final void setLoadState(int index) {
		Section section = getSection(index);
		if (section != null) {
			section.load(basePath + "module_" + id + "/");
		}
	}

	/** Loads every section that is not loaded yet; ModuleLoader runs it when the module opens. */
	public final void start() {
		for (int i = 0; i < sections.length; i++) {
			if (!isCached(i)) {
				setLoadState(i);
			}
		}
	}

	/** Releases every section but the first, which stays cached for the next start. */
	public final void unload() {
		for (int i = 1; i < sections.length; i++) {
			sections[i].unload();
		}
	}

	public final void refresh() {
		for (int i = 0; i < sections.length; i++) {
			sections[i].unload();
		}
	}

	/** After an uninstall the document is gone too. */
	public final void completeUpdate() {
		refresh();
		document = null;
		sections = new Section[0];
	}

	/**
	 * Returns the index with this module's value rows rewritten, or with a whole block appended
	 * when the index does not hold the module yet.
	 */
	public final String writeToIndex(String index) {
		String idMark = "=id=\r\n" + id + "\r\n";
		// replaceLine keeps the text before its start, so the block stays where it is found here.
		int block = index.indexOf(idMark);
		if (block == -1) {
			return index + "=module=\r\n" + idMark + "=name=\r\n" + languageRows(names) + "=installed=\r\n" + active
					+ "\r\n=localversion=\r\n" + localVersion + "\r\n=remoteversion=\r\n" + remoteVersion
					+ "\r\n=description=\r\n" + languageRows(descriptions);
		}
		index = StringUtils.replaceLine("=installed=", "" + active, index, block);
		index = StringUtils.replaceLine("=localversion=", "" + localVersion, index, block);
		index = StringUtils.replaceLine("=remoteversion=", "" + remoteVersion, index, block);
		String[] codes = LocalizedStrings.strings[0];
		for (int i = 0; i < codes.length; i++) {
			String mark = "=" + codes[i] + "=";
			index = StringUtils.replaceLine(mark, localized(names, codes[i]), index, index.indexOf("=name=", block));
			index = StringUtils.replaceLine(mark, localized(descriptions, codes[i]), index, index.indexOf("=description=", block));
		}
		return index;
	}

	private static String languageRows(Hashtable table) {
		String rows = "";
		String[] codes = LocalizedStrings.strings[0];
		for (int i = 0; i < codes.length; i++) {
			rows += "=" + codes[i] + "=\r\n" + localized(table, codes[i]) + "\r\n";
		}
		return rows;
	}

	public final void saveToIndexFile(String path) {
		ModuleLoader loader = ModuleLoader.getInstance();
		try {
			String index = new String(loader.readFile(path), "UTF-8");
			loader.writeFile(path, writeToIndex(index).getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
