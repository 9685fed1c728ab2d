/*
 * Loads the icons once into a fixed 40-slot table and serves them by 1-based id through a static
 * reference to the latest instance, so the constructor must run before getIcon returns anything.
 * Each image load advances the PhotoMate splash screen, giving one step in the constructor plus 39
 * in loadIcons.
 */
package com.sonyericsson.photomate;

import javax.microedition.lcdui.Image;

/**
 * Handles storage and retrieval of image resources.
 */
public final class IconCache {
    private static IconCache instance;
    private Image[] images;
    private String[] imageNames;

    public IconCache() {
        instance = this;

        images = new Image[40];
        imageNames = new String[40];
        PhotoMate.getInstance().advanceSplash();
        loadIcons();
    }

    private void loadIcons() {
        // Image loading
        try {
            PhotoMate ui = PhotoMate.getInstance();
            imageNames[0] = "iconCheckBox.png";
            images[0] = Image.createImage("/images/" + imageNames[0]);
            ui.advanceSplash();
            imageNames[1] = "iconMark.png";
            images[1] = Image.createImage("/images/" + imageNames[1]);
            ui.advanceSplash();

            // Small, large, small dimmed and large dimmed icon of each number
            for (int i = 0; i < 9; i++) {
                imageNames[i + 2] = (i + 1) + "_s.png";
                images[i + 2] = Image.createImage("/images/icons/" + imageNames[i + 2]);
                ui.advanceSplash();
                imageNames[i + 11] = (i + 1) + "_l.png";
                images[i + 11] = Image.createImage("/images/icons/" + imageNames[i + 11]);
                ui.advanceSplash();
                imageNames[i + 20] = (i + 1) + "_s_dim.png";
                images[i + 20] = Image.createImage("/images/icons/" + imageNames[i + 20]);
                ui.advanceSplash();
                imageNames[i + 29] = (i + 1) + "_l_dim.png";
                images[i + 29] = Image.createImage("/images/icons/" + imageNames[i + 29]);
                ui.advanceSplash();
            }
            imageNames[38] = "hasUpdate.png";
            images[38] = Image.createImage("/images/" + imageNames[38]);
            ui.advanceSplash();
           
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null before any instance exists; id 5 gives slot 4, the small icon of number 3, slot
     * 39 is never filled, and ids below 1 or above 40 throw.
     */
    public static Image getIcon(int id){
        if (instance != null) {            
            return instance.images[id-1]; // given id starts at 1, subtract to index 0
        }
        return null;
    }

}
