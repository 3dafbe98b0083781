/*
 * Every show variant funnels into open, which records the callback, the reason and one answer code
 * per label, then builds a Form with one Command per label and puts it on the display. The first
 * label becomes an OK command and the rest become BACK commands, with priorities 1, 2 and so on.
 * commandAction finds the pressed command's index, restores the earlier screen first and only then
 * calls onDialogResult, so the callback can move to another screen afterwards. One instance holds
 * one dialog's state, and opening again on it replaces that state.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A dialog shown over the current screen. Closing it goes back to the callback's screen (when the
 * callback is one) or to the screen it was shown over, then tells the callback which button was
 * chosen and the reason the dialog was shown with, so the callback may move on to another screen.
 */
public final class AlertDialog implements CommandListener {
	public static final int OK = 1;
	public static final int BACK = 2;
	public static final int NO = 3;
	/** Set by the MIDlet when it starts. */
	public static Display display;

	private Displayable previous;
	private UiCallback callback;
	private int reason;
	private Command[] commands;
	private int[] answers;

	/** One OK button. */
	public final void show(String title, String text, UiCallback callback) {
		open(title, text, callback, 0, new String[] { "确定" }, new int[] { OK });
	}

	/** A question: OK or BACK. */
	public final void show(String title, String text, UiCallback callback, int reason) {
		open(title, text, callback, reason, new String[] { "确定", "返回" }, new int[] { OK, BACK });
	}

	/** An info dialog: one button with the given label, which answers 31. */
	public final void show(String title, String text, UiCallback callback, int reason, String label, int buttons) {
		open(title, text, callback, reason, new String[] { label }, new int[] { 31 });
	}

	/** A yes-or-no question: OK or BACK. */
	public final void showConfirm(String title, String text, UiCallback callback, int reason) {
		open(title, text, callback, reason, new String[] { "是", "否" }, new int[] { OK, BACK });
	}

	public final void showMessage(String title, String text) {
		show(title, text, null);
	}

	public final void showNotice(String title, String text) {
		show(title, text, null);
	}

	private void open(String title, String text, UiCallback callback, int reason, String[] labels, int[] answers) {
		this.callback = callback;
		this.reason = reason;
		this.answers = answers;
		// With a null callback or a callback that is not a screen, closing returns to whatever was
		// current before this form replaced it.
		previous = (callback instanceof Displayable) ? (Displayable) callback : display.getCurrent();
		Form form = new Form(title);
		form.append(text);
		commands = new Command[labels.length];
		for (int i = 0; i < labels.length; i++) {
			commands[i] = new Command(labels[i], (i == 0) ? Command.OK : Command.BACK, i + 1);
			form.addCommand(commands[i]);
		}
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public final void commandAction(Command command, Displayable screen) {
		for (int i = 0; i < commands.length; i++) {
			if (commands[i] == command) {
				display.setCurrent(previous);
				if (null != callback) {
					// answers runs parallel to commands, so answers[i] belongs to the i-th label;
					// for example, the second button of showConfirm gives BACK (2).
					callback.onDialogResult(answers[i], reason);
				}
			}
		}
	}
}
