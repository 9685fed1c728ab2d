package com.sonyericsson.photomate;

/** A group of key codes mapped to one id. */ 
public final class KeyGroup {
	private static KeyGroup[] groups;
	
	/** Rebuild the key groups; the flag selects which groups get their keys cleared. */
	public static void initGroups(boolean twoSoftKeys) {
		// Group order matters: findId returns the first match, and the branch at the end clears
		// groups by array position.
		groups = new KeyGroup[0];
		
		KeyGroup group = new KeyGroup(1);
		group.addKey(-5);
		group.addKey(-6);
		group.addKey(53); // 5
		if (PhotoMate.getInstance().emulate) {
			group.addKey(42);
		}
		addGroup(group);
		
		group = new KeyGroup(2);
		group.addKey(-11);
		if (PhotoMate.getInstance().emulate) {
			group.addKey(57);
		}
		addGroup(group);
		
		// Directional groups, each with its keypad digit
		group = new KeyGroup(10);
		group.addKey(-1);
		group.addKey(50); // 2
		addGroup(group);
		
		group = new KeyGroup(11);
		group.addKey(-2);
		group.addKey(56); // 8
		addGroup(group);
		
		group = new KeyGroup(12);
		group.addKey(-4);
		group.addKey(54); // 6
		addGroup(group);
		
		group = new KeyGroup(13);
		group.addKey(-3);
		group.addKey(52); // 4
		addGroup(group);
		
		group = new KeyGroup(4);
		group.addKey(-8);
		addGroup(group);
		
		group = new KeyGroup(3);
		group.addKey(-7);
		if (PhotoMate.getInstance().emulate) {
			group.addKey(35);
		}
		addGroup(group);
		
		group = new KeyGroup(20);
		group.addKey(-6);
		if (PhotoMate.getInstance().emulate) {
			group.addKey(42);
		}
		addGroup(group);
		
		group = new KeyGroup(21);
		group.addKey(-5);
		if (PhotoMate.getInstance().emulate) {
			group.addKey(48);
		}
		addGroup(group);
		
		group = new KeyGroup(22);
		group.addKey(-7);
		if (PhotoMate.getInstance().emulate) {
			group.addKey(35);
		}
		addGroup(group);
		
		// Keys -5, -6 and -7, plus the emulated 42 and 35, each sit in two groups. With
		// twoSoftKeys, groups 20 to 22 are cleared, so -5 and -6 map to 1 and -7 to 3. Otherwise
		// groups 1, 2 and 3 are cleared, so -5, -6 and -7 map to 21, 20 and 22.
		if (twoSoftKeys) {
			clearKeys(groups[8]);
			clearKeys(groups[9]);
			clearKeys(groups[10]);
		} else {
			clearKeys(groups[0]);
			clearKeys(groups[1]);
			clearKeys(groups[7]);
		}
	}
	
	private static void clearKeys(KeyGroup group) {
		// Overwrite every key code so the group no longer matches real keys
		for (int k=0; k < group.keys.length; k++) {
			group.keys[k] = 5953;
		}
	}
	
	private static void addGroup(KeyGroup group) {
		KeyGroup[] newGroups = new KeyGroup[groups.length+1];
		// Copy and remove old groups
		for (int x=0; x < groups.length; x++) {
			newGroups[x] = groups[x];
			groups[x] = null;
		}
		newGroups[newGroups.length-1] = group;
		groups = newGroups;
	}
	
	/**
	 * Returns 0 when no group holds the key code.
	 */
	public static int findId(int keyCode) {
		// Find matching group
		for (int x=0; x < groups.length; x++) {
			if (hasKey(keyCode, groups[x])) {
				return groups[x].id;
			}
		}
		
		// No group matches
		return 0;
	}
	
	private static boolean hasKey(int key, KeyGroup group) {
		for (int k=0; k < group.keys.length; k++) {
			if (key == group.keys[k]) {
				return true;
			}
		}
		return false;
	}
	
	private int id;
	private int[] keys = new int[0];
	
	private KeyGroup(int id) {
		this.id = id;
	}
	
	private void addKey(int key) {
		int[] newKeys = new int[keys.length + 1];
		
		// Copy old keys
		for (int x=0; x < keys.length; x++) {
			// A duplicate key leaves keys unchanged.
			if (keys[x] == key) {
				// Key already present
				return;
			}
			
			newKeys[x] = keys[x];
		}
		
		newKeys[newKeys.length-1] = key;
		keys = newKeys;
	}
}
