/*
 * Fetches proportional fonts once, as interface constants that are implicitly public, static and
 * final, and maps UI roles onto them.
 */
package com.sonyericsson.photomate;

import javax.microedition.lcdui.Font;

public interface FontSet {

    Font plainMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font boldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font plainSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font boldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Same face, style and size as boldMedium, just as the two Alt fonts below repeat plainSmall
     * and boldSmall.
     */
    Font boldMediumAlt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font plainSmallAlt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font boldSmallAlt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * These aliases hold references to the fonts above, which must be declared first; changing a
     * base font changes each role that points to it, such as title via titleFont to boldMedium.
     */
    Font titleFont = boldMedium;
    Font detailFont = boldSmall;
    Font itemFont = plainMedium;
    Font labelFont = plainMedium;
    Font buttonFont = plainMedium;
    Font messageFont = plainMedium;
    Font statusFont = plainMedium;
    Font emphasisFont = boldMedium;

    /*
     * The roles that Gui and Language draw with, each one of the fonts above.
     */
    Font small = plainSmall;
    Font body = plainSmall;
    Font heading = boldSmall;
    Font title = titleFont;
    Font info = plainSmall;
    Font menu = boldMediumAlt;
    Font menuItem = itemFont;
    Font menuDisabled = boldMediumAlt;
    Font menuItemDisabled = itemFont;
    Font description = plainSmall;
    Font descriptionSmall = plainSmallAlt;
    Font softKey = buttonFont;
    Font softKeyBold = boldSmallAlt;
    Font softkeyRightFont = plainSmall;
    Font softkeyCenterFont = boldSmall;
}
