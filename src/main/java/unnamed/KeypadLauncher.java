/*
 * Opens a device virtual keypad for text entry. When the user finishes, the typed text is stored
 * in keypadInput, the keypad is destroyed, and the stored command is sent to the stored listener.
 */
package unnamed;

import com.lge.oem.virtualkeypad.VirtualKeypad;
import com.lge.oem.virtualkeypad.VirtualKeypadListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public final class KeypadLauncher implements VirtualKeypadListener {
    public Command command;
    public CommandListener listener;
    public String keypadInput;
    public VirtualKeypad keypad;

    public KeypadLauncher(String title, String defaultText, int maxLength, int mode) {
        this.keypad = new VirtualKeypad(title, defaultText, maxLength, mode);
        this.keypad.setVirtualKeypadListener(this);
    }

    public final void show() {
        this.keypad.invokeKeypad();
    }

    public final void setCompletionCommand(CommandListener commandListener, Command command) {
        this.listener = commandListener;
        this.command = command;
    }

    /**
     * setCompletionCommand must have been called before this point, since listener is used here.
     * The listener receives a null Displayable.
     */
    public final void virtualKeypadCompleted(String input) {
        this.keypadInput = input;
        this.keypad.destroyKeypad();
        this.listener.commandAction(this.command, null);
    }
}
