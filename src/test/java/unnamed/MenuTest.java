/*
 * Tests the debug menu and the score screen by driving GameMain through Play's helpers. level
 * resets the static state that GameMain and Actor share, so each test starts from it. press holds
 * a key for a number of frames. choose opens the menu when it is closed, steps DOWN to the wanted
 * line and presses FIRE. Each menu line is checked through the fields it changes or the label text
 * it leaves.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Play.*;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class MenuTest {
	/**
	 * Opens the debug menu, goes down to the line and chooses it.
	 */
	static void choose(int line) {
		// M is pressed only while the menu is closed, so a choice that leaves the menu open can be
		// followed straight by another choice.
		if (!GameMain.menuOpen)
			press(KeyEvent.VK_M, 1);
		while (GameMain.menuLine != line)
			press(DOWN, 1);
		press(FIRE, 1);
	}

	@Test
	void theDebugMenuShowsItsLinesAndEachDoesWhatItSays() {
		level(1);
		press(KeyEvent.VK_M, 1);
		// debugEnabled is still false from level, so M leaves the menu shut.
		assertFalse(GameMain.menuOpen, "only in debug mode");
		GameMain.debugEnabled = true;
		choose(1);
		assertFalse(GameMain.menuOpen, "fly-by closes the menu");
		assertTrue(Actor.flyByFull);
		int x = Actor.player.targetX, y = Actor.player.targetY;
		press(UP, 2);
		// UP held 2 frames moves targetY by W, which is W/2 a frame.
		assertEquals(y - W, Actor.player.targetY, "half a tile a frame");
		press(KeyEvent.VK_3, 1);
		// Key 3 for one frame moves half a tile on each axis: x + W/2, and y - W - W/2 = y - 3W/2.
		assertEquals(x + W / 2, Actor.player.targetX, "up and right");
		assertEquals(y - W * 3 / 2, Actor.player.targetY);
		press(KeyEvent.VK_X, 1);
		assertEquals(x, Actor.player.targetX, "down and left");
		press(KeyEvent.VK_0, 1);
		assertFalse(Actor.flyByFull, "0 switches fly-by");
		choose(2);
		assertTrue(Actor.flyByEmpty);
		choose(2);
		assertEquals(Actor.startX, Actor.player.targetX, "fly-by empty ends at the start");
		choose(3);
		assertEquals(500, GameMain.frameDelay);
		assertTrue(GameMain.hudText().contains("FPS"));
		choose(5);
		assertTrue(GameMain.menuOpen, "the other lines leave the menu open");
		assertEquals("Damage: Off", Actor.getMenuLabels()[5]);
		choose(6);
		assertEquals("Aware: On", Actor.getMenuLabels()[6]);
		choose(7);
		assertEquals(10, Actor.ammoA);
		choose(8);
		assertEquals("Boxes: On", Actor.getMenuLabels()[8]);
		assertTrue(Actor.invulnerable && Actor.aware && Actor.allWeapons && Actor.showBoxes);
		choose(9);
		assertEquals(810, GameMain.screen);
		press(KeyEvent.VK_ESCAPE, 1);
		choose(10);
		assertEquals(820, GameMain.screen);
		// Two UP presses on screen 820 move to the item that FIRE plays, and printed captures the
		// sound device's standard-output line.
		press(UP, 1);
		press(UP, 1);
		assertTrue(printed(() -> press(FIRE, 1)).contains("would play sound 2"));
		press(KeyEvent.VK_ESCAPE, 1);
		assertEquals(0, GameMain.screen);
		choose(0);
		assertFalse(GameMain.menuOpen);
		assertEquals(35 * W, Actor.player.targetX, "the first save point");
		idle(1);
		assertEquals("Aware: On", Actor.getMenuLabels()[6], "the meter it set keeps him known");
		GameMain.loadLevel(2);
		choose(0);
		assertEquals(14 * W, Actor.player.targetX, "level 2's first save point");
	}

	@Test
	void theScoreScreenShowsTheTimersAndCounts() {
		level(1);
		Actor.spotCount = 2;
		Actor.silentHitCount = 3;
		Actor.stompCount = 4;
		Actor.dropAttackCount = 5;
		// timerTotalB of 7000 ms shows as "Time seen 7 s".
		Actor.timerTotalB = 7000;
		idle(1);
		// Moving timerStartA back by 12000 before cue 101 gives the 12 s of play time. The later
		// 5000 shifts, made while the notice is up and while the menu is open, must not count,
		// because the screen still reads 12 s.
		Actor.timerStartA -= 12000;
		GameMain.playCue(101, 0, 0, true, -1);
		idle(1);
		Actor.timerStartA -= 5000;
		dismiss();
		GameMain.debugEnabled = true;
		press(KeyEvent.VK_M, 1);
		Actor.timerStartA -= 5000;
		choose(11);
		assertEquals(221, GameMain.screen);
		assertTrue(GameMain.screenText().contains("Play time 12 s\nTime seen 7 s\nTimes spotted 2\nSilent hits 3\nStomps 4\nDrop attacks 5"));
		// FIRE leaves the score screen for screen 0 and the menu is still open.
		press(FIRE, 1);
		assertEquals(0, GameMain.screen);
		assertTrue(GameMain.menuOpen, "back to the menu");
	}
}
