/*
 * Starts the game on the first startApp call by building a DetonatorCanvas, running it on its own
 * thread and making it the current screen; exitApp ends the MIDlet through the static instance.
 */
package velveria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DetonatorAPP extends MIDlet {

    private DetonatorCanvas game;
    private boolean        started    = false;
    public static DetonatorAPP instance;
    private Thread            gameThread;
    /** Creates a new instance of DetonatorAPP */
    public DetonatorAPP() {
    }
    
    protected final void destroyApp(boolean unconditional) {
        }

    protected final  void  pauseApp() {
    }
    
    public static final void exitApp() {
        // This needs startApp to have run first, or instance is still null.
        instance.notifyDestroyed();
        instance = null;
    }

    protected void startApp() {
        // The platform may call startApp again after a pause, so the canvas and thread are set up
        // only once.
        if  ( started == false ) {
            started = true;
            game =  new DetonatorCanvas();
            instance = this;
            if ( gameThread == null ) {
                gameThread  = new Thread( game );
                gameThread.start();
            }
            Display.getDisplay( this ).setCurrent( game );
        }
    }
    
}
