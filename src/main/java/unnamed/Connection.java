/*
 * Wraps one StreamConnection and its two data streams. send is synchronized, so packets sent from
 * different threads never mix their length and body on the wire, and each packet is flushed whole.
 * run blocks in readInt and readFully, builds a Packet of the announced size for each message and
 * passes it to GameApp.onPacket. Any IOException, including the socket closing, ends the loop and
 * is reported once through onDisconnected.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * The socket to the table server. Each packet goes on the wire as an int with the buffer's size
 * followed by the buffer. run() reads packets until the socket closes and hands each to GameApp.
 */
public final class Connection implements Runnable {
	private GameApp app;
	private StreamConnection socket;
	private DataInputStream in;
	private DataOutputStream out;

	public Connection(GameApp app, StreamConnection socket) throws IOException {
		this.app = app;
		this.socket = socket;
		in = socket.openDataInputStream();
		out = socket.openDataOutputStream();
	}

	/**
	 * The table passes -1 as flags: send at once. Returns false when the socket is gone.
	 */
	public synchronized boolean send(Packet packet, int flags) {
		try {
			out.writeInt(packet.data.length);
			out.write(packet.data);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Tells the server that the player is still there (code 109). */
	public boolean keepAlive() {
		Packet packet = new Packet(12);
		packet.writeInt(0, 109);
		// The length 4 counts the bytes after the 8-byte header, here the zero int at offset 8.
		packet.writeInt(4, 4);
		return send(packet, -1);
	}

	public void run() {
		try {
			while (true) {
				int size = in.readInt();
				byte[] buffer = new byte[size];
				in.readFully(buffer);
				Packet packet = new Packet(size);
				packet.load(0, buffer, size);
				app.onPacket(packet);
			}
		} catch (IOException e) {
			app.onDisconnected(this);
		}
	}

	public void close() {
		try {
			in.close();
			out.close();
			socket.close();
		} catch (IOException e) {
		}
	}
}
