package com.sonyericsson.photomate;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * A video clip with an optional still picture. Without a player (a device that cannot play the
 * clip) it only reserves its space.
 */
public final class ClipItem extends SectionItem {
	private final String path;
	private final Image image;
	Player player;
	private VideoControl control;
	private int width;
	private int height;
	private int y;
	private boolean played;

	ClipItem(String path, Image image) {
		super(5);
		this.path = path;
		this.image = image;
		open();
	}

	private void open() {
		player = ModuleLoader.getInstance().createPlayer(path);
		control = (player == null) ? null : (VideoControl) player.getControl("VideoControl");
		if (control != null) {
			control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Gui.getInstance());
			width = control.getSourceWidth();
			height = control.getSourceHeight();
		}
	}

	public final VideoControl getControl() {
		return control;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final Image getImage() {
		return image;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final int getY() {
		return y;
	}

	/** Centred like the frame that ModuleDrawer draws around it. */
	public final int getX() {
		return (Gui.getInstance().width - 6 - width) / 2;
	}

	/** Shows the video where the clip is drawn. */
	public final void play() {
		if (control != null) {
			control.setDisplayLocation(getX(), y);
			control.setVisible(true);
		}
	}

	public final void resume() throws MediaException {
		if (player == null) {
			throw new MediaException("No player for " + path);
		}
		player.start();
		played = true;
	}

	public final void pause() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void reset() {
		try {
			if (player != null) {
				player.setMediaTime(0);
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void prepare() {
		try {
			if (player != null) {
				player.prefetch();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/** The player's state, 400 while started; 0 without a player. */
	public final int getState() {
		return (player == null) ? 0 : player.getState();
	}

	public final boolean hasPlayed() {
		return played;
	}

	/** Listens to the player, opening it again after a release. */
	public final void setPlayer(PlayerListener listener) {
		if (player == null) {
			open();
		}
		if (player != null) {
			player.addPlayerListener(listener);
		}
	}

	/** Stops listening and closes the player. */
	public final void release(PlayerListener listener) {
		if (player != null) {
			player.removePlayerListener(listener);
			player.close();
			player = null;
			control = null;
		}
	}
}
