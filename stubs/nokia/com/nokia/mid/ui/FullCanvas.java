// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a Canvas
// that runs in full-screen mode, done through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
