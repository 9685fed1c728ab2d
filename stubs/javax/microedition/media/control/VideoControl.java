/*
 * Stand-in for the JSR-135 VideoControl, which no served package provides. It holds only the
 * members that PhotoMate calls; a device with video support supplies the real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();
}
