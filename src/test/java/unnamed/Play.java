package unnamed;

import java.awt.event.KeyEvent;

/**
 * Drives the real game headless: loads the data and a level as GameMain does, presses keys
 * through GameMain's key handling and runs its frames.
 */
final class Play {
	static final int W = GameMain.WIDTH;

	static void level(int n) {
		GameMain.loadData();
		GameMain.notice = null;
		GameMain.screen = 0;
		GameMain.menuOpen = false;
		GameMain.newGameAfterScreen = false;
		GameMain.heldKey = GameMain.downKey = 0;
		GameMain.keyHeld = GameMain.highlight = GameMain.debugEnabled = GameMain.showHints = false;
		GameMain.shakeX = GameMain.shakeY = 0;
		GameMain.frameDelay = 100;
		Actor.busy = Actor.phaseActive = Actor.paused = false;
		GameMain.newGame();
		if (n > 1)
			GameMain.loadLevel(n);
	}

	/**
	 * Stands the player on the tile at row and col, facing left or right.
	 */
	static void at(int row, int col, boolean left) {
		Actor.player.targetY = row * W + W - 1;
		Actor.player.targetX = col * W + W / 2;
		Actor.player.facingLeft = left;
		Actor.refreshPlayer();
		GameMain.updateView();
	}

	static int row() {
		return Actor.player.targetY / W;
	}

	static int col() {
		return Actor.player.targetX / W;
	}

	/**
	 * Lays a map of the rows given in place of the level's.
	 */
	static void map(String... rows) {
		for (int r = 0; r < rows.length; r++)
			GameMain.mapRow(r, rows[r]);
		Actor.mapRows = (short) rows.length;
	}

	/**
	 * Every player sprite shown since the last call.
	 */
	static final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();

	static java.util.Set<Integer> seen() {
		java.util.Set<Integer> shown = new java.util.HashSet<Integer>(seen);
		seen.clear();
		return shown;
	}

	static void idle(int frames) {
		for (int i = 0; i < frames; i++) {
			GameMain.frame(GameMain.keyHeld ? 0 : GameMain.heldKey);
			seen.add((int) Actor.player.sprite);
		}
	}

	/**
	 * Holds a key down for the frames given, then lets it go.
	 */
	static void press(int key, int frames) {
		GameMain.keyDown(key);
		idle(frames);
		GameMain.keyUp(key);
	}

	/**
	 * Holds a key until the player shows the sprite, at most the frames given; true if he did.
	 */
	static boolean pressUntil(int key, int sprite, int frames) {
		GameMain.keyDown(key);
		boolean shown = false;
		for (int i = 0; i < frames && !shown; i++) {
			idle(1);
			shown = Actor.player.sprite == sprite;
		}
		GameMain.keyUp(key);
		return shown;
	}

	/**
	 * What the game prints while the steps run, such as the sound stand-in's words.
	 */
	static String printed(Runnable steps) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		System.setOut(new java.io.PrintStream(out));
		try {
			steps.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	static void dismiss() {
		press(KeyEvent.VK_ENTER, 1);
	}

	static Actor enemy(int kind) {
		for (Actor a : Actor.enemies)
			if (a != null && a.kind == kind)
				return a;
		return null;
	}

	static Actor item(int kind, int anim) {
		for (Actor a : Actor.items)
			if (a != null && a.kind == kind && a.startAnim == anim)
				return a;
		return null;
	}

	/**
	 * Puts an actor on the tile at row and col.
	 */
	static void put(Actor a, int row, int col, boolean left) {
		a.targetY = row * W + W - 1;
		a.targetX = col * W + W / 2;
		a.facingLeft = left;
	}

	static final int UP = KeyEvent.VK_UP, DOWN = KeyEvent.VK_DOWN, LEFT = KeyEvent.VK_LEFT, RIGHT = KeyEvent.VK_RIGHT,
			FIRE = KeyEvent.VK_SPACE, USE = KeyEvent.VK_X, CYCLE = KeyEvent.VK_Z;
}
