package com.sonyericsson.photomate;

import java.util.Vector;

/**
 * Holds the localized strings of the selected language and fills the menus.
 */
public final class ModuleListModel {
	private Gui gui;
	private PhotoMate app;

	public  Vector languageCodes;   // String  - Language codes
	private Vector languageColumns; // Vector  - Each language's column of the string table
	public  Vector selectedColumn;  // String  - The language column currently selected
	public  String language;        // String  - Selected language, set in app startup
	
	public ModuleListModel(PhotoMate app, Gui gui) {
		this.gui = gui;
		this.app = app;
		// An empty locale leaves selectedColumn empty, so getString returns "" until buildMenus
		// selects a column.
		this.language = app.locale;
		initLists();
		
		// Initialize selectedColumn as an empty Vector
		// so that methods using it don't cause exceptions early
		selectedColumn = new Vector(); 
		
		// If original session locale was ready to use, apply it
		if (!this.language.equals("")) {
			selectLanguage(this.language);
		}
	}
	
	private void initLists() {
		languageCodes = new Vector();
		languageColumns = new Vector();
		gui.listItems = new Vector();
		
		// Language codes
		for (int x=0; x < LocalizedStrings.strings[0].length; x++) {
			languageCodes.addElement(LocalizedStrings.strings[0][x]);
			app.advanceSplash();
		}
		
		// Transpose the string table into one Vector per language
		languageColumns = buildRows();
		
		// Language display names for the language list
		fillNames();
	}
	
	/**
	 * Transposes the table. With 5 codes and 50 rows this yields 5 Vectors of 50 strings, and
	 * element 1 of the second Vector is the German "Open" text. Element 0 of each Vector is its
	 * language code, which selectLanguage matches on.
	 */
	private static Vector buildRows() {
		Vector languageColumns = new Vector();
		for (int x=0; x < LocalizedStrings.strings[0].length; x++) {
			languageColumns.addElement(new Vector());
		}
		for (int x=0; x < LocalizedStrings.strings[0].length; x++) {
			for (int y=0; y < LocalizedStrings.strings.length; y++) {
				((Vector) (languageColumns.elementAt(x))).addElement(LocalizedStrings.strings[y][x]);
			}
		}
		return languageColumns;
	}
	
	private void fillNames() {
		for (int x=0; x < languageColumns.size(); x++) {
			// Row 37 holds each language's own name, so listItems position x lines up with column
			// x and with languageCodes position x.
			gui.listItems.addElement(LocalizedStrings.strings[37][x]);
		}
	}
	
	private void selectLanguage(String locale) {
		// Pick the language column matching the requested language
		Vector row = new Vector();
		// If no code matches, the loop leaves row at the last column, which is it-IT with the
		// current table. With no columns at all, row stays an empty Vector.
		for (int rx=0; rx < languageColumns.size(); rx++) {
			row = (Vector) (languageColumns.elementAt(rx));
			String langCode = (String) (row.elementAt(0));
			// A code longer than five characters is compared without its first character. The
			// codes in row 0 are all five characters long.
			if (langCode.length() > 5) {
				langCode = langCode.substring(1, langCode.length());
			}
			if (langCode.equals(locale)) {
				selectedColumn = row;
				return;
			}
		}
		
		// No match: the last column examined is used
		selectedColumn = row;
	}
	
	public final String getString(int index) {
		// Return empty value if strings have not been initialized
		if (selectedColumn.size() > 0) {
				// An index past the end of the table throws ArrayIndexOutOfBoundsException. Only
				// the no-language case yields "".
				return (String) selectedColumn.elementAt(index);
		}
		else {
			return "";
		}
	}
	
	public final String getLanguageCode(int index) {
		return (String) languageCodes.elementAt(index);
	}
	
	public final void buildMenus() {
		// Reselects on every call, so setting language and then calling buildMenus rebuilds all
		// menus in the new language.
		selectLanguage(this.language);
		
		// Each element gets its value from the selected locale
		
		gui.labels = new Vector();
		
		// Each label's position in this Vector is its index, and the first slot holds an empty
		// string.
		gui.labels.addElement("");
		gui.labels.addElement(getString(1));    // open
		gui.labels.addElement(getString(2));    // options
		gui.labels.addElement(getString(10));   // download
		gui.labels.addElement(getString(11));   // before
		gui.labels.addElement(getString(12));   // after
		gui.labels.addElement(getString(13));   // select
		gui.labels.addElement(getString(3));    // back
		gui.labels.addElement(getString(4));    // yes
		gui.labels.addElement(getString(5));    // no
		gui.labels.addElement(getString(8));    // ok
		gui.labels.addElement(getString(14));   // skip
		gui.labels.addElement(getString(6));    // cancel
		gui.labels.addElement(getString(29));   // mark
		gui.labels.addElement(getString(30));   // unmark
		gui.labels.addElement(getString(38));   // play
		gui.labels.addElement(getString(39));   // stop
		gui.labels.addElement(getString(43));   // next
		gui.labels.addElement(getString(44));   // finish
		gui.labels.addElement(getString(16));   // exit
		

		gui.mainMenu = new Vector();
		
		gui.mainMenu.addElement(getString(25)); // check for updates
		// Combined label, for example "Update/Download" in English.
		gui.mainMenu.addElement(getString(26) + "/" + getString(10)); // update/download
		gui.mainMenu.addElement(getString(27)); // uninstall
		gui.mainMenu.addElement(getString(29)); // mark
		gui.mainMenu.addElement(getString(15)); // language
		gui.mainMenu.addElement(getString(7));  // help
		gui.mainMenu.addElement(getString(16)); // exit
		
		gui.viewMenu = new Vector();

		gui.viewMenu.addElement(getString(15)); // language
		gui.viewMenu.addElement(getString(7));  // help
		gui.viewMenu.addElement(getString(3));  // back
		
		gui.markMenu = new Vector();
		
		gui.markMenu.addElement(getString(33)); // download marked
		gui.markMenu.addElement(getString(34)); // uninstall marked
		gui.markMenu.addElement(getString(41)); // mark all
		gui.markMenu.addElement(getString(42)); // unmark all
		gui.markMenu.addElement(getString(15)); // language
		gui.markMenu.addElement(getString(7));  // help
		gui.markMenu.addElement(getString(3));  // back
		
		gui.popupItems = new Vector();
		
		gui.popupItems.addElement(getString(32)); // selected
		gui.popupItems.addElement(getString(31)); // all
		
		gui.dialogItems = new Vector();
		
		gui.dialogItems.addElement(getString(36)); // several
		gui.dialogItems.addElement(getString(31)); // all
		
		gui.introText = getString(17);
		gui.helpText = getString(18);
		gui.legalText = getString(19);
	}
}
