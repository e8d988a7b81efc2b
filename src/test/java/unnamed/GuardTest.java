/*
 * Tests guard behaviour on level 1 through the Play helpers. They cover the player's attacks and
 * what each costs in guard hit points and meter, and guards patrolling, seeing, chasing and
 * shooting. They also cover sight blocked between columns, bodies raising the alarm and being
 * helped up, and the meter running from known to mission failed, then through deaths to game over.
 * Each scenario reloads the level, since all game state is static.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Play.*;

import org.junit.jupiter.api.Test;

class GuardTest {
	/**
	 * Level 1 with the kind 0 guard moved onto the upper floor at the column given, facing left.
	 */
	static Actor guard(int col) {
		level(1);
		Actor guard = enemy(0);
		put(guard, 13, col, true);
		return guard;
	}

	@Test
	void punchesTakedownsJumpDropAndStompAttacksHitGuards() {
		Actor guard = guard(45);
		at(13, 44, false);
		Actor.health = 1000;
		press(FIRE, 1);
		idle(4);
		assertTrue(seen().containsAll(java.util.List.of(129, 130)));
		// The guard starts with 4 hit points, as the drop attack and the help-up test also show.
		assertEquals(2, guard.hitPoints, "a punch costs 2");
		assertEquals(8, guard.state, "hurt from the front");
		assertTrue(guard.velocityX < 0, "turned to him, his knockback turns too");

		guard = guard(45);
		// The guard faces left at column 45, so column 47 is behind him.
		at(13, 47, true);
		idle(1);
		Actor.health = 1000;
		press(FIRE, 1);
		idle(6);
		assertTrue(seen().containsAll(java.util.List.of(135, 136)));
		assertEquals(0, guard.hitPoints);
		assertEquals(1, Actor.silentHitCount);
		// 15 percent of the 1250 maximum is 187; the +8 leaves room for the meter rising while
		// frames run.
		assertTrue(Actor.health <= 1000 - 187 + 8, "a takedown lowers the meter by 15 percent");
		idle(60);
		assertEquals(1, guard.state, "down and staying down");

		guard = guard(45);
		at(10, 45, false);
		Actor.health = 1000;
		idle(2);
		press(FIRE, 1);
		idle(8);
		assertTrue(seen().contains(166));
		assertEquals(0, guard.hitPoints, "the drop attack costs 4");
		assertEquals(1, Actor.dropAttackCount);
		// 25 percent of 1250 is 312.
		assertTrue(Actor.health <= 1000 - 312 + 8, "a drop attack lowers the meter by 25 percent");

		guard = guard(50);
		put(guard, 19, 66, true);
		at(19, 61, false);
		idle(1);
		press(UP, 1);
		idle(4);
		assertTrue(pressUntil(FIRE, 137, 3), "fire in the leap");
		idle(5);
		assertTrue(seen().contains(138));
		assertTrue(guard.hitPoints < 4, "the jump attack hit");

		guard = guard(45);
		Actor.allowWeapon3 = true;
		Actor.weaponSelect = 3;
		at(13, 46, true);
		press(USE, 1);
		idle(6);
		assertTrue(pressUntil(UP, 179, 20), "climbed the rope");
		put(guard, 13, 46, true);
		press(FIRE, 1);
		idle(16);
		assertTrue(seen().containsAll(java.util.List.of(184, 183, 186)));
		assertTrue(guard.hitPoints <= 0, "the stomp costs 8");
	}

	@Test
	void guardsPatrolTurnSeeChaseAttackAndAlertEachOther() {
		Actor guard = guard(45);
		put(enemy(1), 19, 75, false);
		at(19, 30, false);
		int least = 99, most = 0, turns = 0;
		boolean facing = guard.facingLeft;
		// Over 90 frames the guard must stay within columns 42 to 47 and turn at least twice.
		for (int i = 0; i < 90; i++) {
			idle(1);
			least = Math.min(least, guard.targetX / W);
			most = Math.max(most, guard.targetX / W);
			turns += guard.facingLeft != facing ? 1 : 0;
			facing = guard.facingLeft;
		}
		assertTrue(least >= 42 && most <= 47 && turns >= 2, least + " to " + most + ", " + turns + " turns");

		level(1);
		Actor close = enemy(1);
		put(close, 19, 42, false);
		at(19, 36, false);
		for (int i = 0; i < 60; i++) {
			idle(1);
			assertTrue(close.targetX / W < 44, "turns at the edge of the pit");
		}

		guard = guard(45);
		at(13, 40, false);
		idle(1);
		int before = Actor.health;
		idle(3);
		assertTrue(guard.awareness > 0);
		// Three frames seen at 4 each add 12.
		assertEquals(before + 12, Actor.health, "4 a frame seen");
		assertEquals(127, guard.overlaySprite, "the alert mark");
		idle(60);
		assertTrue(Actor.player.hitPoints < 100, "shot from afar");

		level(1);
		close = enemy(1);
		put(close, 19, 42, true);
		at(19, 40, false);
		idle(40);
		assertTrue(Actor.player.hitPoints <= 85, "struck up close");

		guard = guard(45);
		Actor other = enemy(8);
		put(other, 13, 52, false);
		at(13, 44, false);
		idle(1);
		press(FIRE, 1);
		idle(2);
		assertTrue(Actor.alerted || other.alertLevel > 0, "the alarm is raised");
		idle(2);
		assertTrue(other.alertLevel > 0 && other.facingLeft, "the alarm turns the other guard");
	}

	@Test
	void aDoorOrWallBlocksSight() {
		level(1);
		Actor guard = enemy(8);
		put(guard, 19, 73, true);
		at(19, 66, false);
		idle(20);
		assertEquals(0, guard.awareness);
		// Unseen, the meter stays at its starting 0.
		assertEquals(0, Actor.health);
		put(guard, 19, 67, true);
		idle(2);
		assertTrue(guard.awareness > 0, "no door between");
	}

	@Test
	void aBodyAlertsAGuardAndADownedGuardIsHelpedUp() {
		Actor guard = guard(46);
		Actor body = enemy(1);
		put(body, 13, 42, false);
		body.hitPoints = 0;
		body.state = 1;
		at(19, 40, false);
		idle(3);
		// A guard that sees a downed body goes to alert level 2 and locks onto the body's x.
		assertEquals(2, guard.alertLevel);
		assertEquals(body.targetX, guard.lockX);
		assertTrue(guard.state == 16 || guard.state == 11);

		level(1);
		body = enemy(1);
		put(body, 19, 42, false);
		body.hitPoints = 0;
		body.state = 1;
		at(19, 30, false);
		idle(1);
		press(DOWN, 1);
		press(DOWN, 1);
		idle(8);
		// Crouching 12 tiles from the body does nothing; doing the same beside it plays sprite 207
		// and restores 4 hit points.
		assertEquals(0, body.hitPoints, "12 tiles off is not beside him");
		at(19, 41, true);
		idle(1);
		press(DOWN, 1);
		press(DOWN, 1);
		idle(8);
		assertTrue(seen().contains(207));
		assertEquals(4, body.hitPoints, "helped up");
		assertTrue(body.state > 2);
	}

	@Test
	void aGuardBeyondTenTilesDoesNotShoot() {
		Actor guard = guard(45);
		at(13, 31, false);
		for (int i = 0; i < 60; i++) {
			int hitPoints = Actor.player.hitPoints;
			idle(1);
			// Only frames where the guard is over 10 tiles away are checked; nearer frames may
			// cost hit points.
			if (Math.abs(guard.targetX - Actor.player.targetX) > 10 * W)
				assertEquals(hitPoints, Actor.player.hitPoints, "shot from beyond 10 tiles");
		}
	}

	@Test
	void theMeterMakesHimKnownThenFailsTheMissionAndDeathsSpendLives() {
		level(1);
		Actor.health = 700;
		String out = printed(() -> idle(1));
		assertTrue(Actor.aware);
		assertEquals(1, Actor.spotCount);
		assertTrue(out.contains("sound 8"));

		// A meter over the maximum is clamped in one frame and fails the mission on the next. Play
		// then waits for a key, and a life is spent.
		Actor.health = 5000;
		idle(1);
		assertEquals(Actor.maxHealth, Actor.health, "the meter is clamped");
		idle(1);
		assertTrue(GameMain.notice.contains("failed"));
		assertFalse(Actor.cameraFollow);
		idle(5);
		assertTrue(GameMain.notice != null, "play waits for a key");
		dismiss();
		idle(1);
		assertEquals(1, Actor.lives);
		assertTrue(Actor.cameraFollow);

		// Visiting column 35 sets the checkpoint where he comes back after dying at column 45.
		at(13, 35, false);
		idle(1);
		at(13, 45, false);
		Actor.player.hitPoints = 0;
		idle(15);
		assertTrue(seen().containsAll(java.util.List.of(167, 153)));
		assertEquals("You are down.\nOne life left.", GameMain.notice);
		dismiss();
		idle(1);
		assertEquals(0, Actor.lives);
		assertEquals(13, row());
		assertEquals(35, col(), "back at the checkpoint");

		Actor.player.hitPoints = 0;
		idle(15);
		assertTrue(GameMain.notice.contains("No lives left"));
		dismiss();
		idle(1);
		assertEquals(GameMain.GAME_OVER, GameMain.screen);
		// Any key closes the game over screen through screenKey, and newGameAfterScreen then
		// starts a new game: lives reset, level 1, counters cleared.
		press(FIRE, 1);
		assertEquals(0, GameMain.screen);
		assertEquals(Actor.startLives, Actor.lives);
		assertEquals(1, GameMain.currentLevel);
		assertEquals(0, Actor.spotCount, "a new game");
	}
}
