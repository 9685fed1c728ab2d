package com.sonyericsson.photomate;

import java.util.Hashtable;

/**
 * Parses the local index into Module objects, and localized value lists
 * into tables keyed by the codes of LocalizedStrings.
 */
public final class ModuleParser {
	public static void parseModules(byte[] index) throws Exception {
		// Rows are found with indexOf("\r\n") but skipped by Config.newlineLength characters, so
		// the two must agree.
		int newline = Config.newlineLength;
		
		String text = "";
		// Set by the first "=module=" row. Every later "=module=" stores the module built so far
		// before starting a new one.
		boolean firstModule = false;
		
		Module module = new Module();
		
		Gui.ModuleList moduleList = Gui.getInstance().moduleList;
		PhotoMate app = PhotoMate.getInstance();
		app.advanceSplash();
		
		try {
			// If decoding fails, text stays "" and the method returns without loading any module.
			text = new String(index, "UTF-8");
			app.advanceSplash();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Text file empty
		if (text.trim().length() == 0) {
			return;
		}
		
		while (text.length() > 0) {
			app.advanceSplash();
			// A trailing row without "\r\n" ends the loop and is not interpreted.
			int endRow = text.indexOf("\r\n");
			if (endRow == -1) {
				break;
			}
			String parameter = text.substring(0, endRow);
			text = text.substring(endRow+newline);
			
			if (parameter.equals("=module=")) {
				// Start of a new module
				if(firstModule) {
					// Store the finished module before starting the next one
					moduleList.addModule(module);
					
					module = new Module();
				}
				else {
					firstModule = true;
				}
			}
			else {
				String value;
				endRow = text.indexOf("\r\n");
				
				if (endRow!=-1) {
					value = text.substring(0, endRow);
				}
				else {
					// Last row of the file
					value = text.substring(0, text.length());
					text = "";
				}
				
				if (parameter.equals("=id=")) {
					// A non-numeric id throws NumberFormatException out of parseModules.
					int id = Integer.parseInt(value);
					module.setId(id);
					
					// Find out if this module is fixed
					for (int f=0; f < Gui.getInstance().moduleCount; f++) {
						if (id == f) {
							module.setRemovable(false);
						}
					}
				}
				
				else if (parameter.equals("=name=")) {
					// Interpret localized names
					module.setNames(parseKeyValues(text));
					
					// Skip rest of the names
					int rows = LocalizedStrings.strings[0].length;
					// A name block has a marker row and a value row per language. For five
					// languages that is 10 rows: 9 are skipped here and the last by the common
					// skip after this chain.
					int rowsLeft = (rows*2)-1;
					for (int x=0; x < rowsLeft; x++) {
						endRow = text.indexOf("\r\n");
						endRow += newline;
						text = text.substring(endRow);
					}
				}
				else if (parameter.equals("=installed=")) {
					// Only the exact text "true" marks the module installed.
					if (value.equals("true")) {
						module.setActive(true);
					}
					else {
						module.setActive(false);
					}
				}
				else if (parameter.equals("=localversion=")) {
					// Interpret as double
					module.setLocalVersion(Double.parseDouble(value));
				}
				else if (parameter.equals("=remoteversion=")) {
					// Interpret as double
					module.setRemoteVersion(Double.parseDouble(value));
				}
				else if (parameter.equals("=description=")) {
					module.setDescriptions(parseKeyValues(text));
					// Skip rest of descriptions
					int rows = LocalizedStrings.strings[0].length;
					int rowsLeft = (rows*2)-1;
					for (int x=0; x < rowsLeft; x++) {
						endRow = text.indexOf("\r\n");
						endRow += newline;
						text = text.substring(endRow);
					}
				}

				endRow = text.indexOf("\r\n");
				text = (endRow == -1) ? "" : text.substring(endRow + newline);
				text = text.trim();
			}
		}
		
		// The last module is still buffered; store it
		moduleList.addModule(module);
	}
	
	/** Interpret a localized list of strings and return a table
	  * with localization codes as keys and their localized values
	  * as matching values. */
	public static Hashtable parseKeyValues(String source) {
		
		final String newline = "\r\n";
		String[] codes = LocalizedStrings.strings[0];
		Hashtable table = new Hashtable();
		
		String identifierPrefix = "=" + codes[0] + "=";
		int identifierIndex = source.indexOf(identifierPrefix);
		// The 2 skips the "\r\n" that ends the first marker row. Values are assigned to codes in
		// row 0 order, and later marker rows are skipped without checking their text.
		String substr = source.substring(identifierIndex+identifierPrefix.length()+2);
		
		for (int x=0; x < codes.length; x++) {
			int length = substr.indexOf(newline);
			String value;
			
			// Select value to interpret
			if (length != -1) {
				value = substr.substring(0, length);
			}
			else {
				value = substr;
			}
			
			value = StringUtils.expandPlaceholders(value);
			
			table.put(codes[x], value);
			
			length = length+newline.length();
			substr = substr.substring(length);
			
			if (substr.indexOf(newline) != -1) {
				// Skip the next language marker row
				substr = substr.substring(substr.indexOf(newline)+newline.length());
			}
		}
		
		return table;
	}
	
	/** Interpret a tagged localized list of strings and return a table
	  * with localization codes as keys and their localized values
	  * as matching values. */
	public static Hashtable parseTagValues(String source) {
		
		final String tagStart = "<";
		// Seven is the length of a tag around a five-character code, such as "<de-DE>".
		final int delimiterSize = 7;
		final String[] codes = LocalizedStrings.strings[0];
		
		Hashtable table = new Hashtable();
		String identifierPrefix = "<" + codes[0] + ">";
		String substr = source.substring(source.indexOf(identifierPrefix) + identifierPrefix.length()).trim();
		
		// Fetch localized values from the source text
		for (int x=0; x < codes.length; x++) {
			int length = substr.indexOf(tagStart);
			String value;
			
			// Select value to interpret
			if (length != -1) {
				value = substr.substring(0, length);
			}
			else {
				value = substr;
			}
			
			// Unlike parseKeyValues, values here are trimmed.
			value = StringUtils.expandPlaceholders(value).trim();
			table.put(codes[x], value);
			
			length = length + delimiterSize;
			substr = substr.substring(length);
			
			if (substr.indexOf(tagStart) != -1) {
				// Skip the next language tag
				substr = substr.substring(substr.indexOf(tagStart)+delimiterSize);
			}
		}
		
		return table;
	}
}
