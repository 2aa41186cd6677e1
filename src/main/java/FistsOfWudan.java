import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; instance and canvas are static, so they outlive a pause and resume.
 */
public class FistsOfWudan extends MIDlet {
    public static FistsOfWudan instance = null; // Singleton instance
    public static GameCanvas canvas; // Pointer to the GameCanvas

    /**
     * Called when the MIDlet is started.
     * Ensures that only one instance of the GameCanvas is created and
     * sets it as the current display.
     */
    public void startApp() {
        System.out.println(Runtime.getRuntime().freeMemory()); // Log available memory

        // startApp runs again on every resume, so the canvas and menu are built only the first
        // time, while setCurrent below runs on every call.
        if (FistsOfWudan.instance == null) {
            FistsOfWudan.instance = this;

            FistsOfWudan.canvas = new GameCanvas();
            System.out.println(Runtime.getRuntime().freeMemory()); // Memory check
            FistsOfWudan.canvas.initMenu(); // Initialize the game menu
            System.out.println(Runtime.getRuntime().freeMemory()); // Memory check
        }

        // Set the game canvas as the active display
        Display.getDisplay(this).setCurrent(FistsOfWudan.canvas);
    }

    /**
     * Called when the MIDlet is destroyed.
     * Currently does nothing, but this method must exist in the MIDP lifecycle.
     */
    public void destroyApp(boolean unconditional) {
    }

    /** Responsible for cleanly exiting the game */
    public static void exitApp() {
        // Relies on startApp having set instance, and instance is null after this, so a second
        // call has no MIDlet to use.
        FistsOfWudan.instance.destroyApp(true);    // Destroy MIDlet
        FistsOfWudan.instance.notifyDestroyed(); // Notify platform
        Display.getDisplay(FistsOfWudan.instance).setCurrent(null); // Clear screen
        FistsOfWudan.instance = null; // Null out the singleton
    }

    /** Called when the MIDlet is paused (e.g., phone call, alert). */
    public void pauseApp() {
    }
}
