// Stand-in for the game's table server (not the real server): one table, seat 1 for the person, three bots.
// Run: java stubs/TableServer.java HOST PORT [--seed N] [--refuse-exit]   (type "help" on stdin)
// Frames: int N, then N bytes of packet (int code at 0, int length at 4, body). See the protocol notes.

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs one card table over TCP. Each connection gets a reader thread that decodes length-prefixed
 * frames and passes them to handle under the server's lock. A single timer thread drives the three
 * bot seats through later, which drops any task once tableGen has moved on. The first login takes
 * seat 1 on a reset table; later logins become watchers that get copies of everything sent to that
 * seat, or are refused while watching is switched off. A round goes from dealt through calling,
 * burying, overcall and play to scoring and back to idle. A stdin console thread injects seat,
 * status, chat, message and exit-request packets.
 */
public class TableServer {
    static final int HUMAN = 1; // the person's seat; 0, 2, 3 are bots

    static final int LOGIN = 100, TABLE_INFO = 101, REFUSED = 102, TEXT = 103, CHAT_JOIN = 104,
            CHAT_STATE = 105, CHAT = 106, KEEPALIVE = 109, LEAVE = 110, FORCE_LEAVE = 529,
            SEAT_OFF = 553, SEAT_ON = 554, READY = 118785, DEAL = 118786, CALL = 118788,
            NO_CALL = 118789, BURY = 118791, BOTTOM = 118792, TURN = 118793, DEAL_SEEN = 118794,
            PLAY_BEGIN = 118795, PLAY = 118796, WARN = 118797, SCORE = 118799, AUTO = 118800,
            WATCH_FLAG = 118804, LEVELS = 118805, STATUS = 118806, EXIT_ASK = 118807,
            EXIT_ANSWER = -2147364841;

    static final int IDLE = 0, DEALT = 1, CALLING = 2, BURYING = 3, OVERCALL = 4, PLAYING = 5;

    /** One client connection: the person (role 1), a watcher (role 2) or not logged in (0). */
    static final class Conn {
        final Socket sock;
        final DataOutputStream out;
        int role, seat = -1;
        boolean chat, closed;

        Conn(Socket s) throws IOException { sock = s; out = new DataOutputStream(s.getOutputStream()); }

        synchronized void send(byte[] p) {
            if (closed) return;
            try { out.writeInt(p.length); out.write(p); out.flush(); } catch (IOException e) { close(); }
        }

        void close() {
            closed = true;
            try { sock.close(); } catch (IOException e) { /* already closed */ }
        }
    }

    final String host;
    final int port;
    final long seed;
    final boolean refuseExit;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    final List<Conn> conns = new ArrayList<Conn>();
    final List<Conn> watchers = new ArrayList<Conn>();
    Conn player;
    boolean allowWatch = true;

    // table state (a fresh table per login of the person)
    Random rnd;
    final String[] names = new String[4];
    final boolean[] offline = new boolean[4];
    int[] levels = new int[2];          // even team (0+2), odd team (1+3)
    int[] seatPoints = new int[4];
    int nextBanker = -1, tableGen, roundGen, round, phase = IDLE, toAct = HUMAN;
    boolean selfExitPending, autoMarked;
    int botAsking = -1;

    // round state
    final List<List<Integer>> hands = new ArrayList<List<Integer>>();
    final List<List<Integer>> plays = new ArrayList<List<Integer>>();
    int[] bottom = new int[8];
    int banker, lv, trumpSuit = -1, lastCaller = -1, callGen;
    int[] overOrder = new int[3];
    int overIdx, leader, turn, leadCount, nbPoints, lastWinner;
    boolean buryInOvercall;

    TableServer(String host, int port, long seed, boolean refuseExit) {
        this.host = host; this.port = port; this.seed = seed; this.refuseExit = refuseExit;
        for (int i = 0; i < 4; i++) { hands.add(new ArrayList<Integer>()); plays.add(null); }
        freshTable();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: java stubs/TableServer.java HOST PORT [--seed N] [--refuse-exit]");
            return;
        }
        long seed = 1;
        boolean refuse = false;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--seed") && i + 1 < args.length) seed = Long.parseLong(args[++i]);
            else if (args[i].equals("--refuse-exit")) refuse = true;
            else System.out.println("unknown option " + args[i]);
        }
        new TableServer(args[0], Integer.parseInt(args[1]), seed, refuse).run();
    }

    void run() throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(host));
        log("listening on " + host + ":" + port + " (seed " + seed + (refuseExit ? ", bots refuse exit" : "") + ")");
        Thread console = new Thread(new Runnable() { public void run() { console(); } }, "console");
        console.setDaemon(true);
        console.start();
        while (true) {
            final Socket s = ss.accept();
            s.setTcpNoDelay(true);
            final Conn c = new Conn(s);
            synchronized (this) { conns.add(c); }
            log("connection from " + s.getRemoteSocketAddress());
            new Thread(new Runnable() { public void run() { serve(c); } }, "client").start();
        }
    }

    void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.sock.getInputStream());
            while (true) {
                int n = in.readInt();
                if (n < 8 || n > 65536) throw new IOException("bad frame length " + n);
                byte[] p = new byte[n];
                in.readFully(p);
                synchronized (this) {
                    try { handle(c, p); } catch (RuntimeException e) { log("error handling packet: " + e); }
                }
            }
        } catch (IOException e) {
            // connection over
        } finally {
            synchronized (this) { disconnected(c); }
        }
    }

    // ---- packets -------------------------------------------------------------------------

    static void putInt(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (24 - 8 * i));
    }

    static int getInt(byte[] b, int o) {
        if (o < 0 || o + 4 > b.length) return 0;
        return ((b[o] & 255) << 24) | ((b[o + 1] & 255) << 16) | ((b[o + 2] & 255) << 8) | (b[o + 3] & 255);
    }

    static byte[] pk(int code, int size) {
        byte[] b = new byte[size];
        putInt(b, 0, code); putInt(b, 4, size - 8);
        return b;
    }

    static String getStr(byte[] b, int o, int w) {
        int n = 0;
        while (n < w && o + n < b.length && b[o + n] != 0) n++;
        return new String(b, o, n, StandardCharsets.UTF_8);
    }

    static void putStr(byte[] b, int o, String s, int w) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        int n = t.length;
        if (n > w) { // cut at a character boundary
            n = w;
            while (n > 0 && (t[n] & 0xC0) == 0x80) n--;
        }
        System.arraycopy(t, 0, b, o, n);
    }

    static byte[] seatByte(int code, int seat) { byte[] b = pk(code, 12); b[8] = (byte) seat; return b; }

    static byte[] seatInt(int code, int seat) { byte[] b = pk(code, 12); putInt(b, 8, seat); return b; }

    static byte[] text(int code, String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        byte[] b = pk(code, 12 + t.length);
        putInt(b, 8, t.length);
        System.arraycopy(t, 0, b, 12, t.length);
        return b;
    }

    byte[] tableInfo(int seat, int spectators) {
        byte[] tok = (toAct + " 0 0 0 0 0 0 0").getBytes(StandardCharsets.US_ASCII);
        int L = tok.length;
        byte[] b = pk(TABLE_INFO, 24 + L + 4 + 44 + 4 * 24);
        putInt(b, 8, seat); putInt(b, 12, spectators); putInt(b, 20, L);
        System.arraycopy(tok, 0, b, 24, L);
        int o = 24 + L;
        putInt(b, o, 44);
        for (int s = 0; s < 4; s++) putInt(b, o + 4 + 12 + 4 * s, seatPoints[s]);
        o += 48;
        for (int s = 0; s < 4; s++) { putStr(b, o + 24 * s, names[s], 20); putInt(b, o + 24 * s + 20, s); }
        return b;
    }

    byte[] statuses() {
        byte[] b = pk(STATUS, 24);
        for (int i = 0; i < 4; i++) {
            int st = phase == IDLE ? (i == HUMAN ? 1 : 2) : 1;
            if (i == HUMAN && autoMarked) st = 32;
            if (offline[i]) st = 4;
            putInt(b, 8 + 4 * i, st);
        }
        return b;
    }

    byte[] levelsPacket(int bankerSeat) {
        byte[] b = pk(LEVELS, 32);
        b[8] = (byte) bankerSeat; b[9] = (byte) levels[0]; b[10] = (byte) levels[1];
        for (int m = 0; m < 4; m++) putInt(b, 16 + 4 * m, seatPoints[m]);
        return b;
    }

    byte[] callPacket(int seat, int code, int count) {
        byte[] b = pk(CALL, 20);
        b[8] = (byte) seat; putInt(b, 12, code); putInt(b, 16, count);
        return b;
    }

    byte[] eightCards(int code, int seat, int[] cards, boolean withCount) {
        byte[] b = pk(code, 20);
        b[8] = (byte) seat;
        if (withCount) b[10] = (byte) (cards == null ? 0 : 8);
        if (cards != null) for (int i = 0; i < 8; i++) b[12 + i] = (byte) cards[i];
        return b;
    }

    /** Sends to the person and (as copies) to every watcher. */
    void toTable(byte[] p) {
        if (player != null) player.send(p);
        for (int i = 0; i < watchers.size(); i++) watchers.get(i).send(p);
    }

    static void log(String s) { System.out.println(s); System.out.flush(); }

    /** Runs a task later on the timer thread, under the table lock, if the table is still the same. */
    void later(long ms, final Runnable r) {
        final int g = tableGen;
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (TableServer.this) {
                    if (g != tableGen) return;
                    try { r.run(); } catch (RuntimeException e) { log("error in timer task: " + e); }
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    // ---- incoming packets ---------------------------------------------------------------

    static String codeName(int code) {
        switch (code) {
            case LOGIN: return "LOGIN"; case CHAT_JOIN: return "CHAT_JOIN"; case CHAT: return "CHAT";
            case KEEPALIVE: return "KEEPALIVE"; case LEAVE: return "LEAVE"; case FORCE_LEAVE: return "FORCE_LEAVE";
            case READY: return "READY"; case DEAL_SEEN: return "DEAL_SEEN"; case NO_CALL: return "NO_CALL";
            case CALL: return "CALL"; case BURY: return "BURY"; case PLAY: return "PLAY"; case AUTO: return "AUTO";
            case WATCH_FLAG: return "ALLOW_WATCH"; case EXIT_ASK: return "EXIT_ASK"; case EXIT_ANSWER: return "EXIT_ANSWER";
            default: return "UNKNOWN";
        }
    }

    void handle(Conn c, byte[] p) {
        int code = getInt(p, 0);
        String who = c.seat < 0 ? "-" : String.valueOf(c.seat);
        String head = "<- " + code + " " + codeName(code) + " seat " + who;
        switch (code) {
            case KEEPALIVE: log("<- 109 keep-alive from seat " + who); return;
            case BURY: log(head + " cards " + bytesList(p, 12, 8)); break;
            case PLAY: log(head + " cards " + playCards(p)); break;
            case WATCH_FLAG: log(head + " flag " + getInt(p, 12)); break;
            case CALL: log(head + " code " + getInt(p, 12) + " count " + getInt(p, 16)); break;
            case EXIT_ANSWER: log(head + " from seat " + getInt(p, 12) + " agree " + getInt(p, 20)); break;
            case CHAT: log(head + " " + getStr(p, 8, 20) + ": " + getStr(p, 32, Math.max(0, Math.min(getInt(p, 28), p.length - 32)))); break;
            case CHAT_JOIN: log(head + " join " + getInt(p, 8)); break;
            default: log(head);
        }
        if (code == LOGIN) { login(c, p); return; }
        if (c.role == 0) { log("   not logged in, ignored"); return; }
        switch (code) {
            case CHAT_JOIN:
                c.chat = getInt(p, 8) != 0;
                c.send(seatInt(CHAT_STATE, c.chat ? 1 : 0));
                return;
            case CHAT: toChat(p); return;
            case LEAVE:
            case FORCE_LEAVE:
                if (c == player) leaveTable("the player left (" + code + ")", "玩家离开了牌桌，游戏结束。");
                else { watchers.remove(c); c.close(); log("   watcher left"); }
                return;
            default:
        }
        if (c != player) { log("   watcher packet ignored"); return; }
        switch (code) {
            case READY: startRound(); break;
            case DEAL_SEEN: if (phase == DEALT) { phase = CALLING; log("   calling is open"); botCall(); } break;
            case CALL: onCall(getInt(p, 12), getInt(p, 16)); break;
            case NO_CALL: onNoCall(); break;
            case BURY: onBury(p); break;
            case PLAY: onPlay(p); break;
            case AUTO: onAuto(); break;
            case WATCH_FLAG: allowWatch = getInt(p, 12) != 0; break;
            case EXIT_ASK: onExitAsk(); break;
            case EXIT_ANSWER: onExitAnswer(getInt(p, 20) == 1); break;
            default: log("   unknown code, ignored");
        }
    }

    void toChat(byte[] p) {
        for (int i = 0; i < conns.size(); i++) if (conns.get(i).chat && conns.get(i).role != 0) conns.get(i).send(p);
    }

    static String bytesList(byte[] p, int o, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n && o + i < p.length; i++) sb.append(i == 0 ? "" : ",").append(p[o + i]);
        return sb.toString();
    }

    static String playCards(byte[] p) {
        int n = getInt(p, 12);
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n && 44 + 32 * k + 32 <= p.length; k++) sb.append(k == 0 ? "" : ",").append(getInt(p, 44 + 32 * k + 28));
        return sb.toString();
    }

    void login(Conn c, byte[] p) {
        if (c.role != 0) { log("   already logged in, ignored"); return; }
        if (player == null) {
            freshTable();
            player = c; c.role = 1; c.seat = HUMAN;
            String n = getStr(p, 8, 20);
            names[HUMAN] = n.length() == 0 ? "玩家" : n;
            c.send(tableInfo(HUMAN, 0));
            log("   " + names[HUMAN] + " takes seat " + HUMAN + " (fresh table)");
        } else if (!allowWatch) {
            c.send(text(REFUSED, "该玩家不允许旁观。")); c.close();
            log("   watching forbidden: refused");
        } else {
            c.role = 2; c.seat = 4 + HUMAN; watchers.add(c);
            c.send(tableInfo(c.seat, phase == IDLE ? 0 : 1));
            c.send(statuses());
            log("   watcher seated as " + c.seat);
        }
    }

    void disconnected(Conn c) {
        conns.remove(c);
        c.close();
        if (c == player) leaveTable("the player's connection closed", "玩家已断线，游戏结束。");
        else if (watchers.remove(c)) log("watcher connection closed");
    }

    /** The person leaves: free the seat, end the round, tell and close the watchers. */
    void leaveTable(String why, String watcherText) {
        if (player == null) return;
        log("   " + why + ": seat " + HUMAN + " freed, round ended");
        Conn c = player;
        player = null; c.close();
        for (int i = 0; i < watchers.size(); i++) {
            if (watcherText != null) watchers.get(i).send(text(TEXT, watcherText));
            watchers.get(i).close();
        }
        watchers.clear();
        freshTable();
    }

    void freshTable() {
        tableGen++; roundGen++;
        rnd = new Random(seed);
        phase = IDLE; round = 0; nextBanker = -1; toAct = HUMAN; botAsking = -1;
        levels = new int[2]; seatPoints = new int[4];
        selfExitPending = false; autoMarked = false; allowWatch = true;
        int k = 1;
        for (int s = 0; s < 4; s++) {
            offline[s] = false;
            if (s != HUMAN) names[s] = "机器人" + (k++);
        }
    }

    // ---- cards ---------------------------------------------------------------------------

    boolean isTrump(int c) { return c >= 52 || c % 13 == lv || (trumpSuit >= 0 && c / 13 == trumpSuit); }

    int effSuit(int c) { return isTrump(c) ? 4 : c / 13; }

    /** Strength among trumps. */
    int trumpPower(int c) {
        if (c >= 52) return c + 7; // 53 -> 60, 52 -> 59
        if (c % 13 == lv) return c / 13 == trumpSuit ? 58 : 57;
        return 40 + c % 13;
    }

    /** Order for "lowest": non-trumps by rank, then trumps by strength. */
    int low(int c) { return isTrump(c) ? 1000 + trumpPower(c) * 4 : (c % 13) * 4 + c / 13; }

    static int points(int c) {
        if (c >= 52) return 0;
        int r = c % 13;
        return r == 3 ? 5 : (r == 8 || r == 11) ? 10 : 0;
    }

    List<Integer> sortedLow(List<Integer> cards) {
        List<Integer> l = new ArrayList<Integer>(cards);
        Collections.sort(l, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) { return low(a) - low(b); }
        });
        return l;
    }

    static String sorted(List<Integer> cards) {
        List<Integer> l = new ArrayList<Integer>(cards); Collections.sort(l);
        return l.toString();
    }

    static int countOf(List<Integer> hand, int card) {
        int n = 0;
        for (int i = 0; i < hand.size(); i++) if (hand.get(i) == card) n++;
        return n;
    }

    /** True when every card is in the hand (as a multiset). */
    static boolean holds(List<Integer> hand, List<Integer> cards) {
        List<Integer> copy = new ArrayList<Integer>(hand);
        for (int i = 0; i < cards.size(); i++) if (!copy.remove(cards.get(i))) return false;
        return true;
    }

    static void removeAll(List<Integer> hand, List<Integer> cards) {
        for (int i = 0; i < cards.size(); i++) hand.remove(cards.get(i));
    }

    // ---- a round ------------------------------------------------------------------------

    void startRound() {
        if (phase != IDLE) { log("   round under way, ready ignored"); return; }
        roundGen++; round++; autoMarked = false;
        for (int s = 0; s < 4; s++) toTable(seatByte(READY, s));
        List<Integer> deck = new ArrayList<Integer>();
        for (int i = 0; i < 108; i++) deck.add(i % 54);
        Collections.shuffle(deck, rnd);
        for (int s = 0; s < 4; s++) {
            hands.get(s).clear();
            hands.get(s).addAll(deck.subList(s * 25, s * 25 + 25));
            plays.set(s, null);
        }
        for (int i = 0; i < 8; i++) bottom[i] = deck.get(100 + i);
        if (nextBanker < 0) nextBanker = botSeats()[rnd.nextInt(3)]; // first round: a bot unless somebody calls
        banker = nextBanker;
        lv = levels[banker % 2]; // the level rank is fixed for the round (the client takes it from 118805)
        trumpSuit = -1; lastCaller = -1; toAct = HUMAN;
        toTable(levelsPacket(banker));
        byte[] b = pk(DEAL, 36 + 25);
        putInt(b, 12, 25);
        List<Integer> h = hands.get(HUMAN);
        for (int i = 0; i < 25; i++) b[36 + i] = (byte) (int) h.get(i);
        toTable(b);
        phase = DEALT;
        log("   round " + round + ": dealt; level rank " + lv + ", banker if nobody calls: seat " + banker);
        log("   seat " + HUMAN + " hand " + sorted(h));
        log("   bottom " + sorted(toList(bottom)));
    }

    static int[] botSeats() {
        int[] r = new int[3];
        int k = 0;
        for (int s = 0; s < 4; s++) if (s != HUMAN) r[k++] = s;
        return r;
    }

    static List<Integer> toList(int[] a) {
        List<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < a.length; i++) l.add(a[i]);
        return l;
    }

    /** Whether the hand really holds what the call claims. */
    boolean validCall(List<Integer> hand, int code, int count) {
        if (code >= 0 && code <= 3) return (count == 1 || count == 2) && countOf(hand, code * 13 + lv) >= count;
        if (code == 52 || code == 53) return count == 2 && countOf(hand, code) >= 2;
        if (code >= 54 && code <= 58) return countOf(hand, 29) >= 2;
        return false;
    }

    static int suitOfCall(int code) {
        if (code >= 0 && code <= 3) return code;
        if (code >= 54 && code <= 57) return code - 54;
        return -1; // jokers or 58: no trump suit
    }

    void onCall(int code, int count) {
        List<Integer> hand = hands.get(HUMAN);
        if (phase == DEALT || phase == CALLING) {
            if (!validCall(hand, code, count)) { log("   call not backed by the hand, ignored"); return; }
            phase = CALLING; lastCaller = HUMAN; trumpSuit = suitOfCall(code);
            toTable(callPacket(HUMAN, code, count));
            log("   seat " + HUMAN + " calls " + code + " x" + count + " (trump suit " + trumpSuit + ")");
            final int g = ++callGen;
            final int rg = roundGen;
            later(5000, new Runnable() { public void run() {
                if (g == callGen && rg == roundGen) { log("   calling time is up"); closeCalling(); }
            } });
        } else if (phase == OVERCALL && overOrder[overIdx] == HUMAN) {
            if (!(count == 2 || code >= 54) || !validCall(hand, code, count)) {
                log("   overcall needs a backed pair or a 54..58 call, ignored");
                return;
            }
            banker = HUMAN; trumpSuit = suitOfCall(code);
            toTable(callPacket(HUMAN, code, count));
            log("   seat " + HUMAN + " calls over the bottom: now banker, trump suit " + trumpSuit);
            giveBottom(true);
        } else {
            log("   no calling now, ignored");
        }
    }

    /** Two seconds into the calling, the first bot after the player that holds a level card calls it. */
    void botCall() {
        final int rg = roundGen;
        later(2000, new Runnable() { public void run() {
            if (rg != roundGen || phase != CALLING || lastCaller >= 0) return;
            for (int k = 1; k < 4; k++) {
                int seat = (HUMAN + k) % 4;
                for (int suit = 0; suit < 4; suit++) {
                    int n = Math.min(2, countOf(hands.get(seat), suit * 13 + lv));
                    if (n == 0) continue;
                    lastCaller = seat; trumpSuit = suit;
                    toTable(callPacket(seat, suit, n));
                    log("   seat " + seat + " calls suit " + suit + " x" + n);
                    return;
                }
            }
        } });
    }

    void onNoCall() {
        if (phase == DEALT || phase == CALLING) closeCalling();
        else if (phase == OVERCALL && overOrder[overIdx] == HUMAN) { log("   seat " + HUMAN + " passes"); overIdx++; nextOvercall(); }
        else log("   nothing to pass, ignored");
    }

    void closeCalling() {
        if (phase != DEALT && phase != CALLING) return;
        callGen++;
        if (lastCaller >= 0) {
            banker = lastCaller;
            log("   calling closed: banker seat " + banker + " (caller)");
        } else {
            log("   calling closed, nobody called: banker seat " + banker);
            if (banker != HUMAN) botDeclare(banker);
        }
        giveBottom(false);
    }

    /** A bot banker names a suit in which it holds level cards (the most such cards). */
    void botDeclare(int seat) {
        List<Integer> h = hands.get(seat);
        int best = -1, n = 0;
        for (int s = 0; s < 4; s++) {
            int k = Math.min(2, countOf(h, s * 13 + lv));
            if (k > n) { n = k; best = s; }
        }
        if (best < 0) { log("   seat " + seat + " holds no level card: no trump suit"); return; }
        trumpSuit = best;
        toTable(callPacket(seat, best, n));
        log("   seat " + seat + " declares suit " + best + " x" + n);
    }

    /** The banker takes the 8 bottom cards, then buries 8. */
    void giveBottom(boolean inOvercall) {
        buryInOvercall = inOvercall; phase = BURYING; toAct = banker;
        hands.get(banker).addAll(toList(bottom));
        toTable(eightCards(BOTTOM, banker, banker == HUMAN ? bottom : null, true));
        if (banker == HUMAN) { log("   bottom to seat " + HUMAN + ", waiting for its bury"); return; }
        final int seat = banker;
        final int rg = roundGen;
        later(1000, new Runnable() {
            public void run() {
                if (rg != roundGen || phase != BURYING || banker != seat) return;
                List<Integer> cards = sortedLow(hands.get(seat)).subList(0, 8);
                buried(seat, new ArrayList<Integer>(cards));
            }
        });
    }

    void onBury(byte[] p) {
        if (phase != BURYING || banker != HUMAN) { log("   no bury expected, ignored"); return; }
        List<Integer> cards = new ArrayList<Integer>();
        for (int i = 0; i < 8; i++) cards.add((int) p[12 + i]);
        if (!holds(hands.get(HUMAN), cards)) { warn(11, "buried cards not in hand"); return; }
        buried(HUMAN, cards);
    }

    void buried(int seat, List<Integer> cards) {
        removeAll(hands.get(seat), cards);
        for (int i = 0; i < 8; i++) bottom[i] = cards.get(i);
        toTable(eightCards(BURY, seat, bottom, false));
        log("   seat " + seat + " buries " + cards + ", hand now " + hands.get(seat).size());
        if (buryInOvercall) overIdx++;
        else { for (int i = 0; i < 3; i++) overOrder[i] = (banker + 1 + i) % 4; overIdx = 0; }
        nextOvercall();
    }

    /** Each other seat in order after the banker may call over the bottom. */
    void nextOvercall() {
        while (overIdx < 3 && overOrder[overIdx] == banker) overIdx++;
        if (overIdx >= 3) { startPlay(); return; }
        final int s = overOrder[overIdx];
        phase = OVERCALL; toAct = s;
        toTable(seatInt(TURN, s));
        log("   seat " + s + " may call over the bottom");
        if (s == HUMAN) return;
        final int rg = roundGen;
        later(1000, new Runnable() {
            public void run() {
                if (rg != roundGen || phase != OVERCALL || overOrder[overIdx] != s) return;
                log("   seat " + s + " passes");
                overIdx++;
                nextOvercall();
            }
        });
    }

    void startPlay() {
        phase = PLAYING; nbPoints = 0;
        toTable(seatByte(PLAY_BEGIN, banker));
        log("   play begins: banker seat " + banker + " leads; trump suit " + trumpSuit + ", level rank " + lv);
        newTrick(banker, 600);
    }

    void newTrick(int lead, long botDelay) {
        leader = lead; leadCount = 0;
        for (int s = 0; s < 4; s++) plays.set(s, null);
        promptTurn(lead, botDelay);
    }

    void promptTurn(final int seat, long botDelay) {
        turn = seat; toAct = seat;
        if (seat == HUMAN) return;
        final int rg = roundGen;
        later(botDelay, new Runnable() { public void run() {
            if (rg == roundGen && phase == PLAYING && turn == seat && plays.get(seat) == null) play(seat, botChoice(seat));
        } });
    }

    /** A bot leads its single lowest card; else follows the led suit with its lowest cards. */
    List<Integer> botChoice(int seat) {
        List<Integer> h = sortedLow(hands.get(seat));
        List<Integer> pick = new ArrayList<Integer>();
        if (plays.get(leader) == null) { pick.add(h.get(0)); return pick; }
        int want = leadCount;
        int suit = effSuit(plays.get(leader).get(0));
        for (int i = 0; i < h.size() && pick.size() < want; i++) if (effSuit(h.get(i)) == suit) pick.add(h.get(i));
        for (int i = 0; i < h.size() && pick.size() < want; i++) if (effSuit(h.get(i)) != suit) pick.add(h.get(i));
        return pick;
    }

    void onPlay(byte[] p) {
        if (phase != PLAYING || turn != HUMAN || plays.get(HUMAN) != null) { log("   not the player's turn, ignored"); return; }
        int n = getInt(p, 12);
        boolean leading = plays.get(leader) == null;
        if (n < 1 || n > hands.get(HUMAN).size() || 44 + 32 * n > p.length || (!leading && n != leadCount)) {
            warn(5, "wrong number of cards");
            return;
        }
        List<Integer> cards = new ArrayList<Integer>();
        for (int k = 0; k < n; k++) cards.add(getInt(p, 44 + 32 * k + 28));
        if (!holds(hands.get(HUMAN), cards)) { warn(11, "cards not in hand"); return; }
        if (autoMarked) { autoMarked = false; toTable(statuses()); }
        play(HUMAN, cards);
    }

    void warn(int code, String why) {
        log("   " + why + ": warning " + code);
        toTable(seatInt(WARN, code));
    }

    void onAuto() {
        if (phase != PLAYING || turn != HUMAN || plays.get(HUMAN) != null) { log("   not the player's turn, ignored"); return; }
        autoMarked = true;
        toTable(statuses());
        log("   playing for seat " + HUMAN);
        play(HUMAN, botChoice(HUMAN));
    }

    void play(int seat, List<Integer> cards) {
        removeAll(hands.get(seat), cards);
        plays.set(seat, cards);
        if (seat == leader) leadCount = cards.size();
        int done = 0;
        for (int s = 0; s < 4; s++) if (plays.get(s) != null) done++;
        boolean over = done == 4;
        int next = (seat + 1) % 4;
        int trickPts = 0;
        if (over) {
            next = trickWinner();
            for (int s = 0; s < 4; s++) for (int i = 0; i < plays.get(s).size(); i++) trickPts += points(plays.get(s).get(i));
            if (next % 2 != banker % 2) { nbPoints += trickPts; seatPoints[next] += trickPts; }
        }
        byte[] b = pk(PLAY, 44 + 32 * cards.size());
        putInt(b, 8, seat); putInt(b, 12, cards.size()); b[24] = (byte) next;
        putInt(b, 28, over ? 1 : 0); putInt(b, 32, nbPoints);
        for (int j = 0; j < cards.size(); j++) { b[44 + 32 * j + 20] = 1; putInt(b, 44 + 32 * j + 28, cards.get(j)); }
        toTable(b);
        log("   seat " + seat + " plays " + cards + (over ? "" : ", next seat " + next));
        if (!over) { promptTurn(next, 600); return; }
        lastWinner = next;
        log("   trick to seat " + next + " (" + trickPts + " points); non-banker points " + nbPoints);
        if (!hands.get(0).isEmpty()) { newTrick(next, 1200); return; }
        final int rg = roundGen;
        later(1000, new Runnable() { public void run() { if (rg == roundGen && phase == PLAYING) roundEnd(); } });
    }

    /** Highest trump (by strength), else highest card of the led suit; ties go to the earlier play. */
    int trickWinner() {
        int suit = effSuit(plays.get(leader).get(0));
        int best = -1, win = leader;
        for (int k = 0; k < 4; k++) {
            int s = (leader + k) % 4;
            List<Integer> l = plays.get(s);
            for (int i = 0; i < l.size(); i++) {
                int c = l.get(i);
                int v = isTrump(c) ? 100 + trumpPower(c) : (c / 13 == suit ? c % 13 : -1);
                if (v > best) { best = v; win = s; }
            }
        }
        return win;
    }

    void roundEnd() {
        boolean nbLast = lastWinner % 2 != banker % 2;
        int bottomPts = 0;
        for (int i = 0; i < 8; i++) bottomPts += points(bottom[i]);
        int total = nbPoints + (nbLast ? bottomPts * 2 : 0);
        if (nbLast) seatPoints[lastWinner] += bottomPts * 2;
        int bt = banker % 2;
        if (total < 80) { // the banker team keeps the bank and goes up
            levels[bt] = Math.min(12, levels[bt] + 1);
            nextBanker = (banker + 2) % 4;
        } else { // the other team takes the bank, and goes up from 120
            nextBanker = (banker + 1) % 4;
            if (total >= 120) levels[1 - bt] = Math.min(12, levels[1 - bt] + 1);
        }
        byte[] b = pk(SCORE, 52);
        b[8] = 2; b[9] = (byte) banker; b[10] = (byte) levels[0]; b[11] = (byte) levels[1];
        b[16] = (byte) Math.min(127, nbPoints); // trick points only: the client adds bottom x multiplier
        putInt(b, 20, nbLast ? 1 : 0);
        for (int i = 0; i < 8; i++) b[44 + i] = (byte) bottom[i];
        toTable(b);
        toTable(levelsPacket(nextBanker));
        phase = IDLE; toAct = HUMAN;
        log("   round " + round + " over: non-banker points " + nbPoints + (nbLast ? " + bottom " + bottomPts + "x2" : "")
                + " = " + total + "; levels even " + levels[0] + " odd " + levels[1] + "; next banker seat " + nextBanker
                + "; seat points " + seatPoints[0] + " " + seatPoints[1] + " " + seatPoints[2] + " " + seatPoints[3]);
    }

    // ---- leaving --------------------------------------------------------------------------

    void onExitAsk() {
        selfExitPending = true;
        toTable(seatInt(EXIT_ASK, HUMAN));
        final int[] bots = botSeats();
        for (int i = 0; i < 3; i++) {
            final int seat = bots[i];
            final boolean lastOne = i == 2;
            later(500L * (i + 1), new Runnable() {
                public void run() {
                    if (!selfExitPending) return;
                    byte[] b = pk(EXIT_ANSWER, 24);
                    putInt(b, 12, seat); putInt(b, 16, 2); putInt(b, 20, refuseExit ? 0 : 1);
                    toTable(b);
                    log("   seat " + seat + (refuseExit ? " refuses" : " agrees to") + " the exit");
                    if (!lastOne) return;
                    selfExitPending = false;
                    if (!refuseExit) {
                        toTable(text(TEXT, "所有玩家都同意了您的退出请求，游戏结束。"));
                        leaveTable("all agreed to the exit", null);
                    }
                }
            });
        }
    }

    void onExitAnswer(boolean agree) {
        if (botAsking < 0) { log("   answer to its own exit request"); return; }
        int s = botAsking;
        botAsking = -1;
        if (!agree) { log("   the player refuses seat " + s + "'s exit"); return; }
        String t = names[s] + "离开了，游戏结束。";
        toTable(text(TEXT, t));
        leaveTable("seat " + s + " left with the player's consent", null);
    }

    // ---- console --------------------------------------------------------------------------

    void console() {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) continue;
                synchronized (this) {
                    try { command(line); } catch (RuntimeException e) { log("bad command: " + e); }
                }
            }
        } catch (IOException e) {
            // stdin gone: keep serving
        }
    }

    void command(String line) {
        String[] w = line.split("\\s+", 3);
        String cmd = w[0];
        if (cmd.equals("help")) {
            log("commands: off S | on S | status A B C D | msg TEXT | drop | ask S | say S TEXT | help");
        } else if ((cmd.equals("off") || cmd.equals("on")) && w.length > 1) {
            int s = Integer.parseInt(w[1]) & 3;
            offline[s] = cmd.equals("off");
            byte[] b = pk(offline[s] ? SEAT_OFF : SEAT_ON, 28);
            putStr(b, 8, names[s], 20);
            toTable(b);
            log("-> " + (offline[s] ? 553 : 554) + " seat " + s + " " + names[s]);
        } else if (cmd.equals("status")) {
            String[] v = line.substring(6).trim().split("\\s+");
            byte[] b = pk(STATUS, 24);
            for (int i = 0; i < 4; i++) putInt(b, 8 + 4 * i, Integer.parseInt(v[i]));
            toTable(b);
            log("-> 118806 statuses " + line.substring(6).trim());
        } else if (cmd.equals("msg") && line.length() > 4) {
            String t = line.substring(4).trim();
            List<Conn> all = new ArrayList<Conn>(conns);
            for (int i = 0; i < all.size(); i++) if (all.get(i).role != 0) all.get(i).send(text(TEXT, t));
            log("-> 103 \"" + t + "\" to all; closing them");
            watchers.clear();
            if (player != null) leaveTable("server message", null);
            for (int i = 0; i < all.size(); i++) if (all.get(i).role != 0) all.get(i).close();
        } else if (cmd.equals("drop")) {
            if (player == null) { log("no player"); return; }
            player.close(); // the reader thread then frees the seat
            log("dropping the player's connection");
        } else if (cmd.equals("ask") && w.length > 1) {
            int s = Integer.parseInt(w[1]);
            if (s < 0 || s > 3 || s == HUMAN) { log("ask: a bot seat please"); return; }
            botAsking = s;
            toTable(seatInt(EXIT_ASK, s));
            log("-> 118807 seat " + s + " asks to leave");
        } else if (cmd.equals("say") && w.length > 2) {
            int s = Integer.parseInt(w[1]) & 3;
            byte[] t = w[2].getBytes(StandardCharsets.UTF_8);
            byte[] b = pk(CHAT, 32 + t.length);
            putStr(b, 8, names[s], 20); putInt(b, 28, t.length);
            System.arraycopy(t, 0, b, 32, t.length);
            toChat(b);
            log("-> 106 " + names[s] + ": " + w[2]);
        } else {
            log("unknown command (try help)");
        }
    }
}
