/*
 * Drives the user interface of a MIDlet on a full-screen GameCanvas: a grid of module icons with a
 * scrolling description, pop-up menus and submenus, text and progress screens, and a section
 * viewer for a module's text, pictures, frames, links and video clips. The field state names the
 * screen that takes keys, and mode names the screen a menu or overlay was opened from, which paint
 * draws beneath it. Key handlers change these fields, the selection indexes and the softkey
 * labels, then repaint; paint mostly reads them. A thread scrolls long descriptions, a Timer
 * animates the section marker, and ModuleList hands batches to Downloader.
 */
package com.sonyericsson.photomate;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Runnable supplies the description-scrolling loop, which runs on the thread started at the end of
 * the constructor; the nested ModuleList and ClipPlayer reach back into this canvas's fields
 * directly.
 */
public final class PhotoCanvas extends GameCanvas implements Runnable {
    /**
     * Set by the constructor and returned by getInstance, so it holds the most recently built
     * canvas; it is null until one has been built.
     */
    private static PhotoCanvas instance;
    /**
     * Module index to open while the next canvas is being built. It is static so it can be set
     * before construction. -1 means none, and the constructor puts it back to -1 after using it.
     */
    private static int pendingScreen = -1;

    public PhotoMate midlet;

    // String table used with indexes to get the application strings
    public Strings strings;

    // Shows the sections of a module and plays its media
    public ClipPlayer clipPlayer;

    /**
     * Created in initModules during construction. Code that calls modules.get(selectedModule)
     * without a null check needs selectedModule to lie below size().
     */
    public ModuleList modules;
    /**
     * Read once, after full-screen mode is switched on, so these are the full-screen dimensions;
     * paint still clears the screen using fresh getWidth and getHeight values.
     */
    public int width;
    public int height;

    // Variables that have to do with menus
    public int state;
    /**
     * state (above) is the screen that paint draws and keys act on. mode uses the same constant
     * values and holds the screen a menu, option list, text list or progress screen sits over. The
     * value -1 means no such screen: drawPanel blacks out the screen, and openModule returns to
     * the grid instead of a menu.
     */
    private int mode;
    /**
     * Index of the highlighted grid module, and also the module the section viewer shows. Package
     * access lets ClipPlayer read it. onModuleLoaded overwrites it with a module id.
     */
    int selectedModule = 0;
    /**
     * Selected row of whichever of mainMenu, moduleMenu or helpMenu mode selects. keyPressed wraps
     * it at both ends, and it goes back to 0 only when a menu is opened through enterMenu.
     */
    private int menuIndex = 0;
    /**
     * Selected row of optionMenu. showOptions presets it to the position of midlet.title in
     * NameTable.names[0], and openModule stores its argument here as well.
     */
    private int optionIndex;

    // Various images
    private Image background;
    /**
     * Index 0 is drawn at the bottom-left corner and index 1 at the bottom-right, under the two
     * softkey labels.
     */
    private Image[] softkeys = new Image[2];
    /**
     * squareImage, the navigation arrows, squareAnim and titleBgs are loaded by the ClipPlayer
     * constructor, not by loadImages. They stay null until createClipPlayer has run.
     */
    private Image squareImage;
    private Image navArrowLeft;
    private Image navArrowRight;
    /**
     * The marker that startAnimation moves along the bottom bar. Because only ClipPlayer loads it,
     * the timer task needs createClipPlayer to have run first.
     */
    private Sprite squareAnim;
    /**
     * shaders[0] is drawn over the whole screen and shaders[1] only inside a clipped rectangle.
     * drawBox, drawBoxWide, drawFrame and drawProgress build every shaded panel this way.
     */
    private Image[] shaders = new Image[2];
    /**
     * Cut into 6 by 11 pixel frames. drawMenu and drawScrollList choose frame 0, 1 or 2, and
     * drawArrowLeft and drawArrowRight rotate the frame.
     */
    private Sprite arrowSprite;
    /**
     * Title backgrounds for one-line and two-line module titles. drawLines picks one by
     * lines.length - 1, so ClipPlayer.lines must hold one or two lines.
     */
    private Image[] titleBgs = new Image[2];

    // Variables that hold menus
    public Vector softkeyLabels;
    /**
     * These menu vectors are not filled in this class. drawMenu reads whichever one mode selects,
     * and keyPressed wraps menuIndex by that vector's size.
     */
    public Vector mainMenu;
    public Vector moduleMenu;
    public Vector helpMenu;
    public Vector previewMenu;
    public Vector infoMenu;
    public Vector optionMenu;
    /**
     * Filled by wrapText from introText, aboutText or errorText, and shown eight lines at a time
     * by drawScrollList.
     */
    public Vector wrappedLines;
    /**
     * Indexes into softkeyLabels, set through setSoftkeys. Every number passed to setSoftkeys in
     * this class is such a label index, and the right-hand one is 2 on most screens.
     */
    private int softkeyLeft;
    private int softkeyRight;
    /**
     * Wrapped text for the INFO_TEXT and ABOUT_TEXT screens, replaced on each showInfo or
     * showAbout call. helpLines plays the same part for HELP_TEXT.
     */
    public String[] textLines = null;
    public String[] helpLines;
    public String introText;
    public String aboutText;
    public String errorText;

    /**
     * First visible line of wrappedLines. keyPressed keeps it between 0 and lineCount minus the
     * number of visible lines.
     */
    private int lineScroll;
    private int lineCount;
    /**
     * Row index into the Layout tables for the section viewer. setSection sets it to the number of
     * title lines minus one, and ClipPlayer's paint, scroll bar and visibility tests all read it.
     */
    private int sectionIndex = 1;

    // Variables that deal with scrolling animation
    public Timer animTimer;
    /**
     * animTimer and animTask are non-null together while the marker animation runs. startAnimation
     * and stopAnimation test the pair so that a second Timer is never scheduled on top of the
     * first.
     */
    public TimerTask animTask;
    /**
     * Pixel offset of the selected module's long description. run changes it one pixel at a time
     * on its own thread, and both grid drawing methods subtract it from each line's y.
     */
    private int scrollY;
    /**
     * Height of the description lines beyond the first three, computed in updateScrollState. It is
     * the lower end of run's bounce.
     */
    private int maxScrollY;
    /**
     * Set by updateScrollState(true). run then resets scrollY to 0, holds the top for two seconds
     * and starts scrolling down again.
     */
    private boolean scrollPause;
    private Thread thread;
    /**
     * True only when the description wraps to more than three lines. Otherwise run just sleeps in
     * 500 ms steps.
     */
    private boolean scrollable;

    /**
     * Denominator of the progress bar. Only setProgress sets it, so it keeps the last batch's
     * total until the next call.
     */
    private int progressTotal = 0;
    /**
     * Numerator of the progress bar. showProgressScreen stores its second argument here, and
     * addProgress adds to it.
     */
    private int progressDone;
    private String statusText;
    /**
     * A value of 1 formats both counts through TextUtil.format, 2 prints them as plain integers,
     * and any other value prints an empty counter.
     */
    private int progressMode;
    public String progressText;

    /**
     * 0 means no error. The download callbacks switch to the MESSAGE screen for any other value,
     * and drawInfo has text only for 2, 3 and 6.
     */
    private int errorCode;

    /**
     * drawMenu writes these for the selected row, and drawHighlight reads them to place a submenu
     * beside it. Within one paint the menu must therefore be drawn before the submenu.
     */
    private int highlightY;
    private int highlightWidth;
    private int subIndex;
    /**
     * Per-row flags for the main menus. A true row is greyed in drawMenu and ignored when selected
     * in keyPressed. showMenu clears and recomputes them; showOptions only clears them.
     */
    private boolean[] disabledItems;
    /**
     * Flags for submenu rows, greyed by drawHighlight. Only row 0 is ever set here, and only the
     * play and download submenus check it when a row is chosen.
     */
    private boolean[] disabledSubItems;
    /**
     * A true entry makes drawMenu draw a right arrow beside that row. showMenu sets rows 1 to 3 of
     * the main menu, which are the rows whose submenus action 12 opens.
     */
    private boolean[] disabledOptions;
    /**
     * Decides what onModuleDownloadFinished does after a failed download: true returns to the
     * grid, false reopens the main menu. The info screen sets it true and the play submenu sets it
     * false.
     */
    private boolean autoReturn = true;

    /**
     * Copied from the midlet by loadSettings. baseUrl is also stored into each module that gets
     * cached and forms the start of a module's data file path.
     */
    public String baseUrl;
    public String imagePath;
    public String dataPath;
    public String cachePath;
    public boolean debugFlag;

    /**
     * When true, the constructor logs memory between its start-up steps.
     */
    public static boolean debug = false;

    /**
     * Screen identifiers stored in both state and mode. toggleModule also passes the numeric
     * values of DL_MENU and PLAY_MENU to setSoftkeys as label indexes.
     */
    private static final int SPLASH_SCREEN = 0;
    private static final int MODULE_LIST = 1;
    private static final int MENU = 2;
    private static final int INFO_TEXT = 3;
    private static final int ABOUT_TEXT = 4;
    private static final int HELP_TEXT = 5;
    private static final int PROGRESS_BAR = 6;
    private static final int SCROLLABLE_LIST = 9;
    private static final int OPTIONS = 10;
    private static final int MESSAGE = 11;
    private static final int MODULE_LIST_WITH_STATUS = 12;
    private static final int DL_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int DELETE_MENU = 15;
    private static final int PLAYER_UI_MENU = 16;

    /**
     * Takes effect only inside the constructor, so it must be called before the canvas is created;
     * a later call waits for the next construction.
     */
    public static void setPendingScreen(int id) {
        pendingScreen = id;
    }

    public static final PhotoCanvas getInstance() {
        return instance;
    }

    /**
     * The order of steps matters. The string table must exist before loadMenus, and the module
     * list must exist before Downloader.setModules and openModule. clipPlayer is not created here,
     * so screens that draw the viewer need createClipPlayer first.
     */
    public PhotoCanvas(final PhotoMate midlet) {
        super(false);

        // Sets the constructing thread to priority 8 (MAX_PRIORITY 10 minus 2). The scroll thread
        // created below inherits that priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 2);

        instance = this;
        this.midlet = midlet;
        loadSettings();

        if (debug) midlet.logMemory();
        midlet.mark();
        strings = new Strings(midlet, this);
        errorCode = 0;
        midlet.mark(10);

        if (debug) midlet.logMemory();
        // Switched on before getWidth and getHeight are read, so width and height cover the whole
        // screen, softkey area included.
        this.setFullScreenMode(true);

        width = getWidth();
        height = getHeight();
        midlet.mark(26);
        progressDone = 0;

        // Ten flags cover the longest menu handled in keyPressed (rows 0 to 6), and submenus use
        // three. A menu vector with more than ten rows would index past these arrays in drawMenu.
        disabledItems = new boolean[10];
        disabledOptions = new boolean[10];
        disabledSubItems = new boolean[3];

        if (debug) midlet.logMemory();

        midlet.mark(105);
        loadImages();
        midlet.mark(79);
        loadMenus();
        midlet.mark(53);
        initModules();

        if (debug) midlet.logMemory();

        midlet.mark(27);
        // Downloader receives only the modules whose isAvailable() is true at this moment.
        Downloader.setModules(modules.availableModules());

        midlet.mark(131);
        if (debug) midlet.logMemory();

        // openModule runs while mode is still 0 (SPLASH_SCREEN), so it opens the main menu, and
        // goBack immediately drops back to the grid. What lasts is the new title and the reloaded
        // strings.
        if (pendingScreen != -1) {
            openModule(pendingScreen);
            pendingScreen = -1;
            goBack();
        }

        setSoftkeys(1, 2);

        if (debug) midlet.logMemory();

        // Starts run on its own thread. Nothing in this class stops or interrupts it later.
        thread = new Thread(this);
        thread.start();

        // Prepares description scrolling for the initially selected module, including the
        // two-second pause at the top.
        updateScrollState(true);
    }

    private void loadSettings() {
        baseUrl = midlet.baseUrl;
        dataPath = midlet.dataPath;
        imagePath = midlet.imagePath;
        cachePath = midlet.cachePath;
        debugFlag = midlet.debugFlag;
    }

    /**
     * Bounces the description between scrollY 0 and maxScrollY one pixel per 100 ms, with 1.5 s
     * pauses at each end and 2 s after a reset. On other screens, or with short text, it polls
     * every 500 ms. Example: maxScrollY 28 takes 2.8 s to scroll down, pauses 1.5 s, then takes
     * 2.8 s back up.
     */
    public final void run() {
        boolean down = true;

        try {
            while (true) {
                if (scrollable) {
                    if (state == SPLASH_SCREEN || state == MODULE_LIST_WITH_STATUS) {
                        // scroll the description text up and down, pausing at both ends
                        if (scrollPause) {
                            // updateScrollState asked for a restart, so the top is shown for two
                            // seconds and the direction is set to down.
                            scrollY = 0;
                            Thread.sleep(2000);
                            scrollPause = false;
                            down = true;
                        }
                        if (down) {
                            if (scrollY < maxScrollY) {
                                Thread.sleep(100);
                                scrollY++;
                            } else {
                                Thread.sleep(1500);
                                down = false;
                            }
                        } else {
                            if (scrollY > 0) {
                                Thread.sleep(100);
                                scrollY--;
                            } else {
                                Thread.sleep(1500);
                                down = true;
                            }
                        }
                        // Repaints after every step, pauses included, so the grid follows scrollY.
                        repaint();
                    } else {
                        Thread.sleep(500);
                    }
                } else {
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop for good, and descriptions stop scrolling.
            e.printStackTrace();
        }
    }

    /**
     * All images share one try block, so a failure skips every image after it and leaves those
     * fields null.
     */
    private void loadImages() {
        midlet.mark();
        // The Icons instance is not kept; afterwards icons are fetched through the static
        // Icons.getIcon.
        new Icons();
        midlet.mark();
        try {
            background = Image.createImage("/images/background.jpg");
            midlet.mark();
            softkeys[0] = Image.createImage("/images/left_softkey.png");
            midlet.mark();
            softkeys[1] = Image.createImage("/images/right_softkey.png");
            midlet.mark();
            shaders[0] = Image.createImage("/images/shader0.png");
            midlet.mark();
            shaders[1] = Image.createImage("/images/shader1.png");
            midlet.mark();
            // The arrow sheet is cut into 6 by 11 frames, selected later by index.
            arrowSprite = new Sprite(Image.createImage("/images/arrows.png"), 6, 11);
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.mark();
    }

    /**
     * Delegates to strings.load(). openModule calls the same method again after changing the
     * title.
     */
    private void loadMenus() {
        strings.load();
    }

    /**
     * ModuleList starts empty; Downloader.init() runs only after it exists.
     */
    private void initModules() {
        midlet.mark();
        modules = new ModuleList(this);
        midlet.mark();
        Downloader.getInstance().init();
    }

    /**
     * Nothing is paused when the canvas is hidden. The scroll thread and any animation Timer keep
     * running.
     */
    public final void hideNotify() { }

    public final void showNotify() {
        repaint();
    }

    /**
     * Only stores the two label indexes; the labels appear on the next paint.
     */
    public final void setSoftkeys(final int left, final int right) {
        softkeyLeft = left;
        softkeyRight = right;
    }

    /**
     * Sets midlet.title to the name at index module in the string table and reloads the strings.
     * When the viewer menu called it, it also makes sure the selected module's document is cached
     * and rewraps the viewer title. Finally it reopens the menu for mode, or the grid when mode is
     * -1.
     */
    public final void openModule(final int module) {
        optionIndex = module;
        final String mName = strings.getName(module);
        strings.current = mName;
        midlet.title = mName;
        midlet.refresh();
        strings.load();
        // This is the same caching step as bufferModuleIfNeeded, except that the screen change
        // below still happens afterwards.
        if (mode == MODULE_LIST) {
            final Module m = modules.get(selectedModule);
            if (!m.isCached(0)) {
                Log.write("module was not cached. caching.");
                if (!m.hasDocument()) {
                    // Example: a baseUrl of "B/" and module id 4 give "B/module_4/4.data".
                    final String fileName = midlet.baseUrl + "module_" + m.getId() + "/" + m.getId() + ".data";
                    byte[] data = null;
                    try {
                        data = Downloader.getInstance().readFile(fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A read error prints a stack trace and a decoding error is dropped silently.
                    // Either way the module keeps no document, yet it still gets its base URL and
                    // cache level.
                    if (data != null) {
                        try {
                            m.setDocument(new String(data, "UTF-8"));
                        } catch (Exception e) { }
                    }
                }
                m.setBaseUrl(this.baseUrl);
                m.setCacheLevel(0);
            }
            Downloader.downloadAt(selectedModule);
            // Rewraps the viewer title in the same width and font that setSection uses, so the
            // Layout row matches the new text.
            clipPlayer.lines = TextUtil.wrap(m.getName(midlet.title), width - 10, Fonts.label);
        }
        if (mode == -1) {
            goBack();
        } else {
            showMenu(mode, false);
        }
        updateScrollState(true);
    }

    /**
     * Call this after showProgressScreen, which resets progressDone but not the total. A mode of 1
     * or 2 picks the counter format in drawProgress.
     */
    public final void setProgress(final int total, final int mode) {
        progressTotal = total;
        progressMode = mode;
    }

    public final void setProgressDone(final int done) {
        progressDone = done;
    }

    /**
     * Of the progress setters, only this one repaints; setProgressDone waits for the next paint.
     */
    public final void addProgress(final int someOfProgress) {
        progressDone += someOfProgress;
        repaint();
    }

    /**
     * -1 clears the status line. Any other index shows that module's title under the progress
     * text.
     */
    public final void setStatusByIndex(final int i) {
        statusText = (i != -1 ? modules.getTitle(i) : null);
    }

    public final void setStatusText(final String status) {
        statusText = status;
    }

    /**
     * Clears the screen and draws the background, then the screen for state, with mode choosing
     * what sits underneath menus and overlays, and finally the softkeys.
     */
    public final void paint(final Graphics g) {
        // Nothing at all is painted while a clip is playing.
        if (clipPlayer != null && clipPlayer.playing) {
            return;
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setClip(0, 0, width, height);
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        switch (state) {
            case SPLASH_SCREEN:
                drawModuleList(g);
                stopAnimation();
                break;
            case MODULE_LIST:
                drawPreview(g);
                break;
            case MENU:
                // mode picks both the menu vector and the screen behind it. menuIndex is shared by
                // all three menus.
                if (mode == SPLASH_SCREEN) {
                    drawModuleList(g);
                    drawMenu(g, mainMenu, menuIndex);
                } else if (mode == MODULE_LIST) {
                    drawPreview(g);
                    drawMenu(g, moduleMenu, menuIndex);
                } else if (mode == MODULE_LIST_WITH_STATUS) {
                    drawModuleListWithStatus(g);
                    drawMenu(g, helpMenu, menuIndex);
                }
                break;
            case INFO_TEXT:
                drawModuleList(g);
                drawIntro(g);
                break;
            case ABOUT_TEXT:
                drawModuleList(g);
                drawIntro(g);
                break;
            case HELP_TEXT:
                drawModuleList(g);
                drawHelp(g);
                break;
            // Progress opened from the viewer menu (mode 1) is drawn over the grid, not over the
            // viewer.
            case PROGRESS_BAR:
                if (mode == SPLASH_SCREEN) {
                    drawModuleList(g);
                } else if (mode == MODULE_LIST) {
                    drawModuleList(g);
                } else if (mode == MODULE_LIST_WITH_STATUS) {
                    drawModuleListWithStatus(g);
                }
                drawProgress(g);
                break;
            case SCROLLABLE_LIST:
                if (mode == SPLASH_SCREEN) {
                    drawModuleList(g);
                } else if (mode == MODULE_LIST) {
                    drawPreview(g);
                } else if (mode == MODULE_LIST_WITH_STATUS) {
                    drawModuleListWithStatus(g);
                }
                drawScrollList(g);
                break;
            case OPTIONS:
                if (mode == SPLASH_SCREEN) {
                    drawModuleList(g);
                } else if (mode == MODULE_LIST) {
                    drawPreview(g);
                } else if (mode == MODULE_LIST_WITH_STATUS) {
                    drawModuleListWithStatus(g);
                }
                drawPanel(g);
                break;
            case MESSAGE:
                drawModuleList(g);
                drawInfo(g);
                break;
            case MODULE_LIST_WITH_STATUS:
                drawModuleListWithStatus(g);
                break;
            case DL_MENU:
                if (mode == SPLASH_SCREEN) {
                    drawModuleList(g);
                    drawMenu(g, mainMenu, menuIndex);
                } else if (mode == MODULE_LIST) {
                    drawPreview(g);
                    drawMenu(g, moduleMenu, menuIndex);
                } else if (mode == MODULE_LIST_WITH_STATUS) {
                    drawModuleListWithStatus(g);
                    drawMenu(g, helpMenu, menuIndex);
                }
                // Relies on highlightY and highlightWidth, which drawMenu has just stored.
                drawHighlight(g, previewMenu, highlightY, highlightWidth);
                break;
            case PLAY_MENU:
                if (mode == SPLASH_SCREEN) {
                    drawModuleList(g);
                    drawMenu(g, mainMenu, menuIndex);
                } else if (mode == MODULE_LIST) {
                    drawPreview(g);
                    drawMenu(g, moduleMenu, menuIndex);
                } else if (mode == MODULE_LIST_WITH_STATUS) {
                    drawModuleListWithStatus(g);
                    drawMenu(g, helpMenu, menuIndex);
                }
                drawHighlight(g, previewMenu, highlightY, highlightWidth);
                break;
            case DELETE_MENU:
                if (mode == SPLASH_SCREEN) {
                    drawModuleList(g);
                    drawMenu(g, mainMenu, menuIndex);
                }
                // When mode is not SPLASH_SCREEN no menu is drawn first, so the submenu uses the
                // position stored by an earlier paint.
                drawHighlight(g, infoMenu, highlightY, highlightWidth);
                break;
            // The frame-info screen draws the viewer with the strings.get(40) panel on top.
            case PLAYER_UI_MENU:
                drawPreview(g);
                drawError(g);
                break;
        }

        // Resets whatever clip the screen drawing left behind before the softkeys are drawn.
        g.setClip(0, 0, width, height);

        // A clip queued by setSection or interact gets its softkey label in this same frame.
        if (clipPlayer != null && clipPlayer.pendingPlay) {
            setSoftkeys(16, 2);
        }

        drawSoftkeys(g);
        // Playback starts only after this last frame is drawn. From then on paint returns at once
        // until playing is cleared, and the marker animation is stopped so its timer stops
        // requesting repaints.
        if (clipPlayer != null && clipPlayer.pendingPlay) {
            clipPlayer.pendingPlay = false;
            clipPlayer.playing = true;
            clipPlayer.activeVideo.startPlayback();
            stopAnimation();
        }
    }

    /**
     * Falls back to Fonts.body when either label is wider than half the screen, for example a
     * 100-pixel label on a 176-pixel screen.
     */
    private void drawSoftkeys(final Graphics g) {
        g.drawImage(softkeys[0], 0, height, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(softkeys[1], width, height, Graphics.RIGHT | Graphics.BOTTOM);
        final String left = (String) softkeyLabels.elementAt(softkeyLeft);
        final String right = (String) softkeyLabels.elementAt(softkeyRight);
        if (Fonts.plain.stringWidth(left) > width / 2
            || Fonts.plain.stringWidth(right) > width / 2) {
            g.setFont(Fonts.body);
        } else {
            g.setFont(Fonts.plain);
        }

        g.setColor(0x000000);
        g.drawString(left, 2, height, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(right, width - 2, height, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Delegates to ClipPlayer, so createClipPlayer must have run before the viewer is shown.
     */
    private void drawPreview(final Graphics g) {
        clipPlayer.paint(g, modules.get(selectedModule));
    }

    /**
     * Lays modules out three per row, 56 px apart from x 32 and 60 px apart from y 65; index 4,
     * for example, is column 2 of row 2 at (88, 125). Only the selected module shows its title
     * centred on y 23, its info icon and its description centred on y 177. The other modules show
     * their plain label icon.
     */
    private void drawModuleList(final Graphics g) {
        g.setClip(0, 0, width, height);
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

        // Icon 39 marks modules for which isMarked() is true, drawn 27 px up and left of the icon
        // centre.
        final Image checkMark = Icons.getIcon(39);

        final int titleX = this.width / 2;
        int titleY = 23;
        final int txtBoxX = this.width / 2;
        int txtBoxY = 177;

        int column = 0;
        int row = 1;

        final String title = midlet.title;

        for (int ii = 0; ii < modules.size(); ii++) {
            final Module module = modules.get(ii);

            Image module_label;
            int labelBase;
            // Available and unavailable modules take icons from separate ranges, each offset by
            // the module index.
            if (module.isAvailable()) {
                module_label = Icons.getIcon(3 + ii);
                labelBase = 12;
            } else {
                module_label = Icons.getIcon(21 + ii);
                labelBase = 30;
            }

            final Image label_info = Icons.getIcon(labelBase + ii);

            String mTitle = module.getName(title);

            if (module.isMarked()) {
                mTitle += " *";
            }

            Font title_line = Fonts.small;
            final int width_module = width - 10;

            final String[] lines = module.wrapName(title, Fonts.body, width_module);
            String[] lines2 = module.wrapTitle(title, title_line, width_module);

            // A title that needs more than two lines in Fonts.small is rewrapped in
            // Fonts.smallBold and drawn with however many lines that gives.
            if (lines2.length > 2) {
                title_line = Fonts.smallBold;
                lines2 = module.wrapTitle(title, title_line, width_module);
            }

            // column runs from 1 to 3; the fourth module of a row wraps into the next row.
            column++;
            if (column > 3) {
                row++;
                column = 1;
            }

            final int x = 32 + ((column - 1) * 56);
            final int y = 65 + ((row - 1) * 60);

            if (ii == selectedModule) {
                g.setColor(module.isAvailable() ? 0xffffff : 0x111111);
                g.setFont(title_line);
                final int labelHeight = title_line.getHeight();
                // Centres the title block on y 23; for example, two 12 px lines start at 23 - 12 =
                // 11.
                titleY -= lines2.length * labelHeight / 2;
                for (int i = 0; i < lines2.length; i++) {
                    g.drawString(lines2[i], titleX, titleY + labelHeight * i, Graphics.HCENTER | Graphics.TOP);
                }

                g.setFont(Fonts.body);

                if (module.isAvailable()) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0x555555);
                }
                g.drawImage(label_info, x, y, Graphics.HCENTER | Graphics.VCENTER);

                final int bodyHeight = Fonts.body.getHeight();
                // Centres at most three lines on y 177; for example, three 14 px lines start at
                // 177 - 21 = 156.
                txtBoxY -= (lines.length <= 3 ? lines.length : 3) * bodyHeight / 2;

                if (lines.length <= 3) {
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], txtBoxX, -scrollY + txtBoxY + bodyHeight * i, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // long descriptions scroll inside the text box
                    g.setClip(0, 157, width, 47);
                    // The 47 px window starting at y 157 shows about three lines, and run moves
                    // scrollY so the remaining lines pass through it.
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], txtBoxX, -scrollY + txtBoxY + bodyHeight * i, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.setClip(0, 0, width, height);
                }

            } else {
                g.drawImage(module_label, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (module.isMarked()) {
                g.drawImage(checkMark, x - 27, y - 27, 20);
            }
        }
    }

    /**
     * Uses the same grid as drawModuleList, for the batch-selection screen. Each icon also gets a
     * dimmed arrow at its lower-right corner, drawn bright when isPlayable() is true. The check
     * mark sits at the icon's top-left corner, computed from the icon's size instead of a fixed
     * offset.
     */
    private void drawModuleListWithStatus(final Graphics g) {
        g.setClip(0, 0, width, height);
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

        final Image checkMark = Icons.getIcon(39);
        final Image dimmed_arrow_down = Icons.getIcon(1);
        final Image arrow_down = Icons.getIcon(2);

        final int titleX = this.width / 2;
        int titleY = 23;
        final int txtBoxX = this.width / 2;
        int txtBoxY = 177;

        int column = 0;
        int row = 1;

        final String title = midlet.title;

        for (int ii = 0; ii < modules.size(); ii++) {
            final Module module = modules.get(ii);

            Image module_label;
            int labelBase;
            if (module.isAvailable()) {
                module_label = Icons.getIcon(3 + ii);
                labelBase = 12;
            } else {
                module_label = Icons.getIcon(21 + ii);
                labelBase = 30;
            }

            final Image label_info = Icons.getIcon(labelBase + ii);

            String mTitle = module.getName(title);

            if (module.isMarked()) {
                mTitle += " *";
            }

            Font title_line = Fonts.small;
            final int width_module = width - 10;

            final String[] lines = module.wrapName(title, Fonts.body, width_module);
            String[] lines2 = module.wrapTitle(title, title_line, width_module);

            if (lines2.length > 2) {
                title_line = Fonts.smallBold;
                lines2 = module.wrapTitle(title, title_line, width_module);
            }

            column++;
            if (column > 3) {
                row++;
                column = 1;
            }

            final int x = 32 + ((column - 1) * 56);
            final int y = 65 + ((row - 1) * 60);

            if (ii == selectedModule) {
                g.setColor(module.isAvailable() ? 0xffffff : 0x111111);
                g.setFont(title_line);
                final int labelHeight = title_line.getHeight();
                titleY -= lines2.length * labelHeight / 2;
                for (int i = 0; i < lines2.length; i++) {
                    g.drawString(lines2[i], titleX, titleY + labelHeight * i, Graphics.HCENTER | Graphics.TOP);
                }

                g.setFont(Fonts.body);

                if (module.isAvailable()) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0x555555);
                }
                g.drawImage(label_info, x, y, Graphics.HCENTER | Graphics.VCENTER);

                final int bodyHeight = Fonts.body.getHeight();
                txtBoxY -= (lines.length <= 3 ? lines.length : 3) * bodyHeight / 2;

                if (lines.length <= 3) {
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], txtBoxX,
                                -scrollY + txtBoxY + bodyHeight * i, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // long descriptions scroll inside the text box
                    g.setClip(0, 157, width, 47);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], txtBoxX,
                                -scrollY + txtBoxY + bodyHeight * i, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.setClip(0, 0, width, height);
                }

            } else {
                g.drawImage(module_label, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }

            g.drawImage(dimmed_arrow_down, x + (module_label.getWidth() / 2) -
                    dimmed_arrow_down.getWidth(), y + (module_label.getHeight() / 2) -
                    dimmed_arrow_down.getHeight(), Graphics.TOP | Graphics.LEFT);

            if (module.isPlayable()) {
                g.drawImage(arrow_down, x + (module_label.getWidth() / 2) -
                        dimmed_arrow_down.getWidth(), y + (module_label.getHeight() / 2) -
                        dimmed_arrow_down.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            if (module.isMarked()) {
                g.drawImage(checkMark, x - (module_label.getWidth() / 2),
                        y - (module_label.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Draws lines of text centered in a shaded box
    private void drawTextLines(final Graphics g, final String[] lines) {
        // The panel is 60 px narrower than the screen, so on a 176 px screen the lines are centred
        // in a 114 px box. The lines are not rewrapped here.
        final int width_intro = width - 60;

        g.setColor(255, 255, 255);
        g.setFont(Fonts.body);
        Font f = g.getFont();

        int lineHeight = f.getHeight();
        int introHeight = lines.length * lineHeight;
        // The block of lines is centred on the screen's vertical midline.
        int y = (height / 2) - (introHeight / 2);

        // The panel is never shorter than 100 px; taller text gets a 10 px margin.
        if (introHeight < 100) {
            drawBox(g, width_intro - 2, 100);
        } else {
            drawBox(g, width_intro - 2, introHeight + 10);
        }

        int lineLinHeight = 0;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], this.width / 2, y + lineLinHeight, Graphics.HCENTER | Graphics.TOP);
            lineLinHeight += lineHeight;
        }
    }

    /**
     * Wraps the text 10 px inside the panel width, then draws it as centred lines.
     */
    private void drawTextBlock(final Graphics g, final String text) {
        final int width_intro = width - 60;
        g.setColor(255, 255, 255);
        g.setFont(Fonts.body);
        Font f = g.getFont();

        final String[] lines2 = TextUtil.wrap(text, width_intro - 10, f);
        drawTextLines(g, lines2);
    }

    private void drawHelp(final Graphics g) {
        drawTextLines(g, helpLines);
    }

    private void drawIntro(final Graphics g) {
        drawTextLines(g, textLines);
    }

    /**
     * Uses a fixed vertical layout: the wrapped progressText from y 55, the status lines under it,
     * a counter at y 134 and a 100 px bar from y 154 to 163, all centred horizontally.
     */
    private void drawProgress(final Graphics g) {
        // draw a box, and in it a progress indicator
        final int width_progress = width - 60;
        final int boxY = height / 2 - 62;

        // Double division means a zero total cannot throw. 0/0 gives NaN, which passes both clamps
        // and casts to 0, while n/0 gives infinity and is clamped to 1. With 37 of 100 done the
        // fill is 37 px wide.
        double portion = (double) progressDone / (double) progressTotal;
        if (portion > 1) {
            portion = 1;
        }
        if (portion < 0) {
            portion = 0;
        }
        final int portionAsWidth = (int) (100.0 * portion);
        final int progressX = width / 2 - 50;

        g.setClip(0, 0, width, height);
        g.drawImage(shaders[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(30, boxY, width_progress, 125);
        g.drawImage(shaders[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);

        g.setColor(0xffffff);
        g.setFont(Fonts.body);

        int ty = 55;

        final String[] lines = TextUtil.wrap(progressText, width_progress - 6, Fonts.body);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], this.width / 2, ty, Graphics.HCENTER | Graphics.TOP);
            ty += Fonts.body.getHeight();
        }
        ty += 3;

        if (statusText != null) {
            final String[] lines2 = TextUtil.wrap(statusText, width_progress - 6, Fonts.body);
            for (int i = 0; i < lines2.length; i++) {
                g.drawString(lines2[i], this.width / 2, ty, Graphics.HCENTER | Graphics.TOP);
                ty += Fonts.body.getHeight();
            }
        }

        // No counter is shown until something is done. progressMode chooses between formatted and
        // raw counts.
        if (progressDone > 0) {
            String progress = "";
            if (progressMode == 1) {
                progress = TextUtil.format(progressDone) + " / " + TextUtil.format(progressTotal);
            } else if (progressMode == 2) {
                progress = progressDone + " / " + progressTotal;
            }

            g.drawString(progress, this.width / 2, 134, Graphics.HCENTER | Graphics.TOP);
        }

        g.setColor(0xffffff);
        // The bar is three rectangles: a 104 by 9 white frame, a 102 by 7 black inside and the
        // white fill of up to 100 by 5.
        g.fillRect(progressX - 2, 154, 104, 9);
        g.setColor(0x000000);
        g.fillRect(progressX - 1, 155, 102, 7);
        g.setColor(0xffffff);
        g.fillRect(progressX, 156, portionAsWidth, 5);
    }

    /**
     * Returns to the module grid unless a download is running, in which case the progress screen
     * is shown again instead. Softkey 1 or 3 follows the selected module's availability. The
     * description scroll restarts from the top only when coming from the viewer or the batch
     * screen.
     */
    public final void goBack() {
        if (!Downloader.busy) {
            state = SPLASH_SCREEN;
            final Module module = modules.get(selectedModule);
            if (module != null) {
                setSoftkeys(module.isAvailable() ? 1 : 3, 2);
            }
            stopAnimation();
            if (mode == MODULE_LIST || mode == MODULE_LIST_WITH_STATUS) {
                updateScrollState(true);
            } else {
                updateScrollState(false);
            }
        } else {
            showPendingProgress();
        }
        repaint();
    }

    /**
     * Switches to the section viewer without changing its section. clipPlayer must already exist.
     */
    private void showMain() {
        state = MODULE_LIST;
        mode = SPLASH_SCREEN;
        clipPlayer.updateSoftkeys();
    }

    /**
     * Opens a menu with the selection reset to the first row.
     */
    private void enterMenu(final int mode) {
        showMenu(mode, true);
    }

    /**
     * Opens the menu for mode and recomputes which rows are disabled from the module flags. With
     * enterSelection false, menuIndex is kept, as when returning from a submenu, list or option
     * screen.
     */
    private void showMenu(final int mode, final boolean enterSelection) {
        state = MENU;
        this.mode = mode;

        if (enterSelection) {
            menuIndex = 0;
        }

        setSoftkeys(6, 12);

        for (int i = 0; i < disabledItems.length; i++) {
            disabledItems[i] = false;
        }
        for (int i = 0; i < disabledOptions.length; i++) {
            disabledOptions[i] = false;
        }

        // One pass gathers five flags. othermodulesAvailable means some module is unavailable or
        // marked. nextAvailableModule means an available module exists after index 0.
        // firstDownloadable means a playable module is unavailable or marked. restPlayable means a
        // playable, available module exists after index 0.
        boolean othermodulesAvailable = false;
        boolean nextAvailableModule = false;
        boolean anyPlayable = false;
        boolean firstDownloadable = false;
        boolean restPlayable = false;

        for (int ii = 0; ii < modules.size(); ii++) {
            final Module module = modules.get(ii);
            if (!module.isAvailable()) {
                othermodulesAvailable = true;
            } else {
                if (ii != 0) {
                    nextAvailableModule = true;
                }
            }
            if (module.isMarked()) {
                othermodulesAvailable = true;
            }
            if (module.isPlayable()) {
                anyPlayable = true;
                if (firstDownloadable == false) {
                    firstDownloadable = (module.isAvailable() && !module.isMarked()) ? false : true;
                }
                if (!restPlayable) {
                    restPlayable = module.isAvailable() && ii != 0;
                }
            }
        }

        // Main-menu example: if every module is available and unmarked, row 1 is disabled. If only
        // module 0 is available, row 2 is disabled instead.
        switch (mode) {
            case SPLASH_SCREEN:
                if (!othermodulesAvailable) {
                    disabledItems[1] = true;
                }
                if (!nextAvailableModule) {
                    disabledItems[2] = true;
                }
                // Rows 1 to 3 get the submenu arrow.
                disabledOptions[1] = true;
                disabledOptions[2] = true;
                disabledOptions[3] = true;
                break;
            // The viewer menu keeps every row enabled, since the flags were cleared above.
            case MODULE_LIST:
                return;
            case MODULE_LIST_WITH_STATUS:
                if (!anyPlayable) {
                    disabledItems[0] = true;
                    disabledItems[1] = true;
                    disabledItems[3] = true;
                }
                if (!othermodulesAvailable || !firstDownloadable) {
                    disabledItems[0] = true;
                }
                if (!nextAvailableModule || !restPlayable) {
                    disabledItems[1] = true;
                }
                break;
            default:
                return;
        }
    }

    private void showSettings() {
        state = SCROLLABLE_LIST;
        setSoftkeys(0, 7);
    }

    /**
     * Shows optionMenu over the screen for mode and preselects the entry equal to the current
     * title. If no entry matches, optionIndex keeps its last value. mode -1 gets a different right
     * softkey.
     */
    private void showOptions(final int mode) {
        state = OPTIONS;
        this.mode = mode;

        final String[] names = NameTable.names[0];
        for (int i = 0; i < names.length; i++) {
            if (midlet.title.equals(names[i])) {
                optionIndex = i;
                break;
            }
        }

        if (mode == -1) {
            setSoftkeys(6, 12);
        } else {
            setSoftkeys(6, 7);
        }

        for (int i = 0; i < disabledItems.length; i++) {
            disabledItems[i] = false;
        }

        for (int i = 0; i < disabledOptions.length; i++) {
            disabledOptions[i] = false;
        }
    }

    /**
     * Wraps at a fixed 110 px regardless of screen width, and drawTextLines centres the result
     * without rewrapping.
     */
    private void showInfo(final String text) {
        state = INFO_TEXT;
        textLines = null;

        textLines = TextUtil.wrap(text, 110, Fonts.body);
        setSoftkeys(8, 9);
    }

    private void showAbout(final String text) {
        state = ABOUT_TEXT;
        textLines = null;
        textLines = TextUtil.wrap(text, 110, Fonts.body);
        setSoftkeys(8, 9);
    }

    private void showHelp(final String text) {
        state = HELP_TEXT;
        helpLines = null;
        helpLines = TextUtil.wrap(text, 110, Fonts.body);
        setSoftkeys(10, 0);
    }

    /**
     * Re-enters the progress screen with the text and count it last had. goBack and showSubMenu
     * use it when a download is still running.
     */
    private void showPendingProgress() {
        showProgressScreen(progressText, progressDone);
    }

    /**
     * The second argument is stored as progressDone. For the text strings.get(20), the status line
     * shows the selected module's title, except that while Downloader is busy it is left
     * unchanged. Any other text clears the status line.
     */
    private void showProgressScreen(final String text, final int mode) {
        Log.write("GUI.displayProgressScreen() " + text);
        Log.write("GUI.displayProgressScreen() " + mode);
        progressText = text;
        progressDone = mode;
        state = PROGRESS_BAR;
        setSoftkeys(0, 12);
        if (text.equals(strings.get(20))) {
            if (Downloader.busy) {
                return;
            }
            setStatusByIndex(selectedModule);
        } else {
            setStatusByIndex(-1);
        }
    }

    /**
     * drawInfo chooses the message shown from errorCode.
     */
    private void showError() {
        System.err.println("Errorscreen showing error = " + errorCode);
        state = MESSAGE;
        setSoftkeys(10, 0);
    }

    /**
     * ClipPlayer's paint calls this the first time a frame item becomes highlighted.
     */
    private void showImageInfo() {
        System.err.println("displayImageBAInfoScreen");
        state = PLAYER_UI_MENU;
        setSoftkeys(10, 0);
    }

    /**
     * Enters the batch-selection grid with softkey 14 or 13, depending on isPlayable(). If a
     * download is running, it shows progress instead and sets mode to SPLASH_SCREEN.
     */
    private void showSubMenu() {
        if (!Downloader.busy) {
            state = MODULE_LIST_WITH_STATUS;
            final Module module = modules.get(selectedModule);
            setSoftkeys(module.isPlayable() ? 14 : 13, 2);
            stopAnimation();
            if (mode == MODULE_LIST || mode == SPLASH_SCREEN) {
                updateScrollState(true);
            } else {
                updateScrollState(false);
            }
        } else {
            mode = SPLASH_SCREEN;
            showPendingProgress();
        }
        repaint();
    }

    /**
     * Row 0 is disabled when the selected module is not visible.
     */
    private void showDownloadMenu() {
        subIndex = 0;
        state = DL_MENU;
        setSoftkeys(6, 7);
        for (int i = 0; i < disabledSubItems.length; i++) {
            disabledSubItems[i] = false;
        }

        final Module module = modules.get(selectedModule);
        if (!module.isVisible()) {
            disabledSubItems[0] = true;
        }
    }

    /**
     * Row 0 ends up disabled only for a module that is available and not marked. For an available,
     * marked module the flag is set and then cleared again; for an unavailable module it stays
     * clear.
     */
    private void showPlayMenu() {
        subIndex = 0;
        state = PLAY_MENU;
        setSoftkeys(6, 7);
        for (int i = 0; i < disabledSubItems.length; i++) {
            disabledSubItems[i] = false;
        }

        final Module module = modules.get(selectedModule);
        if (module.isAvailable()) {
            disabledSubItems[0] = true;
            if (!module.isMarked()) {
                return;
            }
        }
        disabledSubItems[0] = false;
    }

    /**
     * Every row of this submenu stays enabled.
     */
    private void showDeleteMenu() {
        subIndex = 0;
        state = DELETE_MENU;
        setSoftkeys(6, 7);
        for (int i = 0; i < disabledSubItems.length; i++) {
            disabledSubItems[i] = false;
        }
    }

    // Draws the selection bar behind the selected menu item
    private void drawSubMenu(final Graphics g, final Vector vector, final int w, final int index) {
        // Example: seven rows on a 220 px screen put row 0's 18 px bar at y 110 - 70 = 40, two
        // pixels above the text drawMenu places at 42.
        final int x = width / 2 - w / 2;
        final int h = -(vector.size() * 20 / 2);
        final int y2 = (height >> 1) + h + (20 * index);
        g.setColor(0xf8ac18);
        g.fillRect(x, y2, w, 18);

        g.setClip(0, 0, width, height);
    }

    /**
     * Darkens the whole screen with shaders[0], then draws shaders[1] only inside a centred w by h
     * rectangle to form the panel. The clip is reset afterwards.
     */
    private void drawBox(final Graphics g, final int w, final int h) {
        g.setClip(0, 0, width, height);
        g.drawImage(shaders[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(width / 2 - w / 2, height / 2 - h / 2, w, h);
        g.drawImage(shaders[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
    }

    /**
     * Works like drawBox, but the lighter area extends 5 px further above and below.
     */
    private void drawBoxWide(final Graphics g, final int w, final int h) {
        g.setClip(0, 0, width, height);
        g.drawImage(shaders[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(width / 2 - w / 2, height / 2 - h / 2 - 5, w, h + 10);
        g.drawImage(shaders[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
    }

    /**
     * Sizes the panel from the widest label in Fonts.selected plus 15 px, capped at the screen
     * width, plus another 10. Rows are stacked 20 px apart, centred on the screen, and coloured as
     * selected, disabled or normal. Rows must not outnumber the ten flags in disabledItems and
     * disabledOptions.
     */
    private void drawMenu(final Graphics g, final Vector items, final int index) {
        final Font f = Fonts.selected;

        final String longest = (String) items.elementAt(TextUtil.widestIndex(f, items));

        int w = f.stringWidth(longest);
        w += 15;
        if (w > width) {
            w = width;
        }
        final int h = 20;
        final int boxWidth = w + 10;
        drawBoxWide(g, boxWidth, items.size() * h);
        drawSubMenu(g, items, boxWidth, index);

        final Font normal = Fonts.normal;
        final int h2 = -(items.size() * h / 2);
        final int x = (width / 2) - w / 2 + 3;

        for (int i = 0; i < items.size(); i++) {
            final int y = (height >> 1) + h2 + h * i + 2;
            if (i == index) {
                if (disabledItems[i]) {
                    g.setFont(Fonts.selected);
                    g.setColor(0x666666);
                } else {
                    g.setFont(Fonts.selected);
                    g.setColor(0x000000);
                }
                // Remembered for drawHighlight, which paints a submenu next to this row.
                highlightY = y;
                highlightWidth = w;
            } else {
                if (disabledItems[i]) {
                    g.setFont(normal);
                    g.setColor(0x999999);
                } else {
                    g.setFont(normal);
                    g.setColor(0xffffff);
                }
            }

            // items with a submenu get an arrow
            if (disabledOptions[i]) {
                // The arrow uses frame 2 for a disabled row, 0 for the selected row and 1
                // otherwise.
                drawArrowRight(g, width / 2 + w / 2, y + 2, false, disabledItems[i] ? 2 : index == i ? 0 : 1);
            }
            g.drawString((String) items.elementAt(i), x, y, 20);
        }
    }

    /**
     * Draws the arrow frame rotated 270 degrees when over is true and 90 degrees otherwise,
     * centred horizontally on x. drawScrollList uses it for its more-above and more-below marks.
     */
    private void drawArrowLeft(final Graphics g, final int x, final int y, final boolean over, final int onState) {
        if (over) {
            arrowSprite.setFrame(onState);
            arrowSprite.setTransform(Sprite.TRANS_ROT270);
        } else {
            arrowSprite.setFrame(onState);
            arrowSprite.setTransform(Sprite.TRANS_ROT90);
        }
        final int xpos = x - arrowSprite.getWidth() / 2;
        arrowSprite.setPosition(xpos, y);
        arrowSprite.paint(g);
    }

    /**
     * Draws the frame unrotated, or turned 180 degrees when over is true, with its right edge one
     * pixel left of x.
     */
    private void drawArrowRight(final Graphics g, final int x, final int y, final boolean over, final int onState) {
        if (over) {
            arrowSprite.setFrame(onState);
            arrowSprite.setTransform(Sprite.TRANS_ROT180);
        } else {
            arrowSprite.setFrame(onState);
            arrowSprite.setTransform(Sprite.TRANS_NONE);
        }
        final int xpos = x - arrowSprite.getWidth() - 1;
        arrowSprite.setPosition(xpos, y);
        arrowSprite.paint(g);
    }

    /**
     * Draws a shaded panel with a 3 px margin around the given rectangle.
     */
    private void drawFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setClip(0, 0, width, height);

        g.setClip(0, 0, width, height);
        g.drawImage(shaders[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 3, y - 3, w + 6, h + 6);
        g.drawImage(shaders[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
    }

    /**
     * Draws the selection bar for a submenu row: one Fonts.selected line plus 2 px tall, and 3 px
     * wider on each side.
     */
    private void drawBar(final Graphics g, final int y, final int w, final int x) {
        final Font f = Fonts.selected;
        g.setColor(0xf8ac18);
        g.fillRect(x - 3, y, w + 6, f.getHeight() + 2);
        g.setClip(0, 0, width, height);
    }

    // Draws a submenu next to the highlighted menu item
    private void drawHighlight(final Graphics g, final Vector vector, final int y, final int w) {
        // The submenu is centred on the right edge of the menu box (width/2 + w/2) and pushed left
        // if it would pass the screen edge. Its rows start at the highlighted menu row's y and are
        // 20 px apart.
        final Font f = Fonts.selected;
        final int longest = TextUtil.widestIndex(f, vector);
        final int widestWidth = f.stringWidth((String) vector.elementAt(longest));

        int xn = (width / 2 + w / 2) - widestWidth / 2 + 3;
        if (xn + widestWidth + 6 > width) {
            xn = width - (widestWidth + 6);
        }

        final int x = xn - 3;
        final int y2 = y + f.getHeight() / 2;
        final int w2 = widestWidth + 6;
        drawFrame(g, x, y2, w2, vector.size() * 20);
        for (int i = 0; i < vector.size(); i++) {
            final int yn = y + 5 + f.getHeight() / 2 + 20 * i;
            if (i == subIndex) {
                drawBar(g, yn - 2, w2, x);
                g.setFont(Fonts.selected);
                g.setColor(0x000000);
            } else {
                g.setFont(Fonts.normal);
                g.setColor(0xffffff);
            }
            // Disabled colouring overrides the selected colouring, although the selection bar is
            // still drawn.
            if (disabledSubItems[i]) {
                g.setFont(Fonts.normal);
                g.setColor(0x999999);
            }
            g.drawString((String) vector.elementAt(i), xn, yn, 20);
        }
    }

    /**
     * Fills wrappedLines for the text list that belongs to mode: introText, aboutText or
     * errorText; any other mode wraps an empty string. The list starts again at its top line.
     */
    private void wrapText(final int mode) {
        lineScroll = 0;
        wrappedLines = new Vector();
        String text = "";
        if (mode == SPLASH_SCREEN) {
            text = introText;
        } else if (mode == MODULE_LIST) {
            text = aboutText;
        } else if (mode == MODULE_LIST_WITH_STATUS) {
            text = errorText;
        }
        final String[] copy = TextUtil.wrap(text, 120, Fonts.list);
        for (int i = 0; i < copy.length; i++) {
            wrappedLines.addElement(copy[i]);
        }
        lineCount = wrappedLines.size();
    }

    /**
     * With mode -1 there is no screen behind the option list, so the screen is blacked out first.
     */
    private void drawPanel(final Graphics g) {
        if (mode == -1) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        }

        drawMenu(g, optionMenu, optionIndex);
    }

    /**
     * Draws the heading strings.get(21) above the message for errorCode; codes other than 2, 3 and
     * 6 show the heading alone. The block height counts two heading lines plus the message lines
     * and is centred vertically.
     */
    private void drawInfo(final Graphics g) {
        final int width_info = width - 60;

        String messageText = "";
        switch (errorCode) {
            case 2:
                messageText = strings.get(22);
                break;
            case 3:
                messageText = strings.get(23);
                break;
            case 6:
                messageText = strings.get(24);
                break;
        }
        final Font f = Fonts.body;
        g.setFont(f);
        final String[] lines2 = TextUtil.wrap(messageText, width_info - 10, f);
        final int blockHeight = (2 + lines2.length) * f.getHeight();
        drawBox(g, width_info - 2, blockHeight + (f.getHeight() * 2));
        g.setColor(0xffffff);
        g.drawString(strings.get(21), this.width / 2, height / 2 - blockHeight / 2, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < lines2.length; i++) {
            g.drawString(lines2[i], this.width / 2 + 2, height / 2 - blockHeight / 2 + (i + 2) * g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawError(final Graphics g) {
        drawTextBlock(g, strings.get(40));
    }

    /**
     * Shows at most eight lines of wrappedLines from lineScroll onward, left-aligned in a panel
     * sized to the widest line. With 11 lines, lineScroll runs from 0 to 3. The upper arrow at y
     * 40 appears while lineScroll > 0, and the lower one at y 174 while lines remain below.
     */
    private void drawScrollList(final Graphics g) {
        final Font f = Fonts.list;
        g.setFont(f);
        final int width_info = f.stringWidth((String) wrappedLines.elementAt(TextUtil.widestIndex(f, wrappedLines)));
        drawBox(g, width_info + 20, 8 * f.getHeight() + 30);
        g.setColor(0xffffff);
        int lines2temp = 8;
        int line = 0;
        if (lineCount < lines2temp) {
            lines2temp = lineCount;
        }
        final int blockHeight = 8 * f.getHeight();
        for (int i = lineScroll; i < lines2temp + lineScroll; i++) {
            g.drawString((String) wrappedLines.elementAt(i),
                 this.width / 2 - width_info / 2,
                 height / 2 - blockHeight / 2 + f.getHeight() * line,
                 Graphics.LEFT | Graphics.TOP);
            line++;
        }

        if (lineScroll > 0) {
            drawArrowLeft(g, width / 2, 40, true, 1);
        }

        if (lineScroll + lines2temp < lineCount) {
            drawArrowLeft(g, width / 2, 174, false, 1);
        }
    }

    //****************************************************** Keyboard functions

    protected final void keyRepeated(final int i) {
        final int action = KeyMapper.map(i);
        // only the direction keys repeat
        if (action == 10 || action == 11 || action == 13 || action == 12) {
            keyPressed(i);
        }
    }

    /**
     * Action 2 works as a back key on release rather than on press, and each state returns to the
     * screen it was opened from. No other action is handled here, and only some branches repaint.
     */
    protected final void keyReleased(final int i) {
        if (KeyMapper.map(i) == 2) {
            switch (state) {
                case SPLASH_SCREEN:
                    midlet.logMemory();
                    break;
                // Leaving the viewer stops any clip and returns to the grid through startPlayer.
                case MODULE_LIST:
                    clipPlayer.stopPlayback();
                    startPlayer();
                    break;
                case MENU:
                    if (mode == SPLASH_SCREEN) {
                        goBack();
                    } else if (mode == MODULE_LIST) {
                        showMain();
                    } else if (mode == MODULE_LIST_WITH_STATUS) {
                        showSubMenu();
                    }
                    break;
                case INFO_TEXT:
                case ABOUT_TEXT:
                case HELP_TEXT:
                case MESSAGE:
                    goBack();
                    break;
                // Leaving the progress screen cancels the running download first.
                case PROGRESS_BAR:
                    Downloader.cancel();
                    goBack();
                    break;
                case SCROLLABLE_LIST:
                    showMenu(mode, false);
                    repaint();
                    break;
                case OPTIONS:
                    if (mode == -1) {
                        midlet.logMemory();
                    } else {
                        showMenu(mode, false);
                        repaint();
                    }
                    break;
                // Leaving the batch grid clears every mark.
                case MODULE_LIST_WITH_STATUS:
                    modules.uncheckAll();
                    returnToDownloads();
                    break;
                case DL_MENU:
                    showMenu(SPLASH_SCREEN, false);
                    repaint();
                    break;
                case PLAY_MENU:
                case DELETE_MENU:
                    showMenu(mode, false);
                    repaint();
                    break;
                case PLAYER_UI_MENU:
                    showMain();
                    break;
            }
        }
    }

    /**
     * Leaves the viewer. It detaches the listeners from the current section's clips, sets mode so
     * that goBack restarts the description scroll, returns to the grid, then calls load() on the
     * selected module and asks for garbage collection.
     */
    private void startPlayer() {
        clipPlayer.removeListeners();
        mode = MODULE_LIST;
        goBack();

        final Module module = modules.get(selectedModule);

        module.load();
        System.gc();
    }

    /**
     * Clears all marks and goes back to the grid with mode set to MODULE_LIST_WITH_STATUS, so
     * goBack restarts the description scroll.
     */
    private void returnToDownloads() {
        modules.uncheckAll();
        mode = MODULE_LIST_WITH_STATUS;
        goBack();
    }

    /**
     * Maps the key to an action and dispatches on state, and on mode inside menus. Actions 10 and
     * 11 move back or forward by a row, 12 and 13 by one item, 1 selects, and 3 opens a menu or
     * goes back. Every press ends with a repaint.
     */
    protected final void keyPressed(final int i) {
        final int action = KeyMapper.map(i);
        switch (state) {
            case SPLASH_SCREEN:
                switch (action) {
                    case 1:
                        // modules.isMarked reports isAvailable(). An available module therefore
                        // opens, and any other shows the info text strings.get(47), whose confirm
                        // key starts the download.
                        if (modules.isMarked(selectedModule)) {
                            openModuleAt(selectedModule);
                        } else {
                            showInfo(strings.get(47));
                        }
                        break;
                    case 3:
                        enterMenu(SPLASH_SCREEN);
                        mode = SPLASH_SCREEN;
                        state = MENU;
                        break;
                    case 4:
                        // Module 0 gets the help text; other modules show the about text only when
                        // they are available.
                        if (selectedModule == 0) {
                            showHelp(strings.get(46));
                        } else {
                            if (modules.isMarked(selectedModule)) {
                                showAbout(strings.get(48));
                            }
                        }
                        break;
                    case 10:
                        moveSelection(-3);
                        break;
                    case 11:
                        moveSelection(3);
                        break;
                    case 12:
                        moveSelection(1);
                        break;
                    case 13:
                        moveSelection(-1);
                        break;
                }
                break;
            case MODULE_LIST:
                switch (action) {
                    case 1:
                        clipPlayer.interact();
                        break;
                    case 3:
                        clipPlayer.stopPlayback();
                        enterMenu(state);
                        break;
                    case 10:
                        clipPlayer.stopPlayback();
                        clipPlayer.scrollUp();
                        break;
                    case 11:
                        clipPlayer.stopPlayback();
                        clipPlayer.scrollDown();
                        break;
                    case 12:
                        clipPlayer.stopPlayback();
                        clipPlayer.nextSection();
                        break;
                    case 13:
                        clipPlayer.stopPlayback();
                        clipPlayer.previousSection();
                        break;
                }
                break;
            case MENU:
                if (mode == SPLASH_SCREEN) {
                    switch (action) {
                        case 1:
                            if (!disabledItems[menuIndex]) {
                                if (menuIndex == 0) {
                                    // Row 0 downloads everything, rows 1 to 3 open submenus, row 4
                                    // the option list, row 5 the text list, and row 6 only logs
                                    // memory.
                                    showProgressScreen(strings.get(45), 0);
                                    Downloader.downloadAll(false);
                                } else if (menuIndex == 1) {
                                    showPlayMenu();
                                } else if (menuIndex == 2) {
                                    showDownloadMenu();
                                } else if (menuIndex == 3) {
                                    showDeleteMenu();
                                } else if (menuIndex == 4) {
                                    showOptions(mode);
                                } else if (menuIndex == 5) {
                                    wrapText(mode);
                                    showSettings();
                                } else if (menuIndex == 6) {
                                    midlet.logMemory();
                                }
                            }
                            break;
                        case 3:
                            goBack();
                            break;
                        case 10:
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = mainMenu.size() - 1;
                            }
                            break;
                        case 11:
                            if (menuIndex < mainMenu.size() - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                            break;
                        case 12:
                            // Action 12 also opens the submenu rows, without pressing the confirm
                            // key.
                            if (!disabledItems[menuIndex]) {
                                if (menuIndex == 1) {
                                    showPlayMenu();
                                } else if (menuIndex == 2) {
                                    showDownloadMenu();
                                } else if (menuIndex == 3) {
                                    showDeleteMenu();
                                }
                            }
                            break;
                    }
                } else if (mode == MODULE_LIST) {
                    switch (action) {
                        case 1:
                            if (!disabledItems[menuIndex]) {
                                if (menuIndex == 0) {
                                    showOptions(mode);
                                } else if (menuIndex == 1) {
                                    wrapText(mode);
                                    showSettings();
                                } else if (menuIndex == 2) {
                                    startPlayer();
                                }
                            }
                            break;
                        case 3:
                            showMain();
                            break;
                        case 10:
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = moduleMenu.size() - 1;
                            }
                            break;
                        case 11:
                            if (menuIndex < moduleMenu.size() - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                            break;
                    }
                } else if (mode == MODULE_LIST_WITH_STATUS) {
                    switch (action) {
                        case 1:
                            if (!disabledItems[menuIndex]) {
                                if (menuIndex == 0) {
                                    // Row 0 downloads the playable modules that are unavailable or
                                    // marked. Rows 2 and 3 mark or clear every module.
                                    final int[] indices = modules.playableIndices();
                                    showProgressScreen(strings.get(20), 0);
                                    Downloader.download(indices, false);
                                    modules.uncheckAll();
                                } else if (menuIndex == 1) {
                                    modules.downloadPlayable();
                                    modules.uncheckAll();
                                } else if (menuIndex == 2) {
                                    modules.checkAll();
                                } else if (menuIndex == 3) {
                                    modules.uncheckAll();
                                } else if (menuIndex == 4) {
                                    showOptions(mode);
                                } else if (menuIndex == 5) {
                                    wrapText(mode);
                                    showSettings();
                                } else if (menuIndex == 6) {
                                    returnToDownloads();
                                }
                            }
                            break;
                        case 3:
                            showSubMenu();
                            break;
                        case 10:
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = helpMenu.size() - 1;
                            }
                            break;
                        case 11:
                            if (menuIndex < helpMenu.size() - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                            break;
                    }
                }
                break;
            case INFO_TEXT:
                switch (action) {
                    case 1:
                        // A download started from this screen returns to the grid if it fails.
                        autoReturn = true;
                        setStatusByIndex(selectedModule);
                        showProgressScreen(strings.get(20), 0);
                        Downloader.download(selectedModule, false);
                        break;
                    case 3:
                        goBack();
                        break;
                }
                break;
            case ABOUT_TEXT:
                switch (action) {
                    case 1:
                        // downloadOne starts only for a visible module, and the grid is shown
                        // straight away.
                        modules.downloadOne(selectedModule);
                        goBack();
                        break;
                    case 3:
                        goBack();
                        break;
                }
                break;
            case HELP_TEXT:
                switch (action) {
                    case 1:
                        goBack();
                        break;
                }
                break;
            case PROGRESS_BAR:
                switch (action) {
                    case 3:
                        Downloader.cancel();
                        goBack();
                        break;
                }
                break;
            case SCROLLABLE_LIST:
                switch (action) {
                    case 3:
                        showMenu(mode, false);
                        break;
                    case 10:
                        if (lineScroll > 0) {
                            lineScroll--;
                        }
                        break;
                    case 11:
                        // Stops once the last line is visible, so with eight lines or fewer no
                        // scrolling happens.
                        int visibleLines = 8;
                        if (lineCount < visibleLines) {
                            visibleLines = lineCount;
                        }
                        if (lineScroll + visibleLines < lineCount) {
                            lineScroll++;
                        }
                        break;
                }
                break;
            case OPTIONS:
                switch (action) {
                    case 1:
                        // Confirming an option switches the title through openModule.
                        openModule(optionIndex);
                        break;
                    case 3:
                        if (mode == -1) {
                            midlet.logMemory();
                        } else {
                            showMenu(mode, false);
                        }
                        break;
                    case 10:
                        if (optionIndex > 0) {
                            optionIndex--;
                        } else {
                            optionIndex = optionMenu.size() - 1;
                        }
                        break;
                    case 11:
                        if (optionIndex < optionMenu.size() - 1) {
                            optionIndex++;
                        } else {
                            optionIndex = 0;
                        }
                        break;
                }
                break;
            case MESSAGE:
                switch (action) {
                    case 1:
                        goBack();
                        break;
                }
                break;
            case MODULE_LIST_WITH_STATUS:
                switch (action) {
                    case 1:
                        toggleModule();
                        break;
                    case 3:
                        enterMenu(state);
                        break;
                    case 10:
                        // The left softkey label follows isPlayable() of the newly selected
                        // module.
                        moveSelection(-3);
                        setSoftkeys(modules.get(selectedModule).isPlayable() ? 14 : 13, 2);
                        break;
                    case 11:
                        moveSelection(3);
                        setSoftkeys(modules.get(selectedModule).isPlayable() ? 14 : 13, 2);
                        break;
                    case 12:
                        moveSelection(1);
                        setSoftkeys(modules.get(selectedModule).isPlayable() ? 14 : 13, 2);
                        break;
                    case 13:
                        moveSelection(-1);
                        setSoftkeys(modules.get(selectedModule).isPlayable() ? 14 : 13, 2);
                        break;
                }
                break;
            case DL_MENU:
                switch (action) {
                    case 1:
                        if (mode == SPLASH_SCREEN) {
                            if (subIndex == 0) {
                                if (!disabledSubItems[subIndex]) {
                                    modules.downloadOne(selectedModule);
                                    goBack();
                                }
                            } else if (subIndex == 1) {
                                modules.downloadVisible();
                            }
                        }
                        break;
                    case 3:
                    case 13:
                        showMenu(mode, false);
                        break;
                    case 10:
                        // Only rows 0 and 1 can be reached, and the index wraps between them.
                        subIndex = subIndex > 0 ? subIndex - 1 : 1;
                        break;
                    case 11:
                        subIndex = subIndex < 1 ? subIndex + 1 : 0;
                        break;
                }
                break;
            case PLAY_MENU:
                switch (action) {
                    case 1:
                        if (mode == SPLASH_SCREEN) {
                            if (subIndex == 0) {
                                if (!disabledSubItems[subIndex]) {
                                    final Module module = modules.get(selectedModule);
                                    if (module.isAvailable()) {
                                        if (module.isMarked()) {
                                            // Both branches download only the selected module, and
                                            // an available one only when it is marked. Because
                                            // autoReturn is false, a failure reopens the main
                                            // menu.
                                            autoReturn = false;
                                            showProgressScreen(strings.get(20), 0);
                                            Downloader.download(selectedModule, false);
                                        }
                                    } else {
                                        autoReturn = false;
                                        showProgressScreen(strings.get(20), 0);
                                        Downloader.download(selectedModule, false);
                                    }
                                }
                            } else if (subIndex == 1) {
                                autoReturn = false;
                                // Downloads every unavailable module plus the marked available
                                // ones.
                                final int[] indices = modules.checkedIndices();
                                showProgressScreen(strings.get(20), 0);
                                Downloader.download(indices, false);
                            }
                        }
                        break;
                    case 3:
                    case 13:
                        showMenu(mode, false);
                        break;
                    case 10:
                        subIndex = subIndex > 0 ? subIndex - 1 : 1;
                        break;
                    case 11:
                        subIndex = subIndex < 1 ? subIndex + 1 : 0;
                        break;
                }
                break;
            case DELETE_MENU:
                switch (action) {
                    case 1:
                        if (mode == SPLASH_SCREEN) {
                            // Both rows lead to the batch grid; row 1 marks every module first.
                            if (subIndex == 0) {
                                showSubMenu();
                            } else if (subIndex == 1) {
                                modules.checkAll();
                                showSubMenu();
                            }
                        }
                        break;
                    case 3:
                    case 13:
                        showMenu(mode, false);
                        break;
                    case 10:
                        subIndex = subIndex > 0 ? subIndex - 1 : 1;
                        break;
                    case 11:
                        subIndex = subIndex < 1 ? subIndex + 1 : 0;
                        break;
                }
                break;
            case PLAYER_UI_MENU:
                switch (action) {
                    case 1:
                        showMain();
                        break;
                }
                break;
            default:
                break;
        }
        repaint();
    }

    /**
     * Flips the selected module's mark on the batch grid: a playable module is unmarked and any
     * other is marked. The local state shadows the field and only chooses softkey 13 or 14; the
     * screen stays the same.
     */
    private void toggleModule() {
        final Module module = modules.get(selectedModule);
        PhotoCanvas canvas;
        int state;
        if (module.isPlayable()) {
            module.setMarked(false);
            canvas = this;
            state = DL_MENU;
        } else {
            module.setMarked(true);
            canvas = this;
            state = PLAY_MENU;
        }
        canvas.setSoftkeys(state, 2);
    }

    /**
     * Opens section 0 of a cached module in the viewer. When bufferModuleIfNeeded had to start
     * caching, it returns without changing the screen, and a later onModuleLoaded reaches this
     * method again through onModuleDownloadFinished.
     */
    private void openModuleAt(final int index) {
        if (bufferModuleIfNeeded(modules.get(index))) {
            return;
        }
        clipPlayer.setSection(0);
        showMain();
        Downloader.downloadAt(index);
    }

    // Starts caching a module that isn't cached yet; returns true if it had to
    private boolean bufferModuleIfNeeded(final Module m) {
        // Reads the data file only when the module has no document yet. A failed read or decode
        // leaves it without one but still sets the base URL and cache level and returns true.
        if (!m.isCached(0)) {
            Log.write("bufferModuleIfNeeded(): module was not cached. caching.");
            if (!m.hasDocument()) {
                Log.write("module did not have document. getting it.");
                final String fileName = midlet.baseUrl + "module_" + m.getId() + "/" + m.getId() + ".data";
                byte[] data = null;
                try {
                    data = Downloader.getInstance().readFile(fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (data != null) {
                    try {
                        m.setDocument(new String(data, "UTF-8"));
                    } catch (Exception e) { }
                }
            }
            m.setBaseUrl(this.baseUrl);
            m.setCacheLevel(0);
            return true;
        }
        return false;
    }

    /**
     * Moves through the three-column grid, wrapping around. A row move at an edge jumps to the
     * same column at the other end: with 9 modules, +3 from 7 subtracts 3 until it reaches 1, and
     * -3 from 1 adds 3 while below 6, ending at 7. Single steps wrap past the ends, so -1 from 0
     * gives 8.
     */
    private void moveSelection(final int amount) {
        if (amount > 0) {
            if (amount > 1) {
                if (selectedModule > modules.size() - 1 - 3) {

                    if (amount > 1) {
                        while (selectedModule + 1 > 3) {
                            selectedModule -= 3;
                        }
                    }
                } else {
                    selectedModule += amount;
                    if (selectedModule > modules.size() - 1) {
                        selectedModule = selectedModule - modules.size();
                    }
                }
            } else {
                selectedModule += amount;
                if (selectedModule > modules.size() - 1) {
                    selectedModule = selectedModule - modules.size();
                }
            }
        } else if (amount < 0) {
            if (amount < -1) {
                if (selectedModule < 3) {
                    while (selectedModule < modules.size() - 3) {
                        selectedModule += 3;
                    }
                } else {
                    selectedModule += amount;
                    if (selectedModule < 0) {
                        selectedModule = selectedModule + modules.size();
                    }
                }
            } else {
                selectedModule += amount;
                if (selectedModule < 0) {
                    selectedModule = selectedModule + modules.size();
                }
            }
        }

        // The local state shadows the field and picks softkey 1 or 3 by availability, as goBack
        // does.
        PhotoCanvas canvas;
        int state;
        if (modules.isMarked(selectedModule)) {
            canvas = this;
            state = 1;
        } else {
            canvas = this;
            state = 3;
        }

        canvas.setSoftkeys(state, 2);
        updateScrollState(true);
    }

    /**
     * Decides whether the selected description needs scrolling. More than three wrapped lines make
     * it scrollable over the extra lines' height; five 14 px lines give maxScrollY 28. init
     * restarts from the top with the initial pause, otherwise the current offset is kept. An empty
     * module list does nothing.
     */
    private void updateScrollState(final boolean init) {
        if (modules.size() > 0) {
            final Module module = modules.get(selectedModule);
            final String[] descLines = module.wrapName(midlet.title, Fonts.body, width - 10);

            maxScrollY = Fonts.body.getHeight() * (descLines.length - 3);

            if (descLines.length > 3) {
                if (init) {
                    scrollY = 0;
                    scrollPause = true; // pausing in the beginning
                }
                scrollable = true;
            } else {
                scrollY = 0;
                scrollable = false;
            }

            repaint();
        }
    }

    //**************************************************************** Callbacks
    private void onModuleDownloadFinished(final boolean success) {
        // A non-zero errorCode shows the message screen whatever success says. Success opens the
        // module, and failure follows autoReturn. Marks are cleared in every case.
        Log.write("moduleDownloadFinished");
        if (errorCode == 0) {
            if (success) {
                openModuleAt(selectedModule);
            } else {
                if (autoReturn) {
                    goBack();
                } else {
                    enterMenu(SPLASH_SCREEN);
                }
            }
        } else {
            showError();
        }
        modules.uncheckAll();
        repaint();
    }

    /**
     * Treats the module's id as its index in the list and reports success.
     */
    public final void onModuleLoaded(final Module module) {
        selectedModule = module.getId();
        onModuleDownloadFinished(true);
    }

    /**
     * onContentReady and onContentRefresh behave the same: back to the grid, or to the message
     * screen when errorCode is set.
     */
    public final void onContentReady() {
        if (errorCode == 0) {
            goBack();
        } else {
            showError();
        }
        repaint();
    }

    public final void onContentRefresh() {
        if (errorCode == 0) {
            goBack();
        } else {
            showError();
        }
        repaint();
    }

    //**************************************************************** get/set
    public final void stopAnimation() {
        // Cancels only when both the Timer and its task exist. A cancelled Timer cannot schedule
        // again, so both are dropped and startAnimation creates new ones.
        if (animTimer != null && animTask != null) {
            if (animTimer != null) {
                animTimer.cancel();
            }
            if (animTask != null) {
                animTask.cancel();
            }
            animTimer = null;
            animTask = null;
        }
    }

    /**
     * Does nothing while an animation is running; otherwise it schedules the task every 100 ms,
     * starting at once.
     */
    public final void startAnimation() {
        if (animTimer == null && animTask == null) {
            animTimer = new Timer();
            animTask = new TimerTask() {
                private final PhotoCanvas canvas;

                {
                    canvas = PhotoCanvas.this;
                }

                public final void run() {
                    // Places the marker one dotSpacing per section to the right of x 5. With
                    // dotSpacing 31, section 0 sits at x 37 and section 1 at x 68. This needs
                    // clipPlayer and squareAnim.
                    final int x = 5 + (canvas.clipPlayer.current + 1) * canvas.clipPlayer.dotSpacing + 1;
                    canvas.squareAnim.setPosition(x, 191);
                    canvas.squareAnim.nextFrame();
                    canvas.repaint();
                }
            };
            animTimer.scheduleAtFixedRate(animTask, 0, 100);
        }
    }

    public final void setErrorCode(final int code) {
        this.errorCode = code;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * Creates the viewer once. Its constructor also loads the viewer images into this canvas.
     */
    public final void createClipPlayer() {
        if (clipPlayer == null) {
            clipPlayer = new ClipPlayer(this);
        }
    }

    /**
     * Holds the modules in an array that grows by one for each new id. It offers filtered views
     * and batch operations, and several of them start downloads through the outer canvas.
     */
    final class ModuleList {
        Module[] list;
        private final PhotoCanvas canvas;

        ModuleList(final PhotoCanvas ui) {
            canvas = ui;
            list = new Module[0];
        }

        /**
         * A module whose id is already present is ignored.
         */
        public final void add(final Module module) {
            int index = -1;
            for (int i = 0; i < list.length; i++) {
                if (list[i].getId() == module.getId()) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                append(module);
            }
        }

        /**
         * Copies into an array one element longer and releases the old slots.
         */
        private void append(final Module module) {
            final Module[] tempModules = new Module[list.length + 1];
            for (int i = 0; i < list.length; i++) {
                tempModules[i] = list[i];
                list[i] = null;
            }
            tempModules[tempModules.length - 1] = module;
            list = tempModules;
        }

        /**
         * Returns null for an index at or past the end. A negative index throws inside the try and
         * also ends in null.
         */
        public final Module get(final int i) {
            try {
                if (list.length > i) {
                    return list[i];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Index errors are caught and printed, here and in uncheck and getTitle.
         */
        public final void check(final int i) {
            try {
                list[i].setChecked(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void uncheck(final int i) {
            try {
                list[i].setChecked(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final String getTitle(final int i) {
            try {
                return list[i].getName(canvas.midlet.title);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        public final int size() {
            return list.length;
        }

        /**
         * Reports isAvailable() of the module, or false for a bad index. Callers here use it to
         * choose between opening a module and offering its download.
         */
        public final boolean isMarked(final int i) {
            try {
                return list[i].isAvailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        private Module[] visibleModules() {
            final Vector vector = new Vector();
            for (int i = 0; i < list.length; i++) {
                final Module module = list[i];
                if (module.isVisible()) {
                    vector.addElement(module);
                }
            }
            final Module[] tmpModules = new Module[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                tmpModules[i] = (Module) vector.elementAt(i);
            }
            return tmpModules;
        }

        private Module[] playableVisible() {
            final Vector vector = new Vector();
            for (int i = 0; i < list.length; i++) {
                final Module module = list[i];
                if (module.isPlayable() && module.isVisible()) {
                    vector.addElement(module);
                }
            }
            final Module[] tmpModules = new Module[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                tmpModules[i] = (Module) vector.elementAt(i);
            }
            return tmpModules;
        }

        public final Module[] availableModules() {
            final Vector vector = new Vector();
            for (int i = 0; i < list.length; i++) {
                final Module module = list[i];
                if (module.isAvailable()) {
                    vector.addElement(module);
                }
            }
            final Module[] tmpModules = new Module[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                tmpModules[i] = (Module) vector.elementAt(i);
            }
            return tmpModules;
        }

        /**
         * Indexes, in list order, of modules that are unavailable or marked.
         */
        public final int[] checkedIndices() {
            final Vector vector = new Vector();
            for (int i = 0; i < list.length; i++) {
                final Module module = list[i];
                // available modules count only when marked
                if (module.isAvailable() && !module.isMarked()) {
                    continue;
                }
                vector.addElement(new Integer(i));
            }
            final int[] tmpModules = new int[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                tmpModules[i] = ((Integer) vector.elementAt(i)).intValue();
            }
            return tmpModules;
        }

        /**
         * Same filter as checkedIndices, limited to playable modules.
         */
        public final int[] playableIndices() {
            final Vector vector = new Vector();
            for (int i = 0; i < list.length; i++) {
                final Module module = list[i];
                if (module.isPlayable()) {
                    // available modules count only when marked
                    if (module.isAvailable() && !module.isMarked()) {
                        continue;
                    }
                    vector.addElement(new Integer(i));
                }
            }
            final int[] tmpModules = new int[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                tmpModules[i] = ((Integer) vector.elementAt(i)).intValue();
            }
            return tmpModules;
        }

        public final void checkAll() {
            for (int i = 0; i < list.length; i++) {
                list[i].setMarked(true);
            }
        }

        public final void uncheckAll() {
            for (int i = 0; i < list.length; i++) {
                list[i].setMarked(false);
            }
        }

        /**
         * Starts a download with one module only if it is visible; download then drops it unless
         * it is also available.
         */
        public final void downloadOne(final int index) {
            final Module[] modules = new Module[1];
            modules[0] = list[index];
            if (modules[0].isVisible()) {
                download(modules);
            }
        }

        public final void downloadVisible() {
            download(visibleModules());
        }

        public final void downloadPlayable() {
            download(playableVisible());
        }

        public final void resetAll() {
            for (int i = 0; i < list.length; i++) {
                list[i].reset();
            }
        }

        /**
         * Keeps the visible, available modules, shows the progress screen with strings.get(35) and
         * a plain n / total counter, then hands them to Downloader. An empty selection still shows
         * the progress screen, with a total of 0.
         */
        private void download(final Module[] modules) {
            final Vector vector = new Vector();
            for (int i = 0; i < modules.length; i++) {
                final Module module = modules[i];
                if (module.isVisible()
                    && module.isAvailable()) {
                    vector.addElement(module);
                }
            }
            final Module[] returns = new Module[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                returns[i] = (Module) vector.elementAt(i);
            }
            // showProgressScreen resets progressDone, so setProgress has to come after it.
            canvas.showProgressScreen(canvas.strings.get(35), 0);
            canvas.setProgress(returns.length, 2);
            Downloader.download(returns, false);
        }
    }

    /**
     * Lays out and paints the current section of the selected module, tracks which item can be
     * selected, maps that item to softkey labels, and listens to the section's video players.
     */
    public final class ClipPlayer implements PlayerListener {
        public String[] lines;
        private final PhotoCanvas canvas;
        /**
         * The running y coordinate during paint. Afterwards it holds the content bottom, which
         * scrollDown and drawScrollBar use.
         */
        int drawY;

        /**
         * Vertical content offset: 5 at the top, decreasing in steps of 19.
         */
        private int scroll;
        /**
         * Index of the section being shown. The animation task reads it too.
         */
        int current;
        /**
         * Horizontal gap between section dots, set in setSection.
         */
        public int dotSpacing;
        /**
         * Index of the item the last paint selected, or -1 when none was.
         */
        private int highlightIndex;
        /**
         * While this is true, the outer paint draws nothing.
         */
        public boolean playing;
        public VideoItem activeVideo;
        /**
         * Set when a clip should start after the next paint; the outer paint clears it and starts
         * playback.
         */
        public boolean pendingPlay;

        ClipPlayer(final PhotoCanvas ui) {
            this.canvas = ui;
            drawY = 0;

            scroll = 0;
            highlightIndex = -1;
            playing = false;
            activeVideo = null;
            pendingPlay = false;
            current = 0;

            // An image that fails to load leaves the images after it unloaded.
            try {
                canvas.squareAnim = new Sprite(Image.createImage("/images/squareAnim.png"), 10, 10);
                canvas.squareImage = Image.createImage("/images/square.png");
                canvas.navArrowLeft = Image.createImage("/images/navArrowLeft.png");
                canvas.navArrowRight = Image.createImage("/images/navArrowRight.png");
                canvas.titleBgs[0] = Image.createImage("/images/titleBg_1row.jpg");
                canvas.titleBgs[1] = Image.createImage("/images/titleBg_2row.jpg");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts on the item the last paint highlighted. It toggles a video between stopped and
         * queued playback, updates the softkey for a frame, or follows a link to the next section,
         * leaving the viewer after the last section.
         */
        public final void interact() {
            if (highlightIndex > -1) {
                final Item item = canvas.modules.get(canvas.selectedModule).getSection(current).getItem(highlightIndex);
                if (item.getType() == 5) {
                    final VideoItem clip = (VideoItem) item;
                    // Stopping brings back the marker animation. Starting only calls play() and
                    // sets pendingPlay here; the outer paint later calls startPlayback.
                    if (clip.getStatus() == Player.STARTED) {
                        clip.stop();
                        Log.write("clip.getState() == Player.STARTED: Gui.interact() - stop clip");
                        canvas.setSoftkeys(15, 2);
                        playing = false;
                        canvas.startAnimation();
                    } else {
                        Log.write("clip.getState() != Player.STARTED: Gui.interact() - play clip");
                        canvas.setSoftkeys(16, 2);
                        activeVideo = clip;
                        try {
                            activeVideo.play();
                            pendingPlay = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (item.getType() == 7) {
                    final FrameItem image = (FrameItem) item;
                    setHighlight(7, image.getCode());
                } else if (item.getType() == 8) {
                    if (current < canvas.modules.get(canvas.selectedModule).sectionCount() - 1) {
                        nextSection();
                    } else {
                        canvas.startPlayer();
                    }
                }
            }
        }

        /**
         * Does nothing at the last section. The old section's listeners are removed before current
         * changes, because removeListeners reads current.
         */
        public final void nextSection() {
            if (current < canvas.modules.get(canvas.selectedModule).sectionCount() - 1) {
                removeListeners();
                current++;
                setSection(current);
                updateSoftkeys();
            }
        }

        public final void previousSection() {
            if (current > 0) {
                removeListeners();
                current--;
                setSection(current);
                updateSoftkeys();
            }
        }

        /**
         * Recomputes the softkey for the highlighted item, or sets label 0 when nothing is
         * highlighted.
         */
        public final void updateSoftkeys() {
            final Item item;
            if (highlightIndex > -1
                && (item = canvas.modules.get(canvas.selectedModule).getSection(current).getItem(highlightIndex)) != null) {
                if (item.getType() == 7) {
                    final FrameItem image = (FrameItem) item;
                    setHighlight(image.getType(), image.getIndex());
                } else if (item.getType() == 5) {
                    final VideoItem clip = (VideoItem) item;
                    setHighlight(clip.getType(), clip.getStatus());
                } else if (item.getType() == 8) {
                    final LinkItem link = (LinkItem) item;
                    setHighlight(link.getType(), link.getTarget());
                }
            } else {
                setHighlight(-1, -1);
            }
        }

        /**
         * Only takes effect on the viewer screen. The left softkey by item: a frame with status 0
         * gives 5, otherwise 4; a STARTED video gives 16, otherwise 15; a link with status 0 gives
         * 17, otherwise 18; anything else gives 0.
         */
        private void setHighlight(final int type, final int status) {
            if (canvas.state != MODULE_LIST) {
                return;
            }
            // These locals shadow canvas and state; the outer state field is not changed.
            PhotoCanvas canvas;
            int state;
            if (type == 7) {
                if (status == 0) {
                    canvas = this.canvas;
                    state = 5;
                } else {
                    canvas = this.canvas;
                    state = 4;
                }
            } else if (type == 5) {
                if (status == Player.STARTED) {
                    canvas = this.canvas;
                    state = 16;
                } else {
                    canvas = this.canvas;
                    state = 15;
                }
            } else if (type == 8) {
                if (status == 0) {
                    canvas = this.canvas;
                    state = 17;
                } else {
                    canvas = this.canvas;
                    state = 18;
                }
            } else {
                canvas = this.canvas;
                state = 0;
            }

            canvas.setSoftkeys(state, 2);
        }

        /**
         * Moves the content down by 19 px but never past the top offset 5: -33 becomes -14, -14
         * becomes 5, and 5 stays 5.
         */
        public final void scrollUp() {
            scroll = scroll < 5 ? scroll + 19 : 5;
            updateSoftkeys();
        }

        /**
         * Moves the content up by 19 px while the last paint's content bottom lies below y 208.
         */
        public final void scrollDown() {
            if (scroll + drawY > 208) {
                scroll -= 19;
            }
            updateSoftkeys();
        }

        /**
         * Shows the section at index if it exists. It resets scroll, rewraps the title, recomputes
         * the Layout row and the dot spacing, restarts the animation, and attaches this listener
         * to the section's clips. On module 0, a clip that has never played is queued to start
         * after the next paint; if several qualify, the last one wins.
         */
        public final void setSection(final int index) {
            final Module module = canvas.modules.get(canvas.selectedModule);
            int modulesCount = module.sectionCount();

            if (index < modulesCount
                && index > -1) {
                current = index;
                Section section = module.getSection(index);
                scroll = 5;
                String title = module.getName(canvas.midlet.title);
                lines = TextUtil.wrap(title, canvas.width - 10, Fonts.label);
                sectionIndex = lines.length - 1;
                // Divides the bar between the arrows into sectionCount + 1 gaps: a 176 px screen,
                // 8 px arrows and 4 sections give (176 - 21) / 5 = 31.
                dotSpacing = (canvas.width - (navArrowLeft.getWidth() * 2 + 5)) / (modulesCount + 1);
                canvas.startAnimation();
                playing = false;

                if (section.hasItems()) {
                    for (int i = 0; i < section.size(); i++) {
                        Item item = section.getItem(i);
                        if (item.getType() == 5) {
                            VideoItem clip = (VideoItem) item;
                            clip.setListener(this);
                            if (canvas.selectedModule == 0) {
                                Log.write("clip.hasPlayedOnceOrMore() " + clip.hasPlayedOnce());
                                if (!clip.hasPlayedOnce()) {
                                    canvas.setSoftkeys(16, 2);
                                    activeVideo = clip;
                                    pendingPlay = true;
                                }
                            }
                        }
                    }
                }

            } else {
                System.err.println("setCurrentSection error: Section at " + index + " not loaded");
            }
        }

        /**
         * Draws the title strip on the background that matches one or two lines.
         */
        private void drawLines(final Graphics g) {
            g.drawImage(titleBgs[lines.length - 1], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            g.setFont(Fonts.label);

            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 5, 0 + (Fonts.label.getHeight() * i), Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Draws the bottom strip from y 191. It has a line through the section dots spaced
         * dotSpacing apart, a square for each section after the first plus a final one, the moving
         * marker, and arrows when a previous or next section exists.
         */
        private void drawBar(final Graphics g) {
            g.setColor(0x323232);
            g.fillRect(0, 191, width, height - 191);

            int modulesCount = canvas.modules.get(canvas.selectedModule).sectionCount();

            int x1 = 5 + navArrowLeft.getWidth();
            int x2 = 2 + navArrowLeft.getWidth() + 3 + dotSpacing - 3;

            g.setColor(0x999999);
            g.drawLine(x1, 196, x2, 196);

            for (int i = 1; i < modulesCount; i++) {
                x1 = 0 + navArrowLeft.getWidth() + 5 + i * dotSpacing + 4;
                x2 = 2 + navArrowLeft.getWidth() + 3 + i * dotSpacing + dotSpacing - 3;
                g.drawLine(x1, 196, x2, 196);
                g.drawImage(squareImage, x1 - 5, 194, 20);
            }
            x1 = x2 + 7;
            x2 = canvas.width - (navArrowRight.getWidth() + 5);
            g.drawLine(x1, 196, x2, 196);

            // last dot
            g.drawImage(squareImage, x1 - 5, 194, 20);

            // animation
            squareAnim.paint(g);

            if (current > 0) {
                g.drawImage(navArrowLeft, 2, 193, 20);
            }

            if (current < modulesCount - 1) {
                g.drawImage(navArrowRight, canvas.width - 2, 193, Graphics.RIGHT | Graphics.TOP);
            }

            g.setColor(0x7a7a7a);
            g.drawLine(0, 191, width, 191);
        }

        /**
         * Lays out every item of the current section from the top of the content area, offset by
         * scroll, inside a clip sized by the title's line count. Each fully visible selectable
         * item calls highlight, so the last such item in order ends up selected. The scroll bar,
         * title and bottom bar are drawn over it afterwards.
         */
        public final void paint(final Graphics g, final Module module) {
            g.setColor(0x434343);
            g.fillRect(0, 0, canvas.width, canvas.height);

            Item[] items = module.getSection(current).getItems();
            String baseURL = canvas.midlet.title;

            // Layout tables are indexed by title lines minus one, so the content area starts lower
            // under a two-line title.
            g.setClip(0, Layout.tops[lines.length - 1], canvas.width, Layout.heights[lines.length - 1]);
            g.setColor(0xffffff);

            drawY = Layout.tops[lines.length - 1];

            // Clears the previous selection before the items decide on a new one.
            highlight(-1, -1, -1);
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];

                switch (item.getType()) {
                    case 1: {
                        g.setFont(Fonts.title);
                        g.setColor(0xffffff);
                        TextItem text = (TextItem) item;
                        String s = text.getText(baseURL);
                        String[] lines = TextUtil.wrap(s, canvas.width - 6 - 10, Fonts.title);
                        for (int line = 0; line < lines.length; line++) {
                            g.drawString(lines[line], 5, drawY + scroll + (Fonts.title.getHeight() * line), Graphics.TOP | Graphics.LEFT);
                        }
                        // The underline sits just below the last wrapped line, and the next item
                        // starts 4 px under the text block.
                        int underlineY = g.getFont().getHeight();
                        int multiplier = lines.length;
                        g.drawLine(5, drawY + scroll + (underlineY * multiplier),
                            canvas.width - 5 - 6, drawY + scroll + (underlineY * multiplier));
                        drawY = drawY + ((Fonts.title.getHeight() * lines.length) + 4);
                    }
                    break;
                    case 2: {
                        g.setFont(Fonts.subtitle);
                        g.setColor(0xffffff);
                        WrapItem text = (WrapItem) item;
                        String[] lines = text.wrapText(baseURL, Fonts.subtitle, canvas.width - 10 - 6);
                        for (int line = 0; line < lines.length; line++) {
                            g.drawString(lines[line], 5, drawY + scroll, Graphics.TOP | Graphics.LEFT);
                            drawY += Fonts.subtitle.getHeight();
                        }
                        drawY += 8;
                    } break;
                    case 3: {
                        PictureItem image = (PictureItem) item;
                        drawImage(g, image.getImage());
                        drawY += (image.getImage().getHeight() + 10);
                    break;
                    }
                    case 5: {
                        VideoItem clip = (VideoItem) item;
                        VideoControl control = clip.getControl();
                        drawY += 15;
                        // A clip without a control adds only its 15 px top gap.
                        if (control != null) {
                            int clipHeight = clip.getVideoHeight();
                            Image draw = clip.getFrame();
                            if (draw == null) {
                                drawHighlightRect(g, clip.getWidth(), clip.getVideoHeight());
                            } else {
                                clipHeight = draw.getHeight();
                            }
                            int clipY = drawY + scroll;
                            clip.setY(clipY);
                            drawImage(g, draw);
                            // only a clip that is fully visible can be selected
                            if (clipY > Layout.tops[lines.length - 1]
                                && clipY + clipHeight <
                                    Layout.tops[sectionIndex]
                                    + Layout.heights[sectionIndex]) {
                                // A clip queued to play is treated as started even before playback
                                // begins. Otherwise, when another clip is active, that clip's
                                // player is released.
                                if (!pendingPlay) {
                                    highlight(i, 5, clip.getStatus());
                                    if (activeVideo != null && activeVideo != clip) {
                                        activeVideo.release();
                                        activeVideo = null;
                                    }
                                } else {
                                    highlight(i, 5, Player.STARTED);
                                }
                            }
                            drawY += (clipHeight + 15);
                        }
                        break;
                    }
                    case 7: {
                        FrameItem image = (FrameItem) item;
                        int status = image.getIndex();
                        Image draw = image.getImage();
                        drawY += 8;
                        int imageY = drawY + scroll;
                        drawImage(g, draw);
                        if (imageY > Layout.tops[lines.length - 1]
                            && imageY + draw.getHeight() <
                                Layout.tops[sectionIndex]
                                + Layout.heights[sectionIndex]) {
                            highlight(i, 7, status);
                            // The first frame item ever highlighted switches the canvas to the
                            // frame-info screen. midlet.infoShown keeps this to once per midlet.
                            if (canvas.midlet.infoShown == false) {
                                canvas.midlet.infoShown = true;
                                showImageInfo();
                                canvas.midlet.refresh();
                            }
                        }
                        drawY += (draw.getHeight() + 10);
                        break;
                    }
                    case 8: {
                        LinkItem link = (LinkItem) item;
                        drawY += 10;
                        int linkY = Layout.tops[lines.length - 1]
                            + Layout.heights[sectionIndex] + 5;
                        if (drawY + scroll < linkY) {
                            highlight(i, 8, link.getMode());
                        }
                        drawY += 15;
                        break;
                    }
                }
            }

            // drawY is passed as the content height and -scroll as the offset.
            drawScrollBar(drawY, -scroll, g, Layout.tops[lines.length - 1], 6,
                Layout.heights[lines.length - 1]);

            g.setClip(0, 0, canvas.width, Layout.tops[lines.length - 1]);
            drawLines(g);
            g.setClip(0, 0, canvas.width, canvas.height);
            drawBar(g);
        }

        /**
         * Records the item and updates the softkey at once.
         */
        private void highlight(final int i, final int type, final int status) {
            highlightIndex = i;
            setHighlight(type, status);
        }

        /**
         * Draws a 1 px outline around an item centred in the width left of the 6 px scroll bar.
         */
        private void drawHighlightRect(final Graphics g, final int clipW, final int clipH) {
            int rectY = drawY + scroll - 0 - 1;
            int rectX = (canvas.width - 6 - clipW) / 2 - 0 - 1;
            int rectWidth = clipW + 0 + 1;
            int rectHeight = clipH + 0 + 1;

            g.setColor(0xffffff);
            g.drawRect(rectX, rectY, rectWidth, rectHeight);
        }

        private void drawImage(final Graphics g, final Image image) {
            if (image != null) {
                final int oldColour = g.getColor();

                drawHighlightRect(g, image.getWidth(), image.getHeight());

                int imageY = drawY + scroll;
                g.drawImage(image, (canvas.width - 6 - image.getWidth()) / 2, imageY, Graphics.LEFT | Graphics.TOP);
                g.setColor(oldColour);
            }
        }

        /**
         * Scales the visible window to per mille of the content height, then to bar pixels.
         * Content 400, offset 19, a 150 px scroll step and a 150 px bar give start 47 and end 422,
         * so the thumb runs from 7 to 63 px. At the end of the content, the thumb end snaps to
         * Layout.limits, and the bar is drawn only if barStart is non-zero or barEnd is below
         * Layout.anchors.
         */
        private void drawScrollBar(final int viewHeight, final int startY, final Graphics g, final int N, final int barWidth, final int barMaxHeight) {
            if (viewHeight > barMaxHeight) {
                final int barScale = 1000;
                final int start = barScale * startY / viewHeight;
                final int end = barScale * (startY + Layout.scrollSteps[sectionIndex]) / viewHeight;
                int barStart = start * barMaxHeight / barScale;
                int barEnd = end * barMaxHeight / barScale;

                if (barStart < 0) {
                    barStart = 0;
                }

                if (scroll + drawY
                    <= Layout.tops[sectionIndex]
                    + Layout.heights[sectionIndex]
                    + (20 - 2)) {
                    barEnd = Layout.limits[sectionIndex];
                }

                // no bar when the whole content is visible
                if (barStart != 0
                    || barEnd < Layout.anchors[sectionIndex]) {
                    g.setColor(0x8e8e8e);
                    g.fillRect(canvas.width - barWidth, N, barWidth, barMaxHeight);
                    g.setColor(0xf5f5f5);
                    g.fillRect(canvas.width - barWidth + 1, N + 1 + barStart, barWidth - 2, barEnd - barStart);
                }
            }
        }

        //******************************************************* Playerlistener
        public final void playerUpdate(final Player p, final String event, final Object eventData) {
            // Finds which of the section's clips owns p and makes it active. STARTED stops the
            // marker animation. END_OF_MEDIA or STOPPED clears playing and restarts the animation,
            // whose repaints bring the viewer back.
            Log.write("playerUpdate: " + event);
            activeVideo = canvas.modules.get(canvas.selectedModule).getSection(current).findVideo(p);
            if (event.equals(PlayerListener.STARTED)) {
                canvas.stopAnimation();
                canvas.setSoftkeys(16, 2);
            } else if (event.equals(PlayerListener.END_OF_MEDIA)
                       || event.equals(PlayerListener.STOPPED)) {
                canvas.setSoftkeys(15, 2);
                playing = false;
                canvas.startAnimation();
            }
        }

        /**
         * Only acts while playing; a clip that is merely queued with pendingPlay is not stopped
         * here.
         */
        public final void stopPlayback() {
            if (playing && activeVideo != null) {
                activeVideo.stop();
                playing = false;
            }
        }

        /**
         * Detaches this listener from every clip in the current section. Call it before current or
         * the selected module changes.
         */
        public final void removeListeners() {
            Section section = canvas.modules.get(canvas.selectedModule).getSection(current);

            if (section.hasItems()) {
                for (int i = 0; i < section.size(); i++) {
                    Item item = section.getItem(i);
                    if (item.getType() == 5) {
                        VideoItem clip = (VideoItem) item;
                        clip.unsetListener(this);
                    }
                }
            }
        }
    }
}
