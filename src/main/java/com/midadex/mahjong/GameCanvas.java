/*
 * Runs a two-player mahjong game on one MIDP Canvas. The worker thread started in the constructor
 * advances the current `screen` in run(), while the UI thread's paint draws it and keyPressed
 * changes it. During play, `stepIndex` drives run's turn machine and `screenState` tells paint
 * which layers to draw and keyPressed which handler to call. The key handlers also call the turn
 * methods directly, so both threads read and write the same fields without locks. The two
 * `HandAnalyzer` hands, the `Deck` wall and the app's `settings` carry game state, and images are
 * loaded per screen and released before each phase change.
 */
package com.midadex.mahjong;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.midadex.util.image.ImageUtil;

/**
 * Implements `Runnable` so that the constructor can run the game loop on its own thread. The
 * `Canvas` callbacks `paint` and `keyPressed` arrive on the UI thread, and both threads work on
 * the fields below.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Large bold system font. It is used for menu and board text, and for measuring string widths
     * when centring, even where `smallFont` draws the text.
     */
    public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    String idKey = "id";
    /**
     * Splash image that screen 0 draws centred in the 176x208 game area. run() nulls it on its
     * first pass through screen 0.
     */
    Image background;
    /**
     * Title and menu artwork. `mapImage` and `kongmingImage` form the screen-1 backdrop, and the
     * `menuImage` fields are the sliding panels. Each is loaded when a sub-state finds it null and
     * is dropped when its panel slides out.
     */
    private Image mapImage, tableImage, kongmingImage, menuImage1, menuImage2, menuImage3, menuImage4, menuImage5,
            menuImage6;
    /**
     * `overlayImage` is loaded once in the constructor and drawn last on every paint. `helpImage`
     * holds whichever help page the cursor selects.
     */
    private Image aboutImage, helpImage, overlayImage;
    /**
     * Set by resumeConquest when a saved pick was restored. run's screen 2 then starts with the
     * player's own pick already made and the cursor on the opponent.
     */
    private boolean resumeLoaded;
    /**
     * Flipped by run on each pass of screen 3 (200 ms sleep plus the 30 ms frame floor). It
     * alternates the selection rectangles between red and white.
     */
    private boolean blinkOn;
    /**
     * On screen 3, false while the player chooses a ruler or own character, and true once the map
     * or the opponent choice is active.
     */
    private boolean selectionMade;
    /**
     * True while the map march plays. keyPressed ignores every key, and paint runs
     * drawMarchAnimation instead of drawing the info bar, until that method clears the flag.
     */
    private boolean moveAnimating;
    /**
     * Player's own character, 0..17, in modes 1 and 2. It is saved as HUMAN and restored by
     * resumeConquest through setCursor.
     */
    private int cursorIndex;
    /**
     * Opponent character, 0..17. The map highlight draws at `Layout.portraitX[opponentCursor]`,
     * and saveChoiceAndStart saves it as HANDHELD.
     */
    private int opponentCursor;
    private Image boardImage, flagImage, caoImage, sunImage, liuImage, czImage;
    /**
     * Selection marker for the map. paint indexes it with `animFrame % 2`, so it alternates
     * between two frames on each paint. run replaces the array with the frames returned by
     * `resizeImage`.
     */
    private Image[] czxzImages = new Image[2];
    private Image infoBarImage;
    /**
     * Small portraits loaded from `char00x` to `char18x`. Entry i is drawn at portrait slot i−1,
     * so slot 0 shows `char01x`, matching getCharImage(0).
     */
    private Image[] charImages = new Image[19];
    /**
     * Ruler portraits for choices 0, 1 and 2, loaded from `char01`, `char06` and `char11`, which
     * are characters 0, 5 and 10.
     */
    private Image[] charPortraits = new Image[3];
    /**
     * Map pieces, one two-frame row for each owner value 0..2 found in `app.cityOwners`. A slot
     * whose owner is 3 or more gets no piece.
     */
    private Image[][] pieceImages = new Image[3][2];
    private Image vsImage;
    /**
     * Pixel positions of the nine map slots. Index i also indexes `locationLabels`,
     * `app.cityOwners` and `app.cityGenerals`, so the four arrays must stay the same length and
     * order.
     */
    int[] slotX = {33, 3, 11, 93, 83, 41, 114, 87, 81};
    int[] slotY = {98, 66, 123, 30, 62, 27, 82, 132, 103};
    /**
     * Ruler names for choice 0..2, in the same order as `charPortraits`. run maps a stored choice
     * n to character 0, 5 or 10, matching those portraits.
     */
    private String[] factionLabels = {"刘备 : 蜀国君主", "曹操 : 魏国君主", "孙权 : 吴国君主"};
    private String[] locationLabels = {"成都", "汉中", "云南", "洛阳", "陈留", "长安", "建业", "长沙", "荆州"};
    private Image opponentAvatar;
    private Image selfAvatar;
    /**
     * Banner centred on the screen when a hand ends with the wall exhausted (state 10).
     */
    private Image drawBanner;
    /**
     * `tileSheet` holds 12x20 tile cells, cut by getTileImageCached, and `windSheet` holds 11x11
     * wind cells, cut by getWindImage. These sheets, the ready mark and the table background are
     * loaded by loadNextAsset, which run starts again for each game.
     */
    private Image tenMarkImage, tileSheet, windSheet, tableBackground, windBaseImage, victoryImage;
    /**
     * Two cup images chosen by `hintIndex` next to a hand that may win.
     */
    private Image[] cupImages = {ImageUtil.loadImage("/imgs/cup0.png"), ImageUtil.loadImage("/imgs/cup1.png")};
    /**
     * Two bubble images chosen by `hintIndex`, drawn beside a hand that may claim or kong.
     */
    private Image[] abilityImages = {ImageUtil.loadImage("/imgs/ablue.png"), ImageUtil.loadImage("/imgs/ared.png")};
    /**
     * Entry 0 is the whole button strip drawn plain. Entry 1 is the same strip drawn lit, and is
     * shown through a 16-pixel clip so that only one button lights.
     */
    private Image[] skillImages = {ImageUtil.loadImage("/imgs/skill.png"), ImageUtil.loadImage("/imgs/skills.png")};
    /**
     * Entry 0 starts as the human's hand, built with `SEAT_EAST`, which `isEastSeat` reports
     * throughout this class: its tiles draw face up and its score is saved as HUMAN_POINT.
     * settleHand and run can swap the two entries so that the dealer sits at index 0, and index 0
     * receives the first block, since `turnCounter` starts at −1.
     */
    private HandAnalyzer[] players = {new HandAnalyzer(HandAnalyzer.SEAT_EAST), new HandAnalyzer(HandAnalyzer.SEAT_OTHER)};
    /**
     * Keeps run inside its screen-5 inner loop. Clearing it lets run continue with whatever
     * `screen` was set. Only run's screen 4 sets it again.
     */
    boolean loopActive = true;
    /**
     * Next step for run's screen-5 machine (see run). −1 parks the machine while a key press or a
     * direct call is awaited. 50 and 51 drive loading and the coin prompt.
     */
    public byte stepIndex;
    /**
     * Play state for paint and keyPressed. The turn methods set it, and paint's comment lists the
     * values.
     */
    private byte screenState;
    /**
     * Index in `players` of the hand that won the current hand, set by selfDrawWin or declareWin.
     * Unlike getCurrentPlayerIndex, it does not move with the turn.
     */
    private byte currentPlayer;
    public boolean helpOpen, hasSavedGame;
    /**
     * `BACK_TILE_INDEX` is the tile sheet cell used for face-down wall tiles and for the
     * opponent's blank hand tiles.
     */
    public static final byte PHASE_IDLE = 0, PHASE_ACTIVE = 1, BACK_TILE_INDEX = 38, FRONT_TILE_INDEX = 1;
    /**
     * `turnCounter` counts deals and turns from −1, and its parity gives the turn player
     * (getCurrentPlayerIndex) and the waiting one (getOpponentIndex). `hintIndex` alternates 0 and
     * 1 for prompt art. `fanCount` holds scoreHand's pattern fan and is cleared before each hand.
     */
    private byte turnCounter, hintIndex, fanCount;
    /**
     * Set once drawScores has paid the hand that scoreHand counted; each hand pays
     * once.
     */
    private boolean handPaid;
    /**
     * Ruler choice 0..2 from the mode-0 selection. saveAndStart stores it as JUNZHU.
     */
    public int ownLord;
    /**
     * Character index of the general being fought. saveAndStart stores it as DIREN, and run uses
     * it to index `app.generals` for the opponent's starting score.
     */
    public int targetCharacter;
    /**
     * Wall source. It deals blocks, single tiles and replacements, reports bonus tiles and kong
     * count, and holds the round wind. run creates a new one for each game.
     */
    private Deck windTracker;
    /**
     * Sub-images keyed by string: tile keys are the bit then the index, and wind keys are "w",
     * wind, seat. Each image is cut once, and the table is recreated for each game in run.
     */
    private Hashtable imageCache;
    /**
     * `animFrame` gains one on every paint, and setting it to −1 makes the next paint frame 0 of a
     * slide. `slideOffset` counts an animation down, and `slideMode` selects it (0 none, 1 chow, 2
     * pung, 3 kong). The three box fields time the red avatar highlight after a claim.
     */
    int animFrame = 0, slideOffset, slideMode, opponentBoxLit, selfBoxLit, boxLitFrames;
    /**
     * Asset-loading step 0..10. paint turns it into the height of the loading bar.
     */
    int loadStep;
    /**
     * True while the pause menu is open during play. It stops the turn machine and routes keys to
     * the menu.
     */
    boolean soundMenuOpen;
    /**
     * Claim-animation frames and sprites. loadNextAsset loads them and releaseFrameImages drops
     * them.
     */
    private Image[] tileAnimImages = new Image[4];
    private Image tileAnimBase;
    private Image[] chiFrameImages = new Image[2];
    private Image[] pongFrameImages = new Image[2];
    private Image[] gangFrameImages = new Image[2];
    private Image[] discardFrames = new Image[2];
    static String lastText;
    private Image chixImage, chiImage, pengxImage, pengImage, gangxImage, gangImage, soundOnImage, soundOffImage,
            numImage, longImage;
    /**
     * Owning MIDlet. It holds mode, sound and animation flags, settings, map state and `exit()`.
     */
    private MJ app;
    private Thread gameThread;
    /**
     * Both run's outer loop and the slide-out handovers check this. Sub-state 51 clears it before
     * exiting.
     */
    boolean running;
    /**
     * `subState` is the step inside screen 1. 0 is the title prompt. Each panel uses n1 to slide
     * in, n2 while active and n3 to slide out, and 98 is the payment box. `returnState` is the
     * sub-state that a slide-out hands over to when it finishes.
     */
    int subState, returnState, menuCursor = 0;
    /**
     * X of the red item highlight for each menu. Row 0 is the main menu (4 items), row 1 the mode
     * menu (3), row 2 the two-item menus and row 3 the settings panel. Items run right to left, so
     * item 0 of row 0 is at x 121 and item 3 at x 25.
     */
    int[][] cursorXs = {{121, 89, 57, 25}, {115, 75, 35}, {105, 44}, {118, 56}};
    int[][] cursorYs = {{90, 90, 90, 90}, {90, 90, 90}, {90, 90}, {90, 90}};
    /**
     * Top-level view: 0 splash, 1 menus, 2 selection setup, 3 selection, 4 game loading, 5 play,
     * 30 victory, 31 and 999 SMS prompts.
     */
    int screen;
    Font smallFont;
    /**
     * Offsets that centre the 176x208 layout on a 240x320 screen. paint translates by them first.
     */
    int offsetX;
    int offsetY;
    /**
     * Byte read from the "sngame" store. Only the value 1 lets sub-state 21 open the mode menu;
     * any other value sends it to payment box 98.
     */
    static byte buyFlag;
    /**
     * Play state and step saved when the coin prompt (51) opens, and restored when it closes.
     */
    int savedState;
    int savedStep;
    /**
     * Names of the patterns scoreHand found, appended in the order it tests them.
     */
    String fanText;

    /**
     * Sets fonts, offsets, full-screen mode and the purchase flag, then starts the worker thread
     * last, so that run begins with these fields already set.
     */
    public GameCanvas(MJ app) {
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        /**
         * --- Center the 176x208 game area on the 240x320 screen ---
         */
        this.offsetX = (240 - 176) / 2;
        // (240−176)/2 gives 32 and (320−208)/2 gives 56. Every coordinate elsewhere is relative to
        // the game area's corner because paint translates by these first.
        this.offsetY = (320 - 208) / 2;

        /**
         * --- Enable full-screen mode ---
         */
        this.setFullScreenMode(true);

        // Must be true before the thread starts, or run returns on its first check.
        this.running = true;
        this.app = app;
        // Fills the static `buyFlag`. The returned boolean is not used here, because sub-state 21
        // reads `buyFlag` directly.
        loadBuyFlag("sngame");

        /**
         * --- Load overlay image ---
         */
        overlayImage = ImageUtil.loadImage("/imgs/tb.png");
        // Appends the `/sms.txt` text to `PaymentChecker.smsBody` before any payment prompt can
        // appear.
        this.loadSmsText();

        /**
         * --- Start at screen 0 (splash) and start the game thread ---
         */
        this.screen = 0;
        // Asks for a collection before the thread starts, because the three image arrays above
        // were loaded during field set-up.
        System.gc();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Nulls the title and menu images and asks for a collection. Each screen-1 sub-state reloads
     * its image when it finds the field null, so returning to the menu rebuilds them.
     */
    public void releaseMenuImages() {
        mapImage = null;
        tableImage = null;
        kongmingImage = null;
        menuImage1 = null;
        menuImage2 = null;
        menuImage3 = null;
        menuImage4 = null;
        menuImage5 = null;
        menuImage6 = null;
        aboutImage = null;
        System.gc();
    }

    /**
     * Nulls the board, portrait and piece images used by screens 2 and 3. saveAndStart and the
     * other start methods call it just before screen 4 loads the play images. Screen 2 reloads
     * these images when selection starts again.
     */
    public void releaseBoardImages() {
        boardImage = null;
        flagImage = null;
        caoImage = null;
        sunImage = null;
        liuImage = null;
        czImage = null;
        vsImage = null;
        infoBarImage = null;
        czxzImages[0] = null;
        czxzImages[1] = null;
        charPortraits[0] = null;
        charPortraits[1] = null;
        charPortraits[2] = null;
        pieceImages[0][0] = null;
        pieceImages[1][1] = null;
        pieceImages[2][0] = null;
        pieceImages[0][1] = null;
        pieceImages[1][0] = null;
        pieceImages[2][1] = null;
        // Clears all 19 small portraits, including entry 0, which run loads from `char00x`.
        for (int index = 0; index < this.charImages.length; index++) {
            this.charImages[index] = null;
        }

        System.gc();
    }

    /**
     * Nulls the play-animation sprites and prompt images. resetToMenu calls this on leaving play,
     * and loadNextAsset reloads them before the next game.
     */
    public void releaseFrameImages() {
        tileAnimImages[0] = null;
        tileAnimImages[1] = null;
        tileAnimImages[2] = null;
        tileAnimImages[3] = null;
        tileAnimBase = null;
        chiFrameImages[0] = null;
        chiFrameImages[1] = null;
        pongFrameImages[0] = null;
        pongFrameImages[1] = null;
        gangFrameImages[0] = null;
        gangFrameImages[1] = null;
        discardFrames[0] = null;
        discardFrames[1] = null;
        chixImage = null;
        chiImage = null;
        pengxImage = null;
        pengImage = null;
        gangxImage = null;
        gangImage = null;
        soundOnImage = null;
        soundOffImage = null;
        numImage = null;
        longImage = null;
        System.gc();
    }


    /**
     * Reads record 1 of the named store into `buyFlag`. Returns true only when that byte is 1.
     */
    public static boolean loadBuyFlag(String name) {
        boolean result = false;
        byte[] record = new byte[1];
        try {
            // Cleared first so that a missing or empty store leaves 0, which sends sub-state 21 to
            // the payment box.
            buyFlag = 0;
            // With create set to false, a missing store throws. The catch returns false with
            // `buyFlag` still 0.
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                // RMS record ids start at 1, so this copies the first byte of the first record.
                store.getRecord(1, record, 0);
                buyFlag = record[0];
                System.out.println(new StringBuffer().append("buygame").append(buyFlag).toString());
                if (buyFlag == 1) {
                    result = true;
                } else {
                    result = false;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        System.gc();
        return result;
    }

    /**
     * Sets `buyFlag` to 1 and writes that byte as record 1 of the named store, creating the store
     * if needed.
     */
    public static boolean saveBuyFlag(String name, int value) {
        boolean result = true;
        byte[] record = new byte[1];
        buyFlag = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            record[0] = buyFlag;
            // Overwrites record 1 when the store has exactly one record, and otherwise adds a
            // record, so a store that starts empty ends with one.
            if (store.getNumRecords() == 1) {
                store.setRecord(1, record, 0, 1);
            } else {
                store.addRecord(record, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed write is only printed. `result` stays true, so callers cannot detect the
            // failure from the return value.
            System.err.println("Exception caught while saving record");
            e.printStackTrace();
        }
        System.gc();
        return result;
    }

    /**
     * Reads /sms.txt and appends its trimmed content to the SMS body.
     */
    public void loadSmsText() {
        // Any exception leaves `smsBody` as it was, including the NullPointerException thrown when
        // `getResourceAsStream` returns null for a missing resource.
        try {
            // `"o".getClass()` is `String.class`, so the leading slash resolves "/sms.txt" from
            // the root of the JAR.
            InputStream resourceAsStream = "o".getClass().getResourceAsStream("/sms.txt");
            // The buffer is sized by `available()`, and one `read` fills it. The text is expected
            // to arrive in a single read.
            byte[] bytes = new byte[resourceAsStream.available()];
            resourceAsStream.read(bytes);
            char[] chars = new char[bytes.length];
            for (int index = 0; index < bytes.length; index++) {
                // Each byte becomes one char, so only single-byte text keeps its meaning. A byte
                // of 0x80 or above, being negative, becomes a char from 0xFF80 up.
                chars[index] = (char) bytes[index];
            }
            String sl = "";
            // Builds the string one character at a time through a new `StringBuffer` on each step.
            // The result equals `new String(chars)`.
            for (int index = 0; index < bytes.length; index++) {
                sl = new StringBuffer().append(sl).append(chars[index]).toString();
            }
            // `trim` strips leading and trailing whitespace, including a final line break in the
            // file.
            String ss = sl.trim();
            System.out.println((new StringBuffer()).append("tt=").append(ss).toString());
            ss.indexOf(",");
            // The resource text goes between the existing body and `smsSuffix`. Each call appends
            // again, so it is called once, from the constructor.
            PaymentChecker.smsBody = (new StringBuffer()).append(PaymentChecker.smsBody).append(ss).append(PaymentChecker.smsSuffix).toString();
            resourceAsStream.close();
            resourceAsStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Draws the current `screen` into the translated game area, then draws the overlay above
     * everything. It also advances animations: `animFrame`, the slide counters and the menu
     * sub-states change here, so the repaint rate sets their speed.
     */
    public void paint(Graphics graphics) {


        /**
         * --- Translate graphics for centering ---
         */
        graphics.translate(this.offsetX, this.offsetY);
        System.out.println(new StringBuffer().append("gamedfsdfs : ").append(screen).toString());
        graphics.setFont(this.boldFont);
        graphics.setColor(0);
        // The clip is set after the translate, so it starts at the game area's corner and runs
        // past the screen's right and bottom edges. The end of paint resets it to the full screen
        // for the overlay.
        graphics.setClip(0, 0, 240, 320);
        // Bounds the counter. A paint that finds 10001 leaves 501 after the increment below, so
        // the parity and modulo timing keep cycling.
        if (this.animFrame > 10000) {
            this.animFrame = 500;
        }
        animFrame++;


        switch (screen) {
            // Splash: clears to white and centres the background image in the 176x208 area.
            case 0:
                /**
                 * --- Start screen: display title/logo image ---
                 */
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 240, 320);
                // 固定窗口尺寸，必须与程序的游戏窗口居中匹配
                ImageUtil.drawImage(graphics, this.background, (176 - this.background.getWidth()) / 2, (208 - this.background.getHeight()) / 2);
                break;


            // Menus. The map and portrait backdrop is redrawn under every sub-state, then the
            // sub-state draws its panel on top.
            case 1:
                ImageUtil.drawImage(graphics, this.mapImage, 0, 0);
                ImageUtil.drawImage(graphics, this.kongmingImage, 0, 0);
                System.out.println(new StringBuffer().append("dfsdf sdf : ").append(subState).toString());
                switch (this.subState) {
                    case 0:
                        /**
                         * --- Sub-state 0: "press any key" prompt with blinking text ---
                         */
                        switch (animFrame % 8) {
                            // `animFrame % 8` gives an eight-paint cycle. Frames 0–1 draw the
                            // prompt with a green face and frames 4–5 with a red face. The other
                            // four frames draw nothing, so the prompt blinks.
                            case 0:
                            case 1:
                                graphics.setFont(smallFont);
                                // The first colour forms the four-way halo and the second the
                                // centre text. With the 32-pixel translate, (240−w)/2−30 puts the
                                // text at screen x (240−w)/2+2, so it is centred on the whole
                                // screen. The width is measured with `boldFont` while `smallFont`
                                // draws.
                                drawOutlinedText(graphics, "请按任意键", (240 - this.boldFont.stringWidth("请按任意键")) / 2 - 30, 178, 16777215, 65280);
                                break;
                            case 4:
                            case 5:
                                graphics.setFont(smallFont);
                                drawOutlinedText(graphics, "请按任意键", (240 - this.boldFont.stringWidth("请按任意键")) / 2 - 30, 178, 16777215, 16711680);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        /**
                         * --- Sub-state 11: main menu slides in from right ---
                         */
                        if (this.menuImage1 == null) {
                            // Loaded here as well as in keyPressed's path, because sub-state 13
                            // drops the image each time the menu slides out.
                            this.menuImage1 = ImageUtil.loadImage("/imgs/main1.png");
                        }
                        // While frame f is below 20, the panel sits at x = 169 − 8f. Frame 0
                        // starts at the right edge and frame 19 reaches x 17. From frame 20 the
                        // panel rests at x 0.
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181 - 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage1, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage1, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        // The settled panel shows on frames 20 and 21. At 22 the frame resets to
                        // −1, so the next paint is frame 0 of sub-state 12.
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 12;
                        }
                        break;
                    case 12:
                        /**
                         * --- Sub-state 12: main menu active with cursor navigation ---
                         */
                        graphics.setColor(239, 243, 196);
                        // Panel layout shared by the menus: a pale panel 176x114 at y 77, a black
                        // inset 138x94 at (19,87), the menu image over it, and a bar at each side.
                        graphics.fillRect(0, 77, 176, 114);
                        graphics.setColor(0);
                        graphics.fillRect(19, 87, 138, 94);
                        graphics.setColor(255, 0, 0);
                        // The red 32x80 highlight is drawn before `menuImage1`, so the menu image
                        // lies over it. The highlight for item n sits at `cursorXs[0][n]`.
                        graphics.fillRect(this.cursorXs[0][this.menuCursor], this.cursorYs[0][this.menuCursor], 32, 80);
                        ImageUtil.drawImage(graphics, this.menuImage1, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    // Mirror of sub-state 11. x = 8f moves the panel off to the right. At frame 22
                    // `returnState` takes over and the image is dropped, to be reloaded the next
                    // time sub-state 11 runs.
                    case 13:
                        /**
                         * --- Sub-state 13: main menu slides off to the right, then the chosen panel follows ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19 + 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage1, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage1, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = this.returnState;
                            this.menuImage1 = null;
                        }
                        break;
                    // Checked on every paint. With `buyFlag` 1 the state stays 21 and the panel
                    // slides in. Otherwise 98 is set, this frame still draws, and the next paint
                    // shows the payment box. Entry comes from a slide-out that set `animFrame` to
                    // −1, so this is frame 0 and the switch to 22 below cannot fire first.
                    case 21:
                        /**
                         * --- Sub-state 21: sub-menu panel animation (feature menu) ---
                         */
                        if (buyFlag == 1) {
                            this.subState = 21;
                        } else {
                            this.subState = 98;
                        }
                        if (this.menuImage2 == null) {
                            this.menuImage2 = ImageUtil.loadImage("/imgs/main2.png");
                        }
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181 - 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage2, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage2, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 22;
                        }
                        break;
                    case 22:
                        /**
                         * --- Sub-state 22: sub-menu active with cursor navigation ---
                         */
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        graphics.setColor(0);
                        graphics.fillRect(19, 87, 138, 94);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(this.cursorXs[1][this.menuCursor], this.cursorYs[1][this.menuCursor], 32, 80);
                        ImageUtil.drawImage(graphics, this.menuImage2, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 23:
                        /**
                         * --- Sub-state 23: sub-menu slides off to the right ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19 + 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage2, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage2, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        // The handover also waits for `running`, so no new sub-state starts once
                        // the exit state has cleared it.
                        if (this.animFrame > 21 && this.running) {
                            this.subState = this.returnState;
                            this.animFrame = -1;
                            this.menuImage2 = null;
                        }
                        break;
                    // Victory panel over the map. Screen 30 draws the same panel.
                    case 30:
                        /**
                         * --- Sub-state 30: victory screen display ---
                         */
                        this.drawVictoryScreen(graphics);
                        break;
                    // Settings panel (sound and animation switches). It slides in like the other
                    // panels and then moves to 32.
                    case 31:
                        /**
                         * --- Sub-state 31: animate in sub-menu 4 panel ---
                         */
                        if (this.menuImage4 == null) {
                            this.menuImage4 = ImageUtil.loadImage("/imgs/main4.png");
                        }
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181 - 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage4, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage4, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 32;
                        }
                        break;
                    case 32:
                        /**
                         * --- Sub-state 32: sub-menu 4 active (sound and animation switches) ---
                         */
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        graphics.setColor(0);
                        graphics.fillRect(19, 87, 138, 94);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(this.cursorXs[3][this.menuCursor], this.cursorYs[3][this.menuCursor], 32, 80);
                        // Each switch gets one red 20x20 square: sound at x 94 and animation at x
                        // 32, at y 112 when the switch is on and y 138 when it is off. The panel
                        // image is drawn over them.
                        if (this.app.soundOn) {
                            graphics.fillRect(94, 112, 20, 20);
                        } else {
                            graphics.fillRect(94, 138, 20, 20);
                        }
                        if (this.app.animationOn) {
                            graphics.fillRect(32, 112, 20, 20);
                        } else {
                            graphics.fillRect(32, 138, 20, 20);
                        }
                        ImageUtil.drawImage(graphics, this.menuImage4, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 33:
                        /**
                         * --- Sub-state 33: sub-menu 4 slides off to the right ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19 + 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage4, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage4, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21 && this.running) {
                            this.subState = this.returnState;
                            this.animFrame = -1;
                            this.menuImage4 = null;
                        }
                        break;
                    // Panel three holds two items: 0 opens help (47) and 1 opens the about panel
                    // (44).
                    case 41:
                        /**
                         * --- Sub-state 41: animate in sub-menu 3 panel ---
                         */
                        if (this.menuImage3 == null) {
                            this.menuImage3 = ImageUtil.loadImage("/imgs/main3.png");
                        }
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181 - 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage3, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage3, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 42;
                        }
                        break;
                    case 42:
                        /**
                         * --- Sub-state 42: sub-menu 3 active ---
                         */
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        graphics.setColor(0);
                        graphics.fillRect(19, 87, 138, 94);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(this.cursorXs[2][this.menuCursor], this.cursorYs[2][this.menuCursor], 32, 80);
                        ImageUtil.drawImage(graphics, this.menuImage3, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 43:
                        /**
                         * --- Sub-state 43: sub-menu 3 slides off to the right ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19 + 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage3, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage3, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21 && this.running) {
                            this.subState = this.returnState;
                            this.animFrame = -1;
                            this.menuImage3 = null;
                        }
                        break;
                    // About panel. It loads on first use and, in sub-state 45, waits for any key
                    // before sliding out to panel three.
                    case 44:
                        /**
                         * --- Sub-state 44: show about panel image ---
                         */
                        if (this.aboutImage == null) {
                            this.aboutImage = ImageUtil.loadImage("/imgs/about.png");
                        }
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181 - 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.aboutImage, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.aboutImage, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 45;
                        }
                        break;
                    case 45:
                        /**
                         * --- Sub-state 45: about panel displayed ---
                         */
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        // No black inset here, unlike the menus; the about image sits directly on
                        // the pale panel.
                        ImageUtil.drawImage(graphics, this.aboutImage, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 46:
                        /**
                         * --- Sub-state 46: about panel slides off to the right ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19 + 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.aboutImage, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.aboutImage, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21 && this.running) {
                            this.subState = this.returnState;
                            this.animFrame = -1;
                            this.aboutImage = null;
                        }
                        break;
                    case 47:
                        /**
                         * --- Sub-state 47: enter help panel (load help1 image) ---
                         */
                        if (this.helpImage == null) {
                            this.helpImage = ImageUtil.loadImage("/imgs/help1.png");
                            this.menuCursor = 0;
                        }
                        // Help pages sit at x 13, not 19, and slide in from x 175, six pixels left
                        // of the other panels' start.
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(175 - 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.helpImage, 175 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.helpImage, 13, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 48;
                        }
                        break;
                    case 48:
                        /**
                         * --- Sub-state 48: help panel active, cursor selects page ---
                         */
                        if (this.menuCursor == 0) {
                            // The page for `menuCursor` 0..3 is read from the JAR again on every
                            // paint while this state lasts. keyPressed only changes the cursor.
                            this.helpImage = ImageUtil.loadImage("/imgs/help1.png");
                        }
                        if (this.menuCursor == 1) {
                            this.helpImage = ImageUtil.loadImage("/imgs/help2.png");
                        }
                        if (this.menuCursor == 2) {
                            this.helpImage = ImageUtil.loadImage("/imgs/help3.png");
                        }
                        if (this.menuCursor == 3) {
                            this.helpImage = ImageUtil.loadImage("/imgs/help4.png");
                        }
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        graphics.setColor(0);
                        graphics.fillRect(19, 87, 138, 94);
                        ImageUtil.drawImage(graphics, this.helpImage, 13, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 49:
                        /**
                         * --- Sub-state 49: help panel slides off to the right ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(13 + 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.helpImage, 13 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.helpImage, 175, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21 && this.running) {
                            this.subState = this.returnState;
                            this.animFrame = -1;
                            this.helpImage = null;
                        }
                        break;
                    case 51:
                        /**
                         * --- Sub-state 51: exit the game ---
                         */
                        this.running = false;
                        // `running` is already false, so run's loop ends on its next check. Then
                        // the MIDlet is asked to exit.
                        this.app.exit();
                        break;
                    // Mode-0 panel: item 0 continues (64) and item 1 starts a new game (65).
                    case 61:
                        /**
                         * --- Sub-state 61: animate in sub-menu 5 panel ---
                         */
                        if (this.menuImage5 == null) {
                            this.menuImage5 = ImageUtil.loadImage("/imgs/main5.png");
                        }
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181 - 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage5, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage5, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 62;
                        }
                        break;
                    case 62:
                        /**
                         * --- Sub-state 62: sub-menu 5 active ---
                         */
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        graphics.setColor(0);
                        graphics.fillRect(19, 87, 138, 94);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(this.cursorXs[2][this.menuCursor], this.cursorYs[2][this.menuCursor], 32, 80);
                        ImageUtil.drawImage(graphics, this.menuImage5, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 63:
                        /**
                         * --- Sub-state 63: sub-menu 5 slides off to the right ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19 + 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage5, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage5, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21 && this.running) {
                            this.subState = this.returnState;
                            this.animFrame = -1;
                            // Clears the saved ruler whatever `returnState` is. If the player
                            // continues, resumeCampaign restores it from the "juqing" store when a
                            // save exists.
                            this.app.currentLord = -1;
                            this.menuImage5 = null;
                        }
                        break;
                    case 64:
                        /**
                         * --- Sub-state 64: start a new game in mode 0 ---
                         */
                        if (this.running) {
                            // Runs once: resumeCampaign sets `screen` to 2, so paint does not
                            // return to this sub-state.
                            this.resumeCampaign();
                        }
                        break;
                    case 65:
                        /**
                         * --- Sub-state 65: animate in panel 6 ---
                         */
                        if (this.menuImage6 == null) {
                            // The panel-six states draw without the black inset, unlike the menus.
                            this.menuImage6 = ImageUtil.loadImage("/imgs/main6.png");
                        }
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            ImageUtil.drawImage(graphics, this.menuImage6, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            ImageUtil.drawImage(graphics, this.menuImage6, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 66;
                        }
                        break;
                    case 66:
                        /**
                         * --- Sub-state 66: panel 6 displayed ---
                         */
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        ImageUtil.drawImage(graphics, this.menuImage6, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 67:
                        /**
                         * --- Sub-state 67: panel 6 slides off to the right, then mode 0 starts ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            ImageUtil.drawImage(graphics, this.menuImage6, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            ImageUtil.drawImage(graphics, this.menuImage6, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        // At frame 22 the image is dropped and startNewCampaign moves to screen 2.
                        // `returnState` is not used for this handover.
                        if (this.animFrame > 21 && this.running) {
                            this.menuImage6 = null;
                            this.startNewCampaign();
                        }
                        break;
                    // Mode-1 panel: item 0 continues with the saved character (74) and item 1
                    // starts a new conquest (75).
                    case 71:
                        /**
                         * --- Sub-state 71: animate in sub-menu 5 panel (variant) ---
                         */
                        if (this.menuImage5 == null) {
                            this.menuImage5 = ImageUtil.loadImage("/imgs/main5.png");
                        }
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181 - 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage5, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage5, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 72;
                        }
                        break;
                    case 72:
                        /**
                         * --- Sub-state 72: sub-menu 5 variant active ---
                         */
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        graphics.setColor(0);
                        graphics.fillRect(19, 87, 138, 94);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(this.cursorXs[2][this.menuCursor], this.cursorYs[2][this.menuCursor], 32, 80);
                        ImageUtil.drawImage(graphics, this.menuImage5, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 73:
                        /**
                         * --- Sub-state 73: sub-menu 5 variant slides off to the right ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(19 + 8 * this.animFrame, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage5, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            graphics.setColor(0);
                            graphics.fillRect(181, 87, 138, 94);
                            ImageUtil.drawImage(graphics, this.menuImage5, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21 && this.running) {
                            this.subState = this.returnState;
                            this.animFrame = -1;
                            this.menuImage5 = null;
                        }
                        break;
                    case 74:
                        /**
                         * --- Sub-state 74: continue mode 1 with the saved character ---
                         */
                        if (this.running) {
                            this.resumeConquest();
                        }
                        break;
                    case 75:
                        /**
                         * --- Sub-state 75: animate in panel 6 (variant) ---
                         */
                        if (this.menuImage6 == null) {
                            this.menuImage6 = ImageUtil.loadImage("/imgs/main6.png");
                        }
                        if (this.animFrame < 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169 - 8 * this.animFrame, 77, 176, 114);
                            ImageUtil.drawImage(graphics, this.menuImage6, 181 - 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 162 - 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0, 77, 176, 114);
                            ImageUtil.drawImage(graphics, this.menuImage6, 19, 87);
                            drawPanelFrame(graphics, 0, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21) {
                            this.animFrame = -1;
                            this.subState = 76;
                        }
                        break;
                    case 76:
                        /**
                         * --- Sub-state 76: panel 6 displayed (variant) ---
                         */
                        graphics.setColor(239, 243, 196);
                        graphics.fillRect(0, 77, 176, 114);
                        ImageUtil.drawImage(graphics, this.menuImage6, 19, 87);
                        drawPanelFrame(graphics, 0, 77, 7, 114);
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        break;
                    case 77:
                        /**
                         * --- Sub-state 77: panel 6 slides off to the right, then mode 1 starts ---
                         */
                        if (this.animFrame < 20) {
                            this.menuCursor = 0;
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(0 + 8 * this.animFrame, 77, 176, 114);
                            ImageUtil.drawImage(graphics, this.menuImage6, 19 + 8 * this.animFrame, 87);
                            drawPanelFrame(graphics, 0 + 8 * this.animFrame, 77, 7, 114);
                        }
                        if (this.animFrame >= 20) {
                            graphics.setColor(239, 243, 196);
                            graphics.fillRect(169, 77, 176, 114);
                            ImageUtil.drawImage(graphics, this.menuImage6, 181, 87);
                            drawPanelFrame(graphics, 162, 77, 7, 114);
                        }
                        drawPanelFrame(graphics, 169, 77, 7, 114);
                        if (this.animFrame > 21 && this.running) {
                            this.menuImage6 = null;
                            // New conquest. startNewConquest goes to screen 2, or to the
                            // screen-999 prompt when "sms1" is not recorded as paid.
                            this.startNewConquest();
                        }
                        break;
                    case 81:
                        /**
                         * --- Sub-state 81: start mode 2 ---
                         */
                        if (this.running) {
                            // Practice mode. startPractice goes to screen 2, or to the screen-31
                            // prompt when "sms2" is not recorded as paid.
                            this.startPractice();
                        }
                        break;


                    // --- Payment confirmation box ---


                    case 98:
                        // Payment box, entered from sub-state 21 when `buyFlag` is not 1.
                        // keyPressed's case 98 answers it.
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(128, 128, 128);
                        graphics.setFont(smallFont);
                        // Anchor 33 is BOTTOM|HCENTER. Each line is centred on x 90 (screen x 122
                        // after the translate), with its bottom edge at the given y.
                        graphics.drawString("亲爱的玩家，感谢你", 240 / 2 - 30, 320 / 2 - 80, 33);
                        graphics.drawString("（游戏已由oneXX）正版游戏，初次", 240 / 2 - 30, 320 / 2 - 60, 33);
                        graphics.drawString("进入需要发送2条", 240 / 2 - 30, 320 / 2 - 40, 33);
                        graphics.drawString("短信（1元/条）", 240 / 2 - 30, 320 / 2 - 20, 33);
                        graphics.drawString("要发送吗？", 240 / 2 - 30, 320 / 2, 33);
                        graphics.drawString("#键退出,任意键发送", 240 / 2 - 30, 320 / 2 + 20, 33);
                        break;

                    default:
                        break;
                }
                break;


            case 2:
                // Screen 2 only shows this text. The loading itself happens in run's screen 2,
                // which then switches to screen 3.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setFont(smallFont);
                // Vertical centring uses the 320-pixel height before the 56-pixel translate, so
                // the text lands below the screen's middle.
                drawOutlinedText(graphics, "读取中。。。。", (240 - this.boldFont.stringWidth("读取中。。。。")) / 2 - 30, (320 - this.boldFont.getHeight()) / 2, 16777215, 65280);
                break;


            case 3:
                // Selection screen. `boardImage` is the ruler picture or the map, depending on
                // which one run's screen 2 loaded.
                ImageUtil.drawImage(graphics, this.boardImage, 0, 0);
                switch (this.app.getMode()) {
                    case 0:
                        // The ruler choice shows only before a campaign is under way and while no
                        // ruler is saved. Each cursor value draws its ruler art and portrait.
                        if (!this.app.campaignStarted && this.app.currentLord == -1) {
                            if (this.menuCursor == 1) {
                                ImageUtil.drawImage(graphics, this.caoImage, 0, 0);
                                ImageUtil.drawImage(graphics, this.charPortraits[1], 70, 28);
                            }
                            if (this.menuCursor == 2) {
                                ImageUtil.drawImage(graphics, this.sunImage, 67, 79);
                                ImageUtil.drawImage(graphics, this.charPortraits[2], 100, 92);
                            }
                            if (this.menuCursor == 0) {
                                ImageUtil.drawImage(graphics, this.liuImage, 0, 72);
                                ImageUtil.drawImage(graphics, this.charPortraits[0], 31, 92);
                            }
                            ImageUtil.drawImage(graphics, this.infoBarImage, 0, 162);
                            // `menuCursor` 0..2 indexes `factionLabels` here. The same cursor
                            // indexes the nine map slots once the map is showing.
                            graphics.drawString(this.factionLabels[this.menuCursor], 15, 172, 0);
                            // The break leaves the mode switch, so none of the map drawing below
                            // runs while the ruler choice is shown.
                            break;
                        }
                        // Marks all nine slots, then draws the info bar or the march, the blinking
                        // selection marker, and the owner pieces on top.
                        for (int index = 0; index < this.slotX.length; index++) {
                            ImageUtil.drawImage(graphics, this.czImage, this.slotX[index], this.slotY[index]);
                        }
                        if (!this.moveAnimating) {
                            ImageUtil.drawImage(graphics, this.infoBarImage, 0, 162);
                            graphics.drawString(this.locationLabels[this.menuCursor], 15, 172, 0);
                            // cityGenerals[slot][0] is the character index whose name and picture
                            // describe that slot.
                            graphics.drawString(Layout.generalNames[this.app.cityGenerals[this.menuCursor][0]][0], 80, 182, 0);
                            graphics.drawImage(this.getCharImage(this.app.cityGenerals[this.menuCursor][0]), this.getWidth() - 50, this.getHeight() - 50, Graphics.TOP | Graphics.LEFT);
                            // Kept at 0 while idle, so drawMarchAnimation always starts its sequence
                            // from frame 0.
                            this.slideOffset = 0;
                        } else {
                            this.drawMarchAnimation(graphics);
                        }
                        // The marker is drawn 3 pixels right of the slot and alternates frames on
                        // each paint.
                        ImageUtil.drawImage(graphics, this.czxzImages[this.animFrame % 2], this.slotX[this.menuCursor] + 3, this.slotY[this.menuCursor]);
                        for (int index = 0; index < this.slotX.length; index++) {
                            // Owner values 0..2 index `pieceImages`, and any larger value leaves
                            // the slot without a piece. Pieces sit 22 pixels right of and 12
                            // pixels above the slot.
                            if (this.app.cityOwners[index] < 3) {
                                ImageUtil.drawImage(graphics, this.pieceImages[this.app.cityOwners[index]][this.animFrame % 2], this.slotX[index] + 22, this.slotY[index] - 12);
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        // Modes 1 and 2: a title strip, 18 framed portraits, blinking rectangles
                        // for own pick and opponent, and large portraits in the info bar.
                        this.drawWindowFrame(graphics, 6, 0, 163, 30);
                        // Starts at 1 so that portrait slot `index−1` shows `charImages[index]`.
                        // Slot 0 shows the `char01x` file.
                        for (int index = 1; index < this.charImages.length; index++) {
                            ImageUtil.drawImage(graphics, this.flagImage, Layout.portraitX[index - 1], Layout.portraitY[index - 1] + 1);
                            ImageUtil.drawImage(graphics, this.charImages[index], Layout.portraitX[index - 1] + 3, Layout.portraitY[index - 1] + 1 + 3);
                        }
                        if (this.blinkOn) {
                            graphics.setColor(255, 0, 0);
                        } else {
                            graphics.setColor(255, 255, 255);
                        }
                        // A 25x25 frame inset 3 pixels into the portrait slot, red or white
                        // depending on `blinkOn`.
                        graphics.drawRect(Layout.portraitX[this.cursorIndex] + 3, Layout.portraitY[this.cursorIndex] + 3, 25, 25);
                        ImageUtil.drawImage(graphics, this.infoBarImage, 0, 162);
                        // Builds "/imgs/charNN.png" with NN = cursor + 1 zero-padded, the same
                        // path getCharImage builds. The image is read again on every paint.
                        StringBuffer buffer = new StringBuffer("/imgs/char");
                        if (this.cursorIndex + 1 < 10) {
                            buffer.append("0");
                        }
                        buffer.append(this.cursorIndex + 1);
                        buffer.append(".png");
                        ImageUtil.drawImage(graphics, ImageUtil.loadImage(buffer.toString()), 12, 162);
                        buffer = null;
                        // Before the own pick is made, only the mode title shows. After it, the
                        // strip reads as opponent choice and a second portrait and the vs image
                        // appear.
                        if (!this.selectionMade) {
                            graphics.setColor(0);
                            if (this.app.getMode() == 1) {
                                graphics.drawString("争  霸  模  式", 46, 9, 0);
                                break;
                            }
                            graphics.drawString("练  习  模  式", 46, 9, 0);
                            break;
                        }
                        graphics.setColor(0);
                        graphics.drawString("选  择  对  手", 46, 9, 0);
                        StringBuffer buffer2 = new StringBuffer("/imgs/char");
                        if (this.opponentCursor + 1 < 10) {
                            buffer2.append("0");
                        }
                        buffer2.append(this.opponentCursor + 1);
                        buffer2.append(".png");
                        ImageUtil.drawImage(graphics, ImageUtil.loadImage(buffer2.toString()), 128, 162);
                        buffer2 = null;
                        if (this.blinkOn) {
                            graphics.setColor(255, 0, 0);
                        } else {
                            graphics.setColor(255, 255, 255);
                        }
                        graphics.drawRect(Layout.portraitX[this.opponentCursor] + 3, Layout.portraitY[this.opponentCursor] + 3, 25, 25);
                        ImageUtil.drawImage(graphics, this.vsImage, 67, 162);
                        break;
                    default:
                        break;
                }
                break;


            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setFont(this.smallFont);
                this.drawOutlinedText(graphics, "读取中。。。。", (240 - this.boldFont.stringWidth("读取中。。。。")) / 2 - 30, (320 - this.boldFont.getHeight()) / 2, 16777215, 65280);
                break;


            case 5:
                // Help overlay during play. It redraws the page for `menuCursor` 0..3 on every
                // paint.
                if (this.helpOpen) {
                    if (this.menuCursor == 0) {
                        this.helpImage = ImageUtil.loadImage("/imgs/help1.png");
                    }
                    if (this.menuCursor == 1) {
                        this.helpImage = ImageUtil.loadImage("/imgs/help2.png");
                    }
                    if (this.menuCursor == 2) {
                        this.helpImage = ImageUtil.loadImage("/imgs/help3.png");
                    }
                    if (this.menuCursor == 3) {
                        this.helpImage = ImageUtil.loadImage("/imgs/help4.png");
                    }
                    graphics.setColor(239, 243, 196);
                    graphics.setColor(0);
                    graphics.fillRect(19, 57, 138, 94);
                    ImageUtil.drawImage(graphics, this.helpImage, 13, 57);
                    drawPanelFrame(graphics, 0, 47, 7, 114);
                    drawPanelFrame(graphics, 169, 47, 7, 114);
                    // Returning here skips the play layers, the clip reset and the overlay for as
                    // long as help stays open.
                    return;
                }
                // Pause menu. It replaces the table with four lines (sound, animation, help, back
                // to menu) and a soft-key label.
                if (this.soundMenuOpen) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
                    // The title is centred using the width of a different string, so its x depends
                    // on that string's width rather than its own.
                    ImageUtil.drawFnt(graphics, "游戏暂停", (240 - graphics.getFont().stringWidth("声音设定")) / 2, 6, 0, 0, 255, 255, 255, 255);
                    graphics.setColor(100, 153, 111);
                    graphics.fillRoundRect(10, 33, 155, 133, 20, 20);
                    if (this.app.soundOn) {
                        // The y expressions centre one line in the 133-pixel box that starts at y
                        // 33 and step 20 pixels per row, from 43 above centre down to 20 below.
                        ImageUtil.drawImage(graphics, this.soundOnImage, 40, (133 - graphics.getFont().getHeight()) / 2 + 33 - 43);
                    } else {
                        ImageUtil.drawImage(graphics, this.soundOffImage, 40, (133 - graphics.getFont().getHeight()) / 2 + 33 - 43);
                    }
                    if (this.menuCursor == 0) {
                        graphics.setColor(255, 0, 0);
                    } else {
                        graphics.setColor(0, 102, 0);
                    }
                    ImageUtil.drawText(graphics, this.app.soundOn ? "开" : "关", 85, (133 - graphics.getFont().getHeight()) / 2 + 33 - 40);
                    if (this.menuCursor == 1) {
                        graphics.setColor(255, 0, 0);
                    } else {
                        graphics.setColor(0, 102, 0);
                    }
                    ImageUtil.drawText(graphics, "动画", 40, (133 - graphics.getFont().getHeight()) / 2 + 33 - 20);
                    ImageUtil.drawText(graphics, this.app.animationOn ? "开" : "关", 85, (133 - graphics.getFont().getHeight()) / 2 + 33 - 20);
                    if (this.menuCursor == 2) {
                        graphics.setColor(255, 0, 0);
                    } else {
                        graphics.setColor(0, 102, 0);
                    }
                    ImageUtil.drawText(graphics, "帮助", 40, (133 - graphics.getFont().getHeight()) / 2 + 33);
                    if (this.menuCursor == 3) {
                        graphics.setColor(255, 0, 0);
                    } else {
                        graphics.setColor(0, 102, 0);
                    }
                    ImageUtil.drawText(graphics, "返回主菜单", 40, (133 - graphics.getFont().getHeight()) / 2 + 33 + 20);
                    graphics.setColor(0, 102, 0);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
                    graphics.drawString("退出", 240 - graphics.getFont().stringWidth("退出"), 320 - 20, 0);
                    break;
                }
                // While assets load (step 50), the table image may not exist yet, so only the
                // loading bar below draws.
                if (this.stepIndex != 50) {
                    graphics.drawImage(this.tableBackground, 0, 0, 0);
                }
                System.out.println(new StringBuffer().append("status=").append(this.screenState).toString());
                // screenState is set by the turn methods: 1 wall only, 2–4 dealing, 5 and 7 normal
                // play, 6 self-draw prompt, 9 ready declaration, 10 exhausted wall, 11 and
                // 21 winning hands shown, 12 settle prompt, 13 scoring, 14 and 15 kong choice, 17
                // and 19 claim prompts, 20 win-on-discard prompt, 50 loading bar, 51 coin prompt.
                switch (this.screenState) {
                    case 1:
                        this.drawWall(graphics);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        this.drawWall(graphics);
                        this.drawAllHandTiles(graphics);
                        break;
                    case 5:
                        this.drawWall(graphics);
                        this.drawAllHandTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawDiscards(graphics);
                        this.drawDrawnTile(graphics);
                        this.drawReadyFlags(graphics);
                        break;
                    case 6:
                        this.drawWall(graphics);
                        this.drawAllHandTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawDiscards(graphics);
                        this.drawReadyFlags(graphics);
                        System.out.println(new StringBuffer().append("m_btHint=").append(this.hintIndex).toString());
                        if (this.hintIndex == 0) {
                            this.drawDrawnTile(graphics);
                        } else {
                            this.drawActiveMarker(graphics);
                        }
                        if (this.hintIndex == 0) {
                            this.drawButtonGlow(graphics, 5);
                            break;
                        } else {
                            this.drawButtonGlow(graphics, 4);
                            break;
                        }
                    case 7:
                        this.drawWall(graphics);
                        this.drawAllHandTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawDiscards(graphics);
                        this.drawReadyFlags(graphics);
                        break;
                    case 9:
                        this.drawWall(graphics);
                        this.drawAllHandTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawDiscards(graphics);
                        this.drawDrawnTile(graphics);
                        this.drawReadyFlags(graphics);
                        break;
                    case 10:
                        this.drawWall(graphics);
                        this.drawRevealAll(graphics);
                        this.drawAllMelds(graphics);
                        this.drawDiscards(graphics);
                        this.drawReadyFlags(graphics);
                        this.drawDrawScreen(graphics);
                        break;
                    case 11:
                        this.drawWall(graphics);
                        this.drawAllTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawDiscards(graphics);
                        this.drawReadyFlags(graphics);
                        this.drawWinningTile(graphics);
                        break;
                    case 12:
                        this.drawWallReveal(graphics);
                        this.drawAllTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawReadyFlags(graphics);
                        this.drawWinningTile(graphics);
                        break;
                    case 13:
                        this.drawHandTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawResultFrame(graphics, 18, 23, 140, 157);
                        this.drawReadyMark(graphics);
                        this.drawWinningTile(graphics);
                        this.drawScoreBadge(graphics);
                        this.drawScores(graphics);
                        break;
                    case 14:
                        this.drawWall(graphics);
                        this.drawAllHandTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawDiscards(graphics);
                        this.drawReadyFlags(graphics);
                        if (this.hintIndex == 0) {
                            this.drawDrawnTile(graphics);
                        } else {
                            this.drawSelfBubble(graphics);
                        }
                        this.drawButtonGlow(graphics, 0);
                        break;
                    case 15:
                        this.drawWall(graphics);
                        this.drawChoiceHands(graphics);
                        this.drawMeldsWithLift(graphics);
                        this.drawDiscards(graphics);
                        this.drawPendingTile(graphics);
                        break;
                    case 17:
                        this.drawWall(graphics);
                        this.drawAllHandTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawDiscards(graphics);
                        this.drawReadyFlags(graphics);
                        this.drawExtraMark(graphics);
                        this.drawActionIcons(graphics);
                        break;
                    case 19:
                        this.drawWall(graphics);
                        this.drawClaimHands(graphics);
                        this.drawAllMelds(graphics);
                        this.drawReadyFlags(graphics);
                        this.drawDiscards(graphics);
                        break;
                    case 20:
                        this.drawWall(graphics);
                        this.drawAllHandTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawReadyFlags(graphics);
                        this.drawDiscards(graphics);
                        this.drawActiveMarker(graphics);
                        this.drawButtonGlow(graphics, 4);
                        break;
                    case 21:
                        this.drawWall(graphics);
                        this.drawAllTiles(graphics);
                        this.drawAllMelds(graphics);
                        this.drawReadyFlags(graphics);
                        this.drawDiscards(graphics);
                        this.drawWinningTile(graphics);
                        this.drawButtonGlow(graphics, 5);
                        break;
                    // Loading bar inside the `long` frame image: a red 111x80 area partly covered
                    // by a black strip from the top.
                    case 50:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(161, 16, 19);
                        // `barHeight` = 8 × (10 − `loadStep`). At step 0 the black strip covers
                        // all 80 pixels. At step 5 it covers 40 and the lower half shows red. At
                        // step 10 the red area is fully shown.
                        int barHeight = 8 * (10 - this.loadStep);
                        graphics.fillRect(32, 64, 111, 80);
                        graphics.setColor(0);
                        graphics.fillRect(32, 64, 112, barHeight);
                        ImageUtil.drawImage(graphics, this.longImage, 31, 63);
                        break;
                    case 51:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(128, 128, 128);
                        graphics.setFont(this.smallFont);
                        graphics.drawString("亲爱的玩家，现在你的", 240 / 2 - 30, 45, 33);
                        graphics.drawString("金币不足了，要购买", 240 / 2 - 30, 65, 33);
                        graphics.drawString("金钱吗？只需发送2条", 240 / 2 - 30, 85, 33);
                        graphics.drawString("短信（1元/条）", 240 / 2 - 30, 105, 33);
                        graphics.drawString("可获赠1000金币", 240 / 2 - 30, 125, 33);
                        graphics.drawString("要发送吗？", 240 / 2 - 30, 145, 33);
                        graphics.drawString("#键退出,任意键发送", 240 / 2 - 30, 165, 33);
                        break;
                    default:
                        break;
                }
                // Loading, scoring and the coin prompt have no avatar boxes.
                if (this.screenState != 50 && this.screenState != 13 && this.screenState != 51) {
                    // After a claim, boxLitFrames counts 30 paints during which the side given by
                    // opponentBoxLit/selfBoxLit is drawn red.
                    if (this.boxLitFrames == 0) {
                        // No claim is being highlighted, so both boxes draw yellow.
                        this.drawAvatarBoxes(graphics, 0, 0);
                    } else {
                        this.drawAvatarBoxes(graphics, this.opponentBoxLit, this.selfBoxLit);
                        // Counts down once per paint, so the highlight lasts 30 repaints
                        // regardless of elapsed time.
                        this.boxLitFrames--;
                    }
                }
                // Claim animations are drawn over the table. While `slideMode` is not 0, run's
                // step machine and the play keys wait, so the animation holds the game until it
                // finishes.
                if (this.screenState != 50) {
                    // Ends an animation: once `slideOffset` has reached −1, or when animations are
                    // switched off, `slideMode` drops to 0 and the game resumes on the next pass
                    // of run.
                    if (this.slideOffset == -1 || !this.app.animationOn) {
                        slideMode = 0;
                        this.slideOffset--;
                    }
                    switch (this.slideMode) {
                        // Chow animation, starting at 40 and losing one per paint. Four base
                        // frames cover offsets 35–40, 29–34, 23–28 and 15–22, each raising the
                        // base sprite by its offset. Offsets 14 to 1 alternate the two result
                        // images, shifted by offset mod 5.
                        case 1:
                            if (this.animFrame % 2 == 0) {
                                graphics.setColor(16776960);
                            } else {
                                graphics.setColor(16711680);
                            }
                            graphics.drawLine(0, 56, 176, 56);
                            graphics.drawLine(0, 152, 176, 152);
                            // The flashing band covers y 58–150 between two lines, and the sprites
                            // draw on top. The band colour flips between yellow and red each
                            // paint.
                            graphics.fillRect(0, 58, 176, 93);
                            if (this.slideOffset < 41 && this.slideOffset > 34) {
                                ImageUtil.drawImage(graphics, this.tileAnimBase, 67, 63);
                                ImageUtil.drawImage(graphics, this.tileAnimImages[0], 63, 79);
                            }
                            if (this.slideOffset < 35 && this.slideOffset > 28) {
                                ImageUtil.drawImage(graphics, this.tileAnimBase, 69, 91 - this.slideOffset);
                                ImageUtil.drawImage(graphics, this.tileAnimImages[1], 63, 79);
                            }
                            if (this.slideOffset < 29 && this.slideOffset > 22) {
                                ImageUtil.drawImage(graphics, this.tileAnimBase, 67, 85 - this.slideOffset);
                                ImageUtil.drawImage(graphics, this.tileAnimImages[2], 63, 79);
                            }
                            if (this.slideOffset < 23 && this.slideOffset > 14) {
                                ImageUtil.drawImage(graphics, this.tileAnimBase, 65, 77 - this.slideOffset);
                                ImageUtil.drawImage(graphics, this.tileAnimImages[3], 63, 79);
                            }
                            if (this.slideOffset < 15 && this.slideOffset > 0) {
                                if (this.slideOffset % 2 == 1) {
                                    ImageUtil.drawImage(graphics, this.chixImage, 68 + this.slideOffset % 5, 83 + this.slideOffset % 5);
                                } else {
                                    ImageUtil.drawImage(graphics, this.chiImage, 61 + this.slideOffset % 5, 77 + this.slideOffset % 5);
                                }
                            }
                            this.slideOffset--;
                            break;
                        // Pung animation, starting at 40. Offsets 39 to 24 slide two sprites
                        // inward from x 0 and x 146 at 4 pixels a step, so at offset 24 they reach
                        // x 64 and 82. Offsets 23 to 11 show the impact frame, and 9 to 1 add the
                        // alternating result images.
                        case 2:
                            if (this.animFrame % 2 == 0) {
                                graphics.setColor(16776960);
                            } else {
                                graphics.setColor(16711680);
                            }
                            graphics.drawLine(0, 56, 176, 56);
                            graphics.drawLine(0, 152, 176, 152);
                            graphics.fillRect(0, 58, 176, 93);
                            if (this.slideOffset < 40 && this.slideOffset > 23) {
                                ImageUtil.drawImage(graphics, this.chiFrameImages[this.animFrame % 2], 0 + (40 - this.slideOffset) * 4, 88);
                                ImageUtil.drawImage(graphics, this.gangFrameImages[this.animFrame % 2], 146 - (40 - this.slideOffset) * 4, 88);
                            }
                            if (this.slideOffset < 24 && this.slideOffset > 10) {
                                ImageUtil.drawImage(graphics, this.discardFrames[this.slideOffset % 2], 70 + this.slideOffset % 5, 86 + this.slideOffset % 5);
                            }
                            if (this.slideOffset < 10 && this.slideOffset > 0) {
                                ImageUtil.drawImage(graphics, this.discardFrames[this.slideOffset % 2], 70 + this.slideOffset % 5, 86 + this.slideOffset % 5);
                                if (this.slideOffset % 2 == 1) {
                                    ImageUtil.drawImage(graphics, this.pengxImage, 70, 86);
                                } else {
                                    ImageUtil.drawImage(graphics, this.pengImage, 63, 79);
                                }
                            }
                            this.slideOffset--;
                            break;
                        case 3:
                            if (this.animFrame % 2 == 0) {
                                graphics.setColor(16776960);
                            } else {
                                graphics.setColor(16711680);
                            }
                            graphics.drawLine(0, 56, 176, 56);
                            graphics.drawLine(0, 152, 176, 152);
                            graphics.fillRect(0, 58, 176, 93);
                            // Mode 3 plays for kind 9 and after declareKong, starting at 50. It
                            // holds four sprites for offsets 49–46, converges them over 45–29,
                            // then plays the impact and result frames. The overlapping ranges draw
                            // two layers on the same frame.
                            if (this.slideOffset < 50 && this.slideOffset > 45) {
                                ImageUtil.drawImage(graphics, this.chiFrameImages[this.animFrame % 2], 0, 88);
                                ImageUtil.drawImage(graphics, this.gangFrameImages[this.animFrame % 2], 146, 88);
                                ImageUtil.drawImage(graphics, this.chiFrameImages[this.animFrame % 2], 44, 88);
                                ImageUtil.drawImage(graphics, this.gangFrameImages[this.animFrame % 2], 102, 88);
                            }
                            if (this.slideOffset < 46 && this.slideOffset > 28) {
                                // Example at offset 29: 45 − 29 = 16, so the outer pair sits at x
                                // 64 and 82 and the inner pair at x 76 and 70. The inner pair
                                // moves 2 pixels a step and the outer pair 4.
                                ImageUtil.drawImage(graphics, this.chiFrameImages[this.animFrame % 2], 0 + (45 - this.slideOffset) * 4, 88);
                                ImageUtil.drawImage(graphics, this.gangFrameImages[this.animFrame % 2], 146 - (45 - this.slideOffset) * 4, 88);
                                ImageUtil.drawImage(graphics, this.chiFrameImages[this.animFrame % 2], 44 + (45 - this.slideOffset) * 2, 88);
                                ImageUtil.drawImage(graphics, this.gangFrameImages[this.animFrame % 2], 102 - (45 - this.slideOffset) * 2, 88);
                            }
                            if (this.slideOffset < 28 && this.slideOffset > 20) {
                                ImageUtil.drawImage(graphics, this.discardFrames[this.slideOffset % 2], 70 + this.slideOffset % 5, 86 + this.slideOffset % 5);
                            }
                            if (this.slideOffset < 23 && this.slideOffset > 10) {
                                ImageUtil.drawImage(graphics, this.pongFrameImages[this.slideOffset % 2], 70, 86);
                            }
                            if (this.slideOffset < 12 && this.slideOffset > 0) {
                                if (this.slideOffset % 2 == 1) {
                                    ImageUtil.drawImage(graphics, this.gangxImage, 70, 86);
                                } else {
                                    ImageUtil.drawImage(graphics, this.gangImage, 63, 79);
                                }
                            }
                            this.slideOffset--;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Victory screen. Any key returns to the menu through keyPressed.
            case 30:
                this.drawVictoryScreen(graphics);
                break;
            // Screens 31 and 999 show SMS offers. keyPressed answers them and moves to screen 2 on
            // success.
            case 31:
                this.drawSmsPromptB(graphics);
                break;
            case 999:
                this.drawSmsPromptA(graphics);
                break;
            default:
                break;
        }
        /**
         * --- Reset clip and overlay ---
         */
        graphics.setClip(-this.offsetX, -this.offsetY, 240, 320);
        // The overlay is drawn last so it sits above every screen.
        graphics.drawImage(this.overlayImage, -this.offsetX, -this.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Map move animation, driven by paint. currentLord 0, 5 or 10 picks the start slot 0, 3
     * or 6; any other value starts at slot 0.
     */
    private void drawMarchAnimation(Graphics or) {
        // Each paint advances the march one step. Offsets 0–2 move the piece from the ruler's home
        // slot toward the target, offsets 3–6 show the arrival frames at the target, and at 7 the
        // battle starts.
        int index = 0;
        // Home slots: ruler 0 starts at slot 0, ruler 5 at slot 3 and ruler 10 at slot 6.
        // keyPressed uses the same mapping to choose the sprite's facing.
        if (this.app.currentLord == 0) {
            index = 0;
        } else if (this.app.currentLord == 5) {
            index = 3;
        } else if (this.app.currentLord == 10) {
            index = 6;
        }
        if (this.slideOffset < 3) {
            // Moves a third of the way per step. From slot 3 (93,30) to slot 0 (33,98): step 1
            // draws at (74,51) and step 2 at (54,74), using Java's truncating division and the +1
            // and −1 nudges.
            ImageUtil.drawImage(or, this.pongFrameImages[this.slideOffset % 2], this.slotX[index] - ((this.slotX[index] - this.slotX[this.menuCursor]) * this.slideOffset) / 3 + 1, this.slotY[index] - ((this.slotY[index] - this.slotY[this.menuCursor]) * this.slideOffset) / 3 - 1);
        } else if (this.slideOffset >= 7) {
            this.slideOffset = 0;
            this.saveAndStart();
            this.moveAnimating = false;
            return;
        } else {
            // Arrival frames alternate with the offset's parity, at the target slot nudged 1 pixel
            // right and up.
            ImageUtil.drawImage(or, this.discardFrames[this.slideOffset % 2], this.slotX[this.menuCursor] + 1, this.slotY[this.menuCursor] - 1);
        }
        this.slideOffset++;
    }

    /**
     * Draws `text` in the first colour at four 1-pixel offsets, then in the second colour on top,
     * which gives a halo. Anchor 0 means TOP|LEFT in MIDP.
     */
    public void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(borderColor);
        graphics.drawString(text, x, y, 16 | 4);
    }

    public void drawEmptyFrame(Graphics graphics) {
    }

    /**
     * Vertical bar `width` wide and `height` tall, with a filled circle of diameter `width`
     * centred on each end. The circles are drawn first, so the bar covers their inner halves and
     * leaves rounded caps.
     */
    public void drawPanelFrame(Graphics or, int x, int y, int width, int height) {
        or.setColor(149, 51, 28);
        or.fillArc(x, y - width / 2, width, width, 0, 360);
        or.fillArc(x, y + height - width / 2, width, width, 0, 360);
        or.setColor(209, 213, 96);
        or.fillRect(x, y, width, height);
    }

    /**
     * Routes a key by `screen`, and within screen 1 by `subState`. Menu keys only set sub-states
     * and `animFrame` for paint to animate. Play keys call the turn methods directly on the UI
     * thread.
     */
    public void keyPressed(int keyCode) {
        // Every key is ignored while the map march plays, so the march always runs to the battle
        // start.
        if (this.moveAnimating) {
            return;
        }
        switch (this.screen) {
            case 1:
                switch (this.subState) {
                    // Any key leaves the title prompt. `animFrame` −1 makes the next paint frame 0
                    // of the main menu slide-in.
                    case 0:
                        this.subState = 11;
                        this.animFrame = -1;
                        this.menuCursor = 0;
                        break;
                    case 12:
                        switch (keyCode) {
                            // Select: the menu slides out (13) and then opens the panel for the
                            // item: 0 modes (21), 1 settings (31), 2 help and about (41), 3 exit
                            // (51).
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                switch (this.menuCursor) {
                                    case 0:
                                        this.subState = 13;
                                        this.returnState = 21;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    case 1:
                                        this.subState = 13;
                                        this.returnState = 31;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    case 2:
                                        this.subState = 13;
                                        this.returnState = 41;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    case 3:
                                        this.subState = 13;
                                        this.returnState = 51;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case -2:
                            case KEY_NUM2:
                            case KEY_NUM6:
                                // Because the highlights run right to left, KEY_NUM2 and KEY_NUM6 and
                                // their paired codes move toward index 0. The cursor stops at each
                                // end instead of wrapping.
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                }
                                break;
                            case -3:
                            case -1:
                            case KEY_NUM4:
                            case KEY_NUM8:
                                // The cursor moves toward the last item and stops at 3.
                                if (this.menuCursor < 3) {
                                    this.menuCursor++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 22:
                        switch (keyCode) {
                            // Code −7 backs out of the mode menu to the main menu slide-in (11).
                            case -7:
                                this.subState = 23;
                                this.returnState = 11;
                                this.animFrame = -1;
                                this.menuCursor = 0;
                                break;
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                switch (this.menuCursor) {
                                    case 0:
                                        this.subState = 23;
                                        this.returnState = 61;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    case 1:
                                        this.subState = 23;
                                        this.returnState = 71;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    case 2:
                                        this.subState = 23;
                                        this.returnState = 81;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case -2:
                            case KEY_NUM2:
                            case KEY_NUM6:
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                }
                                break;
                            case -3:
                            case -1:
                            case KEY_NUM4:
                            case KEY_NUM8:
                                if (this.menuCursor < 2) {
                                    this.menuCursor++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 32:
                        switch (keyCode) {
                            case -7:
                                // Leaving settings stores both flags as "true" or "false" strings
                                // and saves them before the panel slides out.
                                this.app.settings.put("SOUND_SWITCH", new StringBuffer().append("").append(this.app.soundOn).toString());
                                this.app.settings.put("ANI_SWITCH", new StringBuffer().append("").append(this.app.animationOn).toString());
                                this.app.settings.save();
                                this.subState = 33;
                                this.returnState = 11;
                                this.animFrame = -1;
                                this.menuCursor = 0;
                                break;
                            case -6:
                            case -5:
                            case -2:
                            case -1:
                            case KEY_NUM2:
                            case KEY_NUM5:
                            case KEY_NUM8:
                                switch (this.menuCursor) {
                                    // Sound toggle is on cursor 0 and animation toggle on cursor
                                    // 1. Select, up or down flip the item under the cursor.
                                    case 0:
                                        // app.sound.play/stop(0) is called in step with the
                                        // sound flag before the flag flips. The same pairing
                                        // appears in the pause menu and in run().
                                        if (this.app.soundOn) {
                                            this.app.sound.stop(0);
                                        } else {
                                            this.app.sound.play(0);
                                        }
                                        this.app.soundOn = !this.app.soundOn;
                                        break;
                                    case 1:
                                        this.app.animationOn = !this.app.animationOn;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case KEY_NUM6:
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                }
                                break;
                            case -3:
                            case KEY_NUM4:
                                if (this.menuCursor < 1) {
                                    this.menuCursor++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 42:
                        switch (keyCode) {
                            case -7:
                                this.subState = 43;
                                this.returnState = 11;
                                this.animFrame = -1;
                                this.menuCursor = 0;
                                break;
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                switch (this.menuCursor) {
                                    case 0:
                                        this.subState = 43;
                                        this.returnState = 47;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    case 1:
                                        this.subState = 43;
                                        this.returnState = 44;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case -2:
                            case KEY_NUM2:
                            case KEY_NUM6:
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                }
                                break;
                            case -3:
                            case -1:
                            case KEY_NUM4:
                            case KEY_NUM8:
                                if (this.menuCursor < 1) {
                                    this.menuCursor++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // About panel: any key slides it out and returns to panel three (41).
                    case 45:
                        this.subState = 46;
                        this.returnState = 41;
                        this.animFrame = -1;
                        this.menuCursor = 0;
                        break;
                    case 48:
                        switch (keyCode) {
                            case -7:
                                this.subState = 49;
                                this.returnState = 41;
                                this.animFrame = -1;
                                this.menuCursor = 0;
                                break;
                            case -4:
                            case KEY_NUM6:
                                // Help pages wrap: back from page 0 goes to page 3, and forward
                                // from page 3 goes to page 0.
                                this.menuCursor = this.menuCursor - 1 < 0 ? 3 : this.menuCursor - 1;
                                break;
                            case -3:
                            case KEY_NUM4:
                                this.menuCursor = this.menuCursor + 1 > 3 ? 0 : this.menuCursor + 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 62:
                        switch (keyCode) {
                            case -7:
                                this.subState = 63;
                                this.returnState = 21;
                                this.animFrame = -1;
                                this.menuCursor = 0;
                                break;
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                switch (this.menuCursor) {
                                    case 0:
                                        this.subState = 63;
                                        this.returnState = 64;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    case 1:
                                        this.subState = 63;
                                        this.returnState = 65;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case -2:
                            case KEY_NUM2:
                            case KEY_NUM6:
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                }
                                break;
                            case -3:
                            case -1:
                            case KEY_NUM4:
                            case KEY_NUM8:
                                if (this.menuCursor < 1) {
                                    this.menuCursor++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Panel six: any key starts its slide-out. When that finishes, 67 starts a new
                    // mode-0 game directly.
                    case 66:
                        this.subState = 67;
                        this.returnState = 1;
                        this.animFrame = -1;
                        this.menuCursor = 0;
                        break;
                    case 72:
                        switch (keyCode) {
                            case -7:
                                this.subState = 73;
                                this.returnState = 21;
                                this.animFrame = -1;
                                this.menuCursor = 0;
                                break;
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                switch (this.menuCursor) {
                                    case 0:
                                        this.subState = 73;
                                        this.returnState = 74;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    case 1:
                                        this.subState = 73;
                                        this.returnState = 75;
                                        this.animFrame = -1;
                                        this.menuCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case -2:
                            case KEY_NUM2:
                            case KEY_NUM6:
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                }
                                break;
                            case -3:
                            case -1:
                            case KEY_NUM4:
                            case KEY_NUM8:
                                if (this.menuCursor < 1) {
                                    this.menuCursor++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 76:
                        this.subState = 77;
                        this.returnState = 1;
                        this.animFrame = -1;
                        this.menuCursor = 0;
                        break;


                    // --- Payment confirmation key handling ---

                    case 98:
                        // 35 is the `#` key (KEY_POUND), which exits.
                        if (keyCode == 35) {
                            this.app.exit();
                            break;
                        }
                        // Two confirm calls must both return true before the mode menu opens and
                        // the flag is saved as 1. Otherwise the payment box stays.
                        if (PaymentChecker.confirm(PaymentChecker.smsKey, PaymentChecker.smsBody)) {
                            if (PaymentChecker.confirm(PaymentChecker.smsKey, PaymentChecker.smsBody)) {
                                this.subState = 21;
                                saveBuyFlag("sngame", 0);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Selection screen. Mode 0 handles ruler choice and then map targeting; modes 1 and 2
            // handle own pick and then opponent pick.
            case 3:
                switch (this.app.getMode()) {
                    case 0:
                        if (!this.app.campaignStarted) {
                            switch (keyCode) {
                                case KEY_NUM2:
                                case KEY_NUM6:
                                case -4:
                                case -2:
                                    this.menuCursor += this.menuCursor == 2 ? -2 : 1;
                                    this.repaint();
                                    break;
                                case KEY_NUM4:
                                case KEY_NUM8:
                                case -3:
                                case -1:
                                    this.menuCursor -= this.menuCursor == 0 ? -2 : 1;
                                    this.repaint();
                                    break;
                                case KEY_NUM5:
                                case -6:
                                case -5:
                                    // Fire confirms the ruler once. The ruler art is dropped, the
                                    // map sprites load, and `menuCursor` resets to slot 0 for
                                    // targeting.
                                    if (!this.selectionMade) {
                                        if (this.app.currentLord == -1) {
                                            // A preset currentLord overrides the cursor as
                                            // the player's own character.
                                            this.ownLord = this.menuCursor;
                                        } else {
                                            this.ownLord = this.app.currentLord / 5;
                                        }
                                        this.caoImage = null;
                                        this.sunImage = null;
                                        this.liuImage = null;
                                        System.gc();
                                        this.selectionMade = true;
                                        // campaignStarted switches screen 3 from the ruler choice to the map.
                                        // The map and piece sprites load here because the ruler
                                        // branch in screen 2 did not load them.
                                        this.app.campaignStarted = true;
                                        if (this.app.currentLord == -1) {
                                            // Only a fresh choice is passed to `selectLord`. A
                                            // preset ruler keeps the state it already has.
                                            this.app.selectLord(this.menuCursor);
                                        }
                                        this.menuCursor = 0;
                                        this.boardImage = ImageUtil.loadImage("/imgs/map.png");
                                        this.pieceImages[0] = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/qizi1.png"), 19, 17);
                                        this.pieceImages[1] = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/qizi2.png"), 19, 17);
                                        this.pieceImages[2] = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/qizi3.png"), 19, 17);
                                        this.repaint();
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // Map targeting: select attacks the slot under the cursor, and the
                        // direction keys cycle through slots 0..8 with wrap.
                        switch (keyCode) {
                            case -5:
                            case -6:
                            case KEY_NUM5:
                                // Only slots whose seat state differs from ownLord can be
                                // attacked.
                                if (this.ownLord != this.app.cityOwners[this.menuCursor]) {
                                    // The target's general comes from `cityGenerals[slot][0]`, and
                                    // the slot is stored in `app.targetCity` for after the battle.
                                    this.targetCharacter = this.app.cityGenerals[this.menuCursor][0];
                                    System.out.println((new StringBuffer()).append("------------------------------------------->mubiao").append(this.menuCursor).toString());
                                    this.app.targetCity = this.menuCursor;
                                    // Home slot for the ruler: 0, 3 or 6, as in
                                    // drawMarchAnimation.
                                    int startSlot = 0;
                                    if (this.app.currentLord == 0) {
                                        startSlot = 0;
                                    } else if (this.app.currentLord == 5) {
                                        startSlot = 3;
                                    } else if (this.app.currentLord == 10) {
                                        startSlot = 6;
                                    }
                                    // A target at or right of home loads the right-facing march
                                    // sprite, and a target to the left loads the mirrored one.
                                    if (this.slotX[this.menuCursor] >= this.slotX[startSlot]) {
                                        this.pongFrameImages = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/22.png"), 30, 30);
                                    } else {
                                        this.pongFrameImages = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/f22.png"), 30, 30);
                                    }
                                    this.discardFrames = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/zd.png"), 30, 30);
                                    // From here paint drives the march, and every key is ignored
                                    // until drawMarchAnimation clears this flag.
                                    this.moveAnimating = true;
                                    return;
                                }
                                // A slot that already holds the player's ruler value is ignored.
                                return;
                            case -4:
                            case -2:
                            case KEY_NUM6:
                            case KEY_NUM2:
                                this.menuCursor += this.menuCursor == 8 ? -8 : 1;
                                this.repaint();
                                break;
                            case -3:
                            case -1:
                            case KEY_NUM4:
                            case KEY_NUM8:
                                this.menuCursor -= this.menuCursor == 0 ? -8 : 1;
                                this.repaint();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                    case 2:
                        if (this.selectionMade) {
                            int candidate = 0;
                            switch (keyCode) {
                                case -6:
                                case -5:
                                case KEY_NUM5:
                                    // Starts the game only if the opponent differs from the
                                    // player's own pick and has no "renwu" record. loadRecordStore
                                    // reports a record as unavailable.
                                    if (this.getCursor() != this.opponentCursor && !this.loadRecordStore((new StringBuffer()).append("renwu").append(this.opponentCursor).toString(), 2)) {
                                        this.saveChoiceAndStart();
                                    }
                                    break;
                                case -4:
                                case KEY_NUM6:
                                    // Scans forward from the current opponent, wrapping 17 to 0,
                                    // until a free character turns up. At least one character
                                    // besides the player's own must be free, or the scan never
                                    // ends. Each loadRecordStore call that finds a record also
                                    // overwrites app.currentLord and cityOwners.
                                    candidate = this.getOpponent() + 1 == 18 ? 0 : this.getOpponent() + 1;
                                    for (; this.getCursor() == candidate || this.loadRecordStore((new StringBuffer()).append("renwu").append(candidate).toString(), 2); candidate = candidate + 1 == 18 ? 0 : candidate + 1) {
                                    }
                                    this.setOpponent((candidate + 18) % 18);
                                    this.repaint();
                                    break;

                                case -3:
                                case KEY_NUM4:
                                    // Same scan as the forward case, stepping backward and
                                    // wrapping from 0 to 17.
                                    candidate = this.getOpponent() - 1 == -1 ? 17 : this.getOpponent() - 1;
                                    for (; this.getCursor() == candidate || this.loadRecordStore((new StringBuffer()).append("renwu").append(candidate).toString(), 2); candidate = candidate - 1 == -1 ? 17 : candidate - 1) {
                                    }
                                    this.setOpponent((candidate + 18) % 18);
                                    this.repaint();
                                    break;

                                case -2:
                                case KEY_NUM2:
                                    candidate = this.getOpponent() + 1 == 18 ? 0 : this.getOpponent() + 1;
                                    for (; this.getCursor() == candidate || this.loadRecordStore((new StringBuffer()).append("renwu").append(candidate).toString(), 2); candidate = candidate + 1 == 18 ? 0 : candidate + 1) {
                                    }
                                    this.setOpponent((candidate + 18) % 18);
                                    this.repaint();
                                    break;
                                case -1:
                                case KEY_NUM8:
                                    candidate = this.getOpponent() - 1 == -1 ? 17 : this.getOpponent() - 1;
                                    for (; this.getCursor() == candidate || this.loadRecordStore((new StringBuffer()).append("renwu").append(candidate).toString(), 2); candidate = candidate - 1 == -1 ? 17 : candidate - 1) {
                                    }
                                    this.setOpponent((candidate + 18) % 18);
                                    this.repaint();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // Own pick in modes 1 and 2. Forward keys wrap from 17 to 0, while
                        // backward keys stop at 0.
                        switch (keyCode) {
                            case -4:
                            case KEY_NUM6:
                                this.cursorIndex++;
                                if (this.cursorIndex > 17) {
                                    this.cursorIndex = 0;
                                }
                                this.repaint();
                                break;
                            case -3:
                            case KEY_NUM4:
                                this.cursorIndex--;
                                if (this.cursorIndex < 0) {
                                    this.cursorIndex = 0;
                                }
                                this.repaint();
                                break;
                            case -2:
                            case KEY_NUM2:
                                this.cursorIndex++;
                                if (this.cursorIndex > 17) {
                                    this.cursorIndex = 0;
                                }
                                this.repaint();
                                break;
                            case -1:
                            case KEY_NUM8:
                                this.cursorIndex--;
                                if (this.cursorIndex < 0) {
                                    this.cursorIndex = 0;
                                }
                                this.repaint();
                                break;
                            case -5:
                            case -6:
                            case KEY_NUM5:
                                // Confirms the own pick once and stores it as HUMAN straight away.
                                if (!this.selectionMade) {
                                    this.selectionMade = true;
                                    this.blinkOn = true;
                                    // The pick is stored as HUMAN at once, so resumeConquest can resume
                                    // from it.
                                    this.app.settings.put("HUMAN", new StringBuffer().append("").append(this.cursorIndex).toString());
                                    this.app.settings.save();
                                    // Keeps the opponent from matching the pick. (cursor + 10) mod
                                    // 9 gives cursor 0 → 1 and cursor 8 → 0, so this always yields
                                    // 0..8.
                                    if (this.getCursor() == this.getOpponent()) {
                                        this.setOpponent((this.getCursor() + 10) % 9);
                                        this.app.currentLord = this.cursorIndex;
                                    }
                                    this.repaint();
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // `players[0]` is whichever hand the last settle left first. At 2000 or below,
                // every key opens the coin prompt instead of reaching the game.
                if (players[0].getScore() <= 2000 || (keyCode == -7 && this.screenState != 51 && !this.soundMenuOpen)) {
                    // Out of coins or soft key pressed: show the coin purchase prompt
                    this.savedState = this.screenState;
                    this.savedStep = this.stepIndex;
                    this.screenState = 51;
                    this.stepIndex = 51;
                } else {
                    // Help during play: fire or either soft key closes it, and left and right page
                    // through 0..3 with wrap.
                    if (this.helpOpen) {
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                this.helpOpen = false;
                                this.menuCursor = 0;
                                break;
                            case -4:
                            case KEY_NUM6:
                                this.menuCursor = this.menuCursor - 1 < 0 ? 3 : this.menuCursor - 1;
                                break;
                            case -3:
                            case KEY_NUM4:
                                this.menuCursor = this.menuCursor + 1 > 3 ? 0 : this.menuCursor + 1;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Pause menu. The item action runs first, then up and down move the cursor
                    // through 0..3 with wrap, and −7 closes the menu.
                    if (this.soundMenuOpen) {
                        switch (this.menuCursor) {
                            case 0: // '\0'
                                // Right, `6`, left, `4` and fire (codes −4, 54, −3, 52, −5) all
                                // toggle the item. For sound, the player is started or stopped in
                                // step with the flag.
                                if (-4 == keyCode || 54 == keyCode || -3 == keyCode || 52 == keyCode || -5 == keyCode) {
                                    if (!this.app.soundOn) {
                                        this.app.soundOn = true;
                                        this.app.sound.play(0);
                                        repaint();
                                        break;
                                    }
                                    this.app.soundOn = false;
                                    this.app.sound.stop(0);
                                    repaint();
                                }
                                break;
                            case 1: // '\001'
                                if (-4 == keyCode || 54 == keyCode || -3 == keyCode || 52 == keyCode || -5 == keyCode) {
                                    if (!this.app.animationOn) {
                                        this.app.animationOn = true;
                                        repaint();
                                        break;
                                    }
                                    this.app.animationOn = false;
                                    repaint();
                                }
                                break;
                            case 2: // '\002'
                                if (-5 == keyCode || -6 == keyCode) {
                                    this.helpOpen = true;
                                    this.menuCursor = 0;
                                    repaint();
                                }
                                break;
                            case 3: // '\003'
                                if (-5 == keyCode || -6 == keyCode) {
                                    // Menu item 3 leaves play. resetToMenu stops run's inner loop
                                    // and shows the title prompt.
                                    this.resetToMenu();
                                }
                                break;
                            default:
                                break;
                        }
                        if (-1 == keyCode || 56 == keyCode) {
                            this.menuCursor--;
                            this.menuCursor = this.menuCursor >= 0 ? this.menuCursor : 3;
                            repaint();
                        }
                        if (-2 == keyCode || 50 == keyCode) {
                            this.menuCursor++;
                            this.menuCursor = this.menuCursor <= 3 ? this.menuCursor : 0;
                            repaint();
                        }
                        if (-7 == keyCode) {
                            this.soundMenuOpen = false;
                            repaint();
                        }
                        return;
                    }
                    // Code −6 opens the pause menu, loading its two sound images on each opening.
                    if (!this.soundMenuOpen && -6 == keyCode) {
                        this.soundOnImage = ImageUtil.loadImage("/imgs/sound.png");
                        this.soundOffImage = ImageUtil.loadImage("/imgs/soundoff.png");
                        this.soundMenuOpen = true;
                        this.menuCursor = 0;
                        break;
                    } else if (this.slideMode == 0 && !this.soundMenuOpen) {
                        switch (this.screenState) {
                            case 5:
                            case 9:
                                // In states 5 and 9, keys move the cursor only on the human's own
                                // turn and only while the hand is not declared ready. Otherwise
                                // the turn machine plays automatically.
                                if (players[this.getCurrentPlayerIndex()].isDeclared() || !players[this.getCurrentPlayerIndex()].isEastSeat()) {
                                    break;
                                }
                                this.handleDiscardSelect(keyCode);
                                break;
                            case 6:
                                this.handleSelfDrawKey(keyCode);
                                break;
                            case 10:
                                this.handleDrawnGameKey(keyCode);
                                break;
                            case 12:
                                this.handleConfirmKey(keyCode);
                                break;
                            case 13:
                                this.handleSettleKey(keyCode);
                                break;
                            case 14:
                                this.handleKongOfferKey(keyCode);
                                break;
                            case 15:
                                this.handleKongChoiceKey(keyCode);
                                break;
                            case 17:
                                this.handleClaimKey(keyCode);
                                break;
                            case 19:
                                this.handleClaimChoiceKey(keyCode);
                                break;
                            case 20:
                                this.handleRonKey(keyCode);
                                break;
                            // Coin prompt: `#` restores the saved state. Any other key runs the
                            // two confirmations and, when both succeed, adds 1000 points to
                            // `players[0]` and restores the state.
                            case 51:
                                if (keyCode == 35) {
                                    this.screenState = (byte) this.savedState;
                                    this.stepIndex = (byte) this.savedStep;
                                    break;
                                }

                                if (PaymentChecker.confirm(PaymentChecker.smsKey, PaymentChecker.smsBody)) {
                                    if (PaymentChecker.confirm(PaymentChecker.smsKey, PaymentChecker.smsBody)) {
                                        players[0].setScore(players[0].getScore() + 1000);
                                        this.screenState = (byte) this.savedState;
                                        this.stepIndex = (byte) this.savedStep;
                                    }
                                }

                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            // Any key on the victory screen returns to the title prompt.
            case 30:
                this.resetToMenu();
                break;
            case 31:
                if (keyCode == 35) {
                    this.resetToMenu();
                }
                // Both confirm calls must succeed before the chosen mode starts at screen 2 and
                // the purchase is recorded under the current mode.
                if (PaymentChecker.confirm(PaymentChecker.smsKey, PaymentChecker.smsBody)) {
                    if (PaymentChecker.confirm(PaymentChecker.smsKey, PaymentChecker.smsBody)) {
                        this.screen = 2;
                        PaymentChecker.record("sms", this.app.getMode());
                    }
                }
                break;
            case 999:
                if (keyCode == 35) {
                    this.resetToMenu();
                }
                if (PaymentChecker.confirm(PaymentChecker.smsKey, PaymentChecker.smsBody)) {
                    if (PaymentChecker.confirm(PaymentChecker.smsKey, PaymentChecker.smsBody)) {
                        this.screen = 2;
                        PaymentChecker.record("sms", this.app.getMode());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the large-portrait path for character `index`: index 5 gives "/imgs/char06.png" and
     * index 9 gives "/imgs/char10.png".
     */
    private Image getCharImage(int index) {
        StringBuffer buffer = new StringBuffer("/imgs/char");
        if (index + 1 < 10) {
            buffer.append("0");
        }
        buffer.append(index + 1);
        buffer.append(".png");
        return ImageUtil.loadImage(buffer.toString());
    }

    /**
     * Worker loop. Each pass handles the current `screen` once, except screen 5, which stays in
     * its inner loop until `loopActive` is cleared. Passes last at least 30 ms.
     */
    public void run() {
        while (true) {
            if (!this.running) {
                return;
            }
            long startTime = System.currentTimeMillis();
            switch (this.screen) {
                case 0:
                    /**
                     * --- Screen 0: leave the splash screen ---
                     */
                    this.background = null;
                    // Splash is shown only until the first pass. The screen then moves to the menu
                    // and starts music if sound is on.
                    System.gc();
                    this.screen = 1;
                    if (this.app.soundOn) {
                        this.app.sound.play(0);
                    }
                    break;
                // Menus: run only makes sure the backdrop exists and asks for a repaint. All menu
                // animation advances inside paint.
                case 1:
                    /**
                     * --- Screen 1: load menu images and render ---
                     */
                    if (this.mapImage == null) {
                        this.mapImage = ImageUtil.loadImage("/imgs/map.png");
                    }
                    if (this.kongmingImage == null) {
                        this.kongmingImage = ImageUtil.loadImage("/imgs/kongming.png");
                    }
                    this.repaint();
                    break;


                // Sets up selection once, then moves to screen 3. Which board loads depends on
                // mode and on whether a ruler is already saved.
                case 2:
                    /**
                     * --- Screen 2: board setup with character selection ---
                     */
                    this.blinkOn = false;
                    // A resumed mode-1 game (resumeConquest) arrives with the player's own pick already
                    // made, so selection starts at the opponent.
                    if (this.resumeLoaded) {
                        // A resumed game arrives with the own pick made, so the cursor blinks on
                        // the opponent from the start.
                        this.selectionMade = true;
                        this.blinkOn = true;
                    } else {
                        this.selectionMade = false;
                    }
                    this.app.campaignStarted = false;
                    this.opponentCursor = 0;
                    // Mode 0 with no saved ruler shows the ruler choice art. Everything else shows
                    // the map with its pieces.
                    if (this.app.getMode() == 0 && this.app.currentLord == -1) {
                        this.boardImage = ImageUtil.loadImage("/imgs/map2.png");
                        this.caoImage = ImageUtil.loadImage("/imgs/cao.png");
                        this.sunImage = ImageUtil.loadImage("/imgs/sun.png");
                        this.liuImage = ImageUtil.loadImage("/imgs/liu.png");
                        this.charPortraits[0] = ImageUtil.loadImage("/imgs/char01.png");
                        this.charPortraits[1] = ImageUtil.loadImage("/imgs/char06.png");
                        this.charPortraits[2] = ImageUtil.loadImage("/imgs/char11.png");
                    } else {
                        this.boardImage = ImageUtil.loadImage("/imgs/map.png");
                        this.pieceImages[0] = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/qizi1.png"), 19, 17);
                        this.pieceImages[1] = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/qizi2.png"), 19, 17);
                        this.pieceImages[2] = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/qizi3.png"), 19, 17);
                    }
                    this.czImage = ImageUtil.loadImage("/imgs/cz.png");
                    // The map marker is cut into frames of 35x24. paint alternates between entries
                    // 0 and 1.
                    this.czxzImages = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/czxz.png"), 35, 24);
                    this.vsImage = ImageUtil.loadImage("/imgs/vs.png");
                    this.flagImage = ImageUtil.loadImage("/imgs/fk.png");
                    this.infoBarImage = ImageUtil.loadImage("/imgs/main7.png");
                    // Loads `char00x` to `char18x`. Indexes below 10 get a leading zero, so index
                    // 3 loads "/imgs/char03x.png".
                    for (int index = 0; index < this.charImages.length; index++) {
                        StringBuffer buffer = new StringBuffer("/imgs/char");
                        if (index < 10) {
                            buffer.append("0");
                        }
                        buffer.append(index);
                        buffer.append("x.png");
                        this.charImages[index] = ImageUtil.loadImage(buffer.toString());
                        buffer = null;
                    }
                    this.repaint();
                    // Repaints first, then moves on, so the next pass of run starts the screen-3
                    // blink.
                    this.screen = 3;
                    break;
                case 3:
                    /**
                     * --- Screen 3: character/map selection, blink the cursor ---
                     */
                    this.blinkOn = !this.blinkOn;
                    // Screen 3 only blinks and repaints. keyPressed moves to screen 4 through the
                    // start methods.
                    System.out.println("ddd");
                    this.sleepFor(200);
                    this.repaint();
                    break;
                case 4:
                    /**
                     * --- Screen 4: load game resources and initialize ---
                     */
                    this.longImage = ImageUtil.loadImage("/imgs/long.png");
                    // Prepares a game: resets counters and caches, sets both avatars and scores
                    // from settings, restores wind and banker for a saved game, and then hands
                    // over to asset loading.
                    this.turnCounter = -1;
                    this.hintIndex = PHASE_IDLE;
                    this.soundMenuOpen = false;
                    this.screenState = 50;
                    this.loopActive = true;
                    this.fanCount = PHASE_IDLE;
                    // New caches for each game, so tile images are cut again from the freshly
                    // loaded sheet.
                    this.imageCache = new Hashtable();
                    this.windTracker = new Deck();
                    switch (this.app.getMode()) {
                        case 0:
                            // JUNZHU holds the ruler choice 0..2, mapped to character 0, 5 or 10.
                            // These are the same values drawMarchAnimation checks. The stored keys must
                            // hold decimal numbers: parseInt throws otherwise, and nothing in
                            // run() catches it.
                            int lordIndex = Integer.parseInt(this.app.settings.get("JUNZHU"));
                            // Maps the stored choice 0, 1 or 2 to character 0, 5 or 10. The avatar
                            // path then uses character + 1, for example 5 → "/imgs/char06.png".
                            if (lordIndex == 0) {
                                lordIndex = 0;
                            }
                            if (lordIndex == 1) {
                                lordIndex = 5;
                            }
                            if (lordIndex == 2) {
                                lordIndex = 10;
                            }
                            // A mode-0 battle starts the player at 5000 and the opponent at its
                            // entry in generals.
                            this.players[0].setScore(5000);
                            // The opponent's starting score comes from `app.generals`, indexed by
                            // the target character.
                            this.players[1].setScore(this.app.generals[this.targetCharacter]);
                            StringBuffer leftPath = new StringBuffer("/imgs/char");
                            if (lordIndex + 1 < 10) {
                                leftPath.append("0");
                            }
                            leftPath.append(lordIndex + 1);
                            leftPath.append(".png");
                            this.selfAvatar = ImageUtil.loadImage(leftPath.toString());
                            StringBuffer rightPath = new StringBuffer("/imgs/char");
                            // DIREN holds the opponent character. The avatar path uses it + 1,
                            // zero-padded below 10.
                            if (Integer.parseInt(this.app.settings.get("DIREN")) + 1 < 10) {
                                rightPath.append("0");
                            }
                            rightPath.append(Integer.parseInt(this.app.settings.get("DIREN")) + 1);
                            rightPath.append(".png");
                            this.opponentAvatar = ImageUtil.loadImage(rightPath.toString());
                            leftPath = null;
                            rightPath = null;
                            // The wind is restored only when a saved game is being continued and a
                            // WIND value exists.
                            if (this.hasSavedGame && this.app.settings.get("WIND") != null) {
                                this.windTracker.setWind((byte) Short.parseShort(this.app.settings.get("WIND")));
                            }
                            // If the saved banker was the computer, the hands swap so that it is
                            // dealer at index 0, and both scores come from the saved point keys.
                            if (this.hasSavedGame && this.app.settings.get("BANKER") != null && this.app.settings.get("BANKER").equals("HANDHELD")) {
                                HandAnalyzer swap = this.players[0];
                                this.players[0] = this.players[1];
                                this.players[1] = swap;
                                this.players[0].setScore(Integer.parseInt(this.app.settings.get("HANDHELD_POINT")));
                                this.players[1].setScore(Integer.parseInt(this.app.settings.get("HUMAN_POINT")));
                                break;
                            }
                            break;
                        // Modes 1 and 2 take both avatars from HUMAN and HANDHELD. Only the
                        // opponent's score is set here, from `app.generals`.
                        case 1:
                        case 2:
                            StringBuffer humanPath = new StringBuffer("/imgs/char");
                            if (Integer.parseInt(this.app.settings.get("HUMAN")) + 1 < 10) {
                                humanPath.append("0");
                            }
                            humanPath.append(Integer.parseInt(this.app.settings.get("HUMAN")) + 1);
                            humanPath.append(".png");
                            this.selfAvatar = ImageUtil.loadImage(humanPath.toString());
                            StringBuffer handheldPath = new StringBuffer("/imgs/char");
                            if (Integer.parseInt(this.app.settings.get("HANDHELD")) + 1 < 10) {
                                handheldPath.append("0");
                            }
                            handheldPath.append(Integer.parseInt(this.app.settings.get("HANDHELD")) + 1);
                            handheldPath.append(".png");
                            this.opponentAvatar = ImageUtil.loadImage(handheldPath.toString());
                            humanPath = null;
                            handheldPath = null;
                            this.players[1].setScore(this.app.generals[Integer.parseInt(this.app.settings.get("HANDHELD"))]);
                            if (this.hasSavedGame && this.app.settings.get("WIND") != null) {
                                this.windTracker.setWind((byte) Short.parseShort(this.app.settings.get("WIND")));
                            }
                            if (this.hasSavedGame && this.app.settings.get("BANKER") != null && this.app.settings.get("BANKER").equals("HANDHELD")) {
                                HandAnalyzer swap = this.players[0];
                                this.players[0] = this.players[1];
                                this.players[1] = swap;
                                this.players[0].setScore(Integer.parseInt(this.app.settings.get("HANDHELD_POINT")));
                                this.players[1].setScore(Integer.parseInt(this.app.settings.get("HUMAN_POINT")));
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Clears both hands and the wall before dealing. `turnCounter` −1 makes index
                    // 0 take the first block.
                    for (byte seat = 0; seat < this.players.length; seat++) {
                        this.players[seat].reset();
                    }
                    this.windTracker.reset();
                    this.turnCounter = -1;
                    this.fanCount = PHASE_IDLE;
                    this.repaint();
                    // Holds the screen for one second, then starts loading at step 50 and enters
                    // play.
                    this.sleepFor(1000);
                    this.stepIndex = 50;
                    this.screen = 5;
                    break;
                case 5:
                    /**
                     * --- Screen 5: game turn state machine ---
                     */
                    while (true) {
                        // Leaves the inner loop once play has ended. `screen` has already been set
                        // by whoever cleared the flag.
                        if (!loopActive) {
                            break;
                        }
                        // While an animation runs or the pause menu is open, the machine only
                        // repaints, so no game step advances.
                        if (this.slideMode == 0 && !this.soundMenuOpen) {
                            switch (this.stepIndex) {
                                // Steps 0 to 4 deal a hand: wall shown (1), four-tile blocks (2),
                                // single tiles (3), then sorted hands (4).
                                case 0:
                                    this.stepIndex = 1;
                                    break;
                                case 1:
                                    this.startDeal();
                                    this.stepIndex = 2;
                                    break;
                                case 2:
                                    // dealBlock returns 2 until player 1 holds 12 tiles, then
                                    // 3.
                                    this.stepIndex = this.dealBlock();
                                    break;
                                case 3:
                                    // dealTile returns 3 after giving player 0 its 13th tile and 4
                                    // after player 1's. `turnCounter` moves 6 → 7, and step 4
                                    // follows.
                                    this.stepIndex = this.dealTile();
                                    break;
                                case 4:
                                    this.beginRound();
                                    this.stepIndex = 5;
                                    break;
                                // Each turn starts here. advanceTurn sets the next step or leaves
                                // −1 to wait for the human.
                                case 5:
                                    this.stepIndex = -1;
                                    this.advanceTurn();
                                    break;
                                // Step 7 discards the tile at the turn player's cursor.
                                case 7:
                                    this.stepIndex = -1;
                                    this.discardTile();
                                    break;
                                // Step 8 moves the computer's cursor one place per pass until it
                                // reaches the chosen discard, then moves on to 7.
                                case 8:
                                    if (this.checkAutoDiscard()) {
                                        this.stepIndex = 8;
                                    } else {
                                        this.stepIndex = 7;
                                    }
                                    break;
                                // Steps 10, 11 and 12 end a hand: exhausted wall, computer
                                // self-draw win, and the settle prompt.
                                case 10:
                                    this.stepIndex = -1;
                                    this.enterDrawState();
                                    break;
                                case 11:
                                    this.selfDrawWin();
                                    break;
                                case 12:
                                    this.stepIndex = -1;
                                    this.enterSettle();
                                    break;
                                // Steps 16 and 18 let the computer kong or claim without waiting
                                // for a key.
                                case 16:
                                    this.declareKong();
                                    break;
                                case 18:
                                    this.makeClaim();
                                    break;
                                case 30:
                                    this.repaintNow();
                                    break;
                                // Step 50 loads one asset group per pass and sleeps 10 ms, so the
                                // bar fills over about eleven passes.
                                case 50:
                                    this.loadNextAsset();
                                    this.sleepFor(10);
                                    break;
                                case 51:
                                    this.repaint();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Keeps the animation or pause menu drawing while the game waits.
                            this.repaint();
                        }
                    }
                    break;
                // Screens 30 and 31 are static. Repainting keeps them shown until a key moves on.
                case 30:
                case 31:
                    System.out.println("----------------------------------------->111111111111111");
                    this.repaint();
                    break;
                default:
                    break;
            }
            // Frame floor: each pass lasts at least 30 ms by yielding in a loop rather than
            // sleeping.
            while (System.currentTimeMillis() - startTime < 30L) {
                Thread.yield();
            }
        }
    }

    public void sleepFor(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    public void setCursor(int cursor) {
        this.cursorIndex = cursor;
    }

    public int getCursor() {
        return this.cursorIndex;
    }

    public void setOpponent(int opponent) {
        this.opponentCursor = opponent;
    }

    public int getOpponent() {
        return this.opponentCursor;
    }

    /**
     * Centres the banner and the caption on the 240x320 size in translated coordinates, the same
     * way the loading text is centred.
     */
    private void drawDrawScreen(Graphics or) {
        ImageUtil.drawImage(or, this.drawBanner, (240 - this.drawBanner.getWidth()) / 2, (320 - this.drawBanner.getHeight()) / 2);
        or.setFont(this.boldFont);
        ImageUtil.drawText(or, "流 局", (240 - boldFont.stringWidth("流 局")) / 2, (320 - boldFont.getHeight()) / 2 + 2);
    }

    /**
     * Draws exposed melds. Kinds 4–6 are runs. For kind 7, the human's meld uses drawPungWithLift
     * and the computer's uses drawPung.
     */
    private void drawMeldsWithLift(Graphics or) {
        // Used in state 15, the kong choice. Runs and pungs draw as in drawAllMelds. The human's
        // pungs use drawPungWithLift so that the meld picked for upgrading can rise.
        for (byte seat = 0; seat < this.players.length; seat++) {
            for (byte meld = 0; meld < this.players[seat].getMeldCount(); meld++) {
                switch (this.players[seat].getMeld(meld).getType()) {
                    case 4:
                    case 5:
                    case 6:
                        this.drawChowTiles(or, this.players[seat], meld);
                        break;
                    case 7:
                        if (this.players[seat].isEastSeat()) {
                            this.drawPungWithLift(or, this.players[seat], meld);
                            break;
                        }
                        this.drawPung(or, this.players[seat], meld);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Three copies of the meld tile, 12 pixels apart. Meld m starts 36·m pixels from `meldX`,
     * moving left for seat 0 and right for the other seat. Meld 1, tile 2 on seat 0 lands at
     * `meldX` − 60.
     */
    private void drawPung(Graphics or, HandAnalyzer hand, byte meld) {
        for (byte tile = 0; tile < 3; tile++) {
            ImageUtil.drawImage(or, this.getFrontTileImage(hand.getMeld(meld).getTile()), Layout.meldX[hand.getSeat()] - this.getDirection(hand.getSeat()) * meld * 3 * 12 - this.getDirection(hand.getSeat()) * tile * 12, Layout.meldY[hand.getSeat()]);
        }
    }

    /**
     * Like drawPung, but the meld rises 2 pixels when its index equals the first candidate's tile
     * and that candidate's type is 1 or 3, the types whose tile field indexes a meld.
     */
    private void drawPungWithLift(Graphics or, HandAnalyzer hand, byte meld) {
        for (byte tile = 0; tile < 3; tile++) {
            ImageUtil.drawImage(or, this.getFrontTileImage(hand.getMeld(meld).getTile()), Layout.meldX[hand.getSeat()] - this.getDirection(hand.getSeat()) * meld * 3 * 12 - this.getDirection(hand.getSeat()) * tile * 12, Layout.meldY[hand.getSeat()] - ((meld != hand.getFirstCandidate().getTile() || hand.getFirstCandidate().getType() != 1 && hand.getFirstCandidate().getType() != 3) ? 0 : 2));
        }
    }

    /**
     * The claimed tile t always takes the middle position. Type 4 draws t+1, t, t+2; type 5 draws
     * t−1, t, t+1; type 6 draws t−2, t, t−1. So t=5 with type 4 shows 6, 5, 7.
     */
    private void drawChowTiles(Graphics or, HandAnalyzer hand, byte meld) {
        ImageUtil.drawImage(or, this.getFrontTileImage((byte) (hand.getMeld(meld).getTile() + (hand.getMeld(meld).getType() == 4 ? 1 : hand.getMeld(meld).getType() == 5 ? -1 : -2))), Layout.meldX[hand.getSeat()] - this.getDirection(hand.getSeat()) * meld * 3 * 12, Layout.meldY[hand.getSeat()]);
        ImageUtil.drawImage(or, this.getFrontTileImage(hand.getMeld(meld).getTile()), Layout.meldX[hand.getSeat()] - this.getDirection(hand.getSeat()) * meld * 3 * 12 - this.getDirection(hand.getSeat()) * 12, Layout.meldY[hand.getSeat()]);
        ImageUtil.drawImage(or, this.getFrontTileImage((byte) (hand.getMeld(meld).getTile() + (hand.getMeld(meld).getType() == 4 ? 2 : hand.getMeld(meld).getType() == 5 ? 1 : -1))), Layout.meldX[hand.getSeat()] - this.getDirection(hand.getSeat()) * meld * 3 * 12 - this.getDirection(hand.getSeat()) * 2 * 12, Layout.meldY[hand.getSeat()]);
    }

    /**
     * Ready mark beside the winner during scoring, drawn only if that hand was declared ready.
     */
    private void drawReadyMark(Graphics or) {
        if (this.players[this.currentPlayer].isDeclared()) {
            ImageUtil.drawImage(or, this.tenMarkImage, Layout.readyX[this.players[this.currentPlayer].getSeat()], Layout.readyY[this.players[this.currentPlayer].getSeat()]);
        }
    }

    /**
     * When the winner is the turn player (self-draw), shows its drawn tile. Otherwise shows the
     * turn player's last discard. The tile sits 4 pixels past the end of the winner's hand.
     */
    private void drawWinningTile(Graphics or) {
        ImageUtil.drawImage(or, this.getFrontTileImage(this.currentPlayer != this.getOpponentIndex() ? this.players[this.currentPlayer].getLastTile() : this.players[this.getCurrentPlayerIndex()].lastHistory()), Layout.handX[this.players[this.currentPlayer].getSeat()] + this.getDirection(this.players[this.currentPlayer].getSeat()) * this.players[this.currentPlayer].getTileCount() * 12 + this.getDirection(this.players[this.currentPlayer].getSeat()) * 4, Layout.handY[this.players[this.currentPlayer].getSeat()]);
    }

    /**
     * State 19, the claim choice. The human's tiles that would join the first candidate rise 2
     * pixels (getHintFlag), and the opponent's tiles stay blank.
     */
    private void drawClaimHands(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            byte seatNo = this.players[seat].getSeat();
            for (byte tile = 0; tile < this.players[seat].getTileCount(); tile++) {
                ImageUtil.drawImage(or, this.players[seat].isEastSeat() ? this.getTileImage(this.players[seat].getTileAt(tile)) : this.getBlankTileImage(), Layout.handX[seatNo] + this.getDirection(seatNo) * tile * 12, Layout.handY[seatNo] - (this.players[seat].isEastSeat() ? this.getHintFlag(this.players[seat], tile) : (byte) 0));
            }
        }
    }

    /**
     * Returns 2 for hand tiles that would join the first candidate's meld, otherwise 0. Run types
     * lift only the first copy of each needed tile, type 7 lifts the first two copies of the tile,
     * and type 9 lifts every copy.
     */
    private byte getHintFlag(HandAnalyzer hand, byte tile) {
        int flag = 0;
        switch (hand.getFirstCandidate().getType()) {
            case 4:
                flag = hand.getTileAt(tile) == hand.getFirstCandidate().getTile() + 1 || hand.getTileAt(tile) == hand.getFirstCandidate().getTile() + 2 ? (hand.indexOfTile(hand.getTileAt(tile)) == tile ? 2 : 0) : 0;
                break;
            case 5:
                flag = hand.getTileAt(tile) == hand.getFirstCandidate().getTile() - 1 || hand.getTileAt(tile) == hand.getFirstCandidate().getTile() + 1 ? (hand.indexOfTile(hand.getTileAt(tile)) == tile ? 2 : 0) : 0;
                break;
            case 6:
                flag = hand.getTileAt(tile) == hand.getFirstCandidate().getTile() - 2 || hand.getTileAt(tile) == hand.getFirstCandidate().getTile() - 1 ? (hand.indexOfTile(hand.getTileAt(tile)) == tile ? 2 : 0) : 0;
                break;
            case 7:
                flag = hand.getTileAt(tile) == hand.getFirstCandidate().getTile() && tile - hand.indexOfTile(hand.getTileAt(tile)) < 2 ? 2 : 0;
                break;
            case 9:
                flag = hand.getTileAt(tile) == hand.getFirstCandidate().getTile() ? 2 : 0;
                break;
            default:
                break;
        }
        return (byte) flag;
    }

    private void drawAllMelds(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            // During scoring (13) only the winner's melds draw. The winner's hand is drawn inside
            // the result frame.
            if (this.screenState != 13 || this.currentPlayer == seat) {
                for (byte meld = 0; meld < this.players[seat].getMeldCount(); meld++) {
                    switch (this.players[seat].getMeld(meld).getType()) {
                        case 4:
                        case 5:
                        case 6:
                            this.drawChowTiles(or, this.players[seat], meld);
                            break;
                        case 7:
                            this.drawPung(or, this.players[seat], meld);
                            break;
                        case 8:
                            for (byte tile = 0; tile < 3; tile++) {
                                // Type 8 draws three tiles face down and a fourth, 5 pixels higher
                                // over the middle one. Faces show in state 10, and in states 11–13
                                // for the winner. The fourth tile also shows face up in the
                                // human's own meld.
                                ImageUtil.drawImage(or, this.screenState == 10 || (this.screenState == 11 || this.screenState == 12 || this.screenState == 13) && seat == this.currentPlayer ? this.getFrontTileImage(this.players[seat].getMeld(meld).getTile()) : this.getBackTileImage(), Layout.meldX[this.players[seat].getSeat()] - (this.getDirection(this.players[seat].getSeat()) * meld * 3 * 12 + this.getDirection(this.players[seat].getSeat()) * tile * 12), Layout.meldY[this.players[seat].getSeat()]);
                            }
                            ImageUtil.drawImage(or, this.players[seat].isEastSeat() || this.screenState == 10 || (this.screenState == 11 || this.screenState == 12 || this.screenState == 13) && seat == this.currentPlayer ? this.getFrontTileImage(this.players[seat].getMeld(meld).getTile()) : this.getBackTileImage(), Layout.meldX[this.players[seat].getSeat()] - this.getDirection(this.players[seat].getSeat()) * 3 * meld * 12 - this.getDirection(this.players[seat].getSeat()) * 12, Layout.meldY[this.players[seat].getSeat()] - 5);
                            break;
                        // Type 9 draws four tiles face up, the fourth raised 5 pixels over the
                        // middle one.
                        case 9:
                            for (byte tile = 0; tile < 3; tile++) {
                                ImageUtil.drawImage(or, this.getFrontTileImage(this.players[seat].getMeld(meld).getTile()), Layout.meldX[this.players[seat].getSeat()] - this.getDirection(this.players[seat].getSeat()) * meld * 3 * 12 - this.getDirection(this.players[seat].getSeat()) * tile * 12, Layout.meldY[this.players[seat].getSeat()]);
                            }
                            ImageUtil.drawImage(or, this.getFrontTileImage(this.players[seat].getMeld(meld).getTile()), Layout.meldX[this.players[seat].getSeat()] - this.getDirection(this.players[seat].getSeat()) * meld * 3 * 12 - this.getDirection(this.players[seat].getSeat()) * 12, Layout.meldY[this.players[seat].getSeat()] - 5);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Kong choice: the drawn tile sits 4 pixels past the hand. It rises 2 pixels when the first
     * candidate's type is 0 or 1, the types that use the drawn tile.
     */
    private void drawPendingTile(Graphics or) {
        byte seatNo = this.players[this.getCurrentPlayerIndex()].getSeat();
        ImageUtil.drawImage(or, this.getTileImage(this.players[this.getCurrentPlayerIndex()].getLastTile()), Layout.handX[seatNo] + this.getDirection(seatNo) * this.players[this.getCurrentPlayerIndex()].getTileCount() * 12 + this.getDirection(seatNo) * 4, Layout.handY[seatNo] - (this.players[this.getCurrentPlayerIndex()].getFirstCandidate().getType() != 0 && this.players[this.getCurrentPlayerIndex()].getFirstCandidate().getType() != 1 ? 0 : 2));
    }

    /**
     * State 15, the kong choice. The human's tiles rise by getTileHighlight, and the opponent's
     * stay blank.
     */
    private void drawChoiceHands(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            for (byte tile = 0; tile < this.players[seat].getTileCount(); tile++) {
                ImageUtil.drawImage(or, this.players[seat].isEastSeat() ? this.getTileImage(this.players[seat].getTileAt(tile)) : this.getBlankTileImage(), Layout.handX[this.players[seat].getSeat()] + this.getDirection(this.players[seat].getSeat()) * tile * 12, Layout.handY[this.players[seat].getSeat()] - (this.players[seat].isEastSeat() ? this.getTileHighlight(this.players[seat], tile) : (byte) 0));
            }
        }
    }

    /**
     * Types 0 and 2 store a hand position, so every tile equal to the tile there rises. Type 3
     * stores a meld index, so tiles equal to that meld's tile rise. Other types lift nothing.
     */
    private byte getTileHighlight(HandAnalyzer hand, byte tile) {
        int flag = 0;
        switch (hand.getFirstCandidate().getType()) {
            case 0:
            case 2:
                flag = hand.getTileAt(tile) != hand.getTileAt(hand.getFirstCandidate().getTile()) ? 0 : 2;
                break;
            case 3:
                flag = hand.getTileAt(tile) != hand.getMeld(hand.getFirstCandidate().getTile()).getTile() ? 0 : 2;
                break;
            default:
                break;
        }
        return (byte) flag;
    }

    /**
     * Pays the winner from the loser at the same amount, once per hand. The fan total is the
     * hand's own count plus fanCount from scoreHand.
     */
    private void drawScores(Graphics or) {
        // Fan is the winner's bonus count plus `fanCount`. Fan 6–7 pays 8000 (12000 to the
        // dealer), 8–9 pays 12000/18000, 10–12 pays 16000/24000, 13–16 pays 24000/36000, and above
        // 16 pays 32000/48000. Below 6 it pays 2^fan × 240 (×360 to the dealer): fan 3 pays 1920,
        // and fan 5 dealer pays 11520.
        byte fan = (byte) (this.players[this.currentPlayer].getBonusCount() + this.fanCount);
        int points = fan != 6 && fan != 7 ? (fan != 8 && fan != 9 ? (fan > 9 && fan < 13 ? (this.players[this.currentPlayer].isDealer() ? 24000 : 16000) : (fan > 12 && fan < 17 ? (this.players[this.currentPlayer].isDealer() ? 36000 : 24000) : (fan <= 16 ? this.power(2, fan) * (this.players[this.currentPlayer].isDealer() ? 360 : 240) : (this.players[this.currentPlayer].isDealer() ? 48000 : 32000)))) : (this.players[this.currentPlayer].isDealer() ? 18000 : 12000)) : (this.players[this.currentPlayer].isDealer() ? 12000 : 8000);
        for (byte seat = 0; seat < this.players.length; seat++) {
            // paint calls this on every frame of state 13. `handPaid`, cleared by scoreHand,
            // limits the transfer to the first frame, so the scores shown below already include
            // it.
            if (!this.handPaid) {
                this.players[seat].addScore((this.currentPlayer != seat ? -1 : 1) * points);
            }
            // Rows shift 40 pixels down when the winner is not the human.
            ImageUtil.drawImage(or, this.players[seat].isEastSeat() ? this.selfAvatar : this.opponentAvatar, Layout.resultX[this.players[seat].getSeat()], Layout.resultY[this.players[seat].getSeat()] + (this.players[this.currentPlayer].isEastSeat() ? 0 : 40));
            ImageUtil.drawText(or, new StringBuffer().append(this.currentPlayer != seat ? "-" : "+").append(points).toString(), Layout.resultX[this.players[seat].getSeat()] + 42, Layout.resultY[this.players[seat].getSeat()] + 3 + (this.players[this.currentPlayer].isEastSeat() ? 0 : 40));
            ImageUtil.drawText(or, new StringBuffer().append("").append(this.players[seat].getScore()).toString(), Layout.resultX[this.players[seat].getSeat()] + 42, Layout.resultY[this.players[seat].getSeat()] + 18 + (this.players[this.currentPlayer].isEastSeat() ? 0 : 40));
            // Points are placed in settings on every frame, but nothing here saves them. Another
            // `settings.save` writes them out later.
            this.app.settings.put(this.players[seat].isEastSeat() ? "HUMAN_POINT" : "HANDHELD_POINT", new StringBuffer().append("").append(this.players[seat].getScore()).toString());
        }
        this.handPaid = true;
    }

    /**
     * 2 raised to `exponent` by recursion, one call per unit: power(2,5) = 32. The exponent must
     * be non-negative for the recursion to reach 0.
     */
    private int power(int base, int exponent) {
        return exponent != 0 ? this.power(base, exponent - 1) * base : 1;
    }

    /**
     * Scoring line: bonus tiles 14 pixels apart, then "X", the bonus count, "+" and "X" with
     * `fanCount`. With two tiles, "X" is at +30, the count at +42, "+" at +72 and the fan at +92.
     */
    private void drawScoreBadge(Graphics or) {
        Vector tiles = this.windTracker.getBonusTiles(this.players[this.currentPlayer].isDeclared());
        for (byte index = 0; index < tiles.size(); index++) {
            ImageUtil.drawImage(or, this.getFrontTileImage(((Byte) tiles.elementAt(index)).byteValue()), Layout.scoreX[this.players[this.currentPlayer].getSeat()] + index * 14, Layout.scoreY[this.players[this.currentPlayer].getSeat()]);
        }
        or.setColor(0, 0, 0);
        ImageUtil.drawText(or, "X", Layout.scoreX[this.players[this.currentPlayer].getSeat()] + tiles.size() * 14 + 2, Layout.scoreY[this.players[this.currentPlayer].getSeat()] + 2);
        ImageUtil.drawText(or, new StringBuffer().append("").append(this.players[this.currentPlayer].getBonusCount()).toString(), Layout.scoreX[this.players[this.currentPlayer].getSeat()] + (tiles.size() + 1) * 14, Layout.scoreY[this.players[this.currentPlayer].getSeat()] + 2);
        ImageUtil.drawText(or, "+", Layout.scoreX[this.players[this.currentPlayer].getSeat()] + (tiles.size() + 1) * 14 + 30, Layout.scoreY[this.players[this.currentPlayer].getSeat()] + 2);
        ImageUtil.drawText(or, new StringBuffer().append("X").append(this.fanCount).toString(), Layout.scoreX[this.players[this.currentPlayer].getSeat()] + (tiles.size() + 1) * 14 + 50, Layout.scoreY[this.players[this.currentPlayer].getSeat()] + 2);
    }

    /**
     * Winner's hand face up in its seat row. Used only in scoring, where the loser's hand is
     * hidden.
     */
    private void drawHandTiles(Graphics or) {
        for (byte index = 0; index < this.players[this.currentPlayer].getTileCount(); index++) {
            ImageUtil.drawImage(or, this.getFrontTileImage(this.players[this.currentPlayer].getTileAt(index)), Layout.handX[this.players[this.currentPlayer].getSeat()] + this.getDirection(this.players[this.currentPlayer].getSeat()) * index * 12, Layout.handY[this.players[this.currentPlayer].getSeat()]);
        }
    }

    /**
     * Wall after the win. Only one slot is skipped per kong count: round/2+7 for odd counts and
     * round/2−1 for even ones, so round 1 skips 7 and round 2 skips 0. Top-row slots 2..2+round
     * face up. Slots 9..9+round face up only for a ready winner. With round 0, slot 2 shows tile
     * 131 ten pixels up, and slot 9 shows tile 130 if declared.
     */
    private void drawWallReveal(Graphics or) {
        byte round = this.windTracker.getKongCount();
        for (byte index = 0; index < 14; index++) {
            if (round <= 0 || round / 2 + (round % 2 == 1 ? 7 : -1) != index) {
                ImageUtil.drawImage(or, index < 2 || index > 2 + round && index < 9 || index > 9 + round || index > 8 && index < 10 + round && !this.players[this.currentPlayer].isDeclared() ? this.getBackTileImage() : this.getFrontTileImage(this.windTracker.tileAt(index >= 7 ? (short) (134 - (index - 7) * 2) : (short) (135 - index * 2))), 46 + index % 7 * 12, 68 + (index < 2 || index > 2 + round && index < 9 || index > 9 + round ? index / 7 * -5 : index >= 7 ? 5 : -10));
            }
        }
        byte seatNo = this.players[0].getSeat();
        ImageUtil.drawImage(or, this.windBaseImage, Layout.windX[seatNo], Layout.windY[seatNo]);
        ImageUtil.drawImage(or, this.getWindImage(this.windTracker.getWind(), seatNo), Layout.windX[seatNo] + 2, Layout.windY[seatNo] + 2);
    }

    /**
     * Winner's tiles in face style. The losing human's tiles draw in hand style, and the losing
     * computer's draw blank.
     */
    private void drawAllTiles(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            for (byte tile = 0; tile < this.players[seat].getTileCount(); tile++) {
                ImageUtil.drawImage(or, seat != this.currentPlayer ? (this.players[seat].isEastSeat() ? this.getTileImage(this.players[seat].getTileAt(tile)) : this.getBlankTileImage()) : this.getFrontTileImage(this.players[seat].getTileAt(tile)), Layout.handX[this.players[seat].getSeat()] + this.getDirection(this.players[seat].getSeat()) * tile * 12, Layout.handY[this.players[seat].getSeat()]);
            }
        }
    }

    /**
     * Exhausted wall: both hands drawn face up.
     */
    private void drawRevealAll(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            for (byte tile = 0; tile < this.players[seat].getTileCount(); tile++) {
                ImageUtil.drawImage(or, this.getFrontTileImage(this.players[seat].getTileAt(tile)), Layout.handX[this.players[seat].getSeat()] + this.getDirection(this.players[seat].getSeat()) * tile * 12, Layout.handY[this.players[seat].getSeat()]);
            }
        }
    }

    /**
     * Ready mark by each hand that is declared or has a declaration pending.
     */
    private void drawReadyFlags(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            if (this.players[seat].isDeclared() || this.players[seat].isPending()) {
                ImageUtil.drawImage(or, this.tenMarkImage, Layout.readyX[this.players[seat].getSeat()], Layout.readyY[this.players[seat].getSeat()]);
            }
        }
    }

    /**
     * Yellow (0xFFFF00) boxes 40x46 behind both avatars. A side whose flag is 1 turns red. The
     * opponent's box is at (0,45) and the human's at (140,116).
     */
    private void drawAvatarBoxes(Graphics or, int opponentLit, int selfLit) {
        if (opponentLit == 1) {
            or.setColor(255, 0, 0);
        } else {
            or.setColor(16776960);
        }
        or.fillRect(0, 45, 40, 46);
        if (selfLit == 1) {
            or.setColor(255, 0, 0);
        } else {
            or.setColor(16776960);
        }
        or.fillRect(140, 116, 40, 46);
        ImageUtil.drawImage(or, this.opponentAvatar, 0, 45);
        ImageUtil.drawImage(or, this.selfAvatar, 140, 116);
    }

    public void drawWindowFrame(Graphics or, int x, int y, int width, int height) {
        or.setColor(149, 51, 28);
        or.fillRect(x, y, 4, height);
        or.fillRect(x + width - 4, y, 4, height);
        or.setColor(209, 213, 96);
        or.fillRect(x, y + 2, width, height - 4);
        or.setColor(151, 154, 71);
        or.drawLine(x + 4, y + 2, x + 4, y + height - 3);
        or.drawLine(x + width - 5, y + 2, x + width - 5, y + height - 3);
        or.setColor(217, 218, 179);
        or.fillRect(x + 7, y + 4, width - 14, height - 8);
    }

    /**
     * Ten discards per row, 12 pixels apart, with rows 17 pixels apart, growing in the seat's
     * direction. Slot 13 on seat 0 sits 36 right and 17 down. Both branches place history entry s
     * at position s, and the computer's loop runs backward, which changes only which tile paints
     * on top.
     */
    private void drawDiscards(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            for (byte tile = 0; tile < this.players[seat].getHistorySize(); tile++) {
                byte slot = this.players[seat].isEastSeat() ? tile : (byte) (this.players[seat].getHistorySize() - tile - 1);
                ImageUtil.drawImage(or, this.getFrontTileImage(this.players[seat].getHistory((byte) slot)), Layout.discardX[this.players[seat].getSeat()] + this.getDirection(this.players[seat].getSeat()) * slot % 10 * 12, Layout.discardY[this.players[seat].getSeat()] + this.getDirection(this.players[seat].getSeat()) * slot / 10 * 17);
            }
        }
    }

    /**
     * Cup beside the hand that may win: the turn player, or in state 20 the waiting player, who
     * may win on the discard. It sits 2 pixels past the last tile.
     */
    private void drawActiveMarker(Graphics or) {
        byte player = this.screenState != 20 ? this.getCurrentPlayerIndex() : this.getOpponentIndex();
        byte seatNo = this.players[player].getSeat();
        ImageUtil.drawImage(or, this.cupImages[this.hintIndex], Layout.handX[seatNo] + this.getDirection(seatNo) * this.players[player].getTileCount() * 12 + 2, Layout.handY[seatNo] + 1);
    }

    /**
     * Draws the whole button strip, then the lit strip clipped to one 16-pixel cell. For example,
     * button 4 lights the cell at skillBarPos[0] + 64.
     */
    private void drawButtonGlow(Graphics or, int button) {
        // Draws the whole plain strip, then the lit strip through a clip one cell wide, and resets
        // the clip to the canvas size.
        or.drawImage(this.skillImages[0], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
        or.setClip(Layout.skillBarPos[0] + button * 16, Layout.skillBarPos[1], 16, 16);
        or.drawImage(this.skillImages[1], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
        or.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Lights one cell for each claim type the opponent's `types` list holds: run types 4–6 light
     * cell 3 (x+48), type 7 cell 1 (x+16) and type 9 cell 0.
     */
    private void drawActionIcons(Graphics or) {
        int[] types = this.players[this.getOpponentIndex()].types;
        or.drawImage(this.skillImages[0], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
        for (int index = 0; index < types.length; index++) {
            switch (types[index]) {
                case 4:
                case 5:
                case 6:
                    or.setClip(Layout.skillBarPos[0] + 48, Layout.skillBarPos[1], 16, 16);
                    or.drawImage(this.skillImages[1], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    or.setClip(Layout.skillBarPos[0] + 16, Layout.skillBarPos[1], 16, 16);
                    or.drawImage(this.skillImages[1], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 9:
                    or.setClip(Layout.skillBarPos[0], Layout.skillBarPos[1], 16, 16);
                    or.drawImage(this.skillImages[1], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        }
        or.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * State 17: bubble beside the hand that may claim the discard, 4 pixels past its last tile.
     */
    private void drawExtraMark(Graphics or) {
        byte seatNo = this.players[this.getOpponentIndex()].getSeat();
        ImageUtil.drawImage(or, this.abilityImages[this.hintIndex], Layout.handX[seatNo] + this.getDirection(seatNo) * this.players[this.getOpponentIndex()].getTileCount() * 12 + 4, Layout.handY[seatNo] + 2);
    }

    /**
     * State 14 when `hintIndex` is 1: the bubble replaces the drawn-tile image beside the turn
     * player's hand.
     */
    private void drawSelfBubble(Graphics or) {
        byte seatNo = this.players[this.getCurrentPlayerIndex()].getSeat();
        ImageUtil.drawImage(or, this.abilityImages[this.hintIndex], Layout.handX[seatNo] + this.getDirection(seatNo) * this.players[this.getCurrentPlayerIndex()].getTileCount() * 12 + 4, Layout.handY[seatNo] + 2);
    }

    /**
     * Drawn tile 4 pixels past the hand end, so 13 tiles on seat 0 put it at `handX` + 160. It
     * rises 2 pixels when the discard cursor sits on it, meaning its index equals the tile count.
     */
    private void drawDrawnTile(Graphics or) {
        byte seatNo = this.players[this.getCurrentPlayerIndex()].getSeat();
        ImageUtil.drawImage(or, this.players[this.getCurrentPlayerIndex()].isEastSeat() ? this.getTileImage(this.players[this.getCurrentPlayerIndex()].getLastTile()) : this.getBlankTileImage(), Layout.handX[seatNo] + this.getDirection(seatNo) * this.players[this.getCurrentPlayerIndex()].getTileCount() * 12 + this.getDirection(this.players[this.getCurrentPlayerIndex()].getSeat()) * 4, Layout.handY[seatNo] - (this.players[this.getCurrentPlayerIndex()].getDiscardIndex() != this.players[this.getCurrentPlayerIndex()].getTileCount() ? 0 : 2));
    }

    /**
     * Even `turnCounter` values give player 0 and odd values player 1. `turnCounter` must not be
     * negative, or the index would be −1.
     */
    private byte getCurrentPlayerIndex() {
        return (byte) (this.turnCounter % 2);
    }

    /**
     * Both hands in their seat rows. The human's face tiles and the opponent's blanks are 12
     * pixels apart, and the tile under the discard cursor rises 2 pixels while a discard is being
     * chosen.
     */
    private void drawAllHandTiles(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            for (byte tile = 0; tile < this.players[seat].getTileCount(); tile++) {
                byte seatNo = this.players[seat].getSeat();
                ImageUtil.drawImage(or, this.players[seat].isEastSeat() ? this.getTileImage(this.players[seat].getTileAt(tile)) : this.getBlankTileImage(), Layout.handX[seatNo] + this.getDirection(seatNo) * tile * 12, Layout.handY[seatNo] - (this.players[seat].isChoosingDiscard() && tile == this.players[seat].getDiscardIndex() ? 2 : 0));
            }
        }
    }

    /**
     * Blank hand tile: the back cell cut in hand style (bit 1). getBackTileImage cuts the same
     * cell in face style (bit 0) for walls and hidden melds.
     */
    private Image getBlankTileImage() {
        return this.getTileImageCached((byte) 1, BACK_TILE_INDEX);
    }

    /**
     * Seat 0 grows rightward (+1) and the other seat leftward (−1). Every x position multiplies
     * its offset by this.
     */
    private byte getDirection(byte seat) {
        return (byte) (seat != 0 ? -1 : 1);
    }

    private Image getTileImage(byte tile) {
        return this.getTileImageCached((byte) 1, tile);
    }

    /**
     * Draws each character from a digit strip by clipping one cell and shifting the strip so that
     * the needed cell lands under the clip. The caller's clip is restored at the end.
     */
    public void drawBitmapText(Graphics or, Image digits, String text, int x, int y, int digitWidth, int spacing) {
        int clipX = or.getClipX();
        int clipY = or.getClipY();
        int clipWidth = or.getClipWidth();
        int clipHeight = or.getClipHeight();
        for (int index = 0; index < text.length(); index++) {
            // A one-character string's `hashCode` is its char value, so '0' gives 48 and the digit
            // is code − 48. "50" draws '5' with the strip shifted 5 cells left.
            int code = text.substring(index, index + 1).hashCode();
            int drawX = index * (digitWidth + spacing) + x;
            // '*' uses the glyph that follows '9' in the strip
            if (code == 42) {
                code = 58;
            }
            int digit = code - 48;
            or.setClip(drawX, y, digitWidth, digits.getHeight());
            ImageUtil.drawImage(or, digits, drawX - digit * digitWidth, y);
        }
        or.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Scores are right-aligned at 7 pixels per character, so "5000" starts at x 16 and a six-digit
     * score starts at 2. The human's score is at y 107 and the other at 98. Then comes the 14-slot
     * wall and the wind marker for the hand at index 0.
     */
    private void drawWall(Graphics or) {
        for (byte seat = 0; seat < this.players.length; seat++) {
            String score = new StringBuffer().append("").append(this.players[seat].getScore()).toString();
            this.drawBitmapText(or, this.numImage, score, 2 + (6 - score.length()) * 7, !this.players[seat].isEastSeat() ? 98 : 107, 6, 1);
        }
        byte round = this.windTracker.getKongCount();
        for (byte index = 0; index < 14; index++) {
            // Each kong removes one more slot, alternating rows from slot 7 (the bottom row at 1,
            // 3, 5…, the top row at 2, 4, 6…). Slot 9 always faces up, showing tile 131 with no
            // kongs, and each kong turns one more slot to its right face up.
            if (round <= 0 || (index - (index < 7 ? 0 : 7)) * 2 + (index < 7 ? 2 : 1) > round) {
                ImageUtil.drawImage(or, index < 9 || index > 9 + round ? this.getBackTileImage() : this.getFrontTileImage(this.windTracker.tileAt((short) (135 - (index - 7) * 2))), 46 + index % 7 * 12, 88 + index / 7 * -5);
            }
        }
        byte seatNo = this.players[0].getSeat();
        ImageUtil.drawImage(or, this.windBaseImage, Layout.windX[seatNo], Layout.windY[seatNo]);
        ImageUtil.drawImage(or, this.getWindImage(this.windTracker.getWind(), seatNo), Layout.windX[seatNo] + 2, Layout.windY[seatNo] + 2);
    }

    /**
     * Wind marker for (wind, seat), cut 11x11 from `windSheet` at column `wind` and row `seat`,
     * and cached under "w" + wind + seat.
     */
    private Image getWindImage(int wind, int seat) {
        String key = new StringBuffer().append("w").append(wind).append(seat).toString();
        Image image = (Image) this.imageCache.get(key);
        if (image == null) {
            image = Image.createImage(11, 11);
            ImageUtil.drawImage(image.getGraphics(), this.windSheet, wind * -11, seat * -11);
            this.imageCache.put(key, image);
        }
        return image;
    }

    private Image getBackTileImage() {
        return this.getTileImageCached((byte) 0, BACK_TILE_INDEX);
    }

    private Image getFrontTileImage(byte tile) {
        return this.getTileImageCached((byte) 0, tile);
    }

    /**
     * Cuts a 12x20 tile cell once and caches it under bit followed by index. Column is idx mod 10
     * − 1, row is idx / 10, and bit 0 adds 80 pixels down. Face tile 15 comes from sheet position
     * (48,100), and back tile 38 in hand style from (84,60).
     */
    private Image getTileImageCached(byte bit, byte idx) {
        StringBuffer buffer = new StringBuffer().append("").append(bit).append(idx);
        Image img = (Image) this.imageCache.get(buffer.toString());
        if (img == null) {
            img = Image.createImage(12, 20);
            ImageUtil.drawImage(img.getGraphics(), this.tileSheet, (idx % 10 - 1) * -12, idx / 10 * -20 - (1 - bit) * 80);
            this.imageCache.put(buffer.toString(), img);
        }
        return img;
    }

    /**
     * Loads the play assets in eleven steps, one per pass of run's step 50. `screenState` stays
     * 50, so paint draws the bar, which fills as `loadStep` rises.
     */
    private void loadNextAsset() {
        this.screenState = 50;
        switch (this.loadStep) {

            case 0:
                this.repaint();
                this.tileAnimBase = ImageUtil.loadImage("/imgs/cr.png");
                this.loadStep = 1;
                break;

            case 1:
                this.repaint();
                this.chiFrameImages = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/11.png"), 30, 30);
                this.pongFrameImages = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/22.png"), 30, 30);
                this.loadStep = 2;
                break;

            case 2:
                this.repaint();
                this.tileAnimImages[0] = ImageUtil.loadImage("/imgs/1.png");
                this.tileAnimImages[1] = ImageUtil.loadImage("/imgs/2.png");
                this.tileAnimImages[2] = ImageUtil.loadImage("/imgs/3.png");
                this.tileAnimImages[3] = ImageUtil.loadImage("/imgs/4.png");
                this.loadStep = 3;
                break;

            case 3:
                this.gangFrameImages = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/f11.png"), 30, 30);
                this.discardFrames = ImageUtil.resizeImage(ImageUtil.loadImage("/imgs/zd.png"), 30, 30);
                this.repaint();
                this.loadStep = 4;
                break;

            case 4:
                this.repaint();
                this.drawBanner = ImageUtil.loadImage("/imgs/draw.png");
                this.tenMarkImage = ImageUtil.loadImage("/imgs/ten.png");
                this.tileSheet = ImageUtil.loadImage("/imgs/tiles.png");
                this.loadStep = 5;
                break;

            case 5:
                this.repaint();
                this.windSheet = ImageUtil.loadImage("/imgs/winds.png");
                this.windBaseImage = ImageUtil.loadImage("/imgs/windbase.png");
                this.numImage = ImageUtil.loadImage("/imgs/num.png");
                this.loadStep = 6;
                break;


            case 6:
                this.repaint();
                this.tableBackground = ImageUtil.loadImage("/imgs/table.png");
                this.loadStep = 7;
                break;


            case 7:
                this.repaint();
                this.chixImage = ImageUtil.loadImage("/imgs/chix.png");
                this.chiImage = ImageUtil.loadImage("/imgs/chi.png");
                this.loadStep = 8;
                break;


            case 8:
                this.repaint();
                this.pengxImage = ImageUtil.loadImage("/imgs/pengx.png");
                this.pengImage = ImageUtil.loadImage("/imgs/peng.png");
                this.loadStep = 9;
                break;


            case 9:
                this.repaint();
                this.gangxImage = ImageUtil.loadImage("/imgs/gangx.png");
                this.gangImage = ImageUtil.loadImage("/imgs/gang.png");
                this.loadStep = 10;
                break;


            case 10:
                // Last step: resets for the next game, starts dealing at step 0 and drops the bar
                // frame.
                this.loadStep = 0;
                this.stepIndex = 0;
                this.longImage = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * State 20: fire wins on the discard. Other keys change nothing, and the prompt stays.
     */
    private void handleRonKey(int keyCode) {
        if (this.getGameAction(keyCode) == Canvas.FIRE) {
            this.stepIndex = -1;
            this.declareWin();
        } else if (!this.players[this.getOpponentIndex()].isDeclared()) {
        }
    }

    /**
     * Win on a discard: the waiting player becomes the winner, the hands show (21), and step 12
     * moves to the settle prompt.
     */
    private void declareWin() {
        System.out.println("-------------------------------------------------->huo");
        this.screenState = 21;
        this.currentPlayer = this.getOpponentIndex();
        this.repaint();
        this.stepIndex = 12;
    }

    /**
     * State 19: left and right cycle the waiting player's claim options, down returns to the
     * yes/no prompt (17), and fire claims the first option.
     */
    private void handleClaimChoiceKey(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.LEFT:
                this.players[this.getOpponentIndex()].rotateCandidatesBackward();
                this.repaint();
                break;
            case Canvas.RIGHT:
                this.players[this.getOpponentIndex()].rotateCandidatesForward();
                this.repaint();
                break;
            case Canvas.DOWN:
                this.enterClaimPrompt();
                break;
            case Canvas.FIRE:
                this.makeClaim();
                break;
            default:
                break;
        }
    }

    /**
     * State 17: up opens the claim options, and fire passes. On a pass advanceTurn gives the turn
     * to the human, who then draws normally.
     */
    private void handleClaimKey(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                this.stepIndex = -1;
                this.enterClaimMenu();
                break;
            case Canvas.FIRE:
                this.stepIndex = -1;
                this.advanceTurn();
                break;
            default:
                break;
        }
    }

    private void enterClaimMenu() {
        this.screenState = 19;
        this.repaint();
    }

    /**
     * State 15: left and right cycle kong options when there is more than one, down returns to the
     * offer (14), and fire declares the first option.
     */
    private void handleKongChoiceKey(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.LEFT:
                if (this.players[this.getCurrentPlayerIndex()].getCandidateCount() != 1) {
                    this.players[this.getCurrentPlayerIndex()].rotateCandidatesBackward();
                    this.repaint();
                }
                break;
            case Canvas.RIGHT:
                if (this.players[this.getCurrentPlayerIndex()].getCandidateCount() != 1) {
                    this.players[this.getCurrentPlayerIndex()].rotateCandidatesForward();
                    this.repaint();
                }
                break;
            case Canvas.DOWN:
                this.enterGangPrompt();
                break;
            case Canvas.FIRE:
                this.declareKong();
                break;
            default:
                break;
        }
    }

    /**
     * Applies the first kong option, starts the kong animation (mode 3 from 50), draws a
     * replacement tile, and lets afterDraw check for a win or another kong.
     */
    public void declareKong() {
        this.screenState = 5;
        this.players[this.getCurrentPlayerIndex()].applyAction(this.players[this.getCurrentPlayerIndex()].getFirstCandidate());
        this.slideOffset = 50;
        this.slideMode = 3;
        boolean canWin = this.players[this.getCurrentPlayerIndex()].takeTile(this.windTracker.drawReplacement());
        this.repaint();
        this.afterDraw(canWin);
    }

    /**
     * State 14: up opens the kong options. Left and right move the discard cursor and decline the
     * kong, down declines without moving, and fire discards the tile under the cursor.
     */
    private void handleKongOfferKey(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                this.stepIndex = -1;
                this.enterDecisionMenu();
                break;
            case Canvas.LEFT:
                this.stepIndex = -1;
                this.players[this.getCurrentPlayerIndex()].retreatCursor();
                this.repaint();
                this.screenState = 5;
                break;
            case Canvas.RIGHT:
                this.stepIndex = -1;
                this.players[this.getCurrentPlayerIndex()].advanceCursor();
                this.repaint();
                this.screenState = 5;
                break;
            case Canvas.DOWN:
                this.stepIndex = -1;
                this.screenState = 5;
                break;
            case Canvas.FIRE:
                this.stepIndex = -1;
                this.discardTile();
                break;
            default:
                break;
        }
    }

    private void enterDecisionMenu() {
        this.screenState = 15;
        this.repaint();
    }

    /**
     * State 13: any key with a game action ends the hand. When either score is at or below 0, the
     * game ends and the human's result decides what follows. Otherwise settleHand deals the next
     * hand.
     */
    private void handleSettleKey(int keyCode) {
        if (this.getGameAction(keyCode) > 0) {
            if (this.players[0].getScore() <= 0 || this.players[1].getScore() <= 0) {
                // Human at index 0 with points left wins. While `app.targetCity` is not −1 after
                // recordResult, that value becomes DIREN and the next battle starts. Otherwise the
                // game moves to victory or selection, and in mode 0 to the prompt if "sms0" is not
                // recorded as paid.
                if (this.players[0].getScore() > 0 && this.players[0].isEastSeat()) {
                    this.app.recordResult(0);
                    if (this.app.targetCity != -1) {
                        this.targetCharacter = this.app.targetCity;
                        this.saveAndStart();
                        this.loopActive = false;
                    } else {
                        if (this.app.campaignWon) {
                            this.screen = 30;
                        } else {
                            this.screen = 2;
                        }
                        if (this.app.getMode() == 0) {
                            if (PaymentChecker.isPaid("sms0")) {
                                this.screen = 2;
                            } else {
                                this.screen = 31;
                            }
                        }
                        this.loopActive = false;
                    }
                } else if (this.players[0].isEastSeat()) {
                    this.app.recordResult(1);
                    this.resetToMenu();
                }
                if (this.players[1].getScore() > 0 && this.players[1].isEastSeat()) {
                    this.app.recordResult(0);
                    System.out.println((new StringBuffer()).append("point=").append(this.players[0].getScore()).toString());
                    if (this.app.targetCity != -1) {
                        this.targetCharacter = this.app.targetCity;
                        this.saveAndStart();
                        this.loopActive = false;
                    } else {
                        if (this.app.campaignWon) {
                            this.screen = 30;
                        } else {
                            this.screen = 2;
                        }
                        if (this.app.getMode() == 0) {
                            if (PaymentChecker.isPaid("sms0")) {
                                this.screen = 2;
                            } else {
                                this.screen = 31;
                            }
                        }
                        this.loopActive = false;
                    }
                } else if (this.players[1].isEastSeat()) {
                    this.app.recordResult(1);
                    this.resetToMenu();
                }
            } else {
                this.settleHand();
            }
        }
    }

    /**
     * State 12: any key with a game action scores the winning hand (state 13).
     */
    private void handleConfirmKey(int keyCode) {
        if (this.getGameAction(keyCode) > 0) {
            this.scoreHand();
            this.stepIndex = -1;
        }
    }

    /**
     * Builds the list of winning patterns and adds up the fan count.
     */
    private void scoreHand() {
        // Adds fan for each pattern the winner's hand shows: 1 each for the first twelve tests, 2
        // for three triplets and seven pairs, 3 for all pungs, little dragons, half flush and
        // outside hand, and 6 for full flush and all dragons. For example, a closed self-draw full
        // flush gives 1+1+6 = 8.
        this.fanText = "";
        this.handPaid = false;
        this.screenState = 13;
        // Bonus tiles are counted into the winner's hand first, because drawScores adds that count
        // to `fanCount`.
        this.players[this.currentPlayer].countBonusTiles(this.windTracker.getBonusTiles(this.players[this.currentPlayer].isDeclared()));
        // Self-draw: the winner is the player whose turn it is.
        if (this.currentPlayer == this.getCurrentPlayerIndex()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("自摸").toString();
        }
        if (this.players[this.currentPlayer].hasWind(this.windTracker.getWind())) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("庄家").toString();
        }
        if (this.players[this.currentPlayer].hasRedDragon()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("红中").toString();
        }
        if (this.players[this.currentPlayer].hasGreenDragon()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("发财").toString();
        }
        if (this.players[this.currentPlayer].hasWhiteDragon()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("白板").toString();
        }
        if (this.players[this.currentPlayer].isAllChowsAndPair()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("平胡").toString();
        }
        if (this.players[this.currentPlayer].isDuanYao()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("断幺九").toString();
        }
        if (this.players[this.currentPlayer].hasPureDoubleChow()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("一般高").toString();
        }
        if (this.players[this.currentPlayer].isClosed()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("被点炮").toString();
        }
        if (this.players[this.currentPlayer].isDeclared()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("听牌").toString();
        }
        if (this.players[this.currentPlayer].hasStraight()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("一条龙").toString();
        }
        if (this.players[this.currentPlayer].isMixedOutsideHand()) {
            this.fanCount++;
            this.fanText = new StringBuffer().append(this.fanText).append("混幺九").toString();
        }
        if (this.players[this.currentPlayer].hasThreeTriplets()) {
            this.fanCount += 2;
            this.fanText = new StringBuffer().append(this.fanText).append("三同刻").toString();
        }
        if (this.players[this.currentPlayer].isAllPungs()) {
            this.fanCount += 3;
            this.fanText = new StringBuffer().append(this.fanText).append("碰碰胡").toString();
        }
        if (this.players[this.currentPlayer].hasLittleThreeDragons()) {
            this.fanCount += 3;
            this.fanText = new StringBuffer().append(this.fanText).append("小三元").toString();
        }
        if (this.players[this.currentPlayer].isSevenPairs()) {
            this.fanCount += 2;
            this.fanText = new StringBuffer().append(this.fanText).append("七对").toString();
        }
        if (this.players[this.currentPlayer].isHalfFlush()) {
            this.fanCount += 3;
            this.fanText = new StringBuffer().append(this.fanText).append("混一色").toString();
        }
        if (this.players[this.currentPlayer].isOutsideHand()) {
            this.fanCount += 3;
            this.fanText = new StringBuffer().append(this.fanText).append("全带幺").toString();
        }
        if (this.players[this.currentPlayer].isFullFlush()) {
            this.fanCount += 6;
            this.fanText = new StringBuffer().append(this.fanText).append("清一色").toString();
        }
        if (this.players[this.currentPlayer].hasAllDragons()) {
            this.fanCount += 6;
            this.fanText = new StringBuffer().append(this.fanText).append("大三元").toString();
        }
        this.repaint();
    }

    /**
     * State 6: fire accepts the self-draw win. Other keys leave the prompt showing.
     */
    private void handleSelfDrawKey(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.FIRE:
                this.stepIndex = -1;
                this.selfDrawWin();
                break;
            default:
                break;
        }
    }

    /**
     * Self-draw win: the turn player becomes the winner, all hands show (11), and step 12 follows.
     */
    public void selfDrawWin() {
        System.out.println("---------------------------->selfHou");
        this.screenState = 11;
        this.currentPlayer = this.getCurrentPlayerIndex();
        this.repaint();
        this.stepIndex = 12;
    }

    /**
     * State 10: fire on an exhausted wall goes straight to the next hand, with no payment.
     */
    private void handleDrawnGameKey(int keyCode) {
        if (this.getGameAction(keyCode) == Canvas.FIRE) {
            this.settleHand();
        }

    }

    /**
     * Prepares the next hand. After a win by a non-dealer, the winner moves to index 0 as dealer,
     * and the wind advances when that dealer is the human. An exhausted hand keeps the dealer.
     * Both hands and the wall reset, and dealing restarts at step 1.
     */
    private void settleHand() {
        System.out.println((new StringBuffer()).append("----------------->m_btHou=").append(this.currentPlayer).toString());
        switch (this.app.getMode()) {
            case 0:
                if (this.screenState != 10 && !this.players[this.currentPlayer].isDealer()) {
                    // A new array puts the winner first. Because index 0 receives the first block
                    // and draw, the new dealer starts the next hand.
                    this.players = new HandAnalyzer[]{this.players[this.currentPlayer], this.players[(this.currentPlayer + 1) % 2]};
                    this.players[0].setDealer(true);
                    this.players[1].setDealer(false);
                    this.app.settings.put("BANKER", this.players[0].isEastSeat() ? "HUMAN" : "HANDHELD");
                    this.app.settings.save();
                    // The wind only advances when the human becomes dealer, and is then saved as
                    // WIND.
                    if (this.players[0].isEastSeat()) {
                        this.windTracker.nextWind();
                        this.app.settings.put("WIND", new StringBuffer().append("").append(this.windTracker.getWind()).toString());
                        this.app.settings.save();
                    }
                }
                this.screenState = 1;
                for (byte seat = 0; seat < this.players.length; seat++) {
                    this.players[seat].reset();
                }
                break;

            case 1:
            case 2:
                if (this.screenState != 10 && !this.players[this.currentPlayer].isDealer()) {
                    this.players = new HandAnalyzer[]{this.players[this.currentPlayer], this.players[(this.currentPlayer + 1) % 2]};
                    this.players[0].setDealer(true);
                    this.players[1].setDealer(false);
                    this.app.settings.put("BANKER", this.players[0].isEastSeat() ? "HUMAN" : "HANDHELD");
                    this.app.settings.save();
                    if (this.players[0].isEastSeat()) {
                        this.windTracker.nextWind();
                        this.app.settings.put("WIND", new StringBuffer().append("").append(this.windTracker.getWind()).toString());
                        this.app.settings.save();
                    }
                }
                this.screenState = 1;
                for (byte seat = 0; seat < this.players.length; seat++) {
                    this.players[seat].reset();
                }
                break;
            default:
                break;
        }
        this.windTracker.reset();
        turnCounter = -1;

        this.fanCount = PHASE_IDLE;
        this.stepIndex = 1;
    }

    /**
     * The human's own turn (states 5 and 9): up declares ready if the hand is closed, left and
     * right move the cursor, down cancels the declaration, and fire discards.
     */
    private void handleDiscardSelect(int keyCode) {
        // The human's own turn (states 5 and 9). Each key calls the turn methods directly, so
        // discardTile runs on the UI thread.
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                if (this.players[this.getCurrentPlayerIndex()].isClosed()) {
                    this.enterReadyDeclaration();
                }
                break;
            case Canvas.LEFT:
                this.players[this.getCurrentPlayerIndex()].retreatCursor();
                this.repaint();
                break;
            case Canvas.RIGHT:
                this.players[this.getCurrentPlayerIndex()].advanceCursor();
                this.repaint();
                break;
            // Down works only while a declaration is pending, and returns to normal play.
            case Canvas.DOWN:
                if (this.players[this.getCurrentPlayerIndex()].isPending()) {
                    this.screenState = 5;
                    this.players[this.getCurrentPlayerIndex()].clearPending();
                    this.repaint();
                }
                break;
            case Canvas.FIRE:
                this.discardTile();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the current hand as pending ready (state 9). discardTile confirms the declaration only
     * if the hand left afterwards satisfies isWinningHand.
     */
    public void enterReadyDeclaration() {
        this.screenState = 9;
        this.players[this.getCurrentPlayerIndex()].markPending();
        this.repaint();
    }

    /**
     * Alternates 0 and 1: the pre-increment followed by mod 2 turns 0 into 1 and 1 into 0.
     */
    public void toggleHintIndex() {
        this.hintIndex = (byte) (++this.hintIndex % 2);
    }

    /**
     * Pre-incrementing turnCounter moves the turn to the other player before they take the next
     * wall tile. takeTile reports whether that tile lets them win.
     */
    public void advanceTurn() {
        // Pre-increment first, so the draw goes to the next player: from `turnCounter` 7 it
        // becomes 8 and player 0 draws.
        this.screenState = 5;
        boolean canWin = this.players[++turnCounter % 2].takeTile(this.windTracker.draw());
        this.repaint();
        this.afterDraw(canWin);
    }

    /**
     * After a draw: a possible win is offered first, a ready hand discards automatically (step 7),
     * and any other hand is checked for a kong.
     */
    private void afterDraw(boolean canWin) {
        if (canWin) {
            this.offerWin();
        } else if (!this.players[this.getCurrentPlayerIndex()].isDeclared()) {
            this.checkKong();
        } else {
            this.stepIndex = 7;
        }
    }

    /**
     * A kong is offered only when the hand can make one and fewer than four kongs exist. Without
     * one, the computer starts choosing a discard, and the human is left in state 5 to pick.
     */
    private void checkKong() {
        if (this.players[this.getCurrentPlayerIndex()].canSelfKong() && this.windTracker.getKongCount() != 4) {
            this.offerKong();
        } else if (!this.players[this.getCurrentPlayerIndex()].isEastSeat()) {
            this.queueDiscardCheck();
        }
    }

    /**
     * Picks the computer's discard, then lets step 8 walk the cursor there one place per pass.
     */
    private void queueDiscardCheck() {
        this.players[this.getCurrentPlayerIndex()].computeDiscardIndex();
        this.stepIndex = 8;
    }

    /**
     * Moves the computer's cursor one step toward its chosen discard; returns false once it is there.
     */
    public boolean checkAutoDiscard() {
        // Direction depends on which half of the hand the cursor is in, not on where the target
        // lies. A computer hand of 13 with the cursor at 8 (above 6) retreats. The loop runs until
        // the cursor equals the discard index.
        if (this.players[this.getCurrentPlayerIndex()].getCursor() == this.players[this.getCurrentPlayerIndex()].getDiscardIndex()) {
            return false;
        }
        if (this.players[this.getCurrentPlayerIndex()].isEastSeat() && this.players[this.getCurrentPlayerIndex()].getCursor() < this.players[this.getCurrentPlayerIndex()].getTileCount() / 2 + 1 || !this.players[this.getCurrentPlayerIndex()].isEastSeat() && this.players[this.getCurrentPlayerIndex()].getCursor() > this.players[this.getCurrentPlayerIndex()].getTileCount() / 2) {
            this.players[this.getCurrentPlayerIndex()].retreatCursor();
        } else {
            this.players[this.getCurrentPlayerIndex()].advanceCursor();
        }
        this.repaint();
        return true;
    }

    /**
     * The human gets the offer prompt (14). The computer declares through step 16 on run's next
     * pass.
     */
    private void offerKong() {
        if (this.players[this.getCurrentPlayerIndex()].isEastSeat()) {
            this.enterGangPrompt();
        } else {
            this.stepIndex = 16;
        }
    }

    /**
     * Resets `hintIndex`, so the prompt starts with the drawn tile and button 0 lit.
     */
    private void enterGangPrompt() {
        this.screenState = 14;
        this.hintIndex = 0;
    }

    /**
     * The human sees the win prompt (6). The computer wins through step 11.
     */
    private void offerWin() {
        if (this.players[this.getCurrentPlayerIndex()].isEastSeat()) {
            this.enterWinPrompt();
        } else {
            this.stepIndex = 11;
        }
    }

    private void enterWinPrompt() {
        this.screenState = 6;
        this.hintIndex = 0;
    }

    /**
     * All tiles are dealt, so both hands sort before play begins (state 4).
     */
    public void beginRound() {
        this.screenState = 4;
        for (byte seat = 0; seat < this.players.length; seat++) {
            this.players[seat].sortTiles();
        }
        this.repaint();
    }

    /**
     * Single-tile deal after the blocks. Returns 3 to deal again after player 0's tile, and 4 once
     * player 1 has its tile.
     */
    public byte dealTile() {
        this.screenState = 3;
        this.players[++turnCounter % 2].addTile(this.windTracker.draw());
        this.repaint();
        return (byte) (this.getCurrentPlayerIndex() != 1 ? 3 : 4);
    }


    /**
     * Deals the wall's next four tiles to the next player. Returns 3 once player 1 holds 12
     * tiles, so the single-tile deal takes over.
     */
    public byte dealBlock() {
        // From −1, `turnCounter` runs 0…5: each player gets three blocks, reaching 12 tiles, and
        // the return switches to 3 after player 1's third.
        this.screenState = 2;
        this.players[++turnCounter % 2].addTiles(this.windTracker.dealBlock());
        this.repaint();
        return (byte) (this.getCurrentPlayerIndex() == 1 && this.players[this.getCurrentPlayerIndex()].getTileCount() == 12 ? 3 : 2);
    }

    /**
     * Shows the wall alone (state 1) before dealing.
     */
    public void startDeal() {
        this.screenState = 1;
        this.repaint();
    }

    /**
     * Shows the hands and wall after a win (state 12) until a key is pressed.
     */
    public void enterSettle() {
        this.screenState = 12;
        this.repaint();
    }

    /**
     * Exhausted wall: reveals every hand with the banner (state 10).
     */
    public void enterDrawState() {
        this.screenState = 10;
        this.repaint();
    }

    /**
     * Discards the cursor tile, then checks what the waiting player may do, in this order: win on
     * it, exhausted wall (20 discards from the waiting player), claim it, or simply take the next
     * turn (step 5).
     */
    public void discardTile() {
        this.screenState = 7;
        this.players[this.getCurrentPlayerIndex()].pushHistory();
        // A pending declaration is settled at the discard: confirmed if isWinningHand holds,
        // otherwise dropped.
        if (this.players[this.getCurrentPlayerIndex()].isPending()) {
            this.players[this.getCurrentPlayerIndex()].clearPending();
            if (this.players[this.getCurrentPlayerIndex()].isWinningHand()) {
                this.players[this.getCurrentPlayerIndex()].markDeclared();
            }
        }
        this.repaint();
        // Winning on a discard also needs at least one scoring pattern, checked by canWinWithTile.
        if (this.players[this.getOpponentIndex()].checkWinWithTile(this.players[this.getCurrentPlayerIndex()].lastHistory()) && this.canWinWithTile()) {
            this.offerRon();
        } else if (this.players[this.getOpponentIndex()].getHistorySize() == 20) {
            this.stepIndex = 10;
        } else if (!this.players[this.getOpponentIndex()].isDeclared() && this.players[this.getOpponentIndex()].collectCandidates(this.players[this.getCurrentPlayerIndex()].lastHistory())) {
            this.offerClaim();
        } else {
            this.stepIndex = 5;
        }
    }

    private void playSound(byte[] data) {
        if (this.app.soundOn) {
        }
    }

    /**
     * A win on a discard needs at least one scoring pattern. The list matches scoreHand
     * except for self-draw and ready, so the two must be kept in step.
     */
    private boolean canWinWithTile() {
        // Tested on the waiting player's hand, the one that did not discard.
        return this.players[this.getOpponentIndex()].isClosed() || this.players[this.getOpponentIndex()].hasWind(this.windTracker.getWind())
                || this.players[this.getOpponentIndex()].hasRedDragon() || this.players[this.getOpponentIndex()].hasGreenDragon()
                || this.players[this.getOpponentIndex()].hasWhiteDragon() || this.players[this.getOpponentIndex()].isAllChowsAndPair()
                || this.players[this.getOpponentIndex()].isDuanYao() || this.players[this.getOpponentIndex()].hasPureDoubleChow()
                || this.players[this.getOpponentIndex()].hasStraight() || this.players[this.getOpponentIndex()].isMixedOutsideHand()
                || this.players[this.getOpponentIndex()].hasThreeTriplets() || this.players[this.getOpponentIndex()].isAllPungs()
                || this.players[this.getOpponentIndex()].hasLittleThreeDragons() || this.players[this.getOpponentIndex()].isSevenPairs()
                || this.players[this.getOpponentIndex()].isHalfFlush() || this.players[this.getOpponentIndex()].isOutsideHand()
                || this.players[this.getOpponentIndex()].isFullFlush() || this.players[this.getOpponentIndex()].hasAllDragons();
    }

    /**
     * The human gets the win prompt (20). The computer wins at once.
     */
    private void offerRon() {
        if (this.players[this.getOpponentIndex()].isEastSeat()) {
            this.enterHuPrompt();
        } else {
            this.declareWin();
        }
    }

    private void enterHuPrompt() {
        this.screenState = 20;
        this.hintIndex = 0;
    }

    /**
     * The human gets the claim prompt (17). The computer claims through step 18.
     */
    private void offerClaim() {
        if (this.players[this.getOpponentIndex()].isEastSeat()) {
            this.enterClaimPrompt();
        } else {
            this.stepIndex = 18;
        }
    }

    /**
     * The claimer takes the turn (`turnCounter` +1) and applies the first option. The discarder's
     * box lights red, the animation for the meld type starts, and the tile leaves the discard row.
     * A human kong draws a replacement, a human chow or pung waits for a discard, and the computer
     * goes on to choose its discard.
     */
    public void makeClaim() {
        this.screenState = 5;
        this.turnCounter++;
        this.players[this.getCurrentPlayerIndex()].applyAction(this.players[this.getCurrentPlayerIndex()].getFirstCandidate());
        if (this.players[this.getCurrentPlayerIndex()].isEastSeat()) {
            // The discarder's avatar box lights for 30 paints.
            this.opponentBoxLit = 1;
            this.selfBoxLit = 0;
            this.boxLitFrames = 30;
        } else {
            this.opponentBoxLit = 0;
            this.selfBoxLit = 1;
            this.boxLitFrames = 30;
        }
        switch (this.players[this.getCurrentPlayerIndex()].getFirstCandidate().getType()) {
            case 4:
            case 5:
            case 6:
                this.slideOffset = 40;
                this.slideMode = 1;
                break;
            case 7:
                this.slideOffset = 40;
                this.slideMode = 2;
                break;
            case 9:
                this.slideOffset = 50;
                this.slideMode = 3;
                break;
            default:
                break;
        }
        // After the increment, the opponent index is the discarder, so this removes the claimed
        // tile from its row.
        this.players[this.getOpponentIndex()].popHistory();
        this.repaint();
        if (this.players[this.getCurrentPlayerIndex()].isEastSeat()) {
            if (this.players[this.getCurrentPlayerIndex()].getFirstCandidate().getType() == 9) {
                this.drawReplacement();
            }
        } else {
            this.queueDiscardCheck();
        }
    }

    /**
     * Kong replacement for the human after claiming a kong. The tile comes from `drawReplacement`,
     * and afterDraw then checks for a win or another kong.
     */
    private void drawReplacement() {
        this.screenState = 5;
        boolean canWin = this.players[this.getCurrentPlayerIndex()].takeTile(this.windTracker.drawReplacement());
        this.repaint();
        this.afterDraw(canWin);
    }

    /**
     * Claim prompt with `hintIndex` reset, so the first bubble image shows.
     */
    private void enterClaimPrompt() {
        this.screenState = 17;
        this.repaint();
        this.hintIndex = 0;
    }

    /**
     * The player not on turn: 1 when `turnCounter` is even and 0 when it is odd.
     */
    private byte getOpponentIndex() {
        return (byte) ((this.turnCounter + 1) % 2);
    }

    /**
     * Result frame with red 2-pixel edges at top and bottom and a pale fill inside.
     */
    public void drawResultFrame(Graphics or, int x, int y, int width, int height) {
        or.setColor(255, 0, 0);
        or.fillRect(x, y, width, 2);
        or.fillRect(x, y + height - 2, width, 2);
        or.setColor(209, 213, 96);
        or.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * New mode-0 campaign: drops the menu art and opens the ruler choice at screen 2, since
     * sub-state 63 cleared the saved ruler.
     */
    private void startNewCampaign() {
        this.releaseMenuImages();
        this.app.setMode(0);
        this.screen = 2;
        this.subState = 0;
        this.animFrame = -1;
    }

    /**
     * Starts mode 0 from the "juqing" store. Records 2..10 restore cityOwners[0..8], the nine map
     * slots.
     */
    private void resumeCampaign() {
        this.releaseMenuImages();
        this.hasSavedGame = false;
        this.app.setMode(0);
        this.screen = 2;
        this.loopActive = false;
        this.subState = 0;
        this.animFrame = -1;
        this.loadRecordStore("juqing", 11);
    }

    /**
     * New conquest. Clearing `resumeLoaded` makes the own pick start fresh on screen 3.
     */
    private void startNewConquest() {
        this.releaseMenuImages();
        this.app.setMode(1);
        if (PaymentChecker.isPaid("sms1")) {
            this.screen = 2;
        } else {
            this.screen = 999;
        }
        this.subState = 0;
        this.animFrame = -1;
        this.resumeLoaded = false;
    }

    /**
     * Continues mode 1 from the HUMAN setting. A saved pick skips to the opponent choice, and −1
     * starts the own pick at character 0.
     */
    private void resumeConquest() {
        this.releaseMenuImages();
        this.hasSavedGame = false;
        this.app.setMode(1);
        if (PaymentChecker.isPaid("sms1")) {
            this.screen = 2;
        } else {
            this.screen = 999;
        }
        this.subState = 0;
        this.animFrame = -1;
        System.out.println("----------------------------!!");
        this.loopActive = false;
        this.setCursor(Integer.parseInt(this.app.settings.get("HUMAN")));
        if (this.cursorIndex != -1) {
            this.app.currentLord = this.cursorIndex;
            this.selectionMade = true;
            this.resumeLoaded = true;
            int index = 0;
            // Starts the scan at character 0 and stops at the first that is neither the player's
            // pick nor recorded. Each record found overwrites `app.currentLord`, so the value set
            // above holds only when no record turns up.
            while (this.getCursor() == index || this.loadRecordStore((new StringBuffer()).append("renwu").append(index).toString(), 2)) {
                if (++index == 18) {
                    index = 0;
                }
            }

            this.setOpponent((index + 18) % 18);
        } else {
            this.setCursor(0);
        }
    }

    /**
     * Practice mode, gated on the "sms2" payment like the other modes.
     */
    private void startPractice() {
        this.releaseMenuImages();
        this.app.setMode(2);
        if (PaymentChecker.isPaid("sms2")) {
            this.screen = 2;
        } else {
            this.screen = 31;
        }
        this.subState = 0;
        this.animFrame = -1;
    }

    /**
     * Saves opponent and ruler, drops the board art and sets `screen` to 4. run then loads the
     * game on its next pass.
     */
    public void saveAndStart() {
        this.app.settings.put("DIREN", new StringBuffer().append("").append(this.targetCharacter).toString());
        this.app.settings.put("JUNZHU", new StringBuffer().append("").append(this.ownLord).toString());
        this.app.settings.save();
        this.releaseBoardImages();
        this.screen = 4;
    }

    /**
     * Saves the chosen opponent as HANDHELD and starts loading, without touching `app.targetCity`.
     */
    public void saveHandheldAndStart() {
        this.app.settings.put("HANDHELD", new StringBuffer().append("").append(this.opponentCursor).toString());
        this.app.settings.save();
        this.releaseBoardImages();
        this.screen = 4;
    }


    /**
     * Like saveHandheldAndStart, but also stores the opponent in `app.targetCity`, which
     * handleSettleKey reads after a win.
     */
    public void saveChoiceAndStart() {
        this.app.settings.put("HANDHELD", new StringBuffer().append("").append(this.opponentCursor).toString());
        this.app.settings.save();
        this.app.targetCity = this.opponentCursor;
        this.releaseBoardImages();
        this.screen = 4;
    }


    /**
     * Ends play: run leaves its screen-5 loop and shows the title prompt, and the play sprites are
     * dropped.
     */
    public void resetToMenu() {
        this.loopActive = false;
        this.screen = 1;
        this.subState = 0;
        this.releaseFrameImages();
    }

    /**
     * Loads the victory art and the map once, then draws a pale panel with the victory image
     * between two bars.
     */
    public void drawVictoryScreen(Graphics or) {
        if (this.victoryImage == null) {
            this.victoryImage = ImageUtil.loadImage("/imgs/shengli.png");
            this.boardImage = ImageUtil.loadImage("/imgs/map.png");
        }
        System.out.println("---------------------------------------------->333333333333333333333");
        or.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        or.setColor(239, 243, 196);
        or.fillRect(0, 67, 176, 104);
        or.setColor(0);
        or.fillRect(19, 77, 138, 84);
        ImageUtil.drawImage(or, this.victoryImage, 19, 74);
        drawPanelFrame(or, 0, 67, 7, 104);
        drawPanelFrame(or, 169, 67, 7, 104);
    }

    /**
     * run's step 30 calls this to request a repaint.
     */
    public void repaintNow() {
        this.repaint();
    }

    /**
     * Returns true when record 1 holds a non-negative byte. In that case it also sets
     * app.currentLord, clears app.campaignStarted, and copies records 2..count-1 into
     * cityOwners[0..count-3]. A missing or empty store returns false and changes nothing.
     */
    public boolean loadRecordStore(String name, int count) {
        // Stores are named per character ("renwu" + n) or for the campaign ("juqing"). Count 2
        // reads only record 1, and count 11 also restores nine map owners.
        boolean result = false;
        byte[] record = new byte[1];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, record, 0);
                byte value = record[0];
                if (value >= 0) {
                    result = true;
                    this.app.currentLord = value;
                    this.app.campaignStarted = false;
                    // Record ids start at 1, so for count 11 records 2..10 fill `cityOwners` 0..8.
                    for (int index = 2; index < count; index++) {
                        store.getRecord(index, record, 0);
                        this.app.cityOwners[index - 2] = record[0];
                    }
                } else {
                    result = false;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The store is closed even when reading fails, and the method then reports no record.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
        System.gc();
        return result;
    }

    /**
     * Writes the single byte 1 the same way saveBuyFlag does, and returns false if the write
     * failed.
     */
    public static boolean saveStoreFlag(String name, int first, int second) {
        // Both int parameters go unread. The written byte is always 1.
        byte[] record = new byte[1];
        int flag = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            record[0] = (byte) flag;
            if (store.getNumRecords() == 1) {
                store.setRecord(1, record, 0, 1);
            } else {
                store.addRecord(record, 0, 1);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.err.println("Exception caught while saving record");
            e.printStackTrace();
            return false;
        }

        System.gc();
        return true;
    }

    /**
     * SMS offer for entering mode 1 directly. keyPressed's screen-999 case answers it.
     */
    private void drawSmsPromptA(Graphics or) {
        or.setColor(0);
        or.fillRect(0, 0, 240, 320);
        or.setColor(128, 128, 128);
        or.setFont(smallFont);
        or.drawString("你想直接进到争霸", 240 / 2 - 30, 320 / 2 - 90, 33);
        or.drawString("模式吗？需2条短信", 240 / 2 - 30, 320 / 2 - 70, 33);
        or.drawString("（1元/条，不含通信费）", 240 / 2 - 30, 320 / 2 - 50, 33);
        or.drawString("你就可以进去领略争霸", 240 / 2 - 30, 320 / 2 - 30, 33);
        or.drawString("的胜利和乐趣，", 240 / 2 - 30, 320 / 2 - 10, 33);
        or.drawString("发送吗？", 240 / 2 - 30, 320 / 2 + 10, 33);
        or.drawString("#键退出,任意键发送", 240 / 2 - 30, 320 / 2 + 30, 33);
    }

    /**
     * SMS offer for practice or after a mode-0 campaign. keyPressed's screen-31 case answers it.
     */
    private void drawSmsPromptB(Graphics or) {
        or.setColor(0);
        or.fillRect(0, 0, 240, 320);
        or.setColor(128, 128, 128);
        or.setFont(smallFont);
        or.drawString("如果你还没有足够的", 240 / 2 - 30, 320 / 2 - 90, 33);
        or.drawString("必胜经验，可以先进", 240 / 2 - 30, 320 / 2 - 70, 33);
        or.drawString("入练习模式练习一下", 240 / 2 - 30, 320 / 2 - 50, 33);
        or.drawString("，只需发送2条短信（1元/条）", 240 / 2 - 30, 320 / 2 - 30, 33);
        or.drawString("你就可以轻易获得练习", 240 / 2 - 30, 320 / 2 - 10, 33);
        or.drawString("发送吗？", 240 / 2 - 30, 320 / 2 + 10, 33);
        or.drawString("#键退出,任意键发送", 240 / 2 - 30, 320 / 2 + 30, 33);
    }

}
