/*
 * Runs the play screen of a four-seat card game room on an LCDUI Canvas. It loads sprite sheets
 * and builds the button bars and card widgets once. On each table join it rebuilds the per-table
 * card arrays. Key, pointer, button, dialog and command events become calls on the shared
 * RoomState and updates to the widget visibility flags. A timer callback drives the seat countdown
 * and the short-lived overlays. prepareRoom (reached through joinTable) must have run before paint
 * or input, because every image array and button is still null until then.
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

/**
 * One object acts as dialog, button, command, item and timer listener. Dialogs, the button bars
 * and the LCDUI forms all report back here, and the handlers turn those reports into RoomState
 * calls.
 */
public final class RoomScreen extends Canvas implements DialogListener, ButtonListener, CommandListener, ItemStateListener, TickListener
{
    /**
     * Game data shared with the rest of the program. joinTable publishes the room state into it,
     * and the exit paths call its exitTable.
     */
    public GameData data;
    /**
     * The MIDlet viewed as a GLWorld. Its display is used to return to this screen after some
     * dialogs.
     */
    public GLWorld world;
    private MIDlet midlet;
    private Display display;
    /**
     * Model of the round, created with a back-reference to this screen. joinTable locks on it
     * while joining and preparing the room.
     */
    private RoomState state;
    /**
     * Static, so the image loading and widget construction in prepareRoom happen once per class
     * load. Later joins only rebuild the per-table card arrays.
     */
    private static boolean initialized = false;

    /**
     * When true, paint draws the countdown and tick repaints its region. resetRound sets it, and a
     * successful submit or restartRound clears it.
     */
    public boolean showHint;
    /**
     * Four small label boxes next to the seats. The countdown is drawn in the box indexed by
     * phase.
     */
    public Rect[] seatRects;

    /**
     * Seconds left on the current timer. resetTimers sets it from gameStage and onTick lowers it
     * once per elapsed second.
     */
    public int countdown;

    /**
     * Timestamp of the previous onTick call. Zero means no call has been measured yet, so the
     * first call only records its time.
     */
    private long lastTick = 0;
    /**
     * Milliseconds below a whole second carried to the next onTick, so ticks arriving at uneven
     * intervals still add up to whole seconds.
     */
    private long tickRemainder = 0;

    /**
     * Guards the countdown and tick bookkeeping shared by onTick and resetTimers.
     */
    private Object lock;

    /**
     * Scratch values rebuilt by drawScore on every paint.
     */
    private String scoreText;
    private int scoreValue;
    private Image coinIcon;
    /**
     * Five frames cut from the room image. paint only picks between the first two, using avatar %
     * 2.
     */
    private Image[] seatIcons;
    private Image background;
    /**
     * Six columns by two rows of frames. Rows 0 and 1 of each column become the two states of menu
     * buttons 1 to 6.
     */
    private Image[][] pileImages;
    /**
     * Three-by-three grid. Row i supplies three of the four state images of action buttons 0 to 2.
     */
    private Image[][] buttonImages;
    /**
     * Rows 0 and 1 give handButtons 7 and 8 their images, taken from columns 0 to 2.
     */
    private Image[][] actionImages;
    /**
     * Status marks drawn under a seat avatar, one each for player status 2, 4, 32 and 64.
     */
    private Image[] markImages;
    /**
     * Two rows of frames for action buttons 9 and 10.
     */
    public Image[][] toggleImages;
    /**
     * Six rows of frames for the suit and call buttons, actionButtons 3 to 8.
     */
    private Image[][] cardImages;
    private Image tableImage;
    private Image speakerIcon; //喇叭图片
    /**
     * Two halves of one sheet, used as the images of the collapsed-menu button handButtons[0].
     */
    private Image[] frameImages;
    /**
     * Twelve frames in groups of three per suit. drawStatus picks suit * 3 plus 0, 1 or 2 for
     * ranks 3, 8 and 11.
     */
    private Image[] cardFaces;
    /**
     * Three frames composited on the table colour. Frame 0 is drawn beside the banker icon, frame
     * 1 beside the caller icon, and frame 2 when no banker is shown.
     */
    private Image[] bankerFlags;
    /**
     * One icon per seat index 0 to 3, drawn for the banker and for the caller.
     */
    private Image[] dealerIcons;
    private boolean blinkState;

    /**
     * Avatar positions per seat: 0 right, 1 bottom, 2 left, 3 top. pointerReleased and paint share
     * this seat order.
     */
    private Rect[] playerRects;
    /**
     * Only the y of each entry is read. It gives the row line of that seat's played cards.
     */
    private Rect[] rowRects;

    /**
     * Container for actionBar, handLayout and handBar. This class draws the three only through
     * table.paint.
     */
    public Table table;
    /**
     * Bottom bar holding handButtons. Index 0 is the collapsed menu button. Indices 1 to 6 are the
     * menu items, handled as close, chat, settings, user info, help and exit. Index 7 views the
     * bottom cards and index 8 shows the last round.
     */
    public ButtonBar handBar;
    /**
     * Full-screen bar of round actions. Index 0 submits, 1 passes on the bottom, 2 takes the
     * bottom, 3 to 7 are suit or call choices, 8 turns on call mode and 9 calls trump.
     */
    public ButtonBar actionBar;
    public Button[] handButtons;
    public Button[] actionButtons;
    public Image[] rankImages;

    private Command okCommand = null, cancelCommand = null;

    /**
     * Holds the 33 hand card widgets. arrangeHand sets its row counts and asks it to lay them out
     * again.
     */
    public HandLayout handLayout;

    /**
     * Used both as the seat index for the countdown box (seatRects[phase]) and as a game-phase
     * test (phase == 1). resetRound sets it to 1.
     */
    public int phase;

    private Form exitForm;
    private ChoiceGroup exitChoice = null;

    /**
     * Same object as this. Some handlers reach buttons through it.
     */
    private RoomScreen self;

    /**
     * True while a voice event is active and chat is closed. The speaker icon then blinks with
     * blinkCounter.
     */
    public boolean speaking;

    public boolean chatOpen;
    public ChatView chatView;

    /**
     * Set after a successful submit. paint then draws the confirm icon, and a RIGHT move on the
     * hand bar no longer selects a card.
     */
    public boolean confirmPending = false;
    /**
     * These three counters use -1 for idle. Any value of 0 or more is lowered by one per tick, and
     * paint shows the matching layer only while the value is above 0. For example, a value of 3
     * shows it for about three seconds.
     */
    public int messageTimer = -1;
    public int overlayTimer = -1;
    public int toastTimer = -1;

    /**
     * Label for the selected handBar button, drawn bottom right while messageTimer is positive.
     */
    private String overlayText;
    public int blinkCounter;

    /**
     * Game stage number. It chooses the countdown length, whether the bottom cards are drawn at
     * stage 11, and when trump and caller icons appear (stage 3 or later).
     */
    public int gameStage;
    public static Image[] gameImages;

    private Form settingsForm;
    private ChoiceGroup settingsChoices;

    /**
     * Top-left corner of the 6-by-4 grid where score cards are placed.
     */
    private static int boxTop = 24;
    private static int boxLeft = 4;

    private int rectWidth;
    private int rectHeight;
    private int buttonWidth;
    private int buttonHeight;
    private int handWidth;
    private int handHeight;
    private int pileWidth;
    private int pileHeight;
    private int actionWidth;
    private int actionHeight;
    private int smallCardWidth;

    /**
     * Horizontal gap between hand cards. resetRound sets it to -3, so neighbouring cards overlap
     * by 3 pixels.
     */
    private static int cardSpacing;
    /**
     * One cell of the card sheet, which has 14 columns and 4 rows.
     */
    public static int cardImageWidth;
    public static int cardImageHeight;


    /**
     * Only stores references and makes the RoomState. All images and widgets wait for prepareRoom.
     */
    public RoomScreen(MIDlet midlet, GameData data)
    {
        // The cast requires the MIDlet to be a GLWorld; any other MIDlet throws ClassCastException
        // here.
        world = (GLWorld)midlet;
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        this.data = data;
        state = new RoomState(this);
        lock = new Object();
        // Allocated here, filled in prepareRoom once the font height and avatar positions are
        // known.
        seatRects = new Rect[4];
        self = this;
    }


    /**
     * Returns false only when image loading fails, before any widget is built. The one-time part
     * builds every widget. Each call then makes fresh played, last-round and bottom card arrays,
     * zeroes score, banker and seat levels, and ends in resetRound.
     */
    public final boolean prepareRoom()
    {
        System.out.println("Init Memory:" + Runtime.getRuntime().freeMemory());
        if (!initialized)
        {
            try
            {
                // Must run first. Every later step reads sizes taken from the loaded sheets, such
                // as cardFaces, pileHeight and cardImageWidth.
                loadImages();
            }
            catch (Exception ex)
            {
                return false;
            }

            // One scratch Rect is refilled with new coordinates before each widget is set up.
            Rect rect = new Rect(0, 0);
            int i, j, cnt = 24, cx, cy;

            // Twenty-four score card slots in six columns and four rows of cardFaces cells. For
            // example, slot 7 falls in row 1, column 1, at (boxLeft + width, boxTop + height).
            state.scoreCards = new Card[cnt];
            cx = boxLeft;
            cy = boxTop;
            int width = cardFaces[0].getWidth();
            int height = cardFaces[0].getHeight();

            for (i = 0; i < cnt; i++)
            {
                state.scoreCards[i] = new Card(this);
                if (i % 6 == 0)
                    cy = boxTop + (i / 6) * (height);
                rect.set(cx + (i % 6) * (width), cy, width, height);
                state.scoreCards[i].init(-2, rect, false);
            }

            table = new Table(this);

            rect.set(0, 0, 208, 254);
            // The hand area spans the full 208 by 254 screen and holds 33 cards. It starts with
            // all 33 counted; arrangeHand later sets the real count.
            handLayout = new HandLayout(rect, 33);
            handLayout.cardCount = 33;
            handLayout.opaque = false;
            handLayout.setListener(this);
            state.handCards = handLayout.cards;
            cx = 0;
            // Cards start in a left-to-right strip and hidden. arrangeHand moves them into their
            // rows once a hand is dealt.
            for (i = 0; i < state.handCards.length; )
            {
                rect.set(cx, 0, cardImageWidth, cardImageHeight);
                state.handCards[i].init(-2, rect, true);
                ((Selectable)state.handCards[i]).visible = false;
                state.handCards[i].setListener(this);
                handLayout.add(state.handCards[i]);
                cx += cardImageWidth;
                i++;
            }

            // The menu bar is a strip of pile height along the bottom edge.
            rect.set(0, 254 - pileHeight, 208, pileHeight);
            handBar = new ButtonBar(rect);
            handBar.opaque = false;
            handBar.setListener(this);

            handButtons = new Button[10];

            // The collapsed menu button sits at the bottom left with a 2-pixel inset. It starts
            // visible and enabled because the menu opens from it.
            rect.set(2, 254 - handHeight + 1, handWidth, handHeight);
            handButtons[0] = new Button(rect);
            handButtons[0].setImages(frameImages[1], frameImages[0], frameImages[1], null);
            ((Selectable)handButtons[0]).visible = true;
            ((Selectable)handButtons[0]).enabled = true;
            handBar.add(handButtons[0]);
            // Menu items 1 to 6 sit side by side from x = 0, each pileWidth wide. They stay hidden
            // until setButtonsEnabled(true).
            for (i = 1; i < 7; i++)
            {
                rect.x = (i - 1) * pileWidth;
                rect.y = 254 - pileHeight;
                rect.width = pileWidth;
                rect.height = pileHeight;
                handButtons[i] = new Button(rect);
                handButtons[i].setImages(pileImages[i - 1][0], pileImages[i - 1][1], null, null);
                handBar.add(handButtons[i]);
                ((Selectable)handButtons[i]).visible = false;
            }

            // Buttons 7 and 8 are right-aligned at the bottom. If actionWidth were 30, they would
            // start at x = 148 and x = 178.
            cx = 254 - actionHeight;
            j = 208 - actionWidth * 2;
            for (i = 7; i < 9; i++)
            {
                rect.set(j, cx, actionWidth, actionHeight);
                handButtons[i] = new Button(rect);
                handButtons[i].setImages(actionImages[i - 7][0], actionImages[i - 7][1], null, actionImages[i - 7][2]);
                rect.set(j, cx, actionWidth, actionHeight);
                handBar.add(handButtons[i]);
                j += actionWidth;
            }

            // The action bar covers the whole screen, so its buttons are placed by their own
            // bounds set below.
            rect.set(0, 0, 208, 254);
            actionBar = new ButtonBar(rect);
            actionBar.opaque = false;
            actionBar.setListener(this);
            actionButtons = new Button[11];
            for (i = 0; i < 3; i++)
            {
                actionButtons[i] = new Button();
                actionButtons[i].setImages(buttonImages[i][0], buttonImages[i][1], null, buttonImages[i][2]);
                ((Selectable)actionButtons[i]).visible = false;
                actionBar.add(actionButtons[i]);
            }

            for (i = 0; i < 6; i++)
            {
                actionButtons[3 + i] = new Button();
                actionButtons[3 + i].setImages(cardImages[i][0], cardImages[i][1], null, cardImages[i][2]);
                ((Selectable)actionButtons[3 + i]).visible = true;
                actionBar.add(actionButtons[3 + i]);
            }
            for (i = 0; i < 2; i++)
            {
                actionButtons[9 + i] = new Button();
                actionButtons[9 + i].setImages(toggleImages[i][0], toggleImages[i][1], null, toggleImages[i][2]);
                ((Selectable)actionButtons[9 + i]).visible = false;
                actionBar.add(actionButtons[9 + i]);
            }


            // Button 0 sits just above the two hand rows and the bottom seat band, centred. Button
            // 1 is one button height higher. Buttons 2 and 9 are a further 10 pixels up, at the
            // right and left edges.
            cy = 254 - cardImageHeight * 2 - rectHeight;
            rect.set((208 - buttonWidth) / 2, cy, buttonWidth, buttonHeight);
            actionButtons[0].setBounds(rect);
            cy = 254 - cardImageHeight * 2 - rectHeight - buttonHeight;
            rect.set((208 - buttonWidth) / 2, cy, buttonWidth, buttonHeight);
            actionButtons[1].setBounds(rect);

            cy = 254 - cardImageHeight * 2 - rectHeight - buttonHeight - 10;
            rect.set(208 - buttonWidth - 5, cy, buttonWidth, buttonHeight);
            actionButtons[2].setBounds(rect);
            rect.set(0, cy, buttonWidth, buttonHeight);
            actionButtons[9].setBounds(rect);

            // The six suit and call buttons share the row of buttons 2 and 9. They are centred as
            // a group and step by smallCardWidth while keeping the larger button size.
            for (i = 0; i < 6; i++)
            {
                rect.set((208 - 6 * smallCardWidth) / 2 + i * smallCardWidth, cy, buttonWidth, buttonHeight);
                actionButtons[3 + i].setBounds(rect);
            }

            // Each avatar box is sized from seatIcons[0]. The tap test in pointerReleased uses
            // rectWidth and rectHeight instead.
            playerRects = new Rect[4];
            playerRects[0] = new Rect(208 - rectWidth, (254 - rectHeight) / 2, seatIcons[0].getWidth(), seatIcons[0].getHeight());
            playerRects[1] = new Rect((208 - rectWidth) / 2, 254 - rectHeight, seatIcons[0].getWidth(), seatIcons[0].getHeight());
            playerRects[2] = new Rect(0, (254 - rectHeight) / 2, seatIcons[0].getWidth(), seatIcons[0].getHeight());
            playerRects[3] = new Rect((208 - rectWidth) / 2, 5, seatIcons[0].getWidth(), seatIcons[0].getHeight());

            rowRects = new Rect[4];
            // cnt is the vertical gap left after the top 28 pixels, two seat bands, a font line
            // and two card rows, divided by 4. Played rows sit at 28 + k * cnt, with k = 1 for
            // top, 2 for left, 3 for right and 4 for bottom. For example, cnt = 20 gives rows at
            // 48, 68, 88 and 108.
            cnt = (254 - rectHeight * 2 - Fonts.height - 2 * cardImageHeight - 28) / 4;
            rowRects[0] = new Rect(rectWidth + 104, 28 + 3 * cnt, cardImageWidth, cardImageHeight);
            rowRects[1] = new Rect((208 - rectWidth) / 2, 28 + 4 * cnt, cardImageWidth, cardImageHeight);
            rowRects[2] = new Rect(rectWidth + cnt, 28 + 2 * cnt, cardImageWidth, cardImageHeight);
            rowRects[3] = new Rect((208 - rectWidth) / 2, 28 + cnt, cardImageWidth, cardImageHeight);

            // Countdown boxes: one font height above the right and left avatars, and 18 pixels to
            // the left of the bottom and top avatars.
            seatRects[0] = new Rect(playerRects[0].x, playerRects[0].y - Fonts.height, Fonts.height, Fonts.height + 2);
            seatRects[1] = new Rect(playerRects[1].x - 18, playerRects[1].y, Fonts.height, Fonts.height + 2);
            seatRects[2] = new Rect(playerRects[2].x, playerRects[2].y - Fonts.height, Fonts.height, Fonts.height + 2);
            seatRects[3] = new Rect(playerRects[3].x - 18, playerRects[3].y, Fonts.height, Fonts.height + 2);

            table.add(actionBar);
            table.add(handLayout);
            table.add(handBar);

            // Both commands have type OK. commandAction tells them apart by identity, and the
            // priority only orders them on the device.
            okCommand = new Command("确定", Command.OK, 1);
            cancelCommand = new Command("取消", Command.OK, 2);

            initialized = true;
        }

        // Each seat gets 25 slots for the current trick and 25 for the last one. All are set to
        // value 54, which the draw routines treat as an empty slot and hide.
        state.playedCards = new Card[4][25];
        state.lastPlayedCards = new Card[4][25];

        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 25; j++)
            {
                state.playedCards[i][j] = new Card(this);
                state.playedCards[i][j].init(-2, new Rect(0, 0, cardImageWidth, cardImageHeight), false);
                state.lastPlayedCards[i][j] = new Card(this);
                state.lastPlayedCards[i][j].init(-2, new Rect(0, 0, cardImageWidth, cardImageHeight), false);
                state.lastPlayedCards[i][j].setValue(54);
                state.playedCards[i][j].setValue(54);
            }

        state.bottomCards = new Card[8];
        for (int k = 0; k < 8; k++)
        {
            state.bottomCards[k] = new Card(this);
            state.bottomCards[k].init(-2, new Rect(0, 0, cardImageWidth, cardImageHeight), false);
            state.bottomCards[k].setValue(54);
        }

        // Banker -1 means none yet; drawBankerIcon then shows the no-banker flag.
        state.received = false;
        state.score = 0;
        state.banker = -1;
        for (int i = 0; i < 4; i++)
        {
            state.players[i].level = 0;
        }

        resetRound();
        return true;
    }

    /**
     * Prefers a room image already held in data over the bundled resource. Any failure is rethrown
     * as IOException, so the final System.gc only runs after a full load. gameImages is static and
     * reloaded here, with each index holding one sprite sheet.
     */
    private final void loadImages() throws IOException
    {
        try
        {
            Image img;
            if (data.roomImage != null)
                img = data.roomImage;
            else
                img = ImageUtil.loadImage(getClass().getResourceAsStream("/roomres.png"), 4);

            // rectWidth is a quarter of the room image width, while the avatars are cut into
            // fifths. The two sizes are used separately: rectWidth for tap tests and layout, the
            // fifths for drawing.
            rectWidth = img.getWidth() / 4;
            rectHeight = img.getHeight();
            seatIcons = ImageUtil.split(img, img.getWidth() / 5, img.getHeight(), 5, 0);

            gameImages = ImageUtil.loadImages(getClass().getResourceAsStream("/gameres.png"));

            background = gameImages[3];
            coinIcon = gameImages[9];

            img = gameImages[1];
            // The card sheet is laid out as 14 columns by 4 rows, which gives the card size used
            // for all card widgets.
            cardImageHeight = img.getHeight() / 4;
            cardImageWidth = img.getWidth() / 14;


            img = gameImages[6];
            // Six columns by two rows of menu button frames.
            pileWidth = img.getWidth() / 6;
            pileHeight = img.getHeight() / 2;
            pileImages = ImageUtil.splitGrid(img, pileWidth, pileHeight, 6, 2);


            img = gameImages[4];
            // Three-by-three grid of round action buttons.
            buttonWidth = img.getWidth() / 3;
            buttonHeight = img.getHeight() / 3;
            buttonImages = ImageUtil.splitGrid(img, buttonWidth, buttonHeight, 3, 3);


            img = gameImages[14];
            // Four columns by three rows for the two bottom-right buttons.
            actionWidth = img.getWidth() / 4;
            actionHeight = img.getHeight() / 3;
            actionImages = ImageUtil.splitGrid(img, actionWidth, actionHeight, 4, 3);


            img = gameImages[13];
            markImages = ImageUtil.split(img, img.getWidth() / 4, img.getHeight(), 4, 0);

            speakerIcon = gameImages[2]; //喇叭图片
            tableImage = gameImages[16];

            img = gameImages[11];
            handWidth = img.getWidth();
            handHeight = img.getHeight();
            frameImages = ImageUtil.split(img, img.getWidth() / 2, img.getHeight(), 2, 0);

            img = gameImages[10];
            // Twelve frames: three point-card faces for each of four suits.
            cardFaces = ImageUtil.split(img, img.getWidth() / 12, img.getHeight(), 12, 0);

            img = gameImages[8];
            // The six-column width is kept separately, because it sets the spacing of the suit
            // buttons in prepareRoom.
            smallCardWidth = img.getWidth() / 6;
            img.getHeight();
            cardImages = ImageUtil.splitGrid(img, img.getWidth() / 6, img.getHeight() / 3, 6, 3);

            img = gameImages[5];
            toggleImages = ImageUtil.splitGrid(img, img.getWidth() / 2, img.getHeight() / 3, 2, 3);

            // cut the strip into single frames on the table colour
            rankImages = new Image[33];
            img = gameImages[7];
            // Thirty-three frames across one strip. Each frame is drawn with the strip shifted
            // left by i * width, so only column i lands in it. For example, i = 2 with width 10
            // draws the strip at x = -20.
            int width = img.getWidth() / 33;
            int height = img.getHeight();
            for (int i = 0; i < 33; i++)
            {
                rankImages[i] = Image.createImage(width, height);
                Graphics g = rankImages[i].getGraphics();
                g.setColor(0x66C473);
                g.fillRect(0, 0, width, height);
                g.drawImage(img, -i * width, 0, Graphics.TOP | Graphics.LEFT);
            }

            // The banker and caller flags are composited on the table colour the same way, three
            // frames wide.
            bankerFlags = new Image[3];
            img = gameImages[0];
            width = img.getWidth() / 3;
            height = img.getHeight();

            for (int i = 0; i < 3; i++)
            {
                bankerFlags[i] = Image.createImage(width, height);
                Graphics g = bankerFlags[i].getGraphics();
                g.setColor(0x66C473);
                g.fillRect(0, 0, width, height);
                g.drawImage(img, -i * width, 0, Graphics.TOP | Graphics.LEFT);
            }
            // The array allocated here is replaced by the one that split returns.
            dealerIcons = new Image[4];
            img = gameImages[12];
            width = img.getWidth() / 4;

            dealerIcons = ImageUtil.split(img, width, img.getHeight(), 4, 0);
        }
        catch (Exception ex)
        {
            // Failures are logged and passed on, so prepareRoom reports false.
            System.out.println("loadImg---------------------------false");
            throw new IOException(ex.toString());
        }

        System.gc();
    }

    /**
     * Lock on state, so joining and first-time preparation happen together against other code that
     * also locks state. A join result outside 1 to 4 fails without touching the room. After
     * success the state is published to data, chat is created if enabled, and the per-seat round
     * and bonus points are zeroed.
     */
    public final boolean joinTable(GameRequest req)
    {

        synchronized (state)
        {
            int num;
            if((num=state.join(req))<=0||num>4)
                return false;
            if(!prepareRoom())
                return false;
        }
        data.roomState = state;
        ensureChat();

        for (int i = 0; i < 4; i++)
        {
            state.roundPoints[i] = 0;
            state.bonusPoints[i] = 0;
        }

        return true;
    }


    /**
     * Draws from back to front. The order is: table fill and background, avatars with status
     * marks, countdown, speaker icon, caller, banker and score, then the table widgets, then the
     * overlays. A positive toastTimer shows the bottom cards in place of the current trick.
     * Otherwise the trick is drawn only while overlayTimer is not positive, and a positive
     * overlayTimer draws the last-round panel instead. Trump info and the confirm icon are drawn
     * last, over everything else.
     */
    public final void paint(Graphics g)
    {
        g.setFont(Fonts.font);
        g.setColor(0x66C473);
        g.fillRect(0, 0, 208, 254);
        g.drawImage(background, (208 - background.getWidth()) / 2, (254 - background.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 4; i++)
        {
            // avatar % 2 picks one of the first two avatar icons.
            g.drawImage(seatIcons[(state.players[i].avatar) % 2], playerRects[i].x, playerRects[i].y, Graphics.TOP | Graphics.LEFT);
            // Status is compared for equality, so a status with several bits set gets none of the
            // four marks.
            if (state.players[i].status == 2)
                g.drawImage(markImages[0], playerRects[i].x, playerRects[i].y + rectHeight - 6, Graphics.TOP | Graphics.LEFT);
            else if (state.players[i].status == 4)
                g.drawImage(markImages[1], playerRects[i].x, playerRects[i].y + rectHeight - 6, Graphics.TOP | Graphics.LEFT);
            else if (state.players[i].status == 32)
                g.drawImage(markImages[2], playerRects[i].x, playerRects[i].y + rectHeight - 6, Graphics.TOP | Graphics.LEFT);
            else if (state.players[i].status == 64)
                g.drawImage(markImages[3], playerRects[i].x, playerRects[i].y + rectHeight - 6, Graphics.TOP | Graphics.LEFT);
        }

        if (showHint)
        {
            drawScore(g);
        }

        // blinkCounter is raised each tick while speaking, so the icon shows on every other
        // second.
        if (speaking && blinkCounter % 2 == 0)
        {
            g.drawImage(speakerIcon, 206, 34, Graphics.TOP | Graphics.RIGHT);
        }

        drawDealer(g);
        drawBankerIcon(g);
        drawStatus(g);

        if (table != null)
            table.paint(g);


        if (toastTimer > 0)
        {
            drawBackCards(g);
        }
        else if (overlayTimer <= 0)
        {
            drawPlayerCards(g);
        }

        if (overlayTimer > 0)
        {
            drawPreviousRound(g);
        }

        if (messageTimer > 0)
        {
            drawOverlayText(g);
        }

        // At stage 11 the bottom cards are drawn whatever the timers say.
        if (gameStage == 11)
            drawBackCards(g);

        drawTrumpInfo(g);
        if (confirmPending)
        {
            drawConfirmIcon(g);
        }
    }

    /**
     * Avatar taps only open the info dialog while the menu is collapsed (item 1 hidden). Each box
     * is tested with strict edges against rectWidth by rectHeight. Whatever was tapped, both
     * overlay timers drop to 0, so they hide at once. The next tick lowers them to -1, and the tap
     * still reaches the table widgets.
     */
    public final void pointerReleased(int x, int y)
    {
        if (!((Selectable)handButtons[1]).visible)
        {
            // 右边用户信息
            if (x > playerRects[0].x && x < playerRects[0].x + rectWidth && y > playerRects[0].y && y < playerRects[0].y + rectHeight)
            {
                Dialog dlg = new Dialog();
                // Each info dialog passes the same event code. onDialogResult returns to this
                // screen when that code comes back with result 31.
                dlg.show("用户信息", "右家：" + "\n" + ImageUtil.formatUserInfo(state.players[0].info, false) + "\n ", this, 20060814, "返回", 1);
            }
            // 下边用户信息
            if (x > playerRects[1].x && x < playerRects[1].x + rectWidth && y > playerRects[1].y && y < playerRects[1].y + rectHeight)
            {
                Dialog dlg = new Dialog();
                dlg.show("用户信息", "本家：" + "\n" + ImageUtil.formatUserInfo(state.players[1].info, false) + "\n ", this, 20060814, "返回", 1);
            }
            // 左边用户信息
            if (x > playerRects[2].x && x < playerRects[2].x + rectWidth && y > playerRects[2].y && y < playerRects[2].y + rectHeight)
            {
                Dialog dlg = new Dialog();
                dlg.show("用户信息", "左家：" + "\n" + ImageUtil.formatUserInfo(state.players[2].info, false) + "\n ", this, 20060814, "返回", 1);
            }
            // 上边用户信息
            if (x > playerRects[3].x && x < playerRects[3].x + rectWidth && y > playerRects[3].y && y < playerRects[3].y + rectHeight)
            {
                Dialog dlg = new Dialog();
                dlg.show("用户信息", "上家：" + "\n" + ImageUtil.formatUserInfo(state.players[3].info, false) + "\n ", this, 20060814, "返回", 1);
            }
        }

        overlayTimer = 0;
        toastTimer = 0;
        table.pointerReleased(x, y);

    }

    /**
     * Any key press hides the bottom-card and last-round overlays before the table handles the
     * key.
     */
    public final void keyPressed(int key)
    {
        key = ImageUtil.translateKey(key);
        overlayTimer = 0;
        toastTimer = 0;
        table.keyPressed(key);
    }

    /**
     * The first switch handles keys valid for everyone, including watchers. After translateKey,
     * code -7 collapses the menu and selects the bottom-card button with its label, and -6 toggles
     * the menu open or closed. Pound toggles chat, star toggles sound, 0 submits and 9 opens help.
     * Watchers stop there. In phase 1, keys 0, 1 and 2 then act on the submit, take and pass
     * buttons.
     */
    public final void keyReleased(int key)
    {
        key = ImageUtil.translateKey(key);

        switch (key)
        {
            case -7:
            {
                setButtonsEnabled(false);
                handBar.clearSelection();
                handBar.select(handButtons[7]);
                updateOverlay();
            }
            break;
            case -6:
            {
                if (((Selectable)handButtons[1]).visible)
                {
                    setButtonsEnabled(false);
                    handBar.clearSelection();
                    handBar.select(handButtons[0]);
                }
                else
                {
                    setButtonsEnabled(true);
                    handBar.clearSelection();
                    handBar.select(handButtons[1]);
                }
                break;
            }
            case Canvas.KEY_POUND:
            {
                // Turning chat off also stops the speaker blink before data is told.
                ImageUtil.config.chatEnabled = !ImageUtil.config.chatEnabled;
                boolean en = ImageUtil.config.chatEnabled;
                if (!en)
                    speaking = false;
                data.setChatEnabled(en);
            }
            break;
            case Canvas.KEY_STAR:
                Settings.soundEnabled = !Settings.soundEnabled;
                break;
            case Canvas.KEY_NUM0:
            {
                if (((Selectable)actionButtons[0]).enabled && ((Selectable)actionButtons[0]).visible)
                {
                    actionBar.select(actionButtons[0]);
                    // onButtonClick hides button 0 first, so the phase-1 check of key 0 below
                    // normally finds it hidden.
                    onButtonClick(actionButtons[0], 1001);
                }
            }
            break;
            case Canvas.KEY_NUM9:
            {
                onButtonClick(handButtons[5], 0);
            }
            break;
            default:
                break;
        }

        if (state.watching)
            return;

        if (phase == 1)
        {
            switch (key)
            {
                case Canvas.KEY_NUM0:
                {
                    if (((Selectable)actionButtons[0]).enabled && ((Selectable)actionButtons[0]).visible)
                    {
                        actionBar.select(actionButtons[0]);
                        onButtonClick(actionButtons[0], 1001);
                        return;
                    }
                }
                break;
                case Canvas.KEY_NUM1:
                {
                    if (((Selectable)actionButtons[2]).enabled && ((Selectable)actionButtons[2]).visible)
                    {
                        actionBar.select(actionButtons[2]);
                        onButtonClick(actionButtons[2], 1001);
                        return;
                    }
                }
                break;
                case Canvas.KEY_NUM2:
                {
                    // Key 2 passes on the bottom directly, without selecting the button first.
                    if (((Selectable)actionButtons[1]).enabled && ((Selectable)actionButtons[1]).visible)
                        state.passBottom();
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps an event code to a screen rectangle to repaint. Code 31 uses phase as the seat index,
     * matching where drawScore writes the countdown. Codes not listed, such as the 0 and 32 used
     * elsewhere, repaint the whole 208 by 254 screen.
     */
    public final void repaintRegion(int event)
    {
        int x = 0, y = 0, w = 0, h = 0;

        switch (event)
        {
            case 1:
                w = 32;
                h = 50;
                break;
            case 4:
            case 5:
                w = 208;
                h = 254;
                break;
            case 31: // countdown next to the current seat
            {
                int seat = phase;
                x = seatRects[seat].x;
                y = seatRects[seat].y;
                w = 40;
                h = 20;
            }
            break;
            // Matches where paint draws the speaker icon: right-aligned at x = 206, y = 34.
            case 33: // speaker icon
                x = 188;
                y = 34;
                w = 20;
                h = 20;
                break;
            case 35:
                x = 0;
                y = 0;
                w = 208;
                break;
            default:
                x = 0;
                y = 0;
                w = 208;
                h = 254;
                break;
        }

        repaint(x, y, w, h);
    }

    /**
     * Dispatches on the sender. A Button is checked first against the menu buttons and then, in a
     * separate chain, against the action buttons. Bar senders report LEFT or RIGHT moves that
     * shift focus between the bar, the hand and the action row. Card senders pass selection
     * changes to the state.
     */
    public final void onButtonClick(Object sender, int result)
    {
        int i;

        if (sender instanceof Button)
        {
            if (sender == (Button)handButtons[1])
                setButtonsEnabled(false);
            else if (sender == (Button)handButtons[3])
            {
                showSettings();
            }
            else if (sender == (Button)handButtons[4])
            {
                // The combined info lists the seats in the order right, left, top, bottom. Fuller
                // own info is included only when not watching.
                String info = "";
                info += "右：" + "\n" + ImageUtil.formatUserInfo(state.players[0].info, false)
                    + "\n左：" + "\n" + ImageUtil.formatUserInfo(state.players[2].info, false)
                    + "\n上：" + "\n" + ImageUtil.formatUserInfo(state.players[3].info, false)
                    + "\n下：" + "\n" + ImageUtil.formatUserInfo(state.players[1].info, !state.watching);

                Dialog dlg = new Dialog();
                dlg.show("用户信息", info + " ", this, 20060814, "返回", 1);
            }
            else if (sender == (Button)handButtons[2])
            {
                openChat();
            }
            else if (sender == (Button)handButtons[5])
            {
                String info;
                info = "打法规则:" +
                    "\n1:四用户开始后,进入发牌阶段,此时可根据自已的牌情进行选主操作。若成为庄家,则要进行扣底牌操作。待庄家扣底牌之后，要按出牌顺序依次询问其他玩家是否抄底牌。抄底牌的玩家需按照 “ 反主级别 ” 的大小顺序亮出比当前级别高的牌，可以拿起底牌进行重新扣底，并且视同 “ 反主 ” 。抄底牌不限次数。" +
                    "红桃 5 ：如果有一对红桃 5 ，可以反成任何自己想要的花色。并可以在其他玩家扣底牌后抄底牌重新扣底牌，而且别人不可以再反。但如果自己坐庄，拿完底牌没有其他玩家反，则自己也不可以反。但是在拿底牌之前，如果自己有一对红桃 5 ，可以反并定主色，而且其他玩家不可以再反。然后进行出牌轮到自己出牌时,选中牌,进行出牌。" +
                    "\n2：同一花色的 5.10.K 可以同时出，其他玩家如果有相同花色的 “5.10.K” ，则必须出（并且算小）；如果是主的 5.10.K ，则其他三方必须出所有主牌中的最大三张；如果是副牌的话，其他三方也要出三张同样花色的牌，大小可随意。在四个玩家打最后一手牌时，如果抓分方的人出的牌里包含 5.10.K ，而对方没有办法压制，庄家降为打 2 ，抓分方直接升级打 A \n" +
                    "3: 在 “ 非扛棋 ” 阶段时，无论庄家还是抓分方。在亮主或者炒底时亮出一对红 5 。如果胜利则直接打 A ，对方退回打 2 。如果失败则自己退回打 2 ，对方直接打 A 。在 “ 扛棋 ” 阶段时，失败方退回打 A ，胜利方直接打 A 或者进行扛旗。\n" +
                    "\n功能选项：" +
                    "\n返回：关闭系统菜单，返回游戏界面。" +
                    "\n聊天室：可以同参与游戏的玩家聊天。" +
                    "\n设置：游戏的功能设置。" +
                    "\n用户: 查看用户信息。" +
                    "\n帮助：游戏的使用方法。" +
                    "\n退出：返回到游戏大厅，游戏将会退出。" +
                    "\n" +
                    "\n星海客服电话：" +
                    "\n000-00000000。" +
                    "\n星海客服信箱：" +
                    "\nsupport@mobile.example。" +
                    "\n" +
                    "\n星海手机游戏主页：" +
                    "\nhttp://games.example。";

                Dialog dlg = new Dialog();
                dlg.show("帮助", info, this, 20060814, "返回 ", 1);
            }
            else if (sender == (Button)handButtons[6])
            {
                // A watcher gets a confirm dialog with event 7. A player in a game gets the exit
                // form. Anyone else gets the exit confirm dialog, which uses event 2.
                if (state.watching)
                {
                    Dialog d = new Dialog();
                    d.show("提示", "您真的要退出旁观吗?", this, 7);
                    return;
                }

                if (state.inGame)
                    showExitForm();
                else
                    confirmExit();
            }
            else if (sender == (Button)handButtons[7])
            {
                // The bottom cards can be viewed only when the state's bottom flag is 1 and the
                // stage is at least 7. They then show for about three ticks.
                if (state.bottomState == 1 && gameStage >= 7)
                {
                    toastTimer = 3;
                    repaint();
                }
            }
            else if (sender == (Button)handButtons[8])
            {
                overlayTimer = 3;
                repaint();
            }
            else if (sender == (Button)handButtons[0])
                setButtonsEnabled(true);

            // Button 0 hides itself before submitting, so a second press cannot repeat the submit.
            // Only a successful submit sets confirmPending, hides the countdown and moves focus to
            // the bar.
            if (sender == (Button)actionButtons[0])
            {
                ((Selectable)actionButtons[0]).visible = false;
                if (state.submit())
                {
                    confirmPending = true;
                    showHint = false;
                    table.focusBar();
                }
            }
            else if (sender == (Button)actionButtons[2])
            {
                state.takeBottom();
            }
            else if (sender == actionButtons[1])
            {
                state.passBottom();
            }
            else if (sender == actionButtons[3])
            {
                // Status bit 0x20 blocks every suit choice while the seat is hosted by the server.
                // In call mode, button 3 + k sends 54 + k with 2 and hides all six suit buttons.
                // Otherwise it sends the suit with the number of level cards held in it. For
                // example, two level cards of suit 1 sends (1, 2).
                if ((state.players[3].status & 0x20) == 32)
                {
                    ImageUtil.showAlert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                else if (state.callMode)
                {
                    state.sendAction(54, 2);

                    for (i = 0; i < 6; i++)
                        ((Selectable)self.actionButtons[3 + i]).visible = false;

                    repaint();
                    return;
                }
                else
                {
                    i = countCards(0);
                    if (i < 0)
                        return;
                    state.sendAction(0, i);
                }
            }
            else if (sender == actionButtons[4])
            {
                if ((state.players[3].status & 0x20) == 32)
                {
                    ImageUtil.showAlert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                else if (state.callMode)
                {
                    state.sendAction(55, 2);

                    for (i = 0; i < 6; i++)
                        ((Selectable)self.actionButtons[3 + i]).visible = false;

                    repaint();
                    return;
                }
                else
                {
                    i = countCards(1);
                    if (i < 0)
                        return;
                    state.sendAction(1, i);
                }
            }
            else if (sender == actionButtons[5])
            {
                if ((state.players[3].status & 0x20) == 32)
                {
                    ImageUtil.showAlert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                else if (state.callMode)
                {
                    state.sendAction(56, 2);

                    for (i = 0; i < 6; i++)
                        ((Selectable)self.actionButtons[3 + i]).visible = false;

                    repaint();
                    return;
                }
                else
                {
                    i = countCards(2);
                    if (i < 0)
                        return;
                    state.sendAction(2, i);
                }
            }
            else if (sender == actionButtons[6])
            {
                if ((state.players[3].status & 0x20) == 32)
                {
                    ImageUtil.showAlert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                else if (state.callMode)
                {
                    state.sendAction(57, 2);
                    for (i = 0; i < 6; i++)
                        ((Selectable)self.actionButtons[3 + i]).visible = false;

                    repaint();
                    return;
                }
                else
                {
                    i = countCards(3);
                    if (i < 0)
                        return;
                    state.sendAction(3, i);
                }
            }
            else if (sender == actionButtons[7])
            {
                if ((state.players[3].status & 0x20) == 32)
                {
                    ImageUtil.showAlert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                else if (state.callMode)
                {
                    state.sendAction(58, 2);
                    for (i = 0; i < 6; i++)
                        ((Selectable)self.actionButtons[3 + i]).visible = false;

                    repaint();
                    return;
                }
                else
                {
                    // Outside call mode this button sends 53 or 52 depending on jokerShown, with 2
                    // as the second value.
                    if (state.jokerShown)
                        state.sendAction(53, 2);
                    else
                        state.sendAction(52, 2);
                }
            }
            else if (sender == actionButtons[8])
            {
                // Turns on call mode and enables only buttons 3 to 7. The clicks above then send
                // call codes 54 to 58 instead of suit counts.
                state.callMode = true;

                for (i = 0; i < 5; i++)
                    ((Selectable)actionButtons[3 + i]).enabled = true;

                repaint();
            }
            else if (sender == actionButtons[9])
            {
                state.callTrump();
            }
        }
        else if (sender == handBar)
        {
            updateOverlay();

            // Any sideways move on the menu bar collapses the menu.
            if (sender == handBar && (Selectable.LEFT == result || Selectable.RIGHT == result))
                setButtonsEnabled(false);

            if (Selectable.LEFT == result)
            {
                // LEFT goes to the hand: outside a game the hand area takes focus, in a game a
                // card near the hand's middle is selected. Watchers skip this.
                if (!state.watching)
                {
                    if (!state.inGame)
                        table.focusHand();
                    else
                        selectHighestCard();
                }

                messageTimer = -1;
            }
            else if (Selectable.RIGHT == result)
            {
                boolean canRight;
                // RIGHT moves on to the action row only when submit or take is shown, or pass is
                // shown and selected. keyPressed(-8) lets the table move focus there. Otherwise a
                // card is selected unless a submit is pending or the user is watching.
                canRight = (((Selectable)actionButtons[0]).visible
                            || ((Selectable)actionButtons[2]).visible
                            || (((Selectable)actionButtons[1]).visible && actionButtons[1].isSelected()));
                if (canRight)
                {
                    keyPressed(-8);
                }
                else
                {
                    if (!confirmPending && !state.watching)
                        selectLastCard();
                }
                messageTimer = -1;
            }
        }
        else if (sender == actionBar)
        {
            if (Selectable.LEFT == result)
            {
                table.focusPrevious();
            }
            else if (Selectable.RIGHT == result)
            {
                // RIGHT from the action bar goes to the menu bar outside a game, and to the hand
                // cards inside one.
                if (!state.inGame)
                    table.focusBar();
                else
                {
                    messageTimer = -1;
                    table.focusCards();
                    selectLastCard();
                }
            }
        }
        else if (sender instanceof Card)
        {
            // Card events only count while seat 1 has status 1. Selection changes reach the state
            // except in phase 1.
            if (state.players[1].status == 1)
            {
                if (phase != 1)
                    state.selectionChanged();

                if (Selectable.LEFT == result)
                    table.focusHand();
            }
            repaintRegion(32);
        }
    }

    public final void onStateChange(Object sender, boolean isDown)
    {

    }

    /**
     * Shows or hides only the submit button and repaints.
     */
    public final void setAutoPlay(boolean value)
    {
        ((Selectable)actionButtons[0]).visible = value;
        repaintRegion(32);
    }

    /**
     * The form is built once from all three items. On each call the third item is removed and
     * added again only for players, so watchers see two choices. Index 1 shows chat as blocked, so
     * it is checked when chat is disabled.
     */
    private final void showSettings()
    {
        String[] items = {"开启声音提示", "屏蔽聊天消息", "允许旁观"};

        if (null == settingsForm)
        {
            settingsForm = new Form("游戏设置");
            settingsChoices = new ChoiceGroup(null, Choice.MULTIPLE, items, null);
            settingsForm.append(settingsChoices);
            settingsForm.addCommand(cancelCommand);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
        }

        // the last entry is only offered to players, not to watchers
        if (settingsChoices.size() > items.length - 1)
            settingsChoices.delete(items.length - 1);

        if (!state.watching)
        {
            settingsChoices.append("允许旁观", null);
            settingsChoices.setSelectedIndex(items.length - 1, ImageUtil.config.allowWatch);
        }

        settingsChoices.setSelectedIndex(0, Settings.soundEnabled);
        settingsChoices.setSelectedIndex(1, !ImageUtil.config.chatEnabled);
        display.setCurrent(settingsForm);
    }


    /**
     * Event 1 starts the speaker blink unless chat is open. Event 2 marks the chat as closed.
     */
    public final void onVoiceEvent(int eventType)
    {
        switch (eventType)
        {
            case 1:
            {
                if (!chatOpen)
                {
                    speaking = true;
                    repaintRegion(33);
                }
            }
            break;

            case 2:
                chatOpen = false;
                return;

            default:
                break;
        }
    }

    /**
     * Routes a dialog result by event type. Type 2 confirms exiting the table. Type 5 accepts
     * another player's exit request and leaves. Type 4 leaves. Type 3 answers an exit request
     * either way. Type 1 restarts on back or yes. Type 7 leaves watching. The info-dialog code
     * returns here on result 31. A no answer on types 2, 4 and 5, or any answer on type 3, returns
     * to this screen.
     */
    public final void onDialogResult(int nResult, int eventType)
    {
        if (eventType == 2)
        {
            if (nResult == Dialog.RESULT_NO)
            {
                display.setCurrent(this);
            }
            else if (nResult == Dialog.RESULT_YES)
            {
                data.exitTable();
                restartRound(true);
            }
        }
        else if (eventType == 5)
        {
            if (nResult == Dialog.RESULT_NO)
            {
                display.setCurrent(this);
            }
            else if (nResult == Dialog.RESULT_YES)
            {
                state.answerExitRequest(true);
                restartRound(true);
            }
        }
        else if (eventType == 4)
        {
            if (nResult == Dialog.RESULT_NO)
            {
                display.setCurrent(this);
            }
            else if (nResult == Dialog.RESULT_YES)
            {
                state.leave(false);
                restartRound(true);
            }
        }
        else if (eventType == 3)
        {
            boolean agree = false;
            if (nResult == Dialog.RESULT_NO)
                agree = false;
            else if (nResult == Dialog.RESULT_YES)
                agree = true;
            state.answerExitRequest(agree);
            display.setCurrent(this);
        }
        else if (eventType == 1)
        {
            // Back and yes both restart the round with leaving set.
            if (Dialog.RESULT_BACK == nResult)
                restartRound(true);

            if (Dialog.RESULT_YES == nResult)
            {
                restartRound(true);
            }
        }
        else if (eventType == 7)
        {
            if (Dialog.RESULT_YES == nResult)
            {
                restartRound(true);
            }
            else
            {
                world.display.setCurrent(this);
            }
        }
        else if (eventType == 20060814)
        {
            if (nResult == 31)
            {
                world.display.setCurrent(this);
            }
        }
    }

    /**
     * Watchers keep their volume; players' volume is set to 0.
     */
    public final void stopSound()
    {
        if (!state.watching)
            ImageUtil.setVolume(0);
    }

    /**
     * On the exit form, OK sends an exit request only when fewer than two requests have been made
     * and the first choice is selected. Otherwise the player leaves at once. On the settings form,
     * OK saves the choices. Cancel returns to this screen from either form.
     */
    public final void commandAction(Command cmd, Displayable aD)
    {
        stopSound();
        if (cmd == okCommand)
        {
            if (aD == exitForm)
            {
                if (state.exitRequests < 2 &&
                    exitChoice.getSelectedIndex() == 0)
                {
                    state.requestExit();
                    Dialog d = new Dialog();
                    d.show("游戏提示", "退出请求已经发送。", this);
                }
                else
                {
                    state.leave(false);
                    restartRound(true);
                }
            }
            else if (aD == settingsForm)
            {
                saveSettings();
                display.setCurrent(this);
            }
        }
        else if (cmd == cancelCommand)
            display.setCurrent(this);
    }

    /**
     * Returns false with a message when chat is switched off. It also returns false when the chat
     * room is not ready, after asking data to enable chat again. Otherwise it creates the chat
     * view on first use, shows it and stops the speaker blink.
     */
    public final boolean openChat()
    {
        if (!ImageUtil.config.chatEnabled)
        {
            Dialog dlg = new Dialog();
            dlg.showMessage("聊天提示", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能。");
            return false;
        }

        if (!data.chatReady)
        {
            Dialog dlg = new Dialog();
            dlg.show("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。", this);
            data.setChatEnabled(true);
            return false;
        }

        chatOpen = true;
        speaking = false;

        if (null == chatView)
            chatView = new ChatView(this, ImageUtil.login.user, data);

        chatView.setVisible(true);
        repaint();
        return true;
    }

    public final void itemStateChanged(Item item)
    {
    }

    /**
     * Draws countdown values below 10 with a leading zero, so 7 shows as "07". Negative values
     * draw nothing, but the colour is still set to red.
     */
    public final void drawScore(Graphics gc)
    {
        gc.setColor(0xff0000);
        if (countdown < 0)
        {
            return;
        }

        scoreValue = countdown;
        if (scoreValue < 10)
            scoreText = "0" + Integer.toString(scoreValue);
        else
            scoreText = Integer.toString(scoreValue);
        gc.drawString(scoreText, seatRects[phase].x, seatRects[phase].y, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Creates the chat view ahead of time only when chat is enabled.
     */
    private final void ensureChat()
    {
        if (ImageUtil.config.chatEnabled && chatView == null)
            chatView = new ChatView(this, ImageUtil.login.user, data);
    }

    /**
     * Clearing lastTick makes the next onTick start a fresh measurement. Stage 3 gets 15 seconds
     * and stages of 5 or more get 59. Stages of 2 or less and stage 11 get 30; stage 11 first
     * matches the 59 rule and is then overwritten. Stage 4 keeps the old value.
     */
    public final void resetTimers()
    {
        synchronized (lock)
        {
            lastTick = 0;
            tickRemainder = 0;
            if (gameStage == 3)
                countdown = 15;
            if (gameStage >= 5)
                countdown = 59;
            if (gameStage <= 2 || gameStage == 11)
                countdown = 30;
        }
    }

    public final void drawConfirmIcon(Graphics g)
    {
        // Fixed position near the screen centre.
        g.drawImage(tableImage, 98, 127, Graphics.TOP | Graphics.LEFT);
    }

    public final void clearSelections()
    {
        // Hides every hand card; the count of 33 matches the hand layout's capacity.
        for (int i = 0; i < 33; i++)
            ((Selectable)state.handCards[i]).visible = false;
    }

    /**
     * Opening (true) shows and enables menu items 1 to 6 and selects item 1. Closing does the
     * reverse and selects button 0. Items 1 to 6 are only changed when item 1's visibility differs
     * from the request. Buttons 0, 7 and 8 are always set to the opposite of the request. Code 0
     * repaints the whole screen.
     */
    public final void setButtonsEnabled(boolean on)
    {
        if (((Selectable)handButtons[1]).visible != on)
        {
            for (int i = 1; i < 7; i++)
            {
                ((Selectable)handButtons[i]).visible = on;
                ((Selectable)handButtons[i]).enabled = on;
            }
        }
        handBar.clearSelection();
        if (!on)
            handBar.select(handButtons[0]);
        else
            handBar.select(handButtons[1]);
        ((Selectable)handButtons[0]).visible = !on;
        ((Selectable)handButtons[7]).visible = !on;
        ((Selectable)handButtons[8]).visible = !on;
        repaintRegion(0);
    }

    /**
     * Choice 0 is sound. Choice 1 is chat inverted, and data is only told when the chat flag
     * actually changes. Choice 2 exists only for players; a changed allow-watch value is sent to
     * the state.
     */
    private final void saveSettings()
    {
        Settings.soundEnabled = settingsChoices.isSelected(0);
        boolean chat = !settingsChoices.isSelected(1);
        if (ImageUtil.config.chatEnabled != chat)
        {
            ImageUtil.config.chatEnabled = chat;
            if (!chat)
                speaking = false;
            data.setChatEnabled(chat);
        }
        if (!state.watching && settingsChoices.size() > 2)
        {
            boolean allow = settingsChoices.isSelected(2);
            if (ImageUtil.config.allowWatch != allow)
            {
                ImageUtil.config.allowWatch = allow;
                if (!state.watching)
                    state.setAllowWatch(allow);
            }
        }
    }

    /**
     * Turns wall-clock times into whole-second ticks. For example, with a first call at time T, a
     * call at T + 1500 gives one tick and keeps 500. A later call at T + 2100 adds 600 to the 500
     * kept, giving one tick and keeping 100.
     */
    public final void onTick(long time)
    {
        synchronized (lock)
        {
            if (0 == lastTick)
                lastTick = time;

            long delta = time - lastTick + tickRemainder;
            lastTick = time;
            if (delta < 1000)
            {
                tickRemainder = delta;
                return;
            }

            // If several seconds have passed, the countdown and tick run once per second, so
            // timers fall by the full elapsed amount.
            int ticks = (int)(delta / 1000);
            tickRemainder = delta % 1000;
            // countdown is lowered by one before each tick(), so tick() sees it pass 0 once, and
            // countdown may go below zero. drawScore draws nothing for negative values.
            for (int i = 0; i < ticks; i++)
            {
                countdown--;
                tick();
            }
        }
    }

    // runs once per elapsed second
    private final void tick()
    {
        // A timeout is only reported on the tick that brings the countdown exactly to 0, and only
        // in phase 1.
        if (countdown == 0 && phase == 1)
            state.onTimeout();
        if (speaking)
        {
            blinkCounter++;
            repaintRegion(33);
        }
        if (showHint)
            repaintRegion(31);
        // Each active timer repaints as it counts down, so its overlay disappears on the tick that
        // takes it to 0.
        if (toastTimer >= 0)
        {
            toastTimer--;
            repaint();
        }
        if (messageTimer >= 0)
        {
            messageTimer--;
            repaintRegion(4);
        }
        if (overlayTimer >= 0)
        {
            overlayTimer--;
            repaint();
        }
    }

    /**
     * Two nested rounded boxes: an outer frame and fill, then an inner frame and fill inset by
     * border pixels. The label is drawn 5 pixels in from the corner.
     */
    private final void drawRoundLabel(int x, int y, int w, int h, int border, String label, Graphics g)
    {
        int b = border;
        g.setColor(0x6D6558);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(0x6699FF);
        g.fillRoundRect(x + 1, y + 1, w - 1, h - 1, 10, 10);
        g.setColor(0x524A40);
        g.drawRoundRect(x + b, y + b, w - 2 * b, h - 2 * b, 10, 10);
        g.setColor(0xF8F1DB);
        g.fillRoundRect(x + 1 + b, y + 1 + b, w - (2 * b + 1), h - (2 * b + 1), 10, 10);
        g.setColor(0x0000FF);
        g.drawString(label, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sleeps half a second on the calling thread before flipping blinkState. Only rate 1 has any
     * effect.
     */
    public final void blink(int nRate, Object dbToken)
    {
        if (nRate == 1)
        {
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException ex)
            {
            }
            blinkState = !blinkState;
            repaint();
        }
    }

    /**
     * Sizes a small-font pill to the text plus padding and puts it bottom right, above the bottom
     * buttons. For example, a text 40 pixels wide gives a 45-pixel pill at x = 153.
     */
    private final void drawOverlayText(Graphics g)
    {
        if (overlayText != null && overlayText != "")
        {
            int sw, sh, x, y;
            Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
            sw = font.stringWidth(overlayText) + 5;
            sh = font.getHeight() + 4;

            y = 254 - sh - actionHeight;
            x = 208 - sw - 10;
            g.setFont(font);
            g.setColor(0x69EA);
            g.fillRoundRect(x, y, sw, sh, 5, 20);
            g.setColor(0xffffff);
            g.drawString(overlayText, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Values 54 and -2 mark empty slots and are hidden. Each other card is placed on its seat's
     * row. Seats 1 and 3 are centred across the screen, seat 0 in a 143-pixel span starting at x =
     * 69, and seat 2 in a 138-pixel span from the left. Centring uses the full card width times
     * the count, while cards step by width - 3. For example, four cards 16 pixels wide on seat 1
     * land at 72, 85, 98 and 111.
     */
    public final void drawPlayerCards(Graphics g)
    {

        for (int i = 0; i < 4; i++)
            for (int j = 0; j < state.playedCards[i].length; j++)
            {
                if (state.playedCards[i][j].value == 54 || state.playedCards[i][j].value == -2)
                {

                    ((Selectable)(state.playedCards[i][j])).visible = false;
                }
                else if (state.playedCards[i][j].value != -2)
                {


                    if (i == 1 || i == 3)
                    {

                        state.playedCards[i][j].setPosition((208 - state.playedCounts[i] * cardImageWidth) / 2 + j * (cardImageWidth - 3), rowRects[i].y);
                    }
                    else
                    {


                        if (i == 0)
                        {
                            state.playedCards[i][j].setPosition((143 - state.playedCounts[i] * cardImageWidth) / 2 + j * (cardImageWidth - 3) + 69, rowRects[i].y);
                        }
                        else if (i == 2)
                        {
                            state.playedCards[i][j].setPosition((138 - state.playedCounts[i] * cardImageWidth) / 2 + j * (cardImageWidth - 3), rowRects[i].y);
                        }


                    }


                    ((Selectable)(state.playedCards[i][j])).visible = true;
                    state.playedCards[i][j].paint(g);
                }

            }

    }

    /**
     * Clears the label text, draws the captioned panel, then lays out the last round's cards by
     * the same seat rules as the current trick.
     */
    public final void drawPreviousRound(Graphics g)
    {
        int i, j, x = 0, y = 0, width = 0, height = 0;
        overlayText = "";

        drawRoundLabel(41, 50, 124, 152, 3, "上轮：", g);

        for (i = 0; i < 4; i++)
            for (j = 0; j < state.lastPlayedCards[i].length; j++)
            {
                if (state.lastPlayedCards[i][j].value == 54 || state.lastPlayedCards[i][j].value == -2)
                {

                    ((Selectable)(state.lastPlayedCards[i][j])).visible = false;
                }
                else if (state.lastPlayedCards[i][j].value != -2)
                {


                    if (i == 1 || i == 3)
                    {
                        state.lastPlayedCards[i][j].setPosition((208 - state.lastPlayedCounts[i] * cardImageWidth) / 2 + j * (cardImageWidth - 3), rowRects[i].y);
                    }
                    else
                    {

                        if (i == 0)
                        {
                            state.lastPlayedCards[i][j].setPosition((143 - state.lastPlayedCounts[i] * cardImageWidth) / 2 + j * (cardImageWidth - 3) + 69, rowRects[i].y);
                        }
                        else if (i == 2)
                        {
                            state.lastPlayedCards[i][j].setPosition((138 - state.lastPlayedCounts[i] * cardImageWidth) / 2 + j * (cardImageWidth - 3), rowRects[i].y);
                        }


                    }
                    ((Selectable)(state.lastPlayedCards[i][j])).visible = true;
                    state.lastPlayedCards[i][j].paint(g);
                }
            }
    }

    /**
     * With more than 16 cards it selects index count - 6, otherwise the middle card. For example,
     * 25 cards gives index 19 and 10 cards gives index 5.
     */
    private final void selectHighestCard()
    {
        int i = handLayout.cardCount;
        if (i > 16)
            state.handCards[i - 6].select();
        else
            state.handCards[(i) / 2].select();
    }

    /**
     * With more than 16 cards it selects index (count - 13) / 2, otherwise the middle card. For
     * example, 25 cards gives index 6.
     */
    private final void selectLastCard()
    {
        int i = handLayout.cardCount;
        if (i > 16)
            state.handCards[(i - 13) / 2].select();
        else
            state.handCards[(i) / 2].select();
    }

    /**
     * Splits the hand into rows by count. Above 21 cards the first row takes count - 17 and the
     * second 17. From 18 to 21 the first row takes 5 and the second the rest. Seventeen or fewer
     * form one row. For example, 25 cards give rows of 8 and 17.
     */
    public final void arrangeHand()
    {
        int nCount = state.players[3].cardCount;
        int n1Count = 0, n2Count = 0, n3Count = 0;
        int x1, y1, x2, y2;

        handLayout.rows = 2;
        if (nCount > 21)
        {
            n1Count = nCount - 17;
            n2Count = 17;
        }
        else if (nCount > 17)
        {
            n1Count = 5;
            n2Count = nCount - 5;
        }
        else
        {
            n1Count = 0;
            n2Count = nCount;
            handLayout.rows = 1;
        }

        // A row is (n - 1) * (w + spacing) + w wide and is centred. For example, 17 cards with w =
        // 16 and spacing -3 span 224 pixels, so the row starts at x = -8.
        x1 = (208 - (n1Count == 0 ? 0 : ((n1Count - 1) * (cardImageWidth + cardSpacing) + cardImageWidth))) / 2;
        y1 = 254 - rectHeight - cardImageHeight * 2;

        x2 = (208 - (n2Count == 0 ? 0 : ((n2Count - 1) * (cardImageWidth + cardSpacing) + cardImageWidth))) / 2;
        y2 = 254 - rectHeight - cardImageHeight;

        if (n1Count + n2Count + n3Count != nCount)
        {
            System.out.println("Error ResetCardsPos() n1Count+n2Count+n3Count =" + n1Count + n2Count + n3Count + "nCount =" + nCount);
            return;
        }

        for (int i = 0; i < n1Count; i++)
        {
            // Raised cards are drawn 6 pixels higher than the rest of their row.
            if (state.handCards[i].raised)
                state.handCards[i].setPosition(x1, y1 - 6);
            else
                state.handCards[i].setPosition(x1, y1);
            x1 += cardImageWidth + cardSpacing;
        }


        for (int j = 0; j < n2Count; j++)
        {
            try
            {
                if (state.handCards[n1Count + j].raised)
                    state.handCards[n1Count + j].setPosition(x2, y2 - 6);
                else
                    state.handCards[n1Count + j].setPosition(x2, y2);
                x2 += cardImageWidth + cardSpacing;
            }
            catch (Exception ex)
            {
                System.out.println("m_PlayerList[DOWN_PLAYER].cnHandCard<<<<<<<<<<" + state.players[1].cardCount);
            }
        }

        // The layout is told the row split so its own relayout and navigation match these
        // positions.
        handLayout.cardCount = nCount;
        handLayout.firstRowCount = n1Count;
        handLayout.secondRowCount = n2Count;
        handLayout.relayout();

    }

    /**
     * Draws the score beside the coin. It then draws each collected score card at its grid slot,
     * choosing the face frame from rank 3, 8 or 11 plus suit * 3. Drawing stops at the first card
     * of any other rank. A count of two or more adds a red "X" count.
     */
    private final void drawStatus(Graphics g)
    {
        int nIndex = 0;
        g.drawImage(coinIcon, 5, 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString(String.valueOf(state.score), 25, 4,
            Graphics.TOP | Graphics.LEFT);
        g.setColor(0x66C473);

        if (state.scoreCardCount == 0)
            return;
        for (int k = 0; k < state.scoreCardCount; k++)
        {
            switch (state.scoreCards[k].rank)
            {
                case 3:
                    nIndex = 0;
                    break;
                case 8:
                    nIndex = 1;
                    break;
                case 11:
                    nIndex = 2;
                    break;
                default:
                    return;
            }

            nIndex = nIndex + state.scoreCards[k].suit * 3;
            g.drawImage(cardFaces[nIndex], state.scoreCards[k].getX(), state.scoreCards[k].getY(), Graphics.TOP | Graphics.LEFT);
            if (state.scoreCards[k].count >= 2)
            {
                g.setColor(0xff0000);
                g.drawString("X" + Integer.toString(state.scoreCards[k].count), state.scoreCards[k].getX(), state.scoreCards[k].getY(), Graphics.TOP |
                    Graphics.LEFT);
                g.setColor(0x66C473);
            }
        }
    }

    /**
     * Leaves the table in data, resets the state with the leaving flag and drops out of game mode.
     */
    public final void restartRound(boolean leaving)
    {
        data.exitTable();
        state.reset(leaving);
        showHint = false;
        state.inGame = false;
        System.gc();

    }

    public final void confirmExit()
    {
        Dialog d = new Dialog();
        d.show("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗?", this, 2);
    }

    /**
     * The form is emptied and rebuilt each time. The request-or-force choice is offered only while
     * fewer than two requests have been made; after that only the forced-exit text shows.
     */
    private final void showExitForm()
    {
        if (null == exitForm)
        {
            exitForm = new Form("退出提示");
            exitForm.addCommand(okCommand);
            exitForm.addCommand(cancelCommand);
            exitForm.setCommandListener(this);

            String[] quitText =
                        {"请求退出", "强行退出"};

            exitChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, quitText, null);
        }

        int i;
        for (i = exitForm.size() - 1; i >= 0; i--)
        {
            exitForm.delete(i);
        }

        String desc;
        if (state.exitRequests < 2)
            desc = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；您要‘强行退出’吗？";
        else
            desc =
                "很抱歉，您不能再请求退出了，只能强行退出，您要‘强行退出’吗？";

        if (state.exitRequests < 2)
            exitForm.append(exitChoice);
        exitForm.append(desc);
        display.setCurrent(exitForm);
    }

    /**
     * Eight bottom cards in one row without overlap, centred at y = 127. For example, 16-pixel
     * cards start at x = 40.
     */
    public final void drawBackCards(Graphics g)
    {
        int i, x = (208 - (8 * cardImageWidth)) / 2;

        for (i = 0; i < 8; i++)
        {
            state.bottomCards[i].setPosition(x + i * cardImageWidth, 127);
            ((Selectable)(state.bottomCards[i])).visible = true;
            state.bottomCards[i].paint(g);
        }
    }

    /**
     * Reads the level and level marks from seat 1, or from seat 0 when seat 1 or 3 is banker. It
     * then draws level frames from the top-right corner toward the left. Level 13 is drawn as a
     * row of mark frames rather than a rank frame. An even trumpSuit shifts the frame index by 13.
     * Trump suit icons are only added from stage 3, with a positive count and the trump shown.
     */
    private final void drawTrumpInfo(Graphics g)
    {
        int k, level, marks, otherMarks, x;
        if (state.banker != 1 && state.banker != 3)
        {
            level = state.players[1].level;
            marks = state.players[1].levelMarks;
            otherMarks = state.players[0].levelMarks;
        }
        else
        {
            level = state.players[0].level;
            marks = state.players[0].levelMarks;
            otherMarks = state.players[1].levelMarks;
        }

        if (level == 13)
        {
            g.drawImage(rankImages[31], 197 - 2 * marks - 4, 5, Graphics.TOP | Graphics.LEFT);
            for (k = 0, x = 197 - 2 * marks; k < marks; k++, x += 3)
            {
                g.drawImage(rankImages[32], x, 5, Graphics.TOP | Graphics.LEFT);
            }
            x = 197 - 2 * marks;
        }
        else
        {
            g.drawImage(rankImages[31], 193, 5, Graphics.TOP | Graphics.LEFT);
            x = 197;
            if (state.trumpSuit % 2 == 0)
                level += 13;
            g.drawImage(rankImages[level], 197, 5, Graphics.TOP | Graphics.LEFT);
        }

        x -= 2;
        level = state.levelRank;
        if (level == 13)
        {
            x = x - 11 - 2 * (otherMarks);
            for (k = 0; k < (otherMarks); k++, x += 3)
            {
                g.drawImage(rankImages[32], x, 5, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            if (state.trumpSuit % 2 == 0)
                level += 13;
            // Suit 52 is even and already got +13 above, so this brings its index back to the
            // plain rank frame.
            if (state.trumpSuit == 52)
                level -= 13;

            x -= 11;
            g.drawImage(rankImages[level], x, 5, Graphics.TOP | Graphics.LEFT);
        }

        if (gameStage < 3)
            return;

        if (state.trumpCount <= 0 || state.trumpShown == false)
            return;

        // Suit 4 draws a single frame 30. Suits 0 to 3 draw frame 26 + suit once per trump count,
        // each step 11 pixels further left.
        if (state.trumpSuit == 4)
            g.drawImage(rankImages[30], x - 11, 5, Graphics.TOP | Graphics.LEFT);

        if (state.trumpSuit >= 4)
            return;

        for (k = 0; k < state.trumpCount; k++)
        {
            g.drawImage(rankImages[26 + state.trumpSuit], x - 11, 5, Graphics.TOP | Graphics.LEFT);
            x -= 11;
        }
    }

    /**
     * Draws the no-banker flag when the banker is hidden or unset, otherwise the banker's seat
     * icon. A banker index outside 0 to 3 is caught and logged instead of stopping the paint.
     */
    public final void drawBankerIcon(Graphics g)
    {
        int n = 0;

        g.drawImage(bankerFlags[0], 151, 19, Graphics.TOP | Graphics.LEFT);
        if (state.bankerHidden || state.banker == -1)
        {
            g.drawImage(bankerFlags[2], 176, 19, Graphics.TOP | Graphics.LEFT);
        }
        else
            try
            {
                g.drawImage(dealerIcons[state.banker], 181, 19, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception ex)
            {
                System.out.println("m_gameDoc.mBanker+++++++++++++++++++wrong");
            }
    }

    /**
     * The caller icon appears only from stage 3 onward and once a caller is set.
     */
    public final void drawDealer(Graphics g)
    {
        int n = 0;

        g.drawImage(bankerFlags[1], 151, 33, Graphics.TOP | Graphics.LEFT);
        if (gameStage >= 3 && state.caller != -1)
            g.drawImage(dealerIcons[state.caller], 181, 33, Graphics.TOP | Graphics.LEFT);
    }

    // below 4: number of level cards of that suit in hand; otherwise index of a revealable joker or -1
    public final int countCards(int level_suit)
    {
        int i;
        int nCount = 0;
        // Only the first cardCount hand slots of seat 3 are scanned. For example, two level-rank
        // cards of the given suit return 2.
        if (level_suit < 4)
        {
            for (i = 0; i < state.players[3].cardCount; i++)
            {
                if ((state.handCards[i]).rank == state.levelRank)
                {
                    if ((state.handCards[i]).suit == level_suit)
                        nCount++;
                }
            }
            return nCount;
        }
        else
        {
            for (i = 0; i < state.players[3].cardCount; i++)
            {
                if (((state.handCards[i]).rank == 52
                    || (state.handCards[i]).rank == 53)
                    && state.canReveal((state.handCards[i]).rank))
                {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Shows a label for two ticks when the selected menu button is the bottom-card or last-round
     * button. Any other selection clears the label and sets the timer back to idle.
     */
    private final void updateOverlay()
    {
        messageTimer = 2;

        if (handBar.getSelected() == handButtons[7])
        {
            overlayText  = "查看底牌";
            return;
        }
        if (handBar.getSelected() == handButtons[8])
        {
            overlayText  = "上轮出牌";
            return;
        }
        overlayText  = null;
        messageTimer = -1;
    }

    /**
     * Restores the start-of-round screen. It hides the suit buttons, clears trump info and call
     * mode, restarts the timer and shows submit only to players. It collapses the menu, empties
     * both trick arrays and resets the stage. resetTimers runs before gameStage is set to 1, so
     * the new countdown follows the stage the previous round left.
     */
    public final void resetRound()
    {
        int i, j;

        for (j = 0; j < 6; j++)
        {
            ((Selectable)(actionButtons[3 + j])).visible = false;
            ((Selectable)(actionButtons[3 + j])).enabled = false;
        }

        state.trumpShown = false;
        state.trumpSuit = 4;
        state.trumpCount = 0;
        state.callMode = false;

        showHint = true;
        resetTimers();
        phase = 1;
        state.players[1].cardCount = 0;
        state.scoreCardCount = 0;

        ((Selectable)(actionButtons[0])).visible = true;
        ((Selectable)(actionButtons[1])).visible = false;
        ((Selectable)(actionButtons[2])).visible = false;
        ((Selectable)(self.actionButtons[2])).enabled = false;
        ((Selectable)(actionButtons[9])).visible = false;
        setButtonsEnabled(false);
        clearSelections();

        state.exitRequests = 0;

        speaking = false;
        ((Selectable)(actionButtons[1])).visible = false;
        confirmPending = false;
        self.overlayTimer = -1;
        self.messageTimer = -1;

        // Watchers get focus on the menu bar and no submit button. Players get submit shown and
        // selected.
        if (state.watching)
        {
            table.setFocus(handBar);
            setButtonsEnabled(false);
            ((Selectable)(actionButtons[0])).visible = false;
        }
        else
        {
            ((Selectable)actionButtons[0]).visible = true;
            actionButtons[0].select();
        }

        ((Selectable)handButtons[7]).visible = true;
        cardSpacing = -3;

        for (i = 0; i < 4; i++)
        {
            state.playedCounts[i] = 0;
            state.lastPlayedCounts[i] = 0;
            for (j = 0; j < 25; j++)
            {
                state.lastPlayedCards[i][j].setValue(54);
                state.playedCards[i][j].setValue(54);
            }
        }

        state.inGame = false;

        // A banker carried over from the last round is shown again at the start of the next one.
        if (state.banker >= 0)
            state.bankerHidden = false;
        state.caller = -1;
        gameStage = 1;
    }
}
