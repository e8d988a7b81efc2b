/*
 * Runs the game in an AWT window: main applies the command-line settings, loads the text resources
 * into Actor's tables, starts a new game and then loops. Each pass runs one frame of play and
 * draws it while holding the lock on GameMain.class, then shows the buffer and sleeps frameDelay
 * milliseconds. Key events arrive on the AWT thread and take the same lock, so static fields carry
 * the key state and game state that both sides read. Levels come from level files, and a waiting
 * notice, the debug menu or a full screen halts play until a key deals with it. Tiles and actors
 * are drawn as coloured boxes labelled with sprite numbers.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameMain {
	/**
	 * A tile is 16 pixels and a pixel 256 position units. The view shows 30 by 20 tiles, drawn at
	 * twice the size, under a HUD bar.
	 */
	public static final int TILE = 16, WIDTH = TILE * 256, VIEW_COLS = 30, VIEW_ROWS = 20, SCALE = 2, HUD = 40;
	/**
	 * Levels run from 1 to LEVELS, each read from "/levelN.txt"; finishing the last one opens the
	 * score screen. GAME_OVER is also the screen number that gameOver sets.
	 */
	public static final int LEVELS = 3, GAME_OVER = 1;
	/**
	 * While keyHeld is true the main loop passes key 0 to frame, so a press already taken is not
	 * sent again. frame plays at most one of the soundOn flags per frame: sound 11, 12 or 13, with
	 * A before B before C. It then clears all three.
	 */
	public static boolean keyHeld, hudDirty, highlight, debugEnabled, showHints, soundOnA, soundOnB, soundOnC;
	/**
	 * highlightIndex 3 or 4 adds a marker to the HUD, bracketed while highlight is set; -1 shows
	 * none. Each unit of shakeX or shakeY moves the drawing by 4 pixels. frameDelay is both the
	 * sleep between frames and the span passed to Actor.tick.
	 */
	public static int highlightIndex = -1, shakeX, shakeY, frameDelay = 100, currentLevel;
	/**
	 * arrowRange is two tiles, 2 × 4096 = 8192 units. cueX and cueY are in unscaled view pixels,
	 * like other notice positions. 30 × 16 / 2 = 240, which draw doubles to 480, the middle of the
	 * 960-pixel canvas, and 20 × 16 / 3 = 106.
	 */
	public static int arrowRange = WIDTH * 2, cueX = VIEW_COLS * TILE / 2, cueY = VIEW_ROWS * TILE / 3, effectKind;
	/**
	 * hudText adds a pickup tag, chosen by effectKind from 0 to 2, while the clock in epoch
	 * milliseconds is before soundUntil.
	 */
	public static long soundUntil;

	/**
	 * Top-left corner of the view in position units, kept in range by updateView.
	 */
	static int viewX, viewY;
	/**
	 * Frame durations by the low byte of a sprite number, from the third column of player.txt.
	 */
	static final int[] durations = new int[256];
	/**
	 * Notice texts by id, with '|' in the file turned into a line break.
	 */
	static final String[] notices = new String[256];
	/**
	 * The notice shown, or null. Its position is in unscaled view pixels, and while noticeHeld is
	 * set frame halts play until keyDown dismisses it.
	 */
	static String notice;
	static int noticeX, noticeY;
	static boolean noticeHeld;
	/**
	 * 0 while playing, else the screen shown: GAME_OVER, 221, 810 or 820.
	 */
	static int screen, screenPick;
	/**
	 * When set, closing the current screen starts a new game. The menu opens only in debug mode.
	 */
	static boolean newGameAfterScreen, menuOpen;
	/**
	 * Selected menu line, 0 to 11, wrapping in both directions.
	 */
	static int menuLine;
	/**
	 * heldKey is the game code from keyCode. downKey is the raw AWT code of the key now down, used
	 * to drop auto-repeat presses.
	 */
	static int heldKey, downKey;
	/**
	 * keySent: a frame has run since the last press. keyReleased: the key went up before that, so
	 * the next frame still sends it and then lets it go.
	 */
	static boolean keySent, keyReleased;
	/**
	 * Frames counted in the current wall-clock second; fps holds the last full second's count.
	 */
	static int fps, framesThisSecond;
	static long secondStart;
	/**
	 * Indexed by the low two bits of a tile's kind: open, '#' and 'H' map to 0, 1 and 2.
	 */
	static final Color[] tileColors = { new Color(24, 24, 40), new Color(120, 120, 130), new Color(150, 100, 40),
			new Color(60, 90, 200) };

	/**
	 * The canvas is the view at double size: 30 × 16 × 2 = 960 by 20 × 16 × 2 + 40 = 680 pixels.
	 */
	public static void main(String[] args) throws Exception {
		settings(args);
		loadData();
		newGame();
		Frame window = new Frame("Unnamed");
		Canvas canvas = new Canvas();
		canvas.setSize(VIEW_COLS * TILE * SCALE, VIEW_ROWS * TILE * SCALE + HUD);
		canvas.setBackground(Color.BLACK);
		window.add(canvas);
		window.setResizable(false);
		window.pack();
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		canvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Key handling runs on the AWT event thread. Locking on the class keeps it from
				// interleaving with a frame or a draw in the loop below.
				synchronized (GameMain.class) {
					keyDown(e.getKeyCode());
				}
			}

			public void keyReleased(KeyEvent e) {
				synchronized (GameMain.class) {
					keyUp(e.getKeyCode());
				}
			}
		});
		window.setVisible(true);
		canvas.requestFocus();
		// A buffer strategy needs a displayable canvas, so it is made only after the window is
		// shown.
		canvas.createBufferStrategy(2);
		BufferStrategy strategy = canvas.getBufferStrategy();
		while (true) {
			synchronized (GameMain.class) {
				// A latched key is not resent: play gets 0 until a release or a new play key
				// clears keyHeld.
				frame(keyHeld ? 0 : heldKey);
				Graphics2D g = (Graphics2D) strategy.getDrawGraphics();
				draw(g);
				g.dispose();
			}
			// The buffer is shown and the loop sleeps outside the lock, so key events are handled
			// between frames. Each pass takes frameDelay plus the time spent working.
			strategy.show();
			Thread.sleep(frameDelay);
		}
	}

	/**
	 * The start settings: "debug" turns debug mode on, "hints" the hint notices.
	 */
	public static void settings(String[] args) {
		// Arguments are matched exactly and in any order; others are ignored.
		for (String arg : args) {
			if (arg.equals("debug"))
				debugEnabled = true;
			if (arg.equals("hints"))
				showHints = true;
		}
	}

	/**
	 * Reads a classpath resource as UTF-8, skipping blank lines and lines that start with "# ".
	 * The space matters: map rows such as "#....#" begin with '#' and are kept. A missing resource
	 * makes the reader constructor throw, and that, like any read error, becomes an
	 * IllegalStateException naming the file.
	 */
	static List<String> readLines(String name) {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(GameMain.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isBlank() && !line.startsWith("# "))
					lines.add(line);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + name, e);
		}
		return lines;
	}

	/**
	 * Loads the tables, sets up Actor and its frame slots: one per sprite number, then the boxes
	 * that init adds.
	 */
	public static void loadData() {
		// frameTable covers sprites 129 to 207. Each player.txt line is "sprite frame duration",
		// and sprites below 129 only get a duration. Sprite numbers must stay within 0 to 255 for
		// durations and below 208 for frameTable.
		Actor.frameTable = new short[79];
		for (String line : readLines("/player.txt")) {
			String[] f = line.trim().split("\\s+");
			int sprite = Integer.parseInt(f[0]);
			if (sprite >= 129)
				Actor.frameTable[sprite - 129] = Short.parseShort(f[1]);
			durations[sprite] = Integer.parseInt(f[2]);
		}
		// Each notices.txt line is the id, one space, then the text.
		for (String line : readLines("/notices.txt")) {
			int space = line.indexOf(' ');
			notices[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1).replace("|", "\n");
		}
		loadKinds();
		// 256 frame slots, one per sprite number, plus 13 spare from freeFrameSlot on.
		Actor.frameWidth = new short[256 + 13];
		Actor.frameHeight = new short[256 + 13];
		Actor.frameOffsetX = new short[256 + 13];
		Actor.frameOffsetY = new short[256 + 13];
		Actor.frameShiftX = new short[256 + 13];
		Actor.frameShiftY = new short[256 + 13];
		Actor.frameFlagsA = new short[256 + 13];
		Actor.frameFlagsB = new short[256 + 13];
		Actor.freeFrameSlot = 256;
		Actor.init(24, 0, WIDTH);
		Actor.allocateTables();
		// Ten cutscene entries, indexed by the number on a level's cutscene line; loadLevel resets
		// the kinds to -1.
		Actor.cutsceneKinds = new byte[10];
		Actor.cutsceneNotices = new int[10];
	}

	/**
	 * Matches one move. For example, "3>7m2e0" is event 3, next state 7, mode 2, effect 0, and
	 * "5>=" keeps the state.
	 */
	static final Pattern TRANSITION = Pattern.compile("(\\d+)>(=|\\d+)(?:m(\\d+))?(?:e(\\d+))?");

	/**
	 * kinds.txt holds one table per group of kinds; each state line is "state frames sprite |
	 * checks | event>next m mode e effect ...", where next "=" keeps the state (mode 4). States left
	 * out only keep themselves. They are packed as Actor's comments describe.
	 */
	static void loadKinds() {
		// frames gets one int per state, flags gets the check bytes per state, and index gets the
		// moves. Each group's start in all three is recorded before its states are added.
		List<Integer> frames = new ArrayList<Integer>(), index = new ArrayList<Integer>();
		List<Byte> flags = new ArrayList<Byte>();
		Actor.kindOffsets = new int[30];
		int stride = 1, state = 0;
		for (String line : readLines("/kinds.txt")) {
			String[] parts = line.split("\\|");
			String[] head = parts[0].trim().split("\\s+");
			if (head[0].equals("kinds")) {
				stride = 1;
				for (int i = 1; i < head.length; i++) {
					int kind = Integer.parseInt(head[i]);
					// Packs the three start offsets: index in bits 0 to 11, flags in bits 12 to
					// 21, frames from bit 22. They stay apart only while index holds fewer than
					// 4096 entries and flags fewer than 1024. Every kind listed on one line shares
					// the same tables.
					Actor.kindOffsets[kind] = frames.size() << 22 | flags.size() << 12 | index.size();
					// A group that lists kind 0, 1, 2, 7, 8 or 11 gets 5 check bytes per state
					// (checks 0 to 39); other groups get 1 (checks 0 to 7).
					if (kind <= 2 || kind == 7 || kind == 8 || kind == 11)
						stride = 5;
				}
				// State numbers restart at 0 in each group.
				state = 0;
				continue;
			}
			int number = Integer.parseInt(head[0]);
			// Fills every state from the next expected one up to this line's number, so skipped
			// states get placeholder entries. A number at or below one already read leaves the
			// loop empty, and the line is dropped.
			for (; state <= number; state++) {
				boolean given = state == number;
				// Frame count goes in the high 16 bits and sprite in the low 16: "5 4 140" gives 4
				// << 16 | 140 = 262284. Placeholder states store 0xFFFF.
				frames.add(given ? Integer.parseInt(head[1]) << 16 | Integer.parseInt(head[2]) & 0xFFFF : 0xFFFF);
				byte[] bits = new byte[stride];
				List<int[]> moves = new ArrayList<int[]>();
				if (given) {
					for (String check : parts[1].trim().split("\\s+"))
						if (!check.isEmpty())
							bits[Integer.parseInt(check) / 8] |= 1 << Integer.parseInt(check) % 8;
					Matcher m = TRANSITION.matcher(parts.length > 2 ? parts[2] : "");
					while (m.find()) {
						boolean keep = m.group(2).equals("=");
						int next = keep ? 0 : Integer.parseInt(m.group(2));
						int mode = keep ? 4 : m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
						int effect = m.group(4) == null ? 0 : Integer.parseInt(m.group(4)) + 1;
						// Move value is next << 10 | mode << 6 | effect, with the effect stored
						// plus one so that 0 means none. "3>7m2e0" gives 7 << 10 | 2 << 6 | 1 =
						// 7297.
						moves.add(new int[] { Integer.parseInt(m.group(1)), next << 10 | mode << 6 | effect });
					}
				}
				// Every state gets a move for event 0; when the file gives none, that move keeps
				// the state (next 0, mode 4).
				if (moves.stream().noneMatch(move -> move[0] == 0))
					moves.add(new int[] { 0, 4 << 6 });
				// Sorting by event puts event 0 first.
				moves.sort((a, b) -> a[0] - b[0]);
				for (byte b : bits)
					flags.add(b);
				// Index entry layout: bit 31 is the state's parity, and bits 23 to 30 hold the
				// move count on the state's first move only. Bits 16 to 22 hold the event and the
				// low 16 bits the move, so odd states give negative ints.
				for (int i = 0; i < moves.size(); i++)
					index.add((state & 1) << 31 | (i == 0 ? moves.size() << 23 : 0) | moves.get(i)[0] << 16
							| moves.get(i)[1]);
			}
		}
		Actor.frameData = frames.stream().mapToInt(Integer::intValue).toArray();
		Actor.indexTable = index.stream().mapToInt(Integer::intValue).toArray();
		Actor.checkFlags = new byte[flags.size()];
		for (int i = 0; i < flags.size(); i++)
			Actor.checkFlags[i] = flags.get(i);
	}

	public static void newGame() {
		// Starts from level 1 with the configured lives and no weapon selected.
		Actor.resetTimers();
		Actor.lives = (byte) Actor.startLives;
		Actor.allowWeapon3 = false;
		Actor.weaponSelect = 0;
		loadLevel(1);
	}

	/**
	 * Column to the x of the tile's centre: column 3 gives 3 × 4096 + 2048 = 14336.
	 */
	static int posX(String col) {
		return Integer.parseInt(col) * WIDTH + WIDTH / 2;
	}

	/**
	 * Row to the y of the tile's bottom position unit, where actors stand: row 19 gives 19 × 4096
	 * + 4095 = 81919.
	 */
	static int posY(String row) {
		return Integer.parseInt(row) * WIDTH + WIDTH - 1;
	}

	/**
	 * A level file holds the map between "map" and "end", then lines for the start, ammo, the glide,
	 * markers, actors and cutscenes, with positions as row and column.
	 */
	public static void loadLevel(int level) {
		// Clears what the previous level left before reading the new one.
		currentLevel = level;
		Actor.clearTables();
		Actor.clearSlots(Actor.enemies);
		Actor.clearSlots(Actor.items);
		Actor.clearSlots(Actor.effects);
		Actor.candidate = Actor.nearby = null;
		Arrays.fill(Actor.cutsceneKinds, (byte) -1);
		Actor.waveCount = 0;
		Actor.checkpointIndex = 0;
		highlightIndex = -1;
		Actor.hasJumpAttack = false;
		Actor.waveSpawned = true;
		// row is -1 outside the map block; inside it, row counts map lines.
		int row = -1;
		for (String line : readLines("/level" + level + ".txt")) {
			String[] f = line.trim().split("\\s+");
			// Map lines are passed untrimmed until "end", which records the row count.
			if (row >= 0) {
				if (f[0].equals("end")) {
					Actor.mapRows = (short) row;
					row = -1;
					continue;
				}
				mapRow(row++, line);
				continue;
			}
			// Keywords not listed here are skipped. Positions are given row first, then column.
			switch (f[0]) {
			case "map":
				row = 0;
				break;
			case "start":
				Actor.startY = posY(f[1]);
				Actor.startX = posX(f[2]);
				break;
			case "ammo":
				Actor.startAmmoA = Byte.parseByte(f[1]);
				Actor.startAmmoB = Byte.parseByte(f[2]);
				break;
			case "glide":
				Actor.hasJumpAttack = true;
				break;
			case "marker":
				Actor.addMarker(Short.parseShort(f[1]), Short.parseShort(f[2]), Byte.parseByte(f[3]));
				break;
			case "enemy":
			case "item": {
				// Line form: enemy or item, kind, row, column, L or R for facing, start animation,
				// then an optional right limit.
				Actor a = Actor.allocSlot(f[0].equals("enemy") ? Actor.enemies : Actor.items);
				a.kind = Byte.parseByte(f[1]);
				a.targetY = posY(f[2]);
				a.targetX = posX(f[3]);
				a.facingLeft = f[4].equals("L");
				a.currentAnim = a.startAnim = Byte.parseByte(f[5]);
				// The platforms and the hanging object stay put until codes 17 and 14 let them fall.
				a.stunned = a.kind == 12 || a.kind == 13 || a.kind == 29;
				if (f.length > 6)
					a.rightLimit = Integer.parseInt(f[6]);
				break;
			}
			case "cutscene":
				Actor.cutsceneKinds[Integer.parseInt(f[1])] = Byte.parseByte(f[2]);
				Actor.cutsceneNotices[Integer.parseInt(f[1])] = Integer.parseInt(f[3]);
				break;
			case "track":
				// A track line takes two numbers, then row, column and facing.
				Actor.setSpawn(Byte.parseByte(f[1]), Byte.parseByte(f[2]), posX(f[4]), posY(f[3]), f[5].equals("L"));
				break;
			}
		}
		// The checkpoint starts at the level start, for the first respawn below.
		Actor.checkpointX = Actor.startX;
		Actor.checkpointY = Actor.startY;
		Actor.respawn(false);
		// The view is centred only after the player has been placed.
		updateView();
		hudDirty = true;
	}

	/**
	 * A map row: '#' solid, 'H' ladder, anything else open; the picture is the kind. Doors are laid
	 * by their actors.
	 */
	public static void mapRow(int row, String line) {
		// mapColumns ends up as the last row's length, and each row is stored at row × its own
		// length, so all rows must be the same length.
		Actor.mapColumns = (short) line.length();
		for (int col = 0; col < line.length(); col++) {
			// indexOf gives -1 for any other character, so the kinds are 0 for open, 1 for '#' and
			// 2 for 'H'.
			int kind = "#H".indexOf(line.charAt(col)) + 1;
			// The kind is stored both from bit 10 up and in the low bits: 'H' gives 2 << 10 | 2 =
			// 2050.
			Actor.mapData[row * line.length() + col] = (short) (kind << 10 | kind);
		}
	}

	/**
	 * One frame of play: the held key goes to tick unless a notice, the menu or a screen is up.
	 */
	public static void frame(int key) {
		long now = System.currentTimeMillis();
		framesThisSecond++;
		// fps becomes the number of frames started in the last full second of wall time.
		if (now - secondStart >= 1000) {
			fps = framesThisSecond;
			framesThisSecond = 0;
			secondStart = now;
		}
		// A notice that does not wait leaves play running.
		if (notice != null && noticeHeld || menuOpen || screen != 0) {
			Actor.stopTimerA();
			return;
		}
		Actor.tick(key, frameDelay);
		// Marks that a frame has used the press. If the key went up before this frame, it has now
		// been sent once and is cleared.
		keySent = true;
		if (keyReleased) {
			keyReleased = false;
			heldKey = 0;
			keyHeld = false;
		}
		// When Actor is busy but its phase is no longer active, the phase is ended here.
		if (Actor.busy && !Actor.phaseActive)
			Actor.endPhase();
		if (soundOnA || soundOnB || soundOnC) {
			// Only one sound plays per frame: 11 for A, else 12 for B, else 13.
			playSound((byte) (soundOnA ? 11 : soundOnB ? 12 : 13));
			soundOnA = soundOnB = soundOnC = false;
		}
	}

	/**
	 * Maps AWT keys to game codes: arrows give 1, 2, 5 and 6, Space and Ctrl give 8, X gives 9 and
	 * C gives 10. Digits from either row give their characters '0' to '9' (48 to 57), and anything
	 * else gives 0. So the 5 key gives 53, which the menu and test screens accept like Space.
	 */
	static int keyCode(int key) {
		switch (key) {
		case KeyEvent.VK_UP:
			return 1;
		case KeyEvent.VK_LEFT:
			return 2;
		case KeyEvent.VK_RIGHT:
			return 5;
		case KeyEvent.VK_DOWN:
			return 6;
		case KeyEvent.VK_SPACE:
		case KeyEvent.VK_CONTROL:
			return 8;
		case KeyEvent.VK_X:
			return 9;
		case KeyEvent.VK_C:
			return 10;
		}
		if (key >= KeyEvent.VK_0 && key <= KeyEvent.VK_9)
			return 48 + key - KeyEvent.VK_0;
		if (key >= KeyEvent.VK_NUMPAD0 && key <= KeyEvent.VK_NUMPAD9)
			return 48 + key - KeyEvent.VK_NUMPAD0;
		return 0;
	}

	/**
	 * A new press clears the keyHeld latch; a notice, the menu and the screens take keys first, and
	 * a key they take stays latched until released. A repeat of the key still down is ignored.
	 */
	public static void keyDown(int key) {
		// Auto-repeat sends further presses of the key already down; they are dropped until keyUp
		// clears downKey.
		if (key == downKey)
			return;
		downKey = key;
		keySent = keyReleased = false;
		int code = keyCode(key);
		heldKey = code;
		keyHeld = true;
		// Any key dismisses a waiting notice and resumes play; S also ends a busy phase.
		if (notice != null && noticeHeld) {
			notice = null;
			Actor.clearPaused();
			Actor.spawnLock = false;
			if (key == KeyEvent.VK_S && Actor.busy)
				Actor.endPhase();
		} else if (screen != 0) {
			screenKey(key, code);
		} else if (menuOpen) {
			if (code == 1 || code == 6)
				menuLine = (menuLine + (code == 1 ? 11 : 1)) % 12;
			else if (code == 8 || code == 53)
				menuOpen = !Actor.runMenuOption(menuLine);
			else if (key == KeyEvent.VK_M || key == KeyEvent.VK_ESCAPE)
				menuOpen = false;
		} else if (key == KeyEvent.VK_M && debugEnabled) {
			menuOpen = true;
		} else if (key == KeyEvent.VK_S && Actor.busy) {
			Actor.endPhase();
		} else if (key == KeyEvent.VK_Z) {
			Actor.cycleWeapon();
		} else {
			// Play keys clear the latch, so the loop sends heldKey every frame while they stay
			// down.
			keyHeld = false;
		}
	}

	public static void keyUp(int key) {
		// Clearing downKey lets the next press of this key count again.
		if (key == downKey)
			downKey = 0;
		// If the key went up before any frame ran, the next frame still sends it once (see frame).
		// Otherwise play stops getting it at once. Releasing a key other than the held one changes
		// nothing.
		if (keyCode(key) == heldKey && !keySent)
			keyReleased = true;
		else if (keyCode(key) == heldKey) {
			heldKey = 0;
			keyHeld = false;
		}
	}

	static void screenKey(int key, int code) {
		// On the music and sound test screens, mapped keys other than Esc choose and play, while
		// Esc or an unmapped key leaves. Any key closes the other screens.
		if ((screen == 810 || screen == 820) && code != 0 && key != KeyEvent.VK_ESCAPE) {
			if (code == 1 || code == 6)
				screenPick = (screenPick + (code == 1 ? 1 : 15)) % 16;
			else if (code == 8 || code == 53) {
				if (screen == 810)
					SoundDevice.music(screenPick);
				else
					SoundDevice.sound(screenPick);
			}
			return;
		}
		screen = 0;
		// After game over or the final score, closing the screen starts a new game.
		if (newGameAfterScreen) {
			newGameAfterScreen = false;
			newGame();
		}
	}

	/**
	 * A missing id shows an empty notice. A count of 0 or more replaces each "%d", and a negative
	 * count shows the text as it is. x and y are unscaled view pixels, and wait halts play until a
	 * key.
	 */
	public static void playCue(int id, int x, int y, boolean wait, int count) {
		String text = notices[id] == null ? "" : notices[id];
		notice = count >= 0 ? text.replace("%d", Integer.toString(count)) : text;
		noticeX = x;
		noticeY = y;
		noticeHeld = wait;
	}

	public static void playSound(byte id) {
		SoundDevice.sound(id);
	}

	public static int animDuration(short sprite) {
		// Only the low byte indexes, so sprites 129 and 385 share a duration.
		return durations[sprite & 0xFF];
	}

	public static boolean isInView(int x, int y, int margin) {
		// Works in position units, and the margin widens every side. The view spans 30 × 4096 =
		// 122880 by 20 × 4096 = 81920 units.
		return x >= viewX - margin && x < viewX + VIEW_COLS * WIDTH + margin && y >= viewY - margin
				&& y < viewY + VIEW_ROWS * WIDTH + margin;
	}

	/**
	 * Actors up to two tiles outside the view still move, so they can walk into it.
	 */
	public static boolean isOnScreen(int x, int y) {
		return isInView(x, y, WIDTH * 2);
	}

	/**
	 * Centres the view on the player, kept inside the map.
	 */
	public static void updateView() {
		// Clamps to 0 and to the last full view. A player at x 20480 gives 20480 − 61440 < 0, so
		// viewX is 0. The outer max also gives 0 for maps narrower than the view.
		viewX = Math.max(0, Math.min(Actor.player.targetX - VIEW_COLS * WIDTH / 2, (Actor.mapColumns - VIEW_COLS) * WIDTH));
		viewY = Math.max(0, Math.min(Actor.player.targetY - VIEW_ROWS * WIDTH / 2, (Actor.mapRows - VIEW_ROWS) * WIDTH));
	}

	public static void advanceLevel() {
		// Past the last level comes the score screen, then a new game once it is closed.
		if (currentLevel < LEVELS) {
			loadLevel(currentLevel + 1);
			return;
		}
		openScreen(221);
		newGameAfterScreen = true;
	}

	public static void gameOver() {
		// Unlike openScreen, this pauses no timers and keeps screenPick.
		screen = GAME_OVER;
		newGameAfterScreen = true;
	}

	/**
	 * The timers are stopped so that the score screen shows the spans played up to now.
	 */
	public static void openScreen(int id) {
		Actor.pauseTimers();
		screen = id;
		// Test screens start on choice 0.
		screenPick = 0;
	}

	public static String hudText() {
		// Reading the text marks the HUD as redrawn.
		hudDirty = false;
		String[] weapons = { "none", "throw", "gun", "grapple", "jump" };
		// A negative weaponSelect shows as none.
		String text = "Lives " + Actor.lives + "  HP " + Actor.player.hitPoints + "  Meter " + Actor.health + "/"
				+ Actor.maxHealth + "  Weapon " + weapons[Actor.weaponSelect < 0 ? 0 : Actor.weaponSelect] + "  A "
				+ Actor.ammoA + "  B " + Actor.ammoB;
		if (highlightIndex == 3)
			text += highlight ? "  [W3]" : "  (W3)";
		if (highlightIndex == 4)
			text += highlight ? "  [!]" : "  (!)";
		if (System.currentTimeMillis() < soundUntil)
			text += "  +" + new String[] { "HP", "Ammo A", "Ammo B" }[effectKind];
		if (Actor.fpsVisible)
			text += "  FPS " + fps + " (" + frameDelay + " ms)";
		return text;
	}

	static int screenX(int x) {
		// Converts position units to canvas pixels: 256 units per pixel, doubled, so x = viewX +
		// 4096 lands 32 pixels in. Each shake unit adds 4.
		return (x - viewX) * SCALE / 256 + shakeX * 4;
	}

	static int screenY(int y) {
		// Same as screenX, but placed below the HUD bar.
		return (y - viewY) * SCALE / 256 + HUD + shakeY * 4;
	}

	static void drawActor(Graphics2D g, Actor a, Color color) {
		// Actors with a negative sprite are not drawn.
		if (a == null || a.sprite < 0)
			return;
		a.index = a.sprite;
		Actor.updateDrawOffset(a);
		// Height in tiles is 3 for kinds up to 2 (negative ones included), 8, 9 and 11, and 1 for
		// others. Kind 9 with sprite 140, 154 or 155 is 2.
		int tall = a.kind == 9 || a.kind <= 2 || a.kind == 8 || a.kind == 11 ? 3 : 1;
		if (a.kind == 9 && (a.sprite == 140 || a.sprite == 154 || a.sprite == 155))
			tall = 2;
		// x is the actor's centre, so half a tile back gives its left edge. y is its bottom
		// position unit, so +1 gives the tile boundary: 81919 + 1 = 81920, row 20.
		int left = screenX(a.targetX - WIDTH / 2 + a.drawX), bottom = screenY(a.targetY + 1 + a.drawY);
		int size = TILE * SCALE;
		g.setColor(color);
		g.fillRect(left + 2, bottom - tall * size, size - 4, tall * size);
		g.setColor(Color.WHITE);
		g.drawString(Integer.toString(a.sprite), left, bottom - tall * size + 12);
		g.drawString(a.facingLeft ? "<" : ">", left + size / 2 - 3, bottom - 4);
		if (a.overlaySprite != 0) {
			g.setColor(Color.YELLOW);
			g.drawString(Integer.toString(a.overlaySprite), left, bottom - tall * size - 4);
		}
		// Draws the debug hit box, mirrored about the actor's x when it faces left. Kind -2 is
		// skipped.
		if (Actor.showBoxes && a.kind != -2 && Actor.rangeFor(a) >= 0) {
			int box = Actor.rangeFor(a);
			int boxLeft = a.targetX - (a.facingLeft ? Actor.frameWidth[box] - Actor.frameOffsetX[box] : Actor.frameOffsetX[box]);
			g.setColor(Color.GREEN);
			g.drawRect(screenX(boxLeft), screenY(a.targetY - Actor.frameOffsetY[box]),
					Actor.frameWidth[box] * SCALE / 256, Actor.frameHeight[box] * SCALE / 256);
		}
	}

	static void drawList(Graphics2D g, Actor[] list, Color color) {
		for (Actor a : list)
			drawActor(g, a, color);
	}

	public static void draw(Graphics2D g) {
		int size = TILE * SCALE, width = VIEW_COLS * size;
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, width, VIEW_ROWS * size + HUD);
		// A screen replaces the whole view.
		if (screen != 0) {
			drawText(g, screenText(), width / 2, 200, true);
			return;
		}
		// One extra row and column cover tiles cut by the view edge; those past the map are
		// skipped.
		for (int row = viewY / WIDTH; row <= (viewY / WIDTH) + VIEW_ROWS; row++) {
			for (int col = viewX / WIDTH; col <= (viewX / WIDTH) + VIEW_COLS; col++) {
				if (row >= Actor.mapRows || col >= Actor.mapColumns)
					continue;
				g.setColor(tileColors[Actor.tileAt(row, col) & 3]);
				g.fillRect(screenX(col * WIDTH), screenY(row * WIDTH), size, size);
				// Tiles with a non-zero value get a darker inner outline.
				if (Actor.tileValue(row, col) != 0) {
					g.setColor(g.getColor().darker());
					g.drawRect(screenX(col * WIDTH) + 2, screenY(row * WIDTH) + 2, size - 5, size - 5);
				}
			}
		}
		// Later lists draw over earlier ones. Projectiles show only while Actor is busy, and the
		// player is drawn on top.
		drawList(g, Actor.items, new Color(200, 160, 0));
		drawList(g, Actor.enemies, new Color(190, 40, 40));
		drawList(g, Actor.effects, Color.ORANGE);
		if (Actor.busy)
			drawList(g, Actor.projectiles, new Color(150, 60, 170));
		drawActor(g, Actor.player, new Color(40, 160, 60));
		// The HUD bar is drawn after the actors, covering any that reach under it.
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, width, HUD);
		g.setColor(Color.WHITE);
		g.drawString(hudText(), 8, 16);
		g.setColor(Color.RED);
		// The meter bar is up to 200 pixels wide: health 700 of 1250 fills 700 × 200 / 1250 = 112.
		g.fillRect(8, 24, Actor.health * 200 / Actor.maxHealth, 10);
		g.setColor(Color.WHITE);
		g.drawRect(8, 24, 200, 10);
		if (Actor.busy)
			g.drawString("S skips", width - 80, 34);
		if (notice != null)
			drawText(g, notice, noticeX * SCALE, noticeY * SCALE + HUD, true);
		if (menuOpen) {
			String[] labels = Actor.getMenuLabels();
			String text = "";
			for (int i = 0; i < labels.length; i++)
				text += (i == menuLine ? "> " : "  ") + labels[i] + "\n";
			drawText(g, text, width / 2, HUD + 40, false);
		}
	}

	/**
	 * Draws a translucent box sized to the widest line, with 16 pixels per line. y is the first
	 * line's baseline, and lines are either centred on x or start 10 pixels inside the box.
	 */
	static void drawText(Graphics2D g, String text, int x, int y, boolean centred) {
		String[] lines = text.split("\n");
		int w = 0;
		for (String line : lines)
			w = Math.max(w, g.getFontMetrics().stringWidth(line));
		int left = x - w / 2 - 10;
		g.setColor(new Color(0, 0, 0, 210));
		g.fillRect(left, y - 18, w + 20, lines.length * 16 + 12);
		g.setColor(Color.WHITE);
		g.drawRect(left, y - 18, w + 20, lines.length * 16 + 12);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], centred ? x - g.getFontMetrics().stringWidth(lines[i]) / 2 : left + 10, y + i * 16);
	}

	/**
	 * The text of the screen that is up: game over, the score, or a test screen.
	 */
	public static String screenText() {
		switch (screen) {
		case GAME_OVER:
			return "GAME OVER\n\nPress a key for a new game";
		case 221:
			// Timer totals are in milliseconds, shown as whole seconds.
			return "SCORE\n\nPlay time " + Actor.timerTotalA / 1000 + " s\nTime seen " + Actor.timerTotalB / 1000
					+ " s\nTimes spotted " + Actor.spotCount + "\nSilent hits " + Actor.silentHitCount + "\nStomps "
					+ Actor.stompCount + "\nDrop attacks " + Actor.dropAttackCount + "\n\nPress a key";
		default:
			// Any other screen number is shown as a test screen.
			return (screen == 810 ? "MUSIC TEST" : "SOUND TEST") + "\n\n< " + screenPick
					+ " >\n\nUp/Down choose, Space plays, Esc returns";
		}
	}
}
