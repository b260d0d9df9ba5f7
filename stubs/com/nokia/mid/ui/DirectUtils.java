// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils: hands out a DirectGraphics that draws into
// the given MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
