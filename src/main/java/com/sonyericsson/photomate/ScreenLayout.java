package com.sonyericsson.photomate;

/**
 *  Layout values and shortcut keys of the screen.
*/
public final class ScreenLayout {

    /**
     * The top of the content band under a 1- or 2-line title.
     */
    public static final int[] contentTop = {21,39};

    /**
     * The band's height down to the footer line at y 278: 278-21=257 and 278-39=239.
     */
    public static final int[] contentHeight = {(278-contentTop[0]),(278-contentTop[1])};

    /** The height of the view. */
    public static final int[] viewHeight = {281,281};

    /** The scroll bar's end and full length. */
    public static final int[] barMax = {259,259};

    public static final int[] barFull = {250,250};

    /**
     * Order matters: Config.shortcutValues is indexed in parallel, and entry 0 gets platform text
     * in StringUtils.expandPlaceholders.
     */
    public static final String[] shortcutKeys = new String[]{"HANDSET","SHORTCUT_FLASH","SHORTCUT_SCENES_NIGHTMODE","SHORTCUT_SHOOT_MODE","SHORTCUT_SELF_TIMER","SHORTCUT_EV_INC","SHORTCUT_EV_INC_DE","SHORTCUT_EV_INC_ES","SHORTCUT_EV_INC_FR","SHORTCUT_EV_INC_IT","SHORTCUT_EV_DEC","SHORTCUT_EV_DEC_DE","SHORTCUT_EV_DEC_ES","SHORTCUT_EV_DEC_FR","SHORTCUT_EV_DEC_IT","SHORTCUT_ZOOM_INC","SHORTCUT_ZOOM_INC_DE","SHORTCUT_ZOOM_INC_ES","SHORTCUT_ZOOM_INC_FR","SHORTCUT_ZOOM_INC_IT","SHORTCUT_ZOOM_DEC","SHORTCUT_ZOOM_DEC_DE","SHORTCUT_ZOOM_DEC_ES","SHORTCUT_ZOOM_DEC_FR","SHORTCUT_ZOOM_DEC_IT","SHORTCUT_KEYGUIDE"};


}
