/*
 * connect starts a thread that opens the socket, sends the login and then becomes the Connection's
 * reader loop. Each received packet and each disconnect is posted again with callSerially, so
 * handle and disconnected run on the display's event thread, in turn with the clock tick and key
 * events. Code 101 builds the seat list and the canvas and starts the round; after that, codes the
 * session does not handle go to the table. leave clears network and table before closing, so a
 * later disconnect report from that connection is ignored.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * The player's session at a table: the connection, the seats as the server lists them, the last
 * packet, the chat, and leaving the table. Packets of the table go to GameTable.dispatchMessage;
 * the session's own codes are handled here: 101 seated, 102 refused, 103 a server message,
 * 105 chat joined or left, 106 a chat message.
 */
public final class GameApp implements UiCallback {
	/** The last packet received; while seating, the table info that readRoomInfo reads. */
	public Packet packet;
	/** The four seats, listed from the seat before the player's own. */
	public Surface[] seats = new Surface[4];
	public GameTable table;
	public Connection network;
	/** In the table's chat: the server confirmed the join. */
	public boolean inRoom;
	/** The avatar strip, when a screen before the table loaded it already. */
	public Image sharedSheet;
	/** The chat messages of this table, oldest first. */
	public Vector chatLines = new Vector();
	private GLWorld world;
	GameCanvas canvas;
	private String userName;

	public GameApp(GLWorld world) {
		this.world = world;
	}

	/**
	 * Connects and logs in on a thread of its own, which then reads the server's packets.
	 */
	public void connect(final String host, final String port, final String user) {
		userName = user;
		new Thread() {
			public void run() {
				try {
					Connection connection = new Connection(GameApp.this,
							(StreamConnection) Connector.open("socket://" + host + ":" + port));
					login(connection);
					connection.run();
				} catch (IOException e) {
					// Only a failure to open the socket or its streams ends up here; once
					// connected, read errors come back through onDisconnected.
					world.showStatus("无法连接游戏服务器 " + host + ":" + port);
				}
			}
		}.start();
	}

	/** Sends the login (code 100) over a new connection. */
	public void login(Connection connection) {
		network = connection;
		Packet login = new Packet(28);
		login.writeInt(0, 100);
		// A body length of 20 covers the user name field at offset 8, cut or zero-padded to 20
		// bytes, which gives the 28-byte packet.
		login.writeInt(4, 20);
		login.writeString(8, userName, 20);
		network.send(login, -1);
	}

	/** Handles a packet on the display's event thread, where the screens are drawn. */
	public void onPacket(final Packet p) {
		world.display.callSerially(new Runnable() {
			public void run() {
				handle(p);
			}
		});
	}

	private void handle(Packet p) {
		int code = p.readInt(0);
		if (code == 101) {
			onSeated(p);
		} else if (code == 102) {
			leave();
			world.showStatus(p.readString(12, p.readInt(8)));
		} else if ((code == 103) && (null != table)) {
			table.showMessage(0, p.readString(12, p.readInt(8)));
		} else if (code == 105) {
			inRoom = (p.readInt(8) == 1);
		} else if (code == 106) {
			// Chat layout: a 20-byte sender name field at offset 8, the text length at 28 and the
			// text from 32, the same layout sendChat writes.
			chatLines.addElement(p.readString(8, 20) + "：" + p.readString(32, p.readInt(28)));
			if (canvas.chatActive) {
				canvas.chatScreen.open(true);
			}
			canvas.onChatEvent(1);
		} else if (null != table) {
			packet = p;
			table.dispatchMessage(code, p);
		}
	}

	/**
	 * The table info (101): int seat at 8, spectators at 12, the tokens and the extra block that
	 * readRoomInfo reads, then a record of 24 bytes for each seat 0..3: name, then avatar number.
	 */
	private void onSeated(Packet p) {
		packet = p;
		RoundInfo info = new RoundInfo();
		info.seat = p.readInt(8);
		info.spectators = p.readInt(12);
		// records first points past a block that starts at 24 and whose length is the int at 20,
		// then skips a second block whose length int sits at records. Example: the int at 20 is 8
		// and the int at 32 is 4, so records is 32 + 4 + 4 = 40.
		int records = 24 + p.readInt(20);
		records += 4 + p.readInt(records);
		for (int k = 0; k < 4; k++) {
			Surface user = new Surface();
			// Lists seats starting one before the player's: seat 2 gives seats 1, 2, 3, 0 at
			// indices 0 to 3, so the player's own seat is always index 1.
			user.seatNo = (short) ((info.seat + 3 + k) % 4);
			user.name = p.readString(records + 24 * user.seatNo, 20);
			user.avatar = p.readInt(records + 24 * user.seatNo + 20);
			seats[k] = user;
		}
		if (null == canvas) {
			canvas = new GameCanvas(world, this);
		}
		if (canvas.startRound(info)) {
			world.display.setCurrent(canvas);
			if (ImageLoader.settings.chatEnabled) {
				setChatEnabled(true);
			}
		} else {
			world.showStatus("进入游戏桌失败");
		}
	}

	/** Joins (104 with 1) or leaves (104 with 0) the table's chat. */
	public void setChatEnabled(boolean on) {
		if (!on) {
			inRoom = false;
		}
		Packet p = new Packet(12);
		p.writeInt(0, 104);
		p.writeInt(4, 4);
		p.writeInt(8, on ? 1 : 0);
		if (null != network) {
			network.send(p, -1);
		}
	}

	public void sendChat(String text) {
		byte[] bytes = Packet.encode(text);
		Packet p = new Packet(32 + bytes.length);
		p.writeInt(0, 106);
		// The body length is 24 bytes of name field and text length plus the text; for example, 6
		// text bytes give 30 and a 38-byte packet.
		p.writeInt(4, 24 + bytes.length);
		p.writeString(8, userName, 20);
		p.writeInt(28, bytes.length);
		p.load(32, bytes, bytes.length);
		network.send(p, -1);
	}

	/**
	 * Leaves the table: tells the server (110), closes the connection and shows the status
	 * screen.
	 */
	public void leaveTable() {
		if (null == network) {
			return;
		}
		Packet p = new Packet(12);
		p.writeInt(0, 110);
		p.writeInt(4, 4);
		p.writeInt(8, table.seats[1].seatNo);
		network.send(p, -1);
		leave();
		world.showStatus("您已离开游戏桌。");
	}

	private void leave() {
		Connection connection = network;
		// Clearing network before the close means the reader's later onDisconnected finds a
		// different connection and returns without acting.
		network = null;
		table = null;
		inRoom = false;
		connection.close();
	}

	/**
	 * A connection that ends without the player leaving: a watcher is told through the table, a
	 * seated player on the status screen.
	 */
	public void onDisconnected(final Connection connection) {
		world.display.callSerially(new Runnable() {
			public void run() {
				disconnected(connection);
			}
		});
	}

	private void disconnected(Connection connection) {
		if (connection != network) {
			return;
		}
		// A watcher stays at the table with only a warning: network stays set, and the connection
		// is not closed here.
		if ((null != table) && table.isObserver) {
			table.warnDisconnected();
		} else {
			leave();
			world.showStatus("与游戏服务器的连接中断。");
		}
	}

	/** After the server's message has been read. */
	public void onDialogResult(int choice, int reason) {
		world.showStatus("游戏已结束。");
	}
}
