/*
 * Rebuilds the form from app.chatLines every time it opens and places the input field after the
 * messages, so GameApp calls open(true) again when a line arrives while chat is active. Send skips
 * empty text and clears the field after passing the text to GameApp.sendChat. Any other command
 * returns to the canvas and tells it onChatEvent(2).
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The table's chat: the messages so far and a field to write one. Sending goes to the server
 * through GameApp; going back returns to the table.
 */
public final class ChatScreen implements CommandListener {
	private GameCanvas canvas;
	private GameApp app;
	private Form form;
	private TextField input;
	private Command sendCommand = new Command("发送", Command.OK, 1);
	private Command backCommand = new Command("返回", Command.BACK, 2);

	public ChatScreen(GameCanvas canvas, String userName, GameApp app) {
		this.canvas = canvas;
		this.app = app;
		form = new Form("聊天室 - " + userName);
		input = new TextField("发言：", "", 40, TextField.ANY);
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
	}

	/**
	 * true shows the screen with every message of the table; false goes back to the table.
	 */
	public final void open(boolean show) {
		Display display = canvas.gameWorld.display;
		if (show) {
			// deleteAll also removes the input field, which is why it is appended again each time;
			// the text typed in it is kept.
			form.deleteAll();
			for (int i = 0; i < app.chatLines.size(); i++) {
				form.append((String) app.chatLines.elementAt(i) + "\n");
			}
			form.append(input);
			display.setCurrent(form);
		} else {
			display.setCurrent(canvas);
			canvas.onChatEvent(2);
		}
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command == sendCommand) {
			if (input.getString().length() > 0) {
				app.sendChat(input.getString());
				input.setString("");
			}
		} else {
			open(false);
		}
	}
}
