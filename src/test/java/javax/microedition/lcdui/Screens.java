/*
 * Finds the first command on a screen whose label equals the given text exactly and calls the
 * screen's listener with it on the calling thread. If no command has that label, the test fails
 * and the message names the screen's title.
 */
package javax.microedition.lcdui;

/**
 * Test helper: presses a command of a screen by its label, as the emulator's soft key would.
 */
public final class Screens {
    public static void press(Displayable screen, String label) {
        for (int i = 0; i < screen.getCommands().size(); i++) {
            Command command = (Command) screen.getCommands().elementAt(i);
            if (command.getLabel().equals(label)) {
                screen.getCommandListener().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }
}
