/*
 * Keeps the client-side state of one four-seat card table in step with a game server. Incoming
 * packets enter through dispatchMessage, which routes each protocol code to a handler; most
 * handlers are synchronized and update seats, the hand, played and history cards and the trump and
 * level fields, then set the canvas stage, buttons and countdown and repaint. Outgoing actions are
 * built by the send methods as small packets headed by a code, a length and the sender's seat
 * number, and passed to the owner's network. Seats are stored relative to seats[0].seatNo, and
 * handlers treat relative seat 1 as this client's own while the hand's card count lives in
 * seats[3]. sortHand, sortCards and applyPairBonus give each card a weight and keep the visible
 * hand in descending weight order, which countRun and the declaration checks rely on.
 */
package unnamed;

/*******************************************************************************
 * 游戏桌面逻辑...
 *
 */
public final class GameTable
     implements GameEventListener, NetworkListener 
{
    /**
     * 已经发牌
     */
    public boolean dealt = false;
    
    /**
     * 本次叫牌或出牌的座位座号
     */
    private int currentSeat;

    /**
     * 扣底牌的座位座号
     */
    public int lastSeat;

    /**
     * 桌上四个座位的座号牌数得分...
     */
    public Seat[] seats;

    //游戏界面...
    private GameCanvas canvas;
    
    /**
     * Set by updateButtons to whether canCallLevel(53) holds at the moment button 7 is enabled.
     */
    public boolean jokerFlag;

    /**
     * trumpSeat is the relative seat of the latest declaration, trumpSuit the suit used for the
     * sort order (forced to 4 for values 52 and 53 or when levelRank is 13), and trumpValue the
     * declared value modulo 54 before that override.
     */
    public int trumpSeat, trumpSuit, trumpValue;

    /**
     * Number of cards in the current declaration, clamped by onTrumpRevealed to a row of
     * playedCards; the declaration rules in updateButtons and canCallLevel compare hand counts
     * against it.
     */
    public int comboCount;

    /**
     * Rank being played this hand, taken from the level of the banker's side; the value 13
     * switches dealing, button and bottom-card handling to a separate path.
     */
    public int levelRank;

    //上一轮出牌数...
    public int previousCount;

    /**
     * Set when a declaration value of 54 or more arrives; onPlayerTurn then clears three display
     * slots instead of comboCount.
     */
    public boolean bottomSent;

    /**
     * Until the first declaration arrives, sortCards ignores trumpSuit and uses order mode 3.
     */
    private boolean trumpDeclared;

    /**
     * roundEnded is set when a trick finishes and cleared by the next round update after it
     * archives the counts and clears the table.
     */
    public boolean trumpRevealed, roundEnded;

    /**
     * True when the seat number given to readRoomInfo is above 3; observers get no action buttons
     * and never send replies to exit requests.
     */
    public boolean isObserver;

    //本桌游戏者的座号...
    private int mySeat;
    
    /**
     * Highest trick score reported during this hand; onPlayerReady resets it, and only a higher
     * score collects point cards into specialCards.
     */
    public int bestScore;
    
    /**
     * pointCount is the next free slot in specialCards during play and is overwritten by
     * onScoreReport with the final count.
     */
    public int bankerSeat, requestCount, selectedCount, pointCount;

    /**
     * Int read at offset 28 of a round update; the value 1 marks the trick as finished.
     */
    private int finishedFlag;
    
    /**
     * Set when the room has spectators and cleared by onScoreReport and showMessage; while set,
     * most handlers skip repaints unless viewerMode is on.
     */
    public boolean spectating;
    
    /**
     * Relative seat of the last exit request, so 1 means this client asked; sendCancel(true)
     * resets it to 0, after which onExitAnswer ignores answers.
     */
    private int exitRequestSeat;

    /**
     * 已发出退出请求...
     */
    private boolean exitRequested;
    
    /**
     * viewerMode is turned on by onPlayerStatus and makes every "not observer and not spectating,
     * or viewerMode" repaint test pass.
     */
    public boolean viewerMode, firstRound, suppressHints;
    
    //上次活动时间...
    private long lastActivityTime;

    /**
     * Five flags: entries 0 to 3 track whether declaring in that suit is allowed, entry 4 whether
     * the values 52 or 53 may be declared.
     */
    public boolean[] seatEnabled;

    /**
     * 各座位的积分
     */
    public int[] seatPoints, levels, scores, playCounts, 
                  roundCounts, prevRoundCounts;

    /**
     * 手牌, 分牌, 底牌
     */
    public Card[] hand, specialCards, bottomCards;
    
    /**
     * 各座位本轮出牌
     * 各座位上一轮出牌
     */
    public Card[][] playedCards, historyCards;

    /**
     * 当前选中牌数
     */
    public int selectedTotal;

    /**
     * Only the per-seat arrays and flags are created here; hand, specialCards, bottomCards,
     * playedCards and historyCards are not, and the handlers index hand up to 32 and playedCards
     * as 4 by 25, so they must be assigned with at least those sizes before the first deal.
     */
    public GameTable(GameCanvas paramGameCanvas)
    {
        this.canvas = paramGameCanvas;
        this.playCounts = new int[4];
        this.levels = new int[4];
        this.scores = new int[4];
        this.seats = new Seat[4];
        this.seatPoints = new int[4];
        this.firstRound = true;
        this.previousCount = 0;
        this.pointCount = 0;
        this.viewerMode = false;
        this.seatEnabled = new boolean[5];
        this.roundCounts = new int[4];
        this.prevRoundCounts = new int[4];
        
        for (int i = 0; i < this.seats.length; i++) {
            this.seats[i] = new Seat();
        }
    }

    /**
     * Reads the room snapshot from the owner's current packet: the total size at offset 4, a token
     * string whose length is at 20 and bytes at 24, and an optional extra block whose length
     * follows the tokens. Returns 4 on success and 0 when a length is out of range, leaving the
     * fields read so far in place.
     */
    synchronized public int readRoomInfo(RoundInfo root)
    {
        this.lastActivityTime = System.currentTimeMillis();
        Packet packet = canvas.owner.packet;
        // A seat number above 3 marks an observer but still maps onto a table seat, so seat 5
        // gives mySeat 1 with isObserver true.
        this.mySeat = root.seat % 4;
        
        if (root.seat > 3) isObserver = true;
        else
        	this.isObserver = false;
        int total = packet.readInt(4);
                
        boolean[] arrayOfBoolean = new boolean[4];
        for (int j = 0; j < 4; j++) {
            arrayOfBoolean[j] = false;
        }
        // Copies identity from the owner's seat list into the table's own Seat objects and
        // remembers the source seat as owner, which the exit dialogs read names from.
        for (int k = 0; k < 4; k++) {
            this.seats[k].seatNo = canvas.owner.seats[k].seatNo;
            this.seats[k].name = canvas.owner.seats[k].name;
            this.seats[k].owner = canvas.owner.seats[k];
            this.seats[k].formatValue();
            arrayOfBoolean[k] = true;
            this.seats[k].avatar = canvas.owner.seats[k].avatar;
        }
        
        for (int n = 0; n < 4; n++) {
            if (false == arrayOfBoolean[n]) { return 0; }
        }
        
        // The token length must fit inside the total minus the 16 bytes of fixed header around it;
        // a negative or oversized value aborts before any allocation.
        int len = packet.readInt(20);
        if (len < 0 || len > total - 16) {
            return 0;
        }
        if (len != 0) {
            byte[] arrayOfByte = new byte[len];
            packet.readBytes(24, arrayOfByte, len);

            // Token 1 is the current seat; tokens 2 to 8 are parsed only for their range check,
            // and a malformed token throws NumberFormatException from parseToken.
            int i = parseToken(arrayOfByte, len, 1);
            if (i != -1) this.currentSeat = i;
            parseToken(arrayOfByte, len, 2);
            parseToken(arrayOfByte, len, 3);
            parseToken(arrayOfByte, len, 4);
            parseToken(arrayOfByte, len, 5);
            parseToken(arrayOfByte, len, 6);
            parseToken(arrayOfByte, len, 7);
            parseToken(arrayOfByte, len, 8);
        }
        
        if (root.spectators > 0) {
            this.spectating = true;
        }
        
        int extraLen;
        // The extra block sits right after the tokens as a 4-byte length at 24 + len followed by
        // its bytes, and is only read when the total shows bytes beyond the tokens.
        if ((total > 24 + len) && ((extraLen = packet.readInt(24 + len)) != 0)) {
          
            if (extraLen < 0 || extraLen > total - 20 - len) {
                return 0;
            }
        	byte[] arrayOfByte = new byte[extraLen];
            
            packet.readBytes(24 + len + 4, arrayOfByte, extraLen); 
            Packet localPacket = new Packet(extraLen);
            localPacket.load(0, arrayOfByte, extraLen);
            
            // Observers and spectators take each seat's score from the extra block at 12 + seatNo
            // * 4, so seat number 2 reads offset 20; the 44-byte minimum is checked first.
            if ((this.isObserver) || (this.spectating))
            {
                if (extraLen < 44) {
                    return 0;
                }
                
                for (int i = 0; i < 4; i++)
                {
                    int m = this.seats[i].seatNo;
                    
                    this.scores[i] = localPacket.readInt(12 + m * 4);
                    this.seats[i].formatValue();
                }
            }
        }

        // Stage 0 is set only once every length check has passed.
        canvas.stage = 0;
        return 4;
    }

    /**
     * 统一的数据包处理分派接口...
     */
    public boolean dispatchMessage(int what, Packet paramPacket)
    {
        // 游戏服务器通讯协议码...
        switch (what) {
        case -2147364841:
            onExitAnswer(paramPacket);
            break;
        // Codes 553 and 554 share one handler and differ only in the status written to the
        // matching seat.
        case 553:
            setSeatStatus(paramPacket, false);
            break;
        case 554:
            setSeatStatus(paramPacket, true);
            break;
        case 118785:
            onPlayerReady(paramPacket);
            break;
        case 118786:                        //*** 发牌 ***/
            onDealCards(paramPacket);
            break;
        case 118788:
            onTrumpRevealed(paramPacket);
            break;
        case 118791:
            onBottomCardsSet(paramPacket);
            break;
        case 118792:
            onKittyRevealed(paramPacket);
            break;
        case 118793:
            onTurnChanged(paramPacket);
            break;
        case 118795:
            onPlayerTurn(paramPacket);
            break;
        case 118796:
            onRoundUpdate(paramPacket);
            break;
        case 118797:
            onWarningReceived(paramPacket);
            break;
        case 118799:
            onScoreReport(paramPacket);
            break;
        case 118805:
            onLevels(paramPacket);
            break;
        case 118806:
            onPlayerStatus(paramPacket);
            break;
        case 118807:
            onExitRequest(paramPacket);
            break;
        default:
            break;
        }
        
        return true;
    }

    /**
     * Reads a name of up to 20 bytes at offset 8 and sets every seat with that exact name to
     * status 1 when enabled or 4 otherwise; seats with no name are skipped.
     */
    private boolean setSeatStatus(Packet packet, boolean enabled)
    {
        String seatName      = packet.readString(8, 20);
        for (int i = 0; i < seats.length; i++) {
            if ((seats[i].name != null) && (seatName.compareTo(seats[i].name) == 0))
            {
                seats[i].status = enabled ? 1 : 4;
                canvas.repaint();
            }
        }
        return true;
    }

    /**
     * Marks the sender ready with status 2 and resets bestScore for the coming hand; for this
     * client's own seat the ready button is hidden and the confirm control disabled.
     */
    synchronized private boolean onPlayerReady(Packet packet)
    {
        int seat = 0;
        this.bestScore = 0;
        seat = toRelativeSeat(packet.readByte(8));
       
        if (seat == 1) {
           this.canvas.actionButtons[0].visible = false;
        }
        
        this.seats[seat].status = 2;
        
        // Each relative seat maps to its own canvas area: 0 to 11, 1 to 13, 2 to 10, 3 to 12.
        switch (seat) {
        case 0:
            this.canvas.repaintArea(11);
            break;
        case 1:
            this.canvas.setConfirmEnabled(false);
            this.canvas.repaintArea(13);
            break;
        case 2:
            this.canvas.repaintArea(10);
            break;
        case 3:
            this.canvas.repaintArea(12);
            break;
        }
        return true;
    }

    /**
     * Loads the dealt hand, clears every played slot and chooses how the cards appear: all at once
     * for the level-13 path and for passive viewers, or left hidden at count 0 otherwise.
     */
    synchronized private boolean onDealCards(Packet packet)
    {
        for (int i = 0; i < 4; i++) {
            this.seats[i].status = 1;
            this.canvas.repaintArea(i);
        }

        this.dealt = true;
        this.canvas.overlayVisible = false;
        int i = 0;

        // The card count at offset 12 is clamped to 0..hand.length before indexing, and each card
        // is one byte starting at offset 36.
        i = packet.readInt(12);
        if (i < 0) {
            i = 0;
        } else if (i > this.hand.length) {
            i = this.hand.length;
        }

        for (int j = 0; j < i; j++) {
            byte n = packet.readByte(36 + j);
            hand[j].setCardIndex(n);
            this.hand[j].visible = false;
        }

        for (int m = 0; m < 4; m++)
        {
            for (int n = 0; n < 25; n++)
            {
                this.playedCards[m][n].visible = false;
                this.playedCards[m][n].setCardIndex(-2);
            }
        }

        if (!this.isObserver)
        {
        	this.canvas.countdownRunning = false;
            // With levelRank 13 the whole hand is shown and sorted at once, declaration buttons
            // appear only if hasHeartFivePair holds, and sendDealSeen goes out at once; returning
            // here skips the stage assignment below, which sendDealSeen makes itself.
            if (this.levelRank == 13)
            {
                this.seats[3].cardCount = i;
                for (int k = 0; k < i; k++) {
                    this.hand[k].visible = true;
                }
                sortHand();
                this.canvas.resetCardPositions();
                if (hasHeartFivePair())
                {
                    for (int k = 0; k < 6; k++) {
                        this.canvas.actionButtons[3 + k].visible = true;
                    }
                    this.canvas.actionButtons[2].visible = true;
                    updateButtons();
                }
                this.canvas.repaint();
                sendDealSeen();
                return true;
            }
            this.canvas.actionButtons[2].visible = true;
            for (int m = 0; m < 6; m++) {
                this.canvas.actionButtons[3 + m].visible = true;
            }
        }

        this.canvas.stage = 3;
        
        // Observers and spectators not in viewer mode see the full hand immediately and start no
        // reveal thread.
        if (((this.isObserver) || (this.spectating)) && (!this.viewerMode))
        {
            this.seats[3].cardCount = i;
            
            for (int m = 0; m < i; ) {
                this.hand[m].visible = true;
                m++;
            }
            
            updateButtons();
            sortHand();
            this.canvas.resetCardPositions();
            
            return true;
        }

        // The count stays 0 so the dealt cards remain hidden until the count is raised one card at
        // a time, as showAllCards does, and the ActionThread runs outside this lock.
        this.seats[3].cardCount = 0;
        // 逐张显示发到的牌
        ActionThread t = new ActionThread(this,1,null);
        t.start();
        return true;
    }

    /**
     * Sets the banker and each side's level, then picks levelRank as the level of the banker's
     * side; the bytes at 9 and 10 are swapped between seats[0] and seats[1] depending on whether
     * mySeat is odd or even.
     */
    public synchronized boolean onLevels(Packet packet)
    {
        int j = 0;
        int k = 0;
        this.bankerSeat = toRelativeSeat(packet.readByte(8));

        // For an odd mySeat, byte 9 is seats[0] and byte 10 seats[1]; with bytes 4 and 7 and the
        // banker at relative seat 3, levelRank becomes 7, the level stored in seats[1].
        if ((this.mySeat != 0) && (this.mySeat != 2))
        {
            j = packet.readByte(9);
            
            this.seats[0].level = j;
            k = packet.readByte(10);
            
            this.seats[1].level = k;

            if ((this.bankerSeat == 1) || (this.bankerSeat == 3))
            {
                this.levelRank = k;
            }
            else
            {
                this.levelRank = j;
            }
        }
        else
        {
            // For an even mySeat the bytes land the other way round, yet the rule holds: a banker
            // at relative 1 or 3 yields seats[1].level, otherwise seats[0].level.
            this.seats[1].level = j = packet.readByte(9);
            this.seats[0].level = k = packet.readByte(10);

            if ((this.bankerSeat == 1) || (this.bankerSeat == 3))
            {
                this.levelRank = j;
            }
            else
            {
                this.levelRank = k;
            }
        }
        // Four seat points follow as ints at offsets 16, 20, 24 and 28.
        for (int m = 0; m < 4; m++) {
            this.seatPoints[m] = packet.readInt(16 + m * 4);
        }
        canvas.repaint();
        return true;
    }

    /**
     *  取得相对座号.
     */
    public final int toRelativeSeat(int number)
    {
        int relative = 4 + number - this.seats[0].seatNo;
        
        relative %= 4;
        if (relative < 0) {
            relative += 4;
        }
        return relative;
    }

    /**
     * Restarts the canvas game before showing the dialog and leaves spectating off afterwards;
     * code is not used.
     */
    public void showMessage(int code, String s)
    {
        canvas.restartGame(true);
        
        AlertDialog dialog = new AlertDialog();
        
        dialog.show("提示", s, canvas.owner);
        
        this.spectating = false;
    }

    /**
     * Only observers get the disconnection dialog.
     */
    public void warnDisconnected() {
        if (this.isObserver) {
            showMessage(0, "与游戏服务器连接中断,游戏结束!");
            }
    }

    /**
     * Sends a keep-alive once more than 59000 ms have passed since the last activity and restarts
     * that interval, then advances the countdown while it runs.
     */
    public void onTick(long now) 
    {
        if (now - lastActivityTime > 59000l) {
            
            if (canvas.owner.network != null) {
                canvas.owner.network.keepAlive();
            }
            
            lastActivityTime = now;
        }
        
        if (this.canvas.countdownRunning)
            this.canvas.updateTime(now);
    }

    /**
     * Sets every seat's status to 0; the all argument has no effect.
     */
    public void resetSeats(boolean all)
    {
        for (int i = 0; i < this.seats.length; i++) {
            this.seats[i].status = 0;
            }
    }

    public void onIdle(int what, long timeStamp)
    {
    }

    /**
     * Returns the k-th field, counted from 1, of a byte string separated by spaces or zero bytes.
     * Each separator closes a field, so for "12 34 " k=2 the second separator at index 5 gives
     * begin 3 and end 5 and the result 34. A last field with no trailing separator is never
     * closed, so "12 34" with k=2 returns -1; an empty field or non-digit text throws
     * NumberFormatException.
     */
    private int parseToken(byte[] b, int len, int k)
    {
        int begin = 0, i = 0, count = 0;
        int end = 0;
        
        for (i = 0; i < len; i++) {
        	
            // The first field starts at 0; later ones start one past the previous separator.
            if ((b[i] == 32) || (b[i] == 0)) {
                
                begin = end;
                if (count != 0) begin++;
                
                end = i;
                
                count++;
            }
            if (count == k) break;
        }
        
        if (i >= len) end = len;
        
        // 字段不足...
        if (k > count) return -1;

        String key = new String(b, begin, end - begin);

        return Integer.parseInt(key);
    }

    /**
     * Case 1 reveals the hidden hand one card at a time, 25 cards at 280 ms each, about 7 s in
     * all, and then hands the turn to seat 1 with a 59-tick countdown; sendDealSeen is sent for
     * every code.
     */
    public void showAllCards(int what, Object ev)
    {
        switch (what) {
        case 1:
            for (int i = 0; i < 25; i++) {
              // The handlers sort and resize the hand too; each step holds the table as they do.
              synchronized (this) {
                // hand[i] is always the first hidden card, because sortHand reorders only the
                // visible prefix, so raising the count by one exposes exactly that card.
                this.hand[i].visible = true;
                this.seats[3].cardCount += 1;
                sortHand();
                this.canvas.resetCardPositions();
                updateButtons();
                this.canvas.repaint();
              }
                // The sleep runs outside the lock so incoming packets can be handled between
                // reveals.
                try {
                    Thread.sleep(280l);
                } catch (InterruptedException e) {
                    System.out.println("showcard Thread wrong<<<<<<<<<<<<<<<<");
                }
            }
            
            this.canvas.actingSeat = 1;
            this.canvas.countdown = 59;
            this.canvas.repaint();
        }
        
        sendDealSeen();
    }

    /**
     * Sorts only the leading run of visible cards up to seats[3].cardCount, stopping at the first
     * hidden one, so cards still waiting to be revealed keep their slots.
     */
    public void sortHand()
    {
        int cards = 0;
        int i = 0;
        for (i = 0; i < this.seats[3].cardCount; i++) {
            if (!this.hand[i].visible)
                break;
            cards++;
        }
        sortCards(this.hand, cards);
    }

    /**
     * Gives each card a weight and sorts the first count cards by descending weight. Suits get
     * bands of 0, 2, 4 or 6 times 13 with the trump suit in band 6, level-rank cards go to 251
     * plus their band, and cards whose suit is 52 or above to 240 plus the suit. With levelRank 5
     * and trump suit 0, suit 0 rank 7 weighs 6*13+7-1 = 84, suit 3 rank 2 weighs 54, the level
     * card of suit 0 weighs 257, and a card with suit 52 weighs 292.
     */
    public void sortCards(Card[] cards, int count)
    {
        if (count < 2) {
            return;
        }
        
        int mode = this.trumpSuit;
        
        // Before any declaration, the order of mode 3 is used whatever trumpSuit holds; mode 4
        // uses the same order.
        if (!this.trumpDeclared) {
            mode = 3;
        }
        
        int[] order = new int[4];

        switch (mode) {
        case 3:
            order[3] = 6;
            order[2] = 4;
            order[1] = 2;
            order[0] = 0;

            break;
        case 2:
            order[2] = 6;
            order[3] = 4;
            order[0] = 2;
            order[1] = 0;
            break;
        case 0:
            order[0] = 6;
            order[3] = 4;
            order[2] = 2;
            order[1] = 0;
            break;
        case 1:
            order[1] = 6;
            order[3] = 4;
            order[2] = 2;
            order[0] = 0;
            break;
        case 4:
            order[3] = 6;
            order[2] = 4;
            order[1] = 2;
            order[0] = 0;
            break;
        default:
            // An unknown mode leaves every band at 0, so suits are separated only by rank.
            System.out.println("Error cannot in here");
        }

        for (int i = 0; i < count; i++) {
            if (cards[i].suit >= 52)
                cards[i].weight = (0xF0 + cards[i].suit);
            else if (cards[i].rank == this.levelRank) {
                cards[i].weight = (200 + order[cards[i].suit] + 51);
            } else {
                cards[i].weight = (order[cards[i].suit] * 13 + cards[i].rank);
                
                // Ranks above the level rank move down by one, closing the gap the level rank
                // leaves in its suit.
                if (cards[i].rank > this.levelRank)
                    cards[i].weight -= 1;
            }
        }
        
        // Band steps of 26 leave room for the +13 added by applyPairBonus, which lifts marked
        // cards above their suit but below the next band: band 4 spans 52 to 64, so +13 gives 65
        // to 77, still under 78.
        for (int j = 0; j < 4; j++) {
            applyPairBonus(cards, count, j);
        }

        quickSortCards(cards, 0, count - 1);
    }

    /**
     * Sorts cards[n..count] inclusive with a middle pivot swapped to the front; compareCards puts
     * higher weights first, so cards heavier than the pivot go left.
     */
    private static final void quickSortCards(Card[] cards, int n, int count)
    {
        if (count <= n) {
            return;
        }
        
        // 只有两个时直接比较交换...
        if (count == n + 1) {
            if (compareCards(cards[n], cards[count]) > 0) {
                Card tmp = cards[n];
                cards[n] = cards[count];
                cards[count] = tmp;
            }
            return;
        }
        
        // The middle index, (n + count) / 2, is swapped into position n so the partition scan can
        // start at n + 1.
        int d = n + count >> 1;
        Card key = cards[d];
        Card t = cards[n];
        
        cards[n] = cards[d];
        cards[d] = t;
        int j = count;
        int k = n + 1;

        while (true) {
            
            while (k <= j) {
                if (compareCards(cards[k], key) >= 0) break; 
                k++;
            }
            
            while (k <= j) {
                if (compareCards(cards[j], key) < 0) break; 
                j--;
            }

            if (k < j) {
                Card tmp = cards[k];
                cards[k] = cards[j];
                cards[j] = tmp;
            }
            
            // Once the scans cross, j is the last slot not lighter than the pivot: that card moves
            // to n, the pivot takes slot j, and each side is sorted only if it holds more than one
            // card.
            if (k >= j) {
                
                cards[n] = cards[j];
                
                cards[j] = key;
                
                if (n + 1 < j) {
                    quickSortCards(cards, n, j - 1);
                }
                
                if (j + 1 < count) {
                    quickSortCards(cards, j + 1, count);
                }
                
                return;
            }
        }
    }

    /**
     * Positive when c2 is heavier, so the sort runs from heaviest to lightest.
     */
    private static final int compareCards(Card c1, Card c2)
    {
        return c2.weight - c1.weight;
    }

    /**
     * Tells the server the deal has been received, setting stage 3 and starting the countdown
     * before sending; the player number comes from seats[1].
     */
    public boolean sendDealSeen()
    {
        int iPlayerNo = this.seats[1].seatNo;
        
        Packet localPacket = new Packet(16);
        
        localPacket.writeInt(0, 118794);
        localPacket.writeInt(4, 4);
        localPacket.writeInt(8, iPlayerNo);
        localPacket.writeInt(12, 4);
        this.canvas.stage = 3;
        this.canvas.countdownRunning = true;
        return this.canvas.owner.network.send(localPacket, -1);
    }

    /**
     * Sends a request carrying only the player number and shows the overlay until the server's
     * reply changes it.
     */
    public boolean sendTrumpRequest()
    {
        int iPlayerNo = this.seats[1].seatNo;
        
        Packet localPacket = new Packet(12);
        
        localPacket.writeInt(0, 118789);
        localPacket.writeInt(4, 4);
        localPacket.writeInt(8, iPlayerNo);
        this.canvas.overlayVisible = true;
        this.canvas.repaint();
        return this.canvas.owner.network.send(localPacket, -1);
    }

    /**
     * Starts the playing phase with the given seat as banker: declaration buttons are hidden,
     * stage 7 is set with a fresh countdown, and the declaration cards shown at trumpSeat are
     * cleared.
     */
    public synchronized boolean onPlayerTurn(Packet packet)
    {
        int i = 0;
        int n = packet.readByte(8);
        int seat = toRelativeSeat(n);
        
        this.bankerSeat = seat;
        
        for (int m = 0; m < 6; m++) {
            this.canvas.actionButtons[3 + m].visible = false;
        }
        
        this.canvas.actionButtons[9].visible = false;
        this.canvas.actionButtons[2].visible = false;
        
        if ((this.bankerSeat == 1) && (!this.isObserver)) {
            this.canvas.actionButtons[1].visible = true;
        }
        
        this.canvas.stage = 7;
        this.canvas.countdownRunning = true;
        this.canvas.actingSeat = seat;
        this.canvas.resetCountdown();
        this.canvas.overlayVisible = false;
        this.firstRound = false;
        
        if ((!this.isObserver) && (!this.spectating) || (this.viewerMode)) {
            this.canvas.repaint();
        }
        
        // A declaration of 54 or more drew exactly three slots, so those three are cleared;
        // otherwise comboCount slots are cleared.
        if (!this.bottomSent)
        {
           for (int k = 0; k < this.comboCount; k++) {
               this.playedCards[this.trumpSeat][k].setCardIndex(-2);
               }
               
           return true;
        }
        
        for (int j = 0; j < 3; j++)
        {
           this.playedCards[this.trumpSeat][j].setCardIndex(-2);
           }
        
        return true;
    }

    /**
     * Lowers every raised card in the whole hand array, not only up to the card count.
     */
    public void unselectAll()
    {
        for (int i = 0; i < this.hand.length; i++)
            if (this.hand[i].raised)
                this.hand[i].setRaised(false);
    }

    /**
     * Sends every raised card among the first cardCount slots as a 32-byte record after a 44-byte
     * header; two selected cards give a 108-byte packet with 100 in the length field. Cards are
     * only lowered here; they leave the hand when the server's round update for seat 1 comes back.
     */
    public boolean sendPlayedCards()
    {
        this.selectedTotal = 0;
        int i = 0;
        int iPlayerNo = this.seats[1].seatNo;
        this.canvas.actionButtons[2].visible = false;
        
        for (int j = 0; j < this.seats[3].cardCount; j++) {
            if (this.hand[j].raised) this.selectedTotal+=1; 
        }
        
        Packet localPacket = new Packet(44 + this.selectedTotal * 32);
        
        localPacket.writeInt(0, 118796);
        
        localPacket.writeInt(4, 36 + this.selectedTotal * 32);
        localPacket.writeInt(8, iPlayerNo);
        localPacket.writeInt(12, this.selectedTotal);
        localPacket.writeInt(16, 0);
        localPacket.writeInt(20, 0);
        localPacket.writeInt(24, 0);
        localPacket.writeInt(28, 0);
        localPacket.writeInt(32, 0);
        this.selectedCount = 0;
        
        for (i = 0; i < this.seats[3].cardCount; i++)
        {
            if (this.hand[i].raised)
            {
                // +1 goes first, so the +0 write keeps the whole first field.
                localPacket.writeInt(44 + this.selectedCount * 32 + 1, this.hand[i].weight);
                localPacket.writeInt(44 + this.selectedCount * 32 + 0, this.hand[i].weight);
                // Suit at +4, rank at +8 and the card value at +28, the same offset onRoundUpdate
                // reads card values from.
                localPacket.writeInt(44 + this.selectedCount * 32 + 4, this.hand[i].suit);
                localPacket.writeInt(44 + this.selectedCount * 32 + 8, this.hand[i].rank);
                localPacket.writeInt(44 + this.selectedCount * 32 + 12, 0);
                localPacket.writeInt(44 + this.selectedCount * 32 + 16, 0);
                localPacket.writeInt(44 + this.selectedCount * 32 + 20, 0);
                localPacket.writeInt(44 + this.selectedCount * 32 + 24, 0);
                localPacket.writeInt(44 + this.selectedCount * 32 + 28, this.hand[i].card);
                this.selectedCount += 1;
                this.hand[i].setRaised(false);
            }
        }
        return this.canvas.owner.network.send(localPacket, -1);
    }

    
    /**
     * Applies one seat's play in the current trick, the server's hint code, and the trick's end if
     * it is finished. Cards from the previous trick are moved to history and the table cleared
     * only when this first update after a finished trick arrives, so a finished trick stays
     * visible until the next play.
     */
    synchronized private boolean onRoundUpdate(Packet packet)
    {
        this.canvas.signalCommand();
        int n = 0;
        if (this.roundEnded)
        {
            for (int i = 0; i < 4; i++)
            {
                this.prevRoundCounts[i] = this.roundCounts[i];
                this.roundCounts[i] = 0;
                for (int j = 0; j < 25; j++)
                    this.playedCards[i][j].setCardIndex(-2);
            }
            
            this.roundEnded = false;
        }
        
        n = packet.readInt(8);
        this.currentSeat = toRelativeSeat(n);
        // The card count is clamped to both the played row and the history row before any record
        // is read.
        n = packet.readInt(12);
        if (n < 0) {
            n = 0;
        } else if (n > this.playedCards[this.currentSeat].length) {
            n = this.playedCards[this.currentSeat].length;
        }
        if (n > this.historyCards[0].length) {
            n = this.historyCards[0].length;
        }
        
        // A non-zero byte at 16 is a hint code shown to active players, and it also changes which
        // card records are shown below.
        byte b = packet.readByte(16);
        
        if (((!this.isObserver) && (!this.spectating) || (this.viewerMode)) && (b != 0))
        {
            showHint(b, 0);
        }

        this.finishedFlag = packet.readInt(28);

        int m = 0;
        int seat = toRelativeSeat(packet.readByte(24));

        this.canvas.actingSeat = seat;
        this.canvas.resetCountdown();
        // Each record is 32 bytes from offset 44, with a flag byte at +20 and the card value at
        // +28. With a hint code only flagged records are shown, packed from slot 0: three records
        // flagged 1, 0, 1 fill slots 0 and 1 and set roundCounts to 2. Without a hint every record
        // is shown at its own index.
        for (int j = 0; j < n; j++) {
            int k = 0;
            int i1 = packet.readByte(44 + 32 * j + 20);
            if ((b != 0) && (i1 == 1))
            {
                this.playedCards[this.currentSeat][m].setCardIndex(packet.readInt(44 + 32 * j + 28));
                m += 1;
            }
            else if (b == 0)
            {
                this.playedCards[this.currentSeat][j].setCardIndex(packet.readInt(44 + 32 * j + 28));
                m += 1;
            }
            // When the play is this client's own, each shown card is also removed from the hand,
            // which re-sorts it.
            if ((this.currentSeat == 1) && (b != 0) && (i1 == 1))
            {
                if (!this.isObserver)
                {
                    this.canvas.actionButtons[1].visible = false;
                }
                k = packet.readInt(44 + 32 * j + 28);
                removeCardFromHand(k);
            }
            if ((this.currentSeat == 1) && (b == 0))
            {
                if (!this.isObserver)
                {
                    this.canvas.actionButtons[1].visible = false;
                }
                k = packet.readInt(44 + 32 * j + 28);
                removeCardFromHand(k);
            }
        }
        
        this.roundCounts[this.currentSeat] = m;
        int i;
        if (this.finishedFlag == 1)
        {
            this.roundEnded = true;
            i = packet.readInt(32);
            // Only a trick score above bestScore collects cards of rank 3, 8 or 11 from the first
            // n slots of every seat into specialCards, starting at pointCount.
            if (i > this.bestScore)
            {
                this.bestScore = i;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    for (int i3 = 0; i3 < n; i3++) {
                        if ((this.playedCards[i2][i3].rank == 3) || (this.playedCards[i2][i3].rank == 8) || (this.playedCards[i2][i3].rank == 11))
                        {
                            this.specialCards[this.pointCount].setCardIndex(this.playedCards[i2][i3].card);
                            this.pointCount += 1;
                        }
                    }
                }

            }

            // History is cleared up to the previous trick's count before the new cards are copied,
            // so no stale cards remain when this trick is shorter.
            for (int i2 = 0; i2 < 4; i2++)
            {
                for (int i3 = 0; i3 < this.previousCount; i3++) {
                    this.historyCards[i2][i3].setCardIndex(-2);
                    }
                    
                for (int i3 = 0; i3 < n; i3++) {
                    this.historyCards[i2][i3].setCardIndex(this.playedCards[i2][i3].card);
                    }
                }
                
            this.previousCount = n;
            this.canvas.stage = 10;
        }
        else
        {
            this.canvas.stage = 7;
        }
        
        if (!this.isObserver)
        {
            // The raw seat byte at 24 is compared with mySeat directly, not through
            // toRelativeSeat, to decide whether the play button is shown.
            i = packet.readByte(24);
            
            if (i == this.mySeat)
                this.canvas.actionButtons[1].visible = true;
            else {
                this.canvas.actionButtons[1].visible = false;
            }
        }
       
        if ((!this.isObserver) && (!this.spectating) || (this.viewerMode))
            this.canvas.repaint();
        return true;
    }

    /**
     * Reads four statuses indexed by server seat number, storing each at its relative seat, and
     * turns viewerMode on, so this and later repaint checks always pass.
     */
    synchronized private boolean onPlayerStatus(Packet packet)
    {
        this.viewerMode = true;
        for (int i = 0; i < 4; i++)
        {
            int j = toRelativeSeat(i);
            this.seats[j].status = packet.readInt(8 + i * 4);
        }
        if ((!this.isObserver) && (!this.spectating) || (this.viewerMode))
            this.canvas.repaint();
        return true;
    }
    
    /**
     * Moves the turn to the given seat and restarts the countdown; buttons are recomputed only
     * when the last bottom cards were not set by this client's own seat.
     */
    synchronized private boolean onTurnChanged(Packet packet)
    {
        int seat = toRelativeSeat(packet.readInt(8));
        this.currentSeat = seat;
        this.canvas.actingSeat = seat;
        if (this.lastSeat != 1) {
            updateButtons();
           this.canvas.actionButtons[2].enabled = true;
        }
        
        this.canvas.resetCountdown();
        this.canvas.countdownRunning = true;
       
        if ((!this.isObserver) && (!this.spectating) || (this.viewerMode)) {
            this.canvas.repaint();
            }
        return true;
    }

    /**
     * Shows a new declaration. The old display is cleared first using the previous trumpSeat and
     * comboCount, so this must happen before either is overwritten.
     */
    synchronized private boolean onTrumpRevealed(Packet packet)
    {
        for (int i = 0; i < this.comboCount; i++) {
            this.playedCards[this.trumpSeat][i].setCardIndex(-2);
            }
            
        // currentSeat keeps the raw server seat here, while trumpSeat gets the relative one.
        this.currentSeat = packet.readByte(8);
        this.trumpSeat = toRelativeSeat(this.currentSeat);
        this.trumpDeclared = true;
        this.trumpSuit = packet.readInt(12) % 54;
        this.comboCount = packet.readInt(16);
        if (this.comboCount < 0) {
            this.comboCount = 0;
        } else if (this.comboCount > this.playedCards[this.trumpSeat].length) {
            this.comboCount = this.playedCards[this.trumpSeat].length;
        }
        this.trumpValue = this.trumpSuit;

        int m;
        // A value of 52 or 53 is shown as comboCount copies of that value with trumpSuit forced to
        // 4; with value 53, trumpValue stays 53.
        if ((packet.readInt(12) >= 52) && (packet.readInt(12) < 54))
        {
            this.trumpSuit = 4;
            for (m = 0; m < this.comboCount; m++) {
                this.playedCards[this.trumpSeat][m].setCardIndex(packet.readInt(12));
                }
        }
        else if (packet.readInt(12) >= 54)
        {
            this.bottomSent = true;
            for (m = 0; m < 2; m++) {
                this.playedCards[this.trumpSeat][m].setCardIndex(29);
                }
                
            this.playedCards[this.trumpSeat][2].setCardIndex(this.trumpSuit % 54 * 13 + this.levelRank);
        }
        else
        {
            // A plain suit declaration shows comboCount copies of suit*13 + levelRank; suit 2 with
            // levelRank 5 and comboCount 2 shows two cards of value 31.
            for (m = 0; m < this.comboCount; m++) {
                this.playedCards[this.trumpSeat][m].setCardIndex(this.trumpSuit * 13 + this.levelRank);
                }
        }

        this.trumpRevealed = true;

        m = packet.readInt(12);
        
        // After a declaration of 54 or more every suit button is disabled; otherwise updateButtons
        // decides which can still outbid.
        if (m >= 54)
        {
            for (m = 0; m < 6; m++) {
                this.canvas.actionButtons[3 + m].enabled = false;
                }
        } else {
            updateButtons();
            }

        // With levelRank 13 the sort order is forced to suit 4 whatever was declared, and the hand
        // is re-sorted under the new trump.
        if (this.levelRank == 13) {
            this.trumpSuit = 4;
            }
            
        sortHand();
        this.canvas.resetCardPositions();
        
        if ((!this.isObserver) && (this.trumpSeat != 1)) {
        	
            this.canvas.actionButtons[2].enabled = true;
            }
            
        if ((!this.isObserver) && (!this.spectating) || (this.viewerMode)) {
            this.canvas.repaint();
            }
            
        return true;
    }

    /**
     * Sends a declaration of a card value and a count, then disables the declare-related buttons
     * until the server replies.
     */
    public boolean sendTrumpChoice(int trumpCard, int cards)
    {
        int iPlayerNo = this.seats[1].seatNo;
        
        Packet localPacket = new Packet(32);
        
        localPacket.writeInt(0, 118788);
        localPacket.writeInt(4, 24);
        localPacket.writeInt(8, iPlayerNo);
        localPacket.writeInt(12, trumpCard);
        localPacket.writeInt(16, cards);
        this.canvas.actionButtons[2].enabled = false;
        
        for (int n = 0; n < 6; n++) {
            this.canvas.actionButtons[3 + n].enabled = false;
            }
            
        return this.canvas.owner.network.send(localPacket, -1);
    }

    /**
     * Records which seat set the bottom cards; when it is this client's own, the eight bytes from
     * offset 12 become bottomCards and leave the hand, otherwise the declaration buttons are
     * recomputed.
     */
    public synchronized boolean onBottomCardsSet(Packet packet)
    {
       
        this.currentSeat = toRelativeSeat(packet.readByte(8));
        
        this.lastSeat = this.currentSeat;
        
        if (this.currentSeat == 1)
        {
            this.canvas.actionButtons[9].visible = false;
            for (int i = 0; i < 8; i++)
            {
                this.bottomCards[i].setCardIndex(packet.readByte(12 + i));
                removeCardFromHand(packet.readByte(12 + i));
            }
            
        } else {
            updateButtons();
            }
            
        canvas.repaint();
        
        return true;
    }

    /**
     * Starts the bottom-card phase for the given seat with a 59-tick countdown; an 8-card packet
     * adds those cards to hand slots 25 to 32 and moves to stage 6.
     */
    synchronized private boolean onKittyRevealed(Packet packet)
    {
        int j = 0;
        int k = 0;

        this.canvas.stage = 5;
        j = toRelativeSeat(packet.readByte(8));
        this.canvas.countdownRunning = true;
        this.canvas.countdown = 59;
        this.canvas.actingSeat = j;

        // Only a count of exactly 8 is accepted; any other count keeps stage 5 and the hand
        // unchanged.
        j = packet.readByte(10);

        System.out.println(" ncount-------------------------------->" + j);
        if (j == 8) {
            for (int i = 0; i < j; i++)
            {
                k = packet.readByte(12 + 1 * i);
                this.hand[25 + i].setCardIndex(k);
                this.hand[25 + i].visible = true;
            }

            // Fixing the count at 33 assumes 25 cards were held before, and sorting moves the new
            // cards into place.
            this.seats[3].cardCount = 33;
            sortHand();
            this.canvas.resetCardPositions();
            this.canvas.stage = 6;
            if (!this.isObserver) {
                this.canvas.actionButtons[9].visible = true;
            }
        }
        
        for (int i = 0; i < 6; i++) {
            this.canvas.actionButtons[3 + i].enabled = false;
            }
            
        if ((!this.isObserver) && (!this.spectating) || (this.viewerMode)) {
            this.canvas.repaint();
            }
            
        return true;
    }

    /**
     * Sends the eight raised cards as one byte each from offset 12 and copies them into
     * bottomCards. Any other number of raised cards returns false without sending; with levelRank
     * 13 nothing is sent and true is returned.
     */
    public boolean sendBottomCards()
    {
        int iPlayerNo = this.seats[1].seatNo;
        
        Packet localPacket = new Packet(20);
        
        localPacket.writeInt(0, 118791);
        localPacket.writeInt(4, 12);
        localPacket.writeInt(8, iPlayerNo);
        int m = 0;
        
        if (this.levelRank != 13)
        {
            for (int i = 0; i < this.seats[3].cardCount; i++)
            {
                if (this.hand[i].raised)
                {
                    localPacket.writeByte(12 + m, new Integer(this.hand[i].card).byteValue());
                    m++;
                }
            }
           
            if (m == 8)
            {
                int j = 0;
                for (int k = 0; k < this.seats[3].cardCount; k++)
                {
                    if (this.hand[k].raised)
                    {
                        this.bottomCards[j].setCardIndex(this.hand[k].card);
                        j++;
                    }
                }
                this.canvas.overlayVisible = true;
                return this.canvas.owner.network.send(localPacket, -1);
            }
            
            System.out.println("SendSetBottomCard[[[[[[[[[[[[[[[[[[[[[[wrong" + m);
            return false;
        }
        
        return true;
    }
    
    /**
     * Sends hand slots 25 to 32 as the bottom cards without checking what is raised; autoAct uses
     * this at stage 6.
     */
    public boolean sendKittyCards()
    {
        int iPlayerNo = this.seats[1].seatNo;
        Packet localPacket = new Packet(20);
        
        localPacket.writeInt(0, 118791);
        localPacket.writeInt(4, 12);
        localPacket.writeInt(8, iPlayerNo);
        
        for (int i = 0; i < 8; i++)
        {
            localPacket.writeByte(12 + i, new Integer(this.hand[i + 25].card).byteValue());
            this.bottomCards[i].setCardIndex(this.hand[i + 25].card);
        }
        this.canvas.overlayVisible = true;
        return this.canvas.owner.network.send(localPacket, -1);
    }

    /**
     * Marks an exit request as pending and counts it in requestCount, so a later refusal can offer
     * to leave anyway.
     */
    public boolean sendExitRequest()
    {
        this.exitRequested = true;
        int iPlayerNo = this.seats[1].seatNo;
        Packet localPacket = new Packet(33);
        
        localPacket.writeInt(0, 118807);
        localPacket.writeInt(4, 25);
        localPacket.writeInt(8, iPlayerNo);
        requestCount+=1;
        localPacket.writeInt(12, 2);
        
        return canvas.owner.network.send(localPacket, -1);
    }

    /**
     * Observers ignore exit requests. A request from this client's own seat is agreed to at once;
     * any other opens a confirm dialog with code 3 naming the requesting seat's owner.
     */
    public boolean onExitRequest(Packet packet)
    {
        if (!this.isObserver)
        {
            int i = 0;
            i = packet.readInt(8);
            i = toRelativeSeat(i);
            this.exitRequestSeat = i;

            String s = this.seats[i].owner.name;

            if (this.exitRequestSeat == 1) {
                sendExitAnswer(true);
            } else {
                AlertDialog dialog = new AlertDialog();
                
                dialog.showConfirm("询问", s + "请求退出.\n您同意吗?", this.canvas, 3);
            }
        }
        return true;
    }

    /**
     * Puts the player number at offset 12 and the answer at 20, the same offsets onExitAnswer
     * reads.
     */
    public boolean sendExitAnswer(boolean agree)
    {
        Packet buf;
        
        (buf = new Packet(24)).writeInt(0, -2147364841);
        
        buf.writeInt(4, 12);
        buf.writeInt(12, this.seats[1].seatNo);
        buf.writeInt(16, 2);
        buf.writeInt(20, agree ? 1 : 0);
        
        return canvas.owner.network.send(buf, -1);
    }

    /**
     * Answers are only acted on while the last request came from this client's own seat. A refusal
     * while a request is pending asks, through dialog code 4, whether to leave anyway, and every
     * refusal clears the pending flag.
     */
    public boolean onExitAnswer(Packet packet)
    {
        int seatNo;
        String name;
        boolean agree;
       
        if (this.exitRequestSeat != 1)
            return true;
        
        seatNo = packet.readInt(12);
        seatNo = toRelativeSeat(seatNo);
        name   = this.seats[seatNo].owner.name;
        agree  = packet.readInt(20) == 1;
        
        if ((this.exitRequested) && (!agree))
        {
            AlertDialog dialog = new AlertDialog();
            
            dialog.showConfirm("提示", name + "拒绝了您的退出请求.现在退出要被扣分.\n您还要退出本游戏吗?", this.canvas, 4);
        }
        
        if (!agree)
            this.exitRequested = false;
        return true;
    }

    /**
     * With flag true, also resets exitRequestSeat to 0 so later exit answers are ignored.
     */
    public boolean sendCancel(boolean flag)
    {
        Packet localPacket = new Packet(20);
        
        int iPlayerNo = this.seats[1].seatNo;
        localPacket.writeInt(0, 529);
        localPacket.writeInt(4, 12);
        localPacket.writeInt(8, iPlayerNo);
        
        if (flag) {
            this.exitRequestSeat = 0;
        }
        localPacket.writeInt(16, flag ? 1 : 0);

        return this.canvas.owner.network.send(localPacket, -1);
    }

    /**
     * Ends the hand: stage 11 with a 3-tick banner, new banker and levels, the final point count
     * and the bottom cards, then the canvas game is reset. The level bytes follow the same rule as
     * onLevels, but from offsets 10 and 11 with the banker at 9.
     */
    synchronized private boolean onScoreReport(Packet packet)
    {
        this.canvas.stage = 11;
        this.canvas.actingSeat = 1;
        this.canvas.resetCountdown();
        this.canvas.bannerTimer = 3;
        this.spectating = false;
        int j = 0;

        if ((this.mySeat != 0) && (this.mySeat != 2))
        {
            j = packet.readByte(9);
            this.bankerSeat = toRelativeSeat(j);
            j = packet.readByte(10);
            this.seats[0].level = j;
            j = packet.readByte(11);
            this.seats[1].level = j;

            if ((this.bankerSeat == 1) || (this.bankerSeat == 3))
            {
                this.levelRank = j;
            }
            else
            {
                j = packet.readByte(10);
                this.levelRank = j;
            }
        }
        else
        {
            j = packet.readByte(9);
            this.bankerSeat = toRelativeSeat(j);
            j = packet.readByte(10);
            this.seats[1].level = j;
            j = packet.readByte(11);
            this.seats[0].level = j;

            if ((this.bankerSeat == 1) || (this.bankerSeat == 3))
            {
                j = packet.readByte(10);
                this.levelRank = j;
            }
            else
            {
                j = packet.readByte(11);
                this.levelRank = j;
            }
        }
        this.pointCount = packet.readByte(16);

        for (int i = 0; i < 8; i++)
        {
            this.bottomCards[i].setCardIndex(packet.readByte(44 + 1 * i));
        }
        
        int k = packet.readInt(20);
        
        // When the int at 20 is 1, bottom cards add points times the byte at 8: with one rank-3
        // card, two rank-11 cards and a factor of 2, the total grows by 5*2 + 2*10*2 = 50.
        if (k == 1)
        {
            j = packet.readByte(8);
            for (int i = 0; i < 8; i++)
            {
                if (this.bottomCards[i].rank == 3)
                    this.pointCount += 5 * j;
                if ((this.bottomCards[i].rank == 8) || (this.bottomCards[i].rank == 11))
                    this.pointCount += 10 * j;
            }
        }

        if ((!this.isObserver) && (!this.spectating) || (this.viewerMode)) {
            this.canvas.repaint();
            }
            
        this.canvas.resetGame();
        
        return true;
    }

    /**
     * Shows a hint from the server; passive viewers skip it, and a zero code shows nothing.
     */
    synchronized private boolean onWarningReceived(Packet packet)
    {
        int hintCode = packet.readInt(8);
       
        if (((this.isObserver) || (this.spectating)) && (!this.viewerMode)) return true;
        
        if (hintCode != 0) showHint(hintCode, 1); 
        
        return true;
    }

    /**
     * Type 1 codes come from warnings and type 0 from the round-update hint byte, and the same
     * code means different text in each table; unknown type 1 codes fall back to a generic
     * message.
     */
    private void showHint(int code, int type)
    {
       
        String msg = "";

        if (type == 1) {
            switch (code) {
            case 0:
                break;
            case 1:
                msg = "首家出牌必须出同样花色的牌。"; break;
            case 9:
                msg = "首家出牌中包含5 10 K，您也有，因此您必须先出5 10 K。"; break;
            case 10:
                msg = "首家出牌中包含主5 10 K，因此您必须出所有主牌中的最大三张。"; break;
            case 7:
                msg = "首家出牌中包含拖拉机，您也有，因此您必须先出拖拉机。"; break;
            case 8:
                msg = "首家出牌中包含对，您也有，因此您必须先出对。"; break;
            case 5:
                 msg = "出牌数必须和首家一至。"; break;
            case 6:
                msg = "出牌错误\n\n您还有当前要出的花色牌，不能出其它花色牌。";
                break;
            case 2:
                msg = "出牌错误\n\n您有更大的单张，必须出最大的单张。"; break;
            case 3:
                msg = "出牌错误\n\n您有更大的对，必须出最大的对。";break;
            case 4:
                msg = "出牌错误\n\n您有更大的拖拉机，必须出最大的拖拉机。"; break;
            default:
                msg = "出牌错。";
                    break;
                }
        }

        if (type == 0)
            switch (code) {
            case 2:
                msg = "出牌错误\n\n至少有一张单牌是小牌。";
                break;
            case 3:
                msg = "出牌错误\n\n至少有一对牌是小牌。";
                break;
            case 4:
                msg = "出牌错误\n\n至少有一拖拉机是小牌。";
                break;
            }



        AlertDialog dialog = new AlertDialog();
        
        dialog.showMessage("提示", msg);
    }
    


    /**
     * Marks, for one suit, the cards of rank 3, 8 and 11 and counts complete sets of the three in
     * n. The count rises at the top of the next iteration, so a set finished on the last card is
     * not counted. With one set, up to three marked cards gain +13, skipping a card equal to the
     * one before; with two or more sets every card from index 1 gains +13. For suit 2 the card
     * value 29 is then given weight 300: every such card without a set, only the first adjacent
     * pair with one set.
     */
    private final void applyPairBonus(Card[] cards, int count, int suit)
    {
        int k = 0;
        int n = 0;

        for (int i = 0; i < count; i++) {
            
            if (k == 7) {
                k = 0;
                n++;
            }
            
            if(( (k & 0x1) != 1) && (cards[i].suit == suit) && (cards[i].rank == 3))
            {
                k |= 1;
                cards[i].marked = true;
            }
            
            if (((k & 0x2) != 2) && (cards[i].suit == suit) && (cards[i].rank == 8))
            {
                k |= 2;
                cards[i].marked = true;
            }
            if (((k & 0x4) != 4) && (cards[i].suit == suit) && (cards[i].rank == 11))
            {
                k |= 4;
                cards[i].marked = true;
            }
            
        }

        int i1;
        
        if (n > 0)
        {
            i1 = 0;
            if (cards[0].marked)
            {
                cards[0].weight += 13;
                i1++;
            }
            
            for (int i = 1; i < count; i++)
            {
                if (n == 1)
                {
                    if (cards[i].marked)
                    {
                        if ((cards[i].card != cards[(i - 1)].card) && (i1 != 3))
                        {
                            cards[i].weight += 13;
                            i1++;
                        }
                    }
                }
                else
                {
                    cards[i].weight += 13;
                }
            }
        }

        // Marks must be cleared after each suit so the next call starts unmarked; suit 2 takes the
        // extra step before clearing.
        if (suit != 2) {
            clearMarks(cards, count, suit);
            return;
        }

        if (n < 1)
        {
            for (int i = 0; i < count; i++)
                if (cards[i].card == 29) {
                    cards[i].weight = 300;
                }
        }
        else if (n == 1)
        {
            for (int i = 0; i < count; i++)
            {
                if ((cards[i].card == 29) && (cards[(i + 1)].card == 29))
                {
                    cards[i].weight = 300;
                    break;
                }
            }
        }

        clearMarks(cards, count, suit);
    }

    /**
     * Clears marks only on cards of the given suit.
     */
    private final void clearMarks(Card[] cards, int count, int suit)
    {
        for (int i = 0; i < count; i++) {
            
            if (cards[i].suit == suit) {
            	cards[i].marked = false;
            }
        }
    }

    /**
     * Enables each declaration button the hand can justify and selects the last enabled one in the
     * action menu. With levelRank 13 only button 8 is considered, and only ever enabled there.
     */
    public void updateButtons()
    {
        int i = -1;
        
        if (this.levelRank == 13)
        {
            if (hasHeartFivePair()) {
            	this.canvas.actionButtons[8].enabled = true;
            }
            
            return;
        }
        

        for (int j = 0; j < 4; j++) {
            
            // With fewer than two declared cards, a suit needs more level cards than comboCount,
            // and this client may only reinforce its own declaration in the same suit. With
            // comboCount 1 from another seat and two level cards of suit 2, countSameCards(2) is 2
            // > 1, so button 5 is enabled.
            if (this.comboCount < 2)
            {
                if ((countSameCards(j) > this.comboCount) && ((this.trumpSeat != 1) || (this.trumpValue == j)))
                {
                    this.seatEnabled[j] = true;
                    this.canvas.actionButtons[3 + j].enabled = true;
                    i = j;
                }
                else
                {
                    this.seatEnabled[j] = false;
                    this.canvas.actionButtons[3 + j].enabled = false;
                }
            }
            else if (this.comboCount == 2)
            {
                if ((countSameCards(j) == 2) && (j > this.trumpValue) && (this.trumpSeat != 1))
                {
                    this.seatEnabled[j] = true;
                    this.canvas.actionButtons[3 + j].enabled = true;
                    i = j;
                }
                else
                {
                    this.seatEnabled[j] = false;
                    this.canvas.actionButtons[3 + j].enabled = false;
                }
            }
        }
       
        // Values 53 and 52 share button 7 and entry 4 of seatEnabled, and jokerFlag records
        // whether 53 was the one that qualified.
        if ((canCallLevel(53)) || (canCallLevel(52)))
        {
            this.jokerFlag = canCallLevel(53);
            this.seatEnabled[4] = true;
            this.canvas.actionButtons[7].enabled = true;
            i = 4;
        }
        else
        {
            this.seatEnabled[4] = false;
            this.canvas.actionButtons[7].enabled = false;
        }
       
        // The last enabled choice wins; with none, the card row is shown instead, and
        // suppressHints blocks either change.
        if ((i != -1) && (i >= 0) && (i <= 4))
        {
            if (!this.suppressHints) {
                this.canvas.actionMenu.select(this.canvas.actionButtons[3 + i]);
            }
        }
        else {
            if (!this.suppressHints) this.canvas.tableView.show(this.canvas.cardRow);
            }

        if (hasHeartFivePair()) {
            this.canvas.actionButtons[8].enabled = true;
        } else {
            this.canvas.actionButtons[8].enabled = false;
            }

        canvas.repaintArea(32);
    }

    /**
     * Counts the run of level-rank cards of one suit around the first visible such card, relying
     * on the sorted hand keeping equal cards together; suit 4 or above returns 0.
     */
    public int countSameCards(int arg)
    {
        
        if (arg >= 4) return 0;
        
        for (int i = 0; i < this.seats[3].cardCount; i++)
        {
            if (this.hand[i].rank == this.levelRank) if (this.hand[i].suit == arg) if (this.hand[i].visible) return countRun(i);
        }
        
        return 0;
    }

    /**
     * Walks back to the start of the run of cards with the same suit and rank, then forward to its
     * end; for a pair at slots 3 and 4 starting from 4, it returns 5 - 3 = 2.
     */
    public int countRun(int index)
    {
        int suit = this.hand[index].suit;
        int r = this.hand[index].rank;
        
        int i1;
        
        while ((index > 0) && (this.hand[(index - 1)].rank == r) && (this.hand[(index - 1)].suit == suit))
        {
            index--;
        }

        for (i1 = index; i1 < this.seats[3].cardCount; i1++)
            if ((this.hand[i1].rank != r) || (this.hand[i1].suit != suit)) break;
            
        if (i1 <= index) {
            System.out.println("Error i <= n");
        }
        
        return i1 - index;
    }
    
    /**
     * True when at least two of the first cardCount cards have value 29.
     */
    public boolean hasHeartFivePair() {
        int count = 0;
        for (int i = 0; i < this.seats[3].cardCount; i++) {
            if (this.hand[i].card == 29) count+=1;
        }
        
        if (count < 2) return false;
        
        return true;
    }

    /**
     * Checks whether the run of cards whose rank equals level, 52 or 53, can be declared: at least
     * two are needed. Over a suit declaration it must match comboCount and come from another
     * seat's declaration; over 52 or 53 it must exceed comboCount, and declaring the other value
     * also needs another seat's declaration. Any other trumpValue passes once two are held.
     */
    public boolean canCallLevel(int level) {
        int count = 0;
       
        for (int i = 0; i < this.seats[3].cardCount; i++) {
            if (this.hand[i].rank == level) {
                count = countRun(i);
                break;
            }
        }

        if (count < 2) return false;
        
        // 当前亮主为普通花色...
        if (this.trumpValue < 4)
        {
            if ((count >= this.comboCount) && (this.trumpSeat != 1)) return true;
            
            return false;
        }

        // 当前亮主为52...
        if (this.trumpValue == 52)
        {
            if (level == 52)
            {
                if (count <= this.comboCount) return false;
                
                return true;
            }

            if (this.trumpSeat == 1) return false;
            
            if (count <= this.comboCount) return false;
            
            return true;
        }

        // 当前亮主为53...
        if (this.trumpValue == 53)
        {
            if (level == 52)
            {
                if (this.trumpSeat == 1) return false;
                
                if (count <= this.comboCount) return false;
                
                return true;
            }
          
            if (count <= this.comboCount) return false;
        }
        
        return true;
    }

    /**
     * Acts on the player's behalf by stage: ready at 1, a request at 3 and 5, the bottom cards at
     * 6, and a pass otherwise; observers and spectators outside viewer mode do nothing.
     */
    public void autoAct() {
        if (((!this.spectating) || (this.viewerMode)) && (!this.isObserver)) switch (this.canvas.stage)
        {
        case 1:
            sendReady();
            return;
        case 3:
        case 5:
            sendTrumpRequest();
            return;
        case 6:
            sendKittyCards();
            return;
        default:
            sendPassTurn();
            break;
        }
    }

    /**
     * Sends only the code and the player number.
     */
    public boolean sendPassTurn()
    {
        int iPlayerNo = this.seats[1].seatNo;
        Packet localPacket = new Packet(12);
        
        localPacket.writeInt(0, 118800);
        localPacket.writeInt(4, 4);
        localPacket.writeInt(8, iPlayerNo);
       
        return this.canvas.owner.network.send(localPacket, -1);
    }

    public boolean sendReady()
    {
        int iPlayerNo = this.seats[1].seatNo;
        
        Packet localPacket = new Packet(12);
        
        localPacket.writeInt(0, 118785);
        localPacket.writeInt(4, 4);
        localPacket.writeInt(8, iPlayerNo);
        return this.canvas.owner.network.send(localPacket, -1);
    }

    /**
     * Sends one flag as 1 or 0 at offset 12 after the player number.
     */
    public boolean sendSpecialRequest(boolean flag)
    {
        
        Packet localPacket = new Packet(16);
        
        int iPlayerNo = this.seats[1].seatNo;
        
        localPacket.writeInt(0, 118804);
        
        localPacket.writeInt(4, 8);
        localPacket.writeInt(8, iPlayerNo);
        
        localPacket.writeInt(12, flag ? 1 : 0);

        return this.canvas.owner.network.send(localPacket, -1);
    }

    /**
     * Removes the first card with the given value by moving the last held card into its slot and
     * hiding the last slot, then re-sorts since that swap breaks the order: with 5 cards and a
     * match at slot 1, slot 1 takes the card from slot 4 and the count drops to 4. A value not
     * held leaves the hand as it was and only re-sorts.
     */
    public void removeCardFromHand(int card)
    {
    	int s;
    	
        int i = 0; s = 0;
        
        while (s < this.seats[3].cardCount)
        {
            if (card != this.hand[s].card) {
            	s++;
            }else {
                i = this.hand[this.seats[3].cardCount - 1].card;
                this.hand[s].setCardIndex(i);
                this.hand[s].setRaised(false);
                this.hand[this.seats[3].cardCount - 1].setCardIndex(-2);
                this.hand[this.seats[3].cardCount - 1].visible = false;
                this.seats[3].cardCount -= 1;
                break;
            }
        }
        sortHand();
        this.canvas.resetCardPositions();
    }

}
