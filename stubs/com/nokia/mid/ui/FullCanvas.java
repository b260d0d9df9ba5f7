// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (no registry serves the Nokia UI API): a
// Canvas that takes the whole screen. Key codes, soft keys included, reach keyPressed as the
// host sends them.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
