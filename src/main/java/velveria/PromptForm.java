/*
 * A single shared notice form with one OK command. open records the display and the screen to
 * return to, and can replace the title and text, then returns the form. showPrompt makes the form
 * current, and OK switches back to the saved screen. All state is held in static fields, so each
 * open call replaces the return target of the previous one.
 */
package velveria;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final  class  PromptForm    extends Form implements    CommandListener {
    private static Display     display;
    /**
     * The form is built when the class loads, and its constructor assigns okCommand.
     */
    private static PromptForm instance    = new PromptForm();
    private static Command         okCommand;
    private static Displayable     returnScreen;
    
    private PromptForm() {
        super( "\u63d0\u793a" );
        this.append( "\u4eb2\u7231\u7684\u670b\u53cb\uff0c\u60a8\u73a9\u7684\u6e38\u620f\u662f\u4f53\u9a8c\u7248\uff0c" +
        "\u5982\u679c\u60a8\u5bf9\u8fd9\u6b3e\u6e38\u620f\u6709\u5174\u8da3\uff0c\u8bf7\u767b\u9646\u767e\u5b9d\u7bb1" +
        "\u4e0b\u8f7d\u5b8c\u5168\u7248\u672c\uff0c\u8c22\u8c22\u60a8\u7684\u652f\u6301\u3002\u8fd4\u56de\u6e38\u620f" +
        "\u540e\u8bf7\u6309\u8df3\u8dc3\u952e\u7ee7\u7eed\u3002" );
        okCommand = new Command( "\u786e\u5b9a", Command.OK, 0 );
        this.addCommand( okCommand );
        this.setCommandListener( this );
    }
    
    public  final void commandAction( Command c, Displayable d ) {
        if ( c == okCommand ) {
            display.setCurrent( returnScreen );
        }
    }
    
    public  final static PromptForm open( String title, String prompt, Display display, Displayable return_to ) {
        if ( display == null || return_to == null ) {
            throw  new NullPointerException();
        }
        PromptForm.display = display;
        PromptForm.returnScreen = return_to;
        // With a null prompt, the existing text, title and command are kept.
        if ( prompt != null ) {
            instance.deleteAll();
            if ( title != null ) {
                instance.setTitle( title );
            }
            instance.append( prompt );
            instance.addCommand( okCommand );
        }
        return  instance;
    }
    
    /**
     * This uses the display saved by open, so open must be called first.
     */
    public  final void showPrompt() {
        PromptForm.display.setCurrent( PromptForm.instance );
    }
}
