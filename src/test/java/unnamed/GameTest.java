/*
 * Drives the game through level files and the Play helpers, checking what the player's sprite,
 * row, column and hit points become. The tests cover the start of level 1, walking and crouching,
 * the glide that only level 2 gives, climbing and ladders, the HUD, key latching, walls that stop
 * him or are jumped, and landing damage by drop height. All state is static in GameMain and Actor,
 * so each test loads a level first.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Play.*;

import org.junit.jupiter.api.Test;

class GameTest {
	@Test
	void startOpensTheFirstLevelWithItsActorsAndSettings() {
		GameMain.settings(new String[] { "debug", "hints" });
		assertTrue(GameMain.debugEnabled && GameMain.showHints);
		level(1);
		assertEquals(1, GameMain.currentLevel);
		assertTrue(Actor.cameraFollow);
		assertEquals(Actor.startX, Actor.player.targetX);
		// Kinds 1 and 2 are what mapRow gives '#' and 'H': a floor tile under row 19 and a ladder
		// at column 33.
		assertEquals(1, Actor.tileAt(20, 2));
		assertEquals(2, Actor.tileAt(19, 33));
		for (int kind : new int[] { 0, 1, 2, 8 })
			assertTrue(enemy(kind) != null, "kind " + kind);
		assertEquals(3, item(3, 3).kind);
	}

	@Test
	void walksTurnsCrouchesCrawlsFallsAndLands() {
		level(1);
		at(19, 7, false);
		press(RIGHT, 12);
		assertTrue(seen().contains(205));
		assertEquals(9, col(), "the wall 2 high stops him");
		press(LEFT, 1);
		assertEquals(189, Actor.player.sprite);
		idle(3);
		assertTrue(Actor.player.facingLeft);
		press(DOWN, 1);
		assertEquals(140, Actor.player.sprite);
		press(LEFT, 3);
		assertEquals(154, Actor.player.sprite);
		at(19, 26, false);
		press(DOWN, 1);
		press(UP, 2);
		assertEquals(140, Actor.player.sprite, "the low ceiling keeps him down");
		at(13, 58, false);
		seen();
		press(RIGHT, 14);
		idle(6);
		assertTrue(seen().containsAll(java.util.List.of(205, 141, 200)));
		assertEquals(19, row());
		// A 6-row drop costs 25 of 100 hit points, matching the landing tiers test below.
		assertEquals(75, Actor.player.hitPoints, "a drop of 6 costs 25");
	}

	@Test
	void level2GivesTheGlideThatCarriesHimDownFromAFall() {
		level(2);
		at(13, 16, false);
		assertTrue(pressUntil(RIGHT, 141, 6), "off the edge");
		press(UP, 1);
		idle(8);
		assertTrue(seen().containsAll(java.util.List.of(174, 176, 192)));
		assertEquals(16, row(), "onto the wall ahead");
		assertEquals(100, Actor.player.hitPoints, "no hard landing");
		// loadLevel resets hasJumpAttack, so level 1 without a glide line has no glide.
		GameMain.loadLevel(1);
		at(13, 60, false);
		assertTrue(pressUntil(RIGHT, 141, 6));
		press(UP, 1);
		idle(8);
		assertFalse(seen().contains(174), "level 1 does not give it");
	}

	@Test
	void climbsWallsHangsAndTakesTheLadder() {
		level(1);
		// Each row gives the start column, the sprite on pressing up and the row reached on top.
		// From the floor at row 19, these walls are 1 to 4 rows high.
		int[][] walls = { { 5, 147, 18 }, { 9, 146, 17 }, { 14, 145, 16 }, { 19, 197, 15 } };
		for (int[] wall : walls) {
			at(19, wall[0], false);
			press(UP, 1);
			assertEquals(wall[1], Actor.player.sprite);
			idle(12);
			assertEquals(wall[2], row(), "on top of the wall from column " + wall[0]);
		}
		assertTrue(seen().contains(156), "the wall 4 high is vaulted");
		at(19, 7, false);
		press(UP, 1);
		// Up at column 7 gives 193, the same sprite the next test expects for a wall 5 high.
		assertEquals(193, Actor.player.sprite);
		at(15, 21, false);
		press(DOWN, 1);
		press(DOWN, 1);
		idle(4);
		assertEquals(143, Actor.player.sprite);
		press(UP, 1);
		idle(5);
		assertEquals(15, row(), "pulled up");
		press(DOWN, 1);
		press(DOWN, 1);
		idle(4);
		press(DOWN, 1);
		idle(8);
		assertTrue(seen().containsAll(java.util.List.of(149, 143, 150, 165)));
		assertEquals(19, row());
		at(19, 32, false);
		assertTrue(pressUntil(UP, 148, 6));
		assertTrue(pressUntil(UP, 164, 30));
		idle(4);
		assertEquals(13, row(), "off the top");
		press(DOWN, 1);
		assertTrue(pressUntil(DOWN, 148, 8));
		assertTrue(pressUntil(DOWN, 139, 30));
		assertEquals(19, row(), "down at the bottom");
		assertTrue(seen().containsAll(java.util.List.of(202, 151, 201, 144)));
	}

	@Test
	void hudShowsLivesHitPointsMeterWeaponAmmoIconsAndPickupAndTheViewFollows() {
		level(1);
		// Level 1 starts with 2 lives, a meter of 0 of 1250, and ammo A 3 and B -1.
		assertTrue(GameMain.hudText().contains("Lives 2  HP 100  Meter 0/1250  Weapon none  A 3  B -1"));
		at(19, 10, true);
		press(LEFT, 4);
		assertTrue(GameMain.hudText().contains("A 5"));
		assertTrue(GameMain.hudText().contains("+Ammo A"));
		at(13, 40, false);
		idle(1);
		assertTrue(GameMain.hudText().contains("[W3]"));
		press(RIGHT, 2);
		assertTrue(GameMain.hudText().contains("(W3)"), "unlit while he walks on");
		Actor.player.hitPoints = 50;
		Actor.health = 700;
		assertTrue(GameMain.hudText().contains("HP 50  Meter 700/1250"));
		assertTrue(GameMain.viewX > 0, "the view is over the player");
		Actor.ammoB = 2;
		Actor.weaponSelect = 2;
		at(19, 8, false);
		press(USE, 1);
		assertTrue(pressUntil(0, 169, 10));
		assertEquals(1, GameMain.shakeX, "the view shakes while he fires");
		idle(5);
		assertEquals(0, GameMain.shakeX);
		assertEquals(1, Actor.ammoB);
	}

	@Test
	void aMoveKeyIsSentOnceUntilReleasedWhileWalkingKeepsIt() {
		level(1);
		at(19, 5, false);
		GameMain.keyDown(UP);
		idle(10);
		assertEquals(18, row());
		assertTrue(GameMain.keyHeld, "the climb used the press up");
		at(19, 5, false);
		GameMain.keyDown(UP);
		idle(10);
		assertEquals(19, row(), "a repeat of the held key does nothing");
		GameMain.keyUp(UP);
		assertFalse(GameMain.keyHeld);
		GameMain.keyDown(UP);
		GameMain.keyUp(UP);
		idle(10);
		assertEquals(18, row(), "a tap between two frames still climbs");
		at(19, 7, false);
		GameMain.keyDown(RIGHT);
		idle(3);
		assertFalse(GameMain.keyHeld);
		assertEquals(205, Actor.player.sprite);
	}

	@Test
	void wallsTooHighAreJumpedNotClimbedAndWallsStopWalking() {
		level(1);
		map("#........#", "#........#", "#........#", "#.....#..#", "#.....#..#", "#.....#..#", "#.....#..#",
				"#.....#..#", "#..####..#", "#.......##", "#.......##", "##########");
		at(10, 5, false);
		press(UP, 1);
		assertEquals(193, Actor.player.sprite, "a wall 5 high");
		at(10, 7, false);
		press(UP, 1);
		assertEquals(146, Actor.player.sprite);
		at(10, 1, true);
		press(LEFT, 3);
		assertEquals(1, col(), "the wall stops him");
	}

	@Test
	void hardLandingsCostHitPointsByTier() {
		// Each row gives the drop in rows, the hit points lost and the landing sprite. The map is
		// drop + 5 rows: a two-tile ledge on row 4 with the player on row 3, and the floor on the
		// last row. For a drop of 6 there are 11 rows, the floor is row 10, and he lands on row 9,
		// 6 below row 3.
		int[][] tiers = { { 4, 0, 192 }, { 5, 0, 192 }, { 6, 25, 200 }, { 7, 66, 200 }, { 8, 100, 200 } };
		for (int[] tier : tiers) {
			level(1);
			String[] rows = new String[tier[0] + 5];
			for (int r = 0; r < rows.length; r++)
				rows[r] = r == 4 ? "##......" : r == rows.length - 1 ? "########" : "........";
			map(rows);
			at(3, 0, false);
			press(RIGHT, 30);
			idle(10);
			assertEquals(3 + tier[0], row());
			assertTrue(seen().contains(tier[2]));
			// An 8-row drop can take hit points below 0, so they are clamped before comparing.
			assertEquals(100 - tier[1], Math.max(0, (int) Actor.player.hitPoints), "a drop of " + tier[0]);
		}
	}
}
