/*
 * Runs the table screen of a four-seat card game on a fixed 128 by 160 canvas. It cuts the sprite
 * sheets, lays out avatars, hand cards, menus and buttons, paints the table from the shared
 * GameTable, and turns key presses, button events and dialog answers into GameTable requests.
 * startRound checks the room info and calls initLayout, which builds sprites and buttons only
 * while a static flag is unset but rebuilds the played, history and bottom card slots on every
 * call before resetGame restores the per-game flags. updateTime turns elapsed milliseconds into
 * whole-second steps that run the countdown, blink the chat icon and run down the hint, banner and
 * message timers. Dialogs and forms report back through onDialogResult and commandAction, which
 * either return to this canvas or end the game through restartGame.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

public final class GameCanvas extends Canvas implements SelectableListener, UiCallback, CommandListener, ItemStateListener, NetworkListener {
	public GameApp owner;
	public GLWorld gameWorld;
	private MIDlet midlet;
	private Display display;
	private GameTable state;
	/**
	 * Static, so it is shared by every instance. It is set after the first full build in
	 * initLayout, and later initLayout calls then only rebuild the card slots and reset the game.
	 */
	private static boolean initialized = false;
	public boolean countdownRunning;
	/**
	 * One mark rectangle per seat, indexed like playerRects. The array is allocated in the
	 * constructor and filled during the one-time build in initLayout.
	 */
	public Bounds[] markRects;
	/**
	 * Seconds left for the acting seat. resetCountdown sets it from the stage and updateTime
	 * lowers it. It keeps falling below zero, and drawCountdown draws nothing once it is negative.
	 */
	public int countdown;
  /**
   * Millisecond time seen by the last updateTime call. Zero means there is no reference yet, so
   * the next call only records its time.
   */
  private long lastTick;
	/**
	 * Milliseconds under one second, carried into the next updateTime so that partial seconds are
	 * not lost.
	 */
	private long tickRemainder;
	/**
	 * Guards lastTick, tickRemainder and countdown so that resetCountdown and updateTime do not
	 * interleave.
	 */
	private Object tickLock; 
	private String countText;
	private int displayCount;
	private Image scoreIcon;
	private Image[] avatarFrames;
	private Image splashImage;
	/**
	 * Cut from gameImages[6] in six columns and two rows. The first index 0..5 picks hand button
	 * 1..6, and the second index gives its two images.
	 */
	private Image[][] seatButtons;
	private Image[][] toolbarIcons;
	private Image[][] buttonSheet;
	private Image[] indicatorIcons;
	/**
	 * Two sets of three images, used by actionButtons 9 and 10.
	 */
	public Image[][] chipButtons;
	private Image[][] seatAreaButtons;
	private Image hintImage;
	private Image chatIcon;
	private Image[] markImages;
	private Image[] rankImages;
	private Image[] highlightImages;
	private Image[] actionIcons;
	private boolean blinkOn;
	/**
	 * Avatar positions by seat: 0 at the right edge, 1 at the bottom, 2 at the left edge, 3 at the
	 * top.
	 */
	private Bounds[] playerRects;
	/**
	 * Played-card areas per seat. drawPlayerCards and drawPreviousRound use only the y of each
	 * entry.
	 */
	private Bounds[] cardRects;
	public TableView tableView;
	public CommandMenu handMenu;
	public CommandMenu actionMenu;
	/**
	 * Ten slots, of which indices 0 to 8 are built. Button 0 switches into play mode, 1..6 form
	 * the play-mode row, and 7 and 8 sit at the bottom right.
	 */
	public ButtonSprite[] handButtons;
	/**
	 * Indices 0..2 are toolbar buttons (0 is confirm, 1 sends cards, 2 triggers autoAct), 3..8 are
	 * the six choice buttons and 9..10 use chipButtons.
	 */
	public ButtonSprite[] actionButtons;
	public Image[] cardImages;
	private Command okCommand;
	private Command cancelCommand;
	public CardRow cardRow;
	/**
	 * Seat whose turn it is. Auto-play on expiry and the seat-only keys in keyReleased act only
	 * when this is 1.
	 */
	public int actingSeat;
	private Form exitForm;
	private ChoiceGroup exitChoice;
	public boolean chatIconVisible;
	public boolean chatActive;
	public ChatScreen chatScreen;
	public boolean overlayVisible;
	/**
	 * Each of these three timers counts whole seconds. A value of -1 means idle. advanceSecond
	 * lowers a timer while it is 0 or more, and paint shows its view only while it is above 0.
	 */
	public int hintTimer;
	public int messageTimer;
	public int bannerTimer;
	private String bannerText;
	/**
	 * Goes up once per second while the chat icon is shown. Its parity makes the icon blink.
	 */
	public int tickCounter;
	/**
	 * Game phase number. resetGame sets it to 1, resetCountdown picks the countdown length from
	 * it, and paint draws the bottom cards at stage 11.
	 */
	public int stage;
	public static Image[] gameImages;
	private Form settingsForm;
	private ChoiceGroup settingsChoice;
	/**
	 * Origin of the six-per-row grid of special cards that initLayout builds.
	 */
	private static int topOffset = 24;
	private static int leftMargin = 4;
	private int frameWidth;
	private int frameHeight;
	private int actionIconWidth;
	private int actionIconHeight;
	private int handIconWidth;
	private int handIconHeight;
	private int seatWidth;
	private int seatHeight;
	private int chipWidth;
	private int chipHeight;
	private int pileWidth;
	/**
	 * Added to cardWidth between neighbouring hand cards. resetGame sets it to -5, so hand cards
	 * overlap by 5 pixels.
	 */
	private static int cardSpacingOffset;
	/**
	 * Set by loadImages from gameImages[1], which is cut as 14 columns by 4 rows.
	 */
	public static int cardWidth;
	public static int cardHeight;

  /**
   * The midlet must also be a GLWorld, or the cast below throws ClassCastException.
   */
  public GameCanvas(final MIDlet midlet, final GameApp gameDoc) {
    this.lastTick = 0L;
    this.tickRemainder = 0L;
    this.okCommand = null;
    this.cancelCommand = null;
    this.exitChoice = null;
    this.overlayVisible = false;
    // -1 leaves all three second-based timers idle until something sets them.
    this.hintTimer = -1;
    this.messageTimer = -1;
    this.bannerTimer = -1;
    
    this.gameWorld = (GLWorld) midlet;
    this.midlet = midlet;
    this.display = Display.getDisplay(this.midlet);
    this.owner = gameDoc;
    // GameTable gets a reference back to this canvas. It becomes the shared state that most
    // methods lock on or read.
    this.state = new GameTable(this);
    this.tickLock = new Object();
    // The array is allocated here, but its entries are filled only during the one-time build in
    // initLayout.
    this.markRects = new Bounds[4];
    GameConfig.attach(this, true);
  }
	
	/**
	 * Returns false only when loadImages throws. Otherwise it returns true after resetting the
	 * per-game card slots and calling resetGame.
	 */
	public final boolean initLayout() {
    System.out.println(new StringBuffer().append("Init Memory:").append(Runtime.getRuntime().freeMemory()).toString());
    if (!initialized) {
      try {
        this.loadImages();
      } catch (Exception e) {
        return false;
      }
      Bounds scratch = new Bounds(0, 0);
      this.state.specialCards = new Card[24];
      int startX = leftMargin;
      int startY = topOffset;
      // Each special-card cell has the size of one rank icon, so the top-bar faces tile without
      // gaps.
      int cellWidth = this.rankImages[0].getWidth();
      int cellHeight = this.rankImages[0].getHeight();
      int i = 0;
      while (i < 24) {
        this.state.specialCards[i] = new Card(this);
        // Every sixth card starts a new row. Example: i = 13 uses the row set at i = 12, with y =
        // topOffset + 2 * cellHeight, and column 1, with x = leftMargin + cellWidth.
        if (i % 6 == 0) {
          startY = topOffset + i / 6 * cellHeight;
        }
        scratch.set(startX + i % 6 * cellWidth, startY, cellWidth, cellHeight);
        // Card value -2 is what the draw routines treat as an empty slot.
        this.state.specialCards[i].setCard(-2, scratch, false);
        ++i;
      }
      this.tableView = new TableView(this);
      scratch.set(0, 0, 128, cardHeight * 2);
      // The row holds 33 cards and is two card heights tall, matching the two hand rows that
      // resetCardPositions lays out.
      this.cardRow = new CardRow(scratch, 33);
      this.cardRow.count = 33;
      this.cardRow.looping = false;
      this.cardRow.setListener(this);
      // hand and the CardRow's cards are the same array, so a change through either name affects
      // the same Card objects.
      this.state.hand = this.cardRow.cards;
      // Cards start side by side from x = 0 and hidden. resetCardPositions later moves them into
      // their rows.
      int u = 0;
      i = 0;
      while (i < this.state.hand.length) {
        scratch.set(u, 0, cardWidth, cardHeight);
        this.state.hand[i].setCard(-2, scratch, true);
        this.state.hand[i].visible = false;
        this.state.hand[i].setListener(this);
        this.cardRow.addCard(this.state.hand[i]);
        u += cardWidth;
        ++i;
      }
      // The hand menu is a strip along the bottom edge, seatHeight tall.
      scratch.set(0, 160 - this.seatHeight, 128, this.seatHeight);
      this.handMenu = new CommandMenu(scratch);
      this.handMenu.looping = false;
      this.handMenu.setListener(this);
      this.handButtons = new ButtonSprite[10];
      // Button 0 sits 2 px from the left edge, with its bottom one pixel below the screen.
      scratch.set(2, 160 - this.handIconHeight + 1, this.handIconWidth, this.handIconHeight);
      (this.handButtons[0] = new ButtonSprite(scratch)).setImages(this.markImages[1], this.markImages[0], this.markImages[1], null);
      this.handButtons[0].visible = true;
      this.handButtons[0].enabled = true;
      this.handMenu.add(this.handButtons[0]);
      i = 1;
      // Buttons 1..6 sit edge to edge from x = 0, each seatWidth wide. They start hidden and are
      // switched together by setPlayMode.
      while (i < 7) {
        scratch.x = (i - 1) * this.seatWidth;
        scratch.y = 160 - this.seatHeight;
        scratch.width = this.seatWidth;
        scratch.height = this.seatHeight;
        (this.handButtons[i] = new ButtonSprite(scratch)).setImages(this.seatButtons[i - 1][0], this.seatButtons[i - 1][1], null, null);
        this.handMenu.add(this.handButtons[i]);
        this.handButtons[i].visible = false;
        ++i;
      }
      // Buttons 7 and 8 sit side by side, ending at the right edge. Example: chipWidth 20 puts
      // them at x = 88 and x = 108.
      int v = 160 - this.chipHeight;
      int l = 128 - this.chipWidth * 2;
      i = 7;
      while (i < 9) {
        scratch.set(l, v, this.chipWidth, this.chipHeight);
        (this.handButtons[i] = new ButtonSprite(scratch)).setImages(this.buttonSheet[i - 7][0], this.buttonSheet[i - 7][1], null, this.buttonSheet[i - 7][2]);
        scratch.set(l, v, this.chipWidth, this.chipHeight);
        this.handMenu.add(this.handButtons[i]);
        l += this.chipWidth;
        ++i;
      }
      // The action menu covers the whole screen. Its buttons are created without bounds here and
      // positioned further down.
      scratch.set(0, 0, 128, 160);
      this.actionMenu = new CommandMenu(scratch);
      this.actionMenu.looping = false;
      this.actionMenu.setListener(this);
      this.actionButtons = new ButtonSprite[11];
      i = 0;
      while (i < 3) {
        this.actionButtons[i] = new ButtonSprite();
        this.actionButtons[i].setImages(this.toolbarIcons[i][0], this.toolbarIcons[i][1], null, this.toolbarIcons[i][2]);
        this.actionButtons[i].visible = false;
        this.actionMenu.add(this.actionButtons[i]);
        ++i;
      }
      i = 0;
      while (i < 6) {
        this.actionButtons[3 + i] = new ButtonSprite();
        this.actionButtons[3 + i].setImages(this.seatAreaButtons[i][0], this.seatAreaButtons[i][1], null, this.seatAreaButtons[i][2]);
        this.actionButtons[3 + i].visible = true;
        this.actionMenu.add(this.actionButtons[3 + i]);
        ++i;
      }
      i = 0;
      while (i < 2) {
        this.actionButtons[9 + i] = new ButtonSprite();
        this.actionButtons[9 + i].setImages(this.chipButtons[i][0], this.chipButtons[i][1], null, this.chipButtons[i][2]);
        this.actionButtons[9 + i].visible = false;
        this.actionMenu.add(this.actionButtons[9 + i]);
        ++i;
      }
      // Button 0 sits centred just above the two hand-card rows and the avatar frame, and button 1
      // sits directly above it.
      int y = 160 - cardHeight * 2 - this.frameHeight;
      scratch.set((128 - this.actionIconWidth) / 2, y, this.actionIconWidth, this.actionIconHeight);
      this.actionButtons[0].set(scratch);
      scratch.set((128 - this.actionIconWidth) / 2, 160 - cardHeight * 2 - this.frameHeight - this.actionIconHeight, this.actionIconWidth, this.actionIconHeight);
      this.actionButtons[1].set(scratch);
      // Buttons 2, 3..8 and 9 share one row, 10 px above button 1. Button 2 is 5 px from the right
      // edge and button 9 is at the left edge.
      int i2 = 160 - cardHeight * 2 - this.frameHeight - this.actionIconHeight - 10;
      scratch.set(128 - this.actionIconWidth - 5, i2, this.actionIconWidth, this.actionIconHeight);
      this.actionButtons[2].set(scratch);
      scratch.set(0, i2, this.actionIconWidth, this.actionIconHeight);
      this.actionButtons[9].set(scratch);
      i = 0;
      while (i < 6) {
        // The six choice buttons are centred on a band 6 * pileWidth wide. Example: pileWidth 18
        // starts at (128 - 108) / 2 = 10 and steps by 18.
        scratch.set((128 - 6 * this.pileWidth) / 2 + i * this.pileWidth, i2, this.actionIconWidth, this.actionIconHeight);
        this.actionButtons[3 + i].set(scratch);
        ++i;
      }
      this.playerRects = new Bounds[4];
      this.playerRects[0] = new Bounds(128 - this.frameWidth, (160 - this.frameHeight) / 2, this.avatarFrames[0].getWidth(), this.avatarFrames[0].getHeight());
      this.playerRects[1] = new Bounds((128 - this.frameWidth) / 2, 160 - this.frameHeight, this.avatarFrames[0].getWidth(), this.avatarFrames[0].getHeight());
      this.playerRects[2] = new Bounds(0, (160 - this.frameHeight) / 2, this.avatarFrames[0].getWidth(), this.avatarFrames[0].getHeight());
      this.playerRects[3] = new Bounds((128 - this.frameWidth) / 2, 5, this.avatarFrames[0].getWidth(), this.avatarFrames[0].getHeight());
      this.cardRects = new Bounds[4];
      // m shares out the height left over after the avatars, the mark and two card rows. Example:
      // frameHeight 30, markSize 10 and cardHeight 20 give (160 - 60 - 10 - 40 - 28) / 4 = 5, so
      // the card rows are at y = 25 (seat 3), 43 (seat 2), 48 (seat 0) and 57 (seat 1).
      int m = (160 - this.frameHeight * 2 - GameConfig.markSize - 2 * cardHeight - 28) / 4;
      this.cardRects[0] = new Bounds(this.frameWidth + 64, 33 + 3 * m, cardWidth, cardHeight);
      this.cardRects[1] = new Bounds((128 - this.frameWidth) / 2 - 12, 37 + 4 * m, cardWidth, cardHeight);
      this.cardRects[2] = new Bounds(this.frameWidth + m, 33 + 2 * m, cardWidth, cardHeight);
      this.cardRects[3] = new Bounds((128 - this.frameWidth) / 2 - 12, 20 + m, cardWidth, cardHeight);
      // Mark rectangles sit above the side avatars and 12 pixels left of the top and bottom ones.
      // drawCountdown and repaintArea(31) use the entry for the acting seat.
      this.markRects[0] = new Bounds(this.playerRects[0].x, this.playerRects[0].y - GameConfig.markSize, GameConfig.markSize, GameConfig.markSize + 2);
      this.markRects[1] = new Bounds(this.playerRects[1].x - 12, this.playerRects[1].y, GameConfig.markSize, GameConfig.markSize + 2);
      this.markRects[2] = new Bounds(this.playerRects[2].x, this.playerRects[2].y - GameConfig.markSize, GameConfig.markSize, GameConfig.markSize + 2);
      this.markRects[3] = new Bounds(this.playerRects[3].x - 12, this.playerRects[3].y, GameConfig.markSize, GameConfig.markSize + 2);
      // tableView gets the action menu, the card row and the hand menu in this order. resetGame
      // removes the action menu again for observers.
      this.tableView.add(this.actionMenu);
      this.tableView.add(this.cardRow);
      this.tableView.add(this.handMenu);
      // Both commands are Command.OK. Their priorities 1 and 2 decide the order in which
      // they appear on the forms.
      this.okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
      this.cancelCommand = new Command("\u53d6\u6d88", Command.OK, 2);
      initialized = true;
    }
    // Played and history slots are rebuilt on every call: 25 per seat. Each starts at card 54,
    // which the draw routines hide.
    this.state.playedCards = new Card[4][25];
    this.state.historyCards = new Card[4][25];
    int i = 0;
    while (i < 4) {
      int j = 0;
      while (j < 25) {
        (this.state.playedCards[i][j] = new Card(this)).setCard(-2, new Bounds(0, 0, cardWidth, cardHeight), false);
        (this.state.historyCards[i][j] = new Card(this)).setCard(-2, new Bounds(0, 0, cardWidth, cardHeight), false);
        this.state.historyCards[i][j].setCardIndex(54);
        this.state.playedCards[i][j].setCardIndex(54);
        ++j;
      }
      ++i;
    }
    // The eight bottom cards also start at 54.
    this.state.bottomCards = new Card[8];
    i = 0;
    while (i < 8) {
      (this.state.bottomCards[i] = new Card(this)).setCard(-2, new Bounds(0, 0, cardWidth, cardHeight), false);
      this.state.bottomCards[i].setCardIndex(54);
      ++i;
    }
    this.state.dealt = false;
    this.state.bestScore = 0;
    // bankerSeat -1 makes drawBankerIcon show its placeholder.
    this.state.bankerSeat = -1;
    i = 0;
    while (i < 4) {
      this.state.seats[i].level = 0;
      ++i;
    }
    // resetGame relies on the buttons and card slots built above, so it must run last.
    this.resetGame();
    return true;
  }
	
	/**
	 * Cuts the sprite sheets into frames and records the tile sizes the layout depends on. Any
	 * failure is passed on as an IOException, and initLayout then reports false.
	 */
	private final void loadImages() throws IOException {
    try {
      // The owner's shared sheet is used when present, and roomres.png is loaded otherwise.
      // frameWidth is a quarter of the sheet width and drives the layout, while the avatars are
      // cut as five frames.
      Image bg = (this.owner.sharedSheet != null) ? this.owner.sharedSheet : ImageLoader.loadImage(getClass().getResourceAsStream("/roomres.png"), 4);
      this.frameWidth = bg.getWidth() / 4;
      this.frameHeight = bg.getHeight();
      this.avatarFrames = ImageLoader.splitRow(bg, bg.getWidth() / 5, bg.getHeight(), 5, 0);
      // Each line below takes a fixed index of this sheet array, so the order of images in the
      // resource must match.
      gameImages = ImageLoader.loadSheet(getClass().getResourceAsStream("/gameres.png"));
      this.splashImage = gameImages[3];
      this.scoreIcon = gameImages[9];
      Image layout = gameImages[1];
      // Card size comes from a 14 by 4 grid in gameImages[1]. Every card slot and layout step uses
      // these two static values.
      cardHeight = layout.getHeight() / 4;
      cardWidth = layout.getWidth() / 14;
      layout = gameImages[6];
      this.seatWidth = layout.getWidth() / 6;
      this.seatHeight = layout.getHeight() / 2;
      this.seatButtons = ImageLoader.splitGrid(layout, this.seatWidth, this.seatHeight, 6, 2);
      layout = gameImages[4];
      this.actionIconWidth = layout.getWidth() / 3;
      this.actionIconHeight = layout.getHeight() / 3;
      this.toolbarIcons = ImageLoader.splitGrid(layout, this.actionIconWidth, this.actionIconHeight, 3, 3);
      layout = gameImages[14];
      this.chipWidth = layout.getWidth() / 4;
      this.chipHeight = layout.getHeight() / 3;
      this.buttonSheet = ImageLoader.splitGrid(layout, this.chipWidth, this.chipHeight, 4, 3);
      layout = gameImages[13];
      this.indicatorIcons = ImageLoader.splitRow(layout, layout.getWidth() / 4, layout.getHeight(), 4, 0);
      this.chatIcon = gameImages[2];
      this.hintImage = gameImages[16];
      layout = gameImages[11];
      this.handIconWidth = layout.getWidth();
      this.handIconHeight = layout.getHeight();
      this.markImages = ImageLoader.splitRow(layout, layout.getWidth() / 2, layout.getHeight(), 2, 0);
      layout = gameImages[10];
      this.rankImages = ImageLoader.splitRow(layout, layout.getWidth() / 12, layout.getHeight(), 12, 0);
      layout = gameImages[8];
      this.pileWidth = layout.getWidth() / 6;
      this.seatAreaButtons = ImageLoader.splitGrid(layout, layout.getWidth() / 6, layout.getHeight() / 3, 6, 3);
      layout = gameImages[5];
      this.chipButtons = ImageLoader.splitGrid(layout, layout.getWidth() / 2, layout.getHeight() / 3, 2, 3);
      this.cardImages = new Image[33];
      layout = gameImages[7];
      // Each icon is cut by drawing the whole strip shifted left into a mutable image one tile in
      // size. Example: a 330 px strip gives m = 10, and tile 3 is drawn at x = -30. Mutable images
      // are opaque, so the table colour is filled first to show through transparent pixels.
      int m = layout.getWidth() / 33;
      int k = layout.getHeight();
      int h = 0;
      while (h < 33) {
        this.cardImages[h] = Image.createImage(m, k);
        Graphics g = this.cardImages[h].getGraphics();
        g.setColor(6734963);
        g.fillRect(0, 0, m, k);
        g.drawImage(layout, -h * m, 0, Graphics.LEFT | Graphics.TOP);
        ++h;
      }
      // The three highlight tiles are cut from gameImages[0] with the same shift-and-fill method
      // as the card icons.
      this.highlightImages = new Image[3];
      bg = gameImages[0];
      m = bg.getWidth() / 3;
      k = bg.getHeight();
      h = 0;
      while (h < 3) {
        this.highlightImages[h] = Image.createImage(m, k);
        Graphics g = this.highlightImages[h].getGraphics();
        g.setColor(6734963);
        g.fillRect(0, 0, m, k);
        g.drawImage(bg, -h * m, 0, Graphics.LEFT | Graphics.TOP);
        ++h;
      }
      layout = gameImages[12];
      m = layout.getWidth() / 4;
      this.actionIcons = ImageLoader.splitRow(layout, m, layout.getHeight(), 4, 0);
    } catch (Exception e) {
      System.out.println("loadImg---------------------------false");
      throw new IOException(e.toString());
    }
    System.gc();
  }
	
	public final boolean startRound(final RoundInfo roundInfo) {
    // The room info must give a result from 1 to 4. Both the check and initLayout run under the
    // lock on state.
    synchronized (this.state) {
      int m;
      if ((m = this.state.readRoomInfo(roundInfo)) <= 0 || m > 4) {
        return false;
      }
      if (!this.initLayout()) {
        return false;
      }
    }
    // The owner receives the table only after setup has succeeded.
    this.owner.table = this.state;
    this.initChatIfEnabled();
		int i = 0;
		while (i < 4) {
			// The per-seat levels and play counts are cleared outside the lock, after setup.
			this.state.levels[i] = 0;
			this.state.playCounts[i] = 0;
			++i;
		}
		return true;
	}
	
	/**
	 * Later draws cover earlier ones: background and splash, avatars with badges, countdown, chat
	 * icon, partner and banker icons, top bar, table view, then the timed overlays and the hint
	 * image.
	 */
	public final void paint(final Graphics g) {
    g.setFont(GameConfig.font);
    g.setColor(6734963);
    g.fillRect(0, 0, 128, 160);
    g.drawImage(this.splashImage, (128 - this.splashImage.getWidth()) / 2, (160 - this.splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    int i = 0;
    while (i < 4) {
      // avatar % 2 picks one of the first two avatar frames.
      g.drawImage(this.avatarFrames[this.state.seats[i].avatar % 2], this.playerRects[i].x, this.playerRects[i].y, Graphics.LEFT | Graphics.TOP);
      // A status badge goes under each avatar only for the exact status values 2, 4, 32 and 64.
      if (this.state.seats[i].status == 2) {
        g.drawImage(this.indicatorIcons[0], this.playerRects[i].x, this.playerRects[i].y + this.frameHeight - 6, Graphics.LEFT | Graphics.TOP);
      } else if (this.state.seats[i].status == 4) {
        g.drawImage(this.indicatorIcons[1], this.playerRects[i].x, this.playerRects[i].y + this.frameHeight - 6, Graphics.LEFT | Graphics.TOP);
      } else if (this.state.seats[i].status == 32) {
        g.drawImage(this.indicatorIcons[2], this.playerRects[i].x, this.playerRects[i].y + this.frameHeight - 6, Graphics.LEFT | Graphics.TOP);
      } else if (this.state.seats[i].status == 64) {
        g.drawImage(this.indicatorIcons[3], this.playerRects[i].x, this.playerRects[i].y + this.frameHeight - 6, Graphics.LEFT | Graphics.TOP);
      }
      ++i;
    }
    if (this.countdownRunning) {
      this.drawCountdown(g);
    }
    if (this.chatIconVisible && this.tickCounter % 2 == 0) {
      // Anchored TOP | RIGHT, so the icon ends at x = 126, inside repaintArea(33). The parity
      // of tickCounter makes the icon blink once a second.
      g.drawImage(this.chatIcon, 126, 34, Graphics.RIGHT | Graphics.TOP);
    }
    this.drawPartnerIcon(g);
    this.drawBankerIcon(g);
    this.drawTopBar(g);
    if (this.tableView != null) {
      this.tableView.draw(g);
    }
    // A running bannerTimer replaces the played cards with the bottom cards. A running
    // messageTimer hides the played cards and draws the previous-round bubble instead.
    if (this.bannerTimer > 0) {
      this.drawBottomCards(g);
    } else if (this.messageTimer <= 0) {
      this.drawPlayerCards(g);
    }
		if (this.messageTimer > 0) {
      this.drawPreviousRound(g);
    }
    if (this.hintTimer > 0) {
      this.drawBanner(g);
    }

    // Stage 11 draws the bottom cards whatever the timers say.
    if (this.stage == 11) {
      this.drawBottomCards(g);
    }
    this.drawLevelIndicator(g);
		// The hint image is drawn last so that it sits over everything else.
		if (this.overlayVisible) {
      this.drawHint(g);
    }
  }

  public final void pointerReleased(final int x, final int y) {
  }

  /**
   * Any key press ends the bottom-card and previous-round views by setting both timers to 0.
   * advanceSecond then takes them to -1. After that, the mapped key goes to tableView.
   */
  public final void keyPressed(final int keycode) {
    int key = ImageLoader.mapKey(keycode);
    this.messageTimer = 0;
    this.bannerTimer = 0;
    this.tableView.handleKey(key);
  }

  public final void keyReleased(final int keycode) {
    int key = ImageLoader.mapKey(keycode);
    // The keys in this switch also work for observers.
    switch (key) {
      // Mapped key -7 leaves play mode and focuses button 7, and updateHint then shows its banner
      // text.
      case -7: {
        this.setPlayMode(false);
        this.handMenu.clear();
        this.handMenu.select(this.handButtons[7]);
        this.updateHint();
        break;
      }
      // Mapped key -6 toggles play mode. Whether button 1 is visible tells which mode is current.
      case -6: {
        if (this.handButtons[1].visible) {
          this.setPlayMode(false);
          this.handMenu.clear();
          this.handMenu.select(this.handButtons[0]);
        } else {
          this.setPlayMode(true);
          this.handMenu.clear();
          this.handMenu.select(this.handButtons[1]);
        }
        break;
      }
      // Toggles chat. Hiding the icon when chat is turned off keeps paint from drawing it, and the
      // owner is told the new value.
      case KEY_POUND: {
        ImageLoader.settings.chatEnabled = !ImageLoader.settings.chatEnabled;
        if (!ImageLoader.settings.chatEnabled) {
          this.chatIconVisible = false;
        }
        this.owner.setChatEnabled(ImageLoader.settings.chatEnabled);
        break;
      }
      case KEY_STAR: {
        Settings.soundTips = !Settings.soundTips;
        break;
      }
      case KEY_NUM0: {
        if (this.actionButtons[0].enabled && this.actionButtons[0].visible) {
          this.actionMenu.select(this.actionButtons[0]);
          this.handleAction(this.actionButtons[0], 1001);
        }
        break;
      }
      // Key 9 runs the handButtons[5] branch of handleAction, which shows the help dialog.
      case KEY_NUM9: {
        this.handleAction(this.handButtons[5], 0);
        break;
      }
    }
    // The keys below act only for a seated player while seat 1 acts.
    if (this.state.isObserver) {
      return;
    }
    // Key 0 confirms, key 1 triggers autoAct and key 2 sends cards. Each acts only when its button
    // is shown, and keys 0 and 1 also need it enabled.
    if (this.actingSeat == 1) {
      switch (key) {
        case KEY_NUM0: {
          if (this.actionButtons[0].enabled && this.actionButtons[0].visible) {
            this.actionMenu.select(this.actionButtons[0]);
            this.handleAction(this.actionButtons[0], 1001);
            return;
          }
          break;
        }
        case KEY_NUM1: {
          if (this.actionButtons[2].enabled && this.actionButtons[2].visible) {
            this.actionMenu.select(this.actionButtons[2]);
            this.handleAction(this.actionButtons[2], 1001);
            return;
          }
          break;
        }
        case KEY_NUM2: {
          if (this.actionButtons[1].enabled && this.actionButtons[1].visible) {
            this.state.sendPlayedCards();
          }
          break;
        }
      }
    }
  }
	
	/**
	 * Turns an area code into a repaint rectangle. Codes without a case, such as 0 and 32, repaint
	 * the whole 128 by 160 screen.
	 */
	public final void repaintArea(final int area) {
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		switch (area) {
			case 1: {
				// Area 1 is a 32 by 50 block at the top-left corner.
				w = 32;
				h = 50;
				break;
			}
			case 4:
			case 5: {
				w = 128;
				h = 160;
				break;
			}
			case 31: {
				final int seat = this.actingSeat;
				// This is the countdown text at the mark of the acting seat.
				x = this.markRects[seat].x;
				y = this.markRects[seat].y;
				w = 40;
				h = 20;
				break;
			}
			case 33: {
				// Area 33 is the 20 by 20 box at x 108 to 128, from y = 34, that holds the
				// blinking chat icon.
				x = 108;
				y = 34;
				w = 20;
				h = 20;
				break;
			}
			case 35: {
				x = 0;
				y = 0;
				w = 128;
				break;
			}
			default: {
				x = 0;
				y = 0;
				w = 128;
				h = 160;
				break;
			}
		}
		this.repaint(x, y, w, h);
	}
	
	/**
	 * Handles two kinds of event. ButtonSprite presses are matched by identity against the hand
	 * and action buttons. Menu and card events arrive with key set to CONFIRM_EVENT or
	 * CANCEL_EVENT.
	 */
	public final void handleAction(final Object action, final int key) {
    if (action instanceof ButtonSprite) {
      if (action == this.handButtons[1]) {
        this.setPlayMode(false);
      } else if (action == this.handButtons[3]) {
        this.showSettings();
      } else if (action == this.handButtons[4]) {
        // Builds the info text from the four seats' owners in the order 0, 2, 3, 1. Only seat 1's
        // entry is described with the flag !isObserver.
        final String body = new StringBuffer().append("\u53f3\uff1a\n").append(ImageLoader.describe(this.state.seats[0].owner, false)).append("\n\u5de6\uff1a\n").append(ImageLoader.describe(this.state.seats[2].owner, false)).append("\n\u4e0a\uff1a\n").append(ImageLoader.describe(this.state.seats[3].owner, false)).append("\n\u4e0b\uff1a\n").append(ImageLoader.describe(this.state.seats[1].owner, !this.state.isObserver)).toString();
        final AlertDialog info = new AlertDialog();
        // onDialogResult returns to this canvas when the dialog answers with this reason and
        // choice 31.
        info.show("\u7528\u6237\u4fe1\u606f", new StringBuffer().append(body).append(" ").toString(), this, 20060814, "\u8fd4\u56de", 1);
      } else if (action == this.handButtons[2]) {
        this.openChat();
      } else if (action == this.handButtons[5]) {
        final String msg = "\u6253\u6cd5\u89c4\u5219:\n1:\u56db\u7528\u6237\u5f00\u59cb\u540e,\u8fdb\u5165\u53d1\u724c\u9636\u6bb5,\u6b64\u65f6\u53ef\u6839\u636e\u81ea\u5df2\u7684\u724c\u60c5\u8fdb\u884c\u9009\u4e3b\u64cd\u4f5c\u3002\u82e5\u6210\u4e3a\u5e84\u5bb6,\u5219\u8981\u8fdb\u884c\u6263\u5e95\u724c\u64cd\u4f5c\u3002\u5f85\u5e84\u5bb6\u6263\u5e95\u724c\u4e4b\u540e\uff0c\u8981\u6309\u51fa\u724c\u987a\u5e8f\u4f9d\u6b21\u8be2\u95ee\u5176\u4ed6\u73a9\u5bb6\u662f\u5426\u6284\u5e95\u724c\u3002\u6284\u5e95\u724c\u7684\u73a9\u5bb6\u9700\u6309\u7167 \u201c \u53cd\u4e3b\u7ea7\u522b \u201d \u7684\u5927\u5c0f\u987a\u5e8f\u4eae\u51fa\u6bd4\u5f53\u524d\u7ea7\u522b\u9ad8\u7684\u724c\uff0c\u53ef\u4ee5\u62ff\u8d77\u5e95\u724c\u8fdb\u884c\u91cd\u65b0\u6263\u5e95\uff0c\u5e76\u4e14\u89c6\u540c \u201c \u53cd\u4e3b \u201d \u3002\u6284\u5e95\u724c\u4e0d\u9650\u6b21\u6570\u3002\u7ea2\u6843 5 \uff1a\u5982\u679c\u6709\u4e00\u5bf9\u7ea2\u6843 5 \uff0c\u53ef\u4ee5\u53cd\u6210\u4efb\u4f55\u81ea\u5df1\u60f3\u8981\u7684\u82b1\u8272\u3002\u5e76\u53ef\u4ee5\u5728\u5176\u4ed6\u73a9\u5bb6\u6263\u5e95\u724c\u540e\u6284\u5e95\u724c\u91cd\u65b0\u6263\u5e95\u724c\uff0c\u800c\u4e14\u522b\u4eba\u4e0d\u53ef\u4ee5\u518d\u53cd\u3002\u4f46\u5982\u679c\u81ea\u5df1\u5750\u5e84\uff0c\u62ff\u5b8c\u5e95\u724c\u6ca1\u6709\u5176\u4ed6\u73a9\u5bb6\u53cd\uff0c\u5219\u81ea\u5df1\u4e5f\u4e0d\u53ef\u4ee5\u53cd\u3002\u4f46\u662f\u5728\u62ff\u5e95\u724c\u4e4b\u524d\uff0c\u5982\u679c\u81ea\u5df1\u6709\u4e00\u5bf9\u7ea2\u6843 5 \uff0c\u53ef\u4ee5\u53cd\u5e76\u5b9a\u4e3b\u8272\uff0c\u800c\u4e14\u5176\u4ed6\u73a9\u5bb6\u4e0d\u53ef\u4ee5\u518d\u53cd\u3002\u7136\u540e\u8fdb\u884c\u51fa\u724c\u8f6e\u5230\u81ea\u5df1\u51fa\u724c\u65f6,\u9009\u4e2d\u724c,\u8fdb\u884c\u51fa\u724c\u3002\n2\uff1a\u540c\u4e00\u82b1\u8272\u7684 5.10.K \u53ef\u4ee5\u540c\u65f6\u51fa\uff0c\u5176\u4ed6\u73a9\u5bb6\u5982\u679c\u6709\u76f8\u540c\u82b1\u8272\u7684 \u201c5.10.K\u201d \uff0c\u5219\u5fc5\u987b\u51fa\uff08\u5e76\u4e14\u7b97\u5c0f\uff09\uff1b\u5982\u679c\u662f\u4e3b\u7684 5.10.K \uff0c\u5219\u5176\u4ed6\u4e09\u65b9\u5fc5\u987b\u51fa\u6240\u6709\u4e3b\u724c\u4e2d\u7684\u6700\u5927\u4e09\u5f20\uff1b\u5982\u679c\u662f\u526f\u724c\u7684\u8bdd\uff0c\u5176\u4ed6\u4e09\u65b9\u4e5f\u8981\u51fa\u4e09\u5f20\u540c\u6837\u82b1\u8272\u7684\u724c\uff0c\u5927\u5c0f\u53ef\u968f\u610f\u3002\u5728\u56db\u4e2a\u73a9\u5bb6\u6253\u6700\u540e\u4e00\u624b\u724c\u65f6\uff0c\u5982\u679c\u6293\u5206\u65b9\u7684\u4eba\u51fa\u7684\u724c\u91cc\u5305\u542b 5.10.K \uff0c\u800c\u5bf9\u65b9\u6ca1\u6709\u529e\u6cd5\u538b\u5236\uff0c\u5e84\u5bb6\u964d\u4e3a\u6253 2 \uff0c\u6293\u5206\u65b9\u76f4\u63a5\u5347\u7ea7\u6253 A \n3: \u5728 \u201c \u975e\u625b\u68cb \u201d \u9636\u6bb5\u65f6\uff0c\u65e0\u8bba\u5e84\u5bb6\u8fd8\u662f\u6293\u5206\u65b9\u3002\u5728\u4eae\u4e3b\u6216\u8005\u7092\u5e95\u65f6\u4eae\u51fa\u4e00\u5bf9\u7ea2 5 \u3002\u5982\u679c\u80dc\u5229\u5219\u76f4\u63a5\u6253 A \uff0c\u5bf9\u65b9\u9000\u56de\u6253 2 \u3002\u5982\u679c\u5931\u8d25\u5219\u81ea\u5df1\u9000\u56de\u6253 2 \uff0c\u5bf9\u65b9\u76f4\u63a5\u6253 A \u3002\u5728 \u201c \u625b\u68cb \u201d \u9636\u6bb5\u65f6\uff0c\u5931\u8d25\u65b9\u9000\u56de\u6253 A \uff0c\u80dc\u5229\u65b9\u76f4\u63a5\u6253 A \u6216\u8005\u8fdb\u884c\u625b\u65d7\u3002\n\n\u529f\u80fd\u9009\u9879\uff1a\n\u8fd4\u56de\uff1a\u5173\u95ed\u7cfb\u7edf\u83dc\u5355\uff0c\u8fd4\u56de\u6e38\u620f\u754c\u9762\u3002\n\u804a\u5929\u5ba4\uff1a\u53ef\u4ee5\u540c\u53c2\u4e0e\u6e38\u620f\u7684\u73a9\u5bb6\u804a\u5929\u3002\n\u8bbe\u7f6e\uff1a\u6e38\u620f\u7684\u529f\u80fd\u8bbe\u7f6e\u3002\n\u7528\u6237: \u67e5\u770b\u7528\u6237\u4fe1\u606f\u3002\n\u5e2e\u52a9\uff1a\u6e38\u620f\u7684\u4f7f\u7528\u65b9\u6cd5\u3002\n\u9000\u51fa\uff1a\u8fd4\u56de\u5230\u6e38\u620f\u5927\u5385\uff0c\u6e38\u620f\u5c06\u4f1a\u9000\u51fa\u3002\n\n\u661f\u8fb0\u5ba2\u670d\u7535\u8bdd\uff1a\n010-55501234\u3002\n\u661f\u8fb0\u5ba2\u670d\u4fe1\u7bb1\uff1a\nservice@mobile.example\u3002\n\n\u661f\u8fb0\u624b\u673a\u6e38\u620f\u4e3b\u9875\uff1a\nhttp://mobile.example\u3002\n\n\u5feb\u6377\u952e\u8bf4\u660e:\n\n\u83dc\u5355\u5f00\u5173: \u5feb\u6377\u952e\uff1a\u5de6\u529f\u80fd\u952e\n\u6307\u4ee4\u5f00\u5173: \u5feb\u6377\u952e\uff1a\u53f3\u529f\u80fd\u952e\n\u30000\uff1a\u5f00\u59cb\n\u30002\uff1a\u51fa\u724c\n\u30005\uff1a\u786e\u5b9a\n\u30009\uff1a\u6e38\u620f\u5e2e\u52a9\n\u3000*\uff1a\u58f0\u97f3\u5f00\u5173\n\u3000#\uff1a\u804a\u5929\u5f00\u5173";
        final AlertDialog dlg = new AlertDialog();
        dlg.show("\u5e2e\u52a9", msg, this, 20060814, "\u8fd4\u56de ", 1);
      } else if (action == this.handButtons[6]) {
        // Observers get a plain confirm dialog (reason 7). A player before the deal gets
        // confirmExit (reason 2). During a game the player gets the request/force form.
        if (this.state.isObserver) {
          final AlertDialog dlg = new AlertDialog();
          dlg.show("\u63d0\u793a", "\u60a8\u771f\u7684\u8981\u9000\u51fa\u65c1\u89c2\u5417?", this, 7);
          return;
        } else if (!this.state.dealt) {
          this.confirmExit();
        } else {
          this.showExitForm();
        }
      } else if (action == this.handButtons[7]) {
        // The bottom cards can be shown for 3 seconds only when lastSeat is 1 and stage is 7 or
        // more.
        if (this.state.lastSeat == 1 && this.stage >= 7) {
          this.bannerTimer = 3;
          this.repaint();
        }
      } else if (action == this.handButtons[8]) {
        // The previous round is shown for 3 seconds.
        this.messageTimer = 3;
        this.repaint();
      } else if (action == this.handButtons[0]) {
        this.setPlayMode(true);
      }
      // A hand button matches none of the checks below, so at most one branch in the whole chain
      // acts for a given sprite.
      if (action == this.actionButtons[0]) {
        this.actionButtons[0].visible = false;
        // The confirm button hides itself either way. Only a successful sendReady puts up the
        // overlay, stops the countdown and resets the view.
        if (this.state.sendReady()) {
          this.overlayVisible = true;
          this.countdownRunning = false;
          this.tableView.resetView();
        }
      } else if (action == this.actionButtons[2]) {
        this.state.autoAct();
      } else if (action == this.actionButtons[1]) {
        this.state.sendPlayedCards();
      } else if (action == this.actionButtons[3]) {
        // Bit 0x20 of seat 3's status (the badge paint draws with indicatorIcons[2]) blocks every
        // choice button and shows a notice instead.
        if ((this.state.seats[3].status & 0x20) == 32) {
          ImageLoader.showInfo("\u63d0\u793a", "\u60a8\u6b63\u5728\u670d\u52a1\u5668\u6258\u7ba1\u72b6\u6001\u4e2d, \u8bf7\u5148\u89e3\u9664\u6258\u7ba1\u518d\u8fdb\u884c\u64cd\u4f5c!");
        } else if (this.state.bottomSent) {
          this.state.sendTrumpChoice(54, 2);
          for (int i = 0; i < 6; ++i) {
            this.actionButtons[3 + i].visible = false;
          }
          this.repaint();
        } else {
          final int idx = this.countMatchingCards(0);
          if (idx < 0) {
            return;
          }
          this.state.sendTrumpChoice(0, idx);
        }
      } else if (action == this.actionButtons[4]) {
        if ((this.state.seats[3].status & 0x20) == 32) {
          ImageLoader.showInfo("\u63d0\u793a", "\u60a8\u6b63\u5728\u670d\u52a1\u5668\u6258\u7ba1\u72b6\u6001\u4e2d, \u8bf7\u5148\u89e3\u9664\u6258\u7ba1\u518d\u8fdb\u884c\u64cd\u4f5c!");
        } else if (this.state.bottomSent) {
          this.state.sendTrumpChoice(55, 2);
          for (int i = 0; i < 6; ++i) {
            this.actionButtons[3 + i].visible = false;
          }
          this.repaint();
        } else {
          final int idx = this.countMatchingCards(1);
          if (idx < 0) {
            return;
          }
          this.state.sendTrumpChoice(1, idx);
        }
      } else if (action == this.actionButtons[5]) {
        if ((this.state.seats[3].status & 0x20) == 32) {
          ImageLoader.showInfo("\u63d0\u793a", "\u60a8\u6b63\u5728\u670d\u52a1\u5668\u6258\u7ba1\u72b6\u6001\u4e2d, \u8bf7\u5148\u89e3\u9664\u6258\u7ba1\u518d\u8fdb\u884c\u64cd\u4f5c!");
        } else if (this.state.bottomSent) {
          this.state.sendTrumpChoice(56, 2);
          for (int i = 0; i < 6; ++i) {
            this.actionButtons[3 + i].visible = false;
          }
          this.repaint();
        } else {
          final int idx = this.countMatchingCards(2);
          if (idx < 0) {
            return;
          }
          this.state.sendTrumpChoice(2, idx);
        }
      } else if (action == this.actionButtons[6]) {
        if ((this.state.seats[3].status & 0x20) == 32) {
          ImageLoader.showInfo("\u63d0\u793a", "\u60a8\u6b63\u5728\u670d\u52a1\u5668\u6258\u7ba1\u72b6\u6001\u4e2d, \u8bf7\u5148\u89e3\u9664\u6258\u7ba1\u518d\u8fdb\u884c\u64cd\u4f5c!");
        } else if (this.state.bottomSent) {
          this.state.sendTrumpChoice(57, 2);
          for (int i = 0; i < 6; ++i) {
            this.actionButtons[3 + i].visible = false;
          }
          this.repaint();
        } else {
          final int idx = this.countMatchingCards(3);
          if (idx < 0) {
            return;
          }
          this.state.sendTrumpChoice(3, idx);
        }
      } else if (action == this.actionButtons[7]) {
        if ((this.state.seats[3].status & 0x20) == 32) {
          ImageLoader.showInfo("\u63d0\u793a", "\u60a8\u6b63\u5728\u670d\u52a1\u5668\u6258\u7ba1\u72b6\u6001\u4e2d, \u8bf7\u5148\u89e3\u9664\u6258\u7ba1\u518d\u8fdb\u884c\u64cd\u4f5c!");
        } else if (this.state.bottomSent) {
          this.state.sendTrumpChoice(58, 2);
          for (int i = 0; i < 6; ++i) {
            this.actionButtons[3 + i].visible = false;
          }
          this.repaint();
        } else if (this.state.jokerFlag) {
          this.state.sendTrumpChoice(53, 2);
        } else {
          this.state.sendTrumpChoice(52, 2);
        }
      } else if (action == this.actionButtons[8]) {
        // Button 8 sets bottomSent and enables buttons 3 to 7, which switches them to their second
        // meaning above.
        this.state.bottomSent = true;
        for (int i = 0; i < 5; ++i) {
          this.actionButtons[3 + i].enabled = true;
        }
        this.repaint();
      } else if (action == this.actionButtons[9]) {
        this.state.sendBottomCards();
      }
      // Button events stop here, so they never reach the menu and card handling below.
      return;
    }
    // updateHint runs first, so the banner follows the focused button, and confirm or cancel then
    // leaves play mode.
    if (action == this.handMenu) {
      this.updateHint();
      if (action == this.handMenu && (key == Selectable.CONFIRM_EVENT || key == Selectable.CANCEL_EVENT)) {
        this.setPlayMode(false);
      }
      // On confirm, a seated player's focus moves into the cards: through tableView before the
      // deal, and through selectFirstCard after it.
      if (Selectable.CONFIRM_EVENT == key) {
        if (!this.state.isObserver) {
          if (!this.state.dealt) {
            this.tableView.selectFirstCard();
          } else {
            this.selectFirstCard();
          }
        }
        this.hintTimer = -1;
      } else if (Selectable.CANCEL_EVENT == key) {
        // When button 0 or 2 is shown, or button 1 is shown and focused, cancel then
        // becomes key -8 through keyPressed. Otherwise focus jumps into the hand, unless the
        // overlay is up or the player is observing.
        if (this.actionButtons[0].visible || this.actionButtons[2].visible || (this.actionButtons[1].visible && this.actionButtons[1].isSelected())) {
          this.keyPressed(-8);
        } else if (!this.overlayVisible && !this.state.isObserver) {
          this.selectLastCard();
        }
        this.hintTimer = -1;
      }
    } else if (action == this.actionMenu) {
      if (Selectable.CONFIRM_EVENT == key) {
        this.tableView.confirmSelection();
      } else if (Selectable.CANCEL_EVENT == key) {
        if (!this.state.dealt) {
          this.tableView.resetView();
        } else {
          this.hintTimer = -1;
          this.tableView.resetFocus();
          this.selectLastCard();
        }
      }
    } else if (action instanceof Card) {
      // Card events act only while seat 1's status is exactly 1. While another seat acts, every
      // selection is cleared first.
      if (this.state.seats[1].status == 1) {
        if (this.actingSeat != 1) {
          this.state.unselectAll();
        }
        if (Selectable.CONFIRM_EVENT == key) {
          this.tableView.selectFirstCard();
        }
      }
      this.repaintArea(32);
    }
  }
	
	/**
	 * Area 32 has no case in repaintArea, so the whole screen is repainted.
	 */
	public final void setConfirmEnabled(final boolean enable) {
    this.actionButtons[0].visible = enable;
    this.repaintArea(32);
  }
	
	/**
	 * The form is built once. Its last item is deleted and re-appended only for seated players, so
	 * an observer sees two items and applySettings skips index 2.
	 */
	private final void showSettings() {
    final String[] items = { "开启声音提示", "屏蔽聊天消息", "允许旁观" };
    if (null == this.settingsForm) {
      this.settingsForm = new Form("游戏设置");
      this.settingsChoice = new ChoiceGroup(null, Choice.MULTIPLE, items, null);
      this.settingsForm.append(this.settingsChoice);
      this.settingsForm.addCommand(this.cancelCommand);
      this.settingsForm.addCommand(this.okCommand);
      this.settingsForm.setCommandListener(this);
    }
    // items.length - 1 is 2, so the third item is removed whenever it is present, before it is
    // added back for seated players.
    if (this.settingsChoice.size() > items.length - 1) {
      this.settingsChoice.delete(items.length - 1);
    }
    if (!this.state.isObserver) {
      this.settingsChoice.append("允许旁观", null);
      this.settingsChoice.setSelectedIndex(items.length - 1, ImageLoader.settings.observeAllowed);
    }
    // Item 0 reflects soundTips. Item 1 is checked when chat is off, so it shows the inverse of
    // chatEnabled.
    this.settingsChoice.setSelectedIndex(0, Settings.soundTips);
    this.settingsChoice.setSelectedIndex(1, !ImageLoader.settings.chatEnabled);
    this.display.setCurrent(this.settingsForm);
  }
	
	public final void onSelectChanged(final Object item, final boolean selected) {
  }
	
	/**
	 * Dispatches on the reason given when a dialog was shown. Reason 2 comes from confirmExit and
	 * reason 7 from the observer exit dialog. Every reason except 3 and the help code can end the
	 * game through restartGame.
	 */
	public final void onDialogResult(final int choice, final int reason) {
    if (reason == 2) {
      if (choice == AlertDialog.BACK) {
        this.display.setCurrent(this);
      } else if (choice == AlertDialog.OK) {
        this.owner.leaveTable();
        this.restartGame(true);
      }
    } else if (reason == 5) {
      if (choice == AlertDialog.BACK) {
        this.display.setCurrent(this);
      } else if (choice == AlertDialog.OK) {
        this.state.sendExitAnswer(true);
        this.restartGame(true);
      }
    } else if (reason == 4) {
      if (choice == AlertDialog.BACK) {
        this.display.setCurrent(this);
      } else if (choice == AlertDialog.OK) {
        this.state.sendCancel(false);
        this.restartGame(true);
      }
    } else if (reason == 3) {
      // Reason 3 sends true only for OK, and always returns to the canvas.
      this.state.sendExitAnswer(choice == AlertDialog.OK);
      this.display.setCurrent(this);
    } else if (reason == 1) {
      // With reason 1, NO and OK both restart. Any other choice does nothing.
      if (choice == AlertDialog.NO) {
        this.restartGame(true);
      }
      if (choice == AlertDialog.OK) {
        this.restartGame(true);
      }
    } else if (reason == 7) {
      if (AlertDialog.OK == choice) {
        this.restartGame(true);
      } else {
        // With reason 7, any answer other than OK returns to the canvas through gameWorld's
        // display.
        this.gameWorld.display.setCurrent(this);
      }
    } else if (reason == 20060814 && choice == 31) {
      this.gameWorld.display.setCurrent(this);
    }
  }
	
	/**
	 * ImageLoader.signal(0) is called only for seated players.
	 */
	public final void signalCommand() {
    if (!this.state.isObserver) {
      ImageLoader.signal(0);
    }
  }
	
	/**
	 * The same two commands serve both forms, so the form is told apart by the screen that fired
	 * them.
	 */
	public final void commandAction(final Command command, final Displayable screen) {
    this.signalCommand();
    if (command == this.okCommand) {
      if (screen == this.exitForm) {
        // Option 0 sends an exit request while requestCount is under 2. Any other case sends
        // cancel and restarts. When requestCount is 2 or more the choice group is not on the form,
        // and the short-circuit keeps it from being read.
        if (this.state.requestCount < 2 && this.exitChoice.getSelectedIndex() == 0) {
          this.state.sendExitRequest();
          final AlertDialog dlg = new AlertDialog();
          dlg.show("游戏提示", "退出请求已经发送。", this);
        } else {
          this.state.sendCancel(false);
          this.restartGame(true);
        }
      } else if (screen == this.settingsForm) {
        this.applySettings();
        this.display.setCurrent(this);
      }
    } else if (command == this.cancelCommand) {
      this.display.setCurrent(this);
    }
  }
	
	/**
	 * Returns false with a notice when chat is off, or when the owner is not in the room; in that
	 * case the owner is also asked to enable chat. Otherwise it marks chat active, hides the
	 * blinking icon, builds the ChatScreen once and opens it.
	 */
	public final boolean openChat() {
    if (!ImageLoader.settings.chatEnabled) {
      final AlertDialog dlg = new AlertDialog();
      dlg.showNotice("聊天提示", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能。");
      return false;
    }
    if (!this.owner.inRoom) {
      final AlertDialog dlg = new AlertDialog();
      dlg.show("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。", this);
      this.owner.setChatEnabled(true);
      return false;
    }
    this.chatActive = true;
    this.chatIconVisible = false;
    if (null == this.chatScreen) {
      this.chatScreen = new ChatScreen(this, ImageLoader.config.userName, this.owner);
    }
    this.chatScreen.open(true);
    this.repaint();
    return true;
  }
	
	public final void itemStateChanged(final Item item) {
  }
	
	/**
	 * The colour is set even when nothing is drawn.
	 */
	public final void drawCountdown(final Graphics g) {
		g.setColor(16711680);
		if (this.countdown < 0) {
      return;
    }
    this.displayCount = this.countdown;
		// Single digits are padded: 7 becomes "07". Values of 10 and above are drawn as they are.
		if (this.displayCount < 10) {
			this.countText = new StringBuffer().append("0").append(Integer.toString(this.displayCount)).toString();
		}
		else {
			this.countText = Integer.toString(this.displayCount);
		}
		g.drawString(this.countText, this.markRects[this.actingSeat].x, this.markRects[this.actingSeat].y, Graphics.LEFT | Graphics.TOP);
	}
	
	private final void initChatIfEnabled() {
		if (ImageLoader.settings.chatEnabled && this.chatScreen == null) {
			this.chatScreen = new ChatScreen(this, ImageLoader.config.userName, this.owner);
		}
	}
	
	/**
	 * Type 1 shows the blinking icon only while the chat screen is not active. Type 2 marks chat
	 * as inactive.
	 */
	public final void onChatEvent(final int type) {
    switch (type) {
      case 1: {
        if (!this.chatActive) {
          this.chatIconVisible = true;
          this.repaintArea(33);
        }
        break;
      }
      case 2: {
        this.chatActive = false;
        break;
      }
    }
  }
	
	/**
	 * Clearing lastTick makes the next updateTime only record its time, so no time that passed
	 * before the reset is counted.
	 */
	public final void resetCountdown() {
    synchronized (this.tickLock) {
      this.lastTick = 0L;
      this.tickRemainder = 0L;
      // The checks run in order and the last match wins. Stage 3 gives 15, stage 5 or more gives
      // 59, stages up to 2 give 30, and stage 11 first gets 59 and then 30. Stage 4 keeps the
      // previous value.
      if (this.stage == 3) {
        this.countdown = 15;
      }
      if (this.stage >= 5) {
        this.countdown = 59;
      }
      if (this.stage <= 2 || this.stage == 11) {
        this.countdown = 30;
      }
    }
  }
	
	/**
	 * Drawn at a fixed point, 58 by 80.
	 */
	public final void drawHint(final Graphics g) {
    g.drawImage(this.hintImage, 58, 80, Graphics.LEFT | Graphics.TOP);
  }
	
	/**
	 * Hides all 33 hand sprites without moving them.
	 */
	public final void clearSelections() {
		int i = 0;
		while (i < 33) {
			this.state.hand[i].visible = false;
			++i;
		}
	}
	
	/**
	 * Buttons 1 to 6 are switched only when their visibility differs from the requested mode.
	 * Focus goes to button 1 in play mode and to button 0 otherwise.
	 */
	public final void setPlayMode(final boolean playing) {
    if (this.handButtons[1].visible != playing) {
      int i = 1;
      while (i < 7) {
        this.handButtons[i].visible = playing;
        this.handButtons[i].enabled = playing;
        ++i;
      }
    }
    this.handMenu.clear();
    if (!playing) {
      this.handMenu.select(this.handButtons[0]);
    } else {
      this.handMenu.select(this.handButtons[1]);
    }
    // Buttons 0, 7 and 8 are shown only outside play mode.
    this.handButtons[0].visible = !playing;
    this.handButtons[7].visible = !playing;
    this.handButtons[8].visible = !playing;
    this.repaintArea(0);
  }
	
	private final void applySettings() {
    Settings.soundTips = this.settingsChoice.isSelected(0);
    // Item 1 unchecked means chat on. The owner is told only when the value changes.
    final boolean chatFlag = !this.settingsChoice.isSelected(1);
    if (ImageLoader.settings.chatEnabled != chatFlag) {
      ImageLoader.settings.chatEnabled = chatFlag;
      if (!chatFlag) {
        this.chatIconVisible = false;
      }
      this.owner.setChatEnabled(chatFlag);
    }
    // The observe option is read only when the third item exists, and sendSpecialRequest is sent
    // only when the value changes.
    if (!this.state.isObserver && this.settingsChoice.size() > 2) {
      final boolean observeFlag = this.settingsChoice.isSelected(2);
      if (ImageLoader.settings.observeAllowed != observeFlag) {
        ImageLoader.settings.observeAllowed = observeFlag;
        if (!this.state.isObserver) {
          this.state.sendSpecialRequest(observeFlag);
        }
      }
    }
  }
	
	/**
	 * Accumulates elapsed milliseconds and steps whole seconds. Example: lastTick 1000, now 3500
	 * and a remainder of 300 give 2800 ms, so countdown drops by 1 before each of two advanceSecond
	 * calls, and 800 ms carries over. The first call after a reset only records now.
	 */
	public final void updateTime(final long now) {
    synchronized (this.tickLock) {
      if (0L == this.lastTick) {
        this.lastTick = now;
      }
      long elapsed = now - this.lastTick + this.tickRemainder;
      this.lastTick = now;
      if (elapsed < 1000L) {
        this.tickRemainder = elapsed;
        return;
      }
      final int units = (int)(elapsed / 1000L);
      this.tickRemainder = elapsed % 1000L;
      // Each second is taken off before its advanceSecond, so expiry fires once when the count
      // passes 0, however many seconds the call covers.
      for (int i = 0; i < units; ++i) {
        --this.countdown;
        this.advanceSecond();
      }
    }
  }
	
	/**
	 * autoAct fires when countdown reaches exactly 0 on seat 1's turn. Because countdown keeps
	 * falling, this happens once per countdown.
	 */
	private final void advanceSecond() {
    if (this.countdown == 0 && this.actingSeat == 1) {
      this.state.autoAct();
    }
    if (this.chatIconVisible) {
      ++this.tickCounter;
      this.repaintArea(33);
    }
    if (this.countdownRunning) {
      this.repaintArea(31);
    }
    // A timer set to 3 is drawn while it is 3, 2 and 1. It then reaches 0 and -1 and stays idle.
    if (this.bannerTimer >= 0) {
      --this.bannerTimer;
      this.repaint();
    }
    if (this.hintTimer >= 0) {
      --this.hintTimer;
      this.repaintArea(4);
    }
    if (this.messageTimer >= 0) {
      --this.messageTimer;
      this.repaint();
    }
  }
	
	/**
	 * Draws nested rounded boxes: outer outline, fill, an inner outline inset by border, and an
	 * inner fill. The text is placed 5 px in from the top-left corner.
	 */
	private final void drawBubble(final int x, final int y, final int w, final int h, final int border, final String text, final Graphics g) {
		g.setColor(7169368);
		g.drawRoundRect(x, y, w, h, 10, 10);
		g.setColor(6724095);
		g.fillRoundRect(x + 1, y + 1, w - 1, h - 1, 10, 10);
		g.setColor(5392960);
		g.drawRoundRect(x + border, y + border, w - 2 * border, h - 2 * border, 10, 10);
		g.setColor(16314843);
		g.fillRoundRect(x + 1 + border, y + 1 + border, w - (2 * border + 1), h - (2 * border + 1), 10, 10);
		g.setColor(255);
		g.drawString(text, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Only id 1 acts. The 500 ms sleep blocks the calling thread before blinkOn flips and a
	 * repaint is asked for.
	 */
	public final void onBlinkTimer(final int id, final Object param) {
    if (id == 1) {
      try {
        Thread.sleep(500L);
      } catch (InterruptedException ie) {}
      this.blinkOn = !this.blinkOn;
      this.repaint();
    }
  }
	
	private final void drawBanner(final Graphics g) {
    if (this.bannerText == null || this.bannerText == "") {
      return;
    }
    // The box is right-aligned 10 px from the edge, just above the chip buttons.
    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Example: text 40 px wide in a 12 px font gives a 45 by 16 box at x = 128 - 45 - 10 = 73,
		// with y = 160 - 16 - chipHeight.
		final int bannerWidth = font.stringWidth(this.bannerText) + 5;
		final int bannerHeight = font.getHeight() + 4;
		final int bannerY = 160 - bannerHeight - this.chipHeight;
		final int bannerX = 128 - bannerWidth - 10;
		g.setFont(font);
		g.setColor(27114);
		g.fillRoundRect(bannerX, bannerY, bannerWidth, bannerHeight, 5, 20);
		g.setColor(16777215);
		g.drawString(this.bannerText, bannerX + 3, bannerY + 1, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Slots holding 54 or -2 are empty and get hidden. Cards step by cardWidth - 3. Seats 1 and
	 * 3 centre on the screen width, seat 0 in a 90 px band offset by 42, and seat 2 in an 85 px
	 * band at 0. Example: cardWidth 15 and 4 cards at seat 1 start at (128 - 60) / 2 = 34 and step
	 * by 12.
	 */
	public final void drawPlayerCards(final Graphics g) {
		int seat = 0;
		while (seat < 4) {
			int i = 0;
			while (i < this.state.playedCards[seat].length) {
				if (this.state.playedCards[seat][i].card == 54 || this.state.playedCards[seat][i].card == -2) {
					this.state.playedCards[seat][i].visible = false;
				}
				else if (this.state.playedCards[seat][i].card != -2) {
					if (seat == 1 || seat == 3) {
						this.state.playedCards[seat][i].setPosition((128 - this.state.roundCounts[seat] * cardWidth) / 2 + i * (cardWidth - 3), this.cardRects[seat].y);
					}
					else if (seat == 0) {
						this.state.playedCards[seat][i].setPosition((90 - this.state.roundCounts[seat] * cardWidth) / 2 + i * (cardWidth - 3) + 42, this.cardRects[seat].y);
					}
					else if (seat == 2) {
						this.state.playedCards[seat][i].setPosition((85 - this.state.roundCounts[seat] * cardWidth) / 2 + i * (cardWidth - 3), this.cardRects[seat].y);
					}
					this.state.playedCards[seat][i].visible = true;
					this.state.playedCards[seat][i].drawHighlight(g);
				}
				++i;
			}
			++seat;
		}
	}
	
	/**
	 * Clearing bannerText makes drawBanner skip while the bubble is shown. Cards are centred from
	 * prevRoundCounts, and otherwise placed as in drawPlayerCards.
	 */
	public final void drawPreviousRound(final Graphics g) {
    this.bannerText = "";
    this.drawBubble(21, 20, 85, 106, 3, "上轮：", g);
    int seat = 0;
    while (seat < 4) {
      int i = 0;
      while (i < this.state.historyCards[seat].length) {
        if (this.state.historyCards[seat][i].card == 54 || this.state.historyCards[seat][i].card == -2) {
          this.state.historyCards[seat][i].visible = false;
        } else if (this.state.historyCards[seat][i].card != -2) {
          if (seat == 1 || seat == 3) {
            this.state.historyCards[seat][i].setPosition((128 - this.state.prevRoundCounts[seat] * cardWidth) / 2 + i * (cardWidth - 3), this.cardRects[seat].y);
          }
          else if (seat == 0) {
            this.state.historyCards[seat][i].setPosition((90 - this.state.prevRoundCounts[seat] * cardWidth) / 2 + i * (cardWidth - 3) + 42, this.cardRects[seat].y);
          }
          else if (seat == 2) {
            this.state.historyCards[seat][i].setPosition((85 - this.state.prevRoundCounts[seat] * cardWidth) / 2 + i * (cardWidth - 3), this.cardRects[seat].y);
          }
          this.state.historyCards[seat][i].visible = true;
          this.state.historyCards[seat][i].drawHighlight(g);
        }
        ++i;
      }
      ++seat;
    }
  }
	
	/**
	 * With more than 16 cards, hand[count - 6] is selected: 25 cards pick index 19. Otherwise the
	 * middle card is selected: 10 cards pick index 5.
	 */
	private final void selectFirstCard() {
    final int count = this.cardRow.count;
    if (count > 16) {
      this.state.hand[count - 6].select();
    } else {
      this.state.hand[count / 2].select();
    }
  }
	
	/**
	 * With more than 16 cards, the pick is (count - 13) / 2: 25 cards give index 6. Otherwise the
	 * middle card is picked.
	 */
	private final void selectLastCard() {
    final int count = this.cardRow.count;
    if (count > 16) {
      this.state.hand[(count - 13) / 2].select();
    } else {
      this.state.hand[count / 2].select();
    }
  }
	
	/**
	 * Splits the hand into an upper row of count1 cards and a lower row of count2 cards. Over 21
	 * cards puts 17 in the lower row and the rest above, so 25 gives 8 and 17. From 18 to 21 cards
	 * puts 5 above. With 17 or fewer there is one lower row and mode 1.
	 */
	public final void resetCardPositions() {
    final int total = this.state.seats[3].cardCount;
    int count1 = 0;
    int count2 = 0;
    final int count3 = 0;
		this.cardRow.mode = 2;
		if (total > 21) {
			count1 = total - 17;
			count2 = 17;
		}
		else if (total > 17) {
			count1 = 5;
			count2 = total - 5;
		}
		else {
      count1 = 0;
      count2 = total;
      this.cardRow.mode = 1;
		}
    // widths of the two card rows, used to centre them
    int x1 = (0 == count1) ? 0 : (count1 - 1) * (cardWidth + cardSpacingOffset) + cardWidth;
    int x2 = (128 - x1) / 2;
    int y1 = 160 - this.frameHeight - cardHeight * 2;
    x1 = ((0 == count2) ? 0 : ((count2 - 1) * (cardWidth + cardSpacingOffset) + cardWidth));
    int x3 = (128 - x1) / 2;
    int y2 = 160 - this.frameHeight - cardHeight;
    // When the counts do not add up, the mismatch is logged and no card is moved.
    if (count1 + count2 + count3 != total) {
      System.out.println(new StringBuffer().append("Error ResetCardsPos() n1Count+n2Count+n3Count =").append(count1).append(count2).append(count3).append("nCount =").append(total).toString());
      return;
    }
    int i = 0;
    for (i = 0; i < count1; ++i) {
      // Raised cards are drawn 6 pixels higher.
      if (this.state.hand[i].raised) {
        this.state.hand[i].setPosition(x2, y1 - 6);
      }
      else {
        this.state.hand[i].setPosition(x2, y1);
      }
      x2 += cardWidth + cardSpacingOffset;
    }
    i = 0;
    while (i < count2) {
      // A failure on one card in the lower row is logged and the loop goes on with the next card.
      try {
        if (this.state.hand[count1 + i].raised) {
          this.state.hand[count1 + i].setPosition(x3, y2 - 6);
        }
        else {
          this.state.hand[count1 + i].setPosition(x3, y2);
        }
        x3 += cardWidth + cardSpacingOffset;
      }
      catch (Exception ex) {
        System.out.println(new StringBuffer().append("m_PlayerList[DOWN_PLAYER].cnHandCard<<<<<<<<<<").append(this.state.seats[1].cardCount).toString());
      }
      ++i;
    }
    // CardRow takes the new counts and lays itself out from them.
    this.cardRow.count = total;
    this.cardRow.leftCount = count1;
    this.cardRow.rightCount = count2;
    this.cardRow.layout();
  }
	
	private final void drawTopBar(final Graphics g) {
		// The score icon is drawn with bestScore beside it. The colour is set back to the table
		// colour afterwards.
		g.drawImage(this.scoreIcon, 5, 4, Graphics.LEFT | Graphics.TOP);
		g.setColor(255, 255, 255);
		g.drawString(String.valueOf(this.state.bestScore), 25, 4, Graphics.LEFT | Graphics.TOP);
		g.setColor(6734963);
		if (this.state.pointCount == 0) {
      return;
    }
		// The collected 5, 10 and K cards, on faces of 3 ranks by 4 suits: a 10 of suit 2 is
		// face 1 + 2 * 3. A slot of any other rank ends the row.
		for (int k = 0; k < this.state.pointCount && k < this.state.specialCards.length; ++k) {
			final Card card = this.state.specialCards[k];
			int face;
			if (card.rank == 3) {
				face = 0;
			} else if (card.rank == 8) {
				face = 1;
			} else if (card.rank == 11) {
				face = 2;
			} else {
				return;
			}
			g.drawImage(this.rankImages[face + card.suit * 3], card.bounds.x, card.bounds.y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Clears countdownRunning and dealt: no game is under way any more.
	 */
	public final void restartGame(final boolean draw) {
		this.owner.leaveTable();
		this.state.resetSeats(draw);
		this.countdownRunning = false;
		this.state.dealt = false;
		System.gc();
	}
	
	/**
	 * onDialogResult answers reason 2: BACK returns to the canvas and OK leaves and restarts.
	 */
	public final void confirmExit() {
    final AlertDialog dlg = new AlertDialog();
    dlg.show("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗?", this, 2);
  }
	
	private final void showExitForm() {
    // The form is created once and its items are deleted each time, so its content follows the
    // current requestCount.
    if (null == this.exitForm) {
      this.exitForm = new Form("退出提示");
      this.exitForm.addCommand(this.okCommand);
      this.exitForm.addCommand(this.cancelCommand);
      this.exitForm.setCommandListener(this);
      final String[] choices = { "请求退出", "强行退出" };
      this.exitChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, choices, null);
    }
    for (int i = this.exitForm.size() - 1; i >= 0; --i) {
      this.exitForm.delete(i);
    }
    String content = "";
    if (this.state.requestCount < 2) {
      content = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；您要‘强行退出’吗？";
    } else {
      content = "很抱歉，您不能再请求退出了，只能强行退出，您要‘强行退出’吗？";
    }
    // The request/force choice is offered only while requestCount is under 2. After that, the form
    // has only the text.
    if (this.state.requestCount < 2) {
      this.exitForm.append(this.exitChoice);
    }
    this.exitForm.append(content);
    this.display.setCurrent(this.exitForm);
  }
	
	/**
	 * All eight cards are centred without overlap at y = 80. Example: cardWidth 15 starts at (128
	 * - 120) / 2 = 4.
	 */
	public final void drawBottomCards(final Graphics g) {
		int i = 0;
		while (i < 8) {
			this.state.bottomCards[i].setPosition((128 - 8 * cardWidth) / 2 + i * cardWidth, 80);
			this.state.bottomCards[i].visible = true;
			this.state.bottomCards[i].drawHighlight(g);
			++i;
		}
	}
	
	/**
	 * Icon header from x = 82. An even trumpSuit moves rank icons into the second set of 13,
	 * except trumpSuit 52. Example: levelRank 5 gives index 18 with trumpSuit 2 and index 5 with
	 * trumpSuit 1.
	 */
	private final void drawLevelIndicator(final Graphics g) {
		int baseX = 0;
		int level = 0;
		if (this.state.levelRank < 13) {

			// The rank icon follows the comboCount suit icons. Example: comboCount 2 puts the rank
			// at 104, icon 31 at 115 and the level icon at 119.
			if (this.state.comboCount > 0) {
        level = 82 + (this.state.comboCount - 1) * 11;
      } else {
        level = 82;
      }
			int levelValue = this.state.levelRank;
			if (this.state.trumpSuit % 2 == 0) {
        levelValue += 13;
      }
			if (this.state.trumpSuit == 52) {
				levelValue -= 13;
			}
			level += 11;
			g.drawImage(this.cardImages[levelValue], level, 5, Graphics.LEFT | Graphics.TOP);
			level += 11;
			g.drawImage(this.cardImages[31], level, 5, Graphics.LEFT | Graphics.TOP);
			level += 4;
			int suitIndex = 0;
			// The level shown is seat 0's when bankerSeat is 1 or 3, and seat 1's otherwise. A
			// level of 13 shows icon 32.
			if (this.state.bankerSeat == 1 || this.state.bankerSeat == 3) {
				suitIndex = this.state.seats[0].level;
			}
			else {
				suitIndex = this.state.seats[1].level;
			}
			if (suitIndex == 13) {
				g.drawImage(this.cardImages[32], level, 5, Graphics.LEFT | Graphics.TOP);
			}
			else {
				if (this.state.trumpSuit % 2 == 0) {
          suitIndex += 13;
        }
				g.drawImage(this.cardImages[suitIndex], level, 5, Graphics.LEFT | Graphics.TOP);
			}
			baseX = 82;
			// Once trumpRevealed is set, trumpSuit 4 shows icon 30. Values 0..3 show icon 26 +
			// trumpSuit, repeated comboCount times 11 px apart from x = 82.
			if (this.stage >= 3 && this.state.comboCount > 0) {
				if (!this.state.trumpRevealed) {
          return;
        }
				if (this.state.trumpSuit == 4) {
					g.drawImage(this.cardImages[30], 93, 5, Graphics.LEFT | Graphics.TOP);
				}
				else {
					g.drawImage(this.cardImages[26 + this.state.trumpSuit], 82, 5, Graphics.LEFT | Graphics.TOP);
				}
				if (this.state.trumpSuit < 4) {
					int i = 0;
					while (i < this.state.comboCount - 1) {
						baseX += 11;
						g.drawImage(this.cardImages[26 + this.state.trumpSuit], baseX, 5, Graphics.LEFT | Graphics.TOP);
						++i;
					}
				}
			}
		}
		// levelRank 13 uses fixed slots at 82, 93 and 104. A levelRank above 13 draws no header.
		if (this.state.levelRank == 13) {
			g.drawImage(this.cardImages[32], 82, 5, Graphics.LEFT | Graphics.TOP);
			g.drawImage(this.cardImages[31], 93, 5, Graphics.LEFT | Graphics.TOP);
			int suitIndex2 = 0;
			if (this.state.bankerSeat == 1 || this.state.bankerSeat == 3) {
				suitIndex2 = this.state.seats[0].level;
			}
			else {
				suitIndex2 = this.state.seats[1].level;
			}
			if (suitIndex2 == 13) {
				g.drawImage(this.cardImages[32], 104, 5, Graphics.LEFT | Graphics.TOP);
			}
			else {
				if (this.state.trumpSuit % 2 == 0) {
          suitIndex2 += 13;
        }
				g.drawImage(this.cardImages[suitIndex2], 104, 5, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	public final void drawBankerIcon(final Graphics g) {
    g.drawImage(this.highlightImages[0], 71, 19, Graphics.LEFT | Graphics.TOP);
    // firstRound or bankerSeat -1 shows "?". Otherwise bankerSeat picks one of the four actionIcons.
    if (this.state.firstRound || this.state.bankerSeat == -1) {
      g.drawString("?", 93, 19, Graphics.LEFT | Graphics.TOP);
    } else {
      // A bankerSeat outside the four icons is caught and logged instead of stopping paint.
      try {
        g.drawImage(this.actionIcons[this.state.bankerSeat], 101, 19, Graphics.LEFT | Graphics.TOP);
      } catch (Exception e) {
        System.out.println("m_gameDoc.mBanker+++++++++++++++++++wrong");
      }
    }
  }
	
	public final void drawPartnerIcon(final Graphics g) {
		g.drawImage(this.highlightImages[1], 71, 33, Graphics.LEFT | Graphics.TOP);
		// Shown from stage 3 on; a trumpSeat of -1 hides it.
		if (this.stage >= 3 && this.state.trumpSeat != -1) {
			g.drawImage(this.actionIcons[this.state.trumpSeat], 101, 33, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * For suits 0 to 3, counts cards of levelRank in that suit among the first seats[3].cardCount
	 * hand slots. For a higher suit, returns the index of the first card of rank 52 or 53 that
	 * canCallLevel accepts, or -1 when there is none.
	 */
	public final int countMatchingCards(final int suit) {
		int count = 0;
		if (suit < 4) {
			int i = 0;
			while (i < this.state.seats[3].cardCount) {
				if (this.state.hand[i].rank == this.state.levelRank && this.state.hand[i].suit == suit) {
					++count;
				}
				++i;
			}
			return count;
		}
		int i = 0;
		while (i < this.state.seats[3].cardCount) {
			if ((this.state.hand[i].rank == 52 || this.state.hand[i].rank == 53) && this.state.canCallLevel(this.state.hand[i].rank)) {
				return i;
			}
			++i;
		}
		return -1;
	}
	
	/**
	 * Buttons 7 and 8 put up their text for 2 seconds. Any other focus clears the text and stops
	 * the timer.
	 */
	private final void updateHint() {
		this.hintTimer = 2;
		if (this.handMenu.selected() == this.handButtons[7]) {
			this.bannerText = "查看底牌";
		}
		else if (this.handMenu.selected() == this.handButtons[8]) {
			this.bannerText = "上轮出牌";
		}
		else {
			this.bannerText = null;
			this.hintTimer = -1;
		}
	}
	
	/**
	 * Resets the per-game flags, buttons and card slots. Because stage becomes 1 only at the end,
	 * resetCountdown takes its length from the stage in effect when resetGame is called.
	 */
	public final void resetGame() {
		int i = 0;
		while (i < 6) {
			this.actionButtons[3 + i].visible = false;
			this.actionButtons[3 + i].enabled = false;
			++i;
		}
		this.state.trumpRevealed = false;
		this.state.trumpSuit = 4;
		this.state.comboCount = 0;
		this.state.bottomSent = false;
		this.countdownRunning = true;
		this.resetCountdown();
    this.actingSeat = 1;
		this.state.seats[1].cardCount = 0;
    this.state.pointCount = 0;
    this.actionButtons[0].visible = true;
    this.actionButtons[1].visible = false;
    this.actionButtons[2].visible = false;
    this.actionButtons[2].enabled = false;
    this.actionButtons[9].visible = false;
    this.setPlayMode(false);
    this.clearSelections();
    this.state.requestCount = 0;
    this.chatIconVisible = false;
    this.actionButtons[1].visible = false;
    this.overlayVisible = false;
    this.messageTimer = -1;
    this.hintTimer = -1;
    // Observers lose the action menu from tableView and the confirm button. Seated players get
    // confirm shown and focused.
    if (this.state.isObserver) {
      this.tableView.remove(this.actionMenu);
      this.setPlayMode(false);
      this.actionButtons[0].visible = false;
    }
    else {
      this.actionButtons[0].visible = true;
      this.actionButtons[0].select();
    }
    this.handButtons[7].visible = true;
    cardSpacingOffset = -5;
		i = 0;
		while (i < 4) {
			this.state.roundCounts[i] = 0;
			this.state.prevRoundCounts[i] = 0;
			int j = 0;
			while (j < 25) {
				this.state.historyCards[i][j].setCardIndex(54);
				this.state.playedCards[i][j].setCardIndex(54);
				++j;
			}
			++i;
		}
		this.state.dealt = false;
		// Once a banker exists, firstRound is cleared so drawBankerIcon shows the seat icon
		// instead of "?".
		if (this.state.bankerSeat >= 0) {
      this.state.firstRound = false;
    }
		this.state.trumpSeat = -1;
		this.stage = 1;
	}
}
