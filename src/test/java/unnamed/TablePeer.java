/*
 * Runs the player's side of the game in the headless emulator against a loopback server socket.
 * start launches the MIDlet once per JVM. accept pairs the socket with a daemon reader that queues
 * each length-prefixed packet the player sends, and expect, drain and nothingSent read that queue.
 * receive hands server packets straight to onPacket, and ui runs every key, command or field
 * change on the display's event thread and waits for it. The form and shows helpers poll the
 * display, because screens change on its own thread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screens;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import room.GLWorld;

/**
 * Test helper: starts the MIDlet in the headless emulator with a JAD that points at this peer,
 * the server's end of the player's connection. The tests hand server packets to GameApp.onPacket,
 * as the connection's reader does, and read what the player sends from the socket.
 */
final class TablePeer {
    /**
     * Set once by start and kept for the JVM, so all tests share one emulator and its table.
     */
    static GLWorld world;
    /**
     * The first packet, code 100, of the latest connection.
     */
    private static Packet login;
    private static ServerSocket server;
    /**
     * The accepted connection; closing it is how a test cuts the player off.
     */
    static Socket socket;
    /**
     * Filled by the reader thread, emptied by expect, drain and accept.
     */
    private static final LinkedBlockingQueue<Packet> sent = new LinkedBlockingQueue<Packet>();

    /**
     * Starts the MIDlet once per JVM, or logs in again after the player left, and returns the
     * login it sent.
     */
    static Packet start() throws Exception {
        // A later call reconnects only when network is null, as after the player left; otherwise
        // the earlier login is returned.
        if (world != null) {
            if (world.app.network == null) {
                world.app.connect("127.0.0.1", "" + server.getLocalPort(), "玩家");
                accept();
            }
            return login;
        }
        // Port 0 takes any free port, and a backlog of 1 is enough for the one player.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        File jad = File.createTempFile("table", ".jad");
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        // The port is known only after binding, so the JAD is written afterwards with the server
        // address and user name.
        w.write("MIDlet-1: T, , room.GLWorld\nMIDlet-Name: T\nMIDlet-Vendor: T\nMIDlet-Version: 1.0\n"
                + "Server-Host: 127.0.0.1\nServer-Port: " + server.getLocalPort() + "\nUser-Name: 玩家\n");
        w.close();
        // With the system class loader the MIDlet's classes are the test's own, so the cast to
        // GLWorld below succeeds.
        Headless.main(new String[] { "--propertiesjad", jad.getPath(), "--appclassloader", "system", "room.GLWorld" });
        // Blocks until the MIDlet opens its connection, then waits for its login.
        accept();
        world = (GLWorld) MIDletBridge.getCurrentMIDlet();
        // Sound tips are switched off for every test.
        Settings.soundTips = false;
        return login;
    }

    private static void accept() throws Exception {
        socket = server.accept();
        // A new connection starts with an empty queue, so stale packets cannot satisfy expect.
        sent.clear();
        Thread reader = new Thread() {
            public void run() {
                // An IOException, such as the socket closing, ends the reader quietly.
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // Each frame is a 4-byte big-endian length followed by that many bytes;
                        // the Packet keeps the frame without the length.
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        Packet p = new Packet(b.length);
                        p.load(0, b, b.length);
                        sent.add(p);
                    }
                } catch (IOException e) {
                }
            }
        };
        // Daemon, so a reader blocked on the socket never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        login = expect(100);
    }

    /** The next packet the player sends with this code; others before it are dropped. */
    static Packet expect(int code) throws InterruptedException {
        while (true) {
            // Waits up to 10 s per packet; skipped packets are lost to later calls, so codes must
            // be expected in the order they are sent.
            Packet p = sent.poll(10, TimeUnit.SECONDS);
            if (p == null) {
                throw new AssertionError("the player sent no " + code);
            }
            if (p.readInt(0) == code) {
                return p;
            }
        }
    }

    /** Forgets what the player has sent so far. */
    static void drain() throws InterruptedException {
        // The pause lets packets already on their way land before the queue is cleared.
        Thread.sleep(100);
        sent.clear();
    }

    /**
     * Looks without consuming: after 200 ms it is true when no queued packet has this code, and a
     * packet arriving later escapes it.
     */
    static boolean nothingSent(int code) throws InterruptedException {
        Thread.sleep(200);
        for (Packet p : sent) {
            if (p.readInt(0) == code) {
                return false;
            }
        }
        return true;
    }

    /**
     * The 8-byte header holds the code and the body length: packet(105, 12) writes 4 at offset 4.
     */
    static Packet packet(int code, int size) {
        Packet p = new Packet(size);
        p.writeInt(0, code);
        p.writeInt(4, size - 8);
        return p;
    }

    /** Hands a server packet to the player, as the connection does, and waits until it is handled. */
    static void receive(Packet p) throws InterruptedException {
        // onPacket runs on the test thread; the empty action then completes only after everything
        // queued on the event thread before it.
        world.app.onPacket(p);
        ui(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Runs an action of the player on the display's event thread, as the emulator runs key
     * presses and commands, and waits for it.
     */
    static void ui(final Runnable action) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // An exception on the event thread is kept here and rethrown on the test thread once the
        // latch opens.
        final Throwable[] failure = new Throwable[1];
        world.display.callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        // A 10 s limit turns a blocked event thread into a failure rather than a hang.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is stuck");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** A key pressed and released. */
    static void press(final GameCanvas canvas, final int key) throws InterruptedException {
        ui(new Runnable() {
            public void run() {
                // Press and release run in one event, so no other queued event falls between them.
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            }
        });
    }

    /** A command of a form chosen. */
    static void choose(final Form form, final String label) throws InterruptedException {
        ui(new Runnable() {
            public void run() {
                // Screens.press calls the listener on its own thread, which here is the event
                // thread.
                Screens.press(form, label);
            }
        });
    }

    static GameCanvas seat(int seat, int spectators) throws Exception {
        // An extra block of 44 bytes leaves room for the score ints.
        return seat(seat, spectators, 44);
    }

    /** Seats the player as the stand-in server does: seat, names, a score block. */
    static GameCanvas seat(int seat, int spectators, int extra) throws Exception {
        start();
        // 15 token bytes: with extra 44, records is 24 + 15 + 4 + 44 = 87, and four 24-byte seat
        // entries make the packet 183 bytes.
        byte[] tokens = "1 0 0 0 0 0 0 0".getBytes("US-ASCII");
        int records = 24 + tokens.length + 4 + extra;
        Packet p = packet(101, records + 4 * 24);
        // Body: seat at 8, spectators at 12, token length at 20 and tokens from 24, then the extra
        // block's length and bytes.
        p.writeInt(8, seat);
        p.writeInt(12, spectators);
        p.writeInt(20, tokens.length);
        p.load(24, tokens, tokens.length);
        p.writeInt(24 + tokens.length, extra);
        for (int i = 0; i < 4; i++) {
            // The score ints 0, 10, 20 and 30 sit 12 bytes into the extra block; a shorter block
            // gets none.
            if (extra >= 44) {
                p.writeInt(24 + tokens.length + 4 + 12 + 4 * i, 10 * i);
            }
            // Each seat entry is a 20-byte name followed by its seat number as an int.
            p.writeString(records + 24 * i, "座位" + i, 20);
            p.writeInt(records + 24 * i + 20, i);
        }
        receive(p);
        // Drops what seating made the player send, so a test's expect sees only its own packets.
        drain();
        return world.app.canvas;
    }

    /** The screen shown once the display has caught up, which it does on its own thread. */
    static Displayable current() throws InterruptedException {
        // Polls up to 50 × 40 ms, about 2 s, and returns the current screen even on timeout so the
        // caller's assertSame shows the mismatch.
        for (int i = 0; i < 50 && world.display.getCurrent() != expected; i++) {
            Thread.sleep(40);
        }
        return world.display.getCurrent();
    }

    /**
     * The form that form() returned last; the next form() waits for a different one, so each
     * dialog is taken only once.
     */
    private static Form last;

    /** Waits for the next form: the status screen, a dialog or a form of the table. */
    static Form form() throws InterruptedException {
        // A form that is the same object as last does not count; after about 2 s the current
        // screen is cast anyway and throws if it is not a form.
        for (int i = 0; i < 50 && (!(world.display.getCurrent() instanceof Form) || world.display.getCurrent() == last); i++) {
            Thread.sleep(40);
        }
        last = (Form) world.display.getCurrent();
        return last;
    }

    /** Waits for the form with this title. */
    static Form form(String title) throws InterruptedException {
        // Matches on title alone, so it can return the same form as last.
        for (int i = 0; i < 50 && !(world.display.getCurrent() instanceof Form
                && title.equals(world.display.getCurrent().getTitle())); i++) {
            Thread.sleep(40);
        }
        last = (Form) world.display.getCurrent();
        return last;
    }

    /** The text of the next form. */
    static String text() throws InterruptedException {
        // Takes the form's first item to be a StringItem.
        return ((StringItem) form().get(0)).getText();
    }

    static Form last() {
        return last;
    }

    /**
     * Read by current; only shows sets it.
     */
    private static Displayable expected;

    /** Waits until the display shows this screen and returns what it shows. */
    static Displayable shows(Displayable screen) throws InterruptedException {
        expected = screen;
        return current();
    }

    /** 118805: the banker and both teams' level. */
    static void levels(int banker, int level) throws InterruptedException {
        // Banker in byte 8 and the same level in bytes 9 and 10, one per team.
        Packet p = packet(118805, 32);
        p.writeByte(8, (byte) banker);
        p.writeByte(9, (byte) level);
        p.writeByte(10, (byte) level);
        receive(p);
    }

    /** 118786: deals the player these cards and waits until all are shown (118794). */
    static void deal(int[] cards) throws InterruptedException {
        // Card count at 12 and one byte per card from 36, so card values must fit in a byte.
        Packet p = packet(118786, 36 + cards.length);
        p.writeInt(12, cards.length);
        for (int j = 0; j < cards.length; j++) {
            p.writeByte(36 + j, (byte) cards[j]);
        }
        receive(p);
        // Returns only after the player sends 118794, once the whole hand is shown.
        expect(118794);
    }

    /** A packet whose seat is one byte at 8 and the given ints follow from 12. */
    static void receiveSeat(int code, int seat, int[] ints) throws InterruptedException {
        Packet p = packet(code, 12 + 4 * ints.length);
        p.writeByte(8, (byte) seat);
        for (int i = 0; i < ints.length; i++) {
            p.writeInt(12 + 4 * i, ints[i]);
        }
        receive(p);
    }

    /**
     * Copies count card values starting at from; a range past the end throws.
     */
    static int[] values(Card[] cards, int from, int count) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = cards[from + i].card;
        }
        return v;
    }
}
