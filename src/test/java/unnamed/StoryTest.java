/*
 * Tests the story events that the level data ties to map tiles: hints, markers, cutscenes, the
 * boss's fall and moving on to the next level. Each test places the player with at and runs frames
 * with idle. It then reads the shared static fields: busy while a cutscene runs, notice while a
 * message holds play, plus the checkpoint, highlight and level fields. dismiss presses Enter to
 * clear a notice.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Play.*;

import org.junit.jupiter.api.Test;

class StoryTest {
	@Test
	void hintsShowOnceWithHintsOnAndNoticesHoldPlayUntilAKey() {
		level(1);
		// With showHints left false by level, standing on the hint tile shows no notice.
		at(19, 5, false);
		idle(3);
		assertNull(GameMain.notice, "hints off");
		level(1);
		GameMain.showHints = true;
		at(19, 5, false);
		idle(1);
		assertTrue(GameMain.notice.startsWith("Up at a wall"));
		int x = Actor.player.targetX;
		// RIGHT is held for 5 frames, but targetX does not change, because that key press is spent
		// clearing the notice.
		press(RIGHT, 5);
		assertEquals(x, Actor.player.targetX, "the first key only dismisses it");
		assertNull(GameMain.notice);
		// Leaving the hint tile and stepping back onto it shows no second notice.
		at(19, 4, false);
		idle(1);
		dismiss();
		at(19, 5, false);
		idle(3);
		assertNull(GameMain.notice, "shown once");
	}

	@Test
	void markersSetTheCheckpointUnlockWarnAndExit() {
		level(1);
		at(13, 35, false);
		idle(1);
		// The checkpoint is the centre of the marker tile: 35 * W + W / 2.
		assertEquals(35 * W + W / 2, Actor.checkpointX);
		at(13, 60, false);
		idle(1);
		assertTrue(GameMain.highlight);
		assertEquals(4, GameMain.highlightIndex);
		assertTrue(GameMain.hudText().contains("[!]"));
		// The marker at column 40 unlocks weapon 3 and moves the highlight from 4 to 3.
		at(13, 40, false);
		idle(1);
		assertTrue(Actor.allowWeapon3);
		assertEquals(3, GameMain.highlightIndex);
		// The exit at row 19, column 77 loads level 2 and places the player at its startY.
		at(19, 77, false);
		idle(1);
		assertEquals(2, GameMain.currentLevel);
		assertEquals(Actor.startY, Actor.player.targetY);
	}

	@Test
	void aCutscenePlaysItsTracksAndLinesAndEndsByItselfOrTheSkipKey() {
		level(1);
		at(19, 3, false);
		idle(1);
		assertTrue(Actor.busy);
		// The cutscene at (19, 3) starts within one frame and sets up its two tracks, trackA with
		// kind 17 and trackB in state 14.
		assertEquals(17, Actor.trackA.kind);
		assertEquals(14, Actor.trackB.state);
		idle(3);
		assertEquals("Intel: the plans are kept past the guarded yard.", GameMain.notice);
		int y = Actor.trackA.targetY;
		dismiss();
		idle(6);
		assertTrue(Actor.trackA.targetY < y, "trackA moves up by code 35");
		idle(20);
		assertEquals("Get in unseen and take the exit at the far end.", GameMain.notice);
		dismiss();
		idle(4);
		assertFalse(Actor.busy, "code 24 ended it");
		// The same cutscene is replayed to check that S ends it at once and that none of its lines
		// appear later.
		level(1);
		at(19, 3, false);
		idle(1);
		press(java.awt.event.KeyEvent.VK_S, 1);
		assertFalse(Actor.busy, "skipped");
		idle(3);
		assertNull(GameMain.notice);
	}

	@Test
	void cutscenesHideAndPlaceTheBossWhoseFallEndsTheGame() {
		level(3);
		Actor boss = enemy(11);
		at(19, 24, false);
		idle(1);
		press(java.awt.event.KeyEvent.VK_S, 1);
		assertEquals(-W, boss.targetX, "cutscene 3 hides the boss");
		at(19, 32, false);
		idle(3);
		press(java.awt.event.KeyEvent.VK_S, 1);
		// The message adds phase, boss state, notice and busy, so a failure shows where the
		// cutscene stood.
		assertEquals(34 * W, boss.targetX, "cutscene 2 places him " + Actor.phase + " " + boss.state + " " + GameMain.notice + Actor.busy);
		idle(20);
		assertTrue(boss.state != 18, "and he flies and fights");
		assertEquals(19, boss.targetY / W, "he came down to the floor");
		// Setting hitPoints to 0 and pendingAction to 37 makes the boss fall without a fight.
		boss.hitPoints = 0;
		boss.pendingAction = 37;
		idle(3);
		assertTrue(Actor.busy, "his fall starts cutscene 1");
		press(java.awt.event.KeyEvent.VK_S, 1);
		// After level 3, the end of the cutscene opens score screen 221, and FIRE on it starts a
		// new game at level 1.
		assertEquals(221, GameMain.screen, "after the last level, the score screen");
		press(FIRE, 1);
		assertEquals(1, GameMain.currentLevel, "then a new game");
		assertEquals(0, GameMain.screen);
	}

	@Test
	void advanceLevelLoadsTheNextLevel() {
		level(1);
		GameMain.advanceLevel();
		assertEquals(2, GameMain.currentLevel);
		// On level 2 the fourth wave opens items[4], whose rightLimit is 4.
		assertEquals(4, Actor.items[4].rightLimit, "level 2's last gate opens with the fourth");
		GameMain.advanceLevel();
		assertEquals(3, GameMain.currentLevel);
		assertEquals(11, enemy(11).kind);
	}
}
