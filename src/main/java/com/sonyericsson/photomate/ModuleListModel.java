package com.sonyericsson.photomate;

import java.util.Vector;

/**
 * Holds the localized strings of the selected language and fills the menus.
 */
public final class ModuleListModel {
	private Gui state;
	private PhotoMate app;

	public  Vector moduleNames;    // String  - Language codes
	private Vector moduleRows;     // Vector  - Each language column has its row in moduleRows
	public  Vector visibleRows;    // String  - The alt. language column currently selected
	public  String language;       // String  - Selected language, set in app startup
	
	public ModuleListModel(PhotoMate app, Gui state) {
		this.state = state;
		this.app = app;
		// An empty locale leaves visibleRows empty, so getString returns "" until buildMenus
		// selects a column.
		this.language = app.locale;
		initLists();
		
		// Initialize visibleRows as an empty Vector
		// so that methods using it don't cause exceptions early
		visibleRows = new Vector(); 
		
		// If original session locale was ready to use, apply it
		if (!this.language.equals("")) {
			selectLanguage(this.language);
		}
	}
	
	private void initLists() {
		moduleNames = new Vector();
		moduleRows = new Vector();
		state.listItems = new Vector();
		
		// Language codes
		for (int x=0; x < LocalizedStrings.strings[0].length; x++) {
			moduleNames.addElement(LocalizedStrings.strings[0][x]);
			app.advanceSplash();
		}
		
		// Transpose the string table into one Vector per language
		moduleRows = buildRows();
		
		// Language display names for the language list
		fillNames();
	}
	
	/**
	 * Transposes the table. With 5 codes and 50 rows this yields 5 Vectors of 50 strings, and
	 * element 1 of the second Vector is the German "Open" text. Element 0 of each Vector is its
	 * language code, which selectLanguage matches on.
	 */
	private static Vector buildRows() {
		Vector moduleRows = new Vector();
		for (int x=0; x < LocalizedStrings.strings[0].length; x++) {
			moduleRows.addElement(new Vector());
		}
		for (int x=0; x < LocalizedStrings.strings[0].length; x++) {
			for (int y=0; y < LocalizedStrings.strings.length; y++) {
				((Vector) (moduleRows.elementAt(x))).addElement(LocalizedStrings.strings[y][x]);
			}
		}
		return moduleRows;
	}
	
	private void fillNames() {
		for (int x=0; x < moduleRows.size(); x++) {
			// Row 37 holds each language's own name, so listItems position x lines up with column
			// x and with moduleNames position x.
			String copyOfRow = LocalizedStrings.strings[37][x];
			state.listItems.addElement(copyOfRow);
		}
	}
	
	private void selectLanguage(String locale) {
		// Pick the language column matching the requested language
		Vector row = new Vector();
		// If no code matches, the loop leaves row at the last column, which is it-IT with the
		// current table. With no columns at all, row stays an empty Vector.
		for (int rx=0; rx < moduleRows.size(); rx++) {
			row = (Vector) (moduleRows.elementAt(rx));
			String langCode = (String) (row.elementAt(0));
			// A code longer than five characters is compared without its first character. The
			// codes in row 0 are all five characters long.
			if (langCode.length() > 5) {
				langCode = langCode.substring(1, langCode.length());
			}
			if (langCode.equals(locale)) {
				visibleRows = row;
				return;
			}
		}
		
		// No match: the last column examined is used
		visibleRows = row;
	}
	
	public final String getString(int index) {
		// Return empty value if strings have not been initialized
		if (visibleRows.size() > 0) {
				// An index past the end of the table throws ArrayIndexOutOfBoundsException. Only
				// the no-language case yields "".
				return (String) visibleRows.elementAt(index);
		}
		else {
			return "";
		}
	}
	
	public final String getName(int index) {
		return (String) moduleNames.elementAt(index);
	}
	
	public final void buildMenus() {
		// Reselects on every call, so setting language and then calling buildMenus rebuilds all
		// menus in the new language.
		selectLanguage(this.language);
		
		// Each element gets its value from the selected locale
		
		state.labels = new Vector();
		
		// Each label's position in this Vector is its index, and the first slot holds an empty
		// string.
		state.labels.addElement("");
		state.labels.addElement(getString(1));    // open
		state.labels.addElement(getString(2));    // options
		state.labels.addElement(getString(10));   // download
		state.labels.addElement(getString(11));   // before
		state.labels.addElement(getString(12));   // after
		state.labels.addElement(getString(13));   // select
		state.labels.addElement(getString(3));    // back
		state.labels.addElement(getString(4));    // yes
		state.labels.addElement(getString(5));    // no
		state.labels.addElement(getString(8));    // ok
		state.labels.addElement(getString(14));   // skip
		state.labels.addElement(getString(6));    // cancel
		state.labels.addElement(getString(29));   // mark
		state.labels.addElement(getString(30));   // unmark
		state.labels.addElement(getString(38));   // play
		state.labels.addElement(getString(39));   // stop
		state.labels.addElement(getString(43));   // next
		state.labels.addElement(getString(44));   // finish
		state.labels.addElement(getString(16));   // exit
		

		state.mainMenu = new Vector();
		
		state.mainMenu.addElement(getString(25)); // check for updates
		// Combined label, for example "Update/Download" in English.
		state.mainMenu.addElement(getString(26) + "/" + getString(10)); // update/download
		state.mainMenu.addElement(getString(27)); // uninstall
		state.mainMenu.addElement(getString(29)); // mark
		state.mainMenu.addElement(getString(15)); // language
		state.mainMenu.addElement(getString(7));  // help
		state.mainMenu.addElement(getString(16)); // exit
		
		state.transferMenu = new Vector();

		state.transferMenu.addElement(getString(15)); // language
		state.transferMenu.addElement(getString(7));  // help
		state.transferMenu.addElement(getString(3));  // back
		
		state.sectionMenu = new Vector();
		
		state.sectionMenu.addElement(getString(33)); // download marked
		state.sectionMenu.addElement(getString(34)); // uninstall marked
		state.sectionMenu.addElement(getString(41)); // mark all
		state.sectionMenu.addElement(getString(42)); // unmark all
		state.sectionMenu.addElement(getString(15)); // language
		state.sectionMenu.addElement(getString(7));  // help
		state.sectionMenu.addElement(getString(3));  // back
		
		state.popupItems = new Vector();
		
		state.popupItems.addElement(getString(32)); // selected
		state.popupItems.addElement(getString(31)); // all
		
		state.dialogItems = new Vector();
		
		state.dialogItems.addElement(getString(36)); // several
		state.dialogItems.addElement(getString(31)); // all
		
		state.introText = getString(17);
		state.helpText = getString(18);
		state.legalText = getString(19);
	}
}
