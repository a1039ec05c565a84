/*
 * Stand-in for Nokia's UI API, which no package registry serves: a Canvas that runs full screen,
 * so the game owns the whole display (it draws 176x208).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
