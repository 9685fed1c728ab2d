/*
 * Runs the MIDlet: the constructor reads JAD properties and stored preferences, picks a locale,
 * starts a thread that shows the splash canvas, and sets up key groups and localized labels.
 * startApp may open the language screen and then starts the app thread. run() spins until the
 * splash has painted once or the language screen has set started, then builds the Gui. The
 * splashDone and started flags are shared between these threads, and splashProgress is shared with
 * SplashCanvas. Preferences are read from an RMS record or a file, depending on whether the local
 * index file exists.
 */
package com.sonyericsson.photomate;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PhotoMate extends MIDlet implements Runnable {

	/**
	 * Width in pixels of the splash progress fill; SplashCanvas keeps it at or below 175.
	 */
	public int splashProgress = 0;

	private static PhotoMate instance;

	private Gui mainScreen;
	private Display display;

	private Thread initThread;
	private Thread appThread;

	private SplashCanvas splashCanvas;

	/**
	 * Set by the first SplashCanvas paint; run() waits for it.
	 */
	private boolean splashDone;
	/**
	 * Set by Language.paint and cleared by showScreen. While true, run() stops waiting and leaves
	 * the display on the language screen.
	 */
	private boolean started;

	/**
	 * Set at the end of run(), so a later startApp does nothing more.
	 */
	private boolean finished;

	public String locale;
	public boolean hasDiscoveredImages;

	public String cancelLabel = "Cancel"; // Language specific from start
	public String appTitle = "Photo Mate"; // Language specific from start

	public boolean showLanguageScreen;
	/**
	 * The canvas that showScreen makes current: the splash canvas at first, and the Gui once run()
	 * has built it.
	 */
	private Canvas currentCanvas;

	// From jad file:
	public String storagePath;
	public String modulesUrl;
	public String preferencesFile;
	public String remoteIndexUrl;
	public String localIndexFile;
	public String userAgent;
	public String region;
	public boolean semcParadigm;
	public boolean emulate;
	public int moduleCount;

	// True value if the app was downloaded and not preinstalled:
	public boolean downloaded;

	// 0 - Default
	// 1 - Static
	public int staticNavigator = 0;

	/**
	 * loadAppSettings must come first: KeyGroup.initGroups reads semcParadigm and applyLanguage
	 * reads locale. SplashCanvas.run only makes the splash current when no language screen is
	 * needed.
	 */
	public PhotoMate() {
		Log.print("PhotoMate()");
		PhotoMate.instance = this;

		this.display = Display.getDisplay(this);

		this.finished = false;
		this.hasDiscoveredImages = false;

		loadAppSettings();

		// Show splash..
		if (this.splashCanvas == null) {
			this.splashCanvas = new SplashCanvas();
			this.currentCanvas = this.splashCanvas;
		}

		// Show the splash screen on its own thread
		if (this.initThread == null) {
			this.initThread = new Thread(this.splashCanvas);
			this.initThread.start();
		}

		KeyGroup.initGroups(this.semcParadigm);
		applyLanguage();
	}

	public final static PhotoMate getInstance() {
		return PhotoMate.instance;
	}

	public void startApp() {

		// startApp can be called again after a pause. The appThread check prevents a second app
		// thread, and once finished is set nothing is repeated.
		if (!this.finished) {
			if (this.showLanguageScreen) {
				new Language(this);
			}
			if (this.appThread == null) {
				this.appThread = new Thread(this);
				this.appThread.start();
			}
		}
	}

	public void pauseApp() {
		Log.print("Pause app");
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Busy-waits with yields until the splash has painted or the language screen is showing, then
	 * creates the Gui once.
	 */
	public void run() {
		Log.print("PhotoMate run()");
		while (!this.splashDone) {
			if (this.started) {
				break;
			}
			Thread.yield();
		}

		// setProgress only moves forward, so if progress is already past 30 this call leaves it
		// unchanged.
		this.splashCanvas.setProgress(30);

		if (this.mainScreen == null) {
			this.mainScreen = new Gui(this);
			this.mainScreen.startTimer();
			this.currentCanvas = this.mainScreen;
		}

		// When the language screen is up, the Gui is not shown here; showScreen shows it once a
		// language is chosen.
		if (!this.started) {
			this.display.setCurrent(this.mainScreen);
		}

		this.splashCanvas = null;
		this.initThread = null;

		this.finished = true;
		Log.print("Exiting PhotoMate run()");
	}

	public final void quit() {
		// Unloads a loaded module section before the MIDlet is destroyed.
		if ((this.mainScreen != null) && (this.mainScreen.moduleView != null) && this.mainScreen.moduleView.isSectionAvailable()) {
			this.mainScreen.moduleView.unload();
		}
		destroyApp(true);
	}

	/**
	 * MIDlet.getAppProperty returns null for a missing property. So MODULECOUNT must be a decimal
	 * integer, and SEMC-2SK-PARADIGM and EMULATE must be present, or this method throws.
	 */
	public final void loadAppSettings() {
		this.userAgent = getAppProperty("userAgent");
		this.region = getAppProperty("region");
		this.storagePath = getAppProperty("storagePath");
		// With base B, userAgent U and region R, the URL becomes B + U + "/" + R + "/"; the remote
		// index name is appended to it.
		this.modulesUrl = (getAppProperty("modulesURL") + this.userAgent + "/" + this.region + "/");
		this.preferencesFile = getAppProperty("preferencesFile");
		this.remoteIndexUrl = (this.modulesUrl + getAppProperty("remoteIndexFile"));
		this.localIndexFile = getAppProperty("localIndexFile");
		this.moduleCount = Integer.parseInt(getAppProperty("MODULECOUNT"));
		this.semcParadigm = getAppProperty("SEMC-2SK-PARADIGM").compareTo("Y") == 0;
		this.emulate = getAppProperty("EMULATE").equals("true");

		// A missing moduleNavigatorStyle makes equals throw on null; the exception is caught and
		// staticNavigator stays 0.
		try {
			final String navigatorType = getAppProperty("moduleNavigatorStyle");
			if (navigatorType.equals("static")) {
				this.staticNavigator = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.print("--> JAD property 'handset' not defined");
		}

		Log.print("");
		Log.print("--------------------------------------------------------------------------------");
		Log.print("PhotoMate.loadAppSettings() - JAD settings");
		Log.print("  userAgent:         " + this.userAgent);
		Log.print("  region:            " + this.region);
		Log.print("");
		Log.print("  storagePath:       " + this.storagePath);
		Log.print("  localIndexFile:    " + this.storagePath + this.localIndexFile);
		Log.print("  preferencesFile:   " + this.storagePath + this.preferencesFile);
		Log.print("");
		Log.print("  modulesURL:        " + this.modulesUrl);
		Log.print("  remoteIndexFile:   " + this.remoteIndexUrl);
		Log.print("");
		Log.print("  SEMC-2SK-PARADIGM: " + getAppProperty("SEMC-2SK-PARADIGM"));
		Log.print("");
		Log.print("  EMULATE:           " + this.emulate);
		Log.print("--------------------------------------------------------------------------------");

		// downloaded must be known before the preferences load, because readPreferences uses it to
		// choose RMS or the file.
		this.downloaded = wasPmDownloaded();
		loadLocalePreferences();

		// If we do not have a language this is a new installed application and
		// the language needs to be set
		if (this.locale.length() < 2) {
			Log.print("No language stored");
			String phoneLocale = System.getProperty("microedition.locale");
			String[] locales = LocalizedStrings.strings[0];
			for (int i = 0; i < locales.length; i++) {
				String candidate = locales[i];
				if ((phoneLocale.equals(candidate)) || (phoneLocale.equals(candidate.substring(0, 2)))) {
					Log.print(" Phone language is '" + phoneLocale + "' and will be used.");
					this.locale = candidate;
					showScreen(i);
					break;
				}
			}
		}
		// Still no locale: the language screen is requested and "en-UK" is used for labels until
		// the user picks one.
		if (this.locale.length() < 2) {
			this.showLanguageScreen = true;
			Log.print(" Displaying language screen in English");
			this.locale = "en-UK";
		} else {
			this.showLanguageScreen = false;
		}
		Log.print("--------------------------------------------------------------------------------");

		// Filled in the same order as ScreenLayout.shortcutKeys; a missing property leaves null in
		// that slot.
		Config.shortcutValues = new String[ScreenLayout.shortcutKeys.length];
		for (int i = 0; i < ScreenLayout.shortcutKeys.length; i++) {
			Config.shortcutValues[i] = getAppProperty(ScreenLayout.shortcutKeys[i]);
		}
	}

	/**
	 * Resets locale and the discovered flag first, so a missing or unreadable store leaves "" and
	 * false. The UTF-8 text is split on "\r\n", skipping Config.newlineLength characters past each
	 * break. For example, "microLocale: sv-SE\r\nhasDiscoveredImageBA: true" yields locale sv-SE
	 * and true. Unknown lines are ignored, and a later duplicate key overrides an earlier one.
	 */
	private void loadLocalePreferences() {

		int lengthOfNewLine = Config.newlineLength;

		this.locale = "";
		this.hasDiscoveredImages = false;

		byte[] preferences = null;

		try {
			preferences = readPreferences();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (preferences != null) {
			String line;
			String propertiesStr = "";
			try {
				propertiesStr = new String(preferences, "UTF-8");
			} catch (Exception e) {
			}

			propertiesStr = propertiesStr.trim();

			while (propertiesStr.length() > 0) {
				int iPropertyBoundary = propertiesStr.indexOf("\r\n");
				if (iPropertyBoundary != -1) {
					line = propertiesStr.substring(0, iPropertyBoundary);
					propertiesStr = propertiesStr.substring(iPropertyBoundary + lengthOfNewLine);
				} else {
					line = propertiesStr;
					propertiesStr = "";
				}

				if (line.startsWith("microLocale: ")) {

					final String prefix = "microLocale: ";
					// Because of startsWith, indexOf here is 0, so the value is everything after
					// the prefix.
					int indexOfPrefix = line.indexOf(prefix);
					this.locale = line.substring(indexOfPrefix + prefix.length());

				} else if (line.startsWith("hasDiscoveredImageBA: ")) {

					final String prefix = "hasDiscoveredImageBA: ";
					int indexOfPrefix = line.indexOf(prefix);
					String value = line.substring(indexOfPrefix + prefix.length());

					// Any value other than exactly "true" clears the flag.
					if (value.equals("true")) {
						this.hasDiscoveredImages = true;
					} else {
						this.hasDiscoveredImages = false;
					}
				}
			}
		}
	}

	/**
	 * Writes the same two-line "key: value" format that loadLocalePreferences parses.
	 */
	public final void savePreferences() {
		final String prefixLocale = "microLocale: ";
		final String prefixHas = "hasDiscoveredImageBA: ";

		String str = prefixLocale + this.locale + "\r\n";
		str = str + prefixHas + this.hasDiscoveredImages;
		writePreferencesFile(str);
	}

	/**
	 * Returns true unless the local index file exists. A failure to open it also counts as
	 * downloaded. The connection is closed in finally, and close errors are ignored.
	 */
	public final boolean wasPmDownloaded() {
		boolean downloaded = true;
		String localIndexPath = this.storagePath + this.localIndexFile;

		Log.print("PhotoMate.wasPmDownloaded()");

		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(localIndexPath);
			if (fc.exists()) {
				downloaded = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (Exception e) {
				}
			}
		}

		if (downloaded) {
			Log.print("  " + localIndexPath + " does not exist.");
			Log.print("  > Application considered DOWNLOADED and running on RMS from now on.");
		} else {
			Log.print("  " + localIndexPath + " exist.");
			Log.print("  > Application considered PRE-INSTALLED and running on FS from now on.");
		}
		Log.print("--------------------------------------------------------------------------------");
		System.gc();
		return downloaded;
	}

	public final byte[] readPreferences() throws Exception {
		if (this.downloaded) {
			return readRecordData();
		}
		return readPreferencesFile();
	}

	private byte[] readPreferencesFile() throws Exception {
		// A missing file throws; loadLocalePreferences catches it and treats it as having no
		// preferences.
		return ModuleLoader.readFileFs(this.storagePath + this.preferencesFile);
	}

	/**
	 * The store is created if it is absent. A failure reading record 3 returns the empty array,
	 * which parses to no settings.
	 */
	private static final byte[] readRecordData() throws Exception {
		byte[] preferences = new byte[0];

		String storeName = "se_photomate_global";
		RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
		try {
			preferences = recordstore.getRecord(3);
		} catch (Exception e) {
		}

		recordstore.closeRecordStore();

		return preferences;
	}

	/**
	 * Clears started so run() and the Language canvas no longer hold the display. It then shows
	 * currentCanvas and either applies the language to the Gui and returns it to its menu, or
	 * stores the index with Gui.setPendingLanguage.
	 */
	public final void showScreen(int index) {
		this.started = false;
		this.display.setCurrent(this.currentCanvas);

		if (this.mainScreen != null) {
			this.mainScreen.selectLanguage(index);
			this.mainScreen.returnToMenu();
			this.mainScreen.repaint();
		} else {
			// Hand the index to the main canvas for when it is created
			Gui.setPendingLanguage(index);
		}
	}

	private void writePreferencesFile(String str) {
		Log.print("PM.savePreferencesFile " + str);

		byte[] buffer = null;
		String sFile = this.storagePath + this.preferencesFile;
		try {
			// Encoded as UTF-8 to match the decoding in loadLocalePreferences.
			buffer = str.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		ModuleLoader moduleLoader = ModuleLoader.getInstance();
		moduleLoader.writeFile(sFile, buffer);
	}

	/**
	 * Searches row 0 for an exact match of locale and uses that column in rows 6 and 49. If
	 * nothing matches, the current labels stay as they are.
	 */
	public final void applyLanguage() {
		int index = 0;
		while (index < LocalizedStrings.strings[0].length) {
			if (this.locale.compareTo(LocalizedStrings.strings[0][index]) == 0) {
				this.cancelLabel = LocalizedStrings.strings[6][index];
				this.appTitle = LocalizedStrings.strings[49][index];
				break;
			}
			index++;
		}
	}

	public final void advanceSplash() {
		this.splashCanvas.advanceProgress();
	}

	public final void setSplashProgress(int progress) {
		this.splashCanvas.setProgress(progress);
	}

	static Display getDisplay(PhotoMate mate) {
		return mate.display;
	}

	/**
	 * Lets Language.paint set the flag; it returns the value that was stored.
	 */
	static boolean setStarted(PhotoMate mate, boolean started) {
		mate.started = started;
		return started;
	}

	/**
	 * Splash screen with the splash image, a cancel label and a progress bar. The app title is
	 * drawn dark over the filled part and light over the rest.
	 */
	public final class SplashCanvas extends Canvas implements Runnable {

		private Image splashImage;
		private final PhotoMate owner;

		public SplashCanvas() {
			this.owner = PhotoMate.this;

			try {
				splashImage = Image.createImage("/images/splashscreen.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public final void advanceProgress() {
			// Adds one up to 175; 174 becomes 175, and 175 stays 175.
			this.owner.splashProgress = (this.owner.splashProgress < 175) ? this.owner.splashProgress + 1 : 175;
			repaint();
		}

		public final void setProgress(int aProgress) {
			// Accepts only values that do not go backwards and are at most 175. With progress 50,
			// setProgress(30) is ignored but still repaints.
			if ((this.owner.splashProgress <= aProgress) && (aProgress <= 175)) {
				this.owner.splashProgress = aProgress;
			}
			repaint();
		}

		public final void run() {
			// When the language screen is needed, Language has already made itself current and the
			// splash stays hidden.
			if (!this.owner.showLanguageScreen) {
				setFullScreenMode(true);
				PhotoMate.getDisplay(this.owner).setCurrent(this);
			}
		}

		protected final void keyReleased(int keyCode) {
			int i = KeyGroup.findId(keyCode);

			// Cancelling is allowed only while loading is below 175. It flags Gui.quitRequested
			// before quitting.
			if ((i == 2) && (this.owner.splashProgress < 175)) {
				Gui.quitRequested = true;
				this.owner.quit();
			}
		}

		protected final void keyPressed(int keyCode) {
			int i = KeyGroup.findId(keyCode);

			if (((i == 1) || (i == 22)) && (this.owner.splashProgress < 175)) {
				Gui.quitRequested = true;
				this.owner.quit();
			}
		}

		protected final void paint(Graphics g) {
			g.setColor(0);

			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (this.owner.semcParadigm) {
				g.setColor(16777215);
				g.drawString(this.owner.cancelLabel, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.setColor(16777215);
				g.drawString(this.owner.cancelLabel, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.setColor(0);
			// The outline spans x 30 to 209. The fill starts at x 32 with width progress + 1, so
			// at 175 it ends at x 208, just inside the outline.
			g.fillRect(30, 226, 179, 36);
			g.setColor(16777215);
			g.drawRect(30, 226, 179, 36);

			g.setColor(14540766);

			g.fillRect(32, 228, this.owner.splashProgress + 1, 33);

			// Right edge of the progress bar; the title is drawn dark over the bar and light beside it
			int barEnd = 32 + this.owner.splashProgress + 1;

			g.setFont(FontSet.titleFont);

			// Centres the title on y 244, the middle of the fill. A 16-pixel font gives 244 - 8 +
			// 1 = 237.
			int j = 244 - g.getFont().getHeight() / 2 + 1;

			// The title is drawn twice with complementary clips, left and right of barEnd, so each
			// part contrasts with the colour beneath it.
			g.setClip(0, 0, barEnd, getHeight());

			g.setColor(0);
			g.drawString(this.owner.appTitle, getWidth() / 2, j, Graphics.TOP | Graphics.HCENTER);

			g.setClip(barEnd, 0, getWidth(), getHeight());
			g.setColor(16777215);

			g.drawString(this.owner.appTitle, getWidth() / 2, j, Graphics.TOP | Graphics.HCENTER);

			g.setClip(0, 0, getWidth(), getHeight());

			// Marks the first completed paint; this releases the wait in PhotoMate.run.
			PhotoMate.this.splashDone = true;
		}
	}
}
