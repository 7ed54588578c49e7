/*
 * Runs each enemy sprite's per-frame behaviour as a state machine keyed on its current action
 * state (action[1]), compared against per-type state numbers in Scene's tables. update is the
 * entry point: it skips hidden and unsupported types, runs the wander timer, then sends control to
 * one handler per state, and the idle and chase handlers branch again on the AI kind in info[2].
 * Handlers steer through speedX/speedY, flip facing through renderMode plus mirrorBoxes, and
 * usually move to the next state with GameScreen.setState once animationDone reports the animation
 * finished. The tuning tables, the Random and wolfReleased are static, so every enemy shares them.
 * Projectiles, wolves and drops are made by copying template sprites held on GameScreen into its
 * lists.
 */
package actionengine;

import java.util.Random;

import app.viewport.Sprite2;

public final class EnemyAi {
	/**
	 * Divisor for idleWatch's attack roll, indexed by enemy type; the roll passes when nextInt() %
	 * value is 0, so type 0 (value 5) passes about one roll in five.
	 */
	static int[] attackOdds;
	static int baseRange;
	/**
	 * Divisor for the idle wander roll, indexed by enemy type; chase rolls against half of it, so
	 * type 0 starts wandering about one idle frame in 80 and one chase frame in 40.
	 */
	static int[] wanderOdds;
	/**
	 * Half-width and half-height of the square in which idleAmbush and idleGuard notice the
	 * player.
	 */
	static int detectRange;
	/**
	 * Last 0..99 roll made by specialAttack; values below 50 pick the small falling arrow and the
	 * rest the big one.
	 */
	static int specialRoll;
	/**
	 * Exclusive (low, high) windows on a 0..99 roll: chaseSimple uses row 0, which passes only 2,
	 * 3 and 4, and chase uses row 1, which passes 2 through 9.
	 */
	static int[][] chanceRanges = new int[][] { { 1, 5 }, { 1, 10 },
			{ 1, 60 } };
	/**
	 * Per-frame step for walking, wandering and chasing; it also sets the wolf launch speed (2 *
	 * 15 = 30).
	 */
	static int moveSpeed;
	/**
	 * Knockdown launch speed is twice this, 16 pixels per frame.
	 */
	static int hSpeed;
	static int comboStep;
	/**
	 * Set when a type-6 enemy releases a wolf; because it is static, it stops every type-6 chase
	 * from choosing the ranged state again.
	 */
	static boolean wolfReleased;
	static Random random;

	static {
		attackOdds = new int[] { 5, 3, 2, 1, 2, -1, 1, 4, 1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1 };
		wanderOdds = new int[] { 80, 100, 100, 400, 400,
				-1, 800, 400, 400, -1, -1, -1, -1, -1, -1, -1, 400 };
		random = new Random();
		comboStep = 0;
		detectRange = 200;
		baseRange = 100;
		hSpeed = 8;
		moveSpeed = 2;
	}

	// info[0] is the enemy type, info[1] its mode, info[2] its AI kind,
	// info[3] its index in GameScreen.sprites (the player's attackerIndex
	// when it lands a blow); action[1] is the current state
	public static final void update(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		// A player with hp below zero makes the enemy forget them. This runs before the visibility
		// test, so hidden enemies are reset too.
		if (player.hp < 0) {
			enemy.alerted = false;
		}
		if (!enemy.visible) {
			return;
		}
		// Only types 0, 1, 2, 3, 4, 6, 7, 8 and 16 are driven here; any other type gets no
		// behaviour from this method.
		if (enemy.info[0] != 0 && enemy.info[0] != 1
				&& enemy.info[0] != 2 && enemy.info[0] != 3
				&& enemy.info[0] != 4 && enemy.info[0] != 6
				&& enemy.info[0] != 7 && enemy.info[0] != 8
				&& enemy.info[0] != 16) {
			return;
		}
		// Wander timing runs before dispatch so the chase routines read an up-to-date wandering
		// flag and wanderDir; only mode-0 enemies wander.
		if (enemy.wandering && enemy.info[1] == 0
				&& enemy.info[0] != 5) {
			wander(enemy, player);
		}
		// Teleport state: mode-1 enemies freeze in it. When the animation ends, the enemy
		// reappears on the player's row and, below half hp, melee attacks, otherwise uses the
		// ranged state; for example, with maxHp 100, hp 49 attacks and hp 50 goes ranged.
		if (enemy.action[1] == Scene.stateTeleport[enemy.info[0]]) {
			if (enemy.info[1] == 1) {
				return;
			}
			if (enemy.animationDone()) {
				// The remainder lies in (-width, width), so abs gives an offset of 0..width-1 from
				// the left scroll edge, keeping the X within the visible screen.
				enemy.posX = GameScreen.worldRenderer.getScrollX()
						+ abs(random.nextInt() % GameCanvas2.screenWidth);
				enemy.posY = player.posY;
				// Mode 0 is the mode computeVelocity pairs with moving right and mode 2 with
				// moving left; boxes are mirrored only when the mode actually changes.
				if (enemy.posX > player.posX) {
					if (enemy.renderMode != 0) {
						enemy.renderMode = 0;
						enemy.mirrorBoxes();
					}
				} else if (enemy.renderMode != 2) {
					enemy.renderMode = 2;
					enemy.mirrorBoxes();
				}
				if (enemy.hp < enemy.maxHp / 2) {
					GameScreen.setState(enemy,
							Scene.stateAttack[enemy.info[0]],
							enemy.info[0]);
				} else {
					GameScreen.setState(enemy,
							Scene.stateRanged[enemy.info[0]],
							enemy.info[0]);
				}
			}
			return;
		}
		// Start state only waits for the entry animation to finish, then idles.
		if (enemy.action[1] == Scene.stateStart[enemy.info[0]]) {
			if (enemy.visible && enemy.animationDone()) {
				GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
						enemy.info[0]);
			}
			return;
		}
		if (enemy.action[1] == Scene.stateIdle[enemy.info[0]]) {
			// The roll only counts for alerted mode-0 enemies not already wandering; a hit sets
			// wandering, which the chase routines later act on.
			if (enemy.info[1] == 0
					&& random.nextInt() % wanderOdds[enemy.info[0]] == 0
					&& !enemy.wandering && enemy.alerted) {
				enemy.wandering = true;
			}
			// Kinds 1, 4, 6 and 7 share idleWatch, but kind 7 skips it on sub-levels 1 and 22 and
			// so stays idle there; kinds without a case do nothing.
			switch (enemy.info[2]) {
			case 0:
				idleWait(player, enemy, enemyIndex);
				break;
			case 1:
				idleWatch(player, enemy, enemyIndex);
				break;
			case 2:
				idleAmbush(player, enemy, enemyIndex);
				break;
			case 3:
				idleGuard(player, enemy, enemyIndex);
				break;
			case 4:
				idleWatch(player, enemy, enemyIndex);
				break;
			case 6:
				idleWatch(player, enemy, enemyIndex);
				break;
			case 7:
				if (GameScreen.subLevel != 1 && GameScreen.subLevel != 22) {
					idleWatch(player, enemy, enemyIndex);
				}
				break;
			default:
				break;
			}
			// Speeds are zeroed after the routine runs, so an idle enemy never drifts, even on the
			// frame a routine switches it to chase.
			enemy.speedX = 0;
			enemy.speedY = 0;
			return;
		}
		if (enemy.action[1] == Scene.stateChase[enemy.info[0]]) {
			// Chase rolls at half the idle divisor, so wandering starts about twice as often while
			// chasing.
			if (random.nextInt() % (wanderOdds[enemy.info[0]] / 2) == 0
					&& !enemy.wandering) {
				enemy.wandering = true;
			}
			switch (enemy.info[2]) {
			case 0:
				chaseSimple(player, enemy, enemyIndex);
				break;
			case 1:
				chase(player, enemy, enemyIndex);
				break;
			case 2:
				chase(player, enemy, enemyIndex);
				break;
			case 3:
				chaseAligned(player, enemy, enemyIndex);
				break;
			case 4:
				chase(player, enemy, enemyIndex);
				break;
			case 6:
				chase(player, enemy, enemyIndex);
				break;
			case 7:
				chase(player, enemy, enemyIndex);
				break;
			default:
				break;
			}
			// An enemy outside the horizontal view is steered straight at the player and stops
			// wandering, overriding whatever the kind routine set this frame.
			if (GameScreen.worldRenderer.isOutsideViewX(enemy, 1, 0, 0)) {
				// The second call finds renderMode already set by the first, so the boxes are
				// mirrored at most once.
				enemy.speedX = computeVelocity(player,
						enemy)[0];
				enemy.speedY = computeVelocity(player,
						enemy)[1];
				enemy.wandering = false;
			}
			return;
		}
		if (enemy.action[1] == Scene.stateAttack[enemy.info[0]]) {
			// Against a dead player the state is written directly, without setState, and the
			// attack handler still runs for this frame.
			if (player.hp <= 0) {
				enemy.action[1] = Scene.stateChase[enemy.info[0]];
			}
			// Kind 3 attacks by firing arrows; every other kind attacks in melee.
			if (enemy.info[2] == 3) {
				shootArrow(player, enemy, enemyIndex);
			} else {
				meleeAttack(player, enemy, enemyIndex);
			}
			return;
		}
		// Each remaining state has one handler, whatever the enemy's kind.
		if (enemy.action[1] == Scene.stateRanged[enemy.info[0]]) {
			rangedAttack(player, enemy, enemyIndex);
			return;
		}
		if (enemy.action[1] == Scene.stateSpecial[enemy.info[0]]) {
			specialAttack(player, enemy, enemyIndex);
			return;
		}
		if (enemy.action[1] == Scene.stateHit[enemy.info[0]]) {
			onHit(player, enemy, enemyIndex);
			return;
		}
		if (enemy.action[1] == Scene.stateFall[enemy.info[0]]) {
			onKnockdown(player, enemy, enemyIndex);
			return;
		}
		if (enemy.action[1] == Scene.stateDying[enemy.info[0]]) {
			onDeath(enemy, enemyIndex);
		}
	}

	/**
	 * Counts frames in the current wander leg. When wanderTime reaches wanderDuration, a new
	 * duration of 0..29 is drawn and a coin flip either ends wandering or draws a new direction
	 * 0..4, which chase reads as 0 idle, 1 up, 2 down, 3 left, 4 right. Each of those five
	 * directions handles the timeout the same way; any other value skips it. With both counters at
	 * 0, as after a reset, the first call times out at once and re-rolls.
	 */
	private static void wander(Sprite2 enemy, Sprite2 player) {
		switch (enemy.wanderDir) {
		case 0:
			if (enemy.wanderTime >= enemy.wanderDuration) {
				enemy.wanderDuration = abs(random.nextInt() % 30);
				enemy.wanderTime = 0;
				if (abs(random.nextInt()) % 2 == 0) {
					enemy.wandering = false;
				} else {
					enemy.wanderDir = abs(random.nextInt() % 5);
				}
			}
			break;
		case 1:
			if (enemy.wanderTime >= enemy.wanderDuration) {
				enemy.wanderDuration = abs(random.nextInt() % 30);
				enemy.wanderTime = 0;
				if (abs(random.nextInt()) % 2 == 0) {
					enemy.wandering = false;
				} else {
					enemy.wanderDir = abs(random.nextInt() % 5);
				}
			}
			break;
		case 2:
			if (enemy.wanderTime >= enemy.wanderDuration) {
				enemy.wanderDuration = abs(random.nextInt() % 30);
				enemy.wanderTime = 0;
				if (abs(random.nextInt()) % 2 == 0) {
					enemy.wandering = false;
				} else {
					enemy.wanderDir = abs(random.nextInt() % 5);
				}
			}
			break;
		case 3:
			if (enemy.wanderTime >= enemy.wanderDuration) {
				enemy.wanderDuration = abs(random.nextInt() % 30);
				enemy.wanderTime = 0;
				if (abs(random.nextInt()) % 2 == 0) {
					enemy.wandering = false;
				} else {
					enemy.wanderDir = abs(random.nextInt() % 5);
				}
			}
			break;
		case 4:
			if (enemy.wanderTime >= enemy.wanderDuration) {
				enemy.wanderDuration = abs(random.nextInt() % 30);
				enemy.wanderTime = 0;
				if (abs(random.nextInt()) % 2 == 0) {
					enemy.wandering = false;
				} else {
					enemy.wanderDir = abs(random.nextInt() % 5);
				}
			}
			break;
		default:
			break;
		}
		// The counter is raised after the timeout test, so a leg reset to 0 runs for about
		// wanderDuration frames before the next check passes.
		++enemy.wanderTime;
		// A blocked move sends the direction back to 0, which chase treats as a return to idle; on
		// an even roll (about half the time) wandering ends as well.
		if (enemy.moveBlocked) {
			if (random.nextInt() % 2 == 0) {
				enemy.wandering = false;
				enemy.wanderDuration = abs(random.nextInt() % 30);
				enemy.wanderTime = 0;
				enemy.wanderDir = 0;
			} else {
				enemy.wanderDir = 0;
			}
		}
		// nextInt() % 2 is positive only for positive odd numbers, so touching the player ends
		// wandering on about one frame in four.
		if (Sprite2.collidesWith(player, 2, enemy, 2)
				&& random.nextInt() % 2 > 0) {
			enemy.wandering = false;
			enemy.wanderDuration = 0;
			enemy.wanderTime = 0;
			enemy.wanderDir = 0;
		}
	}

	/**
	 * Handles an enemy's entry: it keeps the enemy in the mode pointing toward the player, moves
	 * it to idle and clears entering when the start animation ends, and in the gone state hides it
	 * with removalState 2. advance is called only while the sprite is still visible.
	 */
	public static final void updateIntro(Sprite2 enemy, Sprite2 player) {
		if (player.posX > enemy.posX) {
			if (enemy.renderMode != 0) {
				enemy.renderMode = 0;
				enemy.mirrorBoxes();
			}
		} else if (enemy.renderMode != 2) {
			enemy.renderMode = 2;
			enemy.mirrorBoxes();
		}
		if (enemy.action[1] == Scene.stateStart[enemy.info[0]]
				&& enemy.animationDone()) {
			GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
					enemy.info[0]);
			enemy.entering = false;
		}
		if (enemy.action[1] == Scene.stateGone[enemy.info[0]]) {
			enemy.visible = false;
			enemy.alerted = false;
			enemy.removalState = 2;
			enemy.entering = false;
			if (enemy.info[0] == 18
					|| enemy.info[2] == 7) {
				enemy.visible = false;
				enemy.alerted = false;
				enemy.removalState = 2;
				enemy.entering = false;
			}
		}
		if (enemy.visible) {
			enemy.advance();
		}
	}

	/**
	 * Most callers pass nextInt() % n, so the result falls in 0..n-1.
	 */
	static final int abs(int value) {
		return value > 0 ? value : -value;
	}

	/**
	 * Open box test around the centre: with centre 0 and range 100, x = 99 is inside and x = 100
	 * is not. Callers pass the player as the centre and the enemy as the point.
	 */
	public static final boolean inRange(int centerX, int centerY, int x,
			int y, int rangeX, int rangeY) {
		return x < centerX + rangeX && x > centerX - rangeX
				&& y < centerY + rangeY && y > centerY - rangeY;
	}

	/**
	 * Melee hits land only on the third-to-last animation frame, and only when the enemy is mode
	 * 0, the player is not already hurt, no player skill is active, boxes 1/3 and 2/2 overlap, and
	 * the player is not in action 3.
	 */
	static final void meleeAttack(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		// The state change does not end this call; the hit test and the animation-end check below
		// still run this frame.
		if (player.hp <= 0) {
			GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]], enemy.info[0]);
		}
		// Type 4 lunges 8 pixels per frame in its facing direction during the whole attack.
		if (enemy.info[0] == 4) {
			if (enemy.renderMode == 0) {
				enemy.speedX = 8;
			} else {
				enemy.speedX = -8;
			}
		}
		if (enemy.info[1] == 0 && !GameScreen.isHurt(player) && enemy.isThirdToLast()
				&& Sprite2.collidesWith(player, 1, enemy, 3)
				&& !GameScreen.skillTwoActive && !GameScreen.skillOneActive
				&& Sprite2.boxesTouch(player, 2, enemy, 2)
				&& player.action[1] != 3) {
			// The struck player is turned toward the enemy: mode 0 when the enemy is to the right,
			// mode 2 otherwise.
			if (enemy.posX > player.posX) {
				if (player.renderMode != 0) {
					player.renderMode = 0;
					player.mirrorBoxes();
				}
			} else if (player.renderMode != 2) {
				player.renderMode = 2;
				player.mirrorBoxes();
			}
			// Once hitsTaken is above 3 the player gets action 6 and the counter resets; otherwise
			// action 3, unless the player is in action 25.
			if (GameScreen.hitsTaken > 3) {
				GameScreen.changeAction(player, 6, 0);
				GameScreen.hitsTaken = 0;
			} else if (player.action[1] != 25) {
				GameScreen.changeAction(player, 3, 0);
			}
			// Records which enemy (its info[3] index) landed the blow.
			player.attackerIndex = enemy.info[3];
		}
		if (enemy.animationDone()) {
			GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]], enemy.info[0]);
		}
	}

	/**
	 * Each type fires once, when its animation ends, then returns to idle: type 3 spawns traps,
	 * type 6 sends a wolf, type 4 launches a charger and type 8 only records itself as attacker.
	 */
	static final void rangedAttack(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		if (enemy.info[0] == 3) {
			if (enemy.animationDone()) {
				// All three copies get the same position and speed: ahead of box 3 (offset plus
				// width when in mode 0, offset alone in mode 2), 20 pixels lower, heading toward
				// targetY at the enemy's row.
				for (int shot = 0; shot < 3; ++shot) {
					Sprite2 projectile = GameScreen.trapTemplate[0].copy();
					projectile.paused = false;
					if (enemy.renderMode == 0) {
						projectile.speedX = 8;
						projectile.speedY = 8;
						projectile.posX = enemy.posX + enemy.boxOffsetX[3] + enemy.boxWidths[3];
						projectile.posY = enemy.posY - enemy.boxHeights[3]
								+ enemy.boxOffsetY[3] + 20;
						projectile.targetY = enemy.posY;
					} else {
						projectile.speedX = -8;
						projectile.speedY = 8;
						projectile.posX = enemy.posX + enemy.boxOffsetX[3];
						projectile.posY = enemy.posY - enemy.boxHeights[3]
								+ enemy.boxOffsetY[3] + 20;
						projectile.targetY = enemy.posY;
					}
					projectile.attackerIndex = enemy.info[3];
					GameScreen.trapObjects.addElement(projectile);
				}
				GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
						enemy.info[0]);
			}
		} else if (enemy.info[0] == 6) {
			if (enemy.animationDone()) {
				// The flag is set before the wolf is built, so no type-6 chase picks the ranged
				// state again.
				wolfReleased = true;
				if (enemy.renderMode == 0) {
					// The wolf starts at the screen edge behind the enemy's facing side (scroll X
					// in mode 0, scroll X plus screen width in mode 2) and crosses at 30 pixels
					// per frame.
					GameScreen.wolfSprites[0].speedX = moveSpeed * 15;
					GameScreen.wolfSprites[0].posX = GameScreen.worldRenderer.getScrollX();
				} else {
					GameScreen.wolfSprites[0].speedX = -moveSpeed * 15;
					GameScreen.wolfSprites[0].posX = GameScreen.worldRenderer.getScrollX()
							+ GameCanvas2.screenWidth;
				}
				GameScreen.wolfSprites[0].posY = player.posY;
				// The template itself is positioned and then copied, so it keeps the last launch
				// position and speed.
				Sprite2 wolf = GameScreen.wolfSprites[0].copy();
				wolf.info[3] = enemy.info[3];
				player.attackerIndex = enemy.info[3];
				GameScreen.wolves.addElement(wolf);
				GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
						enemy.info[0]);
			}
		} else if (enemy.info[0] == 4) {
			if (enemy.animationDone()) {
				// The first hidden charger slot is reused; if every slot is visible nothing
				// launches, but the enemy still returns to idle.
				for (int slot = 0; slot < GameScreen.chargerSprites.length; ++slot) {
					if (!GameScreen.chargerSprites[slot].visible) {
						GameScreen.chargerSprites[slot].visible = true;
						if (enemy.renderMode == 0) {
							GameScreen.chargerSprites[slot].posX = enemy.posX + 25;
							GameScreen.chargerSprites[slot].posY = enemy.posY - 50;
							GameScreen.chargerSprites[slot].speedX = 15;
						} else {
							GameScreen.chargerSprites[slot].posX = enemy.posX - 25;
							GameScreen.chargerSprites[slot].posY = enemy.posY - 50;
							GameScreen.chargerSprites[slot].speedX = -15;
						}
						GameScreen.chargerSprites[slot].targetY = enemy.posY;
						GameScreen.chargerSprites[slot].info[3] = enemy.info[3];
						break;
					}
				}
				GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
						enemy.info[0]);
			}
		} else if (enemy.info[0] == 8) {
			if (enemy.animationDone()) {
				player.attackerIndex = enemy.info[3];
				GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
						enemy.info[0]);
			}
		}
		// attackerIndex is written on every frame of the ranged state, whatever the branch did.
		player.attackerIndex = enemy.info[3];
	}

	/**
	 * Type 8 drops one arrow at the player's X when its animation ends, starting at Y 0 and
	 * falling 24 per frame toward the player's row. Type 4 charges and can knock the player down.
	 * For every type the speed is pushed 5 further in the facing direction each frame.
	 */
	static final void specialAttack(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		if (enemy.info[0] == 8) {
			if (enemy.animationDone()) {
				specialRoll = Math.abs(random.nextInt()) % 100;
				Sprite2 fallingArrow;
				// Rolls 0..49 give the small falling arrow and 50..99 the big one, an even split.
				if (specialRoll >= 0 && specialRoll < 50) {
					fallingArrow = GameScreen.fallingArrows[0].copy();
				} else {
					fallingArrow = GameScreen.bigArrows[0].copy();
				}
				fallingArrow.posX = player.posX;
				fallingArrow.posY = 0;
				fallingArrow.targetY = player.posY;
				fallingArrow.visible = true;
				fallingArrow.alerted = true;
				fallingArrow.speedY = 24;
				fallingArrow.ticks = 0;
				fallingArrow.attackerIndex = enemy.info[3];
				GameScreen.droppedArrows.addElement(fallingArrow);
				GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
						enemy.info[0]);
			}
			return;
		}
		if (enemy.info[0] == 4) {
			// Speed is reset to 8 and then raised by 5 at the end, so a type-4 charge moves at 13
			// per frame (-13 in mode 2); other types are not reset, so their ±5 builds up each
			// frame.
			if (enemy.renderMode == 0) {
				enemy.speedX = 8;
			} else {
				enemy.speedX = -8;
			}
			// && binds tighter than ||, so the type test attaches only to the box-1 overlap; boxes
			// 3, 4 and 5 count on their own.
			if (!GameScreen.isHurt(player)
					&& (Sprite2.collidesWith(player, 1, enemy, 3)
							|| Sprite2.collidesWith(player, 1, enemy, 4)
							|| Sprite2.collidesWith(player, 1, enemy, 5) || Sprite2
							.collidesWith(player, 1, enemy, 1)
							&& enemy.info[0] != 3) && !GameScreen.skillTwoActive
					&& !GameScreen.skillOneActive
					&& Sprite2.boxesTouch(player, 2, enemy, 2)) {
				// A landed charge resets the player's combo count and forces action 6.
				GameScreen.hitCount = 0;
				player.attackerIndex = enemy.info[3];
				GameScreen.changeAction(player, 6, 0);
			}
		}
		// faceTarget acts only when action[1] is 0, and the speed nudge below still applies on
		// this last frame.
		if (enemy.animationDone()) {
			faceTarget(player, enemy);
			GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
					enemy.info[0]);
		}
		if (enemy.renderMode == 0) {
			enemy.speedX += 5;
		} else {
			enemy.speedX -= 5;
		}
	}

	/**
	 * When the animation ends the enemy idles and the combo count resets; on the second-to-last
	 * frame an arrow is copied from the template, placed one box-1 width ahead and 42 pixels up,
	 * moving 15 per frame in the facing direction.
	 */
	static final void shootArrow(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		if (enemy.animationDone()) {
			GameScreen.hitCount = 0;
			GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
					enemy.info[0]);
		}
		if (enemy.isSecondToLast()) {
			if (enemy.renderMode == 0) {
				GameScreen.arrowTemplate[0].posX = enemy.posX + enemy.boxWidths[1];
				GameScreen.arrowTemplate[0].posY = enemy.posY - 42;
				GameScreen.arrowTemplate[0].speedX = 15;
			} else {
				GameScreen.arrowTemplate[0].posX = enemy.posX - enemy.boxWidths[1];
				GameScreen.arrowTemplate[0].posY = enemy.posY - 42;
				GameScreen.arrowTemplate[0].speedX = -15;
			}
			GameScreen.arrowTemplate[0].visible = true;
			Sprite2 arrow = GameScreen.arrowTemplate[0].copy();
			// The copy, not the template, carries the shooter's index and the row it flies along.
			arrow.info[3] = enemy.info[3];
			arrow.targetY = enemy.posY;
			GameScreen.arrows.addElement(arrow);
		}
	}

	/**
	 * Acts once the death animation ends. In challenge mode, killing that stage's target type sets
	 * GameCanvas2.state to 1 and clears the banner; otherwise the player gains exp (except on
	 * sub-level 2), and the kill either queues its event or drops an item.
	 */
	private static void onDeath(Sprite2 enemy, int enemyIndex) {
		if (enemy.visible && enemy.animationDone()) {
			enemy.visible = false;
			enemy.alerted = false;
			if (enemy.info[1] == 0) {
				enemy.removalState = 0;
			}
			if (StageSelect.challengeMode) {
				// The stage index is the first visible stage plus the selected slot; stages 0 to 4
				// target types 2, 4, 3, 8 and 6 in that order.
				switch (StageSelect.firstVisibleStage + StageSelect.selectedSlot) {
				case 0:
					if (enemy.info[0] == 2) {
						GameCanvas2.state = 1;
					}
					break;
				case 1:
					if (enemy.info[0] == 4) {
						GameCanvas2.state = 1;
					}
					break;
				case 2:
					if (enemy.info[0] == 3) {
						GameCanvas2.state = 1;
					}
					break;
				case 3:
					if (enemy.info[0] == 8) {
						GameCanvas2.state = 1;
					}
					break;
				case 4:
					if (enemy.info[0] == 6) {
						GameCanvas2.state = 1;
					}
					break;
				default:
					break;
				}
				GameScreen.showBanner = false;
			} else {
				if (GameScreen.subLevel != 2) {
					// Experience goes to sprite 0, scaled by the global multiplier, so 10 exp at
					// multiplier 2 adds 20.
					GameScreen.sprites[0].exp += enemy.exp * GameScreen.expMultiplier;
				}
				if (enemy.eventId != 0) {
					// The event id is cleared once queued, so it is never queued twice.
					ScriptRunner.enqueue(enemy.eventId);
					enemy.eventId = 0;
				} else if (abs(random.nextInt() % 1) == 0) {
					// Roll 0..9: 0 gives a large health item (10%), 1-2 small health (20%), 3 an
					// attack charm, 4 a defense charm (10% each), and 5-9 a coin (50%).
					int drop = abs(random.nextInt() % 10);
					// consumables stores arrays, so the single item is wrapped in a one-element
					// array.
					Sprite2[] items = new Sprite2[1];
					switch (drop) {
					case 0:
						items[0] = GameScreen.healthLarge[0].copy();
						items[0].visible = true;
						items[0].posX = enemy.posX;
						items[0].posY = enemy.posY;
						items[0].itemType = 0;
						break;
					case 1:
					case 2:
						items[0] = GameScreen.healthSmall[0].copy();
						items[0].visible = true;
						items[0].posX = enemy.posX;
						items[0].posY = enemy.posY;
						items[0].itemType = 1;
						break;
					case 3:
						items[0] = GameScreen.attackCharm[0].copy();
						items[0].visible = true;
						items[0].posX = enemy.posX;
						items[0].posY = enemy.posY;
						items[0].itemType = 2;
						break;
					case 4:
						items[0] = GameScreen.defenseCharm[0].copy();
						items[0].visible = true;
						items[0].posX = enemy.posX;
						items[0].posY = enemy.posY;
						items[0].itemType = 3;
						break;
					default:
						items[0] = GameScreen.coinSprite[0].copy();
						items[0].visible = true;
						items[0].posX = enemy.posX;
						items[0].posY = enemy.posY;
						items[0].itemType = 4;
						break;
					}
					GameScreen.consumables.addElement(items);
				}
			}
		}
	}

	/**
	 * Type 5 is ignored. A hit with hp at 0 or below goes straight to the fall state and runs
	 * knockdown on the same frame. Otherwise the enemy is carried along by the player's speed
	 * unless the player is in action 0 or 1, flashes on the first frame, stops at the view edge,
	 * and when the animation ends feeds the combo and returns to idle.
	 */
	static final void onHit(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		if (enemy.info[0] != 5) {
			if (enemy.hp <= 0) {
				GameScreen.setState(enemy, Scene.stateFall[enemy.info[0]],
						enemy.info[0]);
				onKnockdown(player, enemy, enemyIndex);
			} else {
				if (player.action[1] != 1 && player.action[1] != 0) {
					enemy.speedX = player.speedX;
				}
				if (!enemy.alerted) {
					enemy.alerted = true;
				}
				if (enemy.isFirstFrame()) {
					enemy.showHitFlash = true;
				}
				if (GameScreen.worldRenderer.isOutsideViewX(enemy, 1, 0, 0)) {
					enemy.speedX = 0;
				}
				if (enemy.animationDone()) {
					// Rage gains the current combo count, capped: rage 10, hitCount 4, maxRage 12
					// gives 14, cut to 12.
					player.rage += GameScreen.hitCount;
					if (player.rage > player.maxRage) {
						player.rage = player.maxRage;
					}
					if (enemy.wandering) {
						enemy.wandering = false;
						enemy.wanderDuration = 0;
						enemy.wanderTime = 0;
						enemy.wanderDir = 0;
					}
					// The value is discarded; only the shared generator advances.
					Math.abs(random.nextInt());
					++GameScreen.hitCount;
					// Raising hitCount and stamping lastHitTime extends the combo, and
					// comboSlideOffset 0 restarts its display offset.
					GameScreen.comboSlideOffset = 0;
					GameScreen.lastHitTime = System.currentTimeMillis();
					GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
							enemy.info[0]);
				}
			}
		}
	}

	/**
	 * A killing blow in challenge mode shows the banner when the target type falls. On the first
	 * frame the enemy flashes and is thrown back at 16 per frame opposite its facing, bouncing off
	 * the view edges early in the animation and stopping near the end. When the animation ends it
	 * adds rage and combo, then picks the next state.
	 */
	static final void onKnockdown(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		if (enemy.info[0] != 5) {
			if (enemy.hp <= 0 && StageSelect.challengeMode) {
				switch (StageSelect.firstVisibleStage + StageSelect.selectedSlot) {
				case 0:
					if (enemy.info[0] == 2) {
						GameScreen.showBanner = true;
					}
					break;
				case 1:
					if (enemy.info[0] == 4) {
						GameScreen.showBanner = true;
					}
					break;
				case 2:
					if (enemy.info[0] == 3) {
						GameScreen.showBanner = true;
					}
					break;
				case 3:
					if (enemy.info[0] == 8) {
						GameScreen.showBanner = true;
					}
					break;
				case 4:
					if (enemy.info[0] == 6) {
						GameScreen.showBanner = true;
					}
					break;
				default:
					break;
				}
			}
			if (enemy.isFirstFrame()) {
				enemy.showHitFlash = true;
			}
			if (enemy.isFirstFrame()) {
				if (enemy.renderMode == 0) {
					// Mode 0 is the mode paired with moving right, so the push is to the left, and
					// to the right in mode 2.
					enemy.speedX = -hSpeed * 2;
				} else {
					enemy.speedX = hSpeed * 2;
				}
			}
			if (enemy.isNearStart()) {
				// bounce back off the edges of the view while flying back
				if (GameScreen.worldRenderer.isOutsideViewX(enemy, 1, 0, 0)) {
					enemy.speedX = -enemy.speedX;
					if (enemy.renderMode == 2) {
						enemy.renderMode = 0;
						enemy.mirrorBoxes();
					} else {
						enemy.renderMode = 2;
						enemy.mirrorBoxes();
					}
				}
				return;
			}
			if (enemy.isNearEnd()) {
				enemy.speedX = 0;
			}
			if (enemy.animationDone()) {
				// A completed knockdown adds a fixed 3 rage, capped at maxRage.
				player.rage += 3;
				if (player.rage > player.maxRage) {
					player.rage = player.maxRage;
				}
				if (!enemy.alerted) {
					enemy.alerted = true;
				}
				// Only knockdowns the player caused extend the combo.
				if (enemy.hitByPlayer) {
					++GameScreen.hitCount;
					GameScreen.comboSlideOffset = 0;
					GameScreen.lastHitTime = System.currentTimeMillis();
				}
				enemy.speedX = 0;
				if (enemy.info[0] == 5) {
					enemy.visible = false;
					if (enemy.eventId != 0) {
						ScriptRunner.enqueue(enemy.eventId);
					}
				}
				// Next state: dying when out of hp. Kind 6 goes ranged below half hp, attacks or
				// uses its special on a coin flip when the player is within box 3, and otherwise
				// idles. Type 3 teleports, type 6 goes ranged, type 8 attacks if the player is
				// within reach, and all others idle.
				if (enemy.hp <= 0) {
					GameScreen.setState(enemy,
							Scene.stateDying[enemy.info[0]], enemy.info[0]);
				} else if (enemy.info[2] == 6) {
					if (enemy.hp < enemy.maxHp / 2) {
						GameScreen.setState(enemy,
								Scene.stateRanged[enemy.info[0]],
								enemy.info[0]);
					} else if (Sprite2.collidesWith(player, 1, enemy,
							3)) {
						if (Math.abs(random.nextInt() % 2) == 0) {
							GameScreen.setState(
									enemy,
									Scene.stateAttack[enemy.info[0]],
									enemy.info[0]);
						} else {
							GameScreen.setState(
									enemy,
									Scene.stateSpecial[enemy.info[0]],
									enemy.info[0]);
						}
					} else {
						GameScreen.setState(enemy,
								Scene.stateIdle[enemy.info[0]],
								enemy.info[0]);
					}
				} else if (enemy.info[0] == 3) {
					GameScreen.setState(enemy, Scene.stateTeleport[enemy.info[0]],
							enemy.info[0]);
				} else if (enemy.info[0] == 6) {
					GameScreen.setState(enemy,
							Scene.stateRanged[enemy.info[0]],
							enemy.info[0]);
				} else if (enemy.info[0] == 8) {
					if (Sprite2.collidesWith(player, 1, enemy, 3)) {
						GameScreen.setState(enemy,
								Scene.stateAttack[enemy.info[0]],
								enemy.info[0]);
					} else {
						GameScreen.setState(enemy,
								Scene.stateIdle[enemy.info[0]],
								enemy.info[0]);
					}
				} else {
					GameScreen.setState(enemy,
							Scene.stateIdle[enemy.info[0]],
							enemy.info[0]);
				}
				// Cleared so the next knockdown counts toward the combo only if a new player hit
				// sets it again.
				enemy.hitByPlayer = false;
			}
		}
	}

	/**
	 * While the animation runs and the mode is not 1 or 2, an alerted enemy either follows its
	 * wander direction on one axis or steers at the player through computeVelocity, unless
	 * pauseTime is set. If both speeds end up zero, it attacks on rolls 0..9 and otherwise starts
	 * wandering. When the animation ends, each type makes its own decision.
	 */
	static final void chase(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		// One roll per frame is shared by every decision below, so they are not independent.
		int chance = Math.abs(random.nextInt()) % 100;
		if (!enemy.animationDone() && enemy.info[1] != 1
				&& enemy.info[1] != 2) {
			if (enemy.alerted) {
				if (enemy.wandering) {
					switch (enemy.wanderDir) {
					case 0:
						GameScreen.setState(enemy,
								Scene.stateIdle[enemy.info[0]],
								enemy.info[0]);
						return;
					case 1:
						enemy.speedY = -moveSpeed;
						return;
					case 2:
						enemy.speedY = moveSpeed;
						return;
					case 3:
						if (enemy.renderMode != 2) {
							enemy.renderMode = 2;
							enemy.mirrorBoxes();
						}
						enemy.speedX = -moveSpeed;
						return;
					case 4:
						if (enemy.renderMode != 0) {
							enemy.renderMode = 0;
							enemy.mirrorBoxes();
						}
						enemy.speedX = moveSpeed;
						break;
					default:
						break;
					}
					return;
				}
				if (!enemy.wandering && enemy.pauseTime == 0) {
					enemy.speedX = computeVelocity(player,
							enemy)[0];
					enemy.speedY = computeVelocity(player,
							enemy)[1];
					faceTarget(player, enemy);
				}
			}
			if (enemy.speedX == 0 && enemy.speedY == 0) {
				if (chance < 10) {
					GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
							enemy.info[0]);
				} else {
					enemy.wandering = true;
				}
			}
		}
		if (enemy.animationDone()) {
			if (enemy.info[0] == 3) {
				// Type 3 counts finished chase loops: every 10th teleports. Below a third of hp,
				// rolls 11..99 go ranged and 0..10 attack; for example, maxHp 90 with hp 29 is
				// below 30. Otherwise only rolls 0..9 attack.
				++enemy.ticks;
				if (enemy.ticks % 10 == 0) {
					GameScreen.setState(enemy, Scene.stateTeleport[enemy.info[0]],
							enemy.info[0]);
				} else if (enemy.hp < enemy.maxHp / 3) {
					if (chance > 10) {
						GameScreen.setState(enemy,
								Scene.stateRanged[enemy.info[0]], enemy.info[0]);
					} else {
						GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
								enemy.info[0]);
					}
				} else if (chance < 10) {
					GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
							enemy.info[0]);
				}
				return;
			}
			if (enemy.info[0] == 6) {
				// The two tests use disjoint rolls (above 10, below 10), so at most one fires; a
				// released wolf blocks the ranged choice.
				if (enemy.ready && chance > 10) {
					GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
							enemy.info[0]);
				}
				if (chance < 10 && !wolfReleased) {
					GameScreen.setState(enemy,
							Scene.stateRanged[enemy.info[0]], enemy.info[0]);
				}
				return;
			}
			if (enemy.info[0] == 4) {
				// Within box-3 reach, rolls 51..99 attack and 21..49 use the special; 50 and 0..20
				// keep chasing. Out of reach, rolls 51..99 go ranged.
				if (Sprite2.collidesWith(player, 1, enemy, 3)) {
					if (chance > 50) {
						GameScreen.setState(enemy,
								Scene.stateAttack[enemy.info[0]], enemy.info[0]);
					} else if (chance > 20 && chance < 50) {
						GameScreen.setState(enemy,
								Scene.stateSpecial[enemy.info[0]], enemy.info[0]);
					}
				} else if (chance > 50) {
					GameScreen.setState(enemy,
							Scene.stateRanged[enemy.info[0]], enemy.info[0]);
				}
				return;
			}
			// Type 8 always switches to its special at the end of a chase loop.
			if (enemy.info[0] == 8) {
				GameScreen.setState(enemy,
						Scene.stateSpecial[enemy.info[0]], enemy.info[0]);
				return;
			}
			// randomChance returns 0 on ticks whose count mod 100 is 30 or less, so this idle
			// switch can pass only on the other ticks, and then with a roll of 81..99.
			if (randomChance(100, 30) > 80 && enemy.animationDone()) {
				GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
						enemy.info[0]);
				return;
			}
			// Rolls 2..9 attack, but only when boxes 1/3 and 2/2 both overlap and the enemy is not
			// already attacking.
			if (chance > chanceRanges[1][0]
					&& chance < chanceRanges[1][1]
					&& enemy.action[1] != Scene.stateAttack[enemy.info[0]]
					&& Sprite2.collidesWith(player, 1, enemy,
							3)
					&& Sprite2.boxesTouch(player, 2, enemy, 2)) {
				GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
						enemy.info[0]);
			}
		}
	}

	/**
	 * Lines the enemy up on the player's row within 3 pixels and closes in only while more than
	 * 120 pixels away horizontally. When the animation ends it attacks if within 12 rows and on
	 * screen, and idles if both speeds are zero.
	 */
	static final void chaseAligned(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		turnAround(player, enemy);
		// The value is discarded; only the shared generator advances.
		Math.abs(random.nextInt());
		if (!enemy.animationDone()) {
			if (enemy.posY > player.posY + 3) {
				enemy.speedY = -moveSpeed;
			} else if (enemy.posY < player.posY - 3) {
				enemy.speedY = moveSpeed;
			}
			if (enemy.posX < player.posX - 120) {
				enemy.speedX = moveSpeed;
			}
			if (enemy.posX > player.posX + 120) {
				enemy.speedX = -moveSpeed;
			}
		}
		if (enemy.animationDone()) {
			if (enemy.posY > player.posY - 12
					&& enemy.posY < player.posY + 12
					&& !GameScreen.worldRenderer.isOutsideViewX(enemy, 1, 0, 0)) {
				GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
						enemy.info[0]);
			}
			if (enemy.speedY == 0 && enemy.speedX == 0) {
				GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
						enemy.info[0]);
			}
		}
	}

	/**
	 * Counts idle frames and switches to chase on the 16th (idleTicks above 15); enemies in mode 1
	 * or 2 never leave idle this way.
	 */
	static final void idleWait(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		if (enemy.info[1] != 1 && enemy.info[1] != 2) {
			++enemy.idleTicks;
			if (enemy.idleTicks > 15) {
				GameScreen.setState(enemy, Scene.stateChase[enemy.info[0]],
						enemy.info[0]);
				enemy.idleTicks = 0;
			}
		}
	}

	/**
	 * Alerts when the player is alive and within 100 pixels on each axis (300 for type 4). Once
	 * alerted and the animation has ended, the enemy attacks if in reach and the type's odds roll
	 * passes, and otherwise chases, except while wandering with direction 0, when it stays idle.
	 */
	static final void idleWatch(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		if (enemy.info[1] != 1 && enemy.info[1] != 2) {
			int rangeX = 100;
			int rangeY = 100;
			if (enemy.info[0] == 4) {
				rangeX = 300;
				rangeY = 300;
			}
			if (inRange(player.posX, player.posY, enemy.posX, enemy.posY,
					rangeX, rangeY)
					&& player.hp > 0) {
				enemy.alerted = true;
			}
		}
		if (enemy.alerted && enemy.animationDone()) {
			faceTarget(player, enemy);
			if (Sprite2.collidesWith(player, 1, enemy, 3)
					&& Sprite2.boxesTouch(player, 1, enemy, 1)
					&& random.nextInt() % attackOdds[enemy.info[0]] == 0) {
				GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
						enemy.info[0]);
			} else if (enemy.wanderDir != 0 && enemy.wandering) {
				GameScreen.setState(enemy, Scene.stateChase[enemy.info[0]],
						enemy.info[0]);
			} else if (!enemy.wandering) {
				GameScreen.setState(enemy, Scene.stateChase[enemy.info[0]],
						enemy.info[0]);
			}
		}
	}

	/**
	 * Faces the player and enters chase as soon as the player is inside the detection square;
	 * modes 1 and 2 never react.
	 */
	static final void idleAmbush(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		if (enemy.info[1] != 1 && enemy.info[1] != 2) {
			faceTarget(player, enemy);
			if (inRange(player.posX, player.posY, enemy.posX, enemy.posY,
					detectRange, detectRange)) {
				enemy.alerted = true;
				GameScreen.setState(enemy, Scene.stateChase[enemy.info[0]],
						enemy.info[0]);
			}
		}
	}

	/**
	 * Acts only between animations. Inside the detection square it alerts and, on rolls 0..39,
	 * chases if the player is more than 120 pixels away horizontally or 3 vertically. Once alerted
	 * it attacks on rolls 91..99 if on screen and within 32 rows. Both checks share one roll, so
	 * they cannot both pass on the same frame.
	 */
	static final void idleGuard(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		int chance = Math.abs(random.nextInt()) % 100;
		if (enemy.animationDone()) {
			if (inRange(player.posX, player.posY, enemy.posX, enemy.posY, detectRange,
					detectRange)) {
				enemy.alerted = true;
				faceTarget(player, enemy);
				if (chance < 40
						&& (enemy.posX < player.posX - 120
								|| enemy.posX > player.posX + 120
								|| enemy.posY > player.posY + 3
								|| enemy.posY < player.posY - 3)) {
					GameScreen.setState(enemy, Scene.stateChase[enemy.info[0]],
							enemy.info[0]);
				}
			}
			if (enemy.alerted) {
				faceTarget(player, enemy);
				// The value is discarded; only the shared generator advances.
				random.nextInt();
				if (chance > 90
						&& !GameScreen.worldRenderer.isOutsideViewX(enemy, 1, 0, 0)
						&& abs(enemy.posY - player.posY) < 32) {
					GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
							enemy.info[0]);
				}
			}
		}
	}

	static final void chaseSimple(Sprite2 player, Sprite2 enemy, int enemyIndex) {
		// This counter is shared with idleWait; after 30 chase frames the enemy idles and the
		// counter restarts.
		++enemy.idleTicks;
		faceTarget(player, enemy);
		if (enemy.idleTicks >= 30) {
			enemy.idleTicks = 0;
			GameScreen.setState(enemy, Scene.stateIdle[enemy.info[0]],
					enemy.info[0]);
		}
		int chance = Math.abs(random.nextInt()) % 100;
		// Attacks when touching the player through box 3 or box 2, on rolls 2..4 only, and not
		// while the player is in action 3.
		if ((Sprite2.collidesWith(player, 1, enemy, 3) || Sprite2
				.collidesWith(player, 2, enemy, 2))
				&& chance > chanceRanges[0][0]
				&& chance < chanceRanges[0][1]
				&& enemy.action[1] != Scene.stateAttack[0]
				&& player.action[1] != 3) {
			GameScreen.setState(enemy, Scene.stateAttack[enemy.info[0]],
					enemy.info[0]);
		}
	}

	/**
	 * Horizontal move is +moveSpeed when the middle of the enemy's box 3 is left of the player's
	 * box-1 left edge, -moveSpeed when the middle of the player's box 1 is left of the enemy's
	 * box-3 left edge, and 0 when they overlap. The enemy's facing is flipped to match as a side
	 * effect. A fresh array is returned on each call.
	 */
	static final int[] computeVelocity(Sprite2 player, Sprite2 enemy) {
		int[] velocity = new int[] { 0, 0 };
		if (enemy.posX + enemy.boxOffsetX[3] + enemy.boxWidths[3] / 2 < player.posX
				+ player.boxOffsetX[1]) {
			velocity[0] = moveSpeed;
			if (enemy.renderMode != 0) {
				enemy.renderMode = 0;
				enemy.mirrorBoxes();
			}
		} else if (player.posX + player.boxOffsetX[1] + player.boxWidths[1] / 2 < enemy.posX
				+ enemy.boxOffsetX[3]) {
			velocity[0] = -moveSpeed;
			if (enemy.renderMode != 2) {
				enemy.renderMode = 2;
				enemy.mirrorBoxes();
			}
		}
		// A dead zone of moveSpeed stops vertical jitter: with the enemy at Y 100, a player at 101
		// gives 0 and one at 103 gives +2.
		if (player.posY > enemy.posY + moveSpeed) {
			velocity[1] = moveSpeed;
		} else if (player.posY < enemy.posY - moveSpeed) {
			velocity[1] = -moveSpeed;
		}
		return velocity;
	}

	static final int randomChance(int bound, int threshold) {
		// Returns 0 whenever tickCount mod 100 is at most the threshold; with threshold 30 that is
		// 31 ticks in every 100. Otherwise it returns a value in 0..bound-1.
		return MIDlet1.tickCount % 100L > threshold ? abs(random.nextInt() % bound)
				: 0;
	}

	static final void faceTarget(Sprite2 player, Sprite2 enemy) {
		// Turns only between animations and only in action state 0, with a dead zone of half the
		// player's box-2 width: with width 40, an enemy within 20 pixels of the player's X keeps
		// its facing.
		if (enemy.animationDone() && enemy.action[1] == 0) {
			if (enemy.posX > player.posX + player.boxWidths[2] / 2) {
				if (enemy.renderMode == 0) {
					enemy.renderMode = 2;
					enemy.mirrorBoxes();
				}
			} else if (enemy.posX < player.posX - player.boxWidths[2] / 2
					&& enemy.renderMode == 2) {
				enemy.renderMode = 0;
				enemy.mirrorBoxes();
			}
		}
	}

	/**
	 * Same turning rule and dead zone as faceTarget, but applied every call, whatever the
	 * animation or action state.
	 */
	static final void turnAround(Sprite2 player, Sprite2 enemy) {
		if (enemy.posX > player.posX + player.boxWidths[2] / 2) {
			if (enemy.renderMode == 0) {
				enemy.renderMode = 2;
				enemy.mirrorBoxes();
			}
		} else if (enemy.posX < player.posX - player.boxWidths[2] / 2
				&& enemy.renderMode == 2) {
			enemy.renderMode = 0;
			enemy.mirrorBoxes();
		}
	}
}
