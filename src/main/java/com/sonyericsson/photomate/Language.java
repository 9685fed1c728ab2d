/*
 * Shows a full-screen, centred list of language names from LocalizedStrings row 37 and lets the
 * user pick one. The constructor makes this canvas current. Its first paint tells the owning
 * PhotoMate it has started, so the app thread will not switch to the main screen. Keys move a
 * wrapping selection, confirm it through PhotoMate.showScreen or quit, and each press ends in a
 * repaint.
 */
package com.sonyericsson.photomate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Language extends Canvas {
	
	/**
	 * Index into row 37 of the highlighted entry; keyPressed keeps it between 0 and length - 1.
	 */
	public int selectedIndex;
	private final PhotoMate owner;

	Language(PhotoMate owner) {
		this.owner = owner;

		this.selectedIndex = 0;

		setFullScreenMode(true);

		PhotoMate.getDisplay(owner).setCurrent(this);

		repaint();
	}

	protected final void paint(Graphics g) {
		// Ends the wait loop in PhotoMate.run and stops that thread from making the main screen
		// current.
		PhotoMate.setStarted(this.owner, true);
		
		final String[] languages = LocalizedStrings.strings[37];
		final Font font = g.getFont();
		final int lineHeight = font.getHeight();
		
		int padding = 3;
		int nBoxPadding = 5;
		
		int totalWidth = widestWidth(languages, font) + padding * 2;
		int totalHeight = (lineHeight + padding) * languages.length;
		
		
		// The box is centred in the clip: with a 240-pixel clip and a 100-pixel box, nBoxX = 120 -
		// 50 = 70.
		int nBoxX = g.getClipWidth() / 2 - totalWidth / 2;
		int nBoxY = g.getClipHeight() / 2 - totalHeight / 2;
		
		drawFrame(g, nBoxX, nBoxY, totalWidth, totalHeight, nBoxPadding);
		drawLanguageList(g, nBoxX, nBoxY, totalWidth, font, padding, nBoxPadding);
		drawFooter(g, font);
	}

	
	protected final void keyReleased(int keyCode) {
		final int kId = KeyGroup.findId(keyCode);
		if (kId == 2) {
			this.owner.quit();
		}
	}

	protected final void keyPressed(int keyCode) {
		final int kId = KeyGroup.findId(keyCode);

		switch (kId) {
		// Group 10 steps back and wraps; with 4 languages, index 0 becomes 3.
		case 10:
			if (this.selectedIndex > 0) {
				this.selectedIndex--;
			} else {
				this.selectedIndex = (LocalizedStrings.strings[37].length - 1);
			}
			
			break;

		// Group 11 steps forward and wraps, so index 3 of 4 becomes 0.
		case 11:
			if (this.selectedIndex < LocalizedStrings.strings[37].length - 1) {
				this.selectedIndex += 1;
			} else {
				this.selectedIndex = 0;
			}

			break;

		// Hands the index to PhotoMate.showScreen, which applies it to the main canvas or stores
		// it until that canvas exists.
		case 1:
		case 21:
			this.owner.showScreen(this.selectedIndex);
			System.gc();
			break;

		case 3:
		case 22:
			this.owner.quit();
		}

		repaint();
	}

	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	private void drawFooter(Graphics g, Font font) {
		g.setColor(16777215);

		
		// The y position uses the passed font's height in both layouts, even after the softkey
		// fonts are set.
		if (this.owner.semcParadigm) {
			g.drawString("Select", 2, getHeight() - font.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawString("Exit", getWidth() - 2, getHeight() - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
		} else {
			g.setFont( FontSet.softkeyRightFont );
			g.drawString("Exit", getWidth() - 2, getHeight() - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
			
			g.setFont( FontSet.softkeyCenterFont );
			g.drawString("Select", getWidth() / 2, getHeight() - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
		
	}

	private void drawLanguageList(Graphics g, int x, int y, int w, Font font, int padding, int barPadding) {
		final String[] languages = LocalizedStrings.strings[37];
		final int lineHeight = font.getHeight();
		
		for (int i = 0; i < LocalizedStrings.strings[0].length; i++) {
			String language = languages[i];
			
			int xPos = x + padding;
			int yPos = y + padding + i * (lineHeight + padding);
			
			if (i == selectedIndex) {
				// Drawn before the text so the name stays on top; it is widened by barPadding on
				// each side to match the frame that paint drew.
				drawBar(g, x - barPadding, yPos, w + barPadding * 2, lineHeight);
			}
			
			g.setColor(16777215);
			g.drawString(language, xPos, yPos, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Clears the whole clip to black, then fills the box grown by padding on every side.
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height, int padding) {
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

		g.setColor(1776949);

		g.fillRect(x - padding, y - padding, width + padding * 2, height + padding * 2);
	}

	private void drawBar(Graphics g, int x, int y, int width, int height) {
		g.setColor(2260916);
		g.fillRect(x, y, width, height);

		g.setClip(0, 0, getWidth(), getHeight());
	}

	private static int widestWidth(String[] strings, Font font) {
		return font.stringWidth(strings[StringUtils.widestIndex(font, strings)]);
	}
}
