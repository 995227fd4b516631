/*
 * Routes a host's integer scene ids to a set of sub-screens: the intro sprite and splash, high
 * score screen, LinkMenu, the level screen from the config store, a GameEngine, a StageScreen and
 * a StoryScreen. Each of update, paintScene and onKey switches on the same scene ids, so one
 * screen gets the timing, drawing and input for the same scene. The host also calls in for menu
 * contents, labels, lock checks and staged loading, where each count method (loadStepCount,
 * initStepCount) gives the number of later loadStep or initStep calls. Shared flags set by one
 * callback are read by the next one: pendingReset and ignoreNextEvent by update, skipNextMenu by
 * onEnter, and lastMusicId by playSceneMusic. Volume and the musicEnabled flag are kept in a
 * four-byte "settings" record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements the ScriptHost callbacks by switching on scene, kind or op numbers; ids that no case
 * lists fall through to a neutral result.
 */
public class GameController implements ScriptHost {
	private GameBase engine;
	/**
	 * Drives scene 24 and supplies the viewport and stage code that level chunk loading and story
	 * starts use.
	 */
	private GameEngine orderView;

	/**
	 * Drives scene 29 and holds the running counters that recordStats turns into achievement
	 * stats.
	 */
	private StageScreen player;
	private StoryScreen storyScreen;

	/**
	 * Exists only between loadStep kind 5 step 0 and unloadKind 5, so scene 16 must run inside
	 * that window.
	 */
	private Sprite introMovie;
	/**
	 * Counted down by update's delta in scenes 16 and 17. It starts at 3000, is reset to 5000 on
	 * entering scene 17, and a confirm key zeroes it to end the splash.
	 */
	private int splashTimer;
	private Image backgroundImage;

	/**
	 * The menu last passed to onEnter; onOp reads volume values from it.
	 */
	private DefaultMenuForm currentMenu;
	/**
	 * Read by paintAt, which leaves the spinner alone while this is 10.
	 */
	private int lastScene;

	/**
	 * Built lazily by paintAt for kind 2 loading screens and dropped when another kind is painted.
	 */
	private ProgressBar spinner;

	/**
	 * Set by reset and used up by the next update call: if that call is for state 24 it returns 5
	 * at once.
	 */
	private boolean pendingReset;
	/**
	 * Flags of the track last asked for, or -1 for none, so playSceneMusic does not restart a
	 * track that is already playing.
	 */
	private int lastMusicId;

	/**
	 * Set when LinkMenu finishes with result 1, so the next onEnter keeps the current music once.
	 */
	private boolean skipNextMenu;

	private int lastState;

	/**
	 * Stored in byte 3 of the settings record. Entering LinkMenu sets it to true, and it picks
	 * which of menu options 1 and 4 appear in scene 0.
	 */
	private boolean musicEnabled;

	/**
	 * Key sequence matched against the last keys typed in scene 0, compared in order with the
	 * oldest key first.
	 */
	private static final int[] cheatCode = { 55, 52, 57, 57, 50 };
	/**
	 * Once set, a finished round no longer submits its total to the high score screen.
	 */
	public static boolean cheatUnlocked;
	/**
	 * Ring buffer of the last cheatCode.length mapped keys, indexed by cheatIndex modulo that
	 * length.
	 */
	private int[] cheatInput;
	private int cheatIndex;

	/**
	 * Overlay drawn on top of the scene 0 menu. It is built when the key sequence matches and
	 * removed once idleTimer runs out.
	 */
	private DefaultMenuForm pauseMenu;
	private int idleTimer;

	private boolean hasSave;
	/**
	 * True when text 5 exists; options 1 and 4 of scene 0 need it.
	 */
	private boolean hasBackground;
	/**
	 * Set when the level screen reports result 4; getLabel then swaps the label for kind 3, phase
	 * 0.
	 */
	private boolean isFinalStage;

	private Screen highScoreScreen;
	private Scene levelScreen;

	/**
	 * Set by finish so the next update call does nothing and returns 0.
	 */
	private boolean ignoreNextEvent;

	/**
	 * Small monospace plain font renderer given to GameEngine and to scene 7 menu items; ops 21
	 * and 22 clear it.
	 */
	private TextRenderer emptyText;
	private TextRenderer defaultText;

	/**
	 * Set by op 9 so that initStep for scene 24 skips initScreen after a restart. Each state 24
	 * update clears it again.
	 */
	private boolean finished;

	private String helpText;

	private int repeatCount;

	/**
	 * Values written to orderView.mode in state 29: alternateMode when the stage value is 1000 or
	 * more, else defaultMode.
	 */
	private final int defaultMode;
	private final int alternateMode;

	public static String appName;

	public GameController(GameBase game, TextRenderer defaultText,
			TextRenderer titleText, TextRenderer hintText) {
		defaultMode = 0;
		alternateMode = 1;
		musicEnabled = false;
		splashTimer = 3000;
		lastMusicId = -1;
		lastState = -1;
		engine = game;
		orderView = new GameEngine();
		try {
			// Font.getFont(32, 0, 8) asks for a monospace, plain, small font; if the constructor
			// throws, emptyText stays null and that null is what setHandlers receives.
			emptyText = new TextRenderer(null, null, Font.getFont(32, 0, 8), 0,
					-1);
		} catch (IOException ex) {
		}
		// Must follow the emptyText creation above, since the renderer is handed to GameEngine
		// here.
		GameEngine.setHandlers(defaultText, titleText, hintText, emptyText);
		this.defaultText = defaultText;
		storyScreen = new StoryScreen();
		hasSave = false;
		// hasBackground and isFinalStage are read from stored data before the menus ask
		// isOptionEnabled or getLabel.
		hasBackground = (GameCanvas.getText(5) != null);
		highScoreScreen = GameCanvas.newHighScoreScreen();
		levelScreen = GameCanvas.getConfigStore();
		isFinalStage = (levelScreen.getResult() == 4);
		loadGameData();
		lastMusicId = -1;
		// Loads after the defaults above, so a stored record overrides the volume and
		// musicEnabled; with no record the defaults stay.
		loadSettings();
		loadTexts();
		player = new StageScreen();
		finished = false;
		Achievements.getInstance().getCountRecord();
		Achievements.getInstance().getUnlockedIcon();
		Achievements.getInstance().getLockedIcon();
		Object saveData = null;
	}

	private void loadTexts() {
		helpText = GameCanvas.getLocalizedText(54);
		appName = GameCanvas.getLocalizedText(268);
	}

	/**
	 * Safe to call when no overlay exists; otherwise it destroys the form and drops the reference.
	 */
	private void clearPauseMenu() {
		if (pauseMenu != null) {
			pauseMenu.destroy();
			pauseMenu = null;
		}
	}

	/**
	 * Sizes the overlay at three quarters of the screen width, and three quarters of the height
	 * less one text line, then centres it; shift binds looser than minus, so menuX is (width -
	 * menuWidth) >> 1. For 240x320 with 20-pixel lines this gives a 180x220 box at (30, 50).
	 */
	private void buildPauseMenu() {
		int menuWidth = GameCanvas.getScreenWidth()
				- (GameCanvas.getScreenWidth() >> 2);
		int menuHeight = GameCanvas.getScreenHeight()
				- (GameCanvas.getScreenHeight() >> 2) - GameCanvas.getLineHeight();
		int menuX = GameCanvas.getScreenWidth() - menuWidth >> 1;
		int menuY = GameCanvas.getScreenHeight() - menuHeight >> 1;
		// update clears the overlay once the deltas it is given add up to 2000.
		idleTimer = 2000;

		pauseMenu = new DefaultMenuForm();
		pauseMenu.addOption(1, 1, 3);
		pauseMenu.addChoice(0, 1, GameCanvas.getLocalizedText(16),
				(Image[]) null, -1);
		pauseMenu.setFocus(1, 0);
		pauseMenu.setStyle(4);
		pauseMenu.setPaintOrigin(menuX, menuY, menuWidth, menuHeight);
	}

	/**
	 * Forcing lastMusicId to -1 makes the next playSceneMusic restart its track even if the flags
	 * are unchanged.
	 */
	public void reset() {
		lastMusicId = -1;
		pendingReset = true;
	}

	/**
	 * Returns -1 to stay in the current state; the other values are codes the host acts on. Paths
	 * that return early skip the idle countdown at the end.
	 */
	public int update(int state, int delta) {
		if (ignoreNextEvent) {
			ignoreNextEvent = false;
			return 0;
		}
		if (pendingReset) {
			pendingReset = false;
			if (state == 24) {
				return 5;
			}
		}
		System.out.println("Game State=======" + state); // Debug log
		switch (state) {
		case 16:
			// Falls through into case 17 on purpose, so the intro sprite animates while the same
			// timer counts down.
			introMovie.advance(delta);
		case 17:
			splashTimer -= delta;
			if (splashTimer < 0) {
				return -2;
			}
			break;
		case 18:
			if (highScoreScreen.update(delta) != 0) {
				return -3;
			}
			break;
		case 20: {
			int result = LinkMenu.update(delta);
			if (result != 0) {
				if (result == 1) {
					skipNextMenu = true;
				}
				return -3;
			}
			break;
		}
		case 21:
		case 22:
		case 23:
		case 26:
		case 27: {
			int result = levelScreen.advance(delta);
			if (result != 0) {
				isFinalStage = (result == 4);
				// Scene 23 leaves with -3 and the other level scenes with -2; all of them store
				// whether result 4, the final stage, was reached.
				return state == 23 ? -3 : -2;
			}
			break;
		}
		case 24: {
			finished = false;
			int result = orderView.update(delta);
			// Each ending result (1, 101, 102, 4) records achievement stats before returning its
			// own code.
			if (result == 1) {
				recordStats();
				return 5;
			}
			if (result == 101) {
				player.addCount(orderView.getScreenScore());
				recordStats();
				// Adds the stage score to the player and submits the new total unless the cheat
				// sequence was entered.
				if (!cheatUnlocked) {
					int idx = 0;
					int total = player.getTotal();
					highScoreScreen.handleCommand(0, new int[] { total }, null);
				}
				return 7;
			} else if (result == 102) {
				recordStats();
				return 8;
			} else if (result == 4) {
				recordStats();
				return 4;
			}
			// Time only builds up on match-3 screens, while the score counter grows by delta on
			// every frame of the scene.
			if (orderView.isMatch3Screen()) {
				player.setTime(player.getTime() + delta);
			}
			player.setScore(player.getScore() + delta);
			break;
		}
		case 25:
		case 28:
			if (highScoreScreen.update(delta) != 0) {
				return -2;
			}
			break;
		case 29: {
			int unusedIndex = -1;
			int result = player.update(delta);
			int value = player.getCurrentValue();
			// Values of 1000 and up carry the alternate mode: 1003 gives viewport 3 with
			// alternateMode, and 3 gives viewport 3 with defaultMode.
			if (value >= 1000) {
				value -= 1000;
				orderView.mode = alternateMode;
			} else {
				orderView.mode = defaultMode;
			}
			orderView.setViewport(value, player.getCurrentCount());
			return result;
		}
		case 30:
			return storyScreen.update(delta);
		}
		if (idleTimer > 0) {
			idleTimer -= delta;
			if (idleTimer <= 0) {
				clearPauseMenu();
			}
		}
		return -1;
	}

	/**
	 * Turns the player's counters into achievement stats 19 to 21 through integer division by 1000
	 * (45600 becomes 45), and sets the flag stats 25 to 27 to 1 only when the matching condition
	 * holds.
	 */
	private void recordStats() {
		Achievements.getInstance().recordMax(19, player.countCompleted());
		Achievements.getInstance()
				.recordMax(20, player.getScore() / 1000);
		Achievements.getInstance().recordMax(21, player.getTime() / 1000);
		if (player.canGoBack()) {
			Achievements.getInstance().recordMax(25, 1);
		}
		if (player.hasAllStars()) {
			Achievements.getInstance().recordMax(26, 1);
		}
		if (player.canAdvance()) {
			Achievements.getInstance().recordMax(27, 1);
		}
	}

	private void drawSplash(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, GameCanvas.getScreenWidth(),
				GameCanvas.getScreenHeight());
		// Anchor 3 (HCENTER | VCENTER) centres the image on the screen midpoint.
		graphics.drawImage(backgroundImage, GameCanvas.getScreenWidth() >> 1,
				GameCanvas.getScreenHeight() >> 1, 3);
	}

	/**
	 * Uses the same scene grouping as update and onKey; other scene ids draw nothing here, and the
	 * menu scenes are drawn through paintMenu.
	 */
	public void paintScene(int cell, Graphics graphics) {
		switch (cell) {
		case 16: // Intro movie
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, GameCanvas.getScreenWidth(),
					GameCanvas.getScreenHeight());
			introMovie.draw(graphics, GameCanvas.getScreenWidth() >> 1,
					GameCanvas.getScreenHeight() >> 1);
			break;
		case 17: // Splash
			drawSplash(graphics);
			break;
		case 18:
		case 25:
		case 28:
			highScoreScreen.render(graphics);
			break;
		case 20: // LinkMenu
			LinkMenu.paint(graphics);
			break;
		case 21:
		case 22:
		case 23:
		case 26:
		case 27:
			levelScreen.paint(graphics);
			break;
		case 24: // GameEngine
			orderView.paint(graphics);
			break;
		case 29: // StageScreen
			player.paint(graphics);
			break;
		case 30: // StoryScreen
			storyScreen.paint(graphics);
			break;
		}
	}

	/**
	 * Saves settings when scene 0 is entered from scene 4 or 20, and resets the splash timer for
	 * scene 17. It picks the scene's music unless a LinkMenu exit asked to skip it once, then
	 * stores the menu and scene for later callbacks.
	 */
	public void onEnter(int from, int scene, DefaultMenuForm menu) {
		switch (scene) {
		case 0:
			if (from == 4 || from == 20) {
				saveSettings();
			}
			break;
		case 17: // Splash
			splashTimer = 5000;
			break;
		}
		if (skipNextMenu) {
			skipNextMenu = false;
		} else {
			playSceneMusic(scene);
		}
		currentMenu = menu;
		lastScene = scene;
	}

	public void onKey(int scene, int key, int phase) {
		int gameKey = GameCanvas.mapKeyToGameKey(key);
		// A confirm is a NUM5 press (phase 0) or a phase-3 event for a key whose priority is 0.
		boolean confirm = (phase == 0 && gameKey == Canvas.KEY_NUM5)
				|| (phase == 3 && GameCanvas.getPriority(key) == 0);
		switch (scene) {
		case 0:
			repeatCount = 0;
			// Cheat code detection
			if (phase == 0 && GameCanvas.getText(16) != null) {
				if (cheatInput == null) {
					cheatInput = new int[cheatCode.length];
				}
				// Writes the newest key, then reads from slot cheatIndex+1, the oldest entry. For
				// length 5 and cheatIndex 7 the key goes in slot 2, and slots 3, 4, 0, 1, 2 are
				// checked against cheatCode[0..4], so a match means the last five keys equal the
				// sequence in order.
				cheatInput[cheatIndex % cheatCode.length] = gameKey;
				boolean mismatch = false;
				for (int i = 0; i < cheatCode.length && !mismatch; i++) {
					if (cheatInput[(cheatIndex + i + 1) % cheatCode.length] != cheatCode[i]) {
						mismatch = true;
					}
				}
				if (!mismatch) {
					cheatUnlocked = true;
					orderView.pause();
					buildPauseMenu();
				}
				cheatIndex++;
			}
			break;
		case 16:
		case 17:
			if (confirm) {
				splashTimer = 0;
			}
			break;
		case 18:
		case 25:
		case 28:
			highScoreScreen.handleKey(key, phase);
			break;
		case 20: // LinkMenu
			LinkMenu.handleKey(key, phase);
			break;
		case 21:
		case 22:
		case 23:
		case 26:
		case 27:
			levelScreen.onInput(key, phase);
			break;
		case 24: // GameEngine
			orderView.keyEvent(key, phase);
			break;
		case 29: // StageScreen
			player.onKey(key, phase);
			break;
		case 30: // StoryScreen
			storyScreen.handleInput(key, phase);
			break;
		}
	}

	/**
	 * Answers the host's condition queries by id; ids without a case give false.
	 */
	public boolean isLocked(int id) {
		switch (id) {
		case 31:
			return false;
		case 32:
			return levelScreen.handleKey(2);
		case 33:
			return true;
		case 34:
			return highScoreScreen.isReady(2);
		case 35:
			return levelScreen.handleKey(3);
		case 36:
			return levelScreen.handleKey(5);
		case 37:
			if (Achievements.getInstance().pollUnlocked() != -1) {
				return true;
			}
			return false;
		case 38:
			if (orderView.isStageOver()) {
				// When the stage is over, starts the story for the stage's code and returns
				// whatever startLevel reports.
				return storyScreen.startLevel(orderView.getCode());
			}
			return false;
		case 39:
			// The static flag makes the intro story start only once while the class stays loaded.
			if (!StoryScreen.introShown) {
				StoryScreen.introShown = true;
				storyScreen.startLevel(-1);
				return true;
			}
			return false;
		case 40:
			return storyScreen.advance();
		case 41:
		case 42:
			return false;
		}
		return false;
	}

	/**
	 * Styles 4 and 5 get a plain fill; other menus get paintBackground. The pause overlay is drawn
	 * last so it sits on top, and only in scene 0.
	 */
	public void paintMenu(int cell, Graphics graphics, DefaultMenuForm menu) {
		if (isFullScreenMenu(menu)) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, GameCanvas.getScreenWidth(),
					GameCanvas.getScreenHeight());
		} else {
			paintBackground(graphics, cell, 16777215);
		}
		menu.paintAtOrigin(graphics);
		if (cell == 0 && pauseMenu != null) {
			pauseMenu.paintAtOrigin(graphics);
		}
	}

	/**
	 * Ignores its id and color arguments and fills the whole screen with one fixed color.
	 */
	private void paintBackground(Graphics graphics, int id, int color) {
		graphics.setColor(5050889);
		graphics.fillRect(0, 0, GameCanvas.getScreenWidth(),
				GameCanvas.getScreenHeight());
	}

	/**
	 * Handles menu actions by op code; unlisted codes do nothing.
	 */
	public void onOp(int scene, int code) {
		switch (code) {
		case 2:
			DCPizza.showMoreGames = true;
			try {
				// Loads the image only once and keeps it in a static field, so later calls reuse
				// it; failures are printed and the field stays null.
				if (DCPizza.lastImage == null) {
					DCPizza.lastImage = Image.createImage("/last.png");
				}
			} catch (Exception ex) {
				System.out.println("draw gmgImage Exception=" + ex);
			}
			break;
		case 3:
		case 8:
		case 13:
			int base = 1;
			int counter = 0;
			// Maps the player's current index to a start row and counter. With COLUMNS of 4, index
			// 9 gives (3, 0), indexes 20 to 23 give (6, 0) and index 24 gives (6, 1), so the
			// counter continues where the first branch stops.
			if (player.getCurrentIndex() < 6 * Config.COLUMNS) {
				base += player.getCurrentIndex() / Config.COLUMNS;
			} else {
				base = 6;
				counter = (player.getCurrentIndex() - 5 * Config.COLUMNS)
						/ Config.COLUMNS;
			}
			orderView.startAt(base, counter);
			break;
		case 9:
			finished = true;
			orderView.restart();
			break;
		case 11: // Volume adjustment
		case 17: {
			// Op 17 reads menu item 1 and op 11 reads item 2, the same items setupMenu fills with
			// the volume for scenes 4 and 10.
			int itemIndex = code == 17 ? 1 : 2;
			GameCanvas.setVolumeLevel(currentMenu.getValue(itemIndex));
			GameCanvas.playMusic(262147, 1);
			saveSettings();
			break;
		}
		case 20:
			// Clears player progress, achievements and high scores, and only then saves the player
			// state, so the cleared state is what gets stored.
			player.resetState();
			Achievements.getInstance().reset();
			highScoreScreen.resetScores();
			player.saveState();
			break;
		case 21:
			applySound(true);
			emptyText = null;
			break;
		case 22:
			applySound(false);
			emptyText = null;
			break;
		}
	}

	/**
	 * Kind 0 takes some labels from the level and high score screens, and phase 10 gives null; the
	 * rest are looked up by id, and kind 3, phase 0 switches to id -2 once the final stage is
	 * reached.
	 */
	public String getLabel(int kind, int id, int phase) {
		if (kind == 3) {
			if (phase == 0 && isFinalStage) {
				id = -2;
			}
		} else if (kind == 0) {
			if (phase == 0) {
				return levelScreen.getTitle();
			}
			if (phase == 10) {
				return null;
			}
			if (phase == 3) {
				return highScoreScreen.getTitle();
			}
		}
		return GameCanvas.getLocalizedText(id);
	}

	/**
	 * Only states 1 (fonts) and 2 (values and generated content) change the menu; every other
	 * state leaves it as it is.
	 */
	public void setupMenu(int scene, DefaultMenuForm menu, int state) {
		if (state == 0) {
			return;
		}
		if (state == 1) {
			switch (scene) {
			case 7:
				menu.setItemFonts(null, emptyText, emptyText);
				break;
			}
			return;
		}
		if (state != 2) {
			return;
		}
		int volume = GameCanvas.getVolume();
		switch (scene) {
		case 4:
			menu.setValue(1, volume);
			break;
		case 10:
			menu.setValue(2, volume);
			break;
		case 13:
			buildStatsMenu(menu);
			break;
		case 14:
			buildLevelMenu(menu);
			break;
		}
	}

	public boolean hasScriptMenu(int scene) {
		return scene != 8 && scene != 9;
	}

	public boolean isInside(int kind, int otherKind) {
		if (kind == 0) {
			return otherKind == 1;
		}
		return false;
	}

	/**
	 * Returns the number of loadStep calls for a kind. Kind 0 adds one step for the menu backdrop
	 * and kind 5 adds two leading steps, for the intro sprite and the splash image.
	 */
	public int loadStepCount(int kind) {
		switch (kind) {
		case 0:
			return 1 + AnimationLoader.chunkCount(1);
		case 2:
			// Passes the engine's viewport to countLevels before chunkCount(2) is read.
			AnimationLoader.countLevels(orderView.getViewX(), orderView.getViewY());
			return AnimationLoader.chunkCount(2);
		case 5:
			return 2 + AnimationLoader.chunkCount(0);
		case 6:
			return AnimationLoader.chunkCount(3);
		default:
			return 0;
		}
	}

	/**
	 * Step values follow loadStepCount: with three kind 0 chunks, kind 5 runs steps 0 to 4, and
	 * step 4 loads chunk 2 because chunks start at value - 2.
	 */
	public void loadStep(int kind, int value) {
		switch (kind) {
		case 0:
			if (value < AnimationLoader.chunkCount(1)) {
				AnimationLoader.loadChunk(1, value, 0);
			} else {
				DefaultMenuForm.initBackdrop();
			}
			break;
		case 2:
			AnimationLoader.loadChunk(2, value, orderView.getCode());
			break;
		case 5:
			if (value == 0) {
				introMovie = new Sprite(ImageCache.getFrameSet(655436), false);
			} else if (value == 1) {
				loadBackground();
			} else {
				AnimationLoader.loadChunk(0, value - 2, 0);
			}
			break;
		case 6:
			AnimationLoader.loadChunk(3, value, 0);
			break;
		}
	}

	public void unloadKind(int kind, int nextKind) {
		switch (kind) {
		case 0:
			AnimationLoader.unloadChunk(1);
			break;
		case 2:
			AnimationLoader.unloadChunk(2);
			break;
		case 5:
			// Clears everything that kind 5 loaded, so introMovie and backgroundImage are null
			// until that kind loads again.
			introMovie.release();
			introMovie = null;
			backgroundImage = null;
			AnimationLoader.unloadChunk(0);
			break;
		case 6:
			AnimationLoader.unloadChunk(3);
			break;
		}
	}

	/**
	 * Returns the number of initStep calls for a scene. Scene 30 only gets loading steps when the
	 * story is at node 1, and it sets the story level before counting chunk type 4.
	 */
	public int initStepCount(int scene) {
		switch (scene) {
		case 18:
		case 19:
		case 20: // LinkMenu
		case 21:
		case 23:
		case 25:
		case 28:
			return 1;
		case 24: // GameEngine
			return orderView.getLayer();
		case 29: // StageScreen
			return player.getVersion();
		case 30: // StoryScreen
			if (storyScreen.getNode() == 1) {
				AnimationLoader.setLevel(storyScreen.getLevel());
				return AnimationLoader.chunkCount(4);
			}
			return 0;
		}
		return 0;
	}

	public int getCount(int scene) {
		return 0;
	}

	/**
	 * Stopping music also resets lastMusicId, so the next scene's track starts fresh instead of
	 * being treated as already playing.
	 */
	public void setLoading(int scene, boolean enabled) {
		if (enabled) {
			GameCanvas.stopMusic();
			lastMusicId = -1;
		}
	}

	public void initStep(int scene, int step) {
		switch (scene) {
		case 18:
		case 28:
			highScoreScreen.isReady(0);
			highScoreScreen.buildForms();
			break;
		case 20: // LinkMenu
			// Sets the music flag and saves it before LinkMenu starts.
			musicEnabled = true;
			saveSettings();
			LinkMenu.start();
			break;
		case 21:
			levelScreen.reset();
			break;
		case 23:
			levelScreen.handleKey(4);
			levelScreen.reset();
			break;
		case 24: // GameEngine
			// Skipped after op 9's restart so the restarted screen is not set up again.
			if (!finished) {
				orderView.initScreen();
			}
			break;
		case 25:
			highScoreScreen.buildForms();
			break;
		case 29: // StageScreen
			player.init(step);
			break;
		case 30: // StoryScreen
			AnimationLoader.loadChunk(4, step, 0);
			break;
		}
	}

	private void loadBackground() {
		if (backgroundImage == null) {
			backgroundImage = GameCanvas.loadImage(131072);
		}
	}

	/**
	 * Leaving the splash applies the sound player's enabled flag to the volume, and leaving scene
	 * 40 frees story chunks unless the next scene is the story.
	 */
	public void onLeave(int scene, int nextScene) {
		switch (scene) {
		case 17:
			SoundPlayer soundPlayer = GameBase.instance.soundPlayer;
			applySound(SoundPlayer.enabled);
			break;
		case 40:
			if (nextScene != 30) {
				AnimationLoader.unloadChunk(4);
			}
			break;
		}
	}

	/**
	 * Turning sound on keeps the stored volume, or sets 3 if it was 0; turning it off sets volume
	 * 0.
	 */
	private void applySound(boolean enabled) {
		int volume = GameCanvas.getVolume();
		if (enabled) {
			if (volume == 0) {
				volume = 3;
			}
		} else {
			volume = 0;
		}
		GameCanvas.setVolumeLevel(volume);
	}

	/**
	 * Picks track flags for the scene. -1 stops music, and flags equal to lastMusicId leave the
	 * current track playing. In scene 24, a screen that is neither the game nor match-3 gets -1
	 * and stops music.
	 */
	private void playSceneMusic(int scene) {
		int flags = -1;
		switch (scene) {
		case 0:
		case 1:
		case 2:
			flags = 262144;
			break;
		case 13:
		case 14:
			flags = 262144;
			break;
		case 3:
		case 5:
			flags = 262144;
			break;
		case 18:
			flags = 262144;
			break;
		case 24: // GameEngine
			if (orderView.isGameScreen()) {
				flags = 327680;
			} else if (orderView.isMatch3Screen()) {
				flags = 327681;
			}
			break;
		case 29: // StageScreen
			flags = 262146;
			break;
		case 30: // StoryScreen
			flags = 262145;
			break;
		default:
			flags = -1;
			break;
		}
		if (flags == -1) {
			GameCanvas.stopMusic();
		} else if (flags != lastMusicId) {
			GameCanvas.playMusic(flags, -1);
		}
		lastMusicId = flags;
	}

	/**
	 * Bytes 0 and 2 stay zero; loadSettings reads back only bytes 1 and 3.
	 */
	private void saveSettings() {
		byte[] data = new byte[4];
		data[1] = (byte) GameCanvas.getVolume();
		data[3] = (byte) (musicEnabled ? 1 : 0);
		GameCanvas.saveRecord("settings", data, 1);
	}

	private void loadSettings() {
		byte[] data = GameCanvas.readRecord("settings");
		if (data != null) {
			GameCanvas.setVolumeLevel(data[1]);
			musicEnabled = (data[3] == 1);
		}
	}

	private void loadGameData() {
		byte[] data = GameCanvas.readRecord("gamedata");
		if (data != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				dis.read();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Makes the next update call return 0 without changing any state.
	 */
	public void finish() {
		ignoreNextEvent = true;
	}

	/**
	 * The pause overlay uses style 4, so it counts as full screen.
	 */
	private boolean isFullScreenMenu(DefaultMenuForm menu) {
		if (menu.getStyle() == 4 || menu.getStyle() == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Filters which item ids appear in menus for scenes 0, 4 and 10; other scenes and unlisted ids
	 * are always shown. In scene 0, options 1 and 4 both need hasBackground and exclude each other
	 * through musicEnabled.
	 */
	private boolean isOptionEnabled(int kind, int value) {
		switch (kind) {
		case 0:
			if (value == 6) {
				return false;
			}
			if (value == 4) {
				return hasBackground && !musicEnabled;
			}
			if (value == 7) {
				return true;
			}
			if (value == 1) {
				return hasBackground && musicEnabled;
			}
			if (value == 3) {
				return true;
			}
			if (value == 0) {
				return levelScreen.getTitle() != null;
			}
			if (value == 10) {
				return false;
			}
			break;
		case 4:
			if (value == 0) {
				return false;
			}
			if (value == 1) {
				return true;
			}
			if (value == 2) {
				return false;
			}
			if (value == 3) {
				return false;
			}
			break;
		case 10:
			if (value == 1) {
				return false;
			}
			if (value == 2) {
				return true;
			}
			if (value == 3) {
				return false;
			}
			break;
		}
		return true;
	}

	public void showStage(int scene, DefaultMenuForm menu, int type, int count, int alignFlags) {
		menu.addOption(type, count, alignFlags);
		if (scene == 0) {
			menu.setMarkedIndex(1);
		}
	}

	public void showText(int scene, DefaultMenuForm menu, String s, Sprite sprite,
			int value) {
		// Passes either the text or the sprite, never both; the sprite wins when present.
		menu.setTitleAnim(sprite == null ? s : null, sprite, value);
	}

	public void showImage(int scene, DefaultMenuForm menu, String s,
			Image image, int value) {
		menu.setLabel(image == null ? s : null, image, value);
	}

	public void showValue(int scene, DefaultMenuForm menu, int softkey, int pos) {
		menu.setFocus(softkey, pos);
	}

	/**
	 * Skips items that isOptionEnabled filters out; with a sprite the item is animated, otherwise
	 * it uses the images.
	 */
	public void showFull(int scene, DefaultMenuForm menu, int id, int type,
			String s, Sprite sprite, Image[] images, int value) {
		if (isOptionEnabled(scene, id)) {
			if (sprite != null) {
				menu.setItemAnim(id, type, s, sprite, value);
			} else {
				menu.addChoice(id, type, s, images, value);
			}
		}
	}

	public void showDetailed(int scene, DefaultMenuForm menu, int id, String s,
			Sprite sprite, Image[] images, String[] subTexts, Sprite subSprite, Image[] subImages,
			int value) {
		if (isOptionEnabled(scene, id)) {
			if (sprite == null && subSprite == null) {
				menu.setChoiceItem(id, s, images, subTexts, subImages, value);
			} else {
				menu.setAnimChoiceItem(id, s, sprite, subTexts, subSprite, value);
			}
		}
	}

	public void showList(int scene, DefaultMenuForm menu, int id, String s,
			Sprite sprite, Image[] images, int value, int maxValue, int softkey) {
		if (isOptionEnabled(scene, id)) {
			if (sprite != null) {
				menu.setAnimGaugeItem(id, s, sprite, value, maxValue, softkey);
			} else {
				menu.setGaugeItem(id, s, images, value, maxValue, softkey);
			}
		}
	}

	/**
	 * Unlike the other item builders, hints are added without the isOptionEnabled filter.
	 */
	public void showDialog(int scene, DefaultMenuForm menu, int id, int index,
			String title, String text, Sprite sprite, Image[] images, int size, int softkey) {
		if (sprite != null) {
			menu.setItemAnimHint(id, index, title, text, sprite, size, softkey);
		} else {
			menu.setItemHint(id, index, title, text, images, size, softkey);
		}
	}

	public void bindTo(int scene, DefaultMenuForm menu, int style) {
		menu.setStyle(style);
	}

	/**
	 * Menus that are not full screen cover the whole screen from the origin. Full-screen ones take
	 * their preferred size and are centred over the screen less one line: a 200x150 menu on
	 * 240x320 with 20-pixel lines sits at (20, 75).
	 */
	public void bind(int scene, DefaultMenuForm menu) {
		int width = GameCanvas.getScreenWidth();
		int height = GameCanvas.getScreenHeight();
		int x = 0;
		int y = 0;
		if (isFullScreenMenu(menu)) {
			int screenWidth = GameCanvas.getScreenWidth();
			int availHeight = GameCanvas.getScreenHeight()
					- GameCanvas.getLineHeight();
			int prefWidth = menu.getPreferredWidth(screenWidth);
			int prefHeight = menu.getPreferredHeight(prefWidth, availHeight);
			width = prefWidth;
			height = prefHeight;
			x = screenWidth - width >> 1;
			y = availHeight - height >> 1;
		}
		menu.setPaintOrigin(x, y, width, height);
	}

	public boolean isMenuEnabled(int kind) {
		switch (kind) {
		case 7:
		case 8:
		case 16:
		case 17:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Draws the loading screen: a backdrop, an optional spinner, help text and a bar whose fill is
	 * (halfWidth - 4) * percent / 100. On 240x320 the bar is 120x10 at (60, 279), and 50 percent
	 * fills 58 pixels.
	 */
	public void paintAt(Graphics graphics, int percent, int kind) {
		int screenWidth = GameCanvas.getScreenWidth();
		int screenHeight = GameCanvas.getScreenHeight();
		if (kind != 6 && kind != 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			DefaultMenuForm.paintBackdrop(graphics);
		}
		int halfWidth = screenWidth >> 1;
		int barHeight = Math.max(screenHeight >> 6, 10);
		int barX = screenWidth - halfWidth >> 1;
		int barY = (screenHeight - barHeight) * 9 / 10;
		int fillWidth = (halfWidth - 4) * percent / 100;
		if (lastScene != 10) {
			if (kind == 2) {
				if (spinner == null) {
					int bgWidth = GameCanvas.getScreenWidth() * 7 / 10;
					int bgHeight = GameCanvas.getScreenHeight() * 5 / 10;
					int bgY = barY - bgHeight >> 1;
					// % and / bind left to right, so this is (random % length) / 2, a pair index.
					// The loop then walks forward until a pair's second value is at most the
					// player's current value.
					int idx = MathUtil.nextRandom() % Config.spinTable.length / 2;
					while (Config.spinTable[idx * 2 + 1] > player.getCurrentValue()) {
						idx = (idx + 1) % (Config.spinTable.length / 2);
					}
					spinner = new ProgressBar(bgWidth, bgHeight, 1, bgY,
							Config.spinTable[idx * 2], 0, true);
					spinner.setState(2);
				}
				spinner.paint(graphics);
			} else {
				spinner = null;
			}
		}
		graphics.setColor(16777215);
		graphics.setFont(Font.getDefaultFont());
		String[] lines = DefaultMenuForm.wrapTextWithFont(helpText,
				Font.getDefaultFont(), screenWidth);
		// The last wrapped line always ends 5 pixels above the bar, since anchor 33 (HCENTER |
		// BOTTOM) places text by its bottom edge and earlier lines start higher.
		if (lines.length == 1) {
			graphics.drawString(lines[0], screenWidth >> 1, barY - 5, 33);
		} else {
			int lineY = barY - 5
					- (lines.length - 1) * (Font.getDefaultFont().getHeight() + 1);
			for (int li = 0; li < lines.length; li++) {
				graphics.drawString(lines[li], screenWidth >> 1, lineY, 33);
				lineY += 1 + Font.getDefaultFont().getHeight();
			}
		}
		graphics.setColor(16777215);
		// Two nested rectangles form a two-pixel border, and the gradient fills inside with a
		// 2-pixel inset.
		graphics.drawRect(barX, barY, halfWidth - 1, barHeight - 1);
		graphics.drawRect(barX - 1, barY - 1, halfWidth + 1, barHeight + 1);
		MathUtil.drawGradient(graphics, barX + 2, barY + 2, fillWidth,
				barHeight - 4, 16776960, 16675328, 2);
	}

	/**
	 * Shows only the last unlocked achievement, or just the title when none is unlocked. Goal rows
	 * hold stat id, target, name text and description text.
	 */
	private void buildStatsMenu(DefaultMenuForm menu) {
		int unlockedIndex = Achievements.getInstance().getLastUnlocked();
		menu.addOption(1, 10, 3);
		menu.setTitleAnim(GameCanvas.getLocalizedText(56), (Sprite) null, 1);
		if (unlockedIndex != -1) {
			menu.addChoice(0, 1,
					(unlockedIndex + 1)
							+ ". "
							+ GameCanvas.getLocalizedText(Config.achievementGoals[unlockedIndex][2]),
					(Image[]) null, -1);
			menu.setItemAnim(1, 1, null, Achievements.getInstance()
					.getCountRecord(), 0);
			// Progress is capped at the target, so a stat of 73 against a target of 50 shows 50.
			String[] values = {
					""
							+ Math.min(
									Config.achievementGoals[unlockedIndex][1],
									Achievements.getInstance().getStatValue(
											Config.achievementGoals[unlockedIndex][0])),
					"" + Config.achievementGoals[unlockedIndex][1],
					"" + Config.achievementGoals[unlockedIndex][1] };
			menu.addChoice(2, 1, GameCanvas.formatString(
					GameCanvas.getLocalizedText(Config.achievementGoals[unlockedIndex][3]), values),
					(Image[]) null, -1);
		}
		menu.setFocus(1, 0);
		menu.setSize(GameCanvas.getScreenWidth(),
				GameCanvas.getScreenHeight());
	}

	/**
	 * Builds one sub-form per goal with its name, a blank row, a locked or unlocked icon and the
	 * capped progress text. Each sub-form is sized to 80 percent of the screen width and half its
	 * height.
	 */
	private void buildLevelMenu(DefaultMenuForm menu) {
		int idx;
		Sprite unlockedSprite = Achievements.getInstance().getUnlockedIcon();
		Sprite lockedSprite = Achievements.getInstance().getLockedIcon();
		DefaultMenuForm[] subMenus = new DefaultMenuForm[Config.achievementGoals.length];
		int unused = 0;
		menu.addOption(3, Config.achievementGoals.length, 3);
		menu.setTitleAnim(GameCanvas.getLocalizedText(55), (Sprite) null, 1);
		idx = 0;
		for (idx = 0; idx < Config.achievementGoals.length; idx++) {
			subMenus[idx] = new DefaultMenuForm();
			subMenus[idx].addOption(1, 6, 3);
			subMenus[idx].addChoice(0, 1,
					(idx + 1)
							+ ". "
							+ GameCanvas.getLocalizedText(Config.achievementGoals[idx][2]),
					(Image[]) null, -1);
			subMenus[idx].addChoice(1, 1, "", (Image[]) null, 0);
			if (Achievements.getInstance().isUnlocked(idx)) {
				subMenus[idx].setItemAnim(2, 1, null, unlockedSprite, 0);
			} else {
				subMenus[idx].setItemAnim(2, 1, null, lockedSprite, 0);
			}
			String[] args = {
					""
							+ Math.min(
									Config.achievementGoals[idx][1],
									Achievements.getInstance().getStatValue(
											Config.achievementGoals[idx][0])),
					"" + Config.achievementGoals[idx][1],
					"" + Config.achievementGoals[idx][1] };
			subMenus[idx].addChoice(3, 1, GameCanvas.formatString(
					GameCanvas.getLocalizedText(Config.achievementGoals[idx][3]), args), (Image[]) null, -1);
			subMenus[idx].setFocus(5, 1);
			subMenus[idx].setSize(GameCanvas.getScreenWidth() * 80 / 100,
					GameCanvas.getScreenHeight() / 2);
			menu.setSubList(idx, subMenus[idx]);
		}
		menu.scrollToItem(0);
		menu.setSize(GameCanvas.getScreenWidth(),
				GameCanvas.getScreenHeight());
	}

	/**
	 * Passes the flag straight to setPaused, and does nothing if no engine exists.
	 */
	public void setActive(boolean active) {
		if (orderView != null) {
			orderView.setPaused(active);
		}
	}
}
