/*
 * Stand-in for the phone's Nokia UI API class, which no registry serves: a Canvas that takes the
 * whole screen. Only what this program uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
