/*
 * Runs the whole game on one canvas: a loader thread started by the constructor loops in run()
 * roughly every 30 ms, switching on `screen` to show the splash, slide the menu panels, load
 * selection assets, let the player pick a lord, city or general, set up a round and then play it.
 * paint() draws whatever `screen`, `subState` and `stage` describe, while keyPressed and
 * pointerPressed change those same fields, so the thread, the input callbacks and painting work
 * together only through shared fields. During play, `nextAction` names the next step for the run
 * loop, and `stage` picks both the layers paint draws and the input handler that runs. The two
 * seats are HandAnalyzer objects chosen by `turnCounter % 2`. Images are loaded when first needed
 * and dropped in groups through the release methods.
 */
package com.midadex.mahjong;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.midadex.util.image.ImageLoader;

public class MahjongCanvas extends Canvas implements Runnable {
	/**
	 * Used for the blinking start prompt, the loading text and the centring sums; the settings
	 * overlay switches to its own monospace font.
	 */
	public Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Passed to PaymentChecker.confirm when the player taps on the payment prompt screen (screen
	 * 31).
	 */
	String idKey = "id";
	Image splashImage;
	private Image mapImage;
	private Image pieceImage;
	private Image kongmingImage;
	private Image main1Image;
	private Image main2Image;
	private Image main3Image;
	private Image main4Image;
	private Image main5Image;
	private Image main6Image;
	private Image aboutImage;
	private Image helpImage;
	private Image tableBackdropImage;
	private boolean paused = false;
	/**
	 * Set by resumeConquest; run() then opens screen 2 straight in the opponent-picking phase with
	 * the highlight on.
	 */
	private boolean resumed;
	/**
	 * Flipped every 200 ms by run() on screen 3 so the selection rectangles blink between red and
	 * white.
	 */
	private boolean highlightOn;
	/**
	 * Second phase of the selection screen. In modes 1 and 2 it means the player's own general is
	 * fixed and taps or keys now move opponentIndex.
	 */
	private boolean opponentSelecting;
	/**
	 * True while the map march plays; both input handlers return at once, and drawMarchAnimation
	 * clears it when the march ends.
	 */
	private boolean animating;
	/**
	 * Index 0–17 into the general grid drawn from Layout.portraitX/portraitY; char image files are
	 * numbered from index + 1.
	 */
	private int selectedIndex;
	private int opponentIndex;
	private Image boardImage;
	private Image fkImage;
	private Image caoImage;
	private Image sunImage;
	private Image liuImage;
	private Image czImage;
	/**
	 * Two frames of the city cursor, alternated by frameTick % 2 so the marker blinks.
	 */
	private Image[] czxzImages = new Image[2];
	private Image main7Image;
	/**
	 * Slots 0–18 are filled from the char00x…char18x files; the grid draws slots 1–18 at portrait
	 * positions 0–17.
	 */
	private Image[] charImages = new Image[19];
	/**
	 * Portraits of the three lords shown during the lord choice, indexed like the cursor 0–2.
	 */
	private Image[] commanderImages = new Image[3];
	/**
	 * One two-frame piece per city owner 0–2; owners of 3 or more get no piece on the map.
	 */
	private Image[][] pieceImages = new Image[3][2];
	private Image vsImage;
	/**
	 * Screen positions of the nine map cities. The same index is used for cityNames,
	 * midlet.cityOwners and midlet.cityGenerals; slots 0, 3 and 6 are the lords' home cities.
	 */
	int[] slotX = { 33, 3, 11, 93, 83, 41, 114, 87, 81 };
	int[] slotY = { 98, 66, 123, 30, 62, 27, 82, 132, 103 };
	/**
	 * Three captions shown under the lord choice, indexed by cursor 0–2.
	 */
	private String[] kingNames = { "\u5218\u5907 : \u8700\u56fd\u541b\u4e3b", "\u66f9\u64cd : \u9b4f\u56fd\u541b\u4e3b",
			"\u5b59\u6743 : \u5434\u56fd\u541b\u4e3b" };
	/**
	 * Nine city captions, indexed like slotX and shown under the map for the city at the cursor.
	 */
	private String[] cityNames = { "\u6210\u90fd", "\u6c49\u4e2d", "\u4e91\u5357", "\u6d1b\u9633", "\u9648\u7559",
			"\u957f\u5b89", "\u5efa\u4e1a", "\u957f\u6c99", "\u8346\u5dde" };
	private Image opponentAvatar;
	private Image selfAvatar;
	private Image drawBanner;
	private Image tenImage;
	private Image tileSheet;
	private Image windSheet;
	private Image tableImage;
	private Image windBaseImage;
	private Image winImage;
	/**
	 * Two frames each, picked by toggle (0 or 1) or by frameTick % 2.
	 */
	private Image[] cupImages = { ImageLoader.loadImage("/imgs/cup0.png"), ImageLoader.loadImage("/imgs/cup1.png") };
	private Image[] abilityImages = { ImageLoader.loadImage("/imgs/ablue.png"), ImageLoader.loadImage("/imgs/ared.png") };
	/**
	 * Index 0 is the plain skill bar, index 1 the lit bar; drawSkillBar and drawSkillIcons clip
	 * index 1 to one 16 px slot.
	 */
	private Image[] skillImages = { ImageLoader.loadImage("/imgs/skill.png"), ImageLoader.loadImage("/imgs/skills.png") };
	/**
	 * The two hands. endRound may rebuild this array so the dealer is always seats[0]; turnCounter
	 * % 2 picks the seat to act, isEastSeat marks the human's hand.
	 */
	private HandAnalyzer[] seats = { new HandAnalyzer(HandAnalyzer.SEAT_EAST), new HandAnalyzer(HandAnalyzer.SEAT_OTHER) };
	/**
	 * Keeps run()'s screen-5 inner loop going; returnToMenu, resumeCampaign and handleResultKey
	 * set it false to leave play.
	 */
	boolean looping = true;
	/**
	 * Next step for the screen-5 loop in run(). -1 matches no case, so the loop waits until input
	 * or a method stores a new step.
	 */
	public byte nextAction;
	/**
	 * Phase of the current hand: it selects the layers paint draws on screen 5 and the key and tap
	 * handler used. 50 is the asset loading bar.
	 */
	private byte stage;
	/**
	 * Seat that won the hand, set by selfWin or enterHuState and read by the result drawing and
	 * scoring.
	 */
	private byte actorSeat;
	public boolean helpShowing;
	public boolean restoring;
	/**
	 * Sheet 0 gives the smaller table tiles and sheet 1 the hand tiles; getTileImage reads sheet 0
	 * 80 px further down the tile sheet.
	 */
	public static final byte FACE_SHEET = 0;
	public static final byte BACK_SHEET = 1;
	/**
	 * Tile number that selects the back face in getTileImage.
	 */
	public static final byte BACK_TILE_INDEX = 38;
	public static final byte DEFAULT_SHEET = 1;
	/**
	 * Starts at -1 and is pre-incremented before each deal or draw, so the first tile goes to seat
	 * 0 and seats then alternate.
	 */
	private byte turnCounter;
	/**
	 * 0 or 1; picks the cup and bubble frame and which skill-bar slot is lit at stage 6.
	 */
	private byte toggle;
	/**
	 * Fan earned from hand patterns, summed by scoreHand and cleared when a round ends; drawScores
	 * adds the bonus-tile count.
	 */
	private byte fanCount;
	/**
	 * Set once drawScores has paid the hand that scoreHand counted; each hand pays once.
	 */
	private boolean handPaid;
	/**
	 * Lord chosen for the campaign, 0–2. When a lord is already stored it is derived as
	 * currentLord / 5, so 0, 5 and 10 give 0, 1 and 2.
	 */
	public int ownLord;
	/**
	 * General defending the chosen city; saveAndStart stores it as DIREN and run() uses it to pick
	 * the opponent's score.
	 */
	public int targetIndex;
	private Deck deck;
	/**
	 * Cache of cut tile and wind images keyed by sheet/tile or "w"+wind+position; replaced with a
	 * fresh table at each round setup.
	 */
	private Hashtable imageCache;
	/**
	 * Counts paints. Menu slides reset it to -1 so their next paint starts at 0, and the blink
	 * effects use its low bits.
	 */
	int frameTick = 0;
	/**
	 * Countdown for the claim effects; paint decrements it once per frame. The map march uses it
	 * as an up-counter instead.
	 */
	int animFrame;
	/**
	 * 0 means no effect; 1, 2 and 3 play the effects that makeClaim sets for candidate types 4–6,
	 * 7 and 9, and declareKong uses 3 as well. Play steps and input wait while it is non-zero.
	 */
	int animMode;
	/**
	 * Colour choice for the avatar boxes (1 = red) while boxLitFrames counts down one per paint.
	 */
	int opponentBoxLit;
	int selfBoxLit;
	int boxLitFrames;
	/**
	 * Current step 0–10 of loadAssets; the stage-50 bar uses it to draw its progress.
	 */
	int loadStep;
	/**
	 * Pause overlay with sound, animation, help and back-to-menu rows, opened with KEY_NUM1 during
	 * play.
	 */
	boolean showingSettings;
	private Image[] dropImages = new Image[4];
	private Image crImage;
	private Image[] effect1Images = new Image[2];
	private Image[] effect2Images = new Image[2];
	private Image[] effect1FlippedImages = new Image[2];
	private Image[] bombImages = new Image[2];
	private Image chixImage;
	private Image chiImage;
	private Image pengxImage;
	private Image pengImage;
	private Image gangxImage;
	private Image gangImage;
	private Image soundOnImage;
	private Image soundOffImage;
	private Image numberImage;
	private Image longImage;
	private MJ midlet;
	private Thread loader;
	boolean active;
	/**
	 * Menu state. A number ending in 1 slides a panel in, the next number is the interactive panel
	 * and the one after slides it out, then the menu jumps to returnState.
	 */
	int subState;
	/**
	 * Menu state to enter once the current slide-out ends.
	 */
	int returnState;
	/**
	 * Meaning depends on the screen: menu item, help page, lord 0–2, city 0–8 or settings row 0–3.
	 */
	int cursor = 0;
	/**
	 * Highlight positions per menu: row 0 the four main items, row 1 the three mode items, row 2
	 * two-item menus, row 3 the settings menu. Cursor 0 is the rightmost item.
	 */
	int[][] cursorXs = { { 121, 89, 57, 25 }, { 115, 75, 35 }, { 105, 44 }, { 118, 56 } };
	int[][] cursorYs = { { 90, 90, 90, 90 }, { 90, 90, 90 }, { 90, 90 }, { 90, 90 } };
	/**
	 * 0 splash, 1 menu, 2 selection loading, 3 selection, 4 round setup, 5 play, 30 victory, 31
	 * payment prompt.
	 */
	int screen;
	/**
	 * On the map it remembers the last tapped city so a second tap on it confirms the attack; in
	 * play it holds the index of the tapped tile.
	 */
	public int hoverIndex = 0;
	boolean tilePending = false;
	/**
	 * Shift that centres the 176x208 layout inside 240x320; paint translates by it and
	 * pointerPressed subtracts it from touches.
	 */
	int offsetX;
	int offsetY;
	String fanText;

	public MahjongCanvas(MJ midlet) {
		// (240 - 176) / 2 = 32 and (320 - 208) / 2 = 56, so a touch at (32, 56) maps to layout
		// point (0, 0).
		offsetX = (240 - 176) / 2;
		offsetY = (320 - 208) / 2;
		setFullScreenMode(true);
		active = true;
		this.midlet = midlet;
		tableBackdropImage = ImageLoader.loadImage("/imgs/tb.png");
		screen = 0;
		System.gc();
		// run() starts on screen 0 and shows the splash; the loop keeps going while active is
		// true.
		loader = new Thread(this);
		loader.start();
	}

	/**
	 * Drops the menu artwork before play or selection begins; helpImage and the backdrop stay. The
	 * start and resume methods call it.
	 */
	public void releaseMenuImages() {
		mapImage = null;
		pieceImage = null;
		kongmingImage = null;
		main1Image = null;
		main2Image = null;
		main3Image = null;
		main4Image = null;
		main5Image = null;
		main6Image = null;
		aboutImage = null;
		System.gc();
	}

	/**
	 * Drops the selection and map artwork; saveAndStart and the other starters call it before
	 * switching to round setup.
	 */
	public void releaseBoardImages() {
		boardImage = null;
		fkImage = null;
		caoImage = null;
		sunImage = null;
		liuImage = null;
		czImage = null;
		vsImage = null;
		main7Image = null;
		czxzImages[0] = null;
		czxzImages[1] = null;
		commanderImages[0] = null;
		commanderImages[1] = null;
		commanderImages[2] = null;
		// Empties the six slots inside the existing piece frame arrays rather than the arrays
		// themselves.
		pieceImages[0][0] = null;
		pieceImages[1][1] = null;
		pieceImages[2][0] = null;
		pieceImages[0][1] = null;
		pieceImages[1][0] = null;
		pieceImages[2][1] = null;
		for (int i = 0; i < charImages.length; i++) {
			charImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Drops the round's effect, label, sound and number images; returnToMenu calls it when play is
	 * left.
	 */
	public void releaseRoundImages() {
		dropImages[0] = null;
		dropImages[1] = null;
		dropImages[2] = null;
		dropImages[3] = null;
		crImage = null;
		effect1Images[0] = null;
		effect1Images[1] = null;
		effect2Images[0] = null;
		effect2Images[1] = null;
		effect1FlippedImages[0] = null;
		effect1FlippedImages[1] = null;
		bombImages[0] = null;
		bombImages[1] = null;
		chixImage = null;
		chiImage = null;
		pengxImage = null;
		pengImage = null;
		gangxImage = null;
		gangImage = null;
		soundOnImage = null;
		soundOffImage = null;
		numberImage = null;
		longImage = null;
		System.gc();
	}

	public void paint(Graphics g) {
		// All drawing below uses layout coordinates. Clearing 240x320 from the translated origin
		// is larger than the layout, so the whole visible layout area is blackened.
		g.translate(offsetX, offsetY);
		g.setFont(bodyFont);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
		// Wraps to 500, not 0, so a long-running counter never falls back under the 20–21
		// thresholds that the slide code tests.
		if (frameTick > 10000) {
			frameTick = 500;
		}
		frameTick++;
		switch (screen) {
		case 0: {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 240, 320);
			// paint can run before run() loads the splash or after it drops it, so the image is
			// loaded here when missing.
			if (splashImage == null) {
				splashImage = ImageLoader.loadImage("/imgs/mo.png");
			}
			// Centres the splash within the 176x208 layout.
			int x0 = (176 - splashImage.getWidth()) / 2;
			int y0 = (208 - splashImage.getHeight()) / 2;
			ImageLoader.drawImage(g, splashImage, x0, y0);
		}
			break;
		case 1:
			ImageLoader.drawImage(g, mapImage, 0, 0);
			ImageLoader.drawImage(g, kongmingImage, 0, 67);
			ImageLoader.drawImage(g, pieceImage, 6, 10);
			System.out.println("dfsdf sdf : " + subState);
			// Menu panels: x1 slides in, x2 waits for input, x3 slides out and jumps to
			// returnState. 11–13 is the main menu, 21–23 modes, 31–33 settings, 41–43 info, 44–46
			// about, 47–49 help, 51 exit, 61–67 campaign, 71–77 conquest, 81 practice.
			switch (subState) {
			case 0:
				// An 8-paint cycle: paints 0–1 show green text, 4–5 red, the rest nothing, so the
				// prompt blinks.
				switch (frameTick % 8) {
				case 0:
				case 1:
					drawOutlinedText(g, "\u8bf7\u6309\u4efb\u610f\u952e",
							(240 - bodyFont.stringWidth("\u8bf7\u6309\u4efb\u610f\u952e")) / 2, 178, 0xffffff, 0x00ff00);
					break;
				case 4:
				case 5:
					drawOutlinedText(g, "\u8bf7\u6309\u4efb\u610f\u952e",
							(240 - bodyFont.stringWidth("\u8bf7\u6309\u4efb\u610f\u952e")) / 2, 178, 0xffffff, 0xff0000);
					break;
				default:
					break;
				}
				break;
			case 11:
				if (main1Image == null) {
					main1Image = ImageLoader.loadImage("/imgs/main1.png");
				}
				// Slide-in: at frameTick 0 the panel starts at x 169, and each paint moves it 8 px
				// left (frameTick 10 puts it at 89). From 20 on, it is drawn at rest at x 0.
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181 - 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main1Image, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19, 87, 138, 94);
					ImageLoader.drawImage(g, main1Image, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				// Set to -1 so the next paint's increment starts the new state at 0.
				if (frameTick > 21) {
					frameTick = -1;
					subState = 12;
				}
				break;
			case 12:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				g.setColor(0);
				g.fillRect(19, 87, 138, 94);
				g.setColor(0xff0000);
				// The red bar sits behind the transparent menu art to mark the item under the
				// cursor.
				g.fillRect(cursorXs[0][cursor], cursorYs[0][cursor], 32, 80);
				ImageLoader.drawImage(g, main1Image, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 13:
				// Slide-out mirrors the slide-in: the panel moves 8 px right per paint until it
				// rests off to the right.
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19 + 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main1Image, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181, 87, 138, 94);
					ImageLoader.drawImage(g, main1Image, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					// The menu image is freed because the next state loads its own.
					subState = returnState;
					main1Image = null;
				}
				break;
			case 21:
				if (main2Image == null) {
					main2Image = ImageLoader.loadImage("/imgs/main2.png");
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181 - 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main2Image, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19, 87, 138, 94);
					ImageLoader.drawImage(g, main2Image, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 22;
				}
				break;
			case 22:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				g.setColor(0);
				g.fillRect(19, 87, 138, 94);
				g.setColor(0xff0000);
				g.fillRect(cursorXs[1][cursor], cursorYs[1][cursor], 32, 80);
				ImageLoader.drawImage(g, main2Image, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 23:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19 + 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main2Image, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181, 87, 138, 94);
					ImageLoader.drawImage(g, main2Image, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					subState = returnState;
					frameTick = -1;
					main2Image = null;
				}
				break;
			case 30:
				drawWinScreen(g);
				break;
			case 31:
				if (main4Image == null) {
					main4Image = ImageLoader.loadImage("/imgs/main4.png");
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181 - 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main4Image, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19, 87, 138, 94);
					ImageLoader.drawImage(g, main4Image, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 32;
				}
				break;
			case 32:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				g.setColor(0);
				g.fillRect(19, 87, 138, 94);
				g.setColor(0xff0000);
				g.fillRect(cursorXs[3][cursor], cursorYs[3][cursor], 32, 80);
				// Red squares mark the current state of the sound switch and the animation switch.
				if (midlet.soundOn) {
					g.fillRect(94, 112, 20, 20);
				} else {
					g.fillRect(94, 138, 20, 20);
				}
				if (midlet.animationOn) {
					g.fillRect(32, 112, 20, 20);
				} else {
					g.fillRect(32, 138, 20, 20);
				}
				ImageLoader.drawImage(g, main4Image, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 33:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19 + 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main4Image, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181, 87, 138, 94);
					ImageLoader.drawImage(g, main4Image, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					subState = returnState;
					frameTick = -1;
					main4Image = null;
				}
				break;
			case 41:
				if (main3Image == null) {
					main3Image = ImageLoader.loadImage("/imgs/main3.png");
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181 - 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main3Image, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19, 87, 138, 94);
					ImageLoader.drawImage(g, main3Image, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 42;
				}
				break;
			case 42:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				g.setColor(0);
				g.fillRect(19, 87, 138, 94);
				g.setColor(0xff0000);
				g.fillRect(cursorXs[2][cursor], cursorYs[2][cursor], 32, 80);
				ImageLoader.drawImage(g, main3Image, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 43:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19 + 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main3Image, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181, 87, 138, 94);
					ImageLoader.drawImage(g, main3Image, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					subState = returnState;
					frameTick = -1;
					main3Image = null;
				}
				break;
			case 44:
				if (aboutImage == null) {
					aboutImage = ImageLoader.loadImage("/imgs/about.png");
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181 - 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, aboutImage, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19, 87, 138, 94);
					ImageLoader.drawImage(g, aboutImage, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 45;
				}
				break;
			case 45:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				ImageLoader.drawImage(g, aboutImage, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 46:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19 + 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, aboutImage, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181, 87, 138, 94);
					ImageLoader.drawImage(g, aboutImage, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					subState = returnState;
					frameTick = -1;
					aboutImage = null;
				}
				break;
			case 47:
				if (helpImage == null) {
					helpImage = ImageLoader.loadImage("/imgs/help1.png");
					cursor = 0;
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(175 - 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, helpImage, 175 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19, 87, 138, 94);
					ImageLoader.drawImage(g, helpImage, 13, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 48;
				}
				break;
			case 48:
				// The help page follows the cursor (0–3) and is reloaded on each paint.
				if (cursor == 0) {
					helpImage = ImageLoader.loadImage("/imgs/help1.png");
				}
				if (cursor == 1) {
					helpImage = ImageLoader.loadImage("/imgs/help2.png");
				}
				if (cursor == 2) {
					helpImage = ImageLoader.loadImage("/imgs/help3.png");
				}
				if (cursor == 3) {
					helpImage = ImageLoader.loadImage("/imgs/help4.png");
				}
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				g.setColor(0);
				g.fillRect(19, 87, 138, 94);
				ImageLoader.drawImage(g, helpImage, 13, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 49:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(13 + 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, helpImage, 13 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181, 87, 138, 94);
					ImageLoader.drawImage(g, helpImage, 175, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					subState = returnState;
					frameTick = -1;
					helpImage = null;
				}
				break;
			case 51:
				// Clearing active ends run()'s loop before the exit call.
				active = false;
				midlet.exit();
				break;
			case 61:
				if (main5Image == null) {
					main5Image = ImageLoader.loadImage("/imgs/main5.png");
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181 - 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main5Image, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19, 87, 138, 94);
					ImageLoader.drawImage(g, main5Image, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 62;
				}
				break;
			case 62:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				g.setColor(0);
				g.fillRect(19, 87, 138, 94);
				g.setColor(0xff0000);
				g.fillRect(cursorXs[2][cursor], cursorYs[2][cursor], 32, 80);
				ImageLoader.drawImage(g, main5Image, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 63:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19 + 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main5Image, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181, 87, 138, 94);
					ImageLoader.drawImage(g, main5Image, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					subState = returnState;
					frameTick = -1;
					// Leaving the campaign menu clears the chosen lord.
					midlet.currentLord = -1;
					main5Image = null;
				}
				break;
			case 64:
				// Resumes the stored campaign; the check keeps it from running once the canvas is
				// shutting down.
				if (active) {
					resumeCampaign();
				}
				break;
			case 65:
				if (main6Image == null) {
					main6Image = ImageLoader.loadImage("/imgs/main6.png");
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					ImageLoader.drawImage(g, main6Image, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					ImageLoader.drawImage(g, main6Image, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 66;
				}
				break;
			case 66:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				ImageLoader.drawImage(g, main6Image, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 67:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					ImageLoader.drawImage(g, main6Image, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					ImageLoader.drawImage(g, main6Image, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					// The intro panel slides out, then a new campaign begins.
					main6Image = null;
					startNewCampaign();
				}
				break;
			case 71:
				if (main5Image == null) {
					main5Image = ImageLoader.loadImage("/imgs/main5.png");
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181 - 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main5Image, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19, 87, 138, 94);
					ImageLoader.drawImage(g, main5Image, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 72;
				}
				break;
			case 72:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				g.setColor(0);
				g.fillRect(19, 87, 138, 94);
				g.setColor(0xff0000);
				g.fillRect(cursorXs[2][cursor], cursorYs[2][cursor], 32, 80);
				ImageLoader.drawImage(g, main5Image, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 73:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					g.setColor(0);
					g.fillRect(19 + 8 * frameTick, 87, 138, 94);
					ImageLoader.drawImage(g, main5Image, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					g.setColor(0);
					g.fillRect(181, 87, 138, 94);
					ImageLoader.drawImage(g, main5Image, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					subState = returnState;
					frameTick = -1;
					main5Image = null;
				}
				break;
			case 74:
				if (active) {
					resumeConquest();
				}
				break;
			case 75:
				if (main6Image == null) {
					main6Image = ImageLoader.loadImage("/imgs/main6.png");
				}
				if (frameTick < 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169 - 8 * frameTick, 77, 176, 114);
					ImageLoader.drawImage(g, main6Image, 181 - 8 * frameTick, 87);
					drawPanel(g, 162 - 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(0, 77, 176, 114);
					ImageLoader.drawImage(g, main6Image, 19, 87);
					drawPanel(g, 0, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21) {
					frameTick = -1;
					subState = 76;
				}
				break;
			case 76:
				g.setColor(0xeff3c4);
				g.fillRect(0, 77, 176, 114);
				ImageLoader.drawImage(g, main6Image, 19, 87);
				drawPanel(g, 0, 77, 7, 114);
				drawPanel(g, 169, 77, 7, 114);
				break;
			case 77:
				if (frameTick < 20) {
					cursor = 0;
					g.setColor(0xeff3c4);
					g.fillRect(8 * frameTick, 77, 176, 114);
					ImageLoader.drawImage(g, main6Image, 19 + 8 * frameTick, 87);
					drawPanel(g, 8 * frameTick, 77, 7, 114);
				}
				if (frameTick >= 20) {
					g.setColor(0xeff3c4);
					g.fillRect(169, 77, 176, 114);
					ImageLoader.drawImage(g, main6Image, 181, 87);
					drawPanel(g, 162, 77, 7, 114);
				}
				drawPanel(g, 169, 77, 7, 114);
				if (frameTick > 21 && active) {
					main6Image = null;
					startNewConquest();
				}
				break;
			case 81:
				if (active) {
					startPractice();
				}
				break;
			default:
				break;
			}
			break;
		// Shown while run() loads the selection assets for screen 3.
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			drawOutlinedText(g, "\u8bfb\u53d6\u4e2d\u3002\u3002\u3002\u3002",
					(240 - bodyFont.stringWidth("\u8bfb\u53d6\u4e2d\u3002\u3002\u3002\u3002")) / 2,
					(320 - bodyFont.getHeight()) / 2, 0xffffff, 0x00ff00);
			break;
		case 3:
			ImageLoader.drawImage(g, boardImage, 0, 0);
			switch (midlet.getMode()) {
			case 0:
				// Lord choice: before a campaign starts and with no stored lord, cursor 0–2 picks
				// which highlight and portrait are drawn.
				if (!midlet.campaignStarted && midlet.currentLord == -1) {
					if (cursor == 1) {
						ImageLoader.drawImage(g, caoImage, 0, 0);
						ImageLoader.drawImage(g, commanderImages[1], 70, 28);
					}
					if (cursor == 2) {
						ImageLoader.drawImage(g, sunImage, 67, 79);
						ImageLoader.drawImage(g, commanderImages[2], 100, 92);
					}
					if (cursor == 0) {
						ImageLoader.drawImage(g, liuImage, 0, 72);
						ImageLoader.drawImage(g, commanderImages[0], 31, 92);
					}
					ImageLoader.drawImage(g, main7Image, 0, 162);
					g.drawString(kingNames[cursor], 15, 172, 0);
					break;
				}
				// City map: a marker on each of the nine cities, and a caption panel for the city
				// under the cursor unless the march is playing.
				for (int i = 0; i < slotX.length; i++) {
					ImageLoader.drawImage(g, czImage, slotX[i], slotY[i]);
				}
				if (!animating) {
					ImageLoader.drawImage(g, main7Image, 0, 162);
					g.drawString(cityNames[cursor], 15, 172, 0);
					g.drawString(Layout.generalNames[midlet.cityGenerals[cursor][0]][0], 80, 182, 0);
					g.drawImage(getCharImage(midlet.cityGenerals[cursor][0]), getWidth() - 50, getHeight() - 50,
							Graphics.TOP | Graphics.LEFT);
					animFrame = 0;
				} else {
					drawMarchAnimation(g);
				}
				// The city cursor blinks by alternating its two frames.
				ImageLoader.drawImage(g, czxzImages[frameTick % 2], slotX[cursor] + 3, slotY[cursor]);
				for (int i = 0; i < slotX.length; i++) {
					// Only owners 0–2 have piece images.
					if (midlet.cityOwners[i] < 3) {
						ImageLoader.drawImage(g, pieceImages[midlet.cityOwners[i]][frameTick % 2], slotX[i] + 22,
								slotY[i] - 12);
					}
				}
				break;
			case 1:
			case 2: {
				// General grid for modes 1 and 2: slot i of charImages is drawn at portrait
				// position i - 1.
				drawFramedPanel(g, 6, 0, 163, 30);
				for (int i = 1; i < charImages.length; i++) {
					ImageLoader.drawImage(g, fkImage, Layout.portraitX[i - 1], Layout.portraitY[i - 1] + 1);
					ImageLoader.drawImage(g, charImages[i], Layout.portraitX[i - 1] + 3, Layout.portraitY[i - 1] + 1 + 3);
				}
				if (highlightOn) {
					g.setColor(255, 0, 0);
				} else {
					g.setColor(255, 255, 255);
				}
				g.drawRect(Layout.portraitX[selectedIndex] + 3, Layout.portraitY[selectedIndex] + 3, 25, 25);
				ImageLoader.drawImage(g, main7Image, 0, 162);
				// Zero-padded path for the selected general's large portrait: index 4 gives
				// "/imgs/char05.png"; it is loaded on each paint.
				StringBuffer path = new StringBuffer("/imgs/char");
				if ((selectedIndex + 1) < 10) {
					path.append("0");
				}
				path.append(selectedIndex + 1);
				path.append(".png");
				ImageLoader.drawImage(g, ImageLoader.loadImage(path.toString()), 12, 162);
				if (!opponentSelecting) {
					g.setColor(0);
					if (midlet.getMode() == 1) {
						g.drawString("\u4e89  \u9738  \u6a21  \u5f0f", 46, 9, 0);
					} else {
						g.drawString("\u7ec3  \u4e60  \u6a21  \u5f0f", 46, 9, 0);
					}
				} else {
					g.setColor(0);
					g.drawString("\u9009  \u62e9  \u5bf9  \u624b", 46, 9, 0);
					// Same path scheme for the opponent's portrait, drawn at the right with the vs
					// image between.
					StringBuffer path3 = new StringBuffer("/imgs/char");
					if ((opponentIndex + 1) < 10) {
						path3.append("0");
					}
					path3.append(opponentIndex + 1);
					path3.append(".png");
					ImageLoader.drawImage(g, ImageLoader.loadImage(path3.toString()), 128, 162);
					if (highlightOn) {
						g.setColor(255, 0, 0);
					} else {
						g.setColor(255, 255, 255);
					}
					g.drawRect(Layout.portraitX[opponentIndex] + 3, Layout.portraitY[opponentIndex] + 3, 25, 25);
					ImageLoader.drawImage(g, vsImage, 67, 162);
				}
			}
				break;
			default:
				break;
			}
			break;
		case 4:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			drawOutlinedText(g, "\u8bfb\u53d6\u4e2d\u3002\u3002\u3002\u3002",
					(240 - bodyFont.stringWidth("\u8bfb\u53d6\u4e2d\u3002\u3002\u3002\u3002")) / 2,
					(320 - bodyFont.getHeight()) / 2, 0xffffff, 0x00ff00);
			break;
		case 5: {
			// In-play help overlay: it picks the page from cursor and returns before the table is
			// drawn.
			if (helpShowing) {
				if (cursor == 0) {
					helpImage = ImageLoader.loadImage("/imgs/help1.png");
				}
				if (cursor == 1) {
					helpImage = ImageLoader.loadImage("/imgs/help2.png");
				}
				if (cursor == 2) {
					helpImage = ImageLoader.loadImage("/imgs/help3.png");
				}
				if (cursor == 3) {
					helpImage = ImageLoader.loadImage("/imgs/help4.png");
				}
				g.setColor(0xeff3c4);
				g.fillRect(0, 47, 176, 114);
				g.setColor(0);
				g.fillRect(19, 57, 138, 94);
				ImageLoader.drawImage(g, helpImage, 13, 57);
				drawPanel(g, 0, 47, 7, 114);
				drawPanel(g, 169, 47, 7, 114);
				return;
			}
			if (!showingSettings) {
				// Stage 50 is the loading bar, which draws over a black screen instead of the
				// table.
				if (nextAction != 50) {
					g.drawImage(tableImage, 0, 0, 0);
				}
				System.out.println("status=" + stage);
				// Each stage draws its own stack of layers: wall, hands, melds, discards, markers
				// and prompt icons.
				switch (stage) {
				case 1:
					drawWall(g);
					break;
				case 2:
				case 3:
				case 4:
					drawWall(g);
					drawHands(g);
					break;
				case 5:
					drawWall(g);
					drawHands(g);
					drawMelds(g);
					drawDiscards(g);
					drawDrawnTile(g);
					drawReadyMarkers(g);
					break;
				case 6:
					drawWall(g);
					drawHands(g);
					drawMelds(g);
					drawDiscards(g);
					drawReadyMarkers(g);
					System.out.println("m_btHint=" + toggle);
					// toggle 0 shows the drawn tile and lights skill slot 5; otherwise the cup and
					// slot 4.
					if (toggle == 0) {
						drawDrawnTile(g);
					} else {
						drawCupIndicator(g);
					}
					if (toggle == 0) {
						drawSkillBar(g, 5);
						break;
					}
					drawSkillBar(g, 4);
					break;
				case 7:
					drawWall(g);
					drawHands(g);
					drawMelds(g);
					drawDiscards(g);
					drawReadyMarkers(g);
					break;
				case 9:
					drawWall(g);
					drawHands(g);
					drawMelds(g);
					drawDiscards(g);
					drawDrawnTile(g);
					drawReadyMarkers(g);
					break;
				case 10:
					drawWall(g);
					drawRevealedHands(g);
					drawMelds(g);
					drawDiscards(g);
					drawReadyMarkers(g);
					drawDrawResult(g);
					break;
				case 11:
					drawWall(g);
					drawOpenHands(g);
					drawMelds(g);
					drawDiscards(g);
					drawReadyMarkers(g);
					drawWinningTile(g);
					break;
				case 12:
					drawWallReveal(g);
					drawOpenHands(g);
					drawMelds(g);
					drawReadyMarkers(g);
					drawWinningTile(g);
					break;
				case 13:
					drawOwnHand(g);
					drawMelds(g);
					drawResultFrame(g, 18, 23, 140, 157);
					drawReadyMarker(g);
					drawWinningTile(g);
					drawBonusTiles(g);
					drawScores(g);
					break;
				case 14:
					drawWall(g);
					drawHands(g);
					drawMelds(g);
					drawDiscards(g);
					drawReadyMarkers(g);
					if (toggle == 0) {
						drawDrawnTile(g);
					} else {
						drawSelfBubble(g);
					}
					drawSkillBar(g, 0);
					break;
				case 15:
					drawWall(g);
					drawChoiceHands(g);
					drawMeldsWithLift(g);
					drawDiscards(g);
					drawPendingTile(g);
					break;
				case 17:
					drawWall(g);
					drawHands(g);
					drawMelds(g);
					drawDiscards(g);
					drawReadyMarkers(g);
					drawHintBubble(g);
					drawSkillIcons(g);
					break;
				case 19:
					drawWall(g);
					drawHandTiles(g);
					drawMelds(g);
					drawReadyMarkers(g);
					drawDiscards(g);
					break;
				case 20:
					drawWall(g);
					drawHands(g);
					drawMelds(g);
					drawReadyMarkers(g);
					drawDiscards(g);
					drawCupIndicator(g);
					drawSkillBar(g, 4);
					break;
				case 21:
					drawWall(g);
					drawOpenHands(g);
					drawMelds(g);
					drawReadyMarkers(g);
					drawDiscards(g);
					drawWinningTile(g);
					drawSkillBar(g, 5);
					break;
				case 50: {
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(161, 16, 19);
					// The cover shrinks 8 px per load step: at loadStep 4 it hides 48 px of the 80
					// px red fill, leaving 32 px visible.
					int coverHeight = 8 * (10 - loadStep);
					g.fillRect(32, 64, 111, 80);
					g.setColor(0);
					g.fillRect(32, 64, 112, coverHeight);
					ImageLoader.drawImage(g, longImage, 31, 63);
				}
					break;
				default:
					break;
				}
				// While boxLitFrames is above 0, the avatar boxes use opponentBoxLit/selfBoxLit colours,
				// one frame per paint.
				if (stage != 50 && stage != 13) {
					if (boxLitFrames == 0) {
						drawAvatarBoxes(g, 0, 0);
					} else {
						drawAvatarBoxes(g, opponentBoxLit, selfBoxLit);
						boxLitFrames--;
					}
				}
				if (stage != 50) {
					// An effect ends when its countdown reaches -1 or when animations are off;
					// mode 0 releases the play loop and input, which wait for it.
					if (animFrame == -1 || !midlet.animationOn) {
						animMode = 0;
						animFrame--;
					}
					switch (animMode) {
					case 1:
						if (frameTick % 2 == 0) {
							g.setColor(0xffff00);
						} else {
							g.setColor(0xff0000);
						}
						g.drawLine(0, 56, 176, 56);
						g.drawLine(0, 152, 176, 152);
						g.fillRect(0, 58, 176, 93);
						// Mode 1 runs for 40 frames: 35–40, 29–34, 23–28 and 15–22 show the four
						// drop images while crImage moves up, then 1–14 flash the label between
						// two images.
						if (animFrame < 41 && animFrame > 34) {
							ImageLoader.drawImage(g, crImage, 67, 63);
							ImageLoader.drawImage(g, dropImages[0], 63, 79);
						}
						if (animFrame < 35 && animFrame > 28) {
							ImageLoader.drawImage(g, crImage, 69, 91 - animFrame);
							ImageLoader.drawImage(g, dropImages[1], 63, 79);
						}
						if (animFrame < 29 && animFrame > 22) {
							ImageLoader.drawImage(g, crImage, 67, 85 - animFrame);
							ImageLoader.drawImage(g, dropImages[2], 63, 79);
						}
						if (animFrame < 23 && animFrame > 14) {
							ImageLoader.drawImage(g, crImage, 65, 77 - animFrame);
							ImageLoader.drawImage(g, dropImages[3], 63, 79);
						}
						if (animFrame < 15 && animFrame > 0) {
							if (animFrame % 2 == 1) {
								ImageLoader.drawImage(g, chixImage, 68 + animFrame % 5, 83 + animFrame % 5);
							} else {
								ImageLoader.drawImage(g, chiImage, 61 + animFrame % 5, 77 + animFrame % 5);
							}
						}
						animFrame--;
						break;
					case 2:
						if (frameTick % 2 == 0) {
							g.setColor(0xffff00);
						} else {
							g.setColor(0xff0000);
						}
						g.drawLine(0, 56, 176, 56);
						g.drawLine(0, 152, 176, 152);
						g.fillRect(0, 58, 176, 93);
						// Mode 2: from frame 39 to 24, two sprites close in from the edges, x =
						// (40 - f) * 4, so 4 at f 39 and 64 at f 24; frames 11–23 show the bomb,
						// and 1–9 the bomb with the flashing label.
						if (animFrame < 40 && animFrame > 23) {
							ImageLoader.drawImage(g, effect1Images[frameTick % 2], (40 - animFrame) * 4, 88);
							ImageLoader.drawImage(g, effect1FlippedImages[frameTick % 2], 146 - (40 - animFrame) * 4, 88);
						}
						if (animFrame < 24 && animFrame > 10) {
							ImageLoader.drawImage(g, bombImages[animFrame % 2], 70 + animFrame % 5, 86 + animFrame % 5);
						}
						if (animFrame < 10 && animFrame > 0) {
							ImageLoader.drawImage(g, bombImages[animFrame % 2], 70 + animFrame % 5, 86 + animFrame % 5);
							if (animFrame % 2 == 1) {
								ImageLoader.drawImage(g, pengxImage, 70, 86);
							} else {
								ImageLoader.drawImage(g, pengImage, 63, 79);
							}
						}
						animFrame--;
						break;
					case 3:
						if (frameTick % 2 == 0) {
							g.setColor(0xffff00);
						} else {
							g.setColor(0xff0000);
						}
						g.drawLine(0, 56, 176, 56);
						g.drawLine(0, 152, 176, 152);
						g.fillRect(0, 58, 176, 93);
						// Mode 3 starts at 50: four sprites wait at 46–49, close in during 29–45,
						// then the bomb, the second effect and the flashing label follow in turn.
						if (animFrame < 50 && animFrame > 45) {
							ImageLoader.drawImage(g, effect1Images[frameTick % 2], 0, 88);
							ImageLoader.drawImage(g, effect1FlippedImages[frameTick % 2], 146, 88);
							ImageLoader.drawImage(g, effect1Images[frameTick % 2], 44, 88);
							ImageLoader.drawImage(g, effect1FlippedImages[frameTick % 2], 102, 88);
						}
						if (animFrame < 46 && animFrame > 28) {
							ImageLoader.drawImage(g, effect1Images[frameTick % 2], (45 - animFrame) * 4, 88);
							ImageLoader.drawImage(g, effect1FlippedImages[frameTick % 2], 146 - (45 - animFrame) * 4, 88);
							ImageLoader.drawImage(g, effect1Images[frameTick % 2], 44 + (45 - animFrame) * 2, 88);
							ImageLoader.drawImage(g, effect1FlippedImages[frameTick % 2], 102 - (45 - animFrame) * 2, 88);
						}
						if (animFrame < 28 && animFrame > 20) {
							ImageLoader.drawImage(g, bombImages[animFrame % 2], 70 + animFrame % 5, 86 + animFrame % 5);
						}
						if (animFrame < 23 && animFrame > 10) {
							ImageLoader.drawImage(g, effect2Images[animFrame % 2], 70, 86);
						}
						if (animFrame < 12 && animFrame > 0) {
							if (animFrame % 2 == 1) {
								ImageLoader.drawImage(g, gangxImage, 70, 86);
							} else {
								ImageLoader.drawImage(g, gangImage, 63, 79);
							}
						}
						animFrame--;
						break;
					default:
						break;
					}
				}
				break;
			}
			// Reached only when showingSettings is true, because the play branch above breaks out
			// of the switch.
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			Font fnt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
			g.setFont(fnt);
			ImageLoader.drawFnt(g, "\u6e38\u620f\u6682\u505c", (240 - fnt.stringWidth("\u58f0\u97f3\u8bbe\u5b9a")) / 2, 6, 0,
					0, 255, 255, 255, 255);
			g.setColor(100, 153, 111);
			g.fillRoundRect(10, 33, 155, 133, 20, 20);
			if (midlet.soundOn) {
				// Rows sit at -43/-40, -20, 0 and +20 px from the middle of the rounded box, and
				// the row under the cursor (0–3) is drawn red.
				ImageLoader.drawImage(g, soundOnImage, 40, (133 - fnt.getHeight()) / 2 + 33 - 43);
			} else {
				ImageLoader.drawImage(g, soundOffImage, 40, (133 - fnt.getHeight()) / 2 + 33 - 43);
			}
			if (cursor == 0) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0, 102, 0);
			}
			ImageLoader.drawText(g, midlet.soundOn ? "\u5f00" : "\u5173", 85, (133 - fnt.getHeight()) / 2 + 33 - 40);
			if (cursor == 1) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0, 102, 0);
			}
			ImageLoader.drawText(g, "\u52a8\u753b", 40, (133 - fnt.getHeight()) / 2 + 33 - 20);
			ImageLoader.drawText(g, midlet.animationOn ? "\u5f00" : "\u5173", 85, (133 - fnt.getHeight()) / 2 + 33 - 20);
			if (cursor == 2) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0, 102, 0);
			}
			ImageLoader.drawText(g, "\u5e2e\u52a9", 40, (133 - fnt.getHeight()) / 2 + 33);
			if (cursor == 3) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0, 102, 0);
			}
			ImageLoader.drawText(g, "\u8fd4\u56de\u4e3b\u83dc\u5355", 40, (133 - fnt.getHeight()) / 2 + 33 + 20);
			g.setColor(0, 102, 0);
			fnt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
			g.setFont(fnt);
			// Right-aligns the exit label at the bottom edge of the layout.
			int exitX = 240 - fnt.stringWidth("\u9000\u51fa");
			g.drawString("\u9000\u51fa", exitX, 320 - 20, 0);
		}
			break;
		case 30:
			drawWinScreen(g);
			break;
		case 31:
			drawPrompt(g);
			break;
		default:
			break;
		}
		// The clip is reset to the whole 240x320 screen in translated coordinates, so the backdrop
		// frame can be drawn last over everything.
		g.setClip(-offsetX, -offsetY, 240, 320);
		g.drawImage(tableBackdropImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
	}

	// Moves the marker from the lord's home city towards the chosen city.
	private void drawMarchAnimation(Graphics graphics) {
		// Lords stored as 0, 5 and 10 start from home slots 0, 3 and 6; any other value uses slot
		// 0.
		int homeSlot = 0;
		if (midlet.currentLord == 0) {
			homeSlot = 0;
		} else if (midlet.currentLord == 5) {
			homeSlot = 3;
		} else if (midlet.currentLord == 10) {
			homeSlot = 6;
		}
		// Frames 0–2 move the sprite a third of the way per frame. From home slot 0 (33, 98) to
		// city 3 (93, 30), frame 1 is drawn at (54, 75).
		if (animFrame < 3) {
			ImageLoader.drawImage(graphics, effect2Images[animFrame % 2],
					slotX[homeSlot] - (slotX[homeSlot] - slotX[cursor]) * animFrame / 3 + 1,
					slotY[homeSlot] - (slotY[homeSlot] - slotY[cursor]) * animFrame / 3 - 1);
		} else {
			// Frames 3–6 show the bomb on the target city; frame 7 stores the battle and switches
			// to round setup.
			if (animFrame >= 7) {
				animFrame = 0;
				saveAndStart();
				animating = false;
				return;
			}
			ImageLoader.drawImage(graphics, bombImages[animFrame % 2], slotX[cursor] + 1, slotY[cursor] - 1);
		}
		animFrame++;
	}

	public void drawOutlinedText(Graphics graphics, String szText, int x, int y, int outlineColor, int textColor) {
		// Four copies shifted by 1 px in each direction make the outline, and the text is then
		// drawn on top in its own colour.
		graphics.setColor(outlineColor);
		graphics.drawString(szText, x - 1, y, 0);
		graphics.drawString(szText, x + 1, y, 0);
		graphics.drawString(szText, x, y - 1, 0);
		graphics.drawString(szText, x, y + 1, 0);
		graphics.setColor(textColor);
		graphics.drawString(szText, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawEmpty(Graphics graphics) {
	}

	public void drawPanel(Graphics graphics, int x, int y, int unitWidth, int length) {
		// A vertical bar with round caps of diameter unitWidth centred on its top and bottom ends.
		graphics.setColor(149, 51, 28);
		graphics.fillArc(x, y - unitWidth / 2, unitWidth, unitWidth, 0, 360);
		graphics.fillArc(x, y + length - unitWidth / 2, unitWidth, unitWidth, 0, 360);
		graphics.setColor(209, 213, 96);
		graphics.fillRect(x, y, unitWidth, length);
	}

	public void pointerPressed(int ax, int ay) {
		// Touches arrive in screen pixels and are moved into layout coordinates; nothing is
		// handled while the march plays.
		int x = ax - offsetX;
		int y = ay - offsetY;
		if (animating) {
			return;
		}
		switch (screen) {
		case 1:
			switch (subState) {
			case 0:
				subState = 11;
				frameTick = -1;
				cursor = 0;
				break;
			case 12:
				// The four tap strips match the main menu items right to left, in the same order
				// as cursor 0–3 in keyPressed.
				if (x > 130 && x < 150 && y > 100 && y < 170) {
					subState = 13;
					returnState = 21;
					frameTick = -1;
					cursor = 0;
				} else if (x > 100 && x < 120 && y > 100 && y < 170) {
					subState = 13;
					returnState = 31;
					frameTick = -1;
					cursor = 0;
				} else if (x > 65 && x < 85 && y > 100 && y < 170) {
					subState = 13;
					returnState = 41;
					frameTick = -1;
					cursor = 0;
				} else if (x > 30 && x < 50 && y > 100 && y < 170) {
					subState = 13;
					returnState = 51;
					frameTick = -1;
					cursor = 0;
				}
				break;
			case 22:
				if (x > 115 && x < 135 && y > 100 && y < 170) {
					subState = 23;
					returnState = 61;
					frameTick = -1;
					cursor = 0;
				} else if (x > 80 && x < 100 && y > 100 && y < 170) {
					subState = 23;
					returnState = 71;
					frameTick = -1;
					cursor = 0;
				} else if (x > 45 && x < 65 && y > 100 && y < 170) {
					subState = 23;
					returnState = 81;
					frameTick = -1;
					cursor = 0;
				} else {
					subState = 23;
					returnState = 11;
					frameTick = -1;
					cursor = 0;
				}
				break;
			case 32:
				// The four small boxes set sound and animation on or off; a tap anywhere else
				// stores both switches as "true"/"false" strings and slides back to the main menu.
				if (x > 95 && x < 110 && y > 115 && y < 130) {
					midlet.soundOn = true;
					midlet.sound.play(0);
				} else if (x > 95 && x < 110 && y > 140 && y < 155) {
					midlet.soundOn = false;
					midlet.sound.stop(0);
				} else if (x > 35 && x < 50 && y > 115 && y < 130) {
					midlet.animationOn = true;
				} else if (x > 35 && x < 50 && y > 140 && y < 155) {
					midlet.animationOn = false;
				} else {
					midlet.settings.put("SOUND_SWITCH", "" + midlet.soundOn);
					midlet.settings.put("ANI_SWITCH", "" + midlet.animationOn);
					midlet.settings.save();
					subState = 33;
					returnState = 11;
					frameTick = -1;
					cursor = 0;
				}
				break;
			case 42:
				if (x > 110 && x < 125 && y > 100 && y < 170) {
					subState = 43;
					returnState = 47;
					frameTick = -1;
					cursor = 0;
				} else if (x > 50 && x < 65 && y > 100 && y < 170) {
					subState = 43;
					returnState = 44;
					frameTick = -1;
					cursor = 0;
				} else {
					subState = 43;
					returnState = 11;
					frameTick = -1;
					cursor = 0;
				}
				break;
			case 45:
				subState = 46;
				returnState = 41;
				frameTick = -1;
				cursor = 0;
				break;
			case 48:
				// Each tap moves to the next help page; once cursor is past 3, the panel slides
				// out to the info menu.
				if (cursor <= 3) {
					cursor++;
				} else {
					subState = 49;
					returnState = 41;
					frameTick = -1;
					cursor = 0;
				}
				break;
			case 62:
				if (x > 110 && x < 125 && y > 100 && y < 170) {
					subState = 63;
					returnState = 64;
					frameTick = -1;
					cursor = 0;
				} else if (x > 50 && x < 65 && y > 100 && y < 170) {
					subState = 63;
					returnState = 65;
					frameTick = -1;
					cursor = 0;
				} else {
					subState = 63;
					returnState = 21;
					frameTick = -1;
					cursor = 0;
				}
				break;
			case 66:
				subState = 67;
				returnState = 1;
				frameTick = -1;
				cursor = 0;
				break;
			case 72:
				if (x > 110 && x < 125 && y > 100 && y < 170) {
					subState = 73;
					returnState = 74;
					frameTick = -1;
					cursor = 0;
				} else if (x > 50 && x < 65 && y > 100 && y < 170) {
					subState = 73;
					returnState = 75;
					frameTick = -1;
					cursor = 0;
				} else {
					subState = 73;
					returnState = 21;
					frameTick = -1;
					cursor = 0;
				}
				break;
			case 76:
				subState = 77;
				returnState = 1;
				frameTick = -1;
				cursor = 0;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (midlet.getMode()) {
			case 0:
				if (!midlet.campaignStarted) {
					// Top of the map (y < 80) picks lord 1, the lower left lord 0 and the lower
					// right lord 2; any tap above y 165 also confirms.
					if (y < 80) {
						cursor = 1;
					} else if (y < 165) {
						if (x < 65) {
							cursor = 0;
						} else {
							cursor = 2;
						}
					}
					// Confirming fixes ownLord, frees the three highlight images, marks the
					// campaign started and reloads the plain map with its pieces.
					if (!opponentSelecting && y < 165) {
						if (midlet.currentLord == -1) {
							ownLord = cursor;
						} else {
							ownLord = midlet.currentLord / 5;
						}
						caoImage = null;
						sunImage = null;
						liuImage = null;
						System.gc();
						opponentSelecting = true;
						midlet.campaignStarted = true;
						if (midlet.currentLord == -1) {
							midlet.selectLord(cursor);
						}
						cursor = 0;
						boardImage = ImageLoader.loadImage("/imgs/map.png");
						pieceImages[0] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi1.png"), 19, 17);
						pieceImages[1] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi2.png"), 19, 17);
						pieceImages[2] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi3.png"), 19, 17);
						repaint();
					}
					break;
				}
				// Tap rectangles for cities 0–8; a tap outside all of them keeps the current
				// cursor.
				if (x > 25 && y > 96 && x < 60 && y < 123) {
					cursor = 0;
				}
				if (x > 11 && y > 70 && x < 42 && y < 91) {
					cursor = 1;
				}
				if (x > 15 && y > 125 && x < 50 && y < 150) {
					cursor = 2;
				}
				if (x > 91 && y > 29 && x < 130 && y < 57) {
					cursor = 3;
				}
				if (x > 79 && y > 61 && x < 119 && y < 83) {
					cursor = 4;
				}
				if (x > 49 && y > 29 && x < 80 && y < 51) {
					cursor = 5;
				}
				if (x > 121 && y > 87 && x < 140 && y < 105) {
					cursor = 6;
				}
				if (x > 95 && y > 136 && x < 121 && y < 153) {
					cursor = 7;
				}
				if (x > 90 && y > 107 && x < 119 && y < 125) {
					cursor = 8;
				}
				// A first tap only moves the cursor and remembers it; a second tap on the same
				// city launches the attack unless the player's lord already owns it.
				if (hoverIndex == cursor) {
					if (ownLord == midlet.cityOwners[cursor]) {
						break;
					}
					targetIndex = midlet.cityGenerals[cursor][0];
					System.out.println("------------------------------------------->mubiao" + cursor);
					midlet.targetCity = cursor;
					int homeSlot = 0;
					if (midlet.currentLord == 0) {
						homeSlot = 0;
					} else if (midlet.currentLord == 5) {
						homeSlot = 3;
					} else if (midlet.currentLord == 10) {
						homeSlot = 6;
					}
					// The direction of the march sprite depends on whether the target lies right
					// of the home city.
					if (slotX[cursor] >= slotX[homeSlot]) {
						effect2Images = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/22.png"), 30, 30);
					} else {
						effect2Images = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/f22.png"), 30, 30);
					}
					bombImages = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/zd.png"), 30, 30);
					animating = true;
					break;
				}
				hoverIndex = cursor;
				break;
			case 1:
			case 2:
				if (opponentSelecting) {
					// Grid columns are x < 30, 30–60, 120–145 and > 145, rows start at y 45 with
					// 28 px steps, and two middle cells hold 16 and 17. A tap at (40, 80) gives
					// index 5.
					if (x < 30) {
						if (y > 45 && y < 73) {
							opponentIndex = 0;
						} else if (y > 73 && y < 101) {
							opponentIndex = 4;
						} else if (y > 101 && y < 129) {
							opponentIndex = 8;
						} else if (y > 129 && y < 269) {
							opponentIndex = 12;
						}
					}
					if (x > 30 && x < 60) {
						if (y > 45 && y < 73) {
							opponentIndex = 1;
						} else if (y > 73 && y < 101) {
							opponentIndex = 5;
						} else if (y > 101 && y < 129) {
							opponentIndex = 9;
						} else if (y > 129 && y < 269) {
							opponentIndex = 13;
						}
					}
					if (x > 120 && x < 145) {
						if (y > 45 && y < 73) {
							opponentIndex = 2;
						} else if (y > 73 && y < 101) {
							opponentIndex = 6;
						} else if (y > 101 && y < 129) {
							opponentIndex = 10;
						} else if (y > 129 && y < 269) {
							opponentIndex = 14;
						}
					}
					if (x > 145) {
						if (y > 45 && y < 73) {
							opponentIndex = 3;
						} else if (y > 73 && y < 101) {
							opponentIndex = 7;
						} else if (y > 101 && y < 129) {
							opponentIndex = 11;
						} else if (y > 129 && y < 269) {
							opponentIndex = 15;
						}
					}
					if (x > 75 && x < 100) {
						if (y > 60 && y < 90) {
							opponentIndex = 16;
						}
						if (y > 115 && y < 140) {
							opponentIndex = 17;
						}
					}
					// The battle starts only for an opponent other than the player's own general
					// for whom loadRecord("renwu"+index, 2) is false. That call reads record 1
					// and, when it succeeds, also sets currentLord and clears campaignStarted.
					if (getSelectedIndex() != opponentIndex && !loadRecord("renwu" + opponentIndex, 2)) {
						saveTargetAndStart();
					}
					break;
				}
				if (x < 30) {
					if (y > 45 && y < 73) {
						selectedIndex = 0;
					} else if (y > 73 && y < 101) {
						selectedIndex = 4;
					} else if (y > 101 && y < 129) {
						selectedIndex = 8;
					} else if (y > 129 && y < 269) {
						selectedIndex = 12;
					}
				}
				if (x > 30 && x < 60) {
					if (y > 45 && y < 73) {
						selectedIndex = 1;
					} else if (y > 73 && y < 101) {
						selectedIndex = 5;
					} else if (y > 101 && y < 129) {
						selectedIndex = 9;
					} else if (y > 129 && y < 269) {
						selectedIndex = 13;
					}
				}
				if (x > 120 && x < 145) {
					if (y > 45 && y < 73) {
						selectedIndex = 2;
					} else if (y > 73 && y < 101) {
						selectedIndex = 6;
					} else if (y > 101 && y < 129) {
						selectedIndex = 10;
					} else if (y > 129 && y < 269) {
						selectedIndex = 14;
					}
				}
				if (x > 145) {
					if (y > 45 && y < 73) {
						selectedIndex = 3;
					} else if (y > 73 && y < 101) {
						selectedIndex = 7;
					} else if (y > 101 && y < 129) {
						selectedIndex = 11;
					} else if (y > 129 && y < 269) {
						selectedIndex = 15;
					}
				}
				if (x > 75 && x < 100) {
					if (y > 60 && y < 90) {
						selectedIndex = 16;
					}
					if (y > 115 && y < 140) {
						selectedIndex = 17;
					}
				}
				// The first tap fixes the player's general and saves it as HUMAN. If it equals the
				// opponent index, the opponent moves to (index + 10) % 9, so index 0 gives 1.
				if (!opponentSelecting) {
					opponentSelecting = true;
					highlightOn = true;
					midlet.settings.put("HUMAN", "" + selectedIndex);
					midlet.settings.save();
					if (getSelectedIndex() == getOpponentIndex()) {
						setOpponentIndex((getSelectedIndex() + 10) % 9);
						midlet.currentLord = selectedIndex;
					}
					repaint();
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			// In-play help: each tap steps a page; past the last page the overlay closes.
			if (helpShowing) {
				if (cursor <= 3) {
					cursor++;
					break;
				}
				helpShowing = false;
				cursor = 0;
				break;
			}
			if (showingSettings) {
				// Overlay rows are 20 px tall from y 50: sound, animation, help and back to menu;
				// a tap at the bottom right closes the overlay.
				if (x > 40 && x < 105 && y > 50 && y < 70) {
					if (!midlet.soundOn) {
						midlet.soundOn = true;
						midlet.sound.play(0);
						repaint();
					} else {
						midlet.soundOn = false;
						midlet.sound.stop(0);
						repaint();
					}
				}
				if (x > 40 && x < 105 && y > 70 && y < 90) {
					if (!midlet.animationOn) {
						midlet.animationOn = true;
						repaint();
					} else {
						midlet.animationOn = false;
						repaint();
					}
				}
				if (x > 40 && x < 105 && y > 90 && y < 110) {
					helpShowing = true;
					cursor = 0;
					repaint();
				}
				if (x > 40 && x < 105 && y > 110 && y < 130) {
					returnToMenu();
				}
				if (x > 110 && y > 190) {
					showingSettings = false;
					repaint();
				}
			}
			// Play taps are ignored while an effect runs or the overlay is open.
			if (animMode == 0 && !showingSettings) {
				switch (stage) {
				case 5:
				case 9:
					if (!seats[getCurrentSeat()].isDeclared() && seats[getCurrentSeat()].isEastSeat()) {
						// Hand tiles are 12 px wide from x 2, and the drawn tile follows a 4 px
						// gap. With 13 tiles a tap at x 100 picks tile 8, and one at x 165 picks
						// 13, the drawn tile.
						if (y >= 180) {
							System.out.println("dfdfd" + seats[getCurrentSeat()].getCandidateCount());
							if (x <= seats[getCurrentSeat()].getTileCount() * 12 + 1) {
								hoverIndex = (x - 2) / 12;
								tilePending = true;
							} else if (x > seats[getCurrentSeat()].getTileCount() * 12 + 5
									&& x <= seats[getCurrentSeat()].getTileCount() * 12 + 21) {
								hoverIndex = (x - 5) / 12;
								tilePending = true;
							}
						}
						if (tilePending) {
							tilePending = false;
							// A second tap on the tile already selected discards it.
							if (seats[getCurrentSeat()].getCursor() == hoverIndex) {
								resolveDiscard();
								break;
							}
							seats[getCurrentSeat()].setCursor((byte) hoverIndex);
						}
					}
					break;
				case 6:
					// At the self-draw prompt any tap takes the win.
					nextAction = -1;
					selfWin();
					break;
				case 10:
					endRound();
					break;
				case 12:
					scoreHand();
					nextAction = -1;
					break;
				case 13:
					// The result screen moves on by tap only while both scores stay positive; a
					// finished match needs a key, handled by handleResultKey.
					if (seats[0].getScore() > 0 && seats[1].getScore() > 0) {
						endRound();
					}
					break;
				case 14:
					if (!seats[getCurrentSeat()].isDeclared() && seats[getCurrentSeat()].isEastSeat()) {
						if (y >= 180) {
							System.out.println("dfdfd" + seats[getCurrentSeat()].getCandidateCount());
							if (x <= seats[getCurrentSeat()].getTileCount() * 12 + 1) {
								hoverIndex = (x - 2) / 12;
								tilePending = true;
							} else if (x > seats[getCurrentSeat()].getTileCount() * 12 + 5
									&& x <= seats[getCurrentSeat()].getTileCount() * 12 + 21) {
								hoverIndex = (x - 5) / 12;
								tilePending = true;
							}
						}
						if (tilePending) {
							tilePending = false;
							if (seats[getCurrentSeat()].getCursor() == hoverIndex) {
								resolveDiscard();
							} else {
								seats[getCurrentSeat()].setCursor((byte) hoverIndex);
							}
						}
						// The left box (x 0–90, y 130–170) switches to choosing a kong.
						if (x >= 0 && x <= 90 && y >= 130 && y <= 170) {
							nextAction = -1;
							enterKongChoice();
						}
						repaint();
					}
					break;
				case 15:
					if (!seats[getCurrentSeat()].isDeclared() && seats[getCurrentSeat()].isEastSeat()) {
						if (y >= 180) {
							System.out.println("dfdfd" + seats[getCurrentSeat()].getCandidateCount());
							if (x <= seats[getCurrentSeat()].getTileCount() * 12 + 1) {
								hoverIndex = (x - 2) / 12;
								tilePending = true;
							} else if (x > seats[getCurrentSeat()].getTileCount() * 12 + 5
									&& x <= seats[getCurrentSeat()].getTileCount() * 12 + 21) {
								hoverIndex = (x - 5) / 12;
								tilePending = true;
							}
						}
						if (tilePending) {
							tilePending = false;
							if (seats[getCurrentSeat()].getCursor() == hoverIndex) {
								resolveDiscard();
								declareKong();
							} else {
								seats[getCurrentSeat()].setCursor((byte) hoverIndex);
							}
						} else if (x >= 0 && x <= 90 && y >= 130 && y <= 170) {
							nextAction = -1;
							enterGangPrompt();
						} else {
							// A tap outside the tiles and the box declares the selected kong.
							declareKong();
						}
						repaint();
					}
					break;
				case 17:
					if (y >= 190) {
						// In the bottom row, a tap past the opponent's tiles passes on the discard
						// and draws the next tile; a tap anywhere else opens the claim choice.
						if (x > 1 + seats[getOpponentSeat()].getTileCount() * 12 + 4) {
							nextAction = -1;
							drawNextTile();
						}
						break;
					}
					nextAction = -1;
					enterClaimChoice();
					break;
				case 19:
					if (y > 190) {
						if (x > 1 + seats[getOpponentSeat()].getTileCount() * 12 + 4) {
							enterClaimPrompt();
							break;
						}
						makeClaim();
						break;
					}
					// Tapping the left or right half cycles through the claim candidates.
					if (x < 88) {
						seats[getOpponentSeat()].rotateCandidatesBackward();
					} else {
						seats[getOpponentSeat()].rotateCandidatesForward();
					}
					repaint();
					break;
				case 20:
					nextAction = -1;
					enterHuState();
					break;
				default:
					break;
				}
			}
			break;
		case 30:
			returnToMenu();
			break;
		case 31:
			// A confirmed payment goes to selection loading and records the mode; otherwise the
			// menu returns.
			if (PaymentChecker.confirm(idKey, PaymentChecker.smsBody)) {
				screen = 2;
				PaymentChecker.record("sms", midlet.getMode());
				break;
			}
			returnToMenu();
			break;
		default:
			break;
		}
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void keyPressed(int keyCode) {
		// Keys are ignored during the map attack; drawMarchAnimation clears animating when it ends.
		if (animating) {
			return;
		}
		switch (screen) {
		case 1:
			switch (subState) {
			case 0:
				subState = 11;
				frameTick = -1;
				cursor = 0;
				break;
			case 12:
				switch (keyCode) {
				// -5, KEY_NUM1 and KEY_NUM5 act as select; in each menu the negative codes are
				// paired with number keys as direction keys.
				case -5:
				case KEY_NUM1:
				case KEY_NUM5:
					switch (cursor) {
					case 0:
						subState = 13;
						returnState = 21;
						frameTick = -1;
						cursor = 0;
						break;
					case 1:
						subState = 13;
						returnState = 31;
						frameTick = -1;
						cursor = 0;
						break;
					case 2:
						subState = 13;
						returnState = 41;
						frameTick = -1;
						cursor = 0;
						break;
					case 3:
						subState = 13;
						returnState = 51;
						frameTick = -1;
						cursor = 0;
						break;
					default:
						break;
					}
					break;
				// Cursor 0 is the rightmost item, so these keys move the highlight right and the
				// next group moves it left.
				case -4:
				case -2:
				case KEY_NUM2:
				case KEY_NUM6:
					if (cursor > 0) {
						cursor--;
					}
					break;
				case -3:
				case -1:
				case KEY_NUM4:
				case KEY_NUM8:
					if (cursor < 3) {
						cursor++;
					}
					break;
				default:
					break;
				}
				break;
			case 22:
				switch (keyCode) {
				case -5:
				case KEY_NUM1:
				case KEY_NUM5:
					switch (cursor) {
					case 0:
						subState = 23;
						returnState = 61;
						frameTick = -1;
						cursor = 0;
						break;
					case 1:
						subState = 23;
						returnState = 71;
						frameTick = -1;
						cursor = 0;
						break;
					case 2:
						subState = 23;
						returnState = 81;
						frameTick = -1;
						cursor = 0;
						break;
					default:
						break;
					}
					break;
				case -4:
				case -2:
				case KEY_NUM2:
				case KEY_NUM6:
					if (cursor > 0) {
						cursor--;
					}
					break;
				case -3:
				case -1:
				case KEY_NUM4:
				case KEY_NUM8:
					if (cursor < 2) {
						cursor++;
					}
					break;
				case KEY_NUM3:
					subState = 23;
					returnState = 11;
					frameTick = -1;
					cursor = 0;
					break;
				default:
					break;
				}
				break;
			case 32:
				switch (keyCode) {
				case -5:
				case -2:
				case -1:
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM5:
				case KEY_NUM8:
					// Select toggles the focused switch; the sound switch also starts or stops
					// playback before it flips.
					switch (cursor) {
					case 0:
						if (midlet.soundOn) {
							midlet.sound.stop(0);
						} else {
							midlet.sound.play(0);
						}
						midlet.soundOn = !midlet.soundOn;
						break;
					case 1:
						midlet.animationOn = !midlet.animationOn;
						break;
					default:
						break;
					}
					break;
				case -4:
				case KEY_NUM6:
					if (cursor > 0) {
						cursor--;
					}
					break;
				case -3:
				case KEY_NUM4:
					if (cursor < 1) {
						cursor++;
					}
					break;
				// KEY_NUM3 stores both switches and slides back to the main menu.
				case KEY_NUM3:
					midlet.settings.put("SOUND_SWITCH", "" + midlet.soundOn);
					midlet.settings.put("ANI_SWITCH", "" + midlet.animationOn);
					midlet.settings.save();
					subState = 33;
					returnState = 11;
					frameTick = -1;
					cursor = 0;
					break;
				default:
					break;
				}
				break;
			case 42:
				switch (keyCode) {
				case -5:
				case KEY_NUM1:
				case KEY_NUM5:
					switch (cursor) {
					case 0:
						subState = 43;
						returnState = 47;
						frameTick = -1;
						cursor = 0;
						break;
					case 1:
						subState = 43;
						returnState = 44;
						frameTick = -1;
						cursor = 0;
						break;
					default:
						break;
					}
					break;
				case -4:
				case -2:
				case KEY_NUM2:
				case KEY_NUM6:
					if (cursor > 0) {
						cursor--;
					}
					break;
				case -3:
				case -1:
				case KEY_NUM4:
				case KEY_NUM8:
					if (cursor < 1) {
						cursor++;
					}
					break;
				case KEY_NUM3:
					subState = 43;
					returnState = 11;
					frameTick = -1;
					cursor = 0;
					break;
				default:
					break;
				}
				break;
			case 45:
				subState = 46;
				returnState = 41;
				frameTick = -1;
				cursor = 0;
				break;
			case 48:
				switch (keyCode) {
				case -4:
				case KEY_NUM6:
					// Help pages wrap: from page 0 this key goes to 3, and from 3 the other key
					// goes back to 0.
					cursor = (cursor - 1) < 0 ? 3 : cursor - 1;
					break;
				case -3:
				case KEY_NUM4:
					cursor = (cursor + 1) > 3 ? 0 : cursor + 1;
					break;
				case KEY_NUM3:
					subState = 49;
					returnState = 41;
					frameTick = -1;
					cursor = 0;
					break;
				default:
					break;
				}
				break;
			case 62:
				switch (keyCode) {
				case -5:
				case KEY_NUM1:
				case KEY_NUM5:
					switch (cursor) {
					case 0:
						subState = 63;
						returnState = 64;
						frameTick = -1;
						cursor = 0;
						break;
					case 1:
						subState = 63;
						returnState = 65;
						frameTick = -1;
						cursor = 0;
						break;
					default:
						break;
					}
					break;
				case -4:
				case -2:
				case KEY_NUM2:
				case KEY_NUM6:
					if (cursor > 0) {
						cursor--;
					}
					break;
				case -3:
				case -1:
				case KEY_NUM4:
				case KEY_NUM8:
					if (cursor < 1) {
						cursor++;
					}
					break;
				case KEY_NUM3:
					subState = 63;
					returnState = 21;
					frameTick = -1;
					cursor = 0;
					break;
				default:
					break;
				}
				break;
			case 66:
				subState = 67;
				returnState = 1;
				frameTick = -1;
				cursor = 0;
				break;
			case 72:
				switch (keyCode) {
				case -5:
				case KEY_NUM1:
				case KEY_NUM5:
					switch (cursor) {
					case 0:
						subState = 73;
						returnState = 74;
						frameTick = -1;
						cursor = 0;
						break;
					case 1:
						subState = 73;
						returnState = 75;
						frameTick = -1;
						cursor = 0;
						break;
					default:
						break;
					}
					break;
				case -4:
				case -2:
				case KEY_NUM2:
				case KEY_NUM6:
					if (cursor > 0) {
						cursor--;
					}
					break;
				case -3:
				case -1:
				case KEY_NUM4:
				case KEY_NUM8:
					if (cursor < 1) {
						cursor++;
					}
					break;
				case KEY_NUM3:
					subState = 73;
					returnState = 21;
					frameTick = -1;
					cursor = 0;
					break;
				default:
					break;
				}
				break;
			case 76:
				subState = 77;
				returnState = 1;
				frameTick = -1;
				cursor = 0;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (midlet.getMode()) {
			case 0:
				if (!midlet.campaignStarted) {
					switch (keyCode) {
					case -5:
					case KEY_NUM1:
					case KEY_NUM5:
						// Confirming the lord here follows the same steps as the map tap.
						if (!opponentSelecting) {
							if (midlet.currentLord == -1) {
								ownLord = cursor;
							} else {
								ownLord = midlet.currentLord / 5;
							}
							caoImage = null;
							sunImage = null;
							liuImage = null;
							System.gc();
							opponentSelecting = true;
							midlet.campaignStarted = true;
							if (midlet.currentLord == -1) {
								midlet.selectLord(cursor);
							}
							cursor = 0;
							boardImage = ImageLoader.loadImage("/imgs/map.png");
							pieceImages[0] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi1.png"), 19, 17);
							pieceImages[1] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi2.png"), 19, 17);
							pieceImages[2] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi3.png"), 19, 17);
							repaint();
						}
						break;
					case -4:
					case -2:
					case KEY_NUM2:
					case KEY_NUM6:
						// Lord cursor wraps within 0–2: from 2 it adds -2 to reach 0, and from 0
						// the other key subtracts -2 to reach 2.
						cursor += (cursor == 2) ? -2 : 1;
						repaint();
						break;
					case -3:
					case -1:
					case KEY_NUM4:
					case KEY_NUM8:
						cursor -= (cursor == 0) ? -2 : 1;
						repaint();
						break;
					default:
						break;
					}
					break;
				}
				switch (keyCode) {
				case -5:
				case KEY_NUM1:
				case KEY_NUM5: {
					// Cities the player's lord owns cannot be attacked; any other city starts the
					// march.
					if (ownLord == midlet.cityOwners[cursor]) {
						break;
					}
					targetIndex = midlet.cityGenerals[cursor][0];
					System.out.println("------------------------------------------->mubiao" + cursor);
					midlet.targetCity = cursor;
					int homeSlot = 0;
					if (midlet.currentLord == 0) {
						homeSlot = 0;
					} else if (midlet.currentLord == 5) {
						homeSlot = 3;
					} else if (midlet.currentLord == 10) {
						homeSlot = 6;
					}
					if (slotX[cursor] >= slotX[homeSlot]) {
						effect2Images = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/22.png"), 30, 30);
					} else {
						effect2Images = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/f22.png"), 30, 30);
					}
					bombImages = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/zd.png"), 30, 30);
					animating = true;
				}
					break;
				case -4:
				case -2:
				case KEY_NUM2:
				case KEY_NUM6:
					// City cursor wraps within 0–8 the same way.
					cursor += (cursor == 8) ? -8 : 1;
					repaint();
					break;
				case -3:
				case -1:
				case KEY_NUM4:
				case KEY_NUM8:
					cursor -= (cursor == 0) ? -8 : 1;
					repaint();
					break;
				default:
					break;
				}
				break;
			case 1:
			case 2:
				if (opponentSelecting) {
					switch (keyCode) {
					case -5:
					case KEY_NUM1:
					case KEY_NUM5:
						if (getSelectedIndex() != opponentIndex && !loadRecord("renwu" + opponentIndex, 2)) {
							saveTargetAndStart();
						}
						break;
					case -4:
					case KEY_NUM6: {
						// Steps to the next opponent, skipping the player's own general and any
						// index for which loadRecord succeeds; 17 wraps to 0. The loop ends only
						// when some index passes.
						int candidate = getOpponentIndex() + 1;
						if (candidate == 18) {
							candidate = 0;
						}
						while (getSelectedIndex() == candidate || loadRecord("renwu" + candidate, 2)) {
							if (++candidate == 18) {
								candidate = 0;
							}
						}
						setOpponentIndex((candidate + 18) % 18);
						repaint();
					}
						break;
					case -3:
					case KEY_NUM4: {
						int candidate = getOpponentIndex() - 1;
						if (candidate == -1) {
							candidate = 17;
						}
						while (getSelectedIndex() == candidate || loadRecord("renwu" + candidate, 2)) {
							if (--candidate == -1) {
								candidate = 17;
							}
						}
						setOpponentIndex((candidate + 18) % 18);
						repaint();
					}
						break;
					case -2:
					case KEY_NUM2: {
						int candidate = getOpponentIndex() + 1;
						if (candidate == 18) {
							candidate = 0;
						}
						while (getSelectedIndex() == candidate || loadRecord("renwu" + candidate, 2)) {
							if (++candidate == 18) {
								candidate = 0;
							}
						}
						setOpponentIndex((candidate + 18) % 18);
						repaint();
					}
						break;
					case -1:
					case KEY_NUM8: {
						int candidate = getOpponentIndex() - 1;
						if (candidate == -1) {
							candidate = 17;
						}
						while (getSelectedIndex() == candidate || loadRecord("renwu" + candidate, 2)) {
							if (--candidate == -1) {
								candidate = 17;
							}
						}
						setOpponentIndex((candidate + 18) % 18);
						repaint();
					}
						break;
					default:
						break;
					}
					break;
				}
				switch (keyCode) {
				case -5:
				case KEY_NUM1:
				case KEY_NUM5:
					if (!opponentSelecting) {
						opponentSelecting = true;
						highlightOn = true;
						midlet.settings.put("HUMAN", "" + selectedIndex);
						midlet.settings.save();
						if (getSelectedIndex() == getOpponentIndex()) {
							setOpponentIndex((getSelectedIndex() + 10) % 9);
							midlet.currentLord = selectedIndex;
						}
						repaint();
					}
					break;
				case -4:
				case KEY_NUM6:
					// Forward wraps from 17 to 0, but backward stops at 0.
					selectedIndex++;
					if (selectedIndex > 17) {
						selectedIndex = 0;
					}
					repaint();
					break;
				case -3:
				case KEY_NUM4:
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					repaint();
					break;
				case -2:
				case KEY_NUM2:
					selectedIndex++;
					if (selectedIndex > 17) {
						selectedIndex = 0;
					}
					repaint();
					break;
				case -1:
				case KEY_NUM8:
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					repaint();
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
			if (helpShowing) {
				switch (keyCode) {
				case -5:
				case KEY_NUM1:
				case KEY_NUM3:
				case KEY_NUM5:
					helpShowing = false;
					cursor = 0;
					break;
				case -4:
				case KEY_NUM6:
					cursor = (cursor - 1) < 0 ? 3 : cursor - 1;
					break;
				case -3:
				case KEY_NUM4:
					cursor = (cursor + 1) > 3 ? 0 : cursor + 1;
					break;
				default:
					break;
				}
				return;
			}
			if (showingSettings) {
				// Each overlay row reacts to its own keys: rows 0 and 1 toggle with left, right or
				// select, rows 2 and 3 need select or KEY_NUM1.
				switch (cursor) {
				case 0:
					if (-4 != keyCode && KEY_NUM6 != keyCode && -3 != keyCode && KEY_NUM4 != keyCode && -5 != keyCode) {
						break;
					}
					if (!midlet.soundOn) {
						midlet.soundOn = true;
						midlet.sound.play(0);
						repaint();
						break;
					}
					midlet.soundOn = false;
					midlet.sound.stop(0);
					repaint();
					break;
				case 1:
					if (-4 != keyCode && KEY_NUM6 != keyCode && -3 != keyCode && KEY_NUM4 != keyCode && -5 != keyCode) {
						break;
					}
					if (!midlet.animationOn) {
						midlet.animationOn = true;
						repaint();
						break;
					}
					midlet.animationOn = false;
					repaint();
					break;
				case 2:
					if (-5 != keyCode && KEY_NUM1 != keyCode) {
						break;
					}
					helpShowing = true;
					cursor = 0;
					repaint();
					break;
				case 3:
					if (-5 != keyCode && KEY_NUM1 != keyCode) {
						break;
					}
					returnToMenu();
					break;
				default:
					break;
				}
				if (-1 == keyCode || KEY_NUM8 == keyCode) {
					// Up wraps from row 0 to row 3; down wraps from row 3 to row 0.
					cursor = --cursor < 0 ? 3 : cursor;
					repaint();
				}
				if (-2 == keyCode || KEY_NUM2 == keyCode) {
					cursor = ++cursor > 3 ? 0 : cursor;
					repaint();
				}
				if (KEY_NUM3 == keyCode) {
					showingSettings = false;
					repaint();
				}
				return;
			}
			// KEY_NUM1 opens the pause settings and loads their sound icons first.
			if (!showingSettings && KEY_NUM1 == keyCode) {
				soundOnImage = ImageLoader.loadImage("/imgs/sound.png");
				soundOffImage = ImageLoader.loadImage("/imgs/soundoff.png");
				showingSettings = true;
				cursor = 0;
				return;
			}
			// Play keys go to the handler for the current stage, but only while no effect runs.
			if (animMode == 0 && !showingSettings) {
				switch (stage) {
				case 5:
				case 9:
					if (!seats[getCurrentSeat()].isDeclared() && seats[getCurrentSeat()].isEastSeat()) {
						handleTileKey(keyCode);
					}
					break;
				case 6:
					handleSelfDrawKey(keyCode);
					break;
				case 10:
					handleDrawnGameKey(keyCode);
					break;
				case 12:
					handleRoundKey(keyCode);
					break;
				case 13:
					handleResultKey(keyCode);
					break;
				case 14:
					handleKongOfferKey(keyCode);
					break;
				case 15:
					handleKongChoiceKey(keyCode);
					break;
				case 17:
					handleClaimKey(keyCode);
					break;
				case 19:
					handleClaimChoiceKey(keyCode);
					break;
				case 20:
					handleRonKey(keyCode);
					break;
				default:
					break;
				}
			}
			break;
		case 30:
			returnToMenu();
			break;
		case 31:
			returnToMenu();
			break;
		default:
			break;
		}
	}

	private Image getCharImage(int generalIndex) {
		// Zero-padded path from a general index: 9 gives "/imgs/char10.png".
		StringBuffer imagePath = new StringBuffer("/imgs/char");
		if ((generalIndex + 1) < 10) {
			imagePath.append("0");
		}
		imagePath.append(generalIndex + 1);
		imagePath.append(".png");
		return ImageLoader.loadImage(imagePath.toString());
	}

	/**
	 * the game loop.
	 */
	public void run() {
		while (active) {
			// At the end of each pass the thread yields until at least 30 ms have passed since
			// this time.
			long now = System.currentTimeMillis();
			switch (screen) {
			case 0:
				// The splash stays 2 s, then the menu opens and the music starts if sound is on.
				splashImage = ImageLoader.loadImage("/imgs/mo.png");
				repaint();
				delay(2000);
				splashImage = null;
				System.gc();
				screen = 1;
				if (midlet.soundOn) {
					midlet.sound.play(0);
				}
				break;
			case 1:
				// The menu only loads missing images and repaints; paint's frameTick drives the
				// slides and blinking.
				if (mapImage == null) {
					mapImage = ImageLoader.loadImage("/imgs/map.png");
				}
				if (pieceImage == null) {
					pieceImage = ImageLoader.loadImage("/imgs/paizi.png");
				}
				if (kongmingImage == null) {
					kongmingImage = ImageLoader.loadImage("/imgs/kongming.png");
				}
				repaint();
				break;
			case 2:
				// Resets the selection: a resumed conquest opens straight in opponent choice, and
				// every other start begins with the player's own pick.
				highlightOn = false;
				if (resumed) {
					opponentSelecting = true;
					highlightOn = true;
				} else {
					opponentSelecting = false;
				}
				midlet.campaignStarted = false;
				opponentIndex = 0;
				// Mode 0 with no stored lord loads the lord-choice art; otherwise the plain map
				// and the owner pieces.
				if (midlet.getMode() == 0 && midlet.currentLord == -1) {
					boardImage = ImageLoader.loadImage("/imgs/map2.png");
					caoImage = ImageLoader.loadImage("/imgs/cao.png");
					sunImage = ImageLoader.loadImage("/imgs/sun.png");
					liuImage = ImageLoader.loadImage("/imgs/liu.png");
					commanderImages[0] = ImageLoader.loadImage("/imgs/char01.png");
					commanderImages[1] = ImageLoader.loadImage("/imgs/char06.png");
					commanderImages[2] = ImageLoader.loadImage("/imgs/char11.png");
				} else {
					boardImage = ImageLoader.loadImage("/imgs/map.png");
					pieceImages[0] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi1.png"), 19, 17);
					pieceImages[1] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi2.png"), 19, 17);
					pieceImages[2] = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/qizi3.png"), 19, 17);
				}
				czImage = ImageLoader.loadImage("/imgs/cz.png");
				czxzImages = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/czxz.png"), 35, 24);
				vsImage = ImageLoader.loadImage("/imgs/vs.png");
				fkImage = ImageLoader.loadImage("/imgs/fk.png");
				main7Image = ImageLoader.loadImage("/imgs/main7.png");
				// Small portraits "/imgs/charNNx.png" with a zero-padded index: slot 7 loads
				// "char07x.png".
				for (int i = 0; i < charImages.length; i++) {
					StringBuffer imagePath = new StringBuffer("/imgs/char");
					if (i < 10) {
						imagePath.append("0");
					}
					imagePath.append(i);
					imagePath.append("x.png");
					charImages[i] = ImageLoader.loadImage(imagePath.toString());
				}
				repaint();
				screen = 3;
				break;
			case 3:
				// Screen 3 only blinks the highlight every 200 ms; input changes everything else.
				highlightOn = !highlightOn;
				System.out.println("ddd");
				delay(200);
				repaint();
				break;
			case 4:
				// Round setup: it shows the stage-50 loading bar, a fresh image cache and a new
				// deck.
				longImage = ImageLoader.loadImage("/imgs/long.png");
				turnCounter = -1;
				toggle = 0;
				showingSettings = false;
				stage = 50;
				looping = true;
				fanCount = 0;
				imageCache = new Hashtable();
				deck = new Deck();
				switch (midlet.getMode()) {
				case 0: {
					// JUNZHU holds the lord 0–2, mapped to general 0, 5 or 10; "1" gives 5.
					int lordGeneral = Integer.parseInt(midlet.settings.get("JUNZHU"));
					if (lordGeneral == 0) {
						lordGeneral = 0;
					}
					if (lordGeneral == 1) {
						lordGeneral = 5;
					}
					if (lordGeneral == 2) {
						lordGeneral = 10;
					}
					// Campaign scores come from midlet.generals for the lord and for the defending
					// general.
					seats[0].setScore(midlet.generals[lordGeneral]);
					seats[1].setScore(midlet.generals[targetIndex]);
					StringBuffer imagePath = new StringBuffer("/imgs/char");
					if ((lordGeneral + 1) < 10) {
						imagePath.append("0");
					}
					imagePath.append(lordGeneral + 1);
					imagePath.append(".png");
					selfAvatar = ImageLoader.loadImage(imagePath.toString());
					StringBuffer imagePath3 = new StringBuffer("/imgs/char");
					if ((Integer.parseInt(midlet.settings.get("DIREN")) + 1) < 10) {
						imagePath3.append("0");
					}
					imagePath3.append(Integer.parseInt(midlet.settings.get("DIREN")) + 1);
					imagePath3.append(".png");
					opponentAvatar = ImageLoader.loadImage(imagePath3.toString());
					// When restoring, the stored wind is put back.
					if (restoring && midlet.settings.get("WIND") != null) {
						deck.setWind((byte) Short.parseShort(midlet.settings.get("WIND")));
					}
					// When the stored dealer is the computer, the seats swap so the dealer sits at
					// seats[0], and the saved point totals are restored.
					if (restoring && midlet.settings.get("BANKER") != null
							&& midlet.settings.get("BANKER").equals("HANDHELD")) {
						HandAnalyzer t = seats[0];
						seats[0] = seats[1];
						seats[1] = t;
						seats[0].setScore(Integer.parseInt(midlet.settings.get("HANDHELD_POINT")));
						seats[1].setScore(Integer.parseInt(midlet.settings.get("HUMAN_POINT")));
					}
				}
					break;
				case 1:
				case 2: {
					StringBuffer imagePath = new StringBuffer("/imgs/char");
					if ((Integer.parseInt(midlet.settings.get("HUMAN")) + 1) < 10) {
						imagePath.append("0");
					}
					imagePath.append(Integer.parseInt(midlet.settings.get("HUMAN")) + 1);
					imagePath.append(".png");
					selfAvatar = ImageLoader.loadImage(imagePath.toString());
					StringBuffer imagePath3 = new StringBuffer("/imgs/char");
					if ((Integer.parseInt(midlet.settings.get("HANDHELD")) + 1) < 10) {
						imagePath3.append("0");
					}
					imagePath3.append(Integer.parseInt(midlet.settings.get("HANDHELD")) + 1);
					imagePath3.append(".png");
					opponentAvatar = ImageLoader.loadImage(imagePath3.toString());
					// Modes 1 and 2 set only the opponent's starting score here.
					seats[1].setScore(midlet.generals[Integer.parseInt(midlet.settings.get("HANDHELD"))]);
					if (restoring && midlet.settings.get("WIND") != null) {
						deck.setWind((byte) Short.parseShort(midlet.settings.get("WIND")));
					}
					if (restoring && midlet.settings.get("BANKER") != null
							&& midlet.settings.get("BANKER").equals("HANDHELD")) {
						HandAnalyzer t = seats[0];
						seats[0] = seats[1];
						seats[1] = t;
						seats[0].setScore(Integer.parseInt(midlet.settings.get("HANDHELD_POINT")));
						seats[1].setScore(Integer.parseInt(midlet.settings.get("HUMAN_POINT")));
					}
				}
					break;
				default:
					break;
				}
				// Clears both hands and the deck; turnCounter -1 makes the first deal go to seat
				// 0.
				for (byte i = 0; i < seats.length; i++) {
					seats[i].reset();
				}
				deck.reset();
				turnCounter = -1;
				fanCount = 0;
				repaint();
				delay(1000);
				// The play loop starts with loadAssets, one step per pass.
				nextAction = 50;
				screen = 5;
				break;
			case 5:
				// While no effect or overlay is active, the loop runs the step in nextAction and
				// continues without repainting; otherwise it repaints so paint can advance the
				// effect.
				while (looping) {
					if (animMode == 0 && !showingSettings) {
						switch (nextAction) {
						case 0:
							// Setup runs in order: 0 → 1 startDeal → 2 dealBlock, repeated → 3
							// single tiles → 4 reveal → 5 first draw.
							nextAction = 1;
							break;
						case 1:
							startDeal();
							nextAction = 2;
							break;
						case 2:
							nextAction = dealBlock();
							break;
						case 3:
							nextAction = dealSingleTile();
							break;
						case 4:
							revealHands();
							nextAction = 5;
							break;
						case 5:
							nextAction = -1;
							drawNextTile();
							break;
						case 7:
							nextAction = -1;
							resolveDiscard();
							break;
						case 8:
							// The computer's cursor steps toward its chosen tile each pass, and
							// step 7 discards once it gets there.
							if (adjustHand()) {
								nextAction = 8;
							} else {
								nextAction = 7;
							}
							break;
						case 10:
							nextAction = -1;
							enterDrawState();
							break;
						case 11:
							selfWin();
							break;
						case 12:
							nextAction = -1;
							enterWinReveal();
							break;
						case 16:
							declareKong();
							break;
						case 18:
							makeClaim();
							break;
						case 30:
							repaintScreen();
							break;
						case 50:
							loadAssets();
							delay(10);
							break;
						default:
							break;
						}
						continue;
					}
					repaint();
				}
				break;
			case 30:
			case 31:
				System.out.println("----------------------------------------->111111111111111");
				repaint();
				break;
			default:
				break;
			}
			// Keeps each pass at roughly 30 ms or more.
			while (System.currentTimeMillis() - now < 30L) {
				Thread.yield();
			}
		}
	}

	public void delay(int i) {
		try {
			// Any interruption is swallowed, so the delay may end early.
			Thread.sleep(i);
		} catch (Exception exception) {
		}
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setOpponentIndex(int opponentIndex) {
		this.opponentIndex = opponentIndex;
	}

	public int getOpponentIndex() {
		return opponentIndex;
	}

	private void drawDrawResult(Graphics graphics) {
		// Centres the drawn-game banner and its label within 240x320.
		int x0 = (240 - this.drawBanner.getWidth()) / 2;
		ImageLoader.drawImage(graphics, drawBanner, x0, (320 - this.drawBanner.getHeight()) / 2);
		graphics.setFont(bodyFont);
		int textX = (240 - bodyFont.stringWidth("\u6d41 \u5c40")) / 2;
		ImageLoader.drawText(graphics, "\u6d41 \u5c40", textX, (320 - bodyFont.getHeight()) / 2 + 2);
	}

	private void drawMeldsWithLift(Graphics graphics) {
		// Used at stage 15: like drawMelds, but the human's triplets can be lifted to mark the
		// candidate.
		for (byte t = 0; t < seats.length; t++) {
			for (byte i = 0; i < seats[t].getMeldCount(); i++) {
				switch (seats[t].getMeld(i).getType()) {
				case 4:
				case 5:
				case 6:
					drawChowTiles(graphics, seats[t], i);
					break;
				case 7:
					if (seats[t].isEastSeat()) {
						drawPungWithLift(graphics, seats[t], i);
						break;
					}
					drawPung(graphics, seats[t], i);
					break;
				default:
					break;
				}
			}
		}
	}

	private void drawPung(Graphics graphics, HandAnalyzer seat, byte idx) {
		// Each meld takes 36 px. Seat 0 lays melds leftward from meldX and other seats rightward;
		// for seat 0, meld 1 tile 2 sits 60 px left of meldX.
		for (byte i = 0; i < 3; i++) {
			ImageLoader.drawImage(graphics, tableTile(seat.getMeld(idx).getTile()),
					Layout.meldX[seat.getSeat()] - signOf(seat.getSeat()) * idx * 3 * 12
							- signOf(seat.getSeat()) * i * 12,
					Layout.meldY[seat.getSeat()]);
		}
	}

	private void drawPungWithLift(Graphics graphics, HandAnalyzer player, byte idx) {
		for (byte i = 0; i < 3; i++) {
			// The triplet rises 2 px when its meld index equals the candidate's tile field and the
			// candidate type is 1 or 3.
			ImageLoader.drawImage(graphics, tableTile(player.getMeld(idx).getTile()),
					Layout.meldX[player.getSeat()] - signOf(player.getSeat()) * idx * 3 * 12
							- signOf(player.getSeat()) * i * 12,
					Layout.meldY[player.getSeat()] - (idx == player.getFirstCandidate().getTile()
							&& (player.getFirstCandidate().getType() == 1 || player.getFirstCandidate().getType() == 3) ? 2 : 0));
		}
	}

	private void drawChowTiles(Graphics graphics, HandAnalyzer player, byte idx) {
		// The meld tile is the middle one; the others are offset by type: type 4 draws tile+1,
		// tile, tile+2; type 5 tile-1, tile, tile+1; type 6 tile-2, tile, tile-1.
		ImageLoader.drawImage(graphics,
				tableTile((byte) (player.getMeld(idx).getTile()
						+ (player.getMeld(idx).getType() != 4 ? player.getMeld(idx).getType() != 5 ? -2 : -1 : 1))),
				Layout.meldX[player.getSeat()] - signOf(player.getSeat()) * idx * 3 * 12,
				Layout.meldY[player.getSeat()]);
		ImageLoader.drawImage(graphics, tableTile(player.getMeld(idx).getTile()),
				Layout.meldX[player.getSeat()] - signOf(player.getSeat()) * idx * 3 * 12
						- signOf(player.getSeat()) * 12,
				Layout.meldY[player.getSeat()]);
		ImageLoader.drawImage(graphics,
				tableTile((byte) (player.getMeld(idx).getTile()
						+ (player.getMeld(idx).getType() != 4 ? player.getMeld(idx).getType() != 5 ? -1 : 1 : 2))),
				Layout.meldX[player.getSeat()] - signOf(player.getSeat()) * idx * 3 * 12
						- signOf(player.getSeat()) * 2 * 12,
				Layout.meldY[player.getSeat()]);
	}

	private void drawReadyMarker(Graphics graphics) {
		// On the result screen only the winner's ready marker is drawn.
		if (seats[actorSeat].isDeclared()) {
			ImageLoader.drawImage(graphics, tenImage, Layout.readyX[seats[actorSeat].getSeat()],
					Layout.readyY[seats[actorSeat].getSeat()]);
		}
	}

	private void drawWinningTile(Graphics graphics) {
		// When the winner is the opponent seat, the winning tile is the current seat's last
		// discard; otherwise it is the winner's last drawn tile. It is drawn 4 px past the hand.
		ImageLoader.drawImage(graphics,
				tableTile(actorSeat != getOpponentSeat() ? seats[actorSeat].getLastTile()
						: seats[getCurrentSeat()].lastHistory()),
				Layout.handX[seats[actorSeat].getSeat()]
						+ signOf(seats[actorSeat].getSeat()) * seats[actorSeat].getTileCount() * 12
						+ signOf(seats[actorSeat].getSeat()) * 4,
				Layout.handY[seats[actorSeat].getSeat()]);
	}

	private void drawHandTiles(Graphics graphics) {
		for (byte i = 0; i < seats.length; i++) {
			byte windx = seats[i].getSeat();
			for (byte j = 0; j < seats[i].getTileCount(); j++) {
				// Stage 19: the human's hand lifts the tiles a claim would use; the computer's
				// hand shows backs.
				ImageLoader.drawImage(graphics, seats[i].isEastSeat() ? handTile(seats[i].getTileAt(j)) : handBackTile(),
						Layout.handX[windx] + signOf(windx) * j * 12,
						Layout.handY[windx] - (seats[i].isEastSeat() ? meldHighlight(seats[i], j) : (byte) 0));
			}
		}
	}

	// Raises the hand tiles that take part in the pending meld.
	private byte meldHighlight(HandAnalyzer player, byte idx) {
		// Types 4–6 lift only the first copy of each of the two partner tiles (type 4 on tile 14
		// lifts 15 and 16), type 7 the first two copies of the tile, and type 9 every copy.
		byte offset = 0;
		switch (player.getFirstCandidate().getType()) {
		case 4:
			offset = (byte) (player.getTileAt(idx) != player.getFirstCandidate().getTile() + 1
					&& player.getTileAt(idx) != player.getFirstCandidate().getTile() + 2
					|| player.indexOfTile(player.getTileAt(idx)) != idx ? 0 : 2);
			break;
		case 5:
			offset = (byte) (player.getTileAt(idx) != player.getFirstCandidate().getTile() - 1
					&& player.getTileAt(idx) != player.getFirstCandidate().getTile() + 1
					|| player.indexOfTile(player.getTileAt(idx)) != idx ? 0 : 2);
			break;
		case 6:
			offset = (byte) (player.getTileAt(idx) != player.getFirstCandidate().getTile() - 2
					&& player.getTileAt(idx) != player.getFirstCandidate().getTile() - 1
					|| player.indexOfTile(player.getTileAt(idx)) != idx ? 0 : 2);
			break;
		case 7:
			offset = (byte) (player.getTileAt(idx) == player.getFirstCandidate().getTile()
					&& idx - player.indexOfTile(player.getTileAt(idx)) < 2 ? 2 : 0);
			break;
		case 9:
			offset = (byte) (player.getTileAt(idx) != player.getFirstCandidate().getTile() ? 0 : 2);
			break;
		default:
			break;
		}
		return offset;
	}

	private void drawMelds(Graphics graphics) {
		for (byte t = 0; t < seats.length; t++) {
			// The result stage draws only the winner's melds.
			if (stage != 13 || actorSeat == t) {
				for (byte i = 0; i < seats[t].getMeldCount(); i++) {
					switch (seats[t].getMeld(i).getType()) {
					case 4:
					case 5:
					case 6:
						drawChowTiles(graphics, seats[t], i);
						break;
					case 7:
						drawPung(graphics, seats[t], i);
						break;
					case 8:
						for (byte k = 0; k < 3; k++) {
							// A type-8 meld is face down unless the hand was drawn or this seat
							// won on stages 11–13; the fourth tile sits on top, 5 px higher.
							ImageLoader.drawImage(graphics,
									stage != 10 && (stage != 11 && stage != 12 && stage != 13 || t != actorSeat)
											? tableBackTile()
											: tableTile(seats[t].getMeld(i).getTile()),
									Layout.meldX[seats[t].getSeat()] - (signOf(seats[t].getSeat()) * i * 3 * 12
											+ signOf(seats[t].getSeat()) * k * 12),
									Layout.meldY[seats[t].getSeat()]);
						}
						ImageLoader.drawImage(graphics,
								!seats[t].isEastSeat() && stage != 10
										&& (stage != 11 && stage != 12 && stage != 13 || t != actorSeat)
										? tableBackTile()
										: tableTile(seats[t].getMeld(i).getTile()),
								Layout.meldX[seats[t].getSeat()] - signOf(seats[t].getSeat()) * 3 * i * 12
										- signOf(seats[t].getSeat()) * 12,
								Layout.meldY[seats[t].getSeat()] - 5);
						break;
					case 9:
						// Type 9 is fully face up, with the fourth tile raised 5 px on the second
						// position.
						for (byte k = 0; k < 3; k++) {
							ImageLoader.drawImage(graphics, tableTile(seats[t].getMeld(i).getTile()),
									Layout.meldX[seats[t].getSeat()] - signOf(seats[t].getSeat()) * i * 3 * 12
											- signOf(seats[t].getSeat()) * k * 12,
									Layout.meldY[seats[t].getSeat()]);
						}
						ImageLoader.drawImage(graphics, tableTile(seats[t].getMeld(i).getTile()),
								Layout.meldX[seats[t].getSeat()] - signOf(seats[t].getSeat()) * i * 3 * 12
										- signOf(seats[t].getSeat()) * 12,
								Layout.meldY[seats[t].getSeat()] - 5);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void drawPendingTile(Graphics graphics) {
		byte windx = seats[getCurrentSeat()].getSeat();
		// The pending tile is lifted 2 px when the first candidate's type is 0 or 1.
		ImageLoader.drawImage(graphics, handTile(seats[getCurrentSeat()].getLastTile()),
				Layout.handX[windx] + signOf(windx) * seats[getCurrentSeat()].getTileCount() * 12 + signOf(windx) * 4,
				Layout.handY[windx] - (seats[getCurrentSeat()].getFirstCandidate().getType() != 0
						&& seats[getCurrentSeat()].getFirstCandidate().getType() != 1 ? 0 : 2));
	}

	private void drawChoiceHands(Graphics graphics) {
		for (byte t = 0; t < seats.length; t++) {
			for (byte i = 0; i < seats[t].getTileCount(); i++) {
				ImageLoader.drawImage(graphics, seats[t].isEastSeat() ? handTile(seats[t].getTileAt(i)) : handBackTile(),
						Layout.handX[seats[t].getSeat()] + signOf(seats[t].getSeat()) * i * 12,
						Layout.handY[seats[t].getSeat()]
								- (seats[t].isEastSeat() ? choiceHighlight(seats[t], i) : (byte) 0));
			}
		}
	}

	private byte choiceHighlight(HandAnalyzer player, byte idx) {
		byte offset = 0;
		// For types 0 and 2 the candidate's tile field is a hand index, for type 3 a meld index;
		// every matching hand tile is lifted 2 px.
		switch (player.getFirstCandidate().getType()) {
		case 0:
		case 2:
			offset = (byte) (player.getTileAt(idx) != player.getTileAt(player.getFirstCandidate().getTile()) ? 0 : 2);
			break;
		case 3:
			offset = (byte) (player.getTileAt(idx) != player.getMeld(player.getFirstCandidate().getTile()).getTile() ? 0 : 2);
			break;
		default:
			break;
		}
		return offset;
	}

	private void drawScores(Graphics graphics) {
		// Fan is the bonus-tile count plus fanCount. Up to 5 fan pays 2^fan * 240 (360 for the
		// dealer): 3 fan pays 1920 or 2880. 6–7 pays 8000/12000, 8–9 12000/18000, 10–12
		// 16000/24000, 13–16 24000/36000 and above 16 pays 32000/48000.
		byte fan = (byte) (seats[actorSeat].getBonusCount() + fanCount);
		int score = fan != 6 && fan != 7
				? fan != 8 && fan != 9
						? fan > 9 && fan < 13 ? seats[actorSeat].isDealer() ? 24000 : 16000
								: fan > 12 && fan < 17 ? seats[actorSeat].isDealer() ? 36000 : 24000
										: fan <= 16 ? power(2, fan) * (seats[actorSeat].isDealer() ? 360 : 240)
												: seats[actorSeat].isDealer() ? 48000 : 32000
						: seats[actorSeat].isDealer() ? 18000 : 12000
				: seats[actorSeat].isDealer() ? 12000 : 8000;
		// Zero-sum, once per hand: the winner gains score and the other seat loses the same amount.
		for (byte i = 0; i < seats.length; i++) {
			if (!handPaid) {
				seats[i].addScore((actorSeat != i ? -1 : 1) * score);
			}
			ImageLoader.drawImage(graphics, seats[i].isEastSeat() ? selfAvatar : opponentAvatar,
					Layout.resultX[seats[i].getSeat()],
					Layout.resultY[seats[i].getSeat()] + (seats[actorSeat].isEastSeat() ? 0 : 40));
			ImageLoader.drawText(graphics, (actorSeat != i ? "-" : "+") + score,
					Layout.resultX[seats[i].getSeat()] + 42,
					Layout.resultY[seats[i].getSeat()] + 3 + (seats[actorSeat].isEastSeat() ? 0 : 40));
			ImageLoader.drawText(graphics, "" + seats[i].getScore(), Layout.resultX[seats[i].getSeat()] + 42,
					Layout.resultY[seats[i].getSeat()] + 18 + (seats[actorSeat].isEastSeat() ? 0 : 40));
			// Stores each seat's total on every paint; it is written to storage only when
			// settings.save() runs elsewhere.
			midlet.settings.put(seats[i].isEastSeat() ? "HUMAN_POINT" : "HANDHELD_POINT", "" + seats[i].getScore());
		}
		handPaid = true;
	}

	private int power(int base, int exponent) {
		// Multiplies by base once per step down to exponent 0: power(2, 3) is 8. It expects
		// exponent >= 0.
		return exponent != 0 ? power(base, exponent - 1) * base : 1;
	}

	private void drawBonusTiles(Graphics graphics) {
		// Bonus tiles sit 14 px apart, followed by "X", the bonus count, "+" and "X" with
		// fanCount.
		Vector points = deck.getBonusTiles(seats[actorSeat].isDeclared());
		for (byte j = 0; j < points.size(); j++) {
			ImageLoader.drawImage(graphics, tableTile(((Byte) points.elementAt(j)).byteValue()),
					Layout.scoreX[seats[actorSeat].getSeat()] + j * 14, Layout.scoreY[seats[actorSeat].getSeat()]);
		}
		graphics.setColor(0, 0, 0);
		ImageLoader.drawText(graphics, "X", Layout.scoreX[seats[actorSeat].getSeat()] + points.size() * 14 + 2,
				Layout.scoreY[seats[actorSeat].getSeat()] + 2);
		ImageLoader.drawText(graphics, "" + seats[actorSeat].getBonusCount(),
				Layout.scoreX[seats[actorSeat].getSeat()] + (points.size() + 1) * 14,
				Layout.scoreY[seats[actorSeat].getSeat()] + 2);
		ImageLoader.drawText(graphics, "+", Layout.scoreX[seats[actorSeat].getSeat()] + (points.size() + 1) * 14 + 30,
				Layout.scoreY[seats[actorSeat].getSeat()] + 2);
		ImageLoader.drawText(graphics, "X" + fanCount,
				Layout.scoreX[seats[actorSeat].getSeat()] + (points.size() + 1) * 14 + 50,
				Layout.scoreY[seats[actorSeat].getSeat()] + 2);
	}

	private void drawOwnHand(Graphics graphics) {
		for (byte i = 0; i < seats[actorSeat].getTileCount(); i++) {
			ImageLoader.drawImage(graphics, tableTile(seats[actorSeat].getTileAt(i)),
					Layout.handX[seats[actorSeat].getSeat()] + signOf(seats[actorSeat].getSeat()) * i * 12,
					Layout.handY[seats[actorSeat].getSeat()]);
		}
	}

	private void drawWallReveal(Graphics graphics) {
		// Wall slots are two rows of seven; the slot that depends on the kong count is skipped.
		// Revealed slots read tileAt(135 - 2i) in the upper row and tileAt(134 - 2(i - 7)) in the
		// lower one, and the extra lower slots show only when the winner declared ready.
		byte kongs = deck.getKongCount();
		for (byte i = 0; i < 14; i++) {
			if (kongs <= 0 || kongs / 2 + (kongs % 2 != 1 ? -1 : 7) != i) {
				ImageLoader.drawImage(graphics,
						i >= 2 && (i <= 2 + kongs || i >= 9) && i <= 9 + kongs
								&& (i <= 8 || i >= 10 + kongs || seats[actorSeat].isDeclared())
										? tableTile(deck.tileAt(i >= 7 ? (short) (134 - (i - 7) * 2) : (short) (135 - i * 2)))
										: tableBackTile(),
						46 + i % 7 * 12,
						68 + (i >= 2 && (i <= 2 + kongs || i >= 9) && i <= 9 + kongs ? i >= 7 ? 5 : -10 : i / 7 * -5));
			}
		}
		// The wind plate follows seats[0]'s position and shows the deck wind cut for that
		// position.
		byte position = seats[0].getSeat();
		ImageLoader.drawImage(graphics, windBaseImage, Layout.windX[position], Layout.windY[position]);
		ImageLoader.drawImage(graphics, getWindImage(deck.getWind(), position), Layout.windX[position] + 2,
				Layout.windY[position] + 2);
	}

	private void drawOpenHands(Graphics graphics) {
		for (byte t = 0; t < seats.length; t++) {
			for (byte i = 0; i < seats[t].getTileCount(); i++) {
				// The winner's hand uses table tiles; the other seat shows its hand tiles only if
				// it is the human's.
				ImageLoader.drawImage(graphics,
						t != actorSeat ? seats[t].isEastSeat() ? handTile(seats[t].getTileAt(i)) : handBackTile()
								: tableTile(seats[t].getTileAt(i)),
						Layout.handX[seats[t].getSeat()] + signOf(seats[t].getSeat()) * i * 12,
						Layout.handY[seats[t].getSeat()]);
			}
		}
	}

	private void drawRevealedHands(Graphics graphics) {
		// On a drawn hand both hands are shown face up.
		for (byte t = 0; t < seats.length; t++) {
			for (byte i = 0; i < seats[t].getTileCount(); i++) {
				ImageLoader.drawImage(graphics, tableTile(seats[t].getTileAt(i)),
						Layout.handX[seats[t].getSeat()] + signOf(seats[t].getSeat()) * i * 12,
						Layout.handY[seats[t].getSeat()]);
			}
		}
	}

	private void drawReadyMarkers(Graphics graphics) {
		for (byte t = 0; t < seats.length; t++) {
			// A marker shows for a declared or a pending ready hand.
			if (seats[t].isDeclared() || seats[t].isPending()) {
				ImageLoader.drawImage(graphics, tenImage, Layout.readyX[seats[t].getSeat()],
						Layout.readyY[seats[t].getSeat()]);
			}
		}
	}

	private void drawAvatarBoxes(Graphics graphics, int opponentLit, int selfLit) {
		// 1 paints the box red, anything else yellow; the avatar is drawn over it.
		if (opponentLit == 1) {
			graphics.setColor(0xff0000);
		} else {
			graphics.setColor(0xffff00);
		}
		graphics.fillRect(0, 45, 40, 46);
		if (selfLit == 1) {
			graphics.setColor(0xff0000);
		} else {
			graphics.setColor(0xffff00);
		}
		graphics.fillRect(140, 116, 40, 46);
		ImageLoader.drawImage(graphics, opponentAvatar, 0, 45);
		ImageLoader.drawImage(graphics, selfAvatar, 140, 116);
	}

	public void drawFramedPanel(Graphics graphics, int x, int y, int width, int height) {
		// Dark side posts, a light body and an inner face inset 7 px.
		graphics.setColor(149, 51, 28);
		graphics.fillRect(x, y, 4, height);
		graphics.fillRect(x + width - 4, y, 4, height);
		graphics.setColor(209, 213, 96);
		graphics.fillRect(x, y + 2, width, height - 4);
		graphics.setColor(151, 154, 71);
		graphics.drawLine(x + 4, y + 2, x + 4, y + height - 3);
		graphics.drawLine(x + width - 5, y + 2, x + width - 5, y + height - 3);
		graphics.setColor(217, 218, 179);
		graphics.fillRect(x + 7, y + 4, width - 14, height - 8);
	}

	private void drawDiscards(Graphics graphics) {
		for (byte t = 0; t < seats.length; t++) {
			for (byte i = 0; i < seats[t].getHistorySize(); i++) {
				// The human's discards are laid in order, the other seat's in reverse, in rows of
				// 10, 12 px by 17 px. Index 13 for seat 0 sits 36 px right and 17 px down; the
				// other seat's sign makes it grow left and up.
				byte idx = seats[t].isEastSeat() ? i : (byte) (seats[t].getHistorySize() - i - 1);
				ImageLoader.drawImage(graphics, tableTile(seats[t].getHistory((byte) idx)),
						Layout.discardX[seats[t].getSeat()] + signOf(seats[t].getSeat()) * idx % 10 * 12,
						Layout.discardY[seats[t].getSeat()] + signOf(seats[t].getSeat()) * idx / 10 * 17);
			}
		}
	}

	private void drawCupIndicator(Graphics graphics) {
		// At stage 20 the cup marks the opponent's hand, otherwise the current seat's.
		byte idx = stage != 20 ? getCurrentSeat() : getOpponentSeat();
		byte windx = seats[idx].getSeat();
		ImageLoader.drawImage(graphics, cupImages[toggle],
				Layout.handX[windx] + signOf(windx) * seats[idx].getTileCount() * 12 + 2, Layout.handY[windx] + 1);
	}

	private void drawSkillBar(Graphics graphics, int point) {
		// The base bar is drawn, then the lit bar clipped to slot `point` (16 px per slot).
		graphics.drawImage(skillImages[0], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(Layout.skillBarPos[0] + point * 16, Layout.skillBarPos[1], 16, 16);
		graphics.drawImage(skillImages[1], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	private void drawSkillIcons(Graphics graphics) {
		// Lights a slot for each candidate type: 4–6 slot 3, 7 slot 1, 9 slot 0.
		int[] skills = seats[getOpponentSeat()].types;
		graphics.drawImage(skillImages[0], Layout.skillBarPos[0], Layout.skillBarPos[1], Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < skills.length; i++) {
			switch (skills[i]) {
			case 4:
			case 5:
			case 6:
				graphics.setClip(Layout.skillBarPos[0] + 48, Layout.skillBarPos[1], 16, 16);
				graphics.drawImage(skillImages[1], Layout.skillBarPos[0], Layout.skillBarPos[1],
						Graphics.TOP | Graphics.LEFT);
				break;
			case 7:
				graphics.setClip(Layout.skillBarPos[0] + 16, Layout.skillBarPos[1], 16, 16);
				graphics.drawImage(skillImages[1], Layout.skillBarPos[0], Layout.skillBarPos[1],
						Graphics.TOP | Graphics.LEFT);
				break;
			case 9:
				graphics.setClip(Layout.skillBarPos[0], Layout.skillBarPos[1], 16, 16);
				graphics.drawImage(skillImages[1], Layout.skillBarPos[0], Layout.skillBarPos[1],
						Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
			}
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	private void drawHintBubble(Graphics graphics) {
		byte windx = seats[getOpponentSeat()].getSeat();
		// The bubble sits 4 px past the end of the opponent's hand.
		ImageLoader.drawImage(graphics, abilityImages[toggle],
				Layout.handX[windx] + signOf(windx) * seats[getOpponentSeat()].getTileCount() * 12 + 4,
				Layout.handY[windx] + 2);
	}

	private void drawSelfBubble(Graphics graphics) {
		byte windx = seats[getCurrentSeat()].getSeat();
		ImageLoader.drawImage(graphics, abilityImages[toggle],
				Layout.handX[windx] + signOf(windx) * seats[getCurrentSeat()].getTileCount() * 12 + 4,
				Layout.handY[windx] + 2);
	}

	private void drawDrawnTile(Graphics graphics) {
		byte windx = seats[getCurrentSeat()].getSeat();
		// The drawn tile sits 4 px past the last hand tile. It is lifted 2 px when the selected
		// index equals the hand's tile count, i.e. when the drawn tile itself is selected.
		ImageLoader.drawImage(graphics,
				seats[getCurrentSeat()].isEastSeat() ? handTile(seats[getCurrentSeat()].getLastTile()) : handBackTile(),
				Layout.handX[windx] + signOf(windx) * seats[getCurrentSeat()].getTileCount() * 12
						+ signOf(seats[getCurrentSeat()].getSeat()) * 4,
				Layout.handY[windx]
						- (seats[getCurrentSeat()].getCursor() != seats[getCurrentSeat()].getTileCount() ? 0 : 2));
	}

	private byte getCurrentSeat() {
		// Seat whose turn it is; turnCounter steps once per draw or claim.
		return (byte) (turnCounter % 2);
	}

	private void drawHands(Graphics graphics) {
		for (byte i = 0; i < seats.length; i++) {
			for (byte j = 0; j < seats[i].getTileCount(); j++) {
				byte windx = seats[i].getSeat();
				ImageLoader.drawImage(graphics, seats[i].isEastSeat() ? handTile(seats[i].getTileAt(j)) : handBackTile(),
						Layout.handX[windx] + signOf(windx) * j * 12,
						Layout.handY[windx] - (seats[i].isChoosingDiscard() && j == seats[i].getCursor() ? 2 : 0));
			}
		}
	}

	private Image handBackTile() {
		// Back face cut from the hand-tile sheet.
		return getTileImage((byte) 1, BACK_TILE_INDEX);
	}

	private byte signOf(byte position) {
		// Position 0 lays tiles rightward (+1), every other position leftward (-1).
		return (byte) (position != 0 ? -1 : 1);
	}

	private Image handTile(byte tile) {
		return getTileImage((byte) 1, tile);
	}

	// Draws the string digit by digit from a strip of glyphs; '*' uses the glyph after '9'.
	public void drawNumber(Graphics graphics, Image image, String text, int x, int y, int digitWidth, int spacing) {
		// The clip is saved so it can be restored after each digit's clip.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		for (int i = 0; i < text.length(); i++) {
			// A one-character string's hashCode equals its char code, so "3" gives 51 and digit 3,
			// drawn by shifting the strip 18 px left at width 6.
			int code = text.substring(i, i + 1).hashCode();
			int dx = i * (digitWidth + spacing) + x;
			if (code == 42) {
				code = 58;
			}
			int digit = code - 48;
			graphics.setClip(dx, y, digitWidth, image.getHeight());
			ImageLoader.drawImage(graphics, image, dx - digit * digitWidth, y);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void drawWall(Graphics graphics) {
		for (byte t = 0; t < seats.length; t++) {
			String s = "" + seats[t].getScore();
			// Scores are right-aligned in six 7 px cells: "1500" starts at x 16.
			drawNumber(graphics, numberImage, s, 2 + (6 - s.length()) * 7, seats[t].isEastSeat() ? 107 : 98, 6, 1);
		}
		byte kongs = deck.getKongCount();
		for (byte i = 0; i < 14; i++) {
			// Kong replacements empty the wall slots in turn: the upper row uses 2i + 2 and the
			// lower row 2(i - 7) + 1, so with one kong lower slot 7 is hidden, and with two upper
			// slot 0 too.
			if (kongs <= 0 || (i - (i >= 7 ? 7 : 0)) * 2 + (i >= 7 ? 1 : 2) > kongs) {
				ImageLoader.drawImage(graphics,
						i >= 9 && i <= 9 + kongs ? tableTile(deck.tileAt((short) (135 - (i - 7) * 2))) : tableBackTile(),
						46 + i % 7 * 12, 88 + i / 7 * -5);
			}
		}
		byte position = seats[0].getSeat();
		ImageLoader.drawImage(graphics, windBaseImage, Layout.windX[position], Layout.windY[position]);
		ImageLoader.drawImage(graphics, getWindImage(deck.getWind(), position), Layout.windX[position] + 2,
				Layout.windY[position] + 2);
	}

	private Image getWindImage(int wind, int position) {
		// An 11x11 cut: column is the wind, row the seat position, cached under "w"+wind+position.
		String key = "w" + wind + position;
		Image image = (Image) imageCache.get(key);
		if (image == null) {
			image = Image.createImage(11, 11);
			ImageLoader.drawImage(image.getGraphics(), windSheet, wind * -11, position * -11);
			imageCache.put(key, image);
		}
		return image;
	}

	private Image tableBackTile() {
		return getTileImage((byte) 0, BACK_TILE_INDEX);
	}

	private Image tableTile(byte tile) {
		return getTileImage((byte) 0, tile);
	}

	// Cuts a 12x20 tile out of the tile sheet and caches it.
	private Image getTileImage(byte sheet, byte tile) {
		// Column is tile % 10 - 1 and row tile / 10 (20 px high); sheet 0 reads 80 px lower. Tile
		// 23 on sheet 1 shifts the sheet 24 px left and 40 px up.
		String key = "" + sheet + tile;
		Image image = (Image) imageCache.get(key);
		if (image == null) {
			image = Image.createImage(12, 20);
			ImageLoader.drawImage(image.getGraphics(), tileSheet, (tile % 10 - 1) * -12, tile / 10 * -20 - (1 - sheet) * 80);
			imageCache.put(key, image);
		}
		return image;
	}

	private void loadAssets() {
		// One step per call from the play loop, with 10 ms between steps; paint shows progress
		// from loadStep. Step 10 frees the dragon image and sets nextAction 0 to start dealing.
		stage = 50;
		switch (loadStep) {
		case 0:
			repaint();
			crImage = ImageLoader.loadImage("/imgs/cr.png");
			loadStep = 1;
			break;
		case 1:
			repaint();
			effect1Images = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/11.png"), 30, 30);
			effect2Images = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/22.png"), 30, 30);
			loadStep = 2;
			break;
		case 2:
			repaint();
			dropImages[0] = ImageLoader.loadImage("/imgs/1.png");
			dropImages[1] = ImageLoader.loadImage("/imgs/2.png");
			dropImages[2] = ImageLoader.loadImage("/imgs/3.png");
			dropImages[3] = ImageLoader.loadImage("/imgs/4.png");
			loadStep = 3;
			break;
		case 3:
			effect1FlippedImages = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/f11.png"), 30, 30);
			bombImages = ImageLoader.resizeImage(ImageLoader.loadImage("/imgs/zd.png"), 30, 30);
			repaint();
			loadStep = 4;
			break;
		case 4:
			repaint();
			drawBanner = ImageLoader.loadImage("/imgs/draw.png");
			tenImage = ImageLoader.loadImage("/imgs/ten.png");
			tileSheet = ImageLoader.loadImage("/imgs/tiles.png");
			loadStep = 5;
			break;
		case 5:
			repaint();
			windSheet = ImageLoader.loadImage("/imgs/winds.png");
			windBaseImage = ImageLoader.loadImage("/imgs/windbase.png");
			numberImage = ImageLoader.loadImage("/imgs/num.png");
			loadStep = 6;
			break;
		case 6:
			repaint();
			tableImage = ImageLoader.loadImage("/imgs/table.png");
			loadStep = 7;
			break;
		case 7:
			repaint();
			chixImage = ImageLoader.loadImage("/imgs/chix.png");
			chiImage = ImageLoader.loadImage("/imgs/chi.png");
			loadStep = 8;
			break;
		case 8:
			repaint();
			pengxImage = ImageLoader.loadImage("/imgs/pengx.png");
			pengImage = ImageLoader.loadImage("/imgs/peng.png");
			loadStep = 9;
			break;
		case 9:
			repaint();
			gangxImage = ImageLoader.loadImage("/imgs/gangx.png");
			gangImage = ImageLoader.loadImage("/imgs/gang.png");
			loadStep = 10;
			break;
		case 10:
			loadStep = 0;
			nextAction = 0;
			longImage = null;
			System.gc();
			break;
		default:
			break;
		}
	}

	private void handleRonKey(int keyCode) {
		// Only fire accepts the win; other keys do nothing.
		if (getGameAction(keyCode) == FIRE) {
			nextAction = -1;
			enterHuState();
		} else if (!seats[getOpponentSeat()].isDeclared()) {
		}
	}

	private void enterHuState() {
		System.out.println("-------------------------------------------------->huo");
		// The discard's receiver (the opponent seat) wins; the play loop then runs step 12 and
		// shows the reveal.
		stage = 21;
		actorSeat = getOpponentSeat();
		repaint();
		nextAction = 12;
	}

	private void handleClaimChoiceKey(int keyCode) {
		// Left and right cycle candidates, down goes back to the claim prompt, fire claims.
		switch (getGameAction(keyCode)) {
		case LEFT:
			seats[getOpponentSeat()].rotateCandidatesBackward();
			repaint();
			break;
		case RIGHT:
			seats[getOpponentSeat()].rotateCandidatesForward();
			repaint();
			break;
		case DOWN:
			enterClaimPrompt();
			break;
		case FIRE:
			makeClaim();
			break;
		default:
			break;
		}
	}

	private void handleClaimKey(int keyCode) {
		// Up opens the candidate choice, fire passes and draws the next tile.
		switch (getGameAction(keyCode)) {
		case UP:
			nextAction = -1;
			enterClaimChoice();
			break;
		case FIRE:
			nextAction = -1;
			drawNextTile();
			break;
		default:
			break;
		}
	}

	private void enterClaimChoice() {
		stage = 19;
		repaint();
	}

	private void handleKongChoiceKey(int keyCode) {
		switch (getGameAction(keyCode)) {
		case LEFT:
			// With only one candidate there is nothing to cycle.
			if (seats[getCurrentSeat()].getCandidateCount() != 1) {
				seats[getCurrentSeat()].rotateCandidatesBackward();
				repaint();
			}
			break;
		case RIGHT:
			if (seats[getCurrentSeat()].getCandidateCount() != 1) {
				seats[getCurrentSeat()].rotateCandidatesForward();
				repaint();
			}
			break;
		case DOWN:
			enterGangPrompt();
			break;
		case FIRE:
			declareKong();
			break;
		default:
			break;
		}
	}

	public void declareKong() {
		// Applies the first candidate, starts the 50-frame kong effect, draws a replacement tile
		// and routes it through afterDraw.
		stage = 5;
		seats[getCurrentSeat()].applyAction(seats[getCurrentSeat()].getFirstCandidate());
		animFrame = 50;
		animMode = 3;
		boolean canWin = seats[getCurrentSeat()].takeTile(deck.drawReplacement());
		repaint();
		afterDraw(canWin);
	}

	private void handleKongOfferKey(int keyCode) {
		// Left or right moves the selection and drops the offer; down just drops it, fire
		// discards.
		switch (getGameAction(keyCode)) {
		case UP:
			nextAction = -1;
			enterKongChoice();
			break;
		case LEFT:
			nextAction = -1;
			seats[getCurrentSeat()].retreatCursor();
			repaint();
			stage = 5;
			break;
		case RIGHT:
			nextAction = -1;
			seats[getCurrentSeat()].advanceCursor();
			repaint();
			stage = 5;
			break;
		case DOWN:
			nextAction = -1;
			stage = 5;
			break;
		case FIRE:
			nextAction = -1;
			resolveDiscard();
			break;
		default:
			break;
		}
	}

	private void enterKongChoice() {
		stage = 15;
		repaint();
	}

	private void handleResultKey(int keyCode) {
		// Any mapped game action works. Both scores positive means another hand; otherwise the
		// match ended.
		if (getGameAction(keyCode) > 0) {
			if (seats[0].getScore() > 0 && seats[1].getScore() > 0) {
				endRound();
			} else {
				// The human's seat is found by isEastSeat, since endRound may swap seats. A human
				// with score left records result 0, otherwise result 1 and the menu returns.
				if (seats[0].getScore() > 0 && seats[0].isEastSeat()) {
					midlet.recordResult(0);
					// With a target city set, the next battle starts directly; otherwise the
					// victory screen, the selection screen or, for an unpaid mode 0, the payment
					// prompt follows.
					if (midlet.targetCity != -1) {
						targetIndex = midlet.targetCity;
						saveAndStart();
						looping = false;
					} else {
						if (midlet.campaignWon) {
							screen = 30;
						} else {
							screen = 2;
						}
						if (midlet.getMode() == 0 && !PaymentChecker.isPaid("sms0")) {
							screen = 31;
						}
						looping = false;
					}
				} else if (seats[0].isEastSeat()) {
					midlet.recordResult(1);
					returnToMenu();
				}
				if (seats[1].getScore() > 0 && seats[1].isEastSeat()) {
					midlet.recordResult(0);
					System.out.println("point=" + seats[0].getScore());
					if (midlet.targetCity != -1) {
						targetIndex = midlet.targetCity;
						saveAndStart();
						looping = false;
					} else {
						if (midlet.campaignWon) {
							screen = 30;
						} else {
							screen = 2;
						}
						if (midlet.getMode() == 0 && !PaymentChecker.isPaid("sms0")) {
							screen = 31;
						}
						looping = false;
					}
				} else if (seats[1].isEastSeat()) {
					midlet.recordResult(1);
					returnToMenu();
				}
			}
		}
	}

	private void handleRoundKey(int keyCode) {
		// Any mapped game action scores the hand.
		if (getGameAction(keyCode) > 0) {
			scoreHand();
			nextAction = -1;
		}
	}

	private void scoreHand() {
		// Clears handPaid so drawScores pays this hand once. Fan adds up: self-draw, red dragon
		// and full flush give 1 + 1 + 6 = 8.
		fanText = "";
		handPaid = false;
		stage = 13;
		seats[actorSeat].countBonusTiles(deck.getBonusTiles(seats[actorSeat].isDeclared()));
		if (actorSeat == getCurrentSeat()) {
			fanCount++;
			// A win on the seat's own turn, as opposed to a claimed discard, adds one fan.
			fanText = fanText + "\u81ea\u6478";
		}
		if (seats[actorSeat].hasWind(deck.getWind())) {
			fanCount++;
			fanText = fanText + "\u5e84\u5bb6";
		}
		if (seats[actorSeat].hasRedDragon()) {
			fanCount++;
			fanText = fanText + "\u7ea2\u4e2d";
		}
		if (seats[actorSeat].hasGreenDragon()) {
			fanCount++;
			fanText = fanText + "\u53d1\u8d22";
		}
		if (seats[actorSeat].hasWhiteDragon()) {
			fanCount++;
			fanText = fanText + "\u767d\u677f";
		}
		if (seats[actorSeat].isAllChowsAndPair()) {
			fanCount++;
			fanText = fanText + "\u5e73\u80e1";
		}
		if (seats[actorSeat].isDuanYao()) {
			fanCount++;
			fanText = fanText + "\u65ad\u5e7a\u4e5d";
		}
		if (seats[actorSeat].hasPureDoubleChow()) {
			fanCount++;
			fanText = fanText + "\u4e00\u822c\u9ad8";
		}
		if (seats[actorSeat].isClosed()) {
			fanCount++;
			fanText = fanText + "\u88ab\u70b9\u70ae";
		}
		if (seats[actorSeat].isDeclared()) {
			fanCount++;
			fanText = fanText + "\u542c\u724c";
		}
		if (seats[actorSeat].hasStraight()) {
			fanCount++;
			fanText = fanText + "\u4e00\u6761\u9f99";
		}
		if (seats[actorSeat].isMixedOutsideHand()) {
			fanCount++;
			fanText = fanText + "\u6df7\u5e7a\u4e5d";
		}
		if (seats[actorSeat].hasThreeTriplets()) {
			fanCount += 2;
			fanText = fanText + "\u4e09\u540c\u523b";
		}
		if (seats[actorSeat].isAllPungs()) {
			fanCount += 3;
			fanText = fanText + "\u78b0\u78b0\u80e1";
		}
		if (seats[actorSeat].hasLittleThreeDragons()) {
			fanCount += 3;
			fanText = fanText + "\u5c0f\u4e09\u5143";
		}
		if (seats[actorSeat].isSevenPairs()) {
			fanCount += 2;
			fanText = fanText + "\u4e03\u5bf9";
		}
		if (seats[actorSeat].isHalfFlush()) {
			fanCount += 3;
			fanText = fanText + "\u6df7\u4e00\u8272";
		}
		if (seats[actorSeat].isOutsideHand()) {
			fanCount += 3;
			fanText = fanText + "\u5168\u5e26\u5e7a";
		}
		if (seats[actorSeat].isFullFlush()) {
			fanCount += 6;
			fanText = fanText + "\u6e05\u4e00\u8272";
		}
		if (seats[actorSeat].hasAllDragons()) {
			fanCount += 6;
			fanText = fanText + "\u5927\u4e09\u5143";
		}
		repaint();
	}

	private void handleSelfDrawKey(int keyCode) {
		switch (getGameAction(keyCode)) {
		case FIRE:
			nextAction = -1;
			selfWin();
			break;
		default:
			break;
		}
	}

	public void selfWin() {
		System.out.println("---------------------------->selfHou");
		// The current seat won on its own draw; step 12 then shows the reveal.
		stage = 11;
		actorSeat = getCurrentSeat();
		repaint();
		nextAction = 12;
	}

	private void handleDrawnGameKey(int keyCode) {
		if (getGameAction(keyCode) == FIRE) {
			endRound();
		}
	}

	private void endRound() {
		System.out.println("----------------->m_btHou=" + actorSeat);
		switch (midlet.getMode()) {
		case 0:
			// When the hand was not drawn and the winner is not the dealer, the winner becomes
			// dealer at seats[0] and is stored as BANKER; the wind advances only when the human
			// takes the deal.
			if (stage != 10 && !seats[actorSeat].isDealer()) {
				seats = new HandAnalyzer[] { seats[actorSeat], seats[(actorSeat + 1) % 2] };
				seats[0].setDealer(true);
				seats[1].setDealer(false);
				midlet.settings.put("BANKER", seats[0].isEastSeat() ? "HUMAN" : "HANDHELD");
				midlet.settings.save();
				if (seats[0].isEastSeat()) {
					deck.nextWind();
					midlet.settings.put("WIND", "" + deck.getWind());
					midlet.settings.save();
				}
			}
			stage = 1;
			for (byte i = 0; i < seats.length; i++) {
				seats[i].reset();
			}
			break;
		case 1:
		case 2:
			if (stage != 10 && !seats[actorSeat].isDealer()) {
				seats = new HandAnalyzer[] { seats[actorSeat], seats[(actorSeat + 1) % 2] };
				seats[0].setDealer(true);
				seats[1].setDealer(false);
				midlet.settings.put("BANKER", seats[0].isEastSeat() ? "HUMAN" : "HANDHELD");
				midlet.settings.save();
				if (seats[0].isEastSeat()) {
					deck.nextWind();
					midlet.settings.put("WIND", "" + deck.getWind());
					midlet.settings.save();
				}
			}
			stage = 1;
			for (byte i = 0; i < seats.length; i++) {
				seats[i].reset();
			}
			break;
		default:
			break;
		}
		// Clears the deck and counters; step 1 restarts the deal.
		deck.reset();
		turnCounter = -1;
		fanCount = 0;
		nextAction = 1;
	}

	private void handleTileKey(int keyCode) {
		switch (getGameAction(keyCode)) {
		// Up offers a ready declaration only for a closed hand; down cancels a pending one; fire
		// discards.
		case UP:
			if (seats[getCurrentSeat()].isClosed()) {
				enterReadyDeclaration();
			}
			break;
		case LEFT:
			seats[getCurrentSeat()].retreatCursor();
			repaint();
			break;
		case RIGHT:
			seats[getCurrentSeat()].advanceCursor();
			repaint();
			break;
		case DOWN:
			if (seats[getCurrentSeat()].isPending()) {
				stage = 5;
				seats[getCurrentSeat()].clearPending();
				repaint();
			}
			break;
		case FIRE:
			resolveDiscard();
			break;
		default:
			break;
		}
	}

	public void enterReadyDeclaration() {
		// The declaration stays pending until the next discard, where resolveDiscard confirms or
		// drops it.
		stage = 9;
		seats[getCurrentSeat()].markPending();
		repaint();
	}

	public void toggleHint() {
		toggle = (byte) (++toggle % 2);
	}

	public void drawNextTile() {
		// Advances the turn, gives that seat a tile and routes the result through afterDraw.
		stage = 5;
		boolean canWin = seats[++turnCounter % 2].takeTile(deck.draw());
		repaint();
		afterDraw(canWin);
	}

	private void afterDraw(boolean canWin) {
		// A win chance comes first; a declared hand discards on its own (step 7); otherwise a kong
		// is checked.
		if (canWin) {
			offerWin();
		} else if (seats[getCurrentSeat()].isDeclared()) {
			nextAction = 7;
		} else {
			checkKong();
		}
	}

	private void checkKong() {
		// Self-kongs stop once the deck counts four; if no kong is offered, the human waits for
		// input while the computer picks a discard.
		if (seats[getCurrentSeat()].canSelfKong() && deck.getKongCount() != 4) {
			offerKong();
		} else if (!seats[getCurrentSeat()].isEastSeat()) {
			aiDiscard();
		}
	}

	private void aiDiscard() {
		// Step 8 then moves the cursor toward the chosen tile before discarding.
		seats[getCurrentSeat()].computeDiscardIndex();
		nextAction = 8;
	}

	// Moves the computer's selection one step towards its chosen tile; false once it is reached.
	public boolean adjustHand() {
		// Both seats pass through here. Human: a target below tileCount/2 + 1 steps back.
		// Computer: a target above tileCount/2 steps back. Example: 13 tiles, human target 5 < 7
		// calls retreatCursor.
		if (seats[getCurrentSeat()].getDiscardIndex() == seats[getCurrentSeat()].getCursor()) {
			// Target reached: the play loop switches to step 7 and discards.
			return false;
		}
		if (seats[getCurrentSeat()].isEastSeat()
				&& seats[getCurrentSeat()].getDiscardIndex() < seats[getCurrentSeat()].getTileCount() / 2 + 1
				|| !seats[getCurrentSeat()].isEastSeat()
						&& seats[getCurrentSeat()].getDiscardIndex() > seats[getCurrentSeat()].getTileCount() / 2) {
			seats[getCurrentSeat()].retreatCursor();
		} else {
			seats[getCurrentSeat()].advanceCursor();
		}
		repaint();
		return true;
	}

	private void offerKong() {
		// The human gets the kong prompt; the computer declares via step 16.
		if (seats[getCurrentSeat()].isEastSeat()) {
			enterGangPrompt();
		} else {
			nextAction = 16;
		}
	}

	private void enterGangPrompt() {
		stage = 14;
		toggle = 0;
	}

	private void offerWin() {
		// The human gets the win prompt; the computer wins at once via step 11.
		if (seats[getCurrentSeat()].isEastSeat()) {
			enterWinPrompt();
		} else {
			nextAction = 11;
		}
	}

	private void enterWinPrompt() {
		stage = 6;
		toggle = 0;
	}

	public void revealHands() {
		// Both hands are sorted after dealing.
		stage = 4;
		for (byte i = 0; i < seats.length; i++) {
			seats[i].sortTiles();
		}
		repaint();
	}

	public byte dealSingleTile() {
		// Deals one tile to the next seat; once seat 1 has its single tile, step 4 reveals the
		// hands.
		stage = 3;
		seats[++turnCounter % 2].addTile(deck.draw());
		repaint();
		return (byte) (getCurrentSeat() != 1 ? 3 : 4);
	}

	public byte dealBlock() {
		// Blocks alternate between seats until seat 1 holds 12 tiles, then single tiles follow.
		stage = 2;
		seats[++turnCounter % 2].addTiles(deck.dealBlock());
		repaint();
		return (byte) (getCurrentSeat() == 1 && seats[getCurrentSeat()].getTileCount() == 12 ? 3 : 2);
	}

	public void startDeal() {
		stage = 1;
		repaint();
	}

	public void enterWinReveal() {
		stage = 12;
		repaint();
	}

	public void enterDrawState() {
		stage = 10;
		repaint();
	}

	public void resolveDiscard() {
		// Order: record the discard, settle a pending declaration, then test the opponent's win, a
		// drawn game at 20 discards, a claim, or else the next draw.
		stage = 7;
		seats[getCurrentSeat()].pushHistory();
		// A pending ready declaration is confirmed by this discard. The seat is marked ready only
		// if isWinningHand also passes.
		if (seats[getCurrentSeat()].isPending()) {
			seats[getCurrentSeat()].clearPending();
			if (seats[getCurrentSeat()].isWinningHand()) {
				seats[getCurrentSeat()].markDeclared();
			}
		}
		repaint();
		// A win on a discard needs the hand to complete and to have at least one fan from
		// hasAnyFan.
		if (seats[getOpponentSeat()].checkWinWithTile(seats[getCurrentSeat()].lastHistory()) && hasAnyFan()) {
			offerRon();
		} else if (seats[getOpponentSeat()].getHistorySize() == 20) {
			nextAction = 10;
		} else if (!seats[getOpponentSeat()].isDeclared()
				&& seats[getOpponentSeat()].collectCandidates(seats[getCurrentSeat()].lastHistory())) {
			offerClaim();
		} else {
			nextAction = 5;
		}
	}

	private void playSound(byte[] data) {
		if (midlet.soundOn) {
		}
	}

	private boolean hasAnyFan() {
		// A discard win counts only with at least one pattern; a closed hand alone qualifies.
		return seats[getOpponentSeat()].isClosed() || seats[getOpponentSeat()].hasWind(deck.getWind())
				|| seats[getOpponentSeat()].hasRedDragon() || seats[getOpponentSeat()].hasGreenDragon()
				|| seats[getOpponentSeat()].hasWhiteDragon() || seats[getOpponentSeat()].isAllChowsAndPair()
				|| seats[getOpponentSeat()].isDuanYao() || seats[getOpponentSeat()].hasPureDoubleChow()
				|| seats[getOpponentSeat()].hasStraight() || seats[getOpponentSeat()].isMixedOutsideHand()
				|| seats[getOpponentSeat()].hasThreeTriplets() || seats[getOpponentSeat()].isAllPungs()
				|| seats[getOpponentSeat()].hasLittleThreeDragons() || seats[getOpponentSeat()].isSevenPairs()
				|| seats[getOpponentSeat()].isHalfFlush() || seats[getOpponentSeat()].isOutsideHand()
				|| seats[getOpponentSeat()].isFullFlush() || seats[getOpponentSeat()].hasAllDragons();
	}

	private void offerRon() {
		// The human gets the ron prompt; the computer wins at once.
		if (seats[getOpponentSeat()].isEastSeat()) {
			enterRonPrompt();
		} else {
			enterHuState();
		}
	}

	private void enterRonPrompt() {
		stage = 20;
		toggle = 0;
	}

	private void offerClaim() {
		// The human gets the claim prompt; the computer claims via step 18.
		if (seats[getOpponentSeat()].isEastSeat()) {
			enterClaimPrompt();
		} else {
			nextAction = 18;
		}
	}

	public void makeClaim() {
		stage = 5;
		// The claimer becomes the current seat and applies its first candidate.
		turnCounter++;
		seats[getCurrentSeat()].applyAction(seats[getCurrentSeat()].getFirstCandidate());
		// Lights one avatar box for 30 paints: the opponent box when the east seat claims, the
		// self box otherwise.
		if (seats[getCurrentSeat()].isEastSeat()) {
			opponentBoxLit = 1;
			selfBoxLit = 0;
			boxLitFrames = 30;
		} else {
			opponentBoxLit = 0;
			selfBoxLit = 1;
			boxLitFrames = 30;
		}
		switch (seats[getCurrentSeat()].getFirstCandidate().getType()) {
		case 4:
		case 5:
		case 6:
			animFrame = 40;
			animMode = 1;
			break;
		case 7:
			animFrame = 40;
			animMode = 2;
			break;
		case 9:
			animFrame = 50;
			animMode = 3;
			break;
		default:
			break;
		}
		// Takes the claimed tile out of the discarder's history.
		seats[getOpponentSeat()].popHistory();
		repaint();
		// A human kong (type 9) draws a replacement; after other human claims the player discards
		// by input, while the computer picks its discard.
		if (seats[getCurrentSeat()].isEastSeat()) {
			if (seats[getCurrentSeat()].getFirstCandidate().getType() == 9) {
				drawReplacement();
			}
		} else {
			aiDiscard();
		}
	}

	private void drawReplacement() {
		// Replacement tile after a claimed kong, routed like a normal draw.
		stage = 5;
		boolean canWin = seats[getCurrentSeat()].takeTile(deck.drawReplacement());
		repaint();
		afterDraw(canWin);
	}

	private void enterClaimPrompt() {
		stage = 17;
		repaint();
		toggle = 0;
	}

	private byte getOpponentSeat() {
		// The seat that did not act this turn.
		return (byte) ((turnCounter + 1) % 2);
	}

	public void drawResultFrame(Graphics g, int x, int y, int width, int height) {
		// Two-pixel red bars top and bottom around a light body.
		g.setColor(255, 0, 0);
		g.fillRect(x, y, width, 2);
		g.fillRect(x, y + height - 2, width, 2);
		g.setColor(209, 213, 96);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
	}

	private void startNewCampaign() {
		// Mode 0 from scratch: screen 2 loads the lord choice.
		releaseMenuImages();
		midlet.setMode(0);
		screen = 2;
		subState = 0;
		frameTick = -1;
	}

	private void resumeCampaign() {
		releaseMenuImages();
		restoring = false;
		midlet.setMode(0);
		screen = 2;
		looping = false;
		subState = 0;
		frameTick = -1;
		// loadRecord with amount 11 reads records 2–10 into cityOwners 0–8 and sets currentLord
		// from record 1.
		loadRecord("juqing", 11);
	}

	private void startNewConquest() {
		releaseMenuImages();
		midlet.setMode(1);
		// Modes 1 and 2 need a paid flag, otherwise the payment prompt opens.
		if (PaymentChecker.isPaid("sms1")) {
			screen = 2;
		} else {
			screen = 31;
		}
		subState = 0;
		frameTick = -1;
		resumed = false;
	}

	private void resumeConquest() {
		releaseMenuImages();
		restoring = false;
		midlet.setMode(1);
		if (PaymentChecker.isPaid("sms1")) {
			screen = 2;
		} else {
			screen = 31;
		}
		subState = 0;
		frameTick = -1;
		System.out.println("----------------------------!!");
		looping = false;
		// A stored HUMAN general goes straight to opponent choice, preselecting the first index
		// that is neither the player nor reported by loadRecord.
		setSelectedIndex(Integer.parseInt(midlet.settings.get("HUMAN")));
		if (selectedIndex != -1) {
			midlet.currentLord = selectedIndex;
			opponentSelecting = true;
			this.resumed = true;
			int candidate = 0;
			while (getSelectedIndex() == candidate || loadRecord("renwu" + candidate, 2)) {
				if (++candidate == 18) {
					candidate = 0;
				}
			}
			setOpponentIndex((candidate + 18) % 18);
			return;
		}
		setSelectedIndex(0);
	}

	private void startPractice() {
		releaseMenuImages();
		midlet.setMode(2);
		if (PaymentChecker.isPaid("sms2")) {
			screen = 2;
		} else {
			screen = 31;
		}
		subState = 0;
		frameTick = -1;
	}

	public void saveAndStart() {
		// Stores the defending general and the lord, frees the map art and starts round setup.
		midlet.settings.put("DIREN", "" + targetIndex);
		midlet.settings.put("JUNZHU", "" + ownLord);
		midlet.settings.save();
		releaseBoardImages();
		screen = 4;
	}

	public void saveHandheldAndStart() {
		// Stores the chosen opponent and starts round setup.
		midlet.settings.put("HANDHELD", "" + opponentIndex);
		midlet.settings.save();
		releaseBoardImages();
		screen = 4;
	}

	public void saveTargetAndStart() {
		// Also sets targetCity to the opponent index, which handleResultKey reads after the match.
		midlet.settings.put("HANDHELD", "" + opponentIndex);
		midlet.settings.save();
		midlet.targetCity = opponentIndex;
		releaseBoardImages();
		screen = 4;
	}

	public void returnToMenu() {
		// Ends the play loop and shows the menu's press-any-key state.
		looping = false;
		screen = 1;
		subState = 0;
		releaseRoundImages();
	}

	public void drawWinScreen(Graphics g) {
		// The victory art and map are loaded once, on first use.
		if (winImage == null) {
			winImage = ImageLoader.loadImage("/imgs/shengli.png");
			boardImage = ImageLoader.loadImage("/imgs/map.png");
		}
		System.out.println("---------------------------------------------->333333333333333333333");
		g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xeff3c4);
		g.fillRect(0, 67, 176, 104);
		g.setColor(0);
		g.fillRect(19, 77, 138, 84);
		ImageLoader.drawImage(g, winImage, 19, 74);
		drawPanel(g, 0, 67, 7, 104);
		drawPanel(g, 169, 67, 7, 104);
	}

	public void repaintScreen() {
		repaint();
	}

	public boolean loadRecord(String filename, int amount) {
		// Reads the first byte of record 1. A value >= 0 counts as success, sets currentLord and
		// copies records 2 to amount - 1 into cityOwners; a missing store throws and returns
		// false.
		boolean success = false;
		byte[] abData = new byte[1];
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(filename, false);
			if (rs.getNumRecords() > 0) {
				rs.getRecord(1, abData, 0);
				byte savedRank = abData[0];
				if (savedRank >= 0) {
					success = true;
					midlet.currentLord = savedRank;
					midlet.campaignStarted = false;
					for (int u = 2; u < amount; u++) {
						rs.getRecord(u, abData, 0);
						midlet.cityOwners[u - 2] = abData[0];
					}
				} else {
					success = false;
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}
			return false;
		}
		System.gc();
		return success;
	}

	public static boolean saveRecord(String filename, int point, int rank) {
		// Keeps one one-byte record: record 1 is overwritten when the store holds exactly one
		// record, otherwise a record is appended. Errors are printed, and the result is false
		// when the save failed.
		byte[] abData = new byte[1];
		try {
			RecordStore rs = RecordStore.openRecordStore(filename, true);
			// Writes byte 1, which loadRecord reads as a non-negative value.
			abData[0] = 1;
			if (rs.getNumRecords() == 1) {
				rs.setRecord(1, abData, 0, 1);
			} else {
				rs.addRecord(abData, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Exception caught while saving record");
			e.printStackTrace();
			return false;
		}
		System.gc();
		return true;
	}

	private void drawPrompt(Graphics graphics) {
		// Six lines of prompt text, centred 20 px apart around the middle of the screen.
		graphics.setColor(0x78BAD8);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xff0000);
		graphics.drawString("\u6309*\u952e\u53ef\u53d1\u9001\u77ed\u4fe1", 240 / 2, 320 / 2 - 40,
				Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("\u6765\u5f00\u542f\u6b64\u529f\u80fd.", 240 / 2, 320 / 2 - 20,
				Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("\u8d44\u8d39: 2\u5143\u4eba\u6c11\u5e01/\u6761.", 240 / 2, 320 / 2,
				Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("\u6309#\u952e\u53d6\u6d88\u8fd4\u56de\u6e38\u620f", 240 / 2, 320 / 2 + 20,
				Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("\u52a0qq\u7fa412345678", 240 / 2, 320 / 2 + 40, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("\u83b7\u53d6\u66f4\u591a\u6e38\u620f", 240 / 2, 320 / 2 + 60,
				Graphics.HCENTER | Graphics.TOP);
	}
}
