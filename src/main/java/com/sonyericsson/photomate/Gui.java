/*
 * Draws every screen of a module browser on a full-screen MIDP game canvas and turns key events
 * into moves between those screens. An integer state picks what paint draws and how keyPressed and
 * keyReleased react, while mode records which menu or screen a state was entered from, so a back
 * key can return there. The inner ModuleList keeps the module array and hands filtered sets of
 * modules or indexes to ModuleLoader for downloads and removals. The inner ModuleDrawer lays out
 * one section of the selected module at a time, records which item the select key acts on and
 * follows clip playback as a PlayerListener. A background thread started by the constructor
 * scrolls long module names, and a Timer animates the section marker while a module is open;
 * screens change by setting state and soft-key label indexes and then calling repaint.
 */
package com.sonyericsson.photomate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The constructor stores each new Gui in the static instance field, so getInstance returns the
 * most recently built one, and the inner classes reach their owner through Gui.this.
 */
public final class Gui extends GameCanvas implements Runnable {
    private static Gui instance;
    /**
     * -1 means no language is queued; any other value is a language index that the constructor
     * passes to selectLanguage and then resets to -1.
     */
    private static int pendingLanguage = -1;
    public PhotoMate app;
    public int moduleCount;
    public ModuleListModel strings;
    public ModuleDrawer moduleView;
    public ModuleList moduleList;
    public int width;
    public int height;
    /**
     * Screen selector read by paint, keyPressed and keyReleased. returnToMenu sets 0, startSession
     * 1, showMenuMode 2, showDownloadQuestion 3, showUninstallQuestion 4, showInfoScreen 5,
     * showProgress 6, showScrollList 9, showListScreen 10, showErrorScreen 11, showItemMenu 12,
     * showUninstallMenu 13, showDownloadMenu 14, showMarkMenu 15 and showImageInfoScreen 16.
     */
    public int state;
    /**
     * Which screen an overlay was opened from: 0 for the plain grid, 1 for the module view, 12 for
     * the marking grid, and -1 for a list shown with nothing behind it. paint uses it to choose
     * the background under states 2, 6, 9, 10, 13 and 14, and the back handlers use it to decide
     * where to return.
     */
    private int mode;
    /**
     * Index of the highlighted module in moduleList; it is package-visible, and onModuleReady
     * overwrites it with a module id.
     */
    int selected = 0;
    /**
     * Highlighted entry of the menu in state 2; the up and down handlers wrap it from the first
     * entry to the last and back.
     */
    private int cursor = 0;
    /**
     * Highlighted entry of listItems in state 10. drawListScreen passes it to drawMenu as the
     * cursor, and select hands it to selectLanguage.
     */
    private int itemIndex;
    /**
     * ModuleDrawer.setMode resets this to true on each call and clears it for a link item whose
     * flag is nonzero; while it is false, key id 22 in the module view returns before doing
     * anything.
     */
    private boolean softKeysEnabled = true;
    private Image background;
    private Image buttonsImage;
    private Image squareImage;
    private Image navArrowLeft;
    private Image navArrowRight;
    private Image navBackground;
    private Image navRing;
    private Image navRingHighlight;
    private Image navHighlight;
    private Sprite squareAnim;
    /**
     * Slot 0 is drawn over the whole screen and slot 1 only inside a clip rectangle. Together they
     * form every panel, popup and progress box in this class.
     */
    private Image[] shaderImages = new Image[2];
    private Sprite arrowSprite;
    private Image[] titleBackgrounds = new Image[2];
    public Vector labels;
    public Vector mainMenu;
    public Vector viewMenu;
    public Vector markMenu;
    public Vector popupItems;
    public Vector dialogItems;
    public Vector listItems;
    public Vector wrappedLines;
    /**
     * Indexes into the labels vector for the soft-key bar. drawButtonBar reads each one with
     * elementAt on every paint, so each must stay below labels.size().
     */
    private int leftLabelIndex;
    private int rightLabelIndex;
    private int centerLabelIndex;
    public String[] messageLines = null;
    public String[] infoLines;
    public String introText;
    public String helpText;
    public String legalText;
    /**
     * First wrapped line shown by drawInfoList; loadWrappedText resets it to 0 and the state 9 key
     * handlers move it one line at a time.
     */
    private int scrollOffset;
    private int lineCount;
    /**
     * Row used to index the ScreenLayout arrays. setCurrentSection sets it to the title line count
     * minus one, so it is 0 for a one-line title and 1 for a two-line title; before any section
     * opens it stays 1.
     */
    private int layoutIndex = 1;
    public Timer timer;
    public TimerTask animTask;
    /**
     * Vertical pixel offset subtracted from the selected module's name lines in the grid; run
     * moves it between 0 and scrollMax.
     */
    private int scrollY;
    /**
     * Height in pixels of the name lines beyond the first three, computed by updateScroll.
     */
    private int scrollMax;
    /**
     * Set by updateScroll(true); run then resets scrollY to 0, holds for two seconds and clears
     * the flag before scrolling starts.
     */
    private boolean scrollDelayPending;
    private Thread thread;
    /**
     * True only while the selected module's name wraps to more than three lines; run polls it to
     * decide whether to animate.
     */
    private boolean scrolling;
    /**
     * Total for the progress bar. It starts at 0 and setProgressTotal sets it, so a screen shown
     * before any total is set divides by zero in drawProgressScreen.
     */
    private int progressMax = 0;
    private int progressValue;
    private String progressDetail;
    /**
     * 1 shows the counts through StringUtils.formatSize, 2 as plain integers, and any other value
     * draws no count text.
     */
    private int progressFormat;
    public String progressTitle;
    /**
     * Result of the last canPlayVideo probe. While false, run repaints every half second, and
     * paint, update and setMode retry the probe before allowing playback.
     */
    public boolean videoPlayable = true;
    /**
     * 0 means no error. onModuleReadyInternal and onLoadFinished show the error screen for any
     * other value, and drawErrorScreen has text for 2, 3 and 6 only.
     */
    private int errorCode;
    /**
     * Written by drawMenu for the cursor row and read by drawSubMenu in the same paint, so a popup
     * appears beside the entry it came from; the menu must therefore be drawn before its popup.
     */
    private int highlightY;
    private int highlightWidth;
    private int subCursor;
    /**
     * One flag per entry of the menu being shown, read by drawMenu and checked by the select
     * handlers. There are ten slots, and drawMenu reads one for each entry of the list it draws,
     * so menus stay within ten entries.
     */
    private boolean[] disabledItems;
    /**
     * Per-entry flags for the popups in states 13 to 15; the popups use two entries and the array
     * holds three.
     */
    private boolean[] disabledSubItems;
    /**
     * Entries flagged here get an arrow drawn at the menu's right edge; showMenuMode sets entries
     * 1 to 3 in the main menu, the ones that open popups.
     */
    private boolean[] markedItems;
    /**
     * Chosen when a single download starts: true sends onModuleReadyInternal back to the grid
     * afterwards, false opens the main menu instead.
     */
    public boolean autoNavigate = true;
    public String basePath;
    public String modulesUrl;
    public String remoteIndexUrl;
    public String localIndexFile;
    public boolean emulate;
    /**
     * Checked between the constructor's steps; when it is true the constructor calls app.quit() at
     * each check it reaches.
     */
    public static boolean quitRequested = false;
    /**
     * Copied from app.semcParadigm. True selects the two-key button image and label layout, false
     * the three-key layout with a third label.
     */
    private boolean twoSoftKeys = true;

    /**
     * Stores a language index for the next constructor to apply; passing -1 clears any queued
     * value.
     */
    public static void setPendingLanguage(int value) {
        pendingLanguage = value;
    }

    public static final Gui getInstance() {
        return instance;
    }

    /**
     * Construction order matters: configuration and the string model come before the screen size
     * is read, full-screen mode is set before getWidth and getHeight so the sizes cover the whole
     * display, moduleList must exist before loadFirstSections and updateScroll use it, and the
     * scroll thread starts last so every field it reads is set.
     */
    public Gui(PhotoMate app) {
        super(false);
        // Raises the thread running the constructor to priority 8 on Java's 1 to 10 scale.
        Thread.currentThread().setPriority(8);
        instance = this;
        this.app = app;
        this.twoSoftKeys = app.semcParadigm;
        // Copies paths, URLs, the module count and the emulate flag from the app before anything
        // else reads them.
        loadConfig();
        if(quitRequested) {
            app.quit();
        }

        app.advanceSplash();
        // The string model needs both the app and this Gui; loadStrings later calls its buildMenus
        // to fill the menu vectors and labels.
        this.strings = new ModuleListModel(app, this);
        this.errorCode = 0;
        app.setSplashProgress(10);
        if(quitRequested) {
            app.quit();
        }

        this.setFullScreenMode(true);
        // Read after setFullScreenMode so that width and height include the area a title or
        // command bar would otherwise take.
        this.width = this.getWidth();
        this.height = this.getHeight();
        app.setSplashProgress(26);
        this.progressValue = 0;
        // Flag arrays sized for at most ten menu entries and three popup entries; showMenuMode and
        // the popup openers clear and refill them.
        this.disabledItems = new boolean[10];
        this.markedItems = new boolean[10];
        this.disabledSubItems = new boolean[3];
        if(quitRequested) {
            app.quit();
        }

        app.setSplashProgress(140);
        this.loadImages();
        app.setSplashProgress(105);
        this.loadStrings();
        app.setSplashProgress(70);
        this.initModuleList();
        if(quitRequested) {
            app.quit();
        }

        app.setSplashProgress(35);
        // Preloads the first section of each active module so the first section can be shown
        // without another load.
        ModuleLoader.loadFirstSections(this.moduleList.activeModules());
        app.setSplashProgress(175);
        if(quitRequested) {
            app.quit();
        }

        // A language queued through setPendingLanguage before construction is applied once here.
        // It is then cleared and the module list is shown.
        if(pendingLanguage != -1) {
            this.selectLanguage(pendingLanguage);
            pendingLanguage = -1;
            this.returnToMenu();
        }

        // Initial soft-key labels for the grid; they match the labels returnToMenu and
        // moveSelection use for an active module.
        if(this.twoSoftKeys) {
            this.setLabels(1, 2);
        } else {
            this.setLabelsWithCenter(2, 1, 19);
        }

        if(quitRequested) {
            app.quit();
        }

        this.thread = new Thread(this);
        this.thread.start();
        // Sets up name scrolling for the initially selected module with the two-second start delay
        // and requests the first paint.
        this.updateScroll(true);
    }

    /**
     * Copies the app's configuration into this Gui's own fields so later code does not go back to
     * the app for them.
     */
    private void loadConfig() {
        this.basePath = this.app.storagePath;
        this.remoteIndexUrl = this.app.remoteIndexUrl;
        this.modulesUrl = this.app.modulesUrl;
        this.localIndexFile = this.app.localIndexFile;
        this.moduleCount = this.app.moduleCount;
        this.emulate = this.app.emulate;
    }

    /**
     * Animation loop for long module names: it moves scrollY one pixel every 100 ms towards
     * scrollMax, pauses 1.5 s, moves back to 0, pauses again and repeats. paint reads scrollY when
     * it draws the grid, so each step ends in a repaint.
     */
    public final void run() {
        boolean direction = true;

        try {
            while(true) {
                // While the last media probe failed, the loop repaints about every half second so
                // paint can retry the probe once the current section is available.
                if(!this.videoPlayable) {
                    this.repaint();
                }

                if(this.scrolling) {
                    // Names only animate on the plain grid (state 0) or the marking grid (state
                    // 12); every other screen just polls every 500 ms.
                    if(this.state != 0 && this.state != 12) {
                        Thread.sleep(500L);
                    } else {
                        // After a selection change the name starts from its top and holds there
                        // for two seconds; direction is reset so scrolling always begins
                        // downwards.
                        if(this.scrollDelayPending) {
                            this.scrollY = 0;
                            Thread.sleep(2000L);
                            this.scrollDelayPending = false;
                            direction = true;
                        }

                        // Example: scrollMax 32 takes 32 steps of 100 ms, about 3.2 s, to reach
                        // the end, then waits 1.5 s before the same number of steps back up.
                        if(direction) {
                            if(this.scrollY < this.scrollMax) {
                                Thread.sleep(100L);
                                ++this.scrollY;
                            } else {
                                Thread.sleep(1500L);
                                direction = false;
                            }
                        } else if(this.scrollY > 0) {
                            Thread.sleep(100L);
                            --this.scrollY;
                        } else {
                            Thread.sleep(1500L);
                            direction = true;
                        }

                        this.repaint();
                    }
                } else {
                    Thread.sleep(500L);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each asset load is followed by advanceSplash so the splash screen moves on per step. One try
     * block covers all the image loads, so a failing image leaves itself and every image after it
     * null.
     */
    private void loadImages() {
        this.app.advanceSplash();
        // The new IconCache object is not kept; drawing code reaches its images through the static
        // getIcon.
        new IconCache();
        this.app.advanceSplash();

        try {
            this.background = Image.createImage("/images/background.jpg");
            this.app.advanceSplash();
            // The button-bar artwork matches the soft-key layout that drawButtonBar uses for the
            // same twoSoftKeys value.
            this.buttonsImage = this.twoSoftKeys? Image.createImage("/images/2sk_buttons.png") : Image.createImage("/images/3sk_buttons.png");
            this.app.advanceSplash();
            this.shaderImages[0] = Image.createImage("/images/shader0.png");
            this.app.advanceSplash();
            this.shaderImages[1] = Image.createImage("/images/shader1.png");
            this.app.advanceSplash();
            // The arrows image is cut into 6 by 11 pixel frames; drawMenu and drawInfoList choose
            // frame 0, 1 or 2 and rotate it.
            this.arrowSprite = new Sprite(Image.createImage("/images/arrows.png"), 6, 11);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.app.advanceSplash();
    }

    /**
     * Fills the menu vectors and label strings from the string model for the current language.
     */
    private void loadStrings() {
        this.strings.buildMenus();
    }

    /**
     * Creates an empty module list and then reads the locally stored index through ModuleLoader.
     */
    private void initModuleList() {
        this.app.advanceSplash();
        this.moduleList = new ModuleList();
        this.app.advanceSplash();
        ModuleLoader.getInstance().loadLocalIndex();
    }

    /**
     * Holds the modules in a plain array in display order. The grid position, the IconCache image
     * slots and selected all use this array index. The removal helpers do not shrink the array;
     * they pass modules to ModuleLoader.updateModules.
     */
    public final class ModuleList {
        /**
         * Starts empty; appendModule replaces it with a copy one element longer on each add.
         */
        Module[] modules = new Module[0];

        /**
         * Adds the module only when no stored module has the same id. A duplicate id is ignored,
         * so the first module added with an id is the one that stays.
         */
        public final void addModule(Module module) {
            int index = -1;

            for(int i = 0; i < this.modules.length; ++i) {
                if(this.modules[i].getId() == module.getId()) {
                    index = i;
                    break;
                }
            }

            if(index == -1) {
                this.appendModule(module);
            }

        }

        /**
         * Grow-by-one copy: adding n modules one at a time copies 0 + 1 + ... + (n - 1) references
         * in total. Each old slot is nulled as it is copied into the new array.
         */
        private void appendModule(Module module) {
            Module[] moduleTmp = new Module[this.modules.length + 1];

            for(int i = 0; i < this.modules.length; ++i) {
                moduleTmp[i] = this.modules[i];
                this.modules[i] = null;
            }

            moduleTmp[moduleTmp.length - 1] = module;
            this.modules = moduleTmp;
        }

        /**
         * Returns null for an index at or past the end. A negative index throws inside the try,
         * which is printed and also ends in null.
         */
        public final Module getModule(int index) {
            if(this.modules.length > index) {
                try {
                    return this.modules[index];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * An out-of-range index is printed and ignored rather than thrown to the caller.
         */
        public final void enableModule(int index) {
            try {
                this.modules[index].setActive(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public final void disableModule(int index) {
            try {
                this.modules[index].setActive(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Returns the name in the app's current locale, or an empty string when the index is out
         * of range.
         */
        public final String getModuleName(int index) {
            try {
                return this.modules[index].getLocalizedName(Gui.this.app.locale);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        public final int getCount() {
            return this.modules.length;
        }

        /**
         * Returns false, after printing the exception, when the index is out of range.
         */
        public final boolean isActive(int index) {
            try {
                return this.modules[index].isActive();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Modules that report isAvailable, in array order; removeAllSelectable passes these to
         * removeModules, which filters them further.
         */
        private Module[] selectableModules() {
            Vector modulesLocal = new Vector();

            for(int i = 0; i < this.modules.length; ++i) {
                Module module = this.modules[i];
                if(module.isAvailable()) {
                    modulesLocal.addElement(module);
                }
            }

            Module[] moduleTmp = new Module[modulesLocal.size()];

            for(int i = 0; i < modulesLocal.size(); ++i) {
                moduleTmp[i] = (Module)modulesLocal.elementAt(i);
            }

            return moduleTmp;
        }

        /**
         * Like selectableModules but restricted to modules that also have sub items; used by the
         * marking grid's remove entry.
         */
        private Module[] selectableMarkedModules() {
            Vector modulesLocal = new Vector();

            for(int i = 0; i < this.modules.length; ++i) {
                Module module = this.modules[i];
                if(module.hasSubItems() && module.isAvailable()) {
                    modulesLocal.addElement(module);
                }
            }

            Module[] moduleTmp = new Module[modulesLocal.size()];

            for(int i = 0; i < modulesLocal.size(); ++i) {
                moduleTmp[i] = (Module)modulesLocal.elementAt(i);
            }

            return moduleTmp;
        }

        /**
         * Active modules in array order; the constructor preloads the first section of each.
         */
        public final Module[] activeModules() {
            Vector tmp = new Vector();

            for(int i = 0; i < this.modules.length; ++i) {
                Module module = this.modules[i];
                if(module.isActive()) {
                    tmp.addElement(module);
                }
            }

            Module[] checked = new Module[tmp.size()];

            for(int i = 0; i < tmp.size(); ++i) {
                checked[i] = (Module)tmp.elementAt(i);
            }

            return checked;
        }

        /**
         * Indexes that need a download: every inactive module plus every active module that is
         * marked. Example: modules that are inactive, active and marked, and active and unmarked
         * give [0, 1].
         */
        public final int[] checkedIndexes() {
            Vector tmp = new Vector();

            for(int i = 0; i < this.modules.length; ++i) {
                Module module = this.modules[i];
                if(module.isActive()) {
                    if(module.isMarked()) {
                        tmp.addElement(new Integer(i));
                    }
                } else {
                    tmp.addElement(new Integer(i));
                }
            }

            int[] checked = new int[tmp.size()];

            for(int i = 0; i < tmp.size(); ++i) {
                checked[i] = ((Integer)tmp.elementAt(i)).intValue();
            }

            return checked;
        }

        /**
         * Same rule as checkedIndexes, applied only to modules with sub items; the marking grid's
         * download entry passes the result to ModuleLoader.downloadModules.
         */
        public final int[] checkedSubIndexes() {
            Vector tmp = new Vector();

            for(int i = 0; i < this.modules.length; ++i) {
                Module module = this.modules[i];
                if(module.hasSubItems()) {
                    if(module.isActive()) {
                        if(module.isMarked()) {
                            tmp.addElement(new Integer(i));
                        }
                    } else {
                        tmp.addElement(new Integer(i));
                    }
                }
            }

            int[] checked = new int[tmp.size()];

            for(int i = 0; i < tmp.size(); ++i) {
                checked[i] = ((Integer)tmp.elementAt(i)).intValue();
            }

            return checked;
        }

        /**
         * Sets the checked flag on every module; the grids draw the result through isMarked.
         */
        public final void checkAll() {
            for(int i = 0; i < this.modules.length; ++i) {
                this.modules[i].setChecked(true);
            }

        }

        /**
         * Clears the checked flag on every module; called after each batch download and when
         * leaving the marking grid.
         */
        public final void uncheckAll() {
            for(int i = 0; i < this.modules.length; ++i) {
                this.modules[i].setChecked(false);
            }

        }

        /**
         * Wraps the single module in an array so the shared removeModules path handles it; a
         * module that is not available is skipped before that.
         */
        public final void removeModule(int index) {
            Module[] module = new Module[1];
            module[0] = this.modules[index];
            if(module[0].isAvailable()) {
                this.removeModules(module);
            }

        }

        public final void removeAllSelectable() {
            this.removeModules(this.selectableModules());
        }

        /**
         * Used by entry 1 of the marking grid's menu; the caller clears every mark right
         * afterwards.
         */
        public final void removeAllSelectableMarked() {
            this.removeModules(this.selectableMarkedModules());
        }

        /**
         * Asks each module to refresh itself; nothing in this class calls it.
         */
        public final void refreshModules() {
            for(int i = 0; i < this.modules.length; ++i) {
                this.modules[i].refresh();
            }

        }

        /**
         * Keeps only modules that are both available and active, then switches to the progress
         * screen with one step per module before handing the list to ModuleLoader. An empty result
         * still shows the progress screen with a total of zero.
         */
        private void removeModules(Module[] moduleArray) {
            Vector tmp = new Vector();

            for(int i = 0; i < moduleArray.length; ++i) {
                Module module = moduleArray[i];
                if(module.isAvailable() && module.isActive()) {
                    tmp.addElement(module);
                }
            }

            Module[] checked = new Module[tmp.size()];

            for(int i = 0; i < tmp.size(); ++i) {
                checked[i] = (Module)tmp.elementAt(i);
            }

            // String 35 is the progress title; format 2 makes drawProgressScreen show the counts
            // as plain integers such as 1 / 3.
            Gui.this.showProgress(Gui.this.strings.getString(35), 0);
            Gui.this.setProgressTotal(checked.length, 2);
            ModuleLoader.updateModules(checked, false);
        }
    }

    /**
     * Called when the canvas becomes visible; a repaint restores the current screen.
     */
    public final void showNotify() {
        Log.print("showNotify");
        this.repaint();
    }

    /**
     * When the canvas is hidden, a playing clip is paused and the media probe runs again, so paint
     * knows on return whether video can resume.
     */
    public final void hideNotify() {
        Log.print("hideNotify");
        if(this.moduleView != null) {
            this.moduleView.stopClip();
        }

        this.videoPlayable = this.canPlayVideo();
    }

    /**
     * Two-key layout: sets the left and right label indexes; the third index keeps its last value.
     */
    public final void setLabels(int left, int right) {
        this.leftLabelIndex = left;
        this.rightLabelIndex = right;
    }

    /**
     * In the three-key bar, drawButtonBar draws left at the left edge, right in the middle in
     * bold, and center at the right edge.
     */
    public final void setLabelsWithCenter(int left, int right, int center) {
        this.leftLabelIndex = left;
        this.rightLabelIndex = right;
        this.centerLabelIndex = center;
    }

    /**
     * Applies the language at the given list index to the app and the string model, saves the
     * preferences and rebuilds the menus. It then restores the screen the language list was opened
     * from.
     */
    public final void selectLanguage(int index) {
        this.itemIndex = index;
        // The language code from the string model is stored in both the app and the model, so
        // later locale lookups agree.
        this.app.locale = this.strings.language = this.strings.getLanguageCode(index);
        this.app.savePreferences();
        this.strings.buildMenus();
        Module module;
        // In the module view menu the open module is cached if needed, restarted, and its title
        // rewrapped in the new language; this block repeats the steps of bufferModuleIfNeeded.
        if(this.mode == 1) {
            module = this.moduleList.getModule(this.selected);
            if(!module.isCached(0)) {
                Log.print("module was not cached. caching.");
                byte[] data;
                if(!module.hasDocument()) {
                    data = null;
                    // Example: a module with id 3 reads storagePath + "module_3/3.data".
                    String filename = this.app.storagePath + "module_" + module.getId() + "/" + module.getId() + ".data";

                    try {
                        data = ModuleLoader.getInstance().readFile(filename);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(data != null) {
                        try {
                            // A decoding failure is ignored and leaves the module without a
                            // document.
                            module.setDocument(new String(data, "UTF-8"));
                        } catch (Exception e) {
                        }
                    }
                }

                module.setBasePath(this.basePath);
                module.setLoadState(0);
            }

            ModuleLoader.startModule(this.selected);
            this.moduleView.lines = StringUtils.wrapText(module.getLocalizedName(this.app.locale), this.width - 10, FontSet.title);
        }

        // With mode -1 the list had no menu behind it, so the grid comes next; otherwise the same
        // menu reappears with its cursor kept.
        if(this.mode == -1) {
            this.returnToMenu();
        } else {
            this.showMenuMode(this.mode, false);
        }

        // Restarts the name scroll with the start delay, since the wrapped name changes with the
        // language.
        this.updateScroll(true);
    }

    /**
     * Sets the bar total and the count format; setProgressValue and addProgress move the current
     * value.
     */
    public final void setProgressTotal(int progress, int format) {
        this.progressMax = progress;
        this.progressFormat = format;
    }

    public final void setProgressValue(int progress) {
        this.progressValue = progress;
    }

    /**
     * Adds to the current value and repaints at once so the bar moves with each step.
     */
    public final void addProgress(int progress) {
        this.progressValue += progress;
        this.repaint();
    }

    /**
     * -1 clears the detail line; any other index shows that module's localized name under the
     * progress title.
     */
    public final void showModuleDetail(int index) {
        String detail = null;
        if(index != -1) {
            detail = this.moduleList.getModuleName(index);
        }

        this.progressDetail = detail;
    }

    public final void setProgressDetail(String detail) {
        this.progressDetail = detail;
    }

    /**
     * Clears the screen, draws the background, then draws the current state's screen, with overlay
     * states first drawing the screen they sit on. The soft-key bar goes on last, and a clip
     * queued by update or setCurrentSection is resumed after the bar is drawn.
     */
    public final void paint(Graphics g) {
        if(this.moduleView != null) {
            // A failed probe is retried on each paint once the current section is available; on
            // success the stored clip is reset and prepared again.
            if(!this.videoPlayable && this.moduleView.isSectionAvailable()) {
                this.videoPlayable = this.canPlayVideo();
                if(this.videoPlayable && this.moduleView.clip != null) {
                    this.moduleView.clip.reset();
                    this.moduleView.clip.prepare();
                }
            }

            // While a clip plays, paint only narrows the clip rectangle to the video area and
            // draws nothing, so the video output is not painted over.
            if(this.moduleView.clipPlaying && this.videoPlayable) {
                g.setClip(this.moduleView.clip.getX(), this.moduleView.clip.getY(), this.moduleView.clip.getWidth(), this.moduleView.clip.getHeight());
                return;
            }
        }

        // Black first fills any part of the screen the background image does not cover.
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The menu, list and popup states draw the screen chosen by mode and then their overlay on
        // top.
        switch(this.state) {
        case 0:
            // Each grid paint also stops the section animation timer, since the timer is only
            // needed inside a module.
            this.drawModuleList(g);
            this.stopTimer();
            break;
        case 1:
            this.drawModuleView(g);
            break;
        case 2:
            if(this.mode == 0) {
                this.drawModuleList(g);
                this.drawMenu(g, this.mainMenu, this.cursor);
            } else if(this.mode == 1) {
                this.drawModuleView(g);
                this.drawMenu(g, this.viewMenu, this.cursor);
            } else if(this.mode == 12) {
                this.drawModuleListWithIcons(g);
                this.drawMenu(g, this.markMenu, this.cursor);
            }
            break;
        case 3:
            this.drawModuleList(g);
            this.drawMessageScreen(g);
            break;
        case 4:
            this.drawModuleList(g);
            this.drawMessageScreen(g);
            break;
        case 5:
            this.drawModuleList(g);
            this.drawInfoScreen(g);
            break;
        case 6:
            switch(this.mode) {
            case 0:
                this.drawModuleList(g);
                break;
            case 1:
                this.drawModuleList(g);
                break;
            case 12:
                this.drawModuleListWithIcons(g);
                break;
            default:
                break;
            }

            this.drawProgressScreen(g);
            break;
        case 9:
            if(this.mode == 0) {
                this.drawModuleList(g);
            } else if(this.mode == 1) {
                this.drawModuleView(g);
            } else if(this.mode == 12) {
                this.drawModuleListWithIcons(g);
            }

            this.drawInfoList(g);
            break;
        case 10:
            if(this.mode == 0) {
                this.drawModuleList(g);
            } else if(this.mode == 1) {
                this.drawModuleView(g);
            } else if(this.mode == 12) {
                this.drawModuleListWithIcons(g);
            }

            this.drawListScreen(g);
            break;
        case 11:
            this.drawModuleList(g);
            this.drawErrorScreen(g);
            break;
        case 12:
            this.drawModuleListWithIcons(g);
            break;
        case 13:
            if(this.mode == 0) {
                this.drawModuleList(g);
                this.drawMenu(g, this.mainMenu, this.cursor);
            } else if(this.mode == 1) {
                this.drawModuleView(g);
                this.drawMenu(g, this.viewMenu, this.cursor);
            } else if(this.mode == 12) {
                this.drawModuleListWithIcons(g);
                this.drawMenu(g, this.markMenu, this.cursor);
            }

            this.drawSubMenu(g, this.popupItems, this.highlightY, this.highlightWidth);
            break;
        case 14:
            if(this.mode == 0) {
                this.drawModuleList(g);
                this.drawMenu(g, this.mainMenu, this.cursor);
            } else if(this.mode == 1) {
                this.drawModuleView(g);
                this.drawMenu(g, this.viewMenu, this.cursor);
            } else if(this.mode == 12) {
                this.drawModuleListWithIcons(g);
                this.drawMenu(g, this.markMenu, this.cursor);
            }

            this.drawSubMenu(g, this.popupItems, this.highlightY, this.highlightWidth);
            break;
        case 15:
            if(this.mode == 0) {
                this.drawModuleList(g);
                this.drawMenu(g, this.mainMenu, this.cursor);
            }

            this.drawSubMenu(g, this.dialogItems, this.highlightY, this.highlightWidth);
            break;
        case 16:
            this.drawModuleView(g);
            this.drawImageInfoScreen(g);
            break;
        default:
            break;
        }

        g.setClip(0, 0, this.width, this.height);
        // A pending clip switches the labels before the bar is drawn, so the bar shows the playing
        // labels in the same frame in which playback starts.
        if(this.moduleView != null && this.moduleView.clipPending) {
            if(this.twoSoftKeys) {
                this.setLabels(16, 2);
            } else {
                this.setLabelsWithCenter(2, 16, 7);
            }
        }

        this.drawButtonBar(g);
        if(this.moduleView != null && this.moduleView.clipPending) {
            this.moduleView.clipPending = false;
            this.moduleView.clipPlaying = true;

            // Playback resumes only after the bar is painted. If resume throws, the labels go back
            // to the play action, the clip no longer counts as playing and the bar is redrawn in the
            // same frame.
            try {
                this.moduleView.clip.resume();
            } catch (Exception e) {
                e.printStackTrace();
                this.moduleView.clipPlaying = false;
                if(this.twoSoftKeys) {
                    this.setLabels(15, 2);
                } else {
                    this.setLabelsWithCenter(2, 15, 7);
                }

                this.drawButtonBar(g);
            }

            this.stopTimer();
        }

    }

    /**
     * Draws the bar image at the bottom edge and the label strings over it in white; the two
     * layouts place and size the labels differently.
     */
    private void drawButtonBar(Graphics g) {
        if(this.twoSoftKeys) {
            // The bar image sits on the bottom edge whatever its height.
            g.drawImage(this.buttonsImage, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
            String prefix = (String)this.labels.elementAt(this.leftLabelIndex);
            String action = (String)this.labels.elementAt(this.rightLabelIndex);
            // Both labels use the softKey font only if each fits in half the width; otherwise both
            // drop to the small font. Example: width 240 with labels 90 and 130 px wide: 130 is
            // over 120, so small.
            g.setFont(FontSet.softKey.stringWidth(prefix) <= this.width / 2 && FontSet.softKey.stringWidth(action) <= this.width / 2?FontSet.softKey:FontSet.small);
            g.setColor(16777215);
            g.drawString(prefix, 2, this.height - 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(action, this.width - 2, this.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawImage(this.buttonsImage, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
            // Three-key layout: the left label sits at the left edge, the centerLabelIndex string
            // at the right edge, and the rightLabelIndex string in the middle in bold.
            String prefix = (String)this.labels.elementAt(this.leftLabelIndex);
            String action = (String)this.labels.elementAt(this.rightLabelIndex);
            String back = (String)this.labels.elementAt(this.centerLabelIndex);
            g.setColor(16777215);
            g.setFont(FontSet.small);
            g.drawString(prefix, 2, this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(back, this.width - 2, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
            g.setFont(FontSet.softKeyBold);
            g.drawString(action, this.width / 2, this.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    /**
     * Delegates to ModuleDrawer for the selected module; moduleView must have been created through
     * createPlayerView before a module state is painted.
     */
    private void drawModuleView(Graphics g) {
        this.moduleView.drawSection(g, this.moduleList.getModule(this.selected));
    }

    /**
     * Draws the three-column module grid. Every module shows its title image except the selected
     * one, which shows its icon with its description at the top and its wrapped name near the
     * bottom.
     */
    private void drawModuleList(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        Image flag_marked = IconCache.getIcon(39);
        // X and Y place the selected module's description near the top; tX and tY centre its name
        // near the bottom.
        int X = this.width / 2;
        int Y = 25;
        int tX = this.width / 2;
        int tY = 268;
        int COLS = 0;
        int ROWS = 1;
        String locale = this.app.locale;

        for(int i = 0; i < this.moduleList.getCount(); ++i) {
            Module module = this.moduleList.getModule(i);
            Image title;
            int iconBase;
            if(module.isActive()) {
                // Image slots in IconCache: active titles at 3+i, active icons at 12+i, inactive
                // titles at 21+i, inactive icons at 30+i, and 39 for the marked flag. Each block
                // holds nine, so a tenth module (i = 9) would reach the next block. The
                // three-by-three grid has the same limit.
                title = IconCache.getIcon(3 + i);
                iconBase = 12;
            } else {
                title = IconCache.getIcon(21 + i);
                iconBase = 30;
            }

            Image icon = IconCache.getIcon(iconBase + i);
            String name = module.getLocalizedName(locale);
            if(module.isMarked()) {
                name = name + " *";
            }

            Font f = FontSet.description;
            // Names wrap at the width minus 10. A description longer than two lines is wrapped
            // again in the smaller description font.
            String[] NAME_LINES = module.getWrappedName(locale, FontSet.small, this.width - 10);
            String[] DESC_LINES = module.getWrappedDescription(locale, f, this.width - 10);
            if(DESC_LINES.length > 2) {
                f = FontSet.descriptionSmall;
                DESC_LINES = module.getWrappedDescription(locale, f, this.width - 10);
            }

            // COLS runs 1 to 3 and ROWS grows each time it wraps, so module i sits at column i % 3
            // and row i / 3.
            ++COLS;
            if(COLS > 3) {
                ++ROWS;
                COLS = 1;
            }

            // Columns are 78 px apart from x 42 (42, 120, 198) and rows 63 px apart from y 81 (81,
            // 144, 207); module 4 lands at (120, 144).
            int iX = 42 + 78 * (COLS - 1);
            int iY = 81 + 63 * (ROWS - 1);
            if(i == this.selected) {
                g.setColor(module.isActive()?16777215:8947848);
                g.setFont(f);
                int fHeight = f.getHeight();
                // Centres the description block on y 25: two lines of a 14 px font start at 25 -
                // 14 = 11.
                Y -= DESC_LINES.length * fHeight / 2;

                for(int j = 0; j < DESC_LINES.length; ++j) {
                    g.drawString(DESC_LINES[j], X, Y + j * fHeight, Graphics.TOP | Graphics.HCENTER);
                }

                g.setFont(FontSet.small);
                g.setColor(module.isActive()?16777215:8947848);
                // Only the selected module shows its icon, centred on (iX, iY); the others show
                // their title image.
                g.drawImage(icon, iX, iY, Graphics.VCENTER | Graphics.HCENTER);
                fHeight = FontSet.small.getHeight();
                // tY rises by half the visible name height, counting at most three lines. Example:
                // three lines of 16 px give 268 - 24 = 244.
                tY -= fHeight * (NAME_LINES.length <= 3?NAME_LINES.length:3) / 2;
                int line;
                if(NAME_LINES.length <= 3) {
                    for(line = 0; line < NAME_LINES.length; ++line) {
                        g.drawString(NAME_LINES[line], tX, -this.scrollY + tY + line * fHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    // Names over three lines are clipped to the 54 px band starting at y 240 and
                    // shifted up by scrollY, which run moves between 0 and scrollMax.
                    g.setClip(0, 240, this.width, 54);

                    for(line = 0; line < NAME_LINES.length; ++line) {
                        g.drawString(NAME_LINES[line], tX, -this.scrollY + tY + line * fHeight, Graphics.TOP | Graphics.HCENTER);
                    }

                    g.setClip(0, 0, this.width, this.height);
                }
            } else {
                g.drawImage(title, iX, iY, Graphics.VCENTER | Graphics.HCENTER);
            }

            if(module.isMarked()) {
                // The marked flag is drawn with its top-left corner 35 px up and left of the tile
                // centre.
                g.drawImage(flag_marked, iX - 35, iY - 35, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Same grid as drawModuleList, plus badges on every tile: icon 1 on each tile, icon 2 over it
     * for modules with sub items, and icon 39 at the tile's top-left for marked modules. Badge
     * positions use the title image's size even on the selected tile, which shows its icon
     * instead.
     */
    private void drawModuleListWithIcons(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        Image bg_marked = IconCache.getIcon(39);
        Image flag_unusable = IconCache.getIcon(1);
        Image flag_marked_dropdown = IconCache.getIcon(2);
        int X = this.width / 2;
        int Y = 25;
        int tX = this.width / 2;
        int tY = 268;
        int COLS = 0;
        int ROWS = 1;
        String locale = this.app.locale;

        for(int i = 0; i < this.moduleList.getCount(); ++i) {
            Module module = this.moduleList.getModule(i);
            Image title;
            int iconBase;
            if(module.isActive()) {
                title = IconCache.getIcon(3 + i);
                iconBase = 12;
            } else {
                title = IconCache.getIcon(21 + i);
                iconBase = 30;
            }

            Image icon = IconCache.getIcon(iconBase + i);
            String name = module.getLocalizedName(locale);
            if(module.isMarked()) {
                name = name + " *";
            }

            Font f = FontSet.description;
            String[] NAME_LINES = module.getWrappedName(locale, FontSet.small, this.width - 10);
            String[] DESC_LINES = module.getWrappedDescription(locale, f, this.width - 10);
            if(DESC_LINES.length > 2) {
                f = FontSet.descriptionSmall;
                DESC_LINES = module.getWrappedDescription(locale, f, this.width - 10);
            }

            ++COLS;
            if(COLS > 3) {
                ++ROWS;
                COLS = 1;
            }

            int iX = 42 + 78 * (COLS - 1);
            int iY = 81 + 63 * (ROWS - 1);
            if(i == this.selected) {
                g.setColor(module.isActive()?16777215:8947848);
                g.setFont(f);
                int fHeight = f.getHeight();
                Y -= DESC_LINES.length * fHeight / 2;

                for(int j = 0; j < DESC_LINES.length; ++j) {
                    g.drawString(DESC_LINES[j], X, Y + j * fHeight, Graphics.TOP | Graphics.HCENTER);
                }

                g.setFont(FontSet.small);
                g.setColor(module.isActive()?16777215:8947848);
                g.drawImage(icon, iX, iY, Graphics.VCENTER | Graphics.HCENTER);
                fHeight = FontSet.small.getHeight();
                tY -= fHeight * (NAME_LINES.length <= 3?NAME_LINES.length:3) / 2;
                int line;
                if(NAME_LINES.length <= 3) {
                    for(line = 0; line < NAME_LINES.length; ++line) {
                        g.drawString(NAME_LINES[line], tX, -this.scrollY + tY + line * fHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    g.setClip(0, 240, this.width, 54);

                    for(line = 0; line < NAME_LINES.length; ++line) {
                        g.drawString(NAME_LINES[line], tX, -this.scrollY + tY + line * fHeight, Graphics.TOP | Graphics.HCENTER);
                    }

                    g.setClip(0, 0, this.width, this.height);
                }
            } else {
                g.drawImage(title, iX, iY, Graphics.VCENTER | Graphics.HCENTER);
            }

            // Places the badge so its bottom-right corner meets the title image's bottom-right
            // corner.
            g.drawImage(flag_unusable, iX + title.getWidth() / 2 - flag_unusable.getWidth(), iY + title.getHeight() / 2 - flag_unusable.getHeight(), Graphics.TOP | Graphics.LEFT);
            if(module.hasSubItems()) {
                g.drawImage(flag_marked_dropdown, iX + title.getWidth() / 2 - flag_unusable.getWidth(), iY + title.getHeight() / 2 - flag_unusable.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            if(module.isMarked()) {
                g.drawImage(bg_marked, iX - title.getWidth() / 2, iY - title.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Draws a dimmed panel and white lines centred both horizontally and vertically; the message,
     * info and image info screens all use it.
     */
    private void drawCenteredLines(Graphics g, String[] lines) {
        int WIDTH = this.width - 60;
        int HEIGHT;
        int PAD;
        int Y;
        g.setColor(16777215);
        g.setFont(FontSet.small);
        HEIGHT = g.getFont().getHeight();
        PAD = 2;
        // The y of the first line, chosen so the block is centred vertically.
        Y = this.height / 2 - HEIGHT * lines.length / 2;
        // The panel is at least 100 px tall. Example on a 320 px screen: three lines of 16 px take
        // 48 px, so the panel is 100 px tall and the first line starts at 160 - 24 = 136.
        if(HEIGHT * lines.length < 100) {
            this.drawPanel(g, WIDTH - PAD, 100);
        } else {
            this.drawPanel(g, WIDTH - PAD, HEIGHT * lines.length + 10);
        }

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], this.width / 2, Y + i * HEIGHT, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Wraps the text 10 px narrower than the panel before centring it.
     */
    private void drawWrappedText(Graphics g, String text) {
        int WIDTH = this.width - 60;
        g.setColor(16777215);
        g.setFont(FontSet.small);
        String[] lines = StringUtils.wrapText(text, WIDTH - 10, g.getFont());
        this.drawCenteredLines(g, lines);
    }

    private void drawInfoScreen(Graphics g) {
        this.drawCenteredLines(g, this.infoLines);
    }

    private void drawMessageScreen(Graphics g) {
        this.drawCenteredLines(g, this.messageLines);
    }

    /**
     * Draws the progress overlay: a dimmed screen, a panel 144 px tall centred on the screen, the
     * wrapped title from y 95, an optional detail line, a count text and a bar 150 px wide.
     */
    private void drawProgressScreen(Graphics g) {
        int WIDTH = this.width - 60;
        int ROW_WIDTH = WIDTH - 6;
        int ROW_START = this.height / 2 - 72;
        // Clamped to 0..1. A zero total gives infinity for a positive value, which the clamp turns
        // into 1, or NaN for 0 / 0, which no comparison catches and the int cast turns into 0.
        double completed = (double)this.progressValue / (double)this.progressMax;
        if(completed > 1.0D) {
            completed = 1.0D;
        }

        if(completed < 0.0D) {
            completed = 0.0D;
        }

        // Example: value 30 of 60 gives 0.5, so 75 of the 150 px are filled.
        int PROGRESS_WIDTH = (int)(150.0D * completed);
        int PROGRESS_START = this.width / 2 - 75;
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.shaderImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(30, ROW_START, WIDTH, 144);
        g.drawImage(this.shaderImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.width, this.height);
        g.setColor(16777215);
        g.setFont(FontSet.small);
        int textY = 95;
        String[] titleLines = StringUtils.wrapText(this.progressTitle, ROW_WIDTH, FontSet.small);

        for(int i = 0; i < titleLines.length; ++i) {
            g.drawString(titleLines[i], this.width / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += FontSet.small.getHeight();
        }

        // The detail lines start 3 px below the last title line.
        textY += 3;
        if(this.progressDetail != null) {
            String[] detailLines = StringUtils.wrapText(this.progressDetail, ROW_WIDTH, FontSet.small);

            for(int i = 0; i < detailLines.length; ++i) {
                g.drawString(detailLines[i], this.width / 2, textY, Graphics.TOP | Graphics.HCENTER);
                textY += FontSet.small.getHeight();
            }
        }

        // The count text appears only once progress is above zero. Format 1 passes both numbers
        // through formatSize, format 2 prints plain integers, and any other format draws an
        // empty string.
        if(this.progressValue > 0) {
            String progressText = "";
            if(this.progressFormat == 1) {
                progressText = StringUtils.formatSize(this.progressValue) + " / " + StringUtils.formatSize(this.progressMax);
            } else if(this.progressFormat == 2) {
                progressText = this.progressValue + " / " + this.progressMax;
            }

            g.drawString(progressText, this.width / 2, 202, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(16777215);
        // Three nested rectangles: a white 154 x 9 border, a black 152 x 7 inside it, and a white
        // fill PROGRESS_WIDTH wide and 5 high from PROGRESS_START.
        g.fillRect(PROGRESS_START - 2, 188, 154, 9);
        g.setColor(0);
        g.fillRect(PROGRESS_START - 1, 189, 152, 7);
        g.setColor(16777215);
        g.fillRect(PROGRESS_START, 190, PROGRESS_WIDTH, 5);
    }

    /**
     * Goes back to the plain grid with labels that match the selected module. While ModuleLoader
     * is busy it shows the progress screen instead, so a running job keeps its screen.
     */
    public final void returnToMenu() {
        if(!ModuleLoader.busy) {
            this.state = 0;
            Module module;
            if((module = this.moduleList.getModule(this.selected)) != null) {
                // Active modules get the labels for opening them, inactive ones the labels for the
                // download question.
                if(module.isActive()) {
                    if(this.twoSoftKeys) {
                        this.setLabels(1, 2);
                    } else {
                        this.setLabelsWithCenter(2, 1, 19);
                    }
                } else if(this.twoSoftKeys) {
                    this.setLabels(3, 2);
                } else {
                    this.setLabelsWithCenter(2, 3, 19);
                }
            }

            this.stopTimer();
            // Coming back from the module view or the marking grid restarts the name scroll with
            // the start delay; other modes keep the current offset.
            if(this.mode != 1 && this.mode != 12) {
                this.updateScroll(false);
            } else {
                this.updateScroll(true);
            }
        } else {
            this.showProgressFromFields();
        }

        this.repaint();
    }

    /**
     * Opens the module view: starts the animation timer, sets state 1, resets mode to 0 and lets
     * refreshClip set the labels for the selected item. moduleView must already exist.
     */
    private void startSession() {
        this.startTimer();
        this.state = 1;
        this.mode = 0;
        this.moduleView.refreshClip();
    }

    /**
     * Stops the animation timer and opens the menu for the given mode with its cursor on the first
     * entry.
     */
    private void openMode(int mode) {
        this.stopTimer();
        this.showMenuMode(mode, true);
    }

    /**
     * Shows the menu for mode in state 2 and recomputes which entries are disabled or carry an
     * arrow from the current module flags. setCursor false keeps the cursor where it was when
     * returning from a sub screen.
     */
    private void showMenuMode(int mode, boolean setCursor) {
        this.state = 2;
        this.mode = mode;
        if(setCursor) {
            this.cursor = 0;
        }

        if(this.twoSoftKeys) {
            this.setLabels(6, 12);
        } else {
            this.setLabelsWithCenter(0, 6, 12);
        }

        boolean DOWNLOADABLE = false;
        boolean REMOVABLE = false;
        boolean HAS_SUB = false;
        boolean SUB_REMOVABLE = false;
        boolean SUB_DOWNLOADABLE = false;
        int i;
        // Every entry starts enabled and unmarked before the scan; the mode switch below sets only
        // what applies.
        for(i = 0; i < this.disabledItems.length; ++i) {
            this.disabledItems[i] = false;
        }

        for(i = 0; i < this.markedItems.length; ++i) {
            this.markedItems[i] = false;
        }

        // A single scan of all modules sets the flags. DOWNLOADABLE is set when any module is
        // inactive or marked, and REMOVABLE when any module other than index 0 is active. HAS_SUB
        // and the SUB_ flags cover modules with sub items only. Module 0 never counts toward
        // REMOVABLE or SUB_REMOVABLE.
        for(i = 0; i < this.moduleList.getCount(); ++i) {
            Module module = this.moduleList.getModule(i);
            if(!module.isActive()) {
                DOWNLOADABLE = true;
            } else if(i != 0) {
                REMOVABLE = true;
            }

            if(module.isMarked()) {
                DOWNLOADABLE = true;
            }

            if(module.hasSubItems()) {
                HAS_SUB = true;
                if(SUB_DOWNLOADABLE == false) {
                    SUB_DOWNLOADABLE = !module.isActive() || module.isMarked();
                }

                if(SUB_REMOVABLE == false) {
                    SUB_REMOVABLE = module.isActive() && i != 0;
                }
            }
        }

        switch(mode) {
        // Main menu: entry 1 needs DOWNLOADABLE and entry 2 needs REMOVABLE; entries 1 to 3 get
        // the arrow that drawMenu draws for marked items.
        case 0:
            if(DOWNLOADABLE == false) {
                this.disabledItems[1] = true;
            }

            if(REMOVABLE == false) {
                this.disabledItems[2] = true;
            }

            this.markedItems[1] = true;
            this.markedItems[2] = true;
            this.markedItems[3] = true;
            break;
        // The module view menu returns with every entry enabled and unmarked.
        case 1:
            return;
        // Section menu rules. Without any sub-item module, entries 0, 1 and 3 are off. Entry 0
        // also needs DOWNLOADABLE and a sub-item module that is inactive or marked. Entry 1 also
        // needs active modules other than index 0.
        case 12:
            if(HAS_SUB == false) {
                this.disabledItems[0] = true;
                this.disabledItems[1] = true;
                this.disabledItems[3] = true;
            }

            if(DOWNLOADABLE == false || SUB_DOWNLOADABLE == false) {
                this.disabledItems[0] = true;
            }

            if(REMOVABLE == false || SUB_REMOVABLE == false) {
                this.disabledItems[1] = true;
            }
            break;
        default:
            return;
        }

    }

    /**
     * Shows the wrapped text loaded by loadWrappedText; the key handlers for state 9 scroll it a
     * line at a time.
     */
    private void showScrollList() {
        this.state = 9;
        if(this.twoSoftKeys) {
            this.setLabels(0, 7);
        } else {
            this.setLabelsWithCenter(0, 0, 7);
        }

    }

    /**
     * Opens the language list in state 10 and puts itemIndex on the current locale.
     */
    private void showListScreen(int mode) {
        this.state = 10;
        this.mode = mode;
        String[] SUPPORTED_LANGUAGES = LocalizedStrings.strings[0];

        // Example: if the locale equals the third code in the supported list, itemIndex becomes 2.
        // If no code matches, itemIndex keeps its previous value.
        for(int i = 0; i < SUPPORTED_LANGUAGES.length; ++i) {
            if(this.app.locale.equals(SUPPORTED_LANGUAGES[i])) {
                this.itemIndex = i;
                break;
            }
        }

        // With mode -1 there is no menu to return to, so a different label pair is shown.
        if(mode == -1) {
            if(this.twoSoftKeys) {
                this.setLabels(6, 12);
            } else {
                this.setLabelsWithCenter(0, 6, 12);
            }
        } else if(this.twoSoftKeys) {
            this.setLabels(6, 7);
        } else {
            this.setLabelsWithCenter(0, 6, 7);
        }

        // The list screen reuses the menu flag arrays through drawMenu, so they are cleared here.
        for(int i = 0; i < this.disabledItems.length; ++i) {
            this.disabledItems[i] = false;
        }

        for(int i = 0; i < this.markedItems.length; ++i) {
            this.markedItems[i] = false;
        }

    }

    /**
     * Text wraps at 180 px in the small font for drawMessageScreen; select then starts the
     * download in keyPressed.
     */
    private void showDownloadQuestion(String text) {
        this.state = 3;
        this.messageLines = null;
        this.messageLines = StringUtils.wrapText(text, 180, FontSet.small);
        if(this.twoSoftKeys) {
            this.setLabels(8, 9);
        } else {
            this.setLabelsWithCenter(0, 8, 9);
        }

    }

    /**
     * Same layout as the download question; select in state 4 removes the selected module.
     */
    private void showUninstallQuestion(String text) {
        this.state = 4;
        this.messageLines = null;
        this.messageLines = StringUtils.wrapText(text, 180, FontSet.small);
        if(this.twoSoftKeys) {
            this.setLabels(8, 9);
        } else {
            this.setLabelsWithCenter(0, 8, 9);
        }

    }

    /**
     * Wraps the text for drawInfoScreen; select or the back key returns to the grid.
     */
    private void showInfoScreen(String text) {
        this.state = 5;
        this.infoLines = null;
        this.infoLines = StringUtils.wrapText(text, 180, FontSet.small);
        if(this.twoSoftKeys) {
            this.setLabels(10, 0);
        } else {
            this.setLabelsWithCenter(0, 10, 0);
        }

    }

    /**
     * Shows the progress screen again with the last title and value; returnToMenu and showItemMenu
     * fall back to it while ModuleLoader is busy.
     */
    private void showProgressFromFields() {
        this.showProgress(this.progressTitle, this.progressValue);
    }

    /**
     * Switches to state 6 with the given title and value. The detail line is chosen from the
     * title, so callers pass the exact title string.
     */
    private void showProgress(String text, int progress) {
        Log.print("GUI.displayProgressScreen() " + text);
        Log.print("GUI.displayProgressScreen() " + progress);
        this.progressTitle = text;
        this.progressValue = progress;
        this.state = 6;
        if(this.twoSoftKeys) {
            this.setLabels(0, 12);
        } else {
            this.setLabelsWithCenter(0, 0, 12);
        }

        // Only the plain download title, string 20, shows the selected module's name, and while
        // the loader is busy the detail is left as it was. Titles with a suffix such as " (1/3)"
        // do not match and clear the detail.
        if(text.equals(this.strings.getString(20))) {
            if(ModuleLoader.busy) {
                return;
            }

            this.showModuleDetail(this.selected);
        } else {
            this.showModuleDetail(-1);
        }
    }

    /**
     * Logs the error code and switches to state 11; drawErrorScreen picks the message from
     * errorCode.
     */
    private void showErrorScreen() {
        System.err.println("Errorscreen showing error = " + this.errorCode);
        this.state = 11;
        if(this.twoSoftKeys) {
            this.setLabels(10, 0);
        } else {
            this.setLabelsWithCenter(0, 10, 0);
        }

    }

    /**
     * Switches to state 16, which draws string 40 over the module view; select or the back key
     * returns to the module.
     */
    private void showImageInfoScreen() {
        System.err.println("displayImageBAInfoScreen");
        this.state = 16;
        if(this.twoSoftKeys) {
            this.setLabels(10, 0);
        } else {
            this.setLabelsWithCenter(0, 10, 0);
        }

    }

    /**
     * Opens the marking grid in state 12 with labels that depend on whether the selected module
     * has sub items. While the loader is busy it resets mode to 0 and shows the progress screen
     * instead.
     */
    private void showItemMenu() {
        if(!ModuleLoader.busy) {
            this.state = 12;
            if(this.moduleList.getModule(this.selected).hasSubItems()) {
                if(this.twoSoftKeys) {
                    this.setLabels(14, 2);
                } else {
                    this.setLabelsWithCenter(2, 14, 7);
                }
            } else if(this.twoSoftKeys) {
                this.setLabels(13, 2);
            } else {
                this.setLabelsWithCenter(2, 13, 7);
            }

            this.stopTimer();
            // Modes 0 and 1 restart name scrolling with the start delay; other modes keep the
            // current offset.
            if(this.mode != 1 && this.mode != 0) {
                this.updateScroll(false);
            } else {
                this.updateScroll(true);
            }
        } else {
            this.mode = 0;
            this.showProgressFromFields();
        }

        this.repaint();
    }

    /**
     * Popup with two entries chosen by subCursor; entry 0 is disabled when the selected module is
     * not available.
     */
    private void showUninstallMenu() {
        this.subCursor = 0;
        this.state = 13;
        if(this.twoSoftKeys) {
            this.setLabels(6, 7);
        } else {
            this.setLabelsWithCenter(0, 6, 7);
        }

        for(int i = 0; i < this.disabledSubItems.length; ++i) {
            this.disabledSubItems[i] = false;
        }

        if(!this.moduleList.getModule(this.selected).isAvailable()) {
            this.disabledSubItems[0] = true;
        }

    }

    /**
     * Entry 0 ends up disabled only for an active module that is not marked; an inactive module,
     * or an active and marked one, leaves it enabled.
     */
    private void showDownloadMenu() {
        this.subCursor = 0;
        this.state = 14;
        if(this.twoSoftKeys) {
            this.setLabels(6, 7);
        } else {
            this.setLabelsWithCenter(0, 6, 7);
        }

        for(int i = 0; i < this.disabledSubItems.length; ++i) {
            this.disabledSubItems[i] = false;
        }

        Module module;
        if((module = this.moduleList.getModule(this.selected)).isActive()) {
            this.disabledSubItems[0] = true;
            if(!module.isMarked()) {
                return;
            }
        }

        this.disabledSubItems[0] = false;
    }

    /**
     * Popup with two entries, both enabled: entry 0 opens the marking grid and entry 1 marks every
     * module first.
     */
    private void showMarkMenu() {
        this.subCursor = 0;
        this.state = 15;
        if(this.twoSoftKeys) {
            this.setLabels(6, 7);
        } else {
            this.setLabelsWithCenter(0, 6, 7);
        }

        for(int i = 0; i < this.disabledSubItems.length; ++i) {
            this.disabledSubItems[i] = false;
        }

    }

    /**
     * Fills the 25 px highlight bar for the cursor row. Rows are 27 px apart around the screen
     * centre: 7 entries give SHIFT = -94, so on a 320 px screen row 2 starts at 160 - 94 + 54 =
     * 120.
     */
    private void drawPanelFrame(Graphics g, Vector list, int width, int cursor) {
        int X = this.width / 2 - width / 2;
        int SHIFT = -(list.size() * 27 / 2);
        int Y = (this.height >> 1) + SHIFT + 27 * cursor;
        int HEIGHT = 25;
        g.setColor(2260916);
        g.fillRect(X, Y, width, HEIGHT);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Dims the whole screen and shows the brighter shader in a box of the given size centred on
     * the screen.
     */
    private void drawPanel(Graphics g, int width, int height) {
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.shaderImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(this.width / 2 - width / 2, this.height / 2 - height / 2, width, height);
        g.drawImage(this.shaderImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Like drawPanel, but the box reaches 5 px further above and below the given height.
     */
    private void drawMenuPanel(Graphics g, int width, int height) {
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.shaderImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(this.width / 2 - width / 2, this.height / 2 - height / 2 - 5, width, height + 10);
        g.drawImage(this.shaderImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Draws a centred menu panel sized to its widest entry with rows 27 px apart, a highlight bar
     * on the cursor row, fonts and colours by disabled state, and an arrow on entries flagged in
     * markedItems.
     */
    private void drawMenu(Graphics g, Vector list, int cursor) {
        Font NORMAL = FontSet.menu;
        Font DISABLED = FontSet.menuDisabled;
        // The panel width starts from the widest entry in the normal menu font.
        String WIDEST = (String)list.elementAt(StringUtils.widestIndex(NORMAL, list));
        int WIDTH = NORMAL.stringWidth(WIDEST);

        for(int i = 0; i < list.size(); ++i) {
            // If any entry is disabled, the width becomes the larger of the widest string in the
            // normal font and the widest in the disabled font.
            if(this.disabledItems[i]) {
                WIDTH = Math.max(NORMAL.stringWidth((String)list.elementAt(StringUtils.widestIndex(NORMAL, list))), DISABLED.stringWidth((String)list.elementAt(StringUtils.widestIndex(DISABLED, list))));
                break;
            }
        }

        // Adds 15 px and caps at the screen width; the panel and highlight bar are a further 10 px
        // wider than the text column.
        int dWIDTH = 15;
        WIDTH += dWIDTH;
        if(WIDTH > this.width) {
            WIDTH = this.width;
        }

        int dX = 10;
        this.drawMenuPanel(g, WIDTH + dX, list.size() * 27);
        this.drawPanelFrame(g, list, WIDTH + dX, cursor);
        int SHIFT = -(list.size() * 27 / 2);
        int X = this.width / 2 - WIDTH / 2;
        X += 3;

        for(int i = 0; i < list.size(); ++i) {
            int Y = (this.height >> 1) + SHIFT + 27 * i;
            Y += 2;
            if(i == cursor) {
                if(this.disabledItems[i]) {
                    g.setFont(DISABLED);
                    g.setColor(10526880);
                } else {
                    g.setFont(NORMAL);
                    g.setColor(16777215);
                }

                // The cursor row's y and width are saved for drawSubMenu, which places its popup
                // from them.
                this.highlightY = Y;
                this.highlightWidth = WIDTH;
            } else if(this.disabledItems[i]) {
                g.setFont(FontSet.menuItemDisabled);
                g.setColor(10066329);
            } else {
                g.setFont(FontSet.menuItem);
                g.setColor(16777215);
            }

            if(this.markedItems[i]) {
                // Arrow frame: 0 on the cursor row, 1 on other rows and 2 on disabled rows; the
                // arrow ends at the panel's right edge, 6 px below the row top.
                int tempRes = 0;
                if(this.disabledItems[i]) {
                    tempRes = 2;
                } else {
                    tempRes = i == cursor?0:1;
                }

                this.drawArrowLeft(g, this.width / 2 + WIDTH / 2, Y + 6, false, tempRes);
            }

            g.drawString((String)list.elementAt(i), X, Y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Rotates the arrow frame by 90 degrees, or by 270 when mirror is set; drawInfoList uses the
     * 270 form above the text and the 90 form below it.
     */
    private void drawArrowRight(Graphics g, int x, int y, boolean mirror, int cursor) {
        int transform;
        // The arrow is centred on x.
        if(mirror) {
            this.arrowSprite.setFrame(cursor);
            transform = Sprite.TRANS_ROT270;
        } else {
            this.arrowSprite.setFrame(cursor);
            transform = Sprite.TRANS_ROT90;
        }

        this.arrowSprite.setTransform(transform);
        int X = x - this.arrowSprite.getWidth() / 2;
        int Y = y;
        this.arrowSprite.setPosition(X, Y);
        this.arrowSprite.paint(g);
    }

    /**
     * Draws the arrow frame unrotated, or turned 180 degrees when mirror is set.
     */
    private void drawArrowLeft(Graphics g, int x, int y, boolean mirror, int cursor) {
        int transform;
        // The arrow's right edge ends 1 px left of x.
        if(mirror) {
            this.arrowSprite.setFrame(cursor);
            transform = Sprite.TRANS_ROT180;
        } else {
            this.arrowSprite.setFrame(cursor);
            transform = Sprite.TRANS_NONE;
        }

        this.arrowSprite.setTransform(transform);
        int X = x - this.arrowSprite.getWidth() - 1;
        int Y = y;
        this.arrowSprite.setPosition(X, Y);
        this.arrowSprite.paint(g);
    }

    /**
     * Dims the screen and draws a brighter box 3 px larger on each side than the given area.
     */
    private void drawSelectionBox(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, this.width, this.height);
        int HEIGHT = height;
        int WIDTH = width + 6;
        int Y = y;
        int X = x - 3;
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.shaderImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(X, Y - 3, WIDTH, HEIGHT + 6);
        g.drawImage(this.shaderImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Fills a bar one menu-font line plus 2 px tall, 3 px wider on each side than the given width.
     */
    private void drawHighlightBar(Graphics g, int y, int width, int x) {
        Font NORMAL = FontSet.menu;
        g.setColor(2260916);
        g.fillRect(x - 3, y, width + 6, NORMAL.getHeight() + 2);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Draws a popup beside the highlighted menu entry, using highlightY and highlightWidth from
     * the drawMenu call just before it. Its rows and the subCursor bar follow the same 27 px
     * spacing.
     */
    private void drawSubMenu(Graphics g, Vector list, int y, int menuWidth) {
        Font NORMAL = FontSet.menu;
        Font DISABLED = FontSet.menuDisabled;
        String WIDEST = (String)list.elementAt(StringUtils.widestIndex(NORMAL, list));
        int WIDTH = NORMAL.stringWidth(WIDEST);

        for(int i = 0; i < list.size(); ++i) {
            if(this.disabledSubItems[i]) {
                WIDTH = Math.max(NORMAL.stringWidth((String)list.elementAt(StringUtils.widestIndex(NORMAL, list))), DISABLED.stringWidth((String)list.elementAt(StringUtils.widestIndex(DISABLED, list))));
                break;
            }
        }

        // The popup opens beside the right edge of the highlighted menu entry.
        int X = 3 + (this.width / 2 + menuWidth / 2) - WIDTH / 2;
        // If the popup would run past the right edge it is moved left so its box ends at the
        // screen edge.
        if(X + WIDTH + 6 > this.width) {
            X = this.width - (WIDTH + 6);
        }

        int BOX_X = X - 3;
        // The box starts half a menu-font line below the highlighted row; the rows start 5 px
        // further down, 27 px apart.
        int BOX_Y = y + NORMAL.getHeight() / 2;
        int W = WIDTH + 6;
        int H = list.size() * 27;
        this.drawSelectionBox(g, BOX_X, BOX_Y, W, H);

        for(int i = 0; i < list.size(); ++i) {
            int PAD_TOP = y + 5 + NORMAL.getHeight() / 2 + 27 * i;
            if(i == this.subCursor) {
                this.drawHighlightBar(g, PAD_TOP - 2, W, BOX_X);
                if(this.disabledSubItems[i]) {
                    g.setFont(DISABLED);
                    g.setColor(10526880);
                } else {
                    g.setFont(NORMAL);
                    g.setColor(16777215);
                }
            } else if(this.disabledSubItems[i]) {
                g.setFont(FontSet.menuItemDisabled);
                g.setColor(10066329);
            } else {
                g.setFont(FontSet.menuItem);
                g.setColor(16777215);
            }

            g.drawString((String)list.elementAt(i), X, PAD_TOP, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Picks the text by mode: intro for 0, help for 1 and legal for 12, while any other mode gives
     * an empty string. The text is wrapped at 145 px in the info font and the view is reset to its
     * first line.
     */
    private void loadWrappedText(int mode) {
        this.scrollOffset = 0;
        this.wrappedLines = new Vector();
        String text = "";
        if(mode == 0) {
            text = this.introText;
        } else if(mode == 1) {
            text = this.helpText;
        } else if(mode == 12) {
            text = this.legalText;
        }

        String[] lines = StringUtils.wrapText(text, 145, FontSet.info);

        for(int i = 0; i < lines.length; ++i) {
            this.wrappedLines.addElement(lines[i]);
        }

        this.lineCount = this.wrappedLines.size();
    }

    /**
     * With mode -1 there is no screen behind the list, so the area is blacked out. itemIndex
     * serves as the menu cursor and disabledItems, cleared by showListScreen, as its flags.
     */
    private void drawListScreen(Graphics g) {
        if(this.mode == -1) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
        }

        this.drawMenu(g, this.listItems, this.itemIndex);
    }

    /**
     * Draws string 21 as a heading and the message for errorCode below it, leaving one blank row
     * in between, on a panel two rows taller than the text.
     */
    private void drawErrorScreen(Graphics g) {
        int WIDTH = this.width - 60;
        String message = "";
        switch(this.errorCode) {
        case 2:
            message = this.strings.getString(22);
            break;
        case 3:
            message = this.strings.getString(23);
            break;
        case 6:
            message = this.strings.getString(24);
            break;
        default:
            break;
        }

        Font font = FontSet.small;
        g.setFont(font);
        String[] lines = StringUtils.wrapText(message, WIDTH - 10, font);
        // Example: two message lines in a 16 px font give HEIGHT = (2 + 2) * 16 = 64 and a panel
        // 64 + 32 = 96 px tall.
        int HEIGHT = (2 + lines.length) * font.getHeight();
        this.drawPanel(g, WIDTH - 2, HEIGHT + 2 * font.getHeight());
        g.setColor(16777215);
        g.drawString(this.strings.getString(21), this.width / 2, this.height / 2 - HEIGHT / 2, Graphics.TOP | Graphics.HCENTER);

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], this.width / 2 + 2, this.height / 2 - HEIGHT / 2 + (i + 2) * g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

    }

    private void drawImageInfoScreen(Graphics g) {
        this.drawWrappedText(g, this.strings.getString(40));
    }

    /**
     * Shows up to eight wrapped lines from scrollOffset on a panel sized to the widest line, with
     * up and down arrows when lines lie above or below the view.
     */
    private void drawInfoList(Graphics g) {
        Font f = FontSet.info;
        g.setFont(f);
        String WIDEST = (String)this.wrappedLines.elementAt(StringUtils.widestIndex(f, this.wrappedLines));
        int WIDTH = f.stringWidth(WIDEST);
        this.drawPanel(g, WIDTH + 20, f.getHeight() * 8 + 30);
        g.setColor(16777215);
        int NUM = 0;
        int VISIBLE = 8;
        // Fewer than eight lines shrink the view to the line count, so the loop never reads past
        // the end of wrappedLines.
        if(this.lineCount < VISIBLE) {
            VISIBLE = this.lineCount;
        }

        int X = this.width / 2 - WIDTH / 2;
        int HEIGHT = f.getHeight() * 8;
        int Y = this.height / 2 - HEIGHT / 2;

        for(int i = this.scrollOffset; i < VISIBLE + this.scrollOffset; ++i) {
            g.drawString((String)this.wrappedLines.elementAt(i), X, Y + f.getHeight() * NUM, Graphics.TOP | Graphics.LEFT);
            ++NUM;
        }

        if(this.scrollOffset > 0) {
            this.drawArrowRight(g, this.width / 2, 64, true, 1);
        }

        if(this.scrollOffset + VISIBLE < this.lineCount) {
            this.drawArrowRight(g, this.width / 2, 251, false, 1);
        }

    }

    /**
     * Only the four direction ids repeat while held; each repeat is handled as a fresh press.
     */
    protected final void keyRepeated(int key) {
        switch(KeyGroup.findId(key)) {
        case 10:
        case 11:
        case 12:
        case 13:
            this.keyPressed(key);
            break;
        default:
            break;
        }
    }

    /**
     * Only key id 2 is handled on release, and it backs out of the current state; presses are
     * handled in keyPressed.
     */
    protected final void keyReleased(int key) {
        switch(KeyGroup.findId(key)) {
        case 2:
            switch(this.state) {
            // On the plain grid it quits the application.
            case 0:
                this.app.quit();
                break;
            // In the module view it pauses any clip and closes the module, returning to the grid.
            case 1:
                this.moduleView.stopClip();
                this.stopSessionAndSave();
                break;
            case 2:
                // From a menu: the main menu returns to the grid, the module view menu reopens the
                // module, and the marking menu reopens the marking grid.
                if(this.mode == 0) {
                    this.returnToMenu();
                } else if(this.mode == 1) {
                    this.startSession();
                } else if(this.mode == 12) {
                    this.showItemMenu();
                }
                break;
            case 3:
                this.returnToMenu();
                break;
            case 4:
                this.returnToMenu();
                break;
            case 5:
                this.returnToMenu();
                break;
            // Leaving the progress screen cancels the running loader job first.
            case 6:
                ModuleLoader.cancel();
                this.returnToMenu();
                break;
            case 9:
                this.showMenuMode(this.mode, false);
                this.repaint();
                break;
            case 10:
                if(this.mode == -1) {
                    this.app.quit();
                } else {
                    this.showMenuMode(this.mode, false);
                    this.repaint();
                }
                break;
            case 11:
                this.returnToMenu();
                break;
            // Leaving the marking grid clears every mark and returns to the grid with mode 12.
            case 12:
                this.moduleList.uncheckAll();
                this.toggleSelectedAll();
                break;
            case 13:
                // The uninstall popup always goes back to the main menu, whatever mode it was
                // opened from.
                this.showMenuMode(0, false);
                this.repaint();
                break;
            case 14:
                this.showMenuMode(this.mode, false);
                this.repaint();
                break;
            case 15:
                this.showMenuMode(this.mode, false);
                this.repaint();
                break;
            // Leaving the image info screen goes back into the module view.
            case 16:
                this.startSession();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Closes the open module: releases the clips of the current section, sets mode 1, returns to
     * the grid and unloads the module before asking for garbage collection.
     */
    private void stopSessionAndSave() {
        this.moduleView.unload();
        // mode 1 makes returnToMenu restart name scrolling with the start delay.
        this.mode = 1;
        this.returnToMenu();
        this.moduleList.getModule(this.selected).unload();
        System.gc();
    }

    /**
     * Clears every mark, sets mode 12 and returns to the plain grid, which then restarts the name
     * scroll with the start delay.
     */
    private void toggleSelectedAll() {
        this.moduleList.uncheckAll();
        this.mode = 12;
        this.returnToMenu();
    }

    /**
     * Keys are first mapped through KeyGroup.findId. On the grid, 10 and 11 move a whole row (3
     * cells) and 12 and 13 move one cell; in menus, 10 and 11 step entries with wrap-around. Every
     * handler ends in a repaint.
     */
    protected final void keyPressed(int key) {
        int INTERNAL_KEY = KeyGroup.findId(key);
        switch(this.state) {
        case 0:
            switch(INTERNAL_KEY) {
            // Select on the grid opens an active module at once; an inactive one shows the
            // download question, string 47.
            case 1:
            case 21:
                if(this.moduleList.isActive(this.selected)) {
                    this.startModuleAt(this.selected);
                } else {
                    this.showDownloadQuestion(this.strings.getString(47));
                }
                break;
            case 3:
            case 20:
                this.openMode(0);
                this.mode = 0;
                this.state = 2;
                break;
            // Any selection below the app's moduleCount gets the info screen with string 46
            // instead of removal; only indexes at or above it reach the uninstall question, and
            // only when the module is active.
            case 4: {
                boolean removable = true;

                for(int i = 0; i < this.moduleCount; ++i) {
                    if(this.selected == i) {
                        this.showInfoScreen(this.strings.getString(46));
                        removable = false;
                    }
                }

                if(removable && this.moduleList.isActive(this.selected)) {
                    this.showUninstallQuestion(this.strings.getString(48));
                }
                break;
            }
            // Key ids 10 and 11 move a whole row and 12 and 13 one cell; moveSelection wraps at
            // the edges.
            case 10:
                this.moveSelection(-3);
                break;
            case 11:
                this.moveSelection(3);
                break;
            case 12:
                this.moveSelection(1);
                break;
            case 13:
                this.moveSelection(-1);
                break;
            // Key id 22 on the grid quits the application.
            case 22:
                this.app.quit();
                break;
            default:
                break;
            }
            break;
        case 1:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                // Select acts on the item that the last drawSection call chose.
                this.moduleView.update();
                break;
            case 3:
            case 20:
                this.moduleView.stopClip();
                // openMode(1) opens the module view menu; the clip is paused first so it does not
                // keep playing behind it.
                this.openMode(this.state);
                break;
            case 10:
                // Scrolling or changing section pauses any playing clip first.
                this.moduleView.stopClip();
                this.moduleView.scrollUp();
                break;
            case 11:
                this.moduleView.stopClip();
                this.moduleView.scrollDown();
                break;
            case 12:
                this.moduleView.stopClip();
                this.moduleView.next();
                break;
            case 13:
                this.moduleView.stopClip();
                this.moduleView.prev();
                break;
            case 22:
                // While setMode has cleared softKeysEnabled this key returns at once, without even
                // the final repaint.
                if(!this.softKeysEnabled) {
                    return;
                }

                this.moduleView.stopClip();
                this.stopSessionAndSave();
                break;
            default:
                break;
            }
            break;
        case 2:
            if(this.mode == 0) {
                switch(INTERNAL_KEY) {
                case 1:
                case 21:
                    if(!this.disabledItems[this.cursor]) {
                        // Entry 0 starts an update check behind the progress screen with string
                        // 45; entries 1 to 3 open their popups, 4 the language list, 5 the
                        // scrolling text for mode 0, and 6 quits. Disabled entries ignore select.
                        if(this.cursor == 0) {
                            this.showProgress(this.strings.getString(45), 0);
                            ModuleLoader.startUpdateCheck(false);
                        } else if(this.cursor == 1) {
                            this.showDownloadMenu();
                        } else if(this.cursor == 2) {
                            this.showUninstallMenu();
                        } else if(this.cursor == 3) {
                            this.showMarkMenu();
                        } else if(this.cursor == 4) {
                            this.showListScreen(this.mode);
                        } else if(this.cursor == 5) {
                            this.loadWrappedText(this.mode);
                            this.showScrollList();
                        } else if(this.cursor == 6) {
                            this.app.quit();
                        }
                    }
                    break;
                case 3:
                case 22:
                    this.returnToMenu();
                    break;
                case 10:
                    if(this.cursor > 0) {
                        --this.cursor;
                    } else {
                        this.cursor = this.mainMenu.size() - 1;
                    }
                    break;
                case 11:
                    if(this.cursor < this.mainMenu.size() - 1) {
                        ++this.cursor;
                    } else {
                        this.cursor = 0;
                    }
                    break;
                case 12:
                    // Key id 12 opens the popup for entries 1 to 3, the ones showMenuMode marks
                    // with an arrow.
                    if(!this.disabledItems[this.cursor]) {
                        if(this.cursor == 1) {
                            this.showDownloadMenu();
                        } else if(this.cursor == 2) {
                            this.showUninstallMenu();
                        } else if(this.cursor == 3) {
                            this.showMarkMenu();
                        }
                    }
                    break;
                default:
                    break;
                }
            } else if(this.mode == 1) {
                switch(INTERNAL_KEY) {
                case 1:
                case 21:
                    if(!this.disabledItems[this.cursor]) {
                        // Module view menu: entry 0 opens the language list, 1 the help text, and
                        // 2 closes the module.
                        if(this.cursor == 0) {
                            this.showListScreen(this.mode);
                        } else if(this.cursor == 1) {
                            this.loadWrappedText(this.mode);
                            this.showScrollList();
                        } else if(this.cursor == 2) {
                            this.stopSessionAndSave();
                        }
                    }
                    break;
                case 3:
                case 22:
                    this.startSession();
                    break;
                case 10:
                    if(this.cursor > 0) {
                        --this.cursor;
                    } else {
                        this.cursor = this.viewMenu.size() - 1;
                    }
                    break;
                case 11:
                    if(this.cursor < this.viewMenu.size() - 1) {
                        ++this.cursor;
                    } else {
                        this.cursor = 0;
                    }
                    break;
                default:
                    break;
                }
            } else if(this.mode == 12) {
                switch(INTERNAL_KEY) {
                case 1:
                case 21:
                    if(!this.disabledItems[this.cursor]) {
                        // Entry 0 downloads every sub-item module that needs it, titled with "
                        // (1/n)", and clears the marks right after handing the indexes to the
                        // loader. Entry 1 removes marked sub-item modules, 2 and 3 mark or unmark
                        // all, 4 and 5 open the language list and legal text, and 6 leaves the
                        // marking grid.
                        if(this.cursor == 0) {
                            int[] indexes = this.moduleList.checkedSubIndexes();
                            this.showProgress(this.strings.getString(20) + " (1/" + indexes.length + ")", 0);
                            ModuleLoader.downloadModules(indexes, false);
                            this.moduleList.uncheckAll();
                        } else if(this.cursor == 1) {
                            this.moduleList.removeAllSelectableMarked();
                            this.moduleList.uncheckAll();
                        } else if(this.cursor == 2) {
                            this.moduleList.checkAll();
                        } else if(this.cursor == 3) {
                            this.moduleList.uncheckAll();
                        } else if(this.cursor == 4) {
                            this.showListScreen(this.mode);
                        } else if(this.cursor == 5) {
                            this.loadWrappedText(this.mode);
                            this.showScrollList();
                        } else if(this.cursor == 6) {
                            this.toggleSelectedAll();
                        }
                    }
                    break;
                case 3:
                case 22:
                    this.showItemMenu();
                    break;
                case 10:
                    if(this.cursor > 0) {
                        --this.cursor;
                    } else {
                        this.cursor = this.markMenu.size() - 1;
                    }
                    break;
                case 11:
                    if(this.cursor < this.markMenu.size() - 1) {
                        ++this.cursor;
                    } else {
                        this.cursor = 0;
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case 3:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                // Confirming the download question sets autoNavigate so that after the download
                // the grid comes back.
                this.autoNavigate = true;
                this.showModuleDetail(this.selected);
                this.showProgress(this.strings.getString(20), 0);
                ModuleLoader.downloadModule(this.selected, false);
                break;
            case 3:
            case 22:
                this.returnToMenu();
                break;
            default:
                break;
            }
            break;
        case 4:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                // Confirming removes the selected module through removeModules, which shows the
                // progress screen if the module qualifies; returnToMenu then keeps that screen
                // while the loader is busy.
                this.moduleList.removeModule(this.selected);
                this.returnToMenu();
                break;
            case 3:
            case 22:
                this.returnToMenu();
                break;
            default:
                break;
            }
            break;
        case 5:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                this.returnToMenu();
                break;
            default:
                break;
            }
            break;
        case 6:
            switch(INTERNAL_KEY) {
            // Backing out of the progress screen cancels the loader job and returns to the grid.
            case 3:
            case 22:
                ModuleLoader.cancel();
                this.returnToMenu();
                break;
            default:
                break;
            }
            break;
        case 9:
            switch(INTERNAL_KEY) {
            case 3:
            case 22:
                this.showMenuMode(this.mode, false);
                break;
            case 10:
                // Scrolling stops at the first line going up and at the last full view going down.
                if(this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                break;
            case 11: {
                int VISIBLE = 8;
                if(this.lineCount < VISIBLE) {
                    VISIBLE = this.lineCount;
                }

                // Example: 12 lines with a view of 8 allow scrollOffset up to 4.
                if(this.scrollOffset + VISIBLE < this.lineCount) {
                    ++this.scrollOffset;
                }
                break;
            }
            default:
                break;
            }
            break;
        case 10:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                // Select applies the highlighted language and restores the previous screen.
                this.selectLanguage(this.itemIndex);
                break;
            case 3:
            case 22:
                // With mode -1 the back key quits, since there is no menu behind the list.
                if(this.mode == -1) {
                    this.app.quit();
                } else {
                    this.showMenuMode(this.mode, false);
                }
                break;
            case 10:
                if(this.itemIndex > 0) {
                    --this.itemIndex;
                } else {
                    this.itemIndex = this.listItems.size() - 1;
                }
                break;
            case 11:
                if(this.itemIndex < this.listItems.size() - 1) {
                    ++this.itemIndex;
                } else {
                    this.itemIndex = 0;
                }
                break;
            default:
                break;
            }
            break;
        case 11:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                // Dismissing the error screen also cancels the loader job before returning to the
                // grid.
                ModuleLoader.cancel();
                this.returnToMenu();
                break;
            default:
                break;
            }
            break;
        case 12:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                // Select on the marking grid changes the selected module's mark and its labels.
                this.toggleSelected();
                break;
            case 3:
            case 20:
                this.openMode(this.state);
                break;
            case 10: {
                // After each move the labels follow the newly selected module: one pair for
                // modules with sub items and another for the rest.
                this.moveSelection(-3);
                Module temp0 = this.moduleList.getModule(this.selected);
                if(temp0.hasSubItems()) {
                    if(this.twoSoftKeys) {
                        this.setLabels(14, 2);
                    } else {
                        this.setLabelsWithCenter(2, 14, 7);
                    }
                } else if(this.twoSoftKeys) {
                    this.setLabels(13, 2);
                } else {
                    this.setLabelsWithCenter(2, 13, 7);
                }
                break;
            }
            case 11: {
                this.moveSelection(3);
                Module temp1 = this.moduleList.getModule(this.selected);
                if(temp1.hasSubItems()) {
                    if(this.twoSoftKeys) {
                        this.setLabels(14, 2);
                    } else {
                        this.setLabelsWithCenter(2, 14, 7);
                    }
                } else if(this.twoSoftKeys) {
                    this.setLabels(13, 2);
                } else {
                    this.setLabelsWithCenter(2, 13, 7);
                }
                break;
            }
            case 12: {
                this.moveSelection(1);
                Module temp2 = this.moduleList.getModule(this.selected);
                if(temp2.hasSubItems()) {
                    if(this.twoSoftKeys) {
                        this.setLabels(14, 2);
                    } else {
                        this.setLabelsWithCenter(2, 14, 7);
                    }
                } else if(this.twoSoftKeys) {
                    this.setLabels(13, 2);
                } else {
                    this.setLabelsWithCenter(2, 13, 7);
                }
                break;
            }
            case 13: {
                this.moveSelection(-1);
                Module temp3 = this.moduleList.getModule(this.selected);
                if(temp3.hasSubItems()) {
                    if(this.twoSoftKeys) {
                        this.setLabels(14, 2);
                    } else {
                        this.setLabelsWithCenter(2, 14, 7);
                    }
                } else if(this.twoSoftKeys) {
                    this.setLabels(13, 2);
                } else {
                    this.setLabelsWithCenter(2, 13, 7);
                }
                break;
            }
            case 22:
                this.moduleList.uncheckAll();
                this.toggleSelectedAll();
                break;
            default:
                break;
            }
            break;
        case 13:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                // Only mode 0 acts on select. Entry 0 removes the selected module unless it is
                // disabled; entry 1 removes every available module.
                if(this.mode == 0) {
                    if(this.subCursor == 0) {
                        if(!this.disabledSubItems[this.subCursor]) {
                            this.moduleList.removeModule(this.selected);
                            this.returnToMenu();
                        }
                    } else if(this.subCursor == 1) {
                        this.moduleList.removeAllSelectable();
                    }
                }
                break;
            case 3:
            case 13:
            case 22:
                this.showMenuMode(this.mode, false);
                break;
            case 10:
                // subCursor wraps between the two entries 0 and 1.
                if(this.subCursor > 0) {
                    --this.subCursor;
                } else {
                    this.subCursor = 1;
                }
                break;
            case 11:
                if(this.subCursor < 1) {
                    ++this.subCursor;
                } else {
                    this.subCursor = 0;
                }
                break;
            default:
                break;
            }
            break;
        case 14:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                if(this.mode == 0) {
                    if(this.subCursor == 0) {
                        if(!this.disabledSubItems[this.subCursor]) {
                            Module temp5 = this.moduleList.getModule(this.selected);
                            if(temp5.isActive()) {
                                // An active module is downloaded again only when it is marked; an
                                // inactive one is fetched without further checks. autoNavigate
                                // false sends onModuleReadyInternal to the main menu afterwards.
                                if(temp5.isMarked()) {
                                    this.autoNavigate = false;
                                    this.showProgress(this.strings.getString(20), 0);
                                    ModuleLoader.downloadModule(this.selected, false);
                                }
                            } else {
                                this.autoNavigate = false;
                                this.showProgress(this.strings.getString(20), 0);
                                ModuleLoader.downloadModule(this.selected, false);
                            }
                        }
                    } else if(this.subCursor == 1) {
                        // Entry 1 downloads every module checkedIndexes returns, with " (1/n)" in
                        // the title.
                        int[] temp6 = this.moduleList.checkedIndexes();
                        this.showProgress(this.strings.getString(20) + " (1/" + temp6.length + ")", 0);
                        ModuleLoader.downloadModules(temp6, false);
                    }
                }
                break;
            case 3:
            case 13:
            case 22:
                this.showMenuMode(this.mode, false);
                break;
            case 10:
                if(this.subCursor > 0) {
                    --this.subCursor;
                } else {
                    this.subCursor = 1;
                }
                break;
            case 11:
                if(this.subCursor < 1) {
                    ++this.subCursor;
                } else {
                    this.subCursor = 0;
                }
                break;
            default:
                break;
            }
            break;
        case 15:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                if(this.mode == 0) {
                    if(this.subCursor == 0) {
                        // Entry 0 opens the marking grid; entry 1 marks every module before
                        // opening it.
                        this.showItemMenu();
                    } else if(this.subCursor == 1) {
                        this.moduleList.checkAll();
                        this.showItemMenu();
                    }
                }
                break;
            case 3:
            case 13:
            case 22:
                this.showMenuMode(this.mode, false);
                break;
            case 10:
                if(this.subCursor > 0) {
                    --this.subCursor;
                } else {
                    this.subCursor = 1;
                }
                break;
            case 11:
                if(this.subCursor < 1) {
                    ++this.subCursor;
                } else {
                    this.subCursor = 0;
                }
                break;
            default:
                break;
            }
            break;
        case 16:
            switch(INTERNAL_KEY) {
            case 1:
            case 21:
                this.startSession();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // Every state handled above ends with this repaint, except the key id 22 case that returns
        // early in the module view.
        this.repaint();
    }

    /**
     * A module with sub items gets its checked flag cleared and one label pair; any other module
     * gets the flag set and the other pair.
     */
    private void toggleSelected() {
        Module module;
        if((module = this.moduleList.getModule(this.selected)).hasSubItems()) {
            module.setChecked(false);
            if(this.twoSoftKeys) {
                this.setLabels(13, 2);
            } else {
                this.setLabelsWithCenter(2, 13, 7);
            }
        } else {
            module.setChecked(true);
            if(this.twoSoftKeys) {
                this.setLabels(14, 2);
            } else {
                this.setLabelsWithCenter(2, 14, 7);
            }
        }

    }

    /**
     * Opens the module at the given index. If the module first had to be cached, this call stops
     * there and opens nothing.
     */
    private void startModuleAt(int position) {
        if(this.bufferModuleIfNeeded(this.moduleList.getModule(position))) {
            return;
        }

        // Section 0 is set before startSession so that refreshClip in startSession works on the
        // first section; the loader starts the module last.
        this.moduleView.setCurrentSection(0);
        this.startSession();
        ModuleLoader.startModule(position);
    }

    // Returns true when the module was not cached yet and had to be cached first.
    private boolean bufferModuleIfNeeded(Module module) {
        if(!module.isCached(0)) {
            Log.print("bufferModuleIfNeeded(): module was not cached. caching.");
            byte[] data;
            if(!module.hasDocument()) {
                Log.print("module did not have document. getting it.");
                data = null;
                String filename = this.app.storagePath + "module_" + module.getId() + "/" + module.getId() + ".data";

                try {
                    data = ModuleLoader.getInstance().readFile(filename);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(data != null) {
                    try {
                        module.setDocument(new String(data, "UTF-8"));
                    } catch (Exception e) {
                    }
                }
            }

            // Base path and load state 0 are set whether or not the document file could be read.
            module.setBasePath(this.basePath);
            module.setLoadState(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves selected through the three-column grid with wrap-around and then updates the labels
     * and the name scroll for the new module.
     */
    private void moveSelection(int delta) {
        if(delta > 0) {
            if(delta > 1) {
                // From the bottom rows a row move down goes to the same column in the top row:
                // with 9 modules, 7 is above 5, so it becomes 4 and then 1.
                if(this.selected > this.moduleList.getCount() - 1 - 3) {
                    if(delta > 1) {
                        while(this.selected + 1 > 3) {
                            this.selected -= 3;
                        }
                    }
                } else {
                    // Otherwise it moves down a row; the wrap below handles lists whose length is
                    // not a multiple of three.
                    this.selected += delta;
                    if(this.selected > this.moduleList.getCount() - 1) {
                        this.selected -= this.moduleList.getCount();
                    }
                }
            } else {
                // Single-cell moves wrap around the ends: with 9 modules, 8 + 1 gives 9, which
                // becomes 0.
                this.selected += delta;
                if(this.selected > this.moduleList.getCount() - 1) {
                    this.selected -= this.moduleList.getCount();
                }
            }
        } else if(delta < 0) {
            if(delta < -1) {
                // From the top row a row move up goes to the same column in the last row: with 9
                // modules, 1 climbs to 4 and then 7 and stops, since 7 is not below 6.
                if(this.selected < 3) {
                    while(this.selected < this.moduleList.getCount() - 3) {
                        this.selected += 3;
                    }
                } else {
                    this.selected += delta;
                    if(this.selected < 0) {
                        this.selected += this.moduleList.getCount();
                    }
                }
            } else {
                this.selected += delta;
                // With 9 modules, 0 - 1 gives -1, which becomes 8.
                if(this.selected < 0) {
                    this.selected += this.moduleList.getCount();
                }
            }
        }

        // Labels follow the new module: one pair for active modules and another for inactive ones.
        if(this.moduleList.isActive(this.selected)) {
            if(this.twoSoftKeys) {
                this.setLabels(1, 2);
            } else {
                this.setLabelsWithCenter(2, 1, 19);
            }
        } else if(this.twoSoftKeys) {
            this.setLabels(3, 2);
        } else {
            this.setLabelsWithCenter(2, 3, 19);
        }

        this.updateScroll(true);
    }

    /**
     * Works out whether the selected module's name needs scrolling. delayed true restarts from the
     * top with the two-second hold, while false keeps the current offset when scrolling continues.
     */
    private void updateScroll(boolean delayed) {
        if(this.moduleList.getCount() <= 0) {
            return;
        }
        Module mod = this.moduleList.getModule(this.selected);
        String[] lines = mod.getWrappedName(this.app.locale, FontSet.small, this.width - 10);
        // Example: five name lines of 16 px give 16 * (5 - 3) = 32 px. Three lines or fewer give
        // zero or less, and scrolling is turned off below.
        this.scrollMax = FontSet.small.getHeight() * (lines.length - 3);
        if(lines.length > 3) {
            if(delayed) {
                this.scrollY = 0;
                this.scrollDelayPending = true;
            }

            this.scrolling = true;
        } else {
            this.scrollY = 0;
            this.scrolling = false;
        }

        this.repaint();
    }

    private void onModuleReadyInternal(boolean autoAdvance) {
        Log.print("moduleDownloadFinished");
        // With no error, a true autoAdvance opens the module at once. Otherwise autoNavigate
        // chooses between the list and the main menu. Marks are cleared in every case.
        if(this.errorCode == 0) {
            if(autoAdvance) {
                this.startModuleAt(this.selected);
            } else if(this.autoNavigate) {
                this.returnToMenu();
            } else {
                this.openMode(0);
            }
        } else {
            this.showErrorScreen();
        }

        this.moduleList.uncheckAll();
        this.repaint();
    }

    /**
     * The module's id is used directly as its index in moduleList.
     */
    public final void onModuleReady(Module mod, boolean autoAdvance) {
        this.selected = mod.getId();
        this.onModuleReadyInternal(autoAdvance);
    }

    /**
     * Finishes a load that has no module to open: back to the grid, or to the error screen when
     * errorCode is nonzero.
     */
    public final void onLoadFinished() {
        if(this.errorCode == 0) {
            this.returnToMenu();
        } else {
            this.showErrorScreen();
        }

        this.repaint();
    }

    /**
     * Cancels and drops the timer and its task only when both exist, so calling it with no timer
     * does nothing.
     */
    public final void stopTimer() {
        if(this.timer != null && this.animTask != null) {
            if(this.timer != null) {
                this.timer.cancel();
            }

            if(this.animTask != null) {
                this.animTask.cancel();
            }

            this.timer = null;
            this.animTask = null;
        }
    }

    /**
     * Creates the timer only when none exists, so repeated calls do not stack animations. The task
     * runs every 100 ms from the start.
     */
    public final void startTimer() {
        if(this.timer == null && this.animTask == null) {
            this.timer = new Timer();
            this.animTask = new TimerTask() {
                public final void run() {
                    // Places the marker over the current section. Example: sectionIndex 0 with
                    // sectionWidth 43 gives 5 + 43 + 1 = 49, at y 281.
                    int pos = 5 + (Gui.this.moduleView.sectionIndex + 1) * Gui.this.moduleView.sectionWidth + 1;
                    Gui.this.squareAnim.setPosition(pos, 281);
                    Gui.this.squareAnim.nextFrame();
                    Gui.this.repaint();
                }
            };
            this.timer.scheduleAtFixedRate(this.animTask, 0L, 100L);
        }
    }

    public final void setErrorCode(int code) {
        this.errorCode = code;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Creates the drawer only once; its constructor loads the navigation images into this Gui.
     */
    public final void createPlayerView() {
        if(this.moduleView == null) {
            this.moduleView = new ModuleDrawer();
        }

    }

    /**
     * Lays out and draws one section of the selected module at a time, keeps the scroll offset and
     * the index of the item the select key acts on, and listens to clip players. sectionIndex,
     * selectedItem and the clip fields are shared with Gui's paint and key handling.
     */
    public final class ModuleDrawer implements PlayerListener {
        private Gui owner;
        public String[] lines;
        /**
         * Running y of the layout in drawSection; after a paint it holds the end of the content,
         * which scrollDown and drawScrollbar use.
         */
        int baseY = 0;
        /**
         * Vertical offset added to every item: setCurrentSection sets it to 5 at a section's top,
         * and scrollDown lowers it by 25 per step.
         */
        private int scrollPos = 0;
        int sectionIndex;
        public int sectionWidth;
        /**
         * Index of the item the select key acts on; -1 means none, and drawSection resets it
         * before each layout.
         */
        private int selectedItem = -1;
        /**
         * clipPending means play() has been called and paint should mark the clip as playing and
         * resume it after drawing the button bar. clipPlaying stays true until stopClip, a failed
         * resume or a player stop event clears it.
         */
        public boolean clipPlaying = false;
        public ClipItem clip = null;
        public boolean clipPending = false;

        ModuleDrawer() {
            this.owner = Gui.this;
            this.sectionIndex = 0;

            try {
                Gui.this.squareAnim = new Sprite(Image.createImage("/images/squareAnim.png"), 10, 10);
                Gui.this.squareImage = Image.createImage("/images/square.png");
                Gui.this.navArrowLeft = Image.createImage("/images/navArrowLeft.png");
                Gui.this.navArrowRight = Image.createImage("/images/navArrowRight.png");
                // The static navigator images are loaded only when staticNavigator is 1, the same
                // value that makes drawSection use drawFooter instead of drawTabs.
                if(Gui.this.app.staticNavigator == 1) {
                    Gui.this.navBackground = Image.createImage("/images/navBackground.png");
                    Gui.this.navRing = Image.createImage("/images/navRing.png");
                    Gui.this.navRingHighlight = Image.createImage("/images/navRingHighlight.png");
                    Gui.this.navHighlight = Image.createImage("/images/navHighlight.png");
                }

                // Index 0 is for a one-line title and 1 for two lines. Title lines also index the
                // ScreenLayout arrays, so titles must wrap to at most two lines.
                Gui.this.titleBackgrounds[0] = Image.createImage("/images/titleBg_1row.jpg");
                Gui.this.titleBackgrounds[1] = Image.createImage("/images/titleBg_2row.jpg");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Acts on the item chosen by the last drawSection: a clip is played or stopped, an image
         * switches the labels by its value, and a link moves to the next section or closes the
         * module after the last one.
         */
        public final void update() {
            if(this.selectedItem > -1) {
                SectionItem item = Gui.this.moduleList.getModule(Gui.this.selected).getSection(this.sectionIndex).getItem(this.selectedItem);
                if(item.getType() == 5) {
                    Log.print("ModuleDrawer.interact() - TYPE CLIP");
                    ClipItem clip = (ClipItem)item;
                    if(clip == null) {
                        Log.print(" Clip is null, returning");
                        return;
                    }

                    // A failed earlier probe is retried; if it still fails, only the labels change
                    // and nothing plays.
                    if(!Gui.this.videoPlayable) {
                        if(!Gui.this.canPlayVideo()) {
                            if(Gui.this.twoSoftKeys) {
                                Gui.this.setLabels(0, 2);
                            } else {
                                Gui.this.setLabelsWithCenter(2, 0, 7);
                            }

                            return;
                        }

                        Gui.this.videoPlayable = true;
                    }

                    // A running clip is paused and the animation timer restarts; otherwise the
                    // clip is stored and play() is called, and clipPending lets the next paint
                    // finish starting it.
                    if(clip.getState() == Player.STARTED) {
                        this.stopClip();
                        Log.print("clip.getState() == Player.STARTED: Gui.interact() - stop clip");
                        if(Gui.this.videoPlayable) {
                            if(Gui.this.twoSoftKeys) {
                                Gui.this.setLabels(15, 2);
                            } else {
                                Gui.this.setLabelsWithCenter(2, 15, 7);
                            }
                        }

                        this.clipPlaying = false;
                        Gui.this.startTimer();
                    } else if(Gui.this.videoPlayable) {
                        Log.print("clip.getState() != Player.STARTED: Gui.interact() - play clip");
                        if(Gui.this.twoSoftKeys) {
                            Gui.this.setLabels(16, 2);
                        } else {
                            Gui.this.setLabelsWithCenter(2, 16, 7);
                        }

                        this.clip = clip;

                        try {
                            this.clip.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        this.clipPending = true;
                    }
                } else if(item.getType() == 7) {
                    ImageItem imageItem = (ImageItem)item;
                    this.setMode(7, imageItem.getValue());
                } else if(item.getType() == 8) {
                    // A link in the last section closes the module instead of moving on.
                    if(this.sectionIndex < Gui.this.moduleList.getModule(Gui.this.selected).getSectionCount() - 1) {
                        this.next();
                        return;
                    }

                    Gui.this.stopSessionAndSave();
                }
            }

        }

        /**
         * Reports whether the current section of the selected module is loaded, logging which
         * lookup failed when it cannot tell.
         */
        public final boolean isSectionAvailable() {
            String message;
            if(Gui.this.moduleList != null) {
                Module module = Gui.this.moduleList.getModule(Gui.this.selected);
                if(module != null) {
                    Section section = module.getSection(this.sectionIndex);
                    if(section != null) {
                        return section.isAvailable();
                    }

                    message = "Couldnt get section nr " + this.sectionIndex;
                } else {
                    message = "Couldnt get module nr " + Gui.this.selected;
                }
            } else {
                message = "moduleList is null";
            }

            Log.print(message);
            return false;
        }

        /**
         * Releases the current section's clips before moving on, then lays out the next section
         * and updates the labels from the selected item; at the last section nothing happens.
         */
        public final void next() {
            if(this.sectionIndex < Gui.this.moduleList.getModule(Gui.this.selected).getSectionCount() - 1) {
                this.unload();
                ++this.sectionIndex;
                this.setCurrentSection(this.sectionIndex);
                this.refreshClip();
            }

        }

        /**
         * Mirror of next: releases the clips and steps back, doing nothing at section 0.
         */
        public final void prev() {
            if(this.sectionIndex > 0) {
                this.unload();
                --this.sectionIndex;
                this.setCurrentSection(this.sectionIndex);
                this.refreshClip();
            }

        }

        /**
         * Sets the labels for the item last chosen by drawSection, passing each item type's own
         * flag: the image flag, the clip player state or the link value. Other item types leave
         * the labels unchanged.
         */
        public final void refreshClip() {
            SectionItem item;
            if(this.selectedItem > -1 && (item = Gui.this.moduleList.getModule(Gui.this.selected).getSection(this.sectionIndex).getItem(this.selectedItem)) != null) {
                int type;
                int flag;
                if(item.getType() == 7) {
                    ImageItem i = (ImageItem)item;
                    type = i.getType();
                    flag = i.getFlag();
                } else if(item.getType() == 5) {
                    ClipItem i = (ClipItem)item;
                    type = i.getType();
                    flag = i.getState();
                } else {
                    if(item.getType() != 8) {
                        return;
                    }

                    LinkItem i = (LinkItem)item;
                    type = i.getType();
                    flag = i.getValue();
                }

                this.setMode(type, flag);
            } else {
                this.setMode(-1, -1);
            }

        }

        /**
         * Chooses soft-key labels from an item type and flag, and acts only in the module view
         * (state 1). softKeysEnabled is reset to true first, so only a link with a nonzero flag
         * leaves it cleared.
         */
        private void setMode(int type, int flag) {
            Gui.this.softKeysEnabled = true;
            if(Gui.this.state != 1) {
                return;
            }

            if(type == 7) {
                // Images: flag 0 gets one label pair, any other flag another.
                if(flag == 0) {
                    if(Gui.this.twoSoftKeys) {
                        Gui.this.setLabels(5, 2);
                    } else {
                        Gui.this.setLabelsWithCenter(2, 5, 7);
                    }
                } else if(Gui.this.twoSoftKeys) {
                    Gui.this.setLabels(4, 2);
                } else {
                    Gui.this.setLabelsWithCenter(2, 4, 7);
                }
            } else if(type == 5) {
                // Clips: if playback works, the labels depend on whether the player state is
                // STARTED; without playback the neutral pair is shown.
                if(!Gui.getInstance().videoPlayable) {
                    Gui.getInstance().videoPlayable = Gui.getInstance().canPlayVideo();
                }

                if(Gui.getInstance().videoPlayable) {
                    if(flag == Player.STARTED) {
                        if(Gui.this.twoSoftKeys) {
                            Gui.this.setLabels(16, 2);
                        } else {
                            Gui.this.setLabelsWithCenter(2, 16, 7);
                        }
                    } else if(Gui.this.twoSoftKeys) {
                        Gui.this.setLabels(15, 2);
                    } else {
                        Gui.this.setLabelsWithCenter(2, 15, 7);
                    }
                } else if(Gui.this.twoSoftKeys) {
                    Gui.this.setLabels(0, 2);
                } else {
                    Gui.this.setLabelsWithCenter(2, 0, 7);
                }
            } else if(type == 8) {
                // Links: flag 0 gets one pair; any other flag disables key id 22 and shows a
                // different pair.
                if(flag == 0) {
                    if(Gui.this.twoSoftKeys) {
                        Gui.this.setLabels(17, 2);
                    } else {
                        Gui.this.setLabelsWithCenter(2, 17, 7);
                    }
                } else {
                    Gui.this.softKeysEnabled = false;
                    if(Gui.this.twoSoftKeys) {
                        Gui.this.setLabels(18, 2);
                    } else {
                        Gui.this.setLabelsWithCenter(2, 18, 0);
                    }
                }
            } else if(Gui.this.twoSoftKeys) {
                Gui.this.setLabels(0, 2);
            } else {
                Gui.this.setLabelsWithCenter(2, 0, 7);
            }

        }

        /**
         * Scrolls the content down the screen by 25 px while scrollPos is below 5; at 5 or above
         * it is set to 5. Example: -45 becomes -20 and then 5.
         */
        public final void scrollUp() {
            int maxTop = 5;
            int scrollScale = 25;
            if(this.scrollPos < maxTop) {
                this.scrollPos += scrollScale;
            } else {
                this.scrollPos = maxTop;
            }

            this.refreshClip();
        }

        /**
         * Scrolls further only while the end of the content, scrollPos + baseY, is below y 296;
         * each step is 25 px.
         */
        public final void scrollDown() {
            if(this.scrollPos + this.baseY > 296) {
                this.scrollPos -= 25;
            }

            this.refreshClip();
        }

        /**
         * Lays out the given section of the selected module: resets the scroll, wraps the title,
         * sizes the section slots and starts the animation. A clip in module 0 that has not played
         * yet is queued to start on the next paint.
         */
        public final void setCurrentSection(int sectionCursor) {
            Module module = Gui.this.moduleList.getModule(Gui.this.selected);
            int maxSections = module.getSectionCount();
            if(sectionCursor < maxSections && sectionCursor > -1) {
                this.sectionIndex = sectionCursor;
                Section s = module.getSection(sectionCursor);
                this.scrollPos = 5;
                this.lines = StringUtils.wrapText(module.getLocalizedName(Gui.this.app.locale), Gui.this.width - 10, FontSet.title);
                // The title line count picks the ScreenLayout row, so the title must wrap to at
                // most two lines.
                Gui.this.layoutIndex = this.lines.length - 1;
                int MARGIN = 5;
                int widthOfNavi = 2 * Gui.this.navArrowLeft.getWidth() + MARGIN;
                // Example: width 240 with 10 px arrows leaves 240 - 25 = 215 px; 4 sections give
                // 215 / 5 = 43 px per slot.
                this.sectionWidth = (this.owner.width - widthOfNavi) / (maxSections + 1);
                Gui.this.startTimer();
                this.clipPlaying = false;
                if(s.isAvailable() && Gui.getInstance().videoPlayable) {
                    for(int i = 0; i < s.getItemCount(); ++i) {
                        SectionItem item = s.getItem(i);
                        if(item.getType() == 5) {
                            ClipItem clip = (ClipItem)item;
                            clip.setPlayer(this);
                            // Only module 0 queues a clip that has not played yet; every clip in
                            // the section is still registered with this drawer as its listener.
                            if(Gui.this.selected == 0) {
                                Log.print("clip.hasPlayedOnceOrMore() " + clip.hasPlayed());
                                if(!clip.hasPlayed()) {
                                    if(Gui.this.twoSoftKeys) {
                                        Gui.this.setLabels(16, 2);
                                    } else {
                                        Gui.this.setLabelsWithCenter(2, 16, 7);
                                    }

                                    this.clip = clip;
                                    this.clipPending = true;
                                }
                            }
                        }
                    }
                }
            } else {
                System.err.println("setCurrentSection error: Section at " + sectionCursor + " not loaded");
            }

        }

        /**
         * Draws the title background for one or two lines and the title lines in grey, one
         * title-font line apart from y 2.
         */
        private void drawHeader(Graphics g) {
            g.drawImage(Gui.this.titleBackgrounds[this.lines.length - 1], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(11184810);
            g.setFont(FontSet.title);

            for(int i = 0; i < this.lines.length; ++i) {
                g.drawString(this.lines[i], 5, 2 + i * FontSet.title.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

        }

        /**
         * Static navigator: draws a ring for each section and the highlight over the current one,
         * with arrows when there are sections before or after.
         */
        private void drawFooter(Graphics g) {
            int maxSections = Gui.this.moduleList.getModule(Gui.this.selected).getSectionCount();
            g.drawImage(Gui.this.navBackground, 0, 278, Graphics.TOP | Graphics.LEFT);

            for(int i = 1; i < maxSections + 1; ++i) {
                int start = Gui.this.navArrowLeft.getWidth() + 5 + i * this.sectionWidth + 4;
                g.drawImage(Gui.this.navRing, start - 5, 282, Graphics.TOP | Graphics.HCENTER);
            }

            // Uses the same x as the timer's marker plus 5, so the highlight and the animation
            // line up.
            int highlightX = 5 + (Gui.this.moduleView.sectionIndex + 1) * this.sectionWidth + 1 + 5;
            g.drawImage(Gui.this.navHighlight, highlightX, 278, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(Gui.this.navRingHighlight, highlightX, 278, Graphics.TOP | Graphics.HCENTER);
            if(this.sectionIndex > 0) {
                g.drawImage(Gui.this.navArrowLeft, 2, 280, Graphics.TOP | Graphics.LEFT);
            }

            if(this.sectionIndex < maxSections - 1) {
                g.drawImage(Gui.this.navArrowRight, Gui.this.width - 2, 280, Graphics.TOP | Graphics.RIGHT);
            }

        }

        /**
         * Tab navigator: draws line segments at y 286 between section squares, the animated marker
         * and the side arrows, with a dark line at y 278 above them.
         */
        private void drawTabs(Graphics g) {
            Module module = Gui.this.moduleList.getModule(Gui.this.selected);
            int maxSections = module.getSectionCount();
            int start1 = Gui.this.navArrowLeft.getWidth() + 5;
            int end1 = Gui.this.navArrowLeft.getWidth() + 5 + this.sectionWidth - 3;
            g.setColor(10066329);
            g.drawLine(start1, 286, end1, 286);

            for(int i = 1; i < maxSections; ++i) {
                int start2 = Gui.this.navArrowLeft.getWidth() + 5 + i * this.sectionWidth + 4;
                end1 = Gui.this.navArrowLeft.getWidth() + 5 + i * this.sectionWidth + this.sectionWidth - 3;
                g.drawLine(start2, 286, end1, 286);
                g.drawImage(Gui.this.squareImage, start2 - 5, 284, Graphics.TOP | Graphics.LEFT);
            }

            g.drawLine(end1 + 7, 286, Gui.this.width - (Gui.this.navArrowRight.getWidth() + 5), 286);
            g.drawImage(Gui.this.squareImage, end1 + 2, 284, Graphics.TOP | Graphics.LEFT);
            Gui.this.squareAnim.paint(g);
            if(this.sectionIndex > 0) {
                g.drawImage(Gui.this.navArrowLeft, 2, 283, Graphics.TOP | Graphics.LEFT);
            }

            if(this.sectionIndex < maxSections - 1) {
                g.drawImage(Gui.this.navArrowRight, Gui.this.width - 2, 283, Graphics.TOP | Graphics.RIGHT);
            }

            g.setColor(1118481);
            g.drawLine(0, 278, Gui.this.width, 278);
        }

        /**
         * Lays out the current section from the top of the content band, drawing each item at
         * baseY + scrollPos and then advancing baseY by its height. Then it draws the scrollbar
         * and the header above the content band and finishes with the navigator.
         */
        public final void drawSection(Graphics g, Module module) {
            SectionItem[] items = module.getSection(this.sectionIndex).getItems();
            String locale = Gui.this.app.locale;
            g.setClip(0, ScreenLayout.contentTop[this.lines.length - 1], Gui.this.width, ScreenLayout.contentHeight[this.lines.length - 1]);
            g.setColor(16777215);
            this.baseY = ScreenLayout.contentTop[this.lines.length - 1];
            // Starts with no item selected; each interactive item that is fully inside the band
            // selects itself, so the last visible one wins.
            this.selectItem(-1, -1, -1);

            for(int i = 0; i < items.length; ++i) {
                SectionItem item = items[i];

                switch(item.getType()) {
                case 1: {
                    g.setFont(FontSet.heading);
                    g.setColor(16777215);
                    HeadingItem heading = (HeadingItem)item;
                    // Headings are wrapped, underlined and followed by a 4 px gap.
                    String[] textLines = StringUtils.wrapText(heading.getText(locale), Gui.this.width - 6 - 10, FontSet.heading);

                    for(int j = 0; j < textLines.length; ++j) {
                        g.drawString(textLines[j], 5, this.baseY + this.scrollPos + j * FontSet.heading.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }

                    int textHeight = g.getFont().getHeight() * textLines.length;
                    g.drawLine(5, this.baseY + this.scrollPos + textHeight, Gui.this.width - 5 - 6, this.baseY + this.scrollPos + textHeight);
                    this.baseY += FontSet.heading.getHeight() * textLines.length + 4;
                    break;
                }
                case 2: {
                    g.setFont(FontSet.body);
                    g.setColor(16777215);
                    TextItem text = (TextItem)item;
                    // Each body line advances baseY by one line height; the item ends with an 8 px
                    // gap.
                    String[] textLines = text.getWrapped(locale, FontSet.body, Gui.this.width - 10 - 6);

                    for(int j = 0; j < textLines.length; ++j) {
                        g.drawString(textLines[j], 5, this.baseY + this.scrollPos, Graphics.TOP | Graphics.LEFT);
                        this.baseY += FontSet.body.getHeight();
                    }

                    this.baseY += 8;
                    break;
                }
                case 3: {
                    PictureItem picture = (PictureItem)item;
                    // Pictures are framed and followed by a 10 px gap.
                    this.drawImageFrame(g, picture.getImage());
                    this.baseY += picture.getImage().getHeight() + 10;
                    break;
                }
                case 5: {
                    ClipItem clip = (ClipItem)item;
                    VideoControl control = clip.getControl();
                    this.baseY += 15;
                    // Without a video control the clip only takes its 15 px top gap, and nothing
                    // is drawn or selected.
                    if(control == null) {
                        continue;
                    }

                    int imgHeight = clip.getHeight();
                    Image captionImage = clip.getImage();
                    // Without a caption image an empty frame of the clip's size is drawn; with
                    // one, the image's height sets the clip's space.
                    if(captionImage == null) {
                        this.drawFrame(g, clip.getWidth(), clip.getHeight());
                    } else {
                        imgHeight = captionImage.getHeight();
                    }

                    int imgY = this.baseY + this.scrollPos;
                    // The clip is told its on-screen y on each layout.
                    clip.setY(imgY);
                    this.drawImageFrame(g, captionImage);
                    // A clip counts as visible only when it lies wholly inside the content band.
                    // While a clip is pending, the labels show the stop action (Player.STARTED).
                    if(imgY > ScreenLayout.contentTop[this.lines.length - 1] && imgY + imgHeight < ScreenLayout.contentTop[Gui.this.layoutIndex] + ScreenLayout.contentHeight[Gui.this.layoutIndex]) {
                        if(!this.clipPending) {
                            this.selectItem(i, 5, clip.getState());
                            // Another stored clip is paused and dropped once a different clip
                            // becomes the visible one.
                            if(this.clip != null && this.clip != clip) {
                                this.clip.pause();
                                this.clip = null;
                            }
                        } else {
                            this.selectItem(i, 5, Player.STARTED);
                        }
                    }

                    this.baseY += imgHeight + 15;
                    break;
                }
                case 7: {
                    ImageItem imageItem = (ImageItem)item;
                    int flag = imageItem.getFlag();
                    Image image = imageItem.getImage();
                    this.baseY += 8;
                    int vertOffset = this.baseY + this.scrollPos;
                    this.drawImageFrame(g, image);
                    // An image counts as visible only when it lies wholly inside the content band.
                    if(vertOffset > ScreenLayout.contentTop[this.lines.length - 1] && vertOffset + image.getHeight() < ScreenLayout.contentTop[Gui.this.layoutIndex] + ScreenLayout.contentHeight[Gui.this.layoutIndex]) {
                        this.selectItem(i, 7, flag);
                        // The image info screen is shown only once.
                        if(!Gui.this.app.hasDiscoveredImages) {
                            Gui.this.app.hasDiscoveredImages = true;
                            Gui.this.showImageInfoScreen();
                            Gui.this.app.savePreferences();
                        }
                    }

                    this.baseY += image.getHeight() + 10;
                    break;
                }
                case 8: {
                    LinkItem linkItem = (LinkItem)item;
                    this.baseY += 40;
                    // A link is selectable once its top is above the band's bottom plus 5 px; it
                    // takes 40 px above and 15 px below.
                    int LAYOUT_BOTTOM = ScreenLayout.contentTop[this.lines.length - 1] + ScreenLayout.contentHeight[Gui.this.layoutIndex] + 5;
                    int MY_TOP = this.baseY + this.scrollPos;
                    if(MY_TOP < LAYOUT_BOTTOM) {
                        this.selectItem(i, 8, linkItem.getFlag());
                    }

                    this.baseY += 15;
                    break;
                }
                case 9: {
                    g.setFont(FontSet.body);
                    g.setColor(16777215);
                    BulletItem bullet = (BulletItem)item;
                    // The 5 px square sits with its bottom on the first line's baseline; the text
                    // starts at x 15 and wraps 10 px narrower than body text.
                    String[] textLines = bullet.getWrapped(locale, FontSet.body, Gui.this.width - 10 - 6 - 10);
                    int BULLET_SIZE = 5;
                    int MY_MARGIN = 5;
                    int TEXT_MARGIN = 10;
                    g.fillRect(MY_MARGIN, this.baseY + this.scrollPos + FontSet.body.getBaselinePosition() - BULLET_SIZE, BULLET_SIZE, BULLET_SIZE);

                    for(int j = 0; j < textLines.length; ++j) {
                        g.drawString(textLines[j], TEXT_MARGIN + MY_MARGIN, this.baseY + this.scrollPos, Graphics.TOP | Graphics.LEFT);
                        this.baseY += FontSet.body.getHeight();
                    }

                    this.baseY += 8;
                    break;
                }
                default:
                    break;
                }
            }

            // The scrollbar sits in the right 6 px of the content band.
            this.drawScrollbar(this.baseY, -this.scrollPos, g, ScreenLayout.contentTop[this.lines.length - 1], 6, ScreenLayout.contentHeight[this.lines.length - 1]);
            // The header is drawn after the content, clipped to the area above the band, so
            // scrolled items cannot cover it.
            g.setClip(0, 0, Gui.this.width, ScreenLayout.contentTop[this.lines.length - 1]);
            this.drawHeader(g);
            g.setClip(0, 0, Gui.this.width, Gui.this.height);
            if(Gui.this.app.staticNavigator == 1) {
                this.drawFooter(g);
            } else {
                this.drawTabs(g);
            }

        }

        /**
         * Records which item index the select key targets and refreshes the soft-key labels for
         * that item type through setMode.
         */
        private void selectItem(int index, int type, int flag) {
            // Called with (-1, -1, -1) at the start of each layout, which also resets the labels
            // to the neutral pair.
            this.selectedItem = index;
            this.setMode(type, flag);
        }

        /**
         * Draws a white 1 px frame around a box of the given size, centred in the width minus the
         * 6 px scrollbar, at the current layout y.
         */
        private void drawFrame(Graphics g, int width, int height) {
            int PAD_OUTSIDE = 0;
            int Y = this.baseY + this.scrollPos - PAD_OUTSIDE - 1;
            int X = (Gui.this.width - 6 - width) / 2 - PAD_OUTSIDE - 1;
            int WIDTH = width + 2 * PAD_OUTSIDE + 1;
            int HEIGHT = height + 2 * PAD_OUTSIDE + 1;
            g.setColor(16777215);
            g.drawRect(X, Y, WIDTH, HEIGHT);
        }

        /**
         * Draws the frame and the image centred in the width left of the scrollbar, then restores
         * the colour the caller had set; a null image draws nothing.
         */
        private void drawImageFrame(Graphics g, Image image) {
            if(image != null) {
                int color = g.getColor();
                this.drawFrame(g, image.getWidth(), image.getHeight());
                int Y = this.baseY + this.scrollPos;
                g.drawImage(image, (Gui.this.width - 6 - image.getWidth()) / 2, Y, Graphics.TOP | Graphics.LEFT);
                g.setColor(color);
            }
        }

        /**
         * Draws a scrollbar only when the content runs past the band. Positions are worked out in
         * thousandths first: content 600 px tall at offset 100 with a 200 px view gives 166 and
         * 500, which scale to 33 and 100 px in a 200 px track.
         */
        private void drawScrollbar(int contentHeight, int contentPos, Graphics g, int contentTop, int width, int height) {
            if(contentHeight > height) {
                int SCALE = 1000;
                int START = SCALE * contentPos / contentHeight;
                int stop = SCALE * (contentPos + ScreenLayout.viewHeight[Gui.this.layoutIndex]) / contentHeight;
                int SCROLL_START = START * height / SCALE;
                int SCROLL_STOP = stop * height / SCALE;
                if(SCROLL_START < 0) {
                    SCROLL_START = 0;
                }

                int layoutBottom = ScreenLayout.contentTop[Gui.this.layoutIndex] + ScreenLayout.contentHeight[Gui.this.layoutIndex];
                int TOLERANCE = 18;
                // Near the end of the content the thumb is forced to the layout's barMax so it
                // reaches the bottom.
                if(this.scrollPos + this.baseY <= layoutBottom + TOLERANCE) {
                    SCROLL_STOP = ScreenLayout.barMax[Gui.this.layoutIndex];
                }

                // A thumb that starts at 0 and reaches barFull means everything fits, so nothing
                // is drawn.
                if(SCROLL_START == 0 && SCROLL_STOP >= ScreenLayout.barFull[Gui.this.layoutIndex]) {
                    return;
                }

                g.setColor(1583170);
                g.fillRect(Gui.this.width - width, contentTop, width, height);
                g.setColor(16119285);
                g.fillRect(Gui.this.width - width + 1, contentTop + 1 + SCROLL_START, width - 2, SCROLL_STOP - SCROLL_START);
            }

        }

        /**
         * Finds the clip for the player that sent the event. A start stops the section animation
         * and shows the playing labels; end of media or a stop clears clipPlaying and restarts the
         * animation, showing the play labels only in the module view.
         */
        public final void playerUpdate(Player player, String event, Object eventData) {
            Log.print("playerUpdate: " + event);
            this.clip = Gui.this.moduleList.getModule(Gui.this.selected).getSection(this.sectionIndex).getPlayer(player);
            if(event.equals(PlayerListener.STARTED)) {
                Gui.this.stopTimer();
                if(Gui.this.twoSoftKeys) {
                    Gui.this.setLabels(16, 2);
                } else {
                    Gui.this.setLabelsWithCenter(2, 16, 7);
                }
            } else if(event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)) {
                if(Gui.this.state == 1) {
                    Log.print(" view.MODULE - setting SK PLAY");
                    if(Gui.this.twoSoftKeys) {
                        Gui.this.setLabels(15, 2);
                    } else {
                        Gui.this.setLabelsWithCenter(2, 15, 7);
                    }
                } else {
                    Log.print(" view.MODULE but not MODULEview - not settings SK");
                }

                this.clipPlaying = false;
                Gui.this.startTimer();
            }

        }

        /**
         * Pauses the stored clip only when clipPlaying is set and a clip is stored; a pause
         * failure is printed and the clip still counts as stopped.
         */
        public final void stopClip() {
            if(this.clipPlaying) {
                Log.print("Clipp is playing");
                if(this.clip != null) {
                    Log.print("clipPlaying is not null");

                    try {
                        this.clip.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.print("Clip stopped");
                    this.clipPlaying = false;
                }
            }

        }

        /**
         * Releases every clip of the current section from this listener, when the section is
         * loaded.
         */
        public final void unload() {
            Module module = Gui.this.moduleList.getModule(Gui.this.selected);
            Section section = module.getSection(this.sectionIndex);
            if(section.isAvailable()) {
                for(int i = 0; i < section.getItemCount(); ++i) {
                    SectionItem item = section.getItem(i);
                    if(item.getType() == 5) {
                        ClipItem clip = (ClipItem)item;
                        clip.release(this);
                    }
                }
            }

        }
    }

    // Plays a muted MIDI resource to find out whether media playback works. The probe's player
    // and stream are closed again whatever it finds.
    private boolean canPlayVideo() {
        String resource = "/dummy.mid";
        String type = "audio/midi";
        // If the resource is missing the stream is null; createPlayer then fails inside the try
        // and the probe returns false, and closing the null stream throws into the empty catch.
        InputStream is = this.getClass().getResourceAsStream(resource);
        Player playerVC = null;

        try {
            try {
                playerVC = Manager.createPlayer(is, type);
                playerVC.realize();
                playerVC.prefetch();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // If no VolumeControl is offered the probe reports failure, since it will not play
            // without muting.
            if(playerVC == null) {
                return false;
            }

            VolumeControl vc = (VolumeControl)playerVC.getControl("VolumeControl");
            if(vc != null) {
                vc.setMute(true);

                try {
                    playerVC.start();
                    Log.print(" Gui.isVideoPlayable - successfully played");
                    return true;
                } catch (Exception e) {
                    Log.print(" Gui.isVideoPlayable - failed");
                    return false;
                }
            }

            Log.print("playerVC is null");
            return false;
        } finally {
            if(playerVC != null) {
                playerVC.close();
            }

            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }
}
