package unnamed;

import java.util.Random;

public final class Actor {
	/**
	 * Created in init; drives spreadOffset, the boss timer and the player's hit shake offsets.
	 */
	private static Random random;
	/**
	 * Indexed by sprite minus 129: the sprite that follows once an animation has run its length,
	 * or -1 for none. resolvePlayerAction reports input 2 when that time is reached, and
	 * nextPlayerSprite then switches to the listed sprite.
	 */
	public static short[] frameTable;
	/**
	 * Transition entries per kind. Bit 31 toggles between state groups, bits 23 to 30 of a group's
	 * first entry hold its entry count, bits 16 to 22 an event code, and the low 16 bits the
	 * packed result that updateActor splits into next state, mode and effect.
	 */
	public static int[] indexTable;
	/**
	 * One entry per kind and state: bits 16 to 23 give the state's timer length and the low 16
	 * bits its first sprite.
	 */
	public static int[] frameData;
	public static int[] kindOffsets;
	public static byte[] checkFlags;

	/**
	 * screenWidth is the size of one map cell in position units: dividing any targetX or targetY
	 * by it gives a column or row. init derives the rest from it, so at width 256 halfWidth is
	 * 128, rightEdge is 255 (the last unit of a cell, where standing feet rest) and leftEdge is
	 * 127.
	 */
	private static short screenWidth, leftEdge, centerX, rightEdge, halfWidth, margin;
	/**
	 * tileAtBody and tileBelow are left by the latest moveActor call, so nextPlayerSprite reads
	 * the values from the player's own move earlier in updatePlayer. eventCode is the code chosen
	 * for the actor being updated; updateActor clears it and updateFrame overwrites it.
	 */
	private static byte tileAtBody, tileBelow, eventCode;

	public static Actor player;
	/**
	 * Several loops (findTarget, makeNoise, endPhase, events 53 and 54, check 3) stop at the first
	 * null slot. allocSlot fills the lowest free slot, so the actors must stay packed from slot 0.
	 */
	public static Actor[] enemies;
	public static Actor[] effects;
	public static Actor[] items;
	/**
	 * init takes the first four slots for trackA to trackD, so only six remain for other
	 * projectiles.
	 */
	public static Actor[] projectiles;

	/**
	 * Frame box slot numbers handed out by addFrameBox in init; boxesOverlap takes them as boxA
	 * and boxB.
	 */
	public static int rangeLong, rangeSmall, defaultRange, rangeMedium, rangeChase, rangeMelee, rangeAlert;
	public static int rangeSwing;
	public static int rangeSwingBack;
	public static int rangeJump;
	public static int rangeSpot;
	public static int rangeTurret;
	public static int rangeWall;

	/**
	 * Parallel arrays indexed by frame box slot. addFrameBox writes all eight, boxesOverlap reads
	 * width, height and the two offsets, and updateDrawOffset reads width and the two shifts.
	 */
	public static short[] frameFlagsA, frameFlagsB, frameOffsetX, frameOffsetY, frameWidth, frameHeight;
	public static short[] frameShiftX, frameShiftY;
	public static boolean[] boolTable;
	public static byte[] byteTable;

	/**
	 * The tile that the probes find and enterSprite moves the player to.
	 */
	private static int targetRow, targetColumn;
	/**
	 * Bit set applied by applyPendingMove after the cell moves. Bit 1 centres x in its cell, 2 and
	 * 4 snap x to the cell's start, 8 puts x near the middle with a small margin, 0x10 puts the
	 * feet on the row's last unit, 0x20 on the row's first unit and 0x40 on its middle.
	 */
	private static byte moveFlags;
	/**
	 * Whole-cell moves queued by exitSprite, enterSprite and the probes, and added to the player
	 * position in applyPendingMove before the snap bits.
	 */
	private static int pendingVertical, pendingHorizontal;

	public static int extraValue;
	public static int otherValue;

	/**
	 * The four projectile slots init reserves. startCutscene stages them as cutscene figures, and
	 * applyEffect uses trackA as a marker it moves between actors.
	 */
	public static Actor trackA, trackB, trackC, trackD;

	/**
	 * cutsceneKinds gives the kind given to the tracks for each scene; a negative entry makes
	 * startCutscene only record the phase. cutsceneNotices gives the first cue id, which event 23
	 * then steps forward.
	 */
	public static byte[] cutsceneKinds;
	public static int[] cutsceneNotices;

	/**
	 * startCutscene sets busy and phaseActive. While busy, tick runs only the projectile slots,
	 * and only while phaseActive is true and spawnLock is false.
	 */
	public static boolean phaseActive = false;
	public static boolean busy = false;
	public static int cutsceneNotice;

	/**
	 * showNotice sets both. clearPaused releases paused, while spawnLock stays set until
	 * resetState clears it.
	 */
	public static boolean paused = false;
	public static boolean spawnLock = false;
	/**
	 * Player y when a jump, dash or climb begins; landing compares against it to pick fall damage,
	 * and sprites 174 and 175 refresh it.
	 */
	public static int recordedY;
	public static int groundY;
	/**
	 * Climb destination found by findRespawn or findRespawnAlt; exitSprite for sprite 188 moves
	 * the player there, and sprites 179 and 180 compare against respawnY.
	 */
	public static int respawnX, respawnY;

	/**
	 * Set on entering sprite 184; sprite 182 holds until the player rises above this y and then
	 * turns into 185.
	 */
	public static int landY;

	public static byte startAmmoA, startAmmoB;
	public static byte lives, weaponSelect;
	/**
	 * Weapon to restore after the jump attack borrows slot 4; clearSpecial puts it back.
	 */
	public static byte savedWeapon = -1;
	public static byte ammoA, ammoB;
	/**
	 * allowWeapon3 lets cycleWeapon pick weapon 3 and is set by events 56 and 60. hasJumpAttack
	 * enables the jump attack from sprite 141.
	 */
	public static boolean allowWeapon3, hasJumpAttack;
	/**
	 * Where respawn puts the player. Event 58 sets it to the middle and bottom of the player's
	 * cell, and menu option 0 sets it to a marker.
	 */
	public static int checkpointX, checkpointY;
	/**
	 * enterSprite resets all three on every sprite change. dashing changes wall-scan height and
	 * gravity, attackReady lets hits interrupt, and a false moveAllowed stops hitActor from giving
	 * knockback.
	 */
	public static boolean dashing, attackReady, moveAllowed;
	/**
	 * Signed push from hitActor, away from the attacker's facing; resolvePlayerAction turns it
	 * into velocity.
	 */
	public static int knockback;
	/**
	 * findTarget results shared between the sprite steps. findTarget returns candidate again while
	 * it stays alive, active and in range, before it scans the enemy list.
	 */
	public static Actor candidate, nearby;
	/**
	 * aware is true while the health meter is above half. jumpPending limits weapon 3 to
	 * findRespawnAlt. firing is true between sprites 168/170 and 169/171, and check 30 reacts to
	 * it.
	 */
	public static boolean aware, jumpPending, firing;
	/**
	 * Detection meter from 0 to maxHealth. It grows by healthPerHit for each enemy that sees the
	 * player in a tick (three watchers add 12), shrinks with the player's own attacks in hitActor,
	 * and killPlayer runs once it reaches maxHealth.
	 */
	public static int health;
	/**
	 * Reset at the start of each active tick and raised by check 16 for each enemy that sees the
	 * player.
	 */
	public static byte hitCount;

	/**
	 * Event 16 sets both. tick clears alerted on the tick after the one that raised it, so checks
	 * 23 see it for one further update.
	 */
	public static int attackStartX;
	public static boolean alerted;

	private static String[] menuLabels;

	public static boolean allWeapons, invulnerable;
	public static int checkpointIndex;
	public static boolean flyByEmpty, flyByFull, showBoxes, fpsVisible;

	/**
	 * Set by init as fractions of screenWidth. At width 256 this gives fallSpeedMax 224,
	 * slideFallMax 56, fastFallThreshold 112, gravity 32 and fastSpeed 1760 units per tick.
	 */
	public static int fallSpeedMax, chaseFallMax, slideFallMax, fastFallThreshold, hurlSpeedMax;
	public static int gravity, slideGravity, knockbackStep, fastSpeed, sprayHeight, reachDistance, spawnOffset;
	public static short meleeTiles, adjacencyRange, nearRange, closeRange, slideDistance, pitDropOffset, landOffset;
	public static int nearDistance, spanFar, sneakSpeed, runSpeed, walkSpeed, creepSpeed, flySpeed, flyFastSpeed;
	public static int projectileSpeed;
	public static int hitRadiusA, hitRadiusB, hitRadiusC, hitRadiusD;
	public static short helpRange, helpOffset;
	public static int pushOffsetA, pushOffsetB, pushOffsetC, pushOffsetD;
	public static int sightRange, pounceOffset, aimSpread, rangeSquaredA, rangeSquaredB;
	public static int jumpOffsetY, stompOffset, mountOffset, jumpGapX, pushOffsetE, pushOffsetF;
	/**
	 * Cell counts: highTiles is the standing body height for wall scans and probes, dashTiles the
	 * height while crouched or dashing, and landTiles the rows of a drop.
	 */
	public static int landTiles = 2, highTiles = 3, dashTiles = 2, lookAhead = 1, velocityDivisor = 2;
	public static int ceilingSearch = 7, maxReach = 5, minReach = 4;
	public static int maxStepLateral = 3, minStepLateral = 1, spanTiles = 5, randomSpreadRange = 16;
	/**
	 * spreadTotal is fixed from the two initializers when the class loads (32), and later changes
	 * to them do not reach it.
	 */
	public static int randomSpreadBase = 16, spreadTotal = randomSpreadRange + randomSpreadBase, maxHealth = 1250;

	public static int healthPerHit = 4;
	/**
	 * damageSmall is 187 and damageLarge 312 out of the 1250 meter, because integer division drops
	 * the half.
	 */
	public static int damageSmall = maxHealth * 15 / 100, damageLarge = maxHealth * 25 / 100, maxAmmoA = 10, maxAmmoB = 10;
	public static int startLives = 2;
	public static int gateHeight = 4;
	public static byte waveGoal = 6;
	public static int hitPower = 15, shotDamage = 5;
	public static int shotDamageB = 6, shotDamageC = 9, knockBackA = 2, knockBackB = 4, knockBackC = 4, knockBackD = 4;
	public static int pushStrength = 8, pushStrengthB = 2;

	public static int spreadDamage = 24, pounceStrength = 2, frictionDivisor = 4, velocityScale = 2, shootCooldown = 6;
	public static int bombCooldown = 15, shootCooldownA = 1, shootCooldownB = 1;
	public static int aimFactor = 2, fastDelay = 60, slowDelay = 120, fullScale = 128;

	public static byte[] pairSeqA = new byte[] { 14, 23 }, pairSeqB = new byte[] { 15, 24 };
	public static byte[] pairSeqC = new byte[] { 16, 25 }, pairSeqD = new byte[] { 17, 26 };
	public static byte[] seqFive = new byte[] { 18, 27, 19, 19, 21 };

	public static int[] idPairA = new int[] { 129, 132 }, idPairB = new int[] { 137, 138 };
	public static int[] idPairC = new int[] { 141, 142 }, idPairD = new int[] { 145, 146 };
	public static int[] idFive = new int[] { 147, 155, 148, 151, 154 };
	/**
	 * Only slot 0 is read or written, as the last scene started. resetState fills the array with
	 * -2.
	 */
	public static byte[] recentCutscenes;
	/**
	 * Last hint slot shown, so the same hint does not repeat back to back even once shownHints is
	 * full.
	 */
	public static int lastHint = -1;

	/**
	 * Timers in milliseconds: timerTotal collects elapsed time across runs, and the running flag
	 * stops a second start from losing time.
	 */
	public static long timerStartA = 0L, timerTotalA = 0L;
	public static boolean timerRunningA = false;
	/**
	 * Tallies raised by spotting, silent hits, stomps and drop attacks; resetTimers zeroes them.
	 */
	public static int spotCount = 0, silentHitCount = 0, stompCount = 0, dropAttackCount = 0;

	public static long timerStartB = 0L, timerTotalB = 0L;
	public static boolean timerRunningB = false;
	/**
	 * Set by hitActor when the player is hit; resolvePlayerAction reads it to face away from the
	 * hit and then clears it.
	 */
	public static Actor attacker = null;
	public static int recordedWave;

	/**
	 * Waves cleared so far. Event 22 counts them against waveGoal, and event 54 and item
	 * rightLimit values compare against it.
	 */
	public static int waveCount = 0;
	/**
	 * Current cutscene phase. Phase 1 ending advances the level and sets -1; phases 2 and 3 move
	 * the boss.
	 */
	public static int phase = 0;
	/**
	 * Set by event 54 and cleared when a gate opens or a 77/78 notice shows, so each of those
	 * notices appears at most once per wave.
	 */
	public static boolean waveSpawned = true;
	/**
	 * True only while respawn resets enemies and the player.
	 */
	private static boolean respawning;
	/**
	 * killPlayer clears it; tick then spends a life or ends the game. respawn sets it again.
	 */
	public static boolean cameraFollow;
	/**
	 * Fall damage by distance from recordedY: 5 cells costs 0, 6 costs 25, 7 costs 66 and 8 or
	 * more costs 100 hit points.
	 */
	private static final byte tierZeroDamage = 0;
	private static final byte tierOneRange = 5;
	private static final byte tierOneDamage = 25;
	private static final byte tierTwoRange = 6;
	private static final byte tierTwoDamage = 66;
	private static final byte tierThreeRange = 7;
	private static final byte tierThreeDamage = 100;
	private static final byte tierFourRange = 8;
	/**
	 * Random shake added to the player's draw offset when hit, within plus or minus aimSpread less
	 * one.
	 */
	public static int aimOffsetX, aimOffsetY;

	/**
	 * Frame box slot for this actor: rangeFor returns it for kind -2, and updateDrawOffset reads
	 * the frame shift arrays with it.
	 */
	public int index;
	/**
	 * Position in units. targetY is the feet, and a standing actor is snapped to row * screenWidth
	 * + rightEdge.
	 */
	public int targetX, targetY;
	public short velocityX, velocityY;
	/**
	 * Patrol bounds from event 1; check 14 ignores a side whose value is 0. Gates and items reuse
	 * rightLimit as a wave number (events 5 and 54), and event 28 reads it as a facing flag.
	 */
	public int leftLimit;
	public int rightLimit;
	public int lowerLimit;
	/**
	 * Point to return to. Event 27 copies the patrol start, makeNoise stores a noise source,
	 * checks 27 and 28 fire near savedX, and trackA keeps its previous place here.
	 */
	public int savedX, savedY;
	/**
	 * frameCounter counts ticks in the current state or sprite. animationTimer counts down under
	 * check 2 and is refilled by stateTimer.
	 */
	public int frameCounter, animationTimer;
	public short sprite;
	/**
	 * cooldown counts shots left (event 44 takes one, event 45 refills by kind). pendingAction
	 * keeps the highest code queued by queueAction. hitPoints is set per kind by
	 * setHitPointsByKind.
	 */
	public byte state, kind, stateTicks, cooldown, pendingAction, hitPoints;
	/**
	 * A value from 16 to 31 drawn by randomizeSpread; stateTimer scales many state lengths by it.
	 */
	public byte spreadOffset;
	public boolean facingLeft;
	/**
	 * currentAnim is the idle state pickAction returns to, and 63 after reset; startAnim is
	 * restored by event 31 and picks the split direction in event 14; awareness holds sightBits.
	 */
	public byte currentAnim, startAnim, awareness;
	public boolean keepVelocity;
	/**
	 * alertLevel runs from 0 to 2, is shown by setAlertMark, raised by events 48 and 49 and
	 * lowered by 50. pendingState is the state chooseAnim defers, or 63 for none.
	 */
	public byte alertLevel, pendingState;
	/**
	 * X position event 47 turns the actor toward; checks 16, 25 and 26 set it.
	 */
	public int lockX;
	public Actor target;
	/**
	 * Sprite drawn over the actor. For the player, updatePlayer clears it once its animation
	 * length has passed.
	 */
	public short overlaySprite;
	public int overlayTimer;
	public short drawX, drawY;
	/**
	 * Copied from facingLeft at the end of updateActor; resolvePlayerAction sets it for the player
	 * to face away from an attacker.
	 */
	public boolean wasFacingLeft;
	/**
	 * moveActor still applies velocity to a stunned actor but skips collision and gravity, except
	 * on sprite 183.
	 */
	public boolean stunned;
	/**
	 * hitActor clears it, so findTarget skips an actor just hit. Events 31, 7 and mode 3 set it
	 * again.
	 */
	public boolean active;

	/**
	 * Per-kind list of check numbers that updateFrame tests in order, filled for kinds 0 to 29 by
	 * the static block.
	 */
	private static final byte[][] kindChecks = new byte[30][];

	private static final byte[] bossChecks = new byte[] { 23, 16, 34, 2, 17, 18, 30, 41, 31 };
	private static final byte[] cutsceneChecks = new byte[] { 2 };
	private static final byte[] platformChecks = new byte[] { 3, 4, 2 };
	private static final byte[] hangingChecks = new byte[] { 3, 41 };
	private static final byte[] pieceChecks = new byte[] { 3 };
	private static final byte[] pickupChecks = new byte[] { 6 };
	private static final byte[] doorChecks = new byte[] { 6, 2 };
	private static final byte[] sleeperChecks = new byte[] { 24, 23, 16, 2, 21, 17, 30, 41, 31 };
	private static final byte[] guardChecks = new byte[] { 24, 23, 16, 25, 14, 26, 27, 28, 34, 2, 17, 18, 20, 30, 41, 31 };
	private static final byte[] waveFoeChecks = new byte[] { 2, 41 };
	private static final byte[] noChecks = new byte[0];

	private static int[] shownHints;

	public static byte[] markerCodes;
	public static short[] markerX;
	public static short[] markerY;
	public static int startX, startY;
	public static int[][] spawnXTable, spawnYTable;
	public static boolean[][] spawnFacing;
	public static byte extraByte;
	private static short outsideTile;
	public static short mapColumns, mapRows;
	public static short[] mapData;
	public static int freeFrameSlot;

	static {
		// Kind 9, the player, gets noChecks; the player never goes through updateFrame. Kinds 14
		// to 27 share the single timer check.
		kindChecks[0] = guardChecks;
		kindChecks[1] = guardChecks;
		kindChecks[2] = sleeperChecks;
		kindChecks[3] = doorChecks;
		kindChecks[4] = pickupChecks;
		kindChecks[5] = noChecks;
		kindChecks[6] = noChecks;
		kindChecks[8] = guardChecks;
		kindChecks[9] = noChecks;
		kindChecks[10] = noChecks;
		kindChecks[7] = waveFoeChecks;
		kindChecks[11] = bossChecks;
		kindChecks[12] = platformChecks;
		kindChecks[13] = hangingChecks;
		kindChecks[14] = cutsceneChecks;
		kindChecks[15] = cutsceneChecks;
		kindChecks[16] = cutsceneChecks;
		kindChecks[17] = cutsceneChecks;
		kindChecks[18] = cutsceneChecks;
		kindChecks[19] = cutsceneChecks;
		kindChecks[20] = cutsceneChecks;
		kindChecks[21] = cutsceneChecks;
		kindChecks[22] = cutsceneChecks;
		kindChecks[23] = cutsceneChecks;
		kindChecks[24] = cutsceneChecks;
		kindChecks[25] = cutsceneChecks;
		kindChecks[26] = cutsceneChecks;
		kindChecks[27] = cutsceneChecks;
		kindChecks[28] = pieceChecks;
		kindChecks[29] = platformChecks;
	}

	/**
	 * Resets player flags, rebuilds the player, derives all speeds from width and registers 13
	 * frame boxes in a fixed order. If fewer box slots are free, the later range fields get -1
	 * from addFrameBox. slots sizes the enemies array.
	 */
	public static final void init(int slots, int unused, int width) {
		random = new Random();
		moveFlags = 0;
		pendingVertical = 0;
		pendingHorizontal = 0;
		savedWeapon = -1;
		aware = false;
		jumpPending = false;
		firing = false;
		health = 0;
		hitCount = 0;
		attackStartX = 0;
		alerted = false;
		allWeapons = false;
		invulnerable = false;
		checkpointIndex = 0;
		flyByEmpty = false;
		flyByFull = false;
		showBoxes = false;
		fpsVisible = false;
		// player and recentCutscenes must exist before resetState, which writes both and also
		// copies startAmmoA and startAmmoB as they stand.
		player = new Actor();
		recentCutscenes = new byte[10];
		resetState();
		screenWidth = (short) width;
		rightEdge = (short) (screenWidth - 1);
		halfWidth = (short) (screenWidth / 2);
		centerX = halfWidth;
		leftEdge = (short) (centerX - 1);
		margin = 3;
		lives = (byte) startLives;
		fallSpeedMax = screenWidth * 7 / 8;
		chaseFallMax = fallSpeedMax;
		slideFallMax = fallSpeedMax / 4;
		fastFallThreshold = fallSpeedMax / 2;
		hurlSpeedMax = fallSpeedMax;
		gravity = screenWidth / 8;
		slideGravity = 1;
		knockbackStep = screenWidth / 8;
		fastSpeed = screenWidth * 55 / 8;
		sprayHeight = screenWidth / 4;
		reachDistance = screenWidth * 2 + 1;
		spawnOffset = 0;
		adjacencyRange = (short) (screenWidth / 2);
		nearRange = (short) (screenWidth * 3 / 2);
		closeRange = (short) (screenWidth * 1);
		slideDistance = (short) (screenWidth * 3 / 2);
		pitDropOffset = (short) (screenWidth * 3 / 4);
		landOffset = (short) (screenWidth * 29 / 8);
		nearDistance = screenWidth / 8;
		spanFar = screenWidth * 9 / 2;
		sneakSpeed = screenWidth / 2;
		runSpeed = screenWidth / 4;
		walkSpeed = screenWidth / 8;
		creepSpeed = screenWidth / 16;
		flySpeed = screenWidth * 5 / 16;
		flyFastSpeed = flySpeed * 2;
		projectileSpeed = screenWidth / 2;
		hitRadiusA = screenWidth * 25 / 4;
		hitRadiusB = screenWidth * 25 / 4;
		hitRadiusC = screenWidth * 25 / 4;
		hitRadiusD = screenWidth * 25 / 4;
		helpRange = (short) (screenWidth * 2);
		helpOffset = screenWidth;
		meleeTiles = 1;
		sightRange = 100;
		pounceOffset = screenWidth * 2;
		aimSpread = screenWidth * 3 / 8;
		rangeSquaredA = screenWidth * 2 * (screenWidth * 2);
		rangeSquaredB = screenWidth * 4 * (screenWidth * 4);
		jumpOffsetY = screenWidth / 4;
		stompOffset = 0;
		mountOffset = screenWidth / 8;
		jumpGapX = screenWidth;
		pushOffsetE = 0;
		pushOffsetF = 0;
		pushOffsetA = screenWidth;
		pushOffsetB = screenWidth;
		pushOffsetC = screenWidth / 4;
		pushOffsetD = screenWidth * 4;
		enemies = new Actor[slots];
		effects = new Actor[3];
		items = new Actor[5];
		projectiles = new Actor[10];
		// Allocating into the empty array places the four tracks in projectile slots 0 to 3.
		trackA = allocSlot(projectiles);
		trackB = allocSlot(projectiles);
		trackC = allocSlot(projectiles);
		trackD = allocSlot(projectiles);
		trackA.currentAnim = 3;
		trackB.currentAnim = 14;
		trackC.currentAnim = 22;
		trackD.currentAnim = 26;
		// Each box is width, height, the distance its left edge sits behind x, and the distance
		// its top sits above y. At width 256, rangeLong spans x-128 to x+128 and y-640 to y+128.
		defaultRange = addFrameBox(screenWidth * 2, screenWidth * 3, screenWidth / 2, screenWidth * 2);
		rangeMedium = addFrameBox(screenWidth, screenWidth, 0, 0);
		rangeChase = addFrameBox(screenWidth * 2, screenWidth * 3 / 2, 0, screenWidth / 2);
		rangeLong = addFrameBox(screenWidth, screenWidth * 3, screenWidth / 2, screenWidth * 5 / 2);
		rangeMelee = addFrameBox(screenWidth * 4, screenWidth * 2, screenWidth * 2, screenWidth);
		rangeSmall = addFrameBox(screenWidth * 2, screenWidth, 0, screenWidth * 2);
		rangeAlert = addFrameBox(screenWidth * 6, screenWidth * 3, 0, screenWidth * 2);
		rangeSwing = addFrameBox(screenWidth * 1, screenWidth * 2, screenWidth * 2, screenWidth * 3);
		rangeSwingBack = addFrameBox(screenWidth * 1, screenWidth * 2, -(screenWidth * 2), screenWidth * 3);
		rangeJump = addFrameBox(screenWidth * 5, screenWidth * 2, 0, screenWidth);
		rangeSpot = addFrameBox(screenWidth * 2, screenWidth * 2, screenWidth, screenWidth * 3);
		rangeTurret = addFrameBox(screenWidth, 2, screenWidth / 2, 1);
		rangeWall = addFrameBox(screenWidth, screenWidth, screenWidth / 2, screenWidth);
	}

	/**
	 * Restores the player to kind 9 with 100 hit points, standing sprite 139 and the starting
	 * ammo, and clears the cutscene and hint memory. Position is left alone; respawn sets it
	 * afterwards.
	 */
	public static final void resetState() {
		player.reset();
		player.sprite = 139;
		player.state = -2;
		player.stunned = false;
		player.kind = 9;
		player.setHitPointsByKind();
		player.index = -1;
		health = 0;
		spawnLock = false;
		phase = 0;
		for (int i = 0; i < recentCutscenes.length; i++)
			recentCutscenes[i] = -2;
		lastHint = -1;
		if (shownHints != null)
			for (int i = 0; i < shownHints.length; i++)
				shownHints[i] = -2;
		ammoB = startAmmoB;
		ammoA = startAmmoA;
	}

	/**
	 * phase is set even when the cutscene has no kind.
	 */
	public static final void startCutscene(int scene) {
		phase = scene;
		if (cutsceneKinds[scene] < 0)
			return;
		pauseTimers();
		// recentCutscenes[0] holds the last scene started. A repeat request is ignored until
		// resetState.
		if (0 < recentCutscenes.length) {
			if (recentCutscenes[0] == scene)
				return;
			recentCutscenes[0] = (byte) scene;
		}
		// busy freezes tick's normal path until endPhase or event 24 releases it.
		busy = true;
		cutsceneNotice = cutsceneNotices[scene];
		trackA.kind = cutsceneKinds[scene];
		trackB.kind = cutsceneKinds[scene];
		trackC.kind = cutsceneKinds[scene];
		trackD.kind = cutsceneKinds[scene];
		trackA.state = 3;
		// scene must be below 10, with slots 0 to 3 filled by setSpawn.
		trackA.targetX = spawnXTable[scene][0];
		trackA.targetY = spawnYTable[scene][0];
		trackA.velocityX = 0;
		trackA.velocityY = 0;
		trackA.stunned = true;
		trackA.facingLeft = spawnFacing[scene][0];
		// The frameData entry sits at state plus bits 22 to 31 of the kind's kindOffsets entry;
		// bits 16 to 23 give the timer and the low 16 bits the sprite.
		trackA.animationTimer = frameData[trackA.state + (kindOffsets[trackA.kind] >> 22 & 0x3FF)] >> 16 & 0xFF;
		trackA.sprite = (short) (frameData[trackA.state + (kindOffsets[trackA.kind] >> 22 & 0x3FF)] & 0xFFFF);
		trackA.frameCounter = 0;
		// Only trackA keeps velocity, so applyEffect can steer it while the others stand still.
		trackA.keepVelocity = true;
		trackB.state = 14;
		trackB.targetX = spawnXTable[scene][1];
		trackB.targetY = spawnYTable[scene][1];
		trackB.stunned = true;
		trackB.facingLeft = spawnFacing[scene][1];
		trackB.animationTimer = frameData[trackB.state + (kindOffsets[trackB.kind] >> 22 & 0x3FF)] >> 16 & 0xFF;
		trackB.sprite = (short) (frameData[trackB.state + (kindOffsets[trackB.kind] >> 22 & 0x3FF)] & 0xFFFF);
		trackB.frameCounter = 0;
		trackC.state = 22;
		trackC.targetX = spawnXTable[scene][2];
		trackC.targetY = spawnYTable[scene][2];
		trackC.stunned = true;
		trackC.facingLeft = spawnFacing[scene][2];
		trackC.animationTimer = frameData[trackC.state + (kindOffsets[trackC.kind] >> 22 & 0x3FF)] >> 16 & 0xFF;
		trackC.sprite = (short) (frameData[trackC.state + (kindOffsets[trackC.kind] >> 22 & 0x3FF)] & 0xFFFF);
		trackC.frameCounter = 0;
		trackD.state = 26;
		trackD.targetX = spawnXTable[scene][3];
		trackD.targetY = spawnYTable[scene][3];
		trackD.stunned = true;
		trackD.facingLeft = spawnFacing[scene][3];
		trackD.animationTimer = frameData[trackD.state + (kindOffsets[trackD.kind] >> 22 & 0x3FF)] >> 16 & 0xFF;
		trackD.sprite = (short) (frameData[trackD.state + (kindOffsets[trackD.kind] >> 22 & 0x3FF)] & 0xFFFF);
		trackD.frameCounter = 0;
		phaseActive = true;
	}

	/**
	 * Closes the cutscene opened by startCutscene and restarts both timers on every path.
	 */
	public static final void endPhase() {
		busy = false;
		phaseActive = false;
		switch (phase) {
		// Phases 2 and 3 move the first kind 11 actor found in state 18, to cell column 34, row 8,
		// or to -1, -1. The scan stops at the first empty enemy slot.
		case 1:
			phase = -1;
			GameMain.advanceLevel();
			break;
		case 2:
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null)
					break;
				if (enemies[i].kind != 11 || enemies[i].state != 18)
					continue;
				enemies[i].targetX = 34 * screenWidth;
				enemies[i].targetY = 8 * screenWidth;
				resumeTimers();
				return;
			}
			break;
		case 3:
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null)
					break;
				if (enemies[i].kind != 11 || enemies[i].state != 18)
					continue;
				enemies[i].targetX = -1 * screenWidth;
				enemies[i].targetY = -1 * screenWidth;
				resumeTimers();
				return;
			}
			break;
		}
		resumeTimers();
	}

	public static final void clearPaused() {
		paused = false;
	}

	public static final void resetTimers() {
		spotCount = 0;
		silentHitCount = 0;
		stompCount = 0;
		dropAttackCount = 0;
		resetTimerA();
		resetTimerB();
	}

	public static final void pauseTimers() {
		stopTimerA();
		stopTimerB();
	}

	public static final void resumeTimers() {
		startTimerA();
		startTimerB();
	}

	public static final void startTimerA() {
		if (timerRunningA)
			return;
		timerStartA = System.currentTimeMillis();
		timerRunningA = true;
	}

	public static final void stopTimerA() {
		if (!timerRunningA)
			return;
		timerTotalA += System.currentTimeMillis() - timerStartA;
		timerRunningA = false;
	}

	public static final void resetTimerA() {
		timerStartA = 0;
		timerTotalA = 0;
		timerRunningA = false;
	}

	public static final void startTimerB() {
		if (timerRunningB)
			return;
		timerStartB = System.currentTimeMillis();
		timerRunningB = true;
	}

	public static final void stopTimerB() {
		if (!timerRunningB)
			return;
		timerTotalB += System.currentTimeMillis() - timerStartB;
		timerRunningB = false;
	}

	public static final void resetTimerB() {
		timerStartB = 0;
		timerTotalB = 0;
		timerRunningB = false;
	}

	/**
	 * keyCode is the pressed key and elapsed is passed on to updatePlayer. Each call handles one
	 * frame, or spends a life when cameraFollow is off.
	 */
	public static final void tick(int keyCode, long elapsed) {
		// While a cutscene or notice is up, timer A stops and only the projectile slots (which
		// hold the cutscene tracks) move, and only while phaseActive is true and spawnLock is
		// false.
		if (busy || paused) {
			stopTimerA();
			if (!phaseActive || spawnLock) {
				return;
			}
			for (int k = 0; k < projectiles.length; k++) {
				if (projectiles[k] == null)
					continue;
				updateActor(projectiles, k);
			}
			return;
		}
		if (cameraFollow) {
			startTimerA();
			// In fly-by modes keys 1, 2, 5 and 6 shift the player half a cell to lower y, lower x,
			// higher x and higher y; 9/52, 10/54, 49 and 51 move diagonally, and 48 toggles
			// flyByFull.
			if (flyByEmpty || flyByFull) {
				GameMain.updateView();
				switch (keyCode) {
				case 1:
					player.targetY -= halfWidth;
					break;
				case 2:
					player.targetX -= halfWidth;
					break;
				case 5:
					player.targetX += halfWidth;
					break;
				case 6:
					player.targetY += halfWidth;
					break;
				case 9:
				case 52:
					player.targetX -= halfWidth;
					player.targetY += halfWidth;
					break;
				case 10:
				case 54:
					player.targetX += halfWidth;
					player.targetY += halfWidth;
					break;
				case 48:
					flyByFull = !flyByFull;
					GameMain.keyHeld = true;
					return;
				case 49:
					player.targetY -= halfWidth;
					player.targetX -= halfWidth;
					break;
				case 51:
					player.targetY -= halfWidth;
					player.targetX += halfWidth;
					break;
				}
			}
			// flyByEmpty moves the view only; no actor updates.
			if (flyByEmpty)
				return;
			hitCount = 0;
			boolean wasAlerted = alerted;
			boolean oldAware = aware;
			// aware holds while the integer percentage is above 50, i.e. from 638 of 1250.
			// spotCount counts each rise into it.
			if (!flyByFull) {
				if (health * 100 / maxHealth > 50)
					aware = true;
				else
					aware = false;
				if (!oldAware && aware) {
					GameMain.playSound((byte) 8);
					spotCount++;
				}
				updatePlayer(keyCode, elapsed);
			}
			// Enemies update only when on screen. Items update off screen as well when they are
			// kind 3.
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null || !GameMain.isOnScreen(enemies[i].targetX, enemies[i].targetY))
					continue;
				updateActor(enemies, i);
			}
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null || !GameMain.isOnScreen(items[i].targetX, items[i].targetY) && items[i].kind != 3)
					continue;
				updateActor(items, i);
			}
			if (wasAlerted == alerted && alerted)
				alerted = false;
			// Example: two watching enemies add 8 to health and keep timer B running; a tick with
			// no watcher stops it.
			if (hitCount > 0) {
				startTimerB();
				health += hitCount * healthPerHit;
			} else {
				stopTimerB();
			}
			if (health > maxHealth)
				health = maxHealth;
			// A dead player's meter is reset to 0.
			if (player.hitPoints <= 0 || health < 0)
				health = 0;
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] == null)
					continue;
				updateProjectile(effects, i);
			}
		} else {
			// With lives at 2 the player respawns twice and the third death calls gameOver,
			// because the test reads lives before the decrement.
			if (lives-- > 0) {
				respawn(false);
			} else {
				GameMain.gameOver();
			}
			GameMain.keyHeld = true;
		}
	}

	/**
	 * Moves a thrown effect horizontally by velocityX, removes it when it leaves view or meets a
	 * solid cell, and hits the first enemy findTarget reports.
	 */
	private static void updateProjectile(Actor[] list, int index) {
		Actor a = list[index];
		a.frameCounter++;
		int row = a.targetY / screenWidth;
		int col = a.targetX / screenWidth;
		byte tileHere = tileAt(row, col);
		byte tileAhead;
		if (a.facingLeft)
			tileAhead = tileAt(row, col - 1);
		else
			tileAhead = tileAt(row, col + 1);
		if (GameMain.isInView(a.targetX, a.targetY, 0)) {
			// An effect showing sprite 125 stands still and is removed once its animation length
			// has passed.
			if (a.sprite == 125) {
				a.velocityX = 0;
				a.velocityY = 0;
				if (a.frameCounter >= GameMain.animDuration(a.sprite)) {
					list[index] = null;
					System.gc();
					return;
				}
			} else {
				// Entering a kind 1 cell makes noise for nearby guards with code 29 and removes
				// the effect.
				if (tileHere == 1) {
					makeNoise(a.targetX, a.targetY, hitRadiusD, (byte) 29);
					a.sprite = 125;
					a.facingLeft = !a.facingLeft;
					a.frameCounter = 0;
					a.velocityX = 0;
					a.velocityY = 0;
					if (a.facingLeft) {
						a.targetX += screenWidth;
					} else {
						a.targetX -= screenWidth;
					}
					list[index] = null;
					System.gc();
					return;
				}
				// A solid cell ahead caps the speed below one cell, so the next step lands in the
				// wall cell rather than past it.
				if (tileAhead == 1) {
					if (a.facingLeft)
						a.velocityX = (short) -(screenWidth - 1);
					else
						a.velocityX = (short) (screenWidth - 1);
				}
			}
			// As kind 10 the effect uses rangeTurret and may also hit kind 13. The same facing as
			// the victim means a hit from behind, giving code 3 with knockBackC unless the victim
			// is in state 9 or kind 13. Kind 7 victims do not stop the effect.
			Actor a2 = findTarget(a, 3);
			if (a2 != null) {
				if (a.facingLeft == a2.facingLeft && a2.state != 9 && a2.kind != 13)
					hitActor(a, a2, (byte) 3, knockBackC, mountOffset);
				else
					hitActor(a, a2, (byte) 2, pushStrengthB, mountOffset);
				if (a2.kind != 7) {
					list[index] = null;
				}
			}
		} else {
			list[index] = null;
			System.gc();
		}
		a.targetX += a.velocityX;
	}

	/**
	 * A state 0 actor is fresh: it refills hit points and raises event 1 without moving. Otherwise
	 * it moves, runs its checks, and then the transition table picks the next state.
	 */
	private static void updateActor(Actor[] list, int index) {
		byte next;
		int frames;
		int animInfo;
		byte action;
		int mode;
		int effect;
		Actor a = list[index];
		eventCode = 0;
		if (a.state == 0) {
			a.setHitPointsByKind();
			eventCode = 1;
		} else {
			if (a.hitPoints <= 0) {
				a.alertLevel = 0;
				setAlertMark(a);
			}
			updateFrame(a, moveActor(a));
		}
		frames = a.frameCounter;
		frames++;
		// The packed result holds the next state in bits 10 to 15, the mode in bits 6 to 9 and the
		// effect plus one in the low 6 bits, so a stored 0 becomes -1, which applyEventCode
		// ignores.
		animInfo = resolveAnimCode(a.kind, a.state, eventCode);
		next = (byte) (animInfo >> 10 & 0x3F);
		mode = animInfo >> 6 & 0xF;
		effect = (animInfo & 0x3F) - 1;
		// Mode 4 keeps the current state and skips adjustAction.
		if (mode != 4)
			action = adjustAction(a, next, mode);
		else
			action = a.state;
		// 63 asks pickAction for an idle state.
		if (action == 63)
			action = pickAction(a);
		// The effect runs before the state changes, against the old state.
		applyEventCode(a, effect);
		// Entering a new state resets stateTicks and the frame count, loads the first sprite, and
		// sets keepVelocity before updateVelocity so that it sees the new value.
		if (action != a.state) {
			a.state = action;
			a.stateTicks = 0;
			int base = kindOffsets[a.kind] >> 22 & 0x3FF;
			a.sprite = (short) (frameData[a.state + base] & 0xFFFF);
			applyState(a);
			if (eventCode != 7)
				updateVelocity(a);
			frames = 0;
			a.animationTimer = stateTimer(a, action);
		}
		a.frameCounter = frames;
		a.wasFacingLeft = a.facingLeft;
	}

	/**
	 * States 2, 8, 35, 41 and 44 of kinds 0, 1, 2, 8 and 11 keep their velocity, which moveActor
	 * then damps by frictionDivisor each tick.
	 */
	private static void applyState(Actor a) {
		switch (a.kind) {
		case 0:
		case 1:
		case 2:
		case 8:
		case 11:
			switch (a.state) {
			case 2:
			case 8:
			case 35:
			case 41:
			case 44:
				a.keepVelocity = true;
				return;
			}
			a.keepVelocity = false;
			return;
		}
		a.keepVelocity = false;
	}

	/**
	 * Returns the tick length of state for actor. Kind 11 falls into the kind 2 cases, and both
	 * fall into the kinds 0, 1 and 8 rules.
	 */
	private static byte stateTimer(Actor actor, byte state) {
		timing: switch (actor.kind) {
		case 11:
			if (state == 44)
				return (byte) (random.nextInt() % spreadTotal / 2);
		case 2:
			switch (state) {
			case 1:
				return 0;
			case 38:
				// With fullScale 128 and spreadTotal 32 this is four times spreadOffset: 64 to
				// 124.
				return (byte) (actor.spreadOffset * fullScale / spreadTotal);
			}
		case 0:
		case 1:
		case 8:
			switch (state) {
			case 1:
				break;
			case 3:
			case 6:
			case 14:
			case 33:
			case 43:
				// Higher alert shortens the wait: spreadOffset 20 gives 20, 15 and 10 for levels
				// 0, 1 and 2. Above 2 it is 20 * 120 / 32 = 75, or 37 for kind 8.
				switch (actor.alertLevel) {
				case 0:
					return actor.spreadOffset;
				case 1:
					return (byte) (actor.spreadOffset * 3 / 4);
				case 2:
					return (byte) (actor.spreadOffset / 2);
				default:
					return (byte) (actor.spreadOffset * (actor.kind == 8 ? fastDelay : slowDelay) / spreadTotal);
				}
			case 24:
				return (byte) (actor.spreadOffset / 2);
			default:
				break timing;
			}
			return (byte) (actor.spreadOffset * (actor.kind == 8 ? fastDelay : slowDelay) / spreadTotal);
		case 3:
			break;
		default:
			return (byte) (frameData[state + (kindOffsets[actor.kind] >> 22 & 0x3FF)] >> 16 & 0xFF);
		}
		// Kind 3 and the unlisted states of kinds 0 to 11 reach here; state 6 lasts 100 ticks and
		// the rest use the table timer.
		if (state == 6)
			return 100;
		return (byte) (frameData[state + (kindOffsets[actor.kind] >> 22 & 0x3FF)] >> 16 & 0xFF);
	}

	/**
	 * The order is fixed: the overlay times out, the player moves, the action resolves, a marker
	 * under the player's cell fires its event, and then any sprite change runs the exit hook, the
	 * enter hook and the queued move.
	 */
	private static void updatePlayer(int keyCode, long elapsed) {
		player.frameCounter++;
		if (player.overlaySprite != 0) {
			player.overlayTimer++;
			if (player.overlayTimer >= GameMain.animDuration(player.overlaySprite)) {
				player.overlayTimer = 0;
				player.overlaySprite = 0;
			}
		}
		byte input = resolvePlayerAction(moveActor(player));
		short col = (short) (player.targetX / screenWidth);
		short row = (short) (player.targetY / screenWidth);
		short current = player.sprite;
		if (input == 15)
			GameMain.updateView();
		byte marker;
		// Markers are looked up by row then column; -1 means no marker here.
		if ((marker = findMarker(row, col)) != -1)
			applyEventCode(player, marker);
		short next;
		if ((next = nextPlayerSprite(input, current, keyCode, elapsed)) != current) {
			exitSprite(current);
			player.sprite = next;
			player.frameCounter = 0;
			enterSprite(next);
			// Exit and enter hooks only queue cell moves, so applying them here moves the player
			// once for the whole change.
			applyPendingMove();
		}
	}

	/**
	 * Sprites 140, 154 and 155 count as crouched: moveActor scans fewer rows for walls and
	 * sightBits lowers the player's head row.
	 */
	private static boolean isPlayerCrouching() {
		if (player.sprite != 140 && player.sprite != 154 && player.sprite != 155)
			return false;
		return true;
	}

	/**
	 * Tests the cell two rows above the player's feet row.
	 */
	private static boolean hasCeilingAt(int col) {
		if (tileAt(player.targetY / screenWidth - 2, col) == 1)
			return true;
		return false;
	}

	/**
	 * resetEnemies sends event 31 to every enemy, which returns them to state 0 unless kind 2 is
	 * in state 1. The player is then rebuilt by resetState and placed at the checkpoint.
	 */
	public static final void respawn(boolean resetEnemies) {
		respawning = true;
		health = 0;
		if (resetEnemies) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] != null)
					applyEventCode(enemies[i], 31);
			}
		}
		resetState();
		respawning = false;
		player.targetX = checkpointX;
		player.targetY = checkpointY;
		cameraFollow = true;
	}

	/**
	 * Picks the player's next sprite from the move result or queued hit in input, the current
	 * sprite and the key. It returns sprite unchanged when nothing applies, and may set targetRow
	 * and targetColumn for enterSprite.
	 */
	private static short nextPlayerSprite(byte input, short sprite, int keyCode, long elapsed) {
		int row = player.targetY / screenWidth;
		int col = player.targetX / screenWidth;
		byte tileHere = tileAt(row, col);
		int frontCol = player.facingLeft ? col - 1 : col + 1;
		byte tileFront = tileAt(row, frontCol);
		byte tileBelowHere = tileAt(row + 1, col);
		byte tileBelowFront = tileAt(row + 1, frontCol);
		byte tileBelowBack = tileAt(row + 1, player.facingLeft ? col + 1 : col - 1);
		byte tileAbove2 = tileAt(row - 2, col);
		byte tileBelow2 = tileAt(row + 2, col);
		byte tileFrontAbove3 = tileAt(row - 3, frontCol);
		byte tileFrontAbove4 = tileAt(row - 4, frontCol);
		// tick clamps health to maxHealth, so this fires only when the meter is exactly full.
		if (health / maxHealth == 1) {
			killPlayer();
			return sprite;
		}
		// tileBelow was left by the player's moveActor run just before.
		if (sprite == 151 && tileAbove2 == 0 && tileBelow == 2) {
			GameMain.keyHeld = true;
			return 164;
		}
		nearby = findTarget(player, 0);
		special: {
			// Input 7 is moveActor's falling code, 9 and 11 are landings, 10 a wall, 12 a kind 2
			// cell with no floor, 35 the sprite 183 landing, and 37/38 a queued hit.
			inputSwitch: switch (input) {
			case 7:
				// Grabs a ledge found by hasPath unless the fall since recordedY has reached
				// fastSpeed, 1760 units or almost 7 cells at width 256.
				if (sprite != 167 && hasPath() && player.hitPoints > 0 && player.targetY - recordedY < fastSpeed)
					return 156;
				if (keyCode == 8) {
					// Comparing squares tests the absolute speed against sprayHeight, 64 at width
					// 256.
					if (player.velocityX * player.velocityX <= sprayHeight * sprayHeight)
						return 166;
					return 137;
				}
				if (nearby != null && nearby.kind == 7)
					return 191;
				if (player.velocityY >= 0) {
					// The jump attack borrows weapon slot 4 and saves the current weapon for
					// clearSpecial to restore.
					if (keyCode == 1 && tileBelowHere != 1 && tileBelow2 != 1 && player.sprite == 141 && hasJumpAttack) {
						savedWeapon = weaponSelect;
						recordedY = player.targetY;
						weaponSelect = 4;
						GameMain.hudDirty = true;
						return 174;
					}
					return 141;
				}
				break special;
			case 9:
				if (sprite == 144)
					GameMain.keyHeld = true;
			case 11:
				switch (sprite) {
				case 137:
				case 138:
				case 141:
				case 166:
				case 191:
					// Landing more than five cells below recordedY gives sprite 200, which applies
					// fall damage; at width 256 a fall of 1600 units qualifies.
					if (Math.abs(player.targetY - recordedY) > tierOneRange * screenWidth)
						return 200;
					break;
				case 174:
				case 175:
					// Sprites 174 and 175 leave the input switch for the follow-up checks on the
					// sprite below.
					break inputSwitch;
				case 176:
					break;
				default:
					return 139;
				}
				return 192;
			case 10:
				break;
			case 12:
				if (tileFront == 0)
					return 157;
				return 139;
			case 35:
				return 186;
			case 37:
			case 38:
				if (attackReady) {
					if (isPlayerCrouching()) {
						if (input == 37)
							return 159;
						return 160;
					}
					if (input == 37)
						return 158;
					return 161;
				}
				break special;
			default:
				switch (sprite) {
				case 174:
				case 175:
					recordedY = player.targetY;
					if (nearby != null && nearby.kind != 2 && nearby.kind != 13 && nearby.kind != 28) {
						if (nearby.kind == 7)
							return 191;
						return 166;
					}
					// A landing from 174 or 175 becomes 176 on solid ground, or on a kind 2 cell
					// beside a solid one.
					if (tileBelowHere != 1 && (tileBelowHere != 1 || tileFront != 2)
							&& (tileFront != 1 || tileBelowHere != 2))
						break;
					return 176;
				}
				break special;
			}
			switch (sprite) {
			case 141:
			case 194:
			case 195:
				// An open cell above the front column at chest height lets the player pull up onto
				// the front cell.
				if (tileAt(row - 1, frontCol) == 0) {
					targetColumn = frontCol;
					targetRow = row;
					return 147;
				}
				break;
			case 174:
			case 175:
				if (hasPath())
					return 156;
				// The player reports a code 8 hit on itself: it loses pounceStrength hit points
				// and gets knockback against its facing through the usual hit path.
				hitActor(player, player, (byte) 8, pounceStrength, -pounceOffset);
				player.velocityX = player.facingLeft ? (short) -1024 : (short) 1024;
				if (tileBelowHere != 1 && tileBelowHere != 2)
					break;
				return 192;
			}
			return sprite;
		}
		// Input 2 means the sprite's animation has finished; frameTable gives the follow-on, and a
		// standing follow-on becomes a crouch under a low ceiling.
		if (input == 2) {
			short next;
			if ((next = frameTable[sprite - 129]) != -1 && next != 139)
				return next;
			if (next == 139) {
				if (hasCeilingAt(player.targetX / screenWidth))
					return 140;
				return 139;
			}
		}
		if (player.hitPoints <= 0 && sprite != 167)
			return 167;
		if (sprite == 182) {
			if (player.targetY < landY)
				return 185;
			return sprite;
		}
		// Keys act only when no move result or queued hit is pending (input 15), or during 141 and
		// 174.
		if (input == 15 || sprite == 174 || sprite == 141) {
			keys: switch (keyCode) {
			case 0:
				switch (sprite) {
				case 144:
				case 151:
					return 148;
				case 154:
					return 140;
				case 180:
				case 181:
					return 179;
				case 205:
					return 139;
				}
				break;
			case 1:
				switch (sprite) {
				case 139:
					// Example: feet on row 20 with row 17 solid and row 16 open gives height 3 and
					// sprite 145; heights 4 and 0 fall to 197, a plain jump, and -1 gives 193.
					if (tileHere != 2 && tileFront != 2) {
						byte height;
						if ((height = probeLedge((byte) 1, player.targetX / screenWidth)) == -1)
							height = probeLedge((byte) 1, player.targetX / screenWidth + (player.facingLeft ? -1 : 1));
						switch (height) {
						case -1:
							return 193;
						case 1:
							return 147;
						case 2:
							return 146;
						case 3:
							return 145;
						default:
							recordedY = player.targetY;
							return 197;
						}
					}
					return 202;
				case 140:
					if (hasCeilingAt(player.targetX / screenWidth)) {
						GameMain.keyHeld = true;
						return 140;
					}
					GameMain.keyHeld = true;
					return 139;
				case 143:
					if (tileFrontAbove3 == 0 && tileFrontAbove4 == 0)
						return 150;
					return 143;
				case 148:
					return 151;
				case 151:
					if (tileHere != 2) {
						GameMain.keyHeld = true;
						return 139;
					}
					break;
				case 178:
					return 180;
				case 179:
				case 180:
					// Climbing continues while the player is more than highTiles + 1 = 4 cells
					// below the climb target.
					if (player.targetY > respawnY + (highTiles + 1) * screenWidth)
						return 180;
					return 179;
				case 188:
					return 182;
				}
				break;
			case 2:
			case 5: {
				// forward is true when the key points the way the player already faces.
				boolean forward = player.facingLeft && keyCode == 2 || !player.facingLeft && keyCode == 5;
				switch (sprite) {
				case 139:
				case 178:
					break;
				case 140:
				case 154:
					if (forward && tileFront == 1)
						return 140;
					// Walking over an empty floor cell probes the drop: 1 to 3 rows gives 196,
					// deeper gives 149, and -1 falls through to the walk.
					if (tileBelowFront == 0) {
						switch (probeDrop((short) fastSpeed, player.facingLeft)) {
						case -1:
							break;
						case 1:
						case 2:
						case 3:
							return 196;
						default:
							return 149;
						}
					}
					if (forward)
						return 154;
					return 155;
				case 144:
				case 148:
				case 151:
					if (!forward)
						player.facingLeft = !player.facingLeft;
					break keys;
				case 174:
					GameMain.keyHeld = true;
					if (!forward)
						return 175;
					break keys;
				case 179:
					GameMain.keyHeld = true;
					if (!forward) {
						player.facingLeft = !player.facingLeft;
						break keys;
					}
					if (player.velocityY == 0)
						return 162;
					break keys;
				case 188:
					GameMain.keyHeld = true;
					return 182;
				case 205:
					if (!player.keepVelocity) {
						player.velocityX = player.facingLeft ? (short) -1536 : (short) 1536;
						break;
					}
					player.keepVelocity = false;
					break;
				default:
					break keys;
				}
				if (!forward)
					return 189;
				// A ceiling two rows up at the next position forces the crouched walk, unless the
				// next cell at feet level is solid.
				if (hasCeilingAt((player.targetX + player.velocityX) / screenWidth)
						&& tileAt(player.targetY / screenWidth, (player.targetX + player.velocityX) / screenWidth) != 1)
					return 154;
				if (tileFront != 1 && tileFront != 3) {
					// Standing at an edge with no floor ahead steps down into the front column
					// through 196.
					if (sprite == 139 && tileBelowFront == 0) {
						targetColumn = player.facingLeft ? col - 1 : col + 1;
						return 196;
					}
					if (GameMain.highlight)
						GameMain.highlight = false;
					return 205;
				}
				return 139;
			}
			case 6:
				switch (sprite) {
				case 139:
				case 178:
					GameMain.keyHeld = true;
					return 140;
				case 140:
					// A downed guard of kind 0, 1 or 8 close by on the same row is revived through
					// 207.
					if (findDownedAlly())
						return 207;
					if (tileBelowHere != 2 && tileBelowFront != 2) {
						if (tileBelowFront == 0) {
							switch (probeDrop((short) fastSpeed, player.facingLeft)) {
							case -1:
								break keys;
							case 1:
							case 2:
							case 3:
								return 196;
							default:
								return 149;
							}
						}
						// With nothing below ahead, the cell behind is probed the same way, and a
						// deep drop gives sprite 142.
						if (tileBelowBack == 0) {
							switch (probeDrop((short) fastSpeed, !player.facingLeft)) {
							case -1:
								break;
							case 1:
							case 2:
							case 3:
								return 196;
							default:
								return 142;
							}
						}
						break;
					}
					return 201;
				case 143:
					GameMain.keyHeld = true;
					return 165;
				case 144:
					if (tileHere != 2)
						return 139;
					break;
				case 148:
					return 144;
				case 179:
				case 181:
					if (tileBelowHere != 1)
						return 181;
					return 141;
				case 205:
					return 140;
				}
				break;
			case 8:
			case 53:
				switch (sprite) {
				case 139:
				case 178:
				case 205:
					GameMain.keyHeld = true;
					// type 1 uses the wider defaultRange box. A victim facing away or in state 9
					// takes the silent attack 135.
					candidate = findTarget(player, 1);
					if (candidate != null) {
						nearby = candidate;
						if (candidate.facingLeft == player.facingLeft || candidate.state == 9)
							return 135;
					}
					return 129;
				case 140:
					if (hasCeilingAt(player.targetX / screenWidth)) {
						GameMain.keyHeld = true;
						return 140;
					}
					GameMain.keyHeld = true;
					return 139;
				case 144:
				case 151:
					return 148;
				case 179:
					GameMain.keyHeld = true;
					if (tileAt(row + 1, col) == 0 && tileAt(row + 2, col) == 0)
						return 184;
					break;
				}
				break;
			case 9:
				switch (sprite) {
				case 139:
				case 178:
				case 205:
					GameMain.hudDirty = true;
					switch (weaponSelect) {
					case 1: {
						int throwCol;
						if (player.facingLeft)
							throwCol = player.targetX / screenWidth - 1;
						else
							throwCol = player.targetX / screenWidth + 1;
						// A solid cell two rows up in the throw column blocks the throw, as does
						// having no ammo.
						if (tileAt(player.targetY / screenWidth - 2, throwCol) == 1)
							break;
						if (ammoA > 0) {
							GameMain.keyHeld = true;
							GameMain.playSound((byte) 10);
							return 131;
						}
						GameMain.keyHeld = true;
						break;
					}
					case 2:
						if (ammoB > 0)
							return 172;
						GameMain.keyHeld = true;
						break;
					case 3:
						// With jumpPending set, only the lateral search may find a climb target.
						if (jumpPending) {
							if (findRespawnAlt())
								return 188;
							break;
						}
						if (findRespawn())
							return 177;
						if (findRespawnAlt())
							return 188;
						break;
					}
					break;
				case 140:
					if (hasCeilingAt(player.targetX / screenWidth)) {
						GameMain.keyHeld = true;
						return 140;
					}
					GameMain.keyHeld = true;
					GameMain.hudDirty = true;
					switch (weaponSelect) {
					case 1: {
						int throwCol;
						if (player.facingLeft)
							throwCol = player.targetX / screenWidth - 1;
						else
							throwCol = player.targetX / screenWidth + 1;
						if (tileAt(player.targetY / screenWidth - 2, throwCol) == 1)
							break;
						if (ammoA > 0) {
							GameMain.keyHeld = true;
							GameMain.playSound((byte) 10);
							return 133;
						}
						GameMain.keyHeld = true;
						break;
					}
					case 2:
						if (ammoB > 0)
							return 173;
						GameMain.keyHeld = true;
						break;
					case 3:
						if (jumpPending) {
							if (findRespawnAlt())
								return 188;
							break;
						}
						if (findRespawn())
							return 177;
						if (findRespawnAlt())
							return 188;
						break;
					}
					return 139;
				case 144:
				case 151:
					return 148;
				}
				break;
			case 48:
				if (GameMain.debugEnabled) {
					flyByFull = !flyByFull;
					GameMain.keyHeld = true;
				}
				break;
			}
		}
		return sprite;
	}

	/**
	 * Finds the first enemy of kind 0, 1 or 8 in state 1 on the player's y and within helpRange (2
	 * cells), and stores it in player.target for sprite 207.
	 */
	private static boolean findDownedAlly() {
		for (int i = 0; i < enemies.length; i++) {
			Actor a1;
			if (enemies[i] != null && ((a1 = enemies[i]).kind == 1 || a1.kind == 0 || a1.kind == 8) && a1.state == 1
					&& a1.targetY == player.targetY
					&& (long) (player.targetX - a1.targetX) * (player.targetX - a1.targetX) <= helpRange * helpRange) {
				player.target = a1;
				return true;
			}
		}
		return false;
	}

	/**
	 * When an actor drops its target, a nearby target of kind 0, 1 or 8 in state 23 on the same y
	 * gets action 33 queued.
	 */
	private static void notifyTarget(Actor actor) {
		Actor t;
		if (((t = actor.target).kind == 1 || t.kind == 0 || t.kind == 8) && t.state == 23 && t.targetY == actor.targetY
				&& (actor.targetX - t.targetX) * (actor.targetX - t.targetX) <= helpRange * helpRange) {
			t.queueAction((byte) 33);
		}
	}

	/**
	 * Runs for the sprite being left, before enterSprite for the new one; it can queue cell moves
	 * and snap bits for applyPendingMove.
	 */
	private static void exitSprite(short sprite) {
		player.stunned = false;
		int col = player.targetX / screenWidth;
		byte tileFront = tileAt(player.targetY / screenWidth, player.facingLeft ? col - 1 : col + 1);
		switch (sprite) {
		case 130:
			return;
		case 131:
		case 133:
			// The throw leaves the hand when the throw sprite ends, not when it starts.
			spawnProjectile();
			return;
		case 141:
			groundY = player.targetY;
			return;
		case 142:
		case 149:
			// Steps one cell against the facing and landTiles + 1 = 3 rows down, snapped to the
			// cell's start and the row's bottom.
			if (player.facingLeft) {
				pendingHorizontal = 1;
				moveFlags |= 2;
			} else {
				pendingHorizontal = -1;
				moveFlags |= 4;
			}
			pendingVertical = landTiles + 1;
			moveFlags |= 0x10;
			GameMain.keyHeld = true;
			return;
		case 158:
		case 159:
		case 160:
		case 161:
			player.velocityX = 0;
			break;
		case 168:
		case 170:
			GameMain.shakeX = 1;
			GameMain.shakeY = -1;
			return;
		case 169:
		case 171:
			GameMain.shakeX = 0;
			GameMain.shakeY = 0;
			return;
		case 172:
		case 173:
			GameMain.playSound((byte) 9);
			GameMain.keyHeld = true;
			return;
		case 182:
			moveFlags |= 0x10;
			return;
		case 183:
			moveFlags |= 0x40;
			return;
		case 186: {
			boolean hit = false;
			// Each hit clears the victim's active flag, and findTarget skips inactive actors, so
			// the loop ends once every overlapping enemy is hit; stompCount rises once per stomp.
			while ((candidate = findTarget(player, 0)) != null) {
				hit = true;
				hitActor(player, candidate, (byte) 6, pushStrength, pushOffsetF);
			}
			if (hit) {
				stompCount++;
				return;
			}
			break;
		}
		case 188: {
			player.targetX = respawnX;
			// At width 256, landOffset is 928; feet at 4095 and respawnY 2559 give (2559 - 4095 +
			// 928) / 256 = -2 rows, with division truncating toward zero.
			pendingVertical = (respawnY - player.targetY + landOffset) / screenWidth;
			moveFlags |= 0x10;
			return;
		}
		case 197:
			return;
		case 201:
			pendingVertical = 2;
			moveFlags |= 0x10;
			return;
		case 205:
			if (tileFront != 3 && tileFront != 1)
				break;
			moveFlags |= 1;
			return;
		case 207:
			// Revives the saved target once, unless it already has action 32 queued. In level 17 a
			// revived kind 8 also counts a wave and opens its gates through event 54 on items[0].
			if (player.target != null && player.target.state == 1 && player.target.pendingAction != 32) {
				player.target.queueAction((byte) 32);
				if (player.target.kind == 8 && GameMain.currentLevel == 17) {
					waveCount++;
					recordedWave = waveCount;
					applyEventCode(items[0], 54);
				}
			}
			player.target = null;
			return;
		}
	}

	/**
	 * Runs for the sprite just chosen. It resets the per-sprite flags, then sets velocity, facing,
	 * hits and queued cell moves for that sprite.
	 */
	private static void enterSprite(short sprite) {
		int row = player.targetY / screenWidth;
		int col = player.targetX / screenWidth;
		int frontCol = player.facingLeft ? col - 1 : col + 1;
		boolean wasDashing = dashing;
		player.keepVelocity = false;
		attackReady = false;
		moveAllowed = true;
		dashing = false;
		switch (sprite) {
		case 158:
		case 159:
		case 160:
		case 161:
		case 200:
			player.keepVelocity = true;
			break;
		}
		switch (sprite) {
		case 175:
			player.velocityX = 0;
		case 137:
		case 138:
		case 141:
		case 174:
		case 176:
		case 194:
		case 195:
			dashing = true;
			break;
		case 166:
			dashing = true;
			player.velocityY = 2048;
			break;
		case 191:
			dashing = true;
			player.velocityX = player.facingLeft ? (short) -1024 : (short) 1024;
			player.velocityY = 1024;
			break;
		default:
			if (!player.keepVelocity)
				player.velocityX = 0;
			player.velocityY = 0;
			break;
		}
		// recordedY marks where a dash or jump starts, except for the drop attack 166.
		if (dashing && !wasDashing && sprite != 166)
			recordedY = player.targetY;
		// Hits may interrupt these sprites (resolvePlayerAction acts on 37 and 38 only while
		// attackReady is set).
		switch (sprite) {
		case 130:
		case 132:
		case 133:
		case 134:
		case 135:
		case 136:
		case 139:
		case 140:
		case 154:
		case 155:
		case 189:
		case 190:
		case 205:
		case 206:
		case 207:
			attackReady = true;
			break;
		}
		// In these sprites hitActor sets knockback to 0, so hits do not push the player.
		switch (sprite) {
		case 142:
		case 143:
		case 144:
		case 145:
		case 146:
		case 147:
		case 148:
		case 149:
		case 150:
		case 151:
		case 152:
		case 153:
		case 156:
		case 157:
		case 162:
		case 163:
		case 164:
		case 165:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 184:
		case 185:
		case 186:
		case 187:
		case 188:
		case 201:
		case 202:
			moveAllowed = false;
			break;
		}
		// Sprites 130 and a missed 136 break out to the melee hit at the end; 145 to 147 go to the
		// climb snap; 162 and 163 go to the leap velocity.
		punch: {
			hop: {
				switch (sprite) {
				case 129:
				case 135:
					if (nearby != null) {
						faceAndSteer(player, nearby);
						nearby = null;
						return;
					}
					return;
				case 130:
					break punch;
				case 131:
				case 133:
					return;
				case 136:
					candidate = findTarget(player, 2);
					if (candidate != null) {
						// A hit from behind with stompOffset counts toward silentHitCount and
						// costs damageSmall of the meter.
						hitActor(player, candidate, (byte) 1, knockBackC, stompOffset);
						candidate = null;
						return;
					}
					break punch;
				case 137:
					nearby = findTarget(player, 0);
					if (nearby != null) {
						// Closes in on a target more than one cell away, stopping slideDistance
						// short, at half the gap per tick.
						if (nearby.kind != 2 && nearby.kind != 7 && (nearby.targetX - player.targetX)
								* (nearby.targetX - player.targetX) > closeRange * closeRange)
							player.velocityX += (short) ((nearby.targetX - player.targetX
									+ (player.facingLeft ? slideDistance : -slideDistance)) / velocityDivisor);
						if ((nearby.targetY - player.targetY) * (nearby.targetY - player.targetY) > slideDistance * slideDistance)
							player.velocityY += (short) ((nearby.targetY - player.targetY - slideDistance) / velocityDivisor);
						nearby = null;
						return;
					}
					return;
				case 138:
					candidate = findTarget(player, 0);
					if (candidate != null) {
						if (candidate.facingLeft == player.facingLeft) {
							hitActor(player, nearby, (byte) 1, knockBackC, jumpGapX);
							return;
						}
						hitActor(player, nearby, (byte) 0, knockBackB, jumpGapX);
						return;
					}
					return;
				case 143:
					player.stunned = true;
					return;
				case 144:
					player.velocityY = 1536;
					return;
				case 145:
					break hop;
				case 146:
				case 147:
					if (player.facingLeft)
						pendingHorizontal = targetColumn - col;
					else
						pendingHorizontal = targetColumn - col;
					// Example: feet at column 10, row 20 and a ledge top at column 11, row 18 give
					// one cell over and three rows up, so the feet rest on row 17 above the solid
					// cell.
					pendingVertical = targetRow - row - 1;
					break hop;
				case 149:
					player.facingLeft = !player.facingLeft;
					return;
				case 150:
					if (player.facingLeft)
						pendingHorizontal = -1;
					else
						pendingHorizontal = 1;
					moveFlags |= 1;
					moveFlags |= 0x10;
					pendingVertical = -landTiles - 1;
					GameMain.keyHeld = true;
					return;
				case 151:
					player.velocityY = -1536;
					return;
				case 153:
					killPlayer();
					return;
				case 154:
					player.velocityX = (short) (player.facingLeft ? -512 : 512);
					return;
				case 155:
				case 175:
				case 189:
					player.facingLeft = !player.facingLeft;
					return;
				case 156:
					if (player.facingLeft) {
						moveFlags |= 2;
						pendingHorizontal = targetColumn - col + 1;
					} else {
						moveFlags |= 4;
						pendingHorizontal = targetColumn - col - 1;
					}
					// Hangs on the ledge found by hasPath: one cell short of it in x and landTiles
					// rows below its top.
					pendingVertical = targetRow - row + landTiles;
					moveFlags |= 0x10;
					clearSpecial();
					player.stunned = true;
					return;
				case 157:
					moveFlags |= 8;
					clearSpecial();
					return;
				case 162:
					break;
				case 163:
					player.facingLeft = !player.facingLeft;
					break;
				case 164:
					pendingVertical = -2;
					moveFlags |= 0x10;
					return;
				case 165:
					moveFlags |= 0x20;
					pendingVertical = 1;
					return;
				case 166:
					nearby = findTarget(player, 0);
					if (nearby != null) {
						if (nearby.targetX / 256 == player.targetX / 256)
							player.velocityX = 0;
						// Drops onto the target from nearRange above its feet and deals a code 5
						// hit, which costs damageLarge of the meter.
						player.targetY = nearby.targetY - nearRange;
						hitActor(player, nearby, (byte) 5, knockBackD, pushOffsetE);
						nearby = null;
						return;
					}
					return;
				case 168:
				case 170:
					firing = true;
					if (!allWeapons) {
						GameMain.hudDirty = true;
						ammoB--;
						return;
					}
					return;
				case 169:
				case 171:
					firing = false;
					return;
				case 174:
					recordedY = player.targetY;
					if (player.facingLeft) {
						player.velocityX = -1024;
						return;
					}
					player.velocityX = 1024;
					return;
				case 176:
					player.velocityX = 0;
					return;
				case 179:
					player.stunned = true;
					return;
				case 180:
					player.velocityY = -2048;
					player.stunned = true;
					return;
				case 181:
					player.velocityY = 2048;
					player.stunned = true;
					return;
				case 182:
					player.velocityY = -2048;
					player.stunned = true;
					return;
				case 183:
					player.velocityY = 3072;
					player.stunned = true;
					return;
				case 184:
					player.stunned = true;
					landY = player.targetY;
					return;
				case 185:
				case 186:
				case 187:
					player.stunned = true;
					return;
				case 188:
					return;
				case 191:
					if (nearby != null) {
						player.targetX = nearby.targetX;
						player.targetY = nearby.targetY - pitDropOffset;
						nearby.facingLeft = !player.facingLeft;
						hitActor(player, nearby, (byte) 5, knockBackD, 0);
						nearby = null;
						return;
					}
					return;
				case 192:
					clearSpecial();
					return;
				case 193:
					GameMain.keyHeld = true;
					return;
				case 194:
					player.velocityX = player.facingLeft ? (short) -1792 : (short) 1792;
					player.velocityY = -2304;
					return;
				case 196: {
					boolean turn = true;
					// Scans fastSpeed/screenWidth+1 rows below column targetColumn (8 at width 256).
					// The player turns unless a kind 1 tile is found.
					for (int i = 1; i <= fastSpeed / screenWidth + 1 && turn; i++) {
						if (tileAt(row + i, targetColumn) == 1)
							turn = false;
					}
					if (turn)
						player.facingLeft = !player.facingLeft;
					pendingHorizontal = targetColumn - col;
					pendingVertical = 1;
					moveFlags |= 1;
					player.velocityY = 4;
					GameMain.keyHeld = true;
					return;
				}
				case 197:
					GameMain.keyHeld = true;
					pendingHorizontal = targetColumn - col + (player.facingLeft ? 1 : -1);
					moveFlags |= 0x10;
					moveFlags |= player.facingLeft ? 2 : 4;
					return;
				case 198:
				case 199:
					player.velocityY = -1024;
					return;
				case 200: {
					clearSpecial();
					int fall;
					// Fall distance tiers, from the largest down; see the tier constants for the
					// amounts.
					if ((fall = Math.abs(player.targetY - recordedY)) >= tierFourRange * screenWidth) {
						player.hitPoints -= tierThreeDamage;
						clearSpecial();
						return;
					}
					if (fall >= tierThreeRange * screenWidth) {
						player.hitPoints -= tierTwoDamage;
						clearSpecial();
						return;
					}
					if (fall >= tierTwoRange * screenWidth) {
						player.hitPoints -= tierOneDamage;
						clearSpecial();
						return;
					}
					if (fall >= tierOneRange * screenWidth)
						player.hitPoints -= tierZeroDamage;
					clearSpecial();
					return;
				}
				case 201:
					if (tileAt(row + 1, frontCol) == 2)
						pendingHorizontal = player.facingLeft ? -1 : 1;
					moveFlags |= 8;
					return;
				case 202:
					if (tileAt(row, frontCol) == 2)
						pendingHorizontal = player.facingLeft ? -1 : 1;
					moveFlags |= 8;
					clearSpecial();
					return;
				case 205:
					player.velocityX = player.facingLeft ? (short) -1536 : (short) 1536;
					return;
				case 207:
					if (player.target != null) {
						player.facingLeft = player.targetX > player.target.targetX;
						// If the ally is more than helpOffset (one cell) away, the player jumps to
						// helpOffset beside it.
						if ((player.target.targetX - player.targetX) * (player.target.targetX - player.targetX) > helpOffset
								* helpOffset) {
							player.targetX = player.target.targetX + (player.facingLeft ? helpOffset : -helpOffset);
							return;
						}
					}
					return;
				default:
					return;
				}
				if (player.facingLeft)
					player.velocityX = -1536;
				else
					player.velocityX = 1536;
				player.velocityY = -512;
				clearSpecial();
				return;
			}
			// The climb ends centred in its cell with the feet on the row's bottom.
			moveFlags |= 0x10;
			moveFlags |= 1;
			GameMain.keyHeld = true;
			clearSpecial();
			return;
		}
		// Melee swing: the first enemy in the player's box takes a code 0 hit with knockBackA.
		candidate = findTarget(player, 0);
		if (candidate != null) {
			hitActor(player, candidate, (byte) 0, knockBackA, jumpOffsetY);
			candidate = null;
			return;
		}
	}

	/**
	 * Turns mover toward goal. Beyond adjacencyRange it sets a speed that closes the gap minus
	 * that range over velocityDivisor, or 0 if the gap points against the facing. Example at width
	 * 256: x 1000 to 2000 gives (1000 - 128) / 2 = 436.
	 */
	private static void faceAndSteer(Actor mover, Actor goal) {
		mover.facingLeft = mover.targetX > goal.targetX;
		if ((goal.targetX - mover.targetX) * (goal.targetX - mover.targetX) > adjacencyRange * adjacencyRange) {
			int gap = goal.targetX - mover.targetX + (mover.facingLeft ? adjacencyRange : -adjacencyRange);
			mover.velocityX = (gap < 0) != mover.facingLeft ? (short) 0 : (short) (gap / velocityDivisor);
		}
	}

	/**
	 * Ends the highlight and jump state, and gives back the weapon borrowed by the jump attack.
	 */
	private static void clearSpecial() {
		GameMain.highlight = false;
		jumpPending = false;
		GameMain.highlightIndex = -1;
		if (weaponSelect == 4) {
			GameMain.hudDirty = true;
			weaponSelect = savedWeapon;
		}
	}

	private static void killPlayer() {
		// A full meter sends event 30; any other death sends 29, which shows a lives notice.
		applyEventCode(player, health >= maxHealth ? 30 : 29);
		stopTimerA();
		cameraFollow = false;
	}

	/**
	 * Cell moves go first, then the snap bits act on the moved position. Example: flag 0x10 at
	 * width 256 turns y 5000 into 19 * 256 + 255 = 5119.
	 */
	private static void applyPendingMove() {
		if (pendingVertical != 0) {
			player.targetY += pendingVertical * screenWidth;
			pendingVertical = 0;
		}
		if (pendingHorizontal != 0) {
			player.targetX += pendingHorizontal * screenWidth;
			pendingHorizontal = 0;
		}
		if (moveFlags != 0) {
			if ((moveFlags & 1) == 1)
				player.targetX = player.targetX / screenWidth * screenWidth + halfWidth;
			if ((moveFlags & 4) == 4)
				player.targetX = player.targetX / screenWidth * screenWidth + (screenWidth - 256);
			if ((moveFlags & 2) == 2)
				player.targetX = player.targetX / screenWidth * screenWidth;
			if ((moveFlags & 8) == 8) {
				if (player.facingLeft)
					player.targetX = player.targetX / screenWidth * screenWidth + leftEdge - 256 + margin;
				else
					player.targetX = player.targetX / screenWidth * screenWidth + leftEdge + margin;
			}
			if ((moveFlags & 0x10) == 16)
				player.targetY = player.targetY / screenWidth * screenWidth + rightEdge;
			if ((moveFlags & 0x20) == 32)
				player.targetY = player.targetY / screenWidth * screenWidth;
			if ((moveFlags & 0x40) == 64)
				player.targetY = player.targetY / screenWidth * screenWidth + halfWidth;
			moveFlags = 0;
		}
	}

	/**
	 * Precedence rises from 15 (nothing), to 2 (animation finished with a follow-on), to
	 * moveActor's code, to a queued front or back hit (37/38) when an attacker is recorded. Codes
	 * 36 and 39 only push.
	 */
	private static byte resolvePlayerAction(byte input) {
		byte action = 15;
		if (frameTable[player.sprite - 129] != -1
				&& player.frameCounter >= GameMain.animDuration(player.sprite))
			action = 2;
		if (input != 0)
			action = input;
		if (player.pendingAction != 0) {
			int push = knockback;
			switch (player.pendingAction) {
			case 37:
			case 38:
				if (attacker != null)
					action = player.pendingAction;
			case 36:
			case 39:
				if (attacker != null) {
					player.keepVelocity = true;
					player.wasFacingLeft = player.targetX > attacker.targetX;
					player.overlayTimer = 0;
					// Each value lies between -(aimSpread - 1) and aimSpread - 1: at width 256,
					// -95 to 95.
					aimOffsetX = random.nextInt() % aimSpread;
					aimOffsetY = random.nextInt() % aimSpread;
					if (attacker.kind == 11)
						player.overlaySprite = 126;
					else
						player.overlaySprite = 125;
					// Example: push 256 while not dashing gives 128; while dashing, knockbackStep
					// (32) is added instead, and the result is then clamped to hurlSpeedMax.
					if (!dashing)
						player.velocityX = (short) (push / velocityScale);
					else
						player.velocityX += push > 0 ? knockbackStep : -knockbackStep;
					if (player.velocityX > hurlSpeedMax)
						player.velocityX = (short) hurlSpeedMax;
					if (player.velocityX < -hurlSpeedMax)
						player.velocityX = (short) -hurlSpeedMax;
					attacker = null;
				}
				break;
			}
			player.pendingAction = 0;
		}
		return action;
	}

	/**
	 * Runs the kind's checks against this tick's move code and sets eventCode. Kinds 0, 1, 2, 8
	 * and 11 also refresh their sight bits, and kind 7 copies the player's facing.
	 */
	private static void updateFrame(Actor actor, byte move) {
		int stride = 1;
		switch (actor.kind) {
		case 0:
		case 1:
		case 2:
		case 8:
		case 11:
			actor.awareness = sightBits(actor, player, actor.facingLeft);
			stride = 5;
			break;
		case 7:
			actor.facingLeft = player.facingLeft;
			stride = 5;
			break;
		}
		byte[] checks = kindChecks[actor.kind];
		// kindOffsets packs three offsets per kind: bits 22 to 31 index frameData, bits 12 to 21
		// index checkFlags and bits 0 to 11 index indexTable.
		int flagBase = kindOffsets[actor.kind] >>> 12 & 0x3FF;
		// Checks run in list order, and each passing check overwrites eventCode, so the last
		// passing check of a kindChecks entry wins.
		for (int n = 0; n < checks.length; n++) {
			byte check;
			// checkFlags holds one bit per check for each state, at byte flagBase + state*stride +
			// check/8, bit check%8. Stride 5 gives a state 40 bits and stride 1 gives 8. Kinds at
			// stride 1 may therefore list only checks 0 to 7, plus 41, which skips this test.
			// Example: stride 5, state 3, check 17 reads byte flagBase+17, bit 1.
			if ((check = checks[n]) == 41 || (checkFlags[flagBase + actor.state * stride + check / 8] & 1 << check % 8) != 0) {
				switch (check) {
				case 2:
					// Only states with a nonzero table timer count down; reaching 0 raises code 2.
					if ((frameData[actor.state + (kindOffsets[actor.kind] >> 22 & 0x3FF)] >> 16 & 0xFF) > 0) {
						actor.animationTimer--;
						if (actor.animationTimer <= 0)
							eventCode = 2;
					}
					break;
				case 3:
					// Each tick, every live active enemy other than kinds 2 and 13 that overlaps
					// this actor's rangeJump box takes a code 5 hit of spreadDamage. Move code 9
					// (a landing) then raises code 3.
					for (int i = 0; i < enemies.length && enemies[i] != null; i++) {
						Actor other;
						if ((other = enemies[i]).kind != 2 && other.active && other.kind != 13 && other.hitPoints > 0
								&& boxesOverlap(rangeJump, actor, rangeLong, other))
							hitActor(actor, other, (byte) 5, spreadDamage, 0);
					}
					if (move == 9)
						eventCode = 3;
					break;
				case 4:
					// Fires when the player stands on top of the actor's span.
					if (overlapsPlayer(actor))
						eventCode = 4;
					break;
				case 6:
					if (boxesOverlap(rangeLong, player, rangeWall, actor))
						eventCode = 6;
					break;
				case 14:
					// A zero limit turns off that side.
					if (actor.leftLimit != 0 && actor.facingLeft && actor.targetX <= actor.leftLimit)
						eventCode = 14;
					if (actor.rightLimit != 0 && !actor.facingLeft && actor.targetX >= actor.rightLimit)
						eventCode = 14;
					break;
				case 16:
					// awareness holds the bits from sightBits; any bit means the
					// player is seen this tick.
					if (player.hitPoints > 0 && actor.awareness > 0) {
						hitCount++;
						if (health * 100 / maxHealth > 50)
							aware = true;
						actor.lockX = player.targetX;
						actor.target = player;
						eventCode = 16;
					}
					break;
				case 17:
					// Kind 2 passes this check on any move; other kinds pass only on a wall hit
					// (move code 10).
					if (move != 10 && actor.kind != 2)
						break;
					eventCode = check;
					break;
				case 18:
					if (move == 13)
						eventCode = 18;
					break;
				case 20:
					if (move == 9 && actor.hitPoints == 0)
						eventCode = 20;
					break;
				case 21:
					if ((frameData[actor.state + (kindOffsets[actor.kind] >> 22 & 0x3FF)] >> 16 & 0xFF) > 0
							&& actor.alertLevel > 0 && actor.animationTimer <= 0)
						eventCode = 21;
					break;
				case 23:
					if (alerted)
						eventCode = 23;
					break;
				case 24:
					if (aware)
						eventCode = 24;
					break;
				case 25: {
					int row = actor.targetY / screenWidth;
					int col = actor.targetX / screenWidth;
					boolean clear = true;
					for (int i = 0; i < enemies.length; i++) {
						Actor other;
						int dx;
						// A downed enemy on the same y, ahead of the actor, becomes the target
						// when no solid cell lies in this row between them.
						if (enemies[i] != null && GameMain.isOnScreen((other = enemies[i]).targetX, other.targetY)
								&& other.hitPoints <= 0 && other.targetY == actor.targetY
								&& ((dx = other.targetX - actor.targetX) >= 0 && !actor.facingLeft
										|| dx <= 0 && actor.facingLeft)) {
							int step;
							if (dx >= 0)
								step = 1;
							else
								step = -1;
							int endCol = other.targetX / screenWidth;
							for (int c = col; c != endCol + step; c += step) {
								if (tileAt(row, c) == 1)
									clear = false;
							}
							if (clear) {
								actor.lockX = other.targetX;
								actor.target = other;
								eventCode = 25;
							}
						}
					}
					break;
				}
				case 26:
					if (actor.target == player && actor.awareness == 0) {
						// Losing sight aims at where the player is heading: x plus velocityX times
						// aimFactor.
						actor.lockX = player.targetX + player.velocityX * aimFactor;
						actor.target = null;
						eventCode = 26;
					}
					break;
				case 27:
				case 28: {
					int dist;
					if ((dist = actor.targetX - actor.savedX) < 0)
						dist = -dist;
					// Close enough to savedX means within runSpeed, 64 units at width 256.
					if (dist < runSpeed + 1)
						eventCode = check;
					break;
				}
				case 30:
					if (firing)
						eventCode = 30;
					break;
				case 31:
					if (respawning)
						eventCode = 31;
					break;
				case 34: {
					int reach = rangeSquaredA;
					if (actor.kind == 11)
						reach = rangeSquaredB;
					// rangeSquaredA is (2 cells)², so this compares squared distance directly: at
					// width 256, up to 512 units (1024 for kind 11). It reacts to attack sprites
					// only.
					if (actor.awareness > 0 && (long) (actor.targetX - player.targetX) * (actor.targetX - player.targetX) <= reach) {
						switch (player.sprite) {
						case 129:
						case 131:
						case 137:
						case 138:
						case 141:
						case 166:
						case 186:
						case 194:
						case 195:
							eventCode = 34;
							break;
						}
					}
					break;
				}
				case 41:
					// A queued action takes effect only if the current state has that code's check
					// bit; it then clears.
					if (actor.pendingAction != 0 && (checkFlags[flagBase + actor.state * stride + actor.pendingAction / 8]
							& 1 << actor.pendingAction % 8) != 0) {
						eventCode = actor.pendingAction;
						actor.pendingAction = 0;
					}
					break;
				}
			}
		}
	}

	/**
	 * True when the player's x lies within spanTiles cells to the right of the actor's x and the
	 * feet are exactly one cell above the actor's y.
	 */
	private static boolean overlapsPlayer(Actor a1) {
		if (player.targetX >= a1.targetX
				&& player.targetX <= a1.targetX + spanTiles * screenWidth
				&& player.targetY == a1.targetY - screenWidth)
			return true;
		return false;
	}

	// Moves the actor by its velocity and returns a collision code for the state machine.
	private static byte moveActor(Actor actor) {
		// The cell before the move decides code 12 below.
		byte tileStart = tileAt(actor.targetY / screenWidth, actor.targetX / screenWidth);
		actor.targetX += actor.velocityX;
		actor.targetY += actor.velocityY;
		// Results: 0 none, 7 falling, 9 landed, 10 wall, 11 wall and landed, 12 player in a kind 2
		// cell with no floor, 13 non-player about to walk off a floor, and 35 from the sprite 183
		// branch.
		int result = 0;
		boolean isPlayer = actor.kind == 9;
		if (actor.stunned && actor.sprite != 183) {
			return 0;
		}
		int col = actor.targetX / screenWidth;
		int row = actor.targetY / screenWidth;
		byte tileBody = tileAt(row, col);
		int frontCol = actor.facingLeft ? col - 1 : col + 1;
		byte tileFront = tileAt(row, frontCol);
		if (actor.sprite == 183) {
			if (tileAt(row + 1, col) == 1)
				return 35;
			return 0;
		}
		if (actor.velocityX != 0) {
			int scanTop;
			// The wall scan covers the rows of the body: three, or two when the player is crouched
			// or dashing.
			if (actor.kind == 9 && (isPlayerCrouching() || dashing)) {
				scanTop = row - (dashTiles - 1);
			} else {
				scanTop = row - (highTiles - 1);
			}
			short edge;
			int step;
			if (actor.velocityX < 0) {
				edge = halfWidth;
				step = 1;
			} else {
				edge = (short) (screenWidth - screenWidth / 2);
				step = -1;
			}
			// A non-player with an empty cell below stops with code 13 instead, which keeps it
			// from walking off edges.
			if (isPlayer || tileAt(row + 1, col) != 0) {
				for (; scanTop <= row; scanTop++) {
					byte t;
					if ((t = tileAt(scanTop, col)) == 1 || t == 3) {
						result = 10;
						break;
					}
				}
			} else {
				result = 13;
			}
			// On a wall the actor is set back one cell against its motion and placed in the middle
			// of that cell.
			if (result != 0) {
				col += step;
				int newFront = frontCol + step;
				actor.targetX = col * screenWidth + edge;
				tileBody = tileAt(row, col);
				tileFront = tileAt(row, newFront);
			}
		}
		// Moving vertically into a solid cell lifts the actor one row, with the feet on the row's
		// last unit.
		if (actor.velocityY != 0
				&& (tileBody == 1 || tileBody == 2 && tileFront == 1 || tileBody == 1 && tileFront == 2)) {
			if (result == 10) {
				result = 11;
			} else {
				result = 9;
			}
			attackReady = true;
			row--;
			actor.targetY = row * screenWidth + rightEdge;
			tileBody = tileAt(row, col);
		}
		tileAtBody = tileBody;
		tileBelow = tileAt(row + 1, col);
		// A dead actor treats kind 2 cells as empty, so it falls through them unless solid cells
		// lie on both sides below.
		if (actor.hitPoints <= 0) {
			if (tileAtBody == 2)
				tileAtBody = 0;
			if (tileBelow == 2 && (tileAt(row + 1, col + 1) != 1 || tileAt(row + 1, col - 1) != 1))
				tileBelow = 0;
		}
		// Example at width 256: y 5000 leaves 136 < 255 in its cell, so the actor keeps falling
		// even over a floor; y 5119 rests.
		boolean falling = tileAtBody == 0 && (tileBelow == 0 || actor.targetY % screenWidth < rightEdge);
		if (actor.kind == 9 && !falling && dashing && tileAtBody == 2 && (tileBelow == 2 || tileBelow == 0))
			falling = true;
		// Code 0 damps a kept velocity; wall codes stop horizontal motion; codes 9 and 11 stop
		// both axes.
		switch (result) {
		case 0:
			if (actor.keepVelocity)
				actor.velocityX /= frictionDivisor;
			break;
		default:
			actor.velocityY = 0;
		case 10:
		case 13:
			actor.velocityX = 0;
			break;
		}
		if (falling) {
			boolean applyGravity = false;
			fall: {
				if (actor.kind == 9) {
					switch (actor.sprite) {
					// Dash and attack sprites fall under chaseFallMax; the slide sprites 174 and
					// 175 gain only slideGravity up to slideFallMax.
					case 137:
					case 138:
					case 166:
					case 191:
						actor.velocityY += gravity;
						if (actor.velocityY > chaseFallMax)
							actor.velocityY = (short) chaseFallMax;
						break fall;
					case 165:
					case 176:
					case 194:
						applyGravity = true;
						break fall;
					case 174:
					case 175:
						actor.velocityY += slideGravity;
						if (actor.velocityY > slideFallMax)
							actor.velocityY = (short) slideFallMax;
						break fall;
					case 195:
						break;
					default:
						// Standing in a kind 2 cell with nothing firm below and no gravity gives
						// code 12, either after leaving an empty cell or after a wall hit.
						if (tileAtBody == 2 && (tileBelow == 2 || tileBelow == 0) && (tileStart == 0 || result == 10)) {
							result = 12;
							break fall;
						}
						break;
					}
					applyGravity = true;
					if (result == 0)
						result = 7;
					// A fast fall raises HUD highlight 4.
					if (actor.velocityY >= fastFallThreshold) {
						GameMain.highlight = true;
						GameMain.highlightIndex = 4;
						GameMain.hudDirty = true;
					}
				} else {
					applyGravity = true;
					result = 7;
				}
			}
			if (applyGravity) {
				if (actor.velocityY > fallSpeedMax)
					actor.velocityY = (short) fallSpeedMax;
				else
					actor.velocityY += gravity;
			}
		}
		return (byte) result;
	}

	// Skips to the entry group of the given state, then looks up the transition for the event.
	private static int resolveAnimCode(byte kind, byte state, byte extra) {
		int k = kind & 255;
		int n, groupBit;
		// The low 12 bits of kindOffsets give the kind's first entry. A new state group starts
		// wherever bit 31 flips: bits 0, 0, 1, 0 put state 0 at two entries, state 1 at the third
		// and state 2 at the fourth.
		int pos = kindOffsets[k] & 4095;

		for (n = 0; n != state; n++) {
			groupBit = indexTable[pos] >>> 31 & 1;
			for (; (indexTable[pos] >>> 31 & 1) == groupBit; pos++)
				;
		}

		// The group's first entry holds the count. Entries are sorted by rising event code, so the
		// search stops once a code is larger than extra.
		byte count = (byte) (indexTable[pos] >>> 23 & 255);
		for (n = 0; n < count; n++) {
			byte v = (byte) (indexTable[pos] >>> 16 & 127);
			if (v > extra)
				return -2;
			if (v == extra)
				return (short) (indexTable[pos] & 65535);
			pos++;
		}
		return -2;
	}

	private static byte adjustAction(Actor actor, byte actionIndex, int mode) {
		// For kinds 2 and 11, states 1 and 2 always return 1. Kind 11 calls startCutscene(1) on every
		// such update, and the recentCutscenes check drops the repeats.
		alive: switch (actor.state) {
		case 1:
		case 2:
			switch (actor.kind) {
			case 2:
				break;
			case 11:
				stopTimerA();
				startCutscene(1);
				break;
			default:
				break alive;
			}
			return 1;
		}
		byte attackState = 26;
		// Modes 6 and 12 fall through into 2. Kinds without a case in mode 2 fall on into mode 9.
		switch (mode) {
		case 0:
			return actionIndex;
		case 1:
			return actor.chooseAnim(actionIndex, true);
		case 6:
			if (!actor.active)
				return actor.state;
		case 12:
			// A loaded weapon picks the attack state 26; a cooling one picks 12.
			if (actor.cooldown > 0)
				attackState = 12;
		case 2:
			if (actor.awareness == 0)
				return actionIndex;
			switch (actor.kind) {
			case 0:
			case 8:
				if (attackState != 12 && !boxesOverlap(rangeFor(player), player, rangeAlert, actor))
					return actionIndex;
				return attackState;
			case 1:
				// awareness above 1 means the chest or head row is seen, not only the feet.
				if (boxesOverlap(rangeLong, player, rangeSmall, actor) && actor.awareness > 1) {
					actor.facingLeft = actor.targetX > player.targetX;
					return attackState;
				}
				return actionIndex;
			case 2:
				// Within one cell (squared distance in cells at most 1), kind 2 strikes in close:
				// 28 when cooling down, else 27.
				if ((long) (actor.targetX - player.targetX) * (actor.targetX - player.targetX)
						/ (screenWidth * screenWidth) <= meleeTiles) {
					if (attackState == 12)
						return 28;
					if (attackState == 26)
						return 27;
				}
				return attackState;
			case 11:
				return attackState;
			}
		case 9: {
			int row = actor.targetY / screenWidth;
			int col = actor.targetX / screenWidth;
			int back = actor.facingLeft ? 1 : -1;
			// An open cell behind with a floor under it lets a non-boss back off (25). A boss
			// farther than two cells turns to the player and charges (36).
			if (tileAt(row, col + back) != 1 && tileAt(row + 1, col + back) != 0) {
				if (actor.kind != 11)
					return 25;
				if ((long) (actor.targetX - player.targetX) * (actor.targetX - player.targetX) >= rangeSquaredA) {
					actor.facingLeft = player.targetX > actor.targetX;
					return 36;
				}
			}
			if (actor.kind == 11) {
				actor.facingLeft = player.targetX < actor.targetX;
				return 12;
			}
			break;
		}
		case 3:
			// Mode 3 wakes a live actor; a dead one goes to state 2.
			if (actor.hitPoints <= 0)
				return 2;
			actor.active = true;
			return actionIndex;
		case 5:
			switch (actor.state) {
			case 3:
				GameMain.hudDirty = true;
				GameMain.effectKind = 1;
				GameMain.soundUntil = System.currentTimeMillis() + 2000L;
				GameMain.soundOnA = true;
				// Pickups add 2 ammo or 25 hit points, capped: ammoA 9 becomes 10, and 90 hit
				// points become 100.
				ammoA = (byte) Math.min(ammoA + 2, maxAmmoA);
				break;
			case 4:
				GameMain.hudDirty = true;
				GameMain.effectKind = 2;
				GameMain.soundUntil = System.currentTimeMillis() + 2000L;
				GameMain.soundOnB = true;
				ammoB = (byte) Math.min(ammoB + 2, maxAmmoB);
				break;
			case 5:
				GameMain.hudDirty = true;
				GameMain.effectKind = 0;
				GameMain.soundUntil = System.currentTimeMillis() + 2000L;
				GameMain.soundOnC = true;
				player.hitPoints = (byte) Math.min(player.hitPoints + 25, 100);
				break;
			}
			return actionIndex;
		case 7:
			// Mode 7 holds the state until stateTicks passes a per-kind limit, refreshing the
			// timer each tick.
			actor.stateTicks++;
			actor.animationTimer = stateTimer(actor, actor.state);
			switch (actor.kind) {
			case 0:
			case 2:
				switch (actor.state) {
				case 6:
					if (actor.stateTicks > 1)
						return actionIndex;
					break;
				case 9:
				case 21:
					if (actor.stateTicks > 9)
						return actionIndex;
					break;
				}
				break;
			case 1:
				switch (actor.state) {
				case 6:
					if (actor.stateTicks > 1)
						return actionIndex;
					break;
				case 9:
				case 21:
					if (actor.stateTicks > 9)
						return actionIndex;
					break;
				}
				break;
			case 3:
				switch (actor.state) {
				case 6:
					int div = 1;
					// With no ammo, a track with currentAnim 3 leaves state 6 after more than 3
					// ticks (10 / 3) instead of 10.
					if (ammoA == 0 && actor.currentAnim == 3)
						div = 3;
					if (actor.stateTicks > 10 / div)
						return actionIndex;
					break;
				}
				break;
			case 8:
				switch (actor.state) {
				case 6:
					if (actor.stateTicks > 1)
						return actionIndex;
					break;
				case 9:
				case 21:
					if (actor.stateTicks > 9)
						return actionIndex;
					break;
				}
				break;
			case 11:
				switch (actor.state) {
				case 6:
					if (actor.stateTicks > 1)
						return actionIndex;
					break;
				case 9:
				case 21:
					if (actor.stateTicks > 4)
						return actionIndex;
					break;
				}
				break;
			}
			return actor.state;
		case 8:
			// Mode 8 resumes the state chooseAnim deferred; with none, kind 2 goes to 37.
			if (actor.pendingState != 63) {
				actionIndex = actor.pendingState;
				actor.pendingState = 63;
			} else if (actor.kind == 2) {
				return 37;
			}
			return actionIndex;
		case 10:
			if (actor.target == null)
				return actionIndex;
			// Stays put while a non-player target lies downed; otherwise drops the target.
			if (actor.target != player && actor.target.state == 1) {
				actor.animationTimer = stateTimer(actor, actor.state);
				return actor.state;
			}
			actor.lockX = 0;
			actor.target = null;
			return actionIndex;
		case 11:
			if (actor.awareness > 1)
				return 34;
			break;
		case 13:
			if (actor.target != null && actor.target.state == 23)
				return 24;
			return actionIndex;
		case 14:
			return actor.chooseAnim(actionIndex, actor.alertLevel > 1);
		}
		return actionIndex;
	}

	/**
	 * Every code, handled or not, also goes to applyEffect, handleCommand and handleHint.
	 * Nested codes (16 to 49, 18 and 21 to 48, 22 to 54, 44 to 9 or 10) pass through them too.
	 */
	private static void applyEventCode(Actor actor, int eventCode) {
		if (eventCode == -1)
			return;
		events: switch (eventCode) {
		case 0:
			actor.facingLeft = !actor.facingLeft;
			actor.velocityX = (short) -actor.velocityX;
			break;
		case 1:
			// Patrol box: two cells either side of the start and a lowerLimit five cells above it.
			actor.leftLimit = actor.targetX - screenWidth * 2;
			actor.rightLimit = actor.targetX + screenWidth * 2;
			actor.lowerLimit = actor.targetY - screenWidth * 5;
			break;
		case 3: {
			int row = actor.targetY / screenWidth;
			int startCol;
			// Makes the actor's five-cell span solid; event 17 clears the same span.
			for (int col = startCol = actor.targetX / screenWidth; col < startCol + spanTiles; col++)
				setTileKind(row, col, (byte) 1);
			break;
		}
		case 4:
			randomizeSpread(actor);
			switch (actor.kind) {
			case 2:
				actor.currentAnim = 32;
				break events;
			case 8:
				if (actor.currentAnim == 18)
					actor.active = false;
				break;
			case 11:
				break;
			default:
				break events;
			}
			actor.setHitPointsByKind();
			break;
		case 5: {
			// Raises a gateHeight column of solid cells up from the actor unless waveCount has
			// reached its rightLimit.
			if (waveCount >= actor.rightLimit)
				break;
			int col = actor.targetX / screenWidth;
			int startRow;
			for (int row = startRow = actor.targetY / screenWidth; row > startRow - gateHeight; row--)
				setTileKind(row, col, (byte) 1);
			break;
		}
		case 6: {
			int col = actor.targetX / screenWidth;
			int row = actor.targetY / screenWidth;
			for (int i2 = 0; i2 < 3; i2++)
				setTileKind(row - i2, col, (byte) 3);
			break;
		}
		case 7:
			if (actor.kind == 2)
				actor.active = true;
			break;
		case 8:
			if (actor.kind == 2)
				actor.active = false;
			break;
		case 9:
			// A melee strike on the player needs overlapping boxes, a player not in 167 or 153,
			// and an actor that is not the player's current candidate.
			if (player.sprite != 167 && player.sprite != 153 && candidate != actor
					&& boxesOverlap(rangeLong, player, rangeSmall, actor))
				hitActor(actor, player, (byte) 0, hitPower, pushOffsetA);
			break;
		case 10:
			if (player.sprite != 167 && player.sprite != 153 && actor.awareness >= 4) {
				// Damage and push fall off linearly with squared distance in cells up to
				// sightRange. Example: kind 0 at 5 cells gives 25, damage 5 * 75 / 100 = 3 and
				// push 256 * 75 / 100 = 192; at most one cell uses code 7.
				int distSq = (int) ((long) (actor.targetX - player.targetX) * (actor.targetX - player.targetX)
						/ (screenWidth * screenWidth));
				int damage = shotDamage;
				int push = pushOffsetB;
				if (distSq > sightRange)
					break;
				switch (actor.kind) {
				case 8:
					damage = shotDamageB;
					push = pushOffsetC;
					break;
				case 11:
					damage = shotDamageC;
					push = pushOffsetD;
					break;
				}
				hitActor(actor, player, distSq <= meleeTiles ? (byte) 7 : (byte) 2,
						damage * (sightRange - distSq) / sightRange, push * (sightRange - distSq) / sightRange);
			}
			break;
		case 43:
			if (actor.target != null)
				notifyTarget(actor);
		case 11:
			actor.lockX = 0;
			actor.target = null;
			break;
		case 13:
			actor.facingLeft = !actor.facingLeft;
		case 12: {
			int base = kindOffsets[actor.kind & 0xFF] >> 22 & 0x3FF;
			actor.animationTimer = frameData[(actor.state & 0xFF) + base] >> 16 & 0xFF;
			break;
		}
		case 14: {
			// Splits off a kind 28 piece two cells away on the side startAnim names (4 to 6 or 7
			// to 9), and moves the actor two cells the other way and one cell plus one unit down.
			Actor piece = allocSlot(enemies);
			piece.kind = 28;
			piece.state = 14;
			piece.sprite = 109;
			piece.active = false;
			piece.stunned = false;
			piece.velocityX = 0;
			piece.velocityY = 0;
			actor.active = false;
			actor.stunned = false;
			switch (actor.startAnim) {
			case 4:
			case 5:
			case 6:
				piece.targetX = actor.targetX + 2 * screenWidth;
				actor.targetX -= 2 * screenWidth;
				break;
			case 7:
			case 8:
			case 9:
				piece.targetX = actor.targetX - 2 * screenWidth;
				actor.targetX += 2 * screenWidth;
				break;
			}
			switch (actor.startAnim) {
			case 4:
			case 7:
				piece.targetY = actor.targetY;
				break;
			case 5:
			case 8:
				piece.targetY = actor.targetY - 1 * screenWidth;
				break;
			case 6:
			case 9:
				piece.targetY = actor.targetY + 1 * screenWidth;
				break;
			}
			actor.targetY = actor.targetY + screenWidth + 1;
			break;
		}
		case 16:
			attackStartX = player.targetX;
			alerted = true;
			applyEventCode(actor, 49);
			break;
		case 17: {
			int row = actor.targetY / screenWidth;
			int startCol;
			for (int col = startCol = actor.targetX / screenWidth; col < startCol + spanTiles; col++)
				setTileKind(row, col, (byte) 0);
			if (overlapsPlayer(actor)) {
				// Removing the span under a standing player kills it.
				player.hitPoints = 0;
			}
			actor.stunned = false;
			break;
		}
		case 18:
			actor.faceTowards(attackStartX, actor.facingLeft);
			applyEventCode(actor, 48);
			break;
		case 19: {
			int row = actor.targetY / screenWidth;
			int col = actor.targetX / screenWidth;
			for (int i2 = 0; i2 < 5; i2++)
				setTileKind(row - i2, col, (byte) 2);
			makeNoise(actor.targetX, actor.targetY, hitRadiusA, (byte) 29);
			break;
		}
		case 20:
			makeNoise(actor.targetX, actor.targetY, hitRadiusC, (byte) 29);
			break;
		case 21:
			actor.faceTowards(actor.savedX, actor.facingLeft);
			applyEventCode(actor, 48);
			break;
		case 22:
			waveCount++;
			applyEventCode(actor, 54);
			// The sixth wave starts cutscene 1. Below five, the remaining count is shown; at exactly
			// five, notice 128.
			if (waveCount == waveGoal) {
				stopTimerA();
				startCutscene(1);
				break;
			}
			if (waveCount < waveGoal - 1) {
				// Example: after wave 3 the notice shows 6 - 3 = 3.
				showNotice(127, waveGoal - waveCount);
				break;
			}
			showNotice(128);
			break;
		case 23:
			spawnLock = true;
			// Plays the scene's next cue and locks spawns until resetState.
			GameMain.playCue(cutsceneNotice, GameMain.cueX, GameMain.cueY, true, -1);
			cutsceneNotice++;
			break;
		case 24:
			phaseActive = false;
			switch (phase) {
			case 1:
				phase = -1;
				GameMain.advanceLevel();
				break;
			}
			resumeTimers();
			break;
		case 25:
			actor.faceTowards(player.targetX, player.facingLeft);
			break;
		case 26: {
			int col = actor.targetX / screenWidth;
			int row = actor.targetY / screenWidth;
			for (int i2 = 0; i2 < 3; i2++)
				setTileKind(row - i2, col, (byte) 0);
			break;
		}
		case 27:
			actor.savedX = actor.leftLimit;
			actor.savedY = actor.lowerLimit;
			actor.faceTowards(actor.savedX, actor.facingLeft);
			break;
		case 28:
			if (actor.rightLimit == 1) {
				actor.facingLeft = true;
				break;
			}
			actor.facingLeft = false;
			break;
		case 29:
			GameMain.playSound((byte) 7);
			if (player.hitPoints <= 0) {
				// Shown only when the player has died: more than one life shows the count, one
				// life a fixed notice, none another.
				if (lives > 1) {
					showNotice(101, lives);
					break;
				}
				if (lives == 1) {
					showNotice(102);
					break;
				}
				showNotice(103);
			}
			break;
		case 30:
			GameMain.playSound((byte) 7);
			showNotice(108);
			break;
		case 31:
		case 46:
			// A downed kind 2 ignores the reset.
			if (actor.kind == 2 && actor.state == 1)
				break;
			actor.setHitPointsByKind();
			actor.stateTicks = 0;
			actor.lockX = 0;
			actor.target = null;
			actor.state = 0;
			actor.currentAnim = actor.startAnim;
			actor.active = true;
			if (eventCode == 46) {
				actor.alertLevel = 2;
			} else {
				actor.alertLevel = 0;
			}
			setAlertMark(actor);
			break;
		case 44:
			// A shot uses one from cooldown; kinds 0, 2, 8 and 11 fire through event 10 and kind 1
			// strikes through event 9.
			actor.cooldown--;
			switch (actor.kind) {
			case 0:
			case 2:
			case 8:
			case 11:
				applyEventCode(actor, 10);
				break;
			case 1:
				applyEventCode(actor, 9);
				break;
			}
			break;
		case 45:
			switch (actor.kind) {
			case 0:
			case 2:
				actor.cooldown = (byte) shootCooldown;
				break;
			case 1:
				actor.cooldown = (byte) shootCooldownA;
				break;
			case 8:
				actor.cooldown = (byte) bombCooldown;
				break;
			case 11:
				actor.cooldown = (byte) shootCooldownB;
				break;
			}
			break;
		case 51:
			// 51 locks onto the player, 47 turns toward lockX, and both fall into 49, which raises
			// the alert to at least 2.
			actor.lockX = player.targetX;
			actor.target = player;
		case 47:
			actor.faceTowards(actor.lockX, actor.target != null ? actor.target.facingLeft
					: actor.facingLeft);
		case 49:
			if (actor.alertLevel < 2)
				actor.alertLevel = 2;
			setAlertMark(actor);
			break;
		case 48:
			if (actor.alertLevel < 1)
				actor.alertLevel = 1;
			setAlertMark(actor);
			break;
		case 50:
			// Level 2 always drops a step; level 1 drops only while the player is not aware.
			if (actor.alertLevel > 1 || !aware && actor.alertLevel > 0)
				actor.alertLevel--;
			setAlertMark(actor);
			break;
		case 53:
			for (int i2 = 0; i2 < enemies.length; i2++) {
				if (enemies[i2] == null)
					break;
				if (enemies[i2].kind != 11)
					continue;
				enemies[i2].queueAction((byte) 6);
				enemies[i2].currentAnim = 3;
				enemies[i2].startAnim = 3;
				break;
			}
			break;
		case 54:
			waveSpawned = true;
			// Opens every gate whose rightLimit equals waveCount, stopping at the first empty item
			// slot.
			for (int i2 = 0; i2 < items.length && items[i2] != null; i2++) {
				Actor item;
				if ((item = items[i2]).rightLimit == waveCount) {
					int col = item.targetX / screenWidth;
					int startRow;
					for (int row = startRow = item.targetY / screenWidth; row > startRow - gateHeight; row--)
						setTileKind(row, col, (byte) 0);
					waveSpawned = false;
				}
			}
			break;
		case 55:
			makeNoise(actor.targetX, actor.targetY, hitRadiusB, (byte) 29);
			break;
		case 60:
			jumpPending = true;
		case 56:
			allowWeapon3 = true;
			GameMain.highlightIndex = 3;
			GameMain.hudDirty = true;
			GameMain.highlight = true;
			break;
		case 57:
			GameMain.advanceLevel();
			break;
		case 58:
			if (actor.kind == 9) {
				// Checkpoint at the middle of the player's cell with the feet on the row's bottom.
				checkpointX = player.targetX / screenWidth * screenWidth + halfWidth;
				checkpointY = player.targetY / screenWidth * screenWidth + rightEdge;
			}
			break;
		case 61:
			GameMain.highlight = true;
			GameMain.highlightIndex = 4;
			GameMain.hudDirty = true;
			break;
		}
		applyEffect(actor, eventCode);
		handleCommand(eventCode);
		handleHint(eventCode);
	}

	private static void randomizeSpread(Actor actor) {
		int r;
		// randomSpreadRange 16 gives a remainder from -15 to 15; flipping the sign gives 0 to 15,
		// so spreadOffset runs from 16 to 31.
		if ((r = random.nextInt() % randomSpreadRange) < 0) {
			r = -r;
		}
		actor.spreadOffset = (byte) (randomSpreadBase + r);
	}

	/**
	 * Drives trackA. Codes 32 and 52 move it to actor and remember its old place, 33 sends it back
	 * there, and 34 to 42 set one of eight headings at projectileSpeed.
	 */
	private static void applyEffect(Actor actor, int i) {
		switch (i) {
		case 32:
			break;
		case 33:
			trackA.targetX = trackA.savedX;
			trackA.targetY = trackA.savedY;
			trackA.velocityX = 0;
			trackA.velocityY = 0;
		default:
			return;
		case 34:
			trackA.velocityX = 0;
			trackA.velocityY = 0;
			return;
		case 35:
			trackA.velocityX = 0;
			trackA.velocityY = (short) -projectileSpeed;
			return;
		case 36:
			trackA.velocityX = (short) projectileSpeed;
			trackA.velocityY = (short) -projectileSpeed;
			return;
		case 37:
			trackA.velocityX = (short) projectileSpeed;
			trackA.velocityY = 0;
			return;
		case 38:
			trackA.velocityX = (short) projectileSpeed;
			trackA.velocityY = (short) projectileSpeed;
			return;
		case 39:
			trackA.velocityX = 0;
			trackA.velocityY = (short) projectileSpeed;
			return;
		case 40:
			trackA.velocityX = (short) -projectileSpeed;
			trackA.velocityY = (short) projectileSpeed;
			return;
		case 41:
			trackA.velocityX = (short) -projectileSpeed;
			trackA.velocityY = 0;
			return;
		case 42:
			trackA.velocityX = (short) -projectileSpeed;
			trackA.velocityY = (short) -projectileSpeed;
			return;
		case 52:
			trackA.keepVelocity = true;
			break;
		}
		trackA.savedX = trackA.targetX;
		trackA.savedY = trackA.targetY;
		trackA.targetX = actor.targetX;
		trackA.targetY = actor.targetY;
		trackA.velocityX = 0;
		trackA.velocityY = 0;
	}

	/**
	 * Codes 80 to 84 start cutscenes 1 to 5.
	 */
	private static void handleCommand(int i) {
		switch (i) {
		case 80:
			phase = 1;
			startCutscene(1);
			break;
		case 81:
			phase = 2;
			startCutscene(2);
			break;
		case 82:
			phase = 3;
			startCutscene(3);
			break;
		case 83:
			phase = 4;
			startCutscene(4);
			break;
		case 84:
			phase = 5;
			startCutscene(5);
			break;
		}
	}

	/**
	 * Codes 62 to 76 show hints 1 to 15 (code minus 61) and 79 shows hint 18, but only while hints
	 * are on.
	 */
	private static void handleHint(int i) {
		if (!GameMain.showHints)
			return;
		switch (i) {
		case 62:
			showHint(1);
			break;
		case 63:
			showHint(2);
			break;
		case 64:
			showHint(3);
			break;
		case 65:
			showHint(4);
			break;
		case 66:
			showHint(5);
			break;
		case 67:
			showHint(6);
			break;
		case 68:
			showHint(7);
			break;
		case 69:
			showHint(8);
			break;
		case 70:
			showHint(9);
			break;
		case 71:
			showHint(10);
			break;
		case 72:
			showHint(11);
			break;
		case 73:
			showHint(12);
			break;
		case 74:
			showHint(13);
			break;
		case 75:
			showHint(14);
			break;
		case 76:
			showHint(15);
			break;
		case 77:
			if (waveSpawned) {
				showNotice(124);
				waveSpawned = false;
			}
			break;
		case 78:
			if (waveSpawned) {
				showNotice(125);
				waveSpawned = false;
			}
			break;
		case 79:
			showHint(18);
			break;
		}
	}

	private static void showNotice(int id) {
		showNotice(id, -1);
	}

	/**
	 * A count of -1 means none; the notice pauses play and locks spawns until cleared.
	 */
	private static void showNotice(int id, int count) {
		paused = true;
		spawnLock = true;
		GameMain.playCue(id, GameMain.cueX, GameMain.cueY, true, count);
	}

	/**
	 * A slot shows once until resetState clears the memory. Up to 16 are remembered, and the
	 * notice id is slot plus 108.
	 */
	private static void showHint(int slot) {
		if (shownHints == null) {
			shownHints = new int[16];
			for (int i = 0; i < shownHints.length; i++)
				shownHints[i] = -2;
		}
		boolean seen = false;
		for (int i = 0; i < shownHints.length && !seen; i++)
			seen = shownHints[i] == slot;
		if (!seen && lastHint != slot) {
			showNotice(slot + 108);
			lastHint = slot;
			boolean stored = false;
			for (int k = 0; k < shownHints.length && !stored; k++) {
				if (shownHints[k] == -2) {
					shownHints[k] = slot;
					stored = true;
				}
			}
		}
	}

	/**
	 * Every guard of kind 0, 1, 8 or 11 within radius gets code queued and the noise spot saved.
	 * The squared distance is computed in long to avoid overflow.
	 */
	private static void makeNoise(int bx, int by, int radius, byte code) {
		int radiusSq = radius * radius;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] == null)
				break;
			switch (enemies[i].kind) {
			case 0:
			case 1:
			case 8:
			case 11:
				long d2 = (long) (bx - enemies[i].targetX) * (bx - enemies[i].targetX)
						+ (long) (by - enemies[i].targetY) * (by - enemies[i].targetY);
				if (d2 <= radiusSq) {
					enemies[i].queueAction(code);
					enemies[i].savedX = bx;
					enemies[i].savedY = by;
				}
				break;
			}
		}
	}

	/**
	 * Applies power to victim, marks it inactive and queues the hit reaction. Player attacks also
	 * cost meter health (codes 1, 3 and 6 cost damageSmall, code 5 costs damageLarge), never below
	 * 0.
	 */
	private static void hitActor(Actor attackerActor, Actor victim, byte kindCode, int power, int offset) {
		if (attackerActor == player) {
			switch (kindCode) {
			case 1:
			case 3:
			case 6:
				health -= damageSmall;
				silentHitCount++;
				break;
			case 5:
				health -= damageLarge;
				dropAttackCount++;
				break;
			}
			if (health < 0)
				health = 0;
		}
		victim.hitPoints -= power;
		victim.active = false;
		switch (victim.kind) {
		case 0:
		case 1:
		case 8:
		case 11:
			// Guards slide away from the attacker by offset over velocityScale: 128 units for an
			// offset of 256.
			victim.velocityX = (short) ((attackerActor.facingLeft ? -offset : offset) / velocityScale);
			break;
		case 9:
			GameMain.hudDirty = true;
			attacker = attackerActor;
			// Invulnerable play refills hit points right after the loss.
			if (invulnerable)
				victim.setHitPointsByKind();
			if (moveAllowed) {
				knockback = attackerActor.facingLeft ? -offset : offset;
				break;
			}
			knockback = 0;
			break;
		case 13:
			victim.queueAction((byte) 5);
			return;
		}
		// The same facing means a hit from behind: 36 or 37. Codes 2 and 3 use 36/39, which only
		// push; the others use 37/38, which can change the sprite.
		switch (kindCode) {
		case 2:
		case 3:
			victim.queueAction(attackerActor.facingLeft == victim.facingLeft ? (byte) 36
					: (byte) 39);
			return;
		default:
			victim.queueAction(attackerActor.facingLeft == victim.facingLeft ? (byte) 37
					: (byte) 38);
			return;
		}
	}

	/**
	 * Sets walking speed for the new state. At width 256: creep 16, walk 32, run 64, and sneak 128
	 * backwards (state 25); kind 11 flies at 80, or 160 in state 36. State 17 keeps the old
	 * velocity.
	 */
	private static void updateVelocity(Actor a) {
		switch (a.kind) {
		case 0:
		case 1:
		case 8:
			if (a.state != 17) {
				if (!a.keepVelocity)
					a.velocityX = 0;
				a.velocityY = 0;
			}
			switch (a.state) {
			case 2:
				a.velocityX = (short) (a.facingLeft ? -creepSpeed : creepSpeed);
				return;
			case 4:
			case 40:
				a.velocityX = (short) (a.facingLeft ? -walkSpeed : walkSpeed);
				return;
			case 5:
			case 10:
			case 11:
				a.velocityX = (short) (a.facingLeft ? -runSpeed : runSpeed);
				return;
			case 12:
				if (a.kind == 1)
					faceAndSteer(a, player);
				return;
			case 25:
				a.velocityX = (short) (a.facingLeft ? sneakSpeed : -sneakSpeed);
				return;
			}
			return;
		case 11:
			if (a.state != 17) {
				if (!a.keepVelocity)
					a.velocityX = 0;
				a.velocityY = 0;
			}
			switch (a.state) {
			case 2:
				a.velocityX = (short) (a.facingLeft ? -creepSpeed : creepSpeed);
				break;
			case 4:
			case 5:
			case 10:
			case 11:
				a.velocityX = (short) (a.facingLeft ? -flySpeed : flySpeed);
				break;
			case 36:
				a.velocityX = (short) (a.facingLeft ? -flyFastSpeed : flyFastSpeed);
				break;
			}
			return;
		}
	}

	/**
	 * Frame box slot used for an actor in overlap tests, chosen by kind and, for the player, by
	 * sprite.
	 */
	public static final int rangeFor(Actor a) {
		switch (a.kind) {
		case -2:
			return a.index;
		case 9:
			switch (a.sprite) {
			case 129:
			case 130:
			case 135:
			case 136:
				return rangeSmall;
			case 137:
			case 138:
				return rangeChase;
			case 141:
			case 156:
			case 166:
			case 174:
			case 175:
			case 191:
				return rangeMedium;
			case 183:
			case 186:
			case 187:
				return rangeMelee;
			default:
				return rangeLong;
			}
		case 10:
			return rangeTurret;
		case 12:
		case 29:
			return rangeJump;
		case 13:
			switch (a.state) {
			case 4:
			case 5:
			case 6:
				return rangeSwingBack;
			case 7:
			case 8:
			case 9:
				return rangeSwing;
			default:
				return -1;
			}
		default:
			return rangeLong;
		}
	}

	/**
	 * Type 1 uses defaultRange, type 2 requires the same facing, and other types use the actor's
	 * own box. A still-valid candidate is returned first, without the screen or facing tests;
	 * otherwise the first match in slot order wins.
	 */
	private static Actor findTarget(Actor actor, int type) {
		int box;
		boolean sameFacing = false;
		switch (type) {
		case 1:
			box = defaultRange;
			break;
		case 2:
			sameFacing = true;
		default:
			box = rangeFor(actor);
			break;
		}
		if (candidate != null) {
			if (candidate.hitPoints > 0 && candidate.active
					&& boxesOverlap(box, actor, rangeFor(candidate), candidate))
				return candidate;
			candidate = null;
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] == null)
				break;
			Actor a2 = enemies[i];
			if ((actor.kind != 10 && a2.kind == 13) || !GameMain.isOnScreen(a2.targetX, a2.targetY)
					|| a2.state == 0 || a2.hitPoints <= 0 || !a2.active)
				continue;
			if (sameFacing && a2.facingLeft != actor.facingLeft)
				continue;
			if (!boxesOverlap(box, actor, rangeFor(a2), a2))
				continue;
			// For the player, a target in another column is refused outright when the front cell
			// one row up is solid; later enemies are not tried.
			if (actor == player && actor.targetX / screenWidth != a2.targetX / screenWidth) {
				int col;
				if (player.facingLeft)
					col = player.targetX / screenWidth - 1;
				else
					col = player.targetX / screenWidth + 1;
				if (tileAt(player.targetY / screenWidth - 1, col) == 1)
					return null;
			}
			return a2;
		}
		return null;
	}

	/**
	 * Steps 1, 2, 3 and wraps. Ammo of -1 marks a weapon as missing, while 0 still lets it be
	 * selected; weapon 3 needs allowWeapon3. Example: from 3 with ammoA 0 it lands on 1.
	 */
	public static final void cycleWeapon() {
		GameMain.hudDirty = true;
		do {
			weaponSelect++;
			if (weaponSelect > 3)
				weaponSelect = 1;
			if (ammoA != -1 && weaponSelect == 1) {
				weaponSelect = 1;
				return;
			}
			if (ammoB != -1 && weaponSelect == 2) {
				weaponSelect = 2;
				return;
			}
		} while (!allowWeapon3 || weaponSelect != 3);
		weaponSelect = 3;
	}

	/**
	 * Scans col from highTiles + extra rows above the feet down to the feet for a solid cell under
	 * a non-blocking one, and returns its height in rows (1 at feet level). The column one step
	 * back must be clear from above that cell down.
	 */
	private static byte probeLedge(byte extra, int col) {
		int result = -1;
		int reach = highTiles;
		int row = player.targetY / screenWidth;
		int top = row - reach - extra;
		boolean clear = true;
		boolean found = false;
		byte value = tileAt(top, col);
		boolean lastEmpty;
		if (value != 1 && value != 3) {
			lastEmpty = true;
		} else {
			lastEmpty = false;
		}
		int scan = top + 1;
		while (scan <= row) {
			value = tileAt(scan, col);
			if (!lastEmpty || value != 1) {
				if (value != 1 && value != 3) {
					lastEmpty = true;
				} else {
					lastEmpty = false;
				}
				scan++;
				continue;
			}
			// Example: feet row 20, extra 1: the scan starts at row 16, and row 18 solid under an
			// open row 17 gives 3, with targetRow 18.
			result = row - scan + 1;
			targetRow = scan;
			targetColumn = col;
			found = true;
			break;
		}
		if (found) {
			if (player.facingLeft) {
				col++;
			} else {
				col--;
			}
			scan--;
			for (; scan <= row; scan++) {
				value = tileAt(scan, col);
				if (value != 0 && value != 3) {
					clear = false;
				}
			}
		}
		if (found && clear) {
			return (byte) result;
		}
		return -1;
	}

	/**
	 * dist is a row count. Returns the empty rows below the player's row in the adjacent column:
	 * feet row 10 and floor row 13 give 2, with targetRow set to 13. Returns -1 if the adjacent
	 * cell at feet level is not empty. The map edge reads as solid, so the scan always stops.
	 */
	private static byte probeDrop(short dist, boolean left) {
		// Callers treat 1 to 3 as a short drop (sprite 196) and 0 or deeper as a longer one.
		int row = player.targetY / screenWidth;
		int col = player.targetX / screenWidth;
		int endRow = row + dist;
		boolean empty = true;
		if (left) {
			col--;
		} else {
			col++;
		}
		while (row <= endRow && empty) {
			if (tileAt(row, col) != 0) {
				empty = false;
			} else {
				row++;
			}
		}
		if (row - 1 >= player.targetY / screenWidth) {
			targetColumn = col;
			targetRow = row;
			return (byte) (row - player.targetY / screenWidth - 1);
		}
		return -1;
	}

	/**
	 * Looks in the front column near head height (rows top - 1 to top + lookAhead) for a solid
	 * cell under an open one. It then requires the player's own column to be empty from that row
	 * down highTiles + 1 rows. Example: feet row 20 standing checks row 16, then 17 and 18.
	 */
	private static boolean hasPath() {
		int col = player.targetX / screenWidth;
		int row = player.targetY / screenWidth;
		int top = row - (dashing ? dashTiles : highTiles);
		int end = top + lookAhead;
		boolean clear = true;
		boolean found = false;
		int frontCol;
		if (player.facingLeft) {
			frontCol = col - 1;
		} else {
			frontCol = col + 1;
		}
		byte value = tileAt(top - 1, frontCol);
		boolean empty;
		if (value != 1 && value != 3) {
			empty = true;
		} else {
			empty = false;
		}
		int row2;
		for (row2 = top; row2 <= end; row2++) {
			value = tileAt(row2, frontCol);
			if (empty && (value == 1 || value == 3)) {
				targetRow = row2;
				targetColumn = frontCol;
				found = true;
				break;
			}
			if (value != 1 && value != 3) {
				empty = true;
			} else {
				empty = false;
			}
		}
		if (found) {
			int limit = row2 + highTiles;
			for (; row2 <= limit; row2++) {
				if (tileAt(row2, col) != 0) {
					clear = false;
				}
			}
		}
		if (found && clear) {
			return true;
		}
		return false;
	}

	/**
	 * Sprites 178 to 187 count as climbing.
	 */
	public static final boolean isPlayerOnLadder() {
		switch (player.sprite) {
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 184:
		case 185:
		case 186:
		case 187:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The own column must be free of solid cells for ceilingSearch - 1 rows (row 20 checks 20 down
	 * to 15); the first solid cell above that becomes the target, with the feet on its row's
	 * bottom.
	 */
	private static boolean findRespawn() {
		int row = player.targetY / screenWidth;
		int col = player.targetX / screenWidth;
		for (int r = row; r > row - (ceilingSearch - 1); r--) {
			byte value = tileAt(r, col);
			if (value == 1)
				return false;
		}
		for (int r = row - (ceilingSearch - 1); r > -1; r--) {
			byte value = tileAt(r, col);
			if (value == 1) {
				respawnX = player.targetX;
				respawnY = r * screenWidth + rightEdge;
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the first column 1 to 3 cells ahead with an empty cell below the feet row, needs it
	 * open for minReach rows, a solid cell minReach to maxReach rows up, and open columns in
	 * between; the target is that cell's centre and bottom.
	 */
	private static boolean findRespawnAlt() {
		int row = player.targetY / screenWidth;
		int col = player.targetX / screenWidth;
		int found = 0;
		int colFound = col;
		for (int step = minStepLateral; step <= maxStepLateral; step++) {
			int c = col + step;
			if (player.facingLeft) {
				c = col - step;
			}
			if (tileAt(row + 1, c) == 0) {
				found = step;
				colFound = c;
				break;
			}
		}
		if (found == 0)
			return false;
		for (int step = 0; step < minReach; step++) {
			if (tileAt(row - step, colFound) == 1)
				return false;
		}
		int heightFound = 0;
		int rowFound = 0;
		for (int step = minReach; step <= maxReach; step++) {
			if (tileAt(row - step, colFound) == 1) {
				heightFound = step;
				rowFound = row - step;
				break;
			}
		}
		if (heightFound == 0)
			return false;
		for (int s = 1; s < found; s++) {
			int c2 = col + s;
			if (player.facingLeft) {
				c2 = col - s;
			}
			for (int step = 0; step < heightFound; step++) {
				if (tileAt(row - step, c2) == 1) {
					return false;
				}
			}
		}
		respawnX = colFound * screenWidth + halfWidth;
		respawnY = rowFound * screenWidth + rightEdge;
		return true;
	}

	/**
	 * Returns bits 1, 2 and 4 for the actor's feet, chest and head rows that have a clear line to
	 * a player row. Example: same row and no walls gives 7; a crouched player gives 3.
	 */
	private static byte sightBits(Actor actor, Actor player, boolean facingLeft) {
		byte result = 0;
		if (flyByFull)
			return 0;
		if (!GameMain.isInView(actor.targetX, actor.targetY, 0))
			return 0;
		// An idle kind 2 spots only by box overlap and misses a crouched player.
		if (actor.kind == 2 && !actor.active) {
			boolean rangeCheck = boxesOverlap(rangeLong, player, rangeSpot, actor);
			if (rangeCheck && isPlayerCrouching()) {
				return 0;
			} else if (rangeCheck) {
				return 7;
			} else if (!actor.active) {
				return 0;
			}
		}
		if ((player.sprite == 183 || player.sprite == 186 || player.sprite == 187)
				&& Math.abs(actor.targetX - player.targetX) < 2 * GameMain.arrowRange)
			return 0;
		int f1 = -1;
		int f2 = -1;
		int f3 = -1;
		int watchFoot = player.targetY / screenWidth;
		int watchChest = (player.targetY - screenWidth * 1) / screenWidth;
		int watchHead = (player.targetY - screenWidth * 2) / screenWidth;
		if (isPlayerCrouching() && player.kind == 9) {
			watchHead = watchChest;
		}
		int ownFoot = actor.targetY / screenWidth;
		int ownChest = (actor.targetY - screenWidth * 1) / screenWidth;
		int ownHead = (actor.targetY - screenWidth * 2) / screenWidth;
		int diff = player.targetX - actor.targetX;
		// The player must share a row with the actor's body and stand ahead of it, at most
		// nearDistance behind.
		if ((watchFoot >= ownHead && watchFoot <= ownFoot || watchHead >= ownHead && watchHead <= ownFoot)
				&& (diff <= nearDistance && actor.facingLeft || diff >= -nearDistance
						&& !actor.facingLeft)) {
			int x1 = actor.targetX / screenWidth;
			int x2 = player.targetX / screenWidth;
			if (diff >= -nearDistance && !facingLeft) {
				for (int i = x1; i <= x2; i++) {
					byte value;
					if (f1 == -1) {
						value = tileAt(ownFoot, i);
						if (value == 1 || value == 3) {
							f1 = 0;
						}
					}
					if (f2 == -1) {
						value = tileAt(ownChest, i);
						if (value == 1 || value == 3) {
							f2 = 0;
						}
					}
					if (f3 == -1) {
						value = tileAt(ownHead, i);
						if (value == 1 || value == 3) {
							f3 = 0;
						}
					}
				}
			} else if (diff <= nearDistance && facingLeft) {
				for (int i = x1; i >= x2; i--) {
					byte value;
					if (f1 == -1) {
						value = tileAt(ownFoot, i);
						if (value == 1 || value == 3) {
							f1 = 0;
						}
					}
					if (f2 == -1) {
						value = tileAt(ownChest, i);
						if (value == 1 || value == 3) {
							f2 = 0;
						}
					}
					if (f3 == -1) {
						value = tileAt(ownHead, i);
						if (value == 1 || value == 3) {
							f3 = 0;
						}
					}
				}
			}
			// A row is blocked if any cell from the actor's column to the player's is kind 1 or 3.
			if (f1 == 0 && f2 == 0 && f3 == 0) {
				return 0;
			}
			if (f1 == -1 && (watchFoot == ownFoot || watchChest == ownFoot || watchHead == ownFoot)) {
				result = 1;
			}
			if (f2 == -1 && (watchFoot == ownChest || watchChest == ownChest || watchHead == ownChest)) {
				result = (byte) (result | 2);
			}
			if (f3 == -1 && (watchFoot == ownHead || watchChest == ownHead || watchHead == ownHead)) {
				result = (byte) (result | 4);
			}
			if (result > 0) {
				return result;
			}
		}
		return 0;
	}

	public static final void clearSlots(Actor[] list) {
		if (list == null)
			return;
		for (int slot = 0; slot < list.length; slot++)
			list[slot] = null;
	}

	/**
	 * Fills the lowest empty slot with a reset actor, or returns null when all are taken.
	 */
	public static final Actor allocSlot(Actor[] list) {
		for (int slot = 0; slot < list.length; slot++) {
			if (list[slot] != null)
				continue;
			list[slot] = new Actor();
			list[slot].reset();
			return list[slot];
		}
		return null;
	}

	/**
	 * Launches a kind 10 effect reachDistance above the feet at 7680 units per tick (30 cells at
	 * width 256), using one ammoA unless allWeapons is set.
	 */
	private static boolean spawnProjectile() {
		if (ammoA > 0) {
			GameMain.hudDirty = true;
			Actor a1 = allocSlot(effects);
			a1.targetX = player.targetX;
			a1.targetY = player.targetY - reachDistance;
			a1.facingLeft = player.facingLeft;
			a1.sprite = 203;
			a1.frameCounter = 0;
			a1.index = -1;
			a1.kind = 10;
			if (a1.facingLeft) {
				a1.velocityX = -7680;
				a1.targetX = player.targetX - spawnOffset;
			} else {
				a1.velocityX = 7680;
				a1.targetX = player.targetX + spawnOffset;
			}
			a1.velocityY = 0;
			if (!allWeapons)
				ammoA--;
			return true;
		}
		return false;
	}

	public static final String[] getMenuLabels() {
		if (menuLabels == null)
			menuLabels = new String[12];
		menuLabels[0] = "Jump Save Points";
		menuLabels[1] = flyByFull ? "Normal Mode" : "Fly By Full";
		menuLabels[2] = flyByEmpty ? "Normal Mode" : "Fly By Empty";
		menuLabels[3] = "Toggle FPS";
		menuLabels[4] = "---";
		menuLabels[5] = invulnerable ? "Damage: Off" : "Damage: On";
		menuLabels[6] = aware ? "Aware: On" : "Aware: Off";
		menuLabels[7] = allWeapons ? "All Weapons: On" : "All Weapons: Off";
		menuLabels[8] = showBoxes ? "Boxes: On" : "Boxes: Off";
		menuLabels[9] = "Test Music";
		menuLabels[10] = "Test Sounds";
		menuLabels[11] = "Score Screen";
		return menuLabels;
	}

	public static final boolean runMenuOption(int option) {
		switch (option) {
		case 0: {
			int index = 0;
			checkpointIndex++;
			boolean found = false;
			// Steps through the checkpoint markers (code 58) in table order, then back to the
			// start. With two of them, calls land on the first, the second, then the start.
			for (int i = 0; i < markerCodes.length && !found; i++) {
				if (markerCodes[i] != 58)
					continue;
				index++;
				if (index != checkpointIndex)
					continue;
				found = true;
				player.targetX = markerX[i] * screenWidth;
				player.targetY = markerY[i] * screenWidth;
			}
			if (!found) {
				checkpointIndex = 0;
				player.targetX = startX;
				player.targetY = startY;
			}
			checkpointX = player.targetX;
			checkpointY = player.targetY;
			refreshPlayer();
			return true;
		}
		case 1:
			flyByFull = !flyByFull;
			flyByEmpty = false;
			refreshPlayer();
			return true;
		case 2:
			flyByEmpty = !flyByEmpty;
			flyByFull = false;
			if (!flyByEmpty) {
				player.targetX = startX;
				player.targetY = startY;
			}
			refreshPlayer();
			return true;
		case 3:
			fpsVisible = !fpsVisible;
			if (fpsVisible) {
				GameMain.frameDelay = 500;
			} else {
				GameMain.frameDelay = 100;
			}
			return true;
		case 5:
			invulnerable = !invulnerable;
			player.setHitPointsByKind();
			break;
		case 6:
			if (aware) {
				health = 0;
				aware = false;
			} else {
				// Rounds 51 percent up: (63750 + 99) / 100 = 638, which tick reads as above half.
				health = (51 * maxHealth + 99) / 100;
				aware = true;
			}
			break;
		case 7:
			allWeapons = !allWeapons;
			ammoA = (byte) maxAmmoA;
			ammoB = (byte) maxAmmoB;
			break;
		case 8:
			showBoxes = !showBoxes;
			break;
		case 9:
			GameMain.openScreen(810);
			break;
		case 10:
			GameMain.openScreen(820);
			break;
		case 11:
			GameMain.openScreen(221);
			break;
		}
		// true only for options that move or reset the player or change the frame delay.
		return false;
	}

	/**
	 * Runs the exit and enter hooks to stand the player up. Any cell moves they queue wait for the
	 * next sprite change in updatePlayer.
	 */
	public static final void refreshPlayer() {
		exitSprite(player.sprite);
		player.sprite = 139;
		player.frameCounter = 0;
		enterSprite(player.sprite);
	}

	/**
	 * Kinds 0, 1, 2, 8 and 11 show overlay 128 at level 1, 127 at level 2 and none otherwise.
	 */
	private static void setAlertMark(Actor actor) {
		switch (actor.kind) {
		case 0:
		case 1:
		case 2:
		case 8:
		case 11:
			switch (actor.alertLevel) {
			case 1:
				actor.overlaySprite = 128;
				actor.overlayTimer = 0;
				return;
			case 2:
				actor.overlaySprite = 127;
				actor.overlayTimer = 0;
				return;
			default:
				actor.overlaySprite = 0;
				actor.overlayTimer = 0;
				return;
			}
		}
	}

	/**
	 * Alerted guards go to 5 when their idle is 4 and the player is aware, otherwise to 6; calm
	 * ones keep their idle. chooseAnim may put an alert change first.
	 */
	public static final byte pickAction(Actor actor) {
		switch (actor.kind) {
		case 0:
		case 1:
		case 2:
		case 8:
		case 11:
			switch (actor.alertLevel) {
			case 1:
			case 2:
				if (actor.currentAnim == 4 && aware)
					return actor.chooseAnim((byte) 5, true);
				return actor.chooseAnim((byte) 6, true);
			default:
				return actor.chooseAnim(actor.currentAnim, false);
			}
		default:
			return actor.currentAnim;
		}
	}

	/**
	 * Shifts are in units of 256, and facing left mirrors across frameWidth. The
	 * player also adds the shake offsets.
	 */
	public static final void updateDrawOffset(Actor actor) {
		short width = frameWidth[actor.index];
		short shiftX = frameShiftX[actor.index];
		short shiftY = frameShiftY[actor.index];
		if (actor.facingLeft) {
			actor.drawX = (short) (width - shiftX * 256);
		} else {
			actor.drawX = (short) (shiftX * 256);
		}
		actor.drawY = (short) (shiftY * 256);
		if (actor.kind == 9) {
			actor.drawX += aimOffsetX;
			actor.drawY += aimOffsetY;
		}
	}

	/**
	 * Default actor: kind -2, index -1, position -1, 4 hit points, active, with 63 marking no idle
	 * state.
	 */
	public final void reset() {
		frameCounter = 0;
		animationTimer = 0;
		targetX = -1;
		targetY = -1;
		velocityX = 0;
		velocityY = 0;
		rightLimit = 0;
		leftLimit = 0;
		hitPoints = 4;
		sprite = -1;
		state = 0;
		kind = -2;
		pendingAction = 0;
		currentAnim = 63;
		facingLeft = false;
		stunned = false;
		active = true;
		stateTicks = 0;
		lockX = 0;
		target = null;
		overlaySprite = 0;
		overlayTimer = 0;
		wasFacingLeft = false;
		awareness = 0;
		alertLevel = 0;
		index = -1;
		keepVelocity = false;
	}

	public final void setHitPointsByKind() {
		switch (kind) {
		case 0:
		case 1:
		case 2:
			hitPoints = 4;
			return;
		case 7:
			hitPoints = 1;
			return;
		case 8:
			hitPoints = 8;
			return;
		case 9:
			hitPoints = 100;
			return;
		case 11:
			hitPoints = 40;
			return;
		default:
			hitPoints = 4;
			return;
		}
	}

	/**
	 * Faces the actor toward target x and turns velocity to point there; exactly on target it
	 * takes the given facing. Example: x 1000, target 500 faces left and flips a positive speed.
	 */
	private void faceTowards(int target, boolean facingLeft) {
		int diff;
		if ((diff = targetX - target) == 0) {
			if (this.facingLeft != facingLeft) {
				this.facingLeft = !this.facingLeft;
				velocityX = (short) -velocityX;
			}
		} else {
			if (((diff > 0) && (velocityX > 0)) || ((diff < 0) && (velocityX < 0))) {
				velocityX = (short) -velocityX;
			}
			this.facingLeft = diff > 0;
		}
	}

	/**
	 * Returns 16 to raise the alert first, or 39 to calm down first, keeping the wanted state in
	 * pendingState for mode 8; otherwise returns anim.
	 */
	private byte chooseAnim(byte anim, boolean hasTarget) {
		if (hasTarget && alertLevel < 1) {
			pendingState = anim;
			return 0x10;
		}
		if (!hasTarget && alertLevel > 0) {
			pendingState = anim;
			return 0x27;
		}
		pendingState = 0x3F;
		return anim;
	}

	/**
	 * Keeps the highest code queued: 36 then 33 leaves 36.
	 */
	private void queueAction(byte action) {
		if (pendingAction < action)
			pendingAction = action;
	}

	/**
	 * 5000 map cells, 40 markers and 10 scenes of 5 spawn slots each.
	 */
	public static final void allocateTables() {
		mapData = new short[5000];
		markerCodes = new byte[40];
		markerX = new short[40];
		markerY = new short[40];
		spawnXTable = new int[10][5];
		spawnYTable = new int[10][5];
		spawnFacing = new boolean[10][5];
	}

	public static final void clearTables() {
		for (int i = 0; i < markerCodes.length; i++) {
			// -1 ends the marker list for findMarker and addMarker.
			markerCodes[i] = -1;
			markerX[i] = -2;
			markerY[i] = -2;
		}
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 5; j++) {
				spawnXTable[i][j] = 0;
				spawnYTable[i][j] = 0;
				spawnFacing[i][j] = false;
			}
	}

	/**
	 * Low 10 bits of a map cell, or outsideTile off the map.
	 */
	public static final short tileValue(int row, int col) {
		if (row < mapRows && col < mapColumns && row >= 0 && col >= 0) {
			return (short) (mapData[row * mapColumns + col] & 0x3FF);
		}
		return outsideTile;
	}

	public static final byte findMarker(short y, short x) {
		for (int i = 0; i < markerCodes.length; i++) {
			if (markerCodes[i] == -1)
				break;
			if (markerX[i] == x && markerY[i] == y)
				return markerCodes[i];
		}
		return -1;
	}

	/**
	 * A full table drops the new marker.
	 */
	public static final void addMarker(short y, short x, byte code) {
		for (int i = 0; i < markerCodes.length; i++)
			if (markerCodes[i] == -1) {
				markerCodes[i] = code;
				markerX[i] = x;
				markerY[i] = y;
				return;
			}
	}

	// Tile kind is stored in bits 10-12 of each map cell.
	public static final byte tileAt(int row, int col) {
		if (row < mapRows && col < mapColumns && row >= 0 && col >= 0)
			return (byte) ((mapData[row * mapColumns + col] & 0x1C00) >> 10);
		// Off-map cells read as solid, so scans that run past the edge stop.
		return 1;
	}

	/**
	 * Callers must pass cells inside the map: unlike tileAt, there is no range test.
	 */
	public static final void setTileKind(int row, int col, byte kind) {
		mapData[row * mapColumns + col] = (short) (mapData[row * mapColumns + col] & ~0x1C00 | kind << 10 & 0x1C00);
	}

	public static final void setSpawn(byte scene, byte slot, int x, int y, boolean flipped) {
		spawnXTable[scene][slot] = x;
		spawnYTable[scene][slot] = y;
		spawnFacing[scene][slot] = flipped;
	}

	/**
	 * Fills the next free slot and returns it; after the last slot freeFrameSlot becomes -1 and
	 * later calls return -1.
	 */
	public static final int addFrameBox(int w, int h, int offX, int offY) {
		if (freeFrameSlot > -1) {
			frameShiftX[freeFrameSlot] = 0;
			frameShiftY[freeFrameSlot] = 0;
			frameOffsetX[freeFrameSlot] = (short) offX;
			frameOffsetY[freeFrameSlot] = (short) offY;
			frameFlagsA[freeFrameSlot] = 0;
			frameFlagsB[freeFrameSlot] = 0;
			frameWidth[freeFrameSlot] = (short) w;
			frameHeight[freeFrameSlot] = (short) h;
			int slot = freeFrameSlot;
			freeFrameSlot++;
			if (freeFrameSlot == frameWidth.length)
				freeFrameSlot = -1;
			return slot;
		}
		return -1;
	}

	public static final boolean boxesOverlap(int boxA, Actor a1, int boxB, Actor a2) {
		short widthA = frameWidth[boxA];
		short heightA = frameHeight[boxA];
		short offXA = frameOffsetX[boxA];
		short offYA = frameOffsetY[boxA];
		short widthB = frameWidth[boxB];
		short heightB = frameHeight[boxB];
		short offXB = frameOffsetX[boxB];
		short offYB = frameOffsetY[boxB];
		// frameWidth is the box width and frameHeight its height. frameOffsetX is how far the
		// left edge sits behind x when facing right, and frameOffsetY how far the top sits above y.
		// Facing left mirrors the anchor to width minus that distance. Example: defaultRange at
		// width 256 spans x-128 to x+384 facing right, x-384 to x+128 facing left, and y-512 to
		// y+256 vertically.
		int offA = a1.facingLeft ? widthA - offXA : offXA;
		int offB = a2.facingLeft ? widthB - offXB : offXB;
		int left1 = a1.targetX - offA;
		int right1 = left1 + widthA;
		int top1 = a1.targetY - offYA;
		int bottom1 = top1 + heightA;
		int left2 = a2.targetX - offB;
		int right2 = left2 + widthB;
		int top2 = a2.targetY - offYB;
		int bottom2 = top2 + heightB;
		// Edges that touch count as overlap, since only strict gaps reject.
		if (left1 > right2)
			return false;
		if (right1 < left2)
			return false;
		if (top1 > bottom2)
			return false;
		if (bottom1 < top2)
			return false;
		return true;
	}
}
