package com.sonyericsson.photomate;

/**
 *  Layout values and shortcut keys of the screen.
*/
public final class ScreenLayout {

    public static final int[] leftOffsets = {21,39};

    /**
     * Right offsets mirror the left ones from 278: 278-21=257 and 278-39=239.
     */
    public static final int[] rightOffsets = {(278-leftOffsets[0]),(278-leftOffsets[1])};

    public static final int[] topLimits = {281,281};

    public static final int[] bottomLimits = {259,259};

    public static final int[] margins = {250,250};

    /**
     * The names Gui reads the values above by: the top of the content band under a 1- or 2-line
     * title, the band's height down to the footer line at y 278, the height of the view, and the
     * scroll bar's end and full length.
     */
    public static final int[] contentTop = leftOffsets;
    public static final int[] contentHeight = rightOffsets;
    public static final int[] viewHeight = topLimits;
    public static final int[] barMax = bottomLimits;
    public static final int[] barFull = margins;

    /**
     * Order matters: Config.shortcutValues is indexed in parallel, and entry 0 gets platform text
     * in StringUtils.expandPlaceholders.
     */
    public static final String[] shortcutKeys = new String[]{"HANDSET","SHORTCUT_FLASH","SHORTCUT_SCENES_NIGHTMODE","SHORTCUT_SHOOT_MODE","SHORTCUT_SELF_TIMER","SHORTCUT_EV_INC","SHORTCUT_EV_INC_DE","SHORTCUT_EV_INC_ES","SHORTCUT_EV_INC_FR","SHORTCUT_EV_INC_IT","SHORTCUT_EV_DEC","SHORTCUT_EV_DEC_DE","SHORTCUT_EV_DEC_ES","SHORTCUT_EV_DEC_FR","SHORTCUT_EV_DEC_IT","SHORTCUT_ZOOM_INC","SHORTCUT_ZOOM_INC_DE","SHORTCUT_ZOOM_INC_ES","SHORTCUT_ZOOM_INC_FR","SHORTCUT_ZOOM_INC_IT","SHORTCUT_ZOOM_DEC","SHORTCUT_ZOOM_DEC_DE","SHORTCUT_ZOOM_DEC_ES","SHORTCUT_ZOOM_DEC_FR","SHORTCUT_ZOOM_DEC_IT","SHORTCUT_KEYGUIDE"};


}
