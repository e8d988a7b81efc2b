/*
 * Tests the weapons and the level objects that react to the player. weaponSelect 1 throws and uses
 * ammoA, 2 is the gun with ammoB, where -1 means not carried, and 3 is the grapple, which a marker
 * unlocks. Each case resets with level, places actors with at and put, presses keys and runs
 * frames. It then checks sprites shown through seen, the ammo counts, enemy states and tiles.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Play.*;

import org.junit.jupiter.api.Test;

class WeaponTest {
	@Test
	void cyclingSkipsWeaponsNotCarriedAndTheGrappleUntilUnlocked() {
		level(1);
		// From the start, CYCLE reaches weapon 1. While ammoB is -1 and the grapple is locked, it
		// stays there.
		press(CYCLE, 1);
		assertEquals(1, Actor.weaponSelect);
		press(CYCLE, 1);
		assertEquals(1, Actor.weaponSelect, "no gun (ammo -1), no grapple yet");
		Actor.ammoB = 0;
		press(CYCLE, 1);
		assertEquals(2, Actor.weaponSelect, "an empty gun is still carried");
		// Standing on the column 40 marker for a frame unlocks the grapple, so cycling reaches 3.
		at(13, 40, false);
		idle(1);
		press(CYCLE, 1);
		assertEquals(3, Actor.weaponSelect, "unlocked by marker 56");
		assertTrue(GameMain.hudText().contains("Weapon grapple"));
	}

	@Test
	void throwsFiresAndGrapplesUpAndAcross() {
		level(1);
		Actor guard = enemy(1);
		put(guard, 19, 18, false);
		Actor far = enemy(0);
		put(far, 19, 29, false);
		at(19, 11, false);
		idle(1);
		press(CYCLE, 1);
		press(USE, 1);
		idle(8);
		assertTrue(seen().contains(131));
		// 3 throws, less the one thrown, plus 2 picked up, leaves 4.
		assertEquals(4, Actor.ammoA, "3, less one thrown, plus the 2 picked up");
		assertTrue(guard.state == 16 || guard.state == 11, "the throw's noise on the wall draws the guard");
		assertTrue(guard.facingLeft);
		// The far guard at column 29 is out of the noise's reach, while the guard at column 18
		// turns left toward it.
		assertTrue(far.state != 16 && far.state != 11, "the noise is 14 tiles from the other guard");

		level(1);
		guard = enemy(0);
		at(13, 40, false);
		idle(1);
		press(CYCLE, 1);
		press(USE, 1);
		idle(8);
		assertTrue(guard.hitPoints < 4, "the thrown weapon hits the guard");

		level(1);
		guard = enemy(0);
		put(guard, 13, 45, false);
		Actor.ammoB = 3;
		Actor.weaponSelect = 2;
		at(13, 40, false);
		idle(1);
		// Sprite 168 is the shot. One shot takes ammoB from 3 to 2 and sets the guard to state 25
		// with alertLevel 2.
		assertTrue(pressUntil(USE, 168, 6));
		assertTrue(Actor.firing);
		idle(1);
		assertTrue(guard.state == 25 && guard.alertLevel == 2, "the guard reacts to the shot");
		assertEquals(2, Actor.ammoB);

		level(1);
		// A flat map 200 tiles wide, with three open rows over a solid floor, leaves the throws
		// nothing to hit.
		String open = ".".repeat(200);
		map(open, open, open, "#".repeat(200));
		Actor.weaponSelect = 1;
		Actor.ammoA = 4;
		// Columns 5, 60, 115 and 170 give four throws, taking ammoA from 4 to 0, each made after
		// moving 55 tiles on from the last.
		for (int col = 5; col < 200; col += 55) {
			at(2, col, false);
			idle(1);
			press(USE, 1);
			idle(4);
		}
		assertEquals(0, Actor.ammoA, "a fourth throw after three flew out of a view he left");

		level(1);
		Actor.allowWeapon3 = true;
		Actor.weaponSelect = 3;
		at(13, 46, true);
		press(USE, 1);
		idle(4);
		// Sprites 177 and 178 are the grapple throw, and 179 is hanging from the line.
		assertTrue(seen().containsAll(java.util.List.of(177, 178)));
		assertTrue(pressUntil(UP, 179, 20));
		assertEquals(7, row(), "four tiles under the anchor");
		// The first RIGHT press turns him and the second hops him onto the ledge at row 8.
		press(RIGHT, 1);
		press(RIGHT, 1);
		idle(12);
		assertEquals(8, row(), "turned and hopped off onto the ledge");

		// From column 43 the grapple hangs him at 44 over the pit, and RIGHT swings him across to
		// land at column 46.
		at(19, 43, false);
		press(USE, 1);
		idle(6);
		assertEquals(179, Actor.player.sprite, "hanging over the pit");
		assertEquals(44, col());
		press(RIGHT, 1);
		idle(10);
		assertEquals(19, row());
		assertEquals(46, col(), "across");
	}

	@Test
	void pickupsGiveAmmoAndHitPointsUpToTheirCaps() {
		level(1);
		Actor.player.hitPoints = 90;
		Actor.ammoA = 9;
		Actor.ammoB = -1;
		// Each pair is an item anim and the amount given. From 9 ammoA, 10 more is capped at 10.
		// The gun at -1 comes out at 1. From 90 hitPoints, 100 more is capped at 100.
		int[][] pickups = { { 3, 10 }, { 4, 1 }, { 5, 100 } };
		for (int[] pickup : pickups) {
			Actor item = item(4, pickup[0]);
			at(item.targetY / W, item.targetX / W, false);
			idle(2);
			assertEquals(1, item.state, "taken");
		}
		assertEquals(10, Actor.ammoA);
		assertEquals(1, Actor.ammoB);
		assertEquals(100, Actor.player.hitPoints);
		assertEquals(0, GameMain.effectKind);
		assertTrue(GameMain.hudText().contains("+HP"));
	}

	@Test
	void theSleeperTheDoorThePlatformAndWhatHangsDoTheirWork() {
		level(1);
		put(enemy(1), 19, 36, true);
		Actor sleeper = enemy(2);
		at(19, 46, false);
		// DOWN crouches him before he walks right past the sleeper, so it stays in state 3.
		press(DOWN, 1);
		press(RIGHT, 8);
		idle(5);
		assertEquals(3, sleeper.state, "crouched, he passes it asleep");
		at(19, 47, false);
		idle(12);
		assertTrue(sleeper.state > 3, "upright, he wakes it");
		assertTrue(Actor.player.hitPoints < 100, "and it bites");

		level(1);
		at(19, 67, false);
		press(RIGHT, 14);
		assertTrue(col() > 70, "the door opened");
		idle(40);
		// 40 frames after he passes, the tile at (19, 70) is back to 3, so the door shut again.
		assertEquals(3, Actor.tileAt(19, 70), "and closed behind him");

		level(2);
		Actor guard = enemy(0);
		at(13, 6, false);
		idle(1);
		// The tile at (14, 10) is 1 while the bridge stands. After it falls, that tile is 0 and
		// (19, 10) is 1.
		assertEquals(1, Actor.tileAt(14, 10), "the bridge is laid");
		press(RIGHT, 20);
		idle(30);
		assertEquals(0, Actor.tileAt(14, 10), "and falls");
		assertEquals(1, Actor.tileAt(19, 10), "laid where it landed");
		assertTrue(guard.hitPoints <= 0, "crushing the guard");
		assertEquals(100, Actor.player.hitPoints, "he got off in time");

		level(3);
		guard = enemy(1);
		at(16, 8, false);
		idle(1);
		press(CYCLE, 1);
		press(USE, 1);
		idle(30);
		// A kind 28 piece and the kind 13 object both end on row 19, and the guard under them
		// loses all its hitPoints.
		Actor piece = enemy(28);
		assertTrue(piece != null, "the piece split off");
		assertEquals(19, piece.targetY / W);
		assertEquals(19, enemy(13).targetY / W, "the object fell");
		assertTrue(guard.hitPoints <= 0, "onto the guard");
	}

	@Test
	void eachFoeDownIsAWaveThatOpensItsGateAndTheSixthEndsTheLevel() {
		level(2);
		idle(1);
		assertEquals(1, Actor.tileAt(19, 24), "the first gate is up");
		// Each ledge is 7 columns past the last. Clearing wave n opens the gate at column 17 + 7n,
		// which is 24 for the first.
		int[] ledges = { 18, 25, 32, 39, 46, 53 };
		for (int wave = 1; wave <= 6; wave++) {
			at(16, ledges[wave - 1], false);
			press(RIGHT, 1);
			idle(10);
			assertEquals(wave, Actor.waveCount);
			if (wave < 6)
				assertEquals(0, Actor.tileAt(19, 17 + 7 * wave), "gate " + wave + " open");
			if (wave < 5)
				assertEquals("Wave cleared. " + (6 - wave) + " waves to go.", GameMain.notice);
			if (wave == 5) {
				assertEquals("The last wave comes.", GameMain.notice);
				dismiss();
				GameMain.showHints = true;
				at(16, 53, false);
				idle(1);
				assertEquals("The last gate is open: one more foe.", GameMain.notice);
			}
			if (wave < 6)
				dismiss();
		}
		// Sprite 191 is the drop from a ledge onto the foes, and the sixth wave starts cutscene 1.
		assertTrue(seen().contains(191), "dropped onto the foes");
		assertTrue(Actor.busy, "cutscene 1 plays");
	}
}
