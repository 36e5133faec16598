/*
 * Runs the game as a MIDP MIDlet: the constructor loads level data, music, the text font, game
 * texts and the logo, then starts a thread whose run loop switches on the static gameState. Each
 * state stops all sound, loads its assets behind a LoadingScreen whose bar is repainted at each
 * step, builds a fresh screen and blocks in that screen's loop until it returns, after which
 * gameState is read again. Public static fields hold the images, animations, fonts, texts,
 * options, progress and key state. Options and progress persist in two record stores, each
 * rewritten whole as one record on every save.
 */
package com.veldator.snowboardfury;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.BitmapFont;
import unnamed.FrameAnimation;
import unnamed.GameScreen;
import unnamed.LoadingScreen;
import unnamed.MenuScreen;
import unnamed.MultiTapInput;
import unnamed.ResourceIndex;
import unnamed.Screen;
import unnamed.ScreenConfig;
import unnamed.SoundManager;
import unnamed.Utils;

public class GameMIDlet extends MIDlet implements Runnable {

	/**
	 * Only STATE_NONE, STATE_GAME_RUNNING and STATE_MENU are defined; run() keeps looping until
	 * gameState becomes STATE_NONE.
	 */
	public static final byte STATE_NONE = 0;
	public static final byte STATE_GAME_RUNNING = 2;
	public static final byte STATE_MENU = 3;

	/**
	 * keyCount sizes keyDown_state and keyPressCount, so it must stay above the largest key index
	 * below.
	 */
	public static int keyCount = 7;

	/**
	 * The key constants are indices into keyDown_state and keyPressCount, not key codes.
	 */
	public static int keyUp = 0;
	public static int keyDown = 1;
	public static int keyLeft = 3;
	public static int keyRight = 2;
	public static int keyFire = 4;
	public static int keyJump = 5;
	public static int keyPause = 6;

	public static MultiTapInput keyInput = new MultiTapInput("0^1^2^3^4^5^6^7^8^9");

	private Display display;

	// Game fields

	public static boolean[] keyDown_state = new boolean[keyCount];
	/**
	 * Reset to zero at the start of every processKeys call, so each entry counts presses seen in
	 * that call only, while keyDown_state keeps the held state across calls.
	 */
	public static int[] keyPressCount = new int[keyCount];

	public volatile Thread gameThread = null;

	/**
	 * Starts at STATE_NONE; the constructor sets STATE_MENU before starting the thread, or run()
	 * would exit at once.
	 */
	public static int gameState = STATE_NONE;

	public static Screen currentScreen;

	public static Screen menuScreen;

	/**
	 * Set once the first full game load completes; later game loads only replay a short progress
	 * animation.
	 */
	public static boolean assetsLoaded = false;

	public static boolean menuAssetsLoaded = false;

	public static BitmapFont menuFont;
	public static BitmapFont numberFont;
	public static BitmapFont activeFont;
	public static BitmapFont textFont;

	public static byte textFontSpacing;
	public static byte numberFontSpacing;

	public static Image image360;
	public static Image imageSalto;
	public static Image imageZigZag;
	public static Image imageMortal;
	public static Image imageEstela;
	public static Image imageTrack;
	public static Image imageGround;
	public static Image imageRamps;
	public static Image imageObstacles;
	public static Image imageGrind1;
	public static Image imageGrind2;
	public static Image imageBalanceBar;
	public static Image imageHeightBar;
	public static Image imageFinish;

	public static Image imageTitle1;
	public static Image imageTitle2;
	public static Image imageMountain;
	public static Image imageCloud;
	public static Image imageCharacter;
	public static Image imageBack;

	public static Image imageSoftKeyLeft;
	public static Image imageLogo;
	public static Image imageArrow;


	public static FrameAnimation estelaMapper;
	public static FrameAnimation mapper360;
	public static FrameAnimation saltoMapper;
	public static FrameAnimation zigZagMapper;
	public static FrameAnimation mortalMapper;
	public static FrameAnimation trackMapper;
	public static FrameAnimation groundMapper;
	public static FrameAnimation rampsMapper;
	public static FrameAnimation obstaclesMapper;
	public static FrameAnimation grind1Mapper;
	public static FrameAnimation grind2Mapper;
	public static FrameAnimation trunkMapper;
	public static FrameAnimation coinMapper;


	public static String[] menuTexts;
	public static String[] gameTextsData;
	public static String[] gameTexts;


	/**
	 * Casts currentScreen to LoadingScreen, so it may only be called while a LoadingScreen is
	 * current; serviceRepaints makes the new value appear before the next blocking load starts.
	 */
	private static void setProgress(int percent) {
		((LoadingScreen)currentScreen).progress = percent;
		currentScreen.requestRepaint();
		Screen.view.serviceRepaints();
	}

	public static final String[] replaceNewlines(String[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = Utils.replaceAll(data[i], "\u00AC", "\n");
		}

		return data;
	}

	/**
	 * Measures each string with the given font and keeps the largest; an empty array gives 0, e.g.
	 * widths 40, 72 and 55 give 72.
	 */
	public static final int maxTextWidth(String[] data, BitmapFont font) {
		int max = 0;
		for (int i = 0; i < data.length; i++) {
			if (font.measureWidth((data[i]).toCharArray()) > max) {
				max = font.measureWidth((data[i]).toCharArray());
			}
		}

		return max;
	}

	public static Image groundTile0, groundTile1, groundTile3, groundTile2;

	/**
	 * The first call loads every game image and animation; the images must be loaded before the
	 * FrameAnimation built on them, and groundMapper must exist before the tile counts are taken.
	 */
	public static final void loadGameAssets() {
		if (!assetsLoaded) {
			currentScreen = null;
			currentScreen = new LoadingScreen(0);
			Screen.setScreen(currentScreen);

			setProgress(0);
			image360 = ResourceIndex.getInstance().getImage("360.png").image;

			setProgress(5);
			imageSalto = ResourceIndex.getInstance().getImage("Salto-J.png").image;

			setProgress(10);
			imageZigZag = ResourceIndex.getInstance().getImage("Zig-Zag.png").image;

			setProgress(15);
			imageMortal = ResourceIndex.getInstance().getImage("Mortal.png").image;

			setProgress(18);
			imageEstela = ResourceIndex.getInstance().getImage("Estela-sombra.png").image;

			setProgress(23);
			imageTrack = ResourceIndex.getInstance().getImage("pista.png").image;

			setProgress(25);
			imageGround = ResourceIndex.getInstance().getImage("suelo.png").image;

			setProgress(33);
			imageRamps = ResourceIndex.getInstance().getImage("rampas.png").image;

			setProgress(40);
			imageObstacles = ResourceIndex.getInstance().getImage("Objetos-esquivar.png").image;

			setProgress(45);
			imageGrind1 = ResourceIndex.getInstance().getImage("grind1.png").image;
			imageGrind2 = ResourceIndex.getInstance().getImage("grind2.png").image;

			setProgress(50);
			imageBalanceBar = ResourceIndex.getInstance().getImage("Barra-equilibrio.png").image;
			imageHeightBar = ResourceIndex.getInstance().getImage("Barra-altura.png").image;
			imageFinish = ResourceIndex.getInstance().getImage("Finish.png").image;

			// Both spacings are taken from the number font's charSpacing, not from textFont.
			numberFont = BitmapFont.loadFont(ResourceIndex.getInstance().getBytes("numeros.nfont"));
			numberFontSpacing = numberFont.charSpacing;
			// activeFont takes textFont, which the constructor loads, so the constructor must have
			// run first.
			activeFont = textFont;
			textFontSpacing = numberFont.charSpacing;

			Utils.loadLines("texts.data");
			gameTextsData = Utils.lines;
			setProgress(60);
			byte frameDuration = 100;
			mapper360 = new FrameAnimation(image360, ResourceIndex.getInstance()
					.getBytes("360.gmapper"), frameDuration);
			saltoMapper = new FrameAnimation(imageSalto, ResourceIndex.getInstance()
					.getBytes("Salto.gmapper"), frameDuration);
			zigZagMapper = new FrameAnimation(imageZigZag, ResourceIndex.getInstance()
					.getBytes("Zig-Zag.gmapper"), frameDuration);
			setProgress(70);
			mortalMapper = new FrameAnimation(imageMortal, ResourceIndex.getInstance()
					.getBytes("Mortal.gmapper"), frameDuration);
			trackMapper = new FrameAnimation(imageTrack, ResourceIndex.getInstance()
					.getBytes("pista.gmapper"), frameDuration);
			groundMapper = new FrameAnimation(imageGround, ResourceIndex.getInstance()
					.getBytes("suelo.gmapper"), frameDuration);
			rampsMapper = new FrameAnimation(imageRamps, ResourceIndex.getInstance()
					.getBytes("rampas.gmapper"), frameDuration);
			setProgress(80);
			obstaclesMapper = new FrameAnimation(imageObstacles, ResourceIndex.getInstance()
					.getBytes("Objetos esquivar.gmapper"), frameDuration);
			grind1Mapper = new FrameAnimation(imageGrind1, ResourceIndex.getInstance()
					.getBytes("grind1.gmapper"), frameDuration);
			grind2Mapper = new FrameAnimation(imageGrind2, ResourceIndex.getInstance()
					.getBytes("grind2.gmapper"), frameDuration);
			setProgress(85);
			// trunkMapper reuses the grind2 image and coinMapper the obstacles image, each with
			// its own frame map.
			trunkMapper = new FrameAnimation(imageGrind2, ResourceIndex.getInstance()
					.getBytes("trunk.gmapper"), frameDuration);
			coinMapper = new FrameAnimation(imageObstacles, ResourceIndex.getInstance()
					.getBytes("moneda.gmapper"), (byte)-128);
			setProgress(90);
			estelaMapper = new FrameAnimation(imageEstela, ResourceIndex.getInstance()
					.getBytes("Estela.gmapper"), frameDuration);
			// Only the trail animation has looping turned off.
			estelaMapper.looping = false;
			setProgress(100);

			// Integer division rounds down: a 240 by 320 screen with 32 by 32 tiles gives 7 by 10
			// tiles, a 224 by 320 image. A screen smaller than one tile gives 0, and
			// Image.createImage rejects a zero size.
			int tilesX = ScreenConfig.width / groundMapper.getWidth(0);
			int tilesY = ScreenConfig.height / groundMapper.getHeight(0);

			groundTile0 = buildTiledImage(groundMapper, 0, tilesX, tilesY);
			groundTile1 = buildTiledImage(groundMapper, 1, tilesX, tilesY);
			groundTile2 = buildTiledImage(groundMapper, 2, tilesX, tilesY);
			groundTile3 = buildTiledImage(groundMapper, 3, tilesX, tilesY);

			// Set only after every step succeeds, so an exception during loading leaves the flag
			// false and the next call loads everything again.
			assetsLoaded = true;
		} else {
			// Assets already loaded: a new LoadingScreen steps through 0, 10 and so on up to 90,
			// then the thread sleeps two seconds.
			currentScreen = null;
			currentScreen = new LoadingScreen(0);
			Screen.setScreen(currentScreen);

			for (int i = 0; i < 100; i += 10) {
				setProgress(i);
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Deletes every existing record before adding bOut's bytes, so the store ends up holding
	 * exactly one record; any failure is printed and otherwise ignored.
	 */
	public static final void saveRecord(String recordName, ByteArrayOutputStream bOut) {
		try {
			RecordStore r = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumeration = r.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				r.deleteRecord(enumeration.nextRecordId());
			}

			byte[] b = bOut.toByteArray();
			r.addRecord(b, 0, b.length);
			r.closeRecordStore();
			bOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the store without creating it and reads the first enumerated record; a missing store,
	 * an empty store or any other failure returns null.
	 */
	public static final DataInputStream openRecord(String recordName) {
		try {
			RecordStore r = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration enumeration = r.enumerateRecords(null, null, false);
			ByteArrayInputStream bIn = new ByteArrayInputStream(enumeration.nextRecord());
			r.closeRecordStore();
			return new DataInputStream(bIn);
		} catch (Exception e) {
		}
		return null;
	}

	public static boolean soundEnabled = true;
	public static boolean steeringSwapped = false;
	public static int unlockedDifficulty = 0;

	public static final void loadOptions() {
		try {
			// Whether the record is missing or an exception is thrown, the three options end at
			// sound on, steering not swapped and difficulty 0.
			DataInputStream dIn = openRecord("Option");
			if (dIn != null) {
				// Each option is one byte in the order written by saveOptions: sound, steering swap,
				// unlocked difficulty. read() returns -1 past the end, so a short record gives false,
				// false and -1.
				soundEnabled = (dIn.read() == 1);
				steeringSwapped = (dIn.read() == 1);
				unlockedDifficulty = dIn.read();
			} else {
				soundEnabled = true;
				steeringSwapped = false;
				unlockedDifficulty = 0;
			}
			dIn.close();
		} catch (Exception e) {
			soundEnabled = true;
			steeringSwapped = false;
			unlockedDifficulty = 0;
		}
	}

	/**
	 * Writes three single bytes in the order loadOptions reads them; unlockedDifficulty keeps only
	 * its low 8 bits.
	 */
	public static final void saveOptions() {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(bOut);

			dOut.write(soundEnabled ? 1 : 0);
			dOut.write(steeringSwapped ? 1 : 0);
			dOut.write(unlockedDifficulty);

			saveRecord("Option", bOut);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int difficulty = 0;
	public static int currentLevel = 0;
	public static int totalScore = 0;
	public static int bestScoreDifficulty = 0;
	public static int bestScoreLevel = 0;
	public static int bestScore = 0;

	/**
	 * Returns 0 when a stored record was read and -1 otherwise, after resetting all six fields to
	 * 0. The read order must match saveGameData: byte, byte, int, byte, byte, int, twelve bytes in
	 * all. A record too short for an int makes readInt throw, which also resets the fields and
	 * returns -1.
	 */
	public static final int loadGameData() {
		try {
			DataInputStream dIn = openRecord("gameData");
			if (dIn != null) {
				difficulty = dIn.read();
				currentLevel = dIn.read();
				totalScore = dIn.readInt();
				bestScoreDifficulty = dIn.read();
				bestScoreLevel = dIn.read();
				bestScore = dIn.readInt();
				dIn.close();
			} else {
				difficulty = 0;
				currentLevel = 0;
				totalScore = 0;
				bestScoreDifficulty = 0;
				bestScoreLevel = 0;
				bestScore = 0;
				dIn.close();
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			difficulty = 0;
			currentLevel = 0;
			totalScore = 0;
			bestScoreDifficulty = 0;
			bestScoreLevel = 0;
			bestScore = 0;
			return -1;
		}

		return 0;
	}

	public static final void saveGameData() {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(bOut);

			// write() keeps only the low 8 bits, so difficulty, currentLevel, bestScoreDifficulty
			// and bestScoreLevel must stay within 0..255 to read back unchanged; a stored 300 reads
			// back as 44.
			dOut.write(difficulty);
			dOut.write(currentLevel);
			dOut.writeInt(totalScore);
			dOut.write(bestScoreDifficulty);
			dOut.write(bestScoreLevel);
			dOut.writeInt(bestScore);

			saveRecord("gameData", bOut);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the menu texts and images only once. menuFont is set to textFont, which the
	 * constructor loads.
	 */
	public static final void loadMenuAssets() {
		if (!menuAssetsLoaded) {
			currentScreen = null;
			currentScreen = new LoadingScreen(1);
			Screen.setScreen(currentScreen);

			setProgress(0);
			Utils.loadLines("menuText.data");
			menuTexts = Utils.lines;

			menuTexts = replaceNewlines(menuTexts);
			menuFont = textFont;

			setProgress(10);
			imageTitle1 = ResourceIndex.getInstance().getImage("title1.png").image;
			setProgress(20);
			imageTitle2 = ResourceIndex.getInstance().getImage("title2.png").image;
			setProgress(30);
			imageMountain = ResourceIndex.getInstance().getImage("mountain.png").image;
			setProgress(40);
			imageCloud = ResourceIndex.getInstance().getImage("nube.png").image;
			setProgress(45);
			imageCharacter = ResourceIndex.getInstance().getImage("personaje.png").image;

			setProgress(70);
			imageSoftKeyLeft = ResourceIndex.getInstance().getImage("tick.png").image;
			setProgress(80);
			imageArrow = ResourceIndex.getInstance().getImage("bArrow.png").image;
			setProgress(90);
			imageBack = ResourceIndex.getInstance().getImage("back.png").image;
			setProgress(100);

			menuAssetsLoaded = true;
			// Once the menu assets are loaded, the logo image is dropped.
			if (imageLogo != null) {
				imageLogo = null;
			}
		}
	}

	/**
	 * Builds a mutable image of width by height copies of one frame, e.g. a 16 by 16 frame with
	 * width 3 and height 2 gives a 48 by 32 image drawn in 6 passes. The frame's offsets are
	 * subtracted so that each copy lands on its cell's top-left corner.
	 */
	public static final Image buildTiledImage(FrameAnimation m, int frame, int width, int height) {

		Image tiledImage = Image.createImage(width * m.getWidth(frame), height * m.getHeight(frame));

		Graphics g = tiledImage.getGraphics();
		g.setClip(0, 0, tiledImage.getWidth(), tiledImage.getHeight());

		for (int x = 0; x < tiledImage.getWidth(); x += m.getWidth(frame)) {
			for (int y = 0; y < tiledImage.getHeight(); y += m.getHeight(frame)) {
				m.drawFrame(g, frame, x - m.getOffsetX(frame), y - m.getOffsetY(frame));
			}
		}

		return tiledImage;
	}

	/**
	 * Indices into soundIds, filled in the constructor in this order.
	 */
	public static int soundMenu = 0;
	public static int soundGame = 1;
	public static int soundWin = 2;
	public static int soundFail = 3;

	public static int[] soundIds = new int[4];

	public static byte[][] levelData;

	/**
	 * Read from the MIDlet-Version application property in the constructor.
	 */
	public static String appVersion = "";

	/**
	 * Runs once, before the thread starts. textFont, gameTexts and levelData are loaded here
	 * because later loads and screens use them.
	 */
	public GameMIDlet() {
		appVersion = getAppProperty("MIDlet-Version");

		// Five levels, read from level0.lvl through level4.lvl.
		levelData = new byte[5][];
		for (int i = 0; i < 5; i++) {
			levelData[i] = ResourceIndex.getInstance().getBytes("level" + i + ".lvl");
		}

		soundIds[soundMenu] = SoundManager.getInstance().load("menu.mid");
		soundIds[soundGame] = SoundManager.getInstance().load("game.mid");
		soundIds[soundWin] = SoundManager.getInstance().load("win.mid");
		soundIds[soundFail] = SoundManager.getInstance().load("fail.mid");

		int[][] accentTable = {
				{1118481, 49384986, 33402964, 67097611, 117432922, 100659371, 83886079},
				{0, 33554687, 16777386, 50331784, 100663398, 83886131, 67108881}
		};
		// The table is passed to loadFont with the font bytes, and page 0 is then selected.
		textFont = BitmapFont.loadFont(ResourceIndex.getInstance().getBytes("font.nfont"), accentTable);
		textFont.selectPage(0);


		Utils.loadLines("gameTexts.data");
		gameTexts = Utils.lines;

		imageLogo = ResourceIndex.getInstance().getImage("logo.png").image;
		display = Display.getDisplay(this);
		// The display is set and gameState is set to STATE_MENU before the thread starts, so run()
		// finds a valid state on its first check.
		display.setCurrent(Screen.view);

		gameState = STATE_MENU;

		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Call once per frame: it clears the per-call press counts and then drains every queued key
	 * event. For example, two presses of '2' in one call leave keyPressCount[keyUp] at 2 and
	 * keyDown_state[keyUp] true.
	 */
	public static final void processKeys() {
		for (int i = 0; i < keyCount; i++) {
			keyPressCount[i] = 0;
		}

		while (keyInput.hasChars) {
			char key = keyInput.nextChar();
			boolean keyState = false;
			// event type 0 is a press, 1 a release; anything else is skipped
			if (keyInput.lastType == 0) {
				keyState = true;
			} else if (keyInput.lastType == 1) {
				keyState = false;
			} else {
				continue;
			}

			// Each action takes one small control code and one digit key. For example, code 5 and
			// '2' both mean up.
			switch (key) {
				case 5:
				case '2':
					keyDown_state[keyUp] = keyState;
					if (keyState) {
						keyPressCount[keyUp]++;
					}
					break;

				case 6:
				case '8':
					keyDown_state[keyDown] = keyState;
					if (keyState) {
						keyPressCount[keyDown]++;
					}
					break;

				case 4:
				case '6':
					keyDown_state[keyRight] = keyState;
					if (keyState) {
						keyPressCount[keyRight]++;
					}
					break;

				case 3:
				case '4':
					keyDown_state[keyLeft] = keyState;
					if (keyState) {
						keyPressCount[keyLeft]++;
					}
					break;

				case 2:
				case '5':
					keyDown_state[keyFire] = keyState;
					if (keyState) {
						keyPressCount[keyFire]++;
					}
					break;

				// Jump and pause each have only a control code, with no digit key.
				case 0:
					keyDown_state[keyJump] = keyState;
					if (keyState) {
						keyPressCount[keyJump]++;
					}
					break;

				case 1:
					keyDown_state[keyPause] = keyState;
					if (keyState) {
						keyPressCount[keyPause]++;
					}
					break;

			}
		}
	}

	/**
	 * Clears the held states only; keyPressCount is left for processKeys to reset.
	 */
	public static final void clearKeys() {
		for (int i = 0; i < keyCount; i++) {
			keyDown_state[i] = false;
		}
	}

	public final void startApp() {
		display.setCurrent(Screen.view);
	}

	/**
	 * Pauses a running game when the run's phase is not 1 and the game's state is 0. It then
	 * lowers the pause press count by one; processKeys resets that count to 0 on its next call.
	 */
	public final void pauseApp() {
		if ((gameState == STATE_GAME_RUNNING) && (currentScreen instanceof GameScreen)) {
			final GameScreen game = (GameScreen)currentScreen;
			if ((game.snowboardRun.phase != 1) && (game.state == 0)) {
				if (!game.paused) {
					game.togglePause();
				}

				keyPressCount[keyPause]--;
			}
		}
	}

	public final void destroyApp(boolean unconditional) {

	}

	/**
	 * notifyDestroyed ends the MIDlet without calling destroyApp.
	 */
	public final void quitGame() {
		notifyDestroyed();
	}

	/**
	 * Each case blocks inside its screen's loop; when that loop returns, gameState decides the
	 * next state, and STATE_NONE ends the loop and quits.
	 */
	public final void run() {
		while(gameState != STATE_NONE) {
			switch(gameState) {
				case STATE_MENU:
					clearKeys();
					SoundManager.getInstance().stopAll();
					loadMenuAssets();
					menuScreen = new MenuScreen();

					Screen.setScreen(menuScreen);

					// Options are loaded here, before the music starts, so the saved sound setting
					// applies; the game case reuses the value loaded here.
					loadOptions();
					if (GameMIDlet.soundEnabled) {
						SoundManager.getInstance().play(soundIds[soundMenu], false, false);
					}
					((MenuScreen)menuScreen).runLoop();
					break;


				case STATE_GAME_RUNNING:
					clearKeys();
					SoundManager.getInstance().stopAll();
					loadGameAssets();

					// A new GameScreen is built for every run, while the loaded assets are reused.
					currentScreen = new GameScreen();

					Screen.setScreen(currentScreen);
					if (GameMIDlet.soundEnabled) {
						SoundManager.getInstance().play(soundIds[soundGame], false, false);
					}
					((GameScreen)currentScreen).gameLoop();
					break;
			}
		}

		quitGame();
	}
}
