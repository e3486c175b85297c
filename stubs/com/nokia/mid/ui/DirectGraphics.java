// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (Nokia UI API, not served by any registry):
// only the image drawing the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	/** manipulation: 0x2000 flips horizontally, 0x4000 vertically. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
