// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that covers the
// whole screen. The host delivers the soft keys to a full-screen Canvas as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
