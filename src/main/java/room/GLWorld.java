/*
 * Sets up the table client on the first startApp only: it builds the status form, reads the JAD
 * properties and hands the connection to GameApp. It then starts a clock thread. Later startApp
 * calls return at once, because display is already set. The clock thread posts tick through
 * callSerially every 200 ms, so GameTable.onTick runs on the event thread in turn with packet
 * handling, and it stops once destroyApp clears running. showStatus puts the status form back, and
 * GameApp uses it on failure or when leaving.
 */
package room;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.AlertDialog;
import unnamed.GameApp;
import unnamed.GameTable;
import unnamed.ImageLoader;

/**
 * The MIDlet. It shows a status screen while it connects to the table server that the JAD names
 * (Server-Host, Server-Port) and logs in as User-Name; GameApp then shows the table. A clock
 * thread gives the table the time five times a second. The status screen's one command ends the
 * MIDlet.
 */
public final class GLWorld extends MIDlet implements CommandListener, Runnable {
	public Display display;
	public GameApp app;
	private Form status;
	private boolean running;

	protected void startApp() {
		if (null != display) {
			return;
		}
		display = Display.getDisplay(this);
		// AlertDialog reads this static field, so it has to be set before any dialog opens.
		AlertDialog.display = display;
		status = new Form("牌桌");
		status.addCommand(new Command("退出", Command.EXIT, 1));
		status.setCommandListener(this);
		showStatus("正在连接游戏服务器...");
		ImageLoader.config.userName = getAppProperty("User-Name");
		app = new GameApp(this);
		app.connect(getAppProperty("Server-Host"), getAppProperty("Server-Port"), ImageLoader.config.userName);
		running = true;
		new Thread(this).start();
	}

	/** Gives the table the time on the display's event thread. */
	private Runnable tick = new Runnable() {
		public void run() {
			// app.table is null before seating and after leaving, and the tick is skipped then.
			GameTable table = app.table;
			if (null != table) {
				table.onTick(System.currentTimeMillis());
			}
		}
	};

	public void run() {
		while (running) {
			display.callSerially(tick);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}

	public void showStatus(String text) {
		status.deleteAll();
		status.append(text);
		display.setCurrent(status);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void commandAction(Command command, Displayable screen) {
		// The status form carries only the exit command, so any command ends the MIDlet.
		destroyApp(true);
		notifyDestroyed();
	}
}
