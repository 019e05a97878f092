/*
 * Runs one playing screen, one tick per update() call and one frame per paint() call, on a 132 by
 * 176 screen. update() copies the WormsCanvas key flags and runs the step for the current state:
 * cursor targeting (0), following the grid cursor (1), moving a projectile on the TileBoard (2), a
 * camera flight (3), the end screen (4) or a bare grid update (5). It then ages blast effects,
 * carving each one into the Landscape once, and steps the TileBoard panel phase. beginLaunch and
 * beginRelease start state 3 through computeFlightPath, and setTarget locks the state at 4.
 * paint() centres the sprite camera on cursorX/cursorY and draws the sky, background,
 * state-specific sprites, effects, water, HUD meter, end-screen text and panel in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

	/**
	 * Drawn at the negated camera offset in paint, so it scrolls with the camera.
	 */
	static Image backgroundImage;

	/**
	 * Set to 132 by 176 in the static initializer. Half of each is subtracted from a world point
	 * to get the camera top-left that centres that point.
	 */
	static int screenWidth;

	static int screenHeight;

	static int tickCounter;

	static {
		screenWidth = 132;
		screenHeight = 176;
	}

	/**
	 * Scratch value written by drawShadowedBar so that both of its lines share one length.
	 */
	private int segmentLength;

	/**
	 * While true, paint adds 6 to chargeLevel each painted frame unless chargeHeld is set, and
	 * draws the charge bar over the meter. The bar therefore grows with paint frames, not update
	 * ticks.
	 */
	boolean charging = false;

	boolean chargeHeld = false;

	/**
	 * Capped at 200 in paint and zeroed by reset().
	 */
	int chargeLevel;

	/**
	 * Signed meter value kept in -100..100 by setMeterValue. In state 2, a type 2 projectile adds
	 * meterValue << 9 to its 16.16 horizontal speed every tick, so 50 adds 25600, about 0.39 pixel
	 * per tick.
	 */
	int meterValue = -60;

	/**
	 * Places the countdown digits at screenWidth - 20 + 8 = 120.
	 */
	private int timerOffset = 20;

	private int meterWidth;

	private int meterX;

	private int meterY;

	private int meterHeight = 8;

	/**
	 * The colour fields are 0xRRGGBB ints for Graphics.setColor: 0x606060 border shadow, 0xD0D0D0
	 * border, 0x0000A0 and 0x00A0A0 centre mark, 0x800000 fill, 0xF0F000 charge.
	 */
	private int borderShadowColor = 6316128;

	private int borderColor = 13684944;

	private int centerMarkColor = 160;

	private int centerMarkShadowColor = 41120;

	private int fillColor = 8388608;

	/**
	 * Meter pixels per unit in 16.16, derived so that a value of 100 spans half the meter width.
	 * With meterWidth 83 it is (83 << 15) / 100 = 27197, and 100 * 27197 >> 16 = 41 pixels.
	 */
	private int meterScale;

	private int chargeColor = 15790080;

	/**
	 * Sixteen slots are allocated in the static block; this class never fills them.
	 */
	static Image[] spriteImages;

	static {
		tickCounter = 0;
		spriteImages = new Image[16];
	}

	/**
	 * Records that key 1 is held. When the key is released, states 0 and 1 swap, so one
	 * press-and-release toggles between them.
	 */
	private boolean pendingLaunch = false;

	/**
	 * Selects the branch taken by both update and paint. setTarget and exitRequested force it to
	 * 4.
	 */
	int state;

	/**
	 * A cursor step moves moveStep << 1 pixels: 8 normally, and 32 for weapon 27, whose cursor is
	 * also snapped to a 32-pixel grid.
	 */
	private int moveStep = 4;

	/**
	 * For weapon 27 this allows one step per key press and is re-armed only once every direction
	 * key is up. For other weapons it is set true every tick, so movement repeats while a key is
	 * held.
	 */
	private boolean moveReady = true;

	static int musicState = 1;

	int setupStep = 0;

	static boolean pausedFlag = false;

	/**
	 * Ten parallel effect slots. A timer above zero marks a live slot. It starts at 6, the
	 * landscape is carved when it reaches 3, and paint draws a ring while it stays above zero.
	 */
	int effectTimers[] = new int[10];

	int effectX[] = new int[10];

	int effectY[] = new int[10];

	int effectSize[] = new int[10];

	/**
	 * Loop index shared by addEffect, update and paint. Each of them resets it to 0 before
	 * looping.
	 */
	int effectIndex;

	/**
	 * paint resets parallaxX and parallaxY to this base every frame.
	 */
	private int parallaxBase = 32;

	private int parallaxX = parallaxBase;

	private int parallaxY = parallaxBase;

	private int cameraX;

	private int cameraY;

	/**
	 * Set by setTarget. When false, state 4 centres the camera on grid cell
	 * [targetCol][targetRow]. When true, paint adds text 29 to the end screen.
	 */
	boolean hasTarget = false;

	/**
	 * Once set, every update forces state to 4. This class never clears it.
	 */
	boolean exitRequested = false;

	int targetCol;

	private int targetRow;

	/**
	 * A 12-pixel-wide tile, repeated across the water surface with a horizontal scroll.
	 */
	Image waterTile;
	
	boolean pressedLatched = false;

	boolean skipInput = false;

	static boolean levelSwitched = false;

	public static int gameMode;

	static {
		gameMode = 0;
	}

	/**
	 * Choose the flight variant that state 3 runs. launching is tested first.
	 */
	private boolean launching = false;

	private boolean releasing = false;

	/**
	 * For a launch, counts the ticks spent exactly on the target before the flight ends. For a
	 * release, counts the ticks to wait before the camera moves at all.
	 */
	private int flightTime;

	private int distanceSq;

	/**
	 * Camera top-left that centres the requested world point, so it is in the same space as
	 * cursorX/cursorY.
	 */
	private int targetX;

	private int targetY;

	/**
	 * Integer parts of fixedX/fixedY, recomputed after every movement step.
	 */
	private int currentX;

	private int currentY;

	private int fixedX;

	private int fixedY;

	/**
	 * False during the accelerating phase. It becomes true on the first tick inside arrivalRadius,
	 * which switches to fixed 3- or 1-pixel steps.
	 */
	private boolean reachedPoint;

	/**
	 * Per-axis speed limit in 16.16: the distance << 11, which is the distance / 32 pixels per
	 * tick. A 100-pixel gap gives 204800, about 3.1 pixels per tick.
	 */
	private int deltaX;

	private int deltaY;

	/**
	 * Squared pixel distance at which the first phase ends. It is never below 64, which is 8
	 * pixels.
	 */
	private int arrivalRadius;

	private int velocityX;

	private int velocityY;

	/**
	 * While true in state 2, keys keep reaching the grid until deadlineMillis passes. State 1
	 * clears it each tick.
	 */
	public static boolean timeFrozen = false;

	/**
	 * Wall-clock deadline, set 5000 ms ahead on every state 1 tick and zeroed once it passes in
	 * state 2.
	 */
	public static long deadlineMillis = 0L;

	/**
	 * Per-tick snapshots of the WormsCanvas key flags, taken at the top of update and cleared by
	 * the states that must not pass them on.
	 */
	boolean upPressed;

	boolean downPressed;

	boolean leftPressed;

	boolean rightPressed;

	boolean firePressed;

	boolean bonusKey;

	boolean cancelKey;

	private int wobbleAngle = 0;

	private int wobbleOffset = 0;

	/**
	 * Camera top-left in world pixels. paint adds half the screen size to get the centre handed to
	 * updateCamera.
	 */
	int cursorX = 0;

	int cursorY = 0;

	/**
	 * World y of the water surface, compared against the bottom edge of the camera view.
	 */
	public static int waterLevel = 115;

	private static int waveScrollX;

	private int scanY;

	/**
	 * cursorX % 12, which scrolls the wave tiles. Java's remainder keeps the sign of cursorX, so
	 * the value lies in -11..11.
	 */
	private int waveOffset;

	boolean active = false;

	private int gradientRow;

	/**
	 * Screen y at which world y 0 appears, that is -cameraY. The gradient bands start there.
	 */
	private int gradientTop;

	/**
	 * Clamps to -100..100, so 130 becomes 100 and -150 becomes -100.
	 */
	public final void setMeterValue(int value) {
		meterValue = value;
		if (meterValue > 100) {
			meterValue = 100;
		}
		if (meterValue < -100) {
			meterValue = -100;
		}
	}

	public final void reset() {
		charging = false;
		chargeHeld = false;
		chargeLevel = 0;
	}

	/**
	 * Draws a bar one pixel tall with a darker copy one pixel below it. Masking with 0xfefefe
	 * clears the low bit of each channel, so the right shift halves every channel without
	 * borrowing from its neighbour. The length is (max >> 2) * value, so 4 units fill max. For max
	 * 41, each unit is 10 pixels and a value of 3 gives 30. A value below 1 draws nothing.
	 */
	private void drawShadowedBar(Graphics graphics, int value, int max, int x, int y, int color) {
		if (value < 1) {
			return;
		}
		segmentLength = (max >> 2) * value;
		graphics.setColor((color & 0xfefefe) >> 1);
		graphics.drawLine(x, y + 1, x + segmentLength, y + 1);
		graphics.setColor(color);
		graphics.drawLine(x, y, x + segmentLength, y);
	}

	/**
	 * Takes the first slot whose timer is below 1 and gives it 6 ticks. When all ten slots are
	 * live, the effect is dropped.
	 */
	public final void addEffect(int startX, int startY, int radius) {
		effectIndex = 0;
		do {
			if (effectIndex >= effectTimers.length) {
				break;
			}
			if (effectTimers[effectIndex] < 1) {
				effectTimers[effectIndex] = 6;
				effectX[effectIndex] = startX;
				effectY[effectIndex] = startY;
				effectSize[effectIndex] = radius;
				break;
			}
			effectIndex++;
		} while (true);
	}

	/**
	 * The validTarget flag decides how state 4 positions the camera and whether paint shows text
	 * 29. exitRequested keeps later updates in state 4.
	 */
	public final void setTarget(boolean validTarget, int tx, int ty) {
		hasTarget = validTarget;
		targetCol = tx;
		targetRow = ty;
		state = 4;
		exitRequested = true;
	}

	/*
	 * Camera positions are kept in 16.16 fixed point while flying towards a target.
	 */
	public final void beginLaunch(int tx, int ty, int delay) {
		// Ignored once in the end state, and also for a (0, 0) target.
		if (state == 4) {
			return;
		}
		if (tx == 0 && ty == 0) {
			return;
		}
		launching = true;
		state = 3;
		flightTime = delay;
		computeFlightPath(tx, ty);
	}

	/**
	 * Same entry as beginLaunch, but without the (0, 0) check. Here flightTime is a wait before
	 * the camera moves rather than a hold at the end.
	 */
	public final void beginRelease(int tx, int ty, int delay) {
		if (state == 4) {
			return;
		}
		releasing = true;
		state = 3;
		flightTime = delay;
		computeFlightPath(tx, ty);
	}

	/**
	 * Starts from the current camera position and derives the speed limits and the arrival radius
	 * from the larger axis gap. For a 100-pixel x gap, deltaX is 204800; (204800 >> 16) * 204800
	 * >> 14 = 37, which is raised to 64. A 400-pixel gap gives 12 * 819200 >> 14 = 600, about 24
	 * pixels.
	 */
	private void computeFlightPath(int tx, int ty) {
		state = 3;
		targetX = tx - (screenWidth >> 1);
		targetY = ty - (screenHeight >> 1);
		currentX = cursorX;
		currentY = cursorY;
		fixedX = currentX << 16;
		fixedY = currentY << 16;
		reachedPoint = false;
		deltaX = Math.abs(currentX - targetX) << 11;
		deltaY = Math.abs(currentY - targetY) << 11;
		if (deltaX > deltaY) {
			arrivalRadius = (deltaX >> 16) * deltaX;
		} else {
			arrivalRadius = (deltaY >> 16) * deltaY;
		}
		// Shifting the 16.16-scaled product down keeps the radius in squared pixels, the same
		// units as distanceSq.
		arrivalRadius >>= 14;
		if (arrivalRadius < 64) {
			arrivalRadius = 64;
		}
		velocityX = 0;
		velocityY = 0;
	}

	public final void update() {
		if (WormsCanvas.key0) {
			pausedFlag = true;
		} else {
			pausedFlag = false;
		}
		upPressed = WormsCanvas.keyUp;
		downPressed = WormsCanvas.keyDown;
		leftPressed = WormsCanvas.keyLeft;
		rightPressed = WormsCanvas.keyRight;
		firePressed = WormsCanvas.keyFire;
		bonusKey = WormsCanvas.key7;
		cancelKey = WormsCanvas.key9;
		// The right soft key (outside state 4) or a pending resume opens menu section 4 and saves
		// the current WormsCanvas.state for the return. listTop centres the list in 200 pixels at
		// 14 per item, so 5 items give (200 - 70) >> 1 = 65.
		if ((state != 4 && WormsCanvas.consumeRight()) || WormsCanvas.resumePending) {
			MenuScreen menu;
			(menu = WormsCanvas.menuScreen).dirty = true;
			menu.resumeState = WormsCanvas.state;
			WormsCanvas.state = 1;
			menu.section = 4;
			menu.selectedItem = 0;
			menu.listTop = (200 - menu.sectionItems[menu.section].length * 14) >> 1;
			WormsCanvas.resumePending = false;
			System.out.println("play music 4-------------------------");
			WormsCanvas.playMusic();
		}
		if (exitRequested) {
			state = 4;
		}
		switch (state) {
		// Keys 7 and 9 are cleared at the source and in the snapshot, so they have no effect while
		// in this state.
		case 0: /* '\0' */
			WormsCanvas.key7 = false;
			WormsCanvas.key9 = false;
			bonusKey = false;
			cancelKey = false;
			if (WormsCanvas.key1) {
				pendingLaunch = true;
				TileBoard.weaponType = 2;
			} else if (pendingLaunch) {
				state = 1;
				TileBoard.weaponType = 2;
				pendingLaunch = false;
			}
			// Cursor movement and firing run only while the TileBoard panel is closed (phase 0).
			if (TileBoard.phase == 0) {
				if (TileBoard.weaponType == 27) {
					moveStep = 16;
					// & -32 rounds down to a multiple of 32, towards negative infinity for
					// negative values. cursorX 75 becomes 64 + 22 = 86, and cursorY -40 becomes
					// -64.
					cursorX = (cursorX & -32) + 22;
					cursorY &= -32;
					if (!downPressed && !rightPressed && !upPressed && !leftPressed) {
						moveReady = true;
					}
				} else {
					moveStep = 4;
					moveReady = true;
				}
				// moveReady is cleared by the first direction handled, so at most one direction
				// applies per tick, in the order left, right, down, up. Clamps keep x in -256..256
				// and y in -128..32.
				if (leftPressed && moveReady) {
					wobbleAngle += moveStep;
					wobbleAngle &= 127;
					cursorX -= moveStep << 1;
					if (cursorX < -256) {
						cursorX = -256;
					}
					moveReady = false;
				}
				if (rightPressed && moveReady) {
					wobbleAngle -= moveStep;
					wobbleAngle &= 127;
					cursorX += moveStep << 1;
					if (cursorX > 256) {
						cursorX = 256;
					}
					moveReady = false;
				}
				if (downPressed && moveReady) {
					wobbleOffset -= moveStep;
					wobbleAngle &= 127;
					cursorY += moveStep << 1;
					if (cursorY > 32) {
						cursorY = 32;
					}
					moveReady = false;
				}
				if (upPressed && moveReady) {
					wobbleOffset += moveStep;
					wobbleAngle &= 127;
					cursorY -= moveStep << 1;
					if (cursorY < -128) {
						cursorY = -128;
					}
					moveReady = false;
				}
				// A shot fires only while targeting is on, the fire key is down, and
				// TileGrid.isInBounds is false for the renderer's screen point.
				if (TileBoard.targeting && !TileGrid.isInBounds(WormsCanvas.spriteRenderer.screenX, WormsCanvas.spriteRenderer.screenY) && firePressed) {
					TileBoard.targetX = WormsCanvas.spriteRenderer.screenX;
					TileBoard.targetY = WormsCanvas.spriteRenderer.screenY;
					TileBoard.targeting = false;
					// Weapons 21, 25 and 27 are launched from y -200 with 1024 as the fourth
					// argument and move to state 2. Other weapons are launched straight at the
					// target point with zeros, and the state is left unchanged.
					if (TileBoard.weaponType == 21 || TileBoard.weaponType == 25 || TileBoard.weaponType == 27) {
						if (TileBoard.weaponType == 27) {
							TileGrid grid = WormsCanvas.tileGrid;
							int x = WormsCanvas.spriteRenderer.screenX;
							int y = WormsCanvas.spriteRenderer.screenY;
							// Weapon 27 fires only if the squared distance from the selected cell
							// to the target is at most 9216, which is 96 pixels. Otherwise the
							// canvas drops to state 1 without firing.
							int range = 9216;
							grid.aimDx = x - grid.cells[grid.selLane][grid.selCell][0];
							grid.aimDy = y - grid.cells[grid.selLane][grid.selCell][1];
							if (range >= grid.aimDx * grid.aimDx + grid.aimDy * grid.aimDy) {
								state = 2;
								WormsCanvas.tileBoard.launchShot(TileBoard.weaponType, TileBoard.targetX, -200, 1024, 0);
							} else {
								state = 1;
							}
						} else {
							state = 2;
							WormsCanvas.tileBoard.launchShot(TileBoard.weaponType, TileBoard.targetX, -200, 1024, 0);
						}
					} else {
						WormsCanvas.tileBoard.launchShot(TileBoard.weaponType, TileBoard.targetX, TileBoard.targetY, 0, 0);
					}
				}
				upPressed = false;
				downPressed = false;
				leftPressed = false;
				rightPressed = false;
				firePressed = false;
				WormsCanvas.tileGrid.update();
			}
			// The grid advances in every phase. Once getSecondsLeft() goes negative, the board is
			// activated at (0, 0).
			WormsCanvas.tileGrid.advance();
			if (WormsCanvas.tileGrid.getSecondsLeft() < 0) {
				WormsCanvas.tileBoard.activate(0, 0);
			}
			break;

		case 1: /* '\001' */
			// The weapon type is forced to 2 on every tick. The key 1 toggle back to state 0 is
			// honoured only while the panel is closed.
			TileBoard.weaponType = 2;
			if (WormsCanvas.key1 && TileBoard.phase == 0) {
				pendingLaunch = true;
				TileBoard.weaponType = 2;
			} else if (pendingLaunch) {
				state = 0;
				TileBoard.weaponType = 2;
				pendingLaunch = false;
			}
			timeFrozen = false;
			// The deadline is re-armed on each tick here, so the frozen-time window counts 5
			// seconds from the last tick spent in state 1.
			deadlineMillis = System.currentTimeMillis() + 5000L;
			TileGrid.inputEnabled = true;
			// The camera follows the grid cursor and keeps it centred.
			cursorX = WormsCanvas.tileGrid.getCurX() - (screenWidth >> 1);
			cursorY = WormsCanvas.tileGrid.getCurY() - (screenHeight >> 1);
			WormsCanvas.tileGrid.update();
			WormsCanvas.tileGrid.advance();
			if (WormsCanvas.tileGrid.getSecondsLeft() < 0) {
				WormsCanvas.tileBoard.activate(0, 0);
			}
			break;

		case 2: /* '\002' */
		{
			// The first direction or fire press freezes time, but only for action types 1, 4, 5,
			// 20, 22, 28 and 29. Every other type leaves the flag as it is.
			if ((leftPressed || rightPressed || downPressed || upPressed || firePressed) && !timeFrozen) {
				TileBoard board;
				int freeze;
				switch ((board = WormsCanvas.tileBoard).actionType) {
				case 1: // '\001'
				case 4: // '\004'
				case 5: // '\005'
				case 20: // '\024'
				case 22: // '\026'
				case 28: // '\034'
				case 29: // '\035'
					freeze = 1;
					break;

				case 2: // '\002'
				case 19: // '\023'
				case 21: // '\025'
				case 25: // '\031'
					freeze = 0;
					break;

				case 3: // '\003'
				case 6: // '\006'
				case 7: // '\007'
				case 8: // '\b'
				case 9: // '\t'
				case 10: // '\n'
				case 11: // '\013'
				case 12: // '\f'
				case 13: // '\r'
				case 14: // '\016'
				case 15: // '\017'
				case 16: // '\020'
				case 17: // '\021'
				case 18: // '\022'
				case 23: // '\027'
				case 24: // '\030'
				case 26: // '\032'
				case 27: // '\033'
				default:
					freeze = 0;
					break;
				}
				if (freeze != 0) {
					timeFrozen = true;
				}
			}
			// While frozen and before the deadline, the keys survive and grid input stays on.
			// Otherwise the snapshots are cleared and grid input is disabled. After the deadline,
			// deadlineMillis is 0, so every later tick takes the clearing path.
			keysCleared: {
				if (timeFrozen) {
					TileGrid.inputEnabled = true;
					if (deadlineMillis >= System.currentTimeMillis()) {
						break keysCleared;
					}
					deadlineMillis = 0L;
				}
				rightPressed = false;
				leftPressed = false;
				downPressed = false;
				upPressed = false;
				firePressed = false;
				TileGrid.inputEnabled = false;
			}
			TileBoard board;
			// The camera tracks the projectile.
			cursorX = (board = WormsCanvas.tileBoard).tileX - (screenWidth >> 1);
			cursorY = (board = WormsCanvas.tileBoard).tileY - (screenHeight >> 1);
			// Types 29, 20 and 4, once animating, stay at the point stored in blocked/hoverDelay
			// and call tryTimedAction each tick instead of moving.
			if (((board = WormsCanvas.tileBoard).actionType == 29 || board.actionType == 20 || board.actionType == 4) && board.animating) {
				board.tryTimedAction(board.blocked, board.hoverDelay);
				board.tileX = board.blocked;
				board.tileY = board.hoverDelay;
			} else {
				// The previous integer position is saved before moving, so findPath can test the
				// segment just travelled. Gravity is applied to offsetY except for types 18 and
				// 20, then the 16.16 speeds are added.
				board.startX = board.pixelX >> 16;
				board.startY = board.pixelY >> 16;
				if (board.actionType != 18 && board.actionType != 20) {
					board.offsetY -= TileBoard.gravity;
				}
				board.pixelX += board.offsetX;
				board.pixelY += board.offsetY;
				board.tileX = board.pixelX >> 16;
				board.tileY = board.pixelY >> 16;
				// Leaving the box x in -127..511, y in -127..119 ends the shot. beginRelease then
				// moves the camera back to the grid cursor after 16 ticks, which leaves the state
				// at 3.
				if (board.tileX < -127 || board.tileY < -127 || board.tileX >= 512 || board.tileY >= 120) {
					WormsCanvas.gameCanvas.state = 1;
					WormsCanvas.tileGrid.phaseTimer = 16;
					WormsCanvas.gameCanvas.beginRelease(WormsCanvas.tileGrid.getCurX(), WormsCanvas.tileGrid.getCurY(), 16);
				}
				board.maxTicks = 0;
				switch (board.actionType) {
				case 0: // '\0'
				default:
					break;

				case 1: // '\001'
					// A bounce. When the travelled segment hits, the x-only and y-only moves are
					// each tested to decide which speed component to reverse. Each reversal halves
					// the speed, and x also gets a jitter of (16 - nextRandom(32)) << 10; a roll
					// of 20 gives -4096. If neither single-axis move hits, both components
					// reverse. The projectile then goes back to its previous position.
					if (board.findPath(board.startX, board.startY, board.tileX, board.tileY)) {
						board.dx = board.tileX - board.startX;
						board.dy = board.tileY - board.startY;
						board.flagged = false;
						board.clickPending = false;
						if (board.findPath(board.startX, board.startY, board.startX + board.dx, board.startY)) {
							board.offsetX = -(board.offsetX >> 1);
							board.offsetX = board.offsetX + (16 - WormsCanvas.nextRandom(32) << 10);
							board.flagged = true;
						}
						if (board.findPath(board.startX, board.startY, board.startX, board.startY + board.dy)) {
							board.offsetY = -(board.offsetY >> 1);
							board.flagged = true;
						}
						if (!board.flagged) {
							board.offsetX = -(board.offsetX >> 1);
							board.offsetX = board.offsetX + (16 - WormsCanvas.nextRandom(32) << 10);
							board.offsetY = -(board.offsetY >> 1);
						}
						board.tileX = board.startX;
						board.tileY = board.startY;
						board.pixelX = board.startX << 16;
						board.pixelY = board.startY << 16;
					}
					// The animation frame cycles 0..3 only while the vertical speed exceeds one
					// pixel per tick (65536).
					if (Math.abs(board.offsetY) > 65536) {
						board.elapsed = board.elapsed + 1 & 3;
					}
					// lifeTime counts down unless WormsCanvas.paused is set. Once it is below
					// zero, the action is committed where the projectile stands. paint shows
					// lifeTime / 10 + 1, so 25 reads 3.
					if (!WormsCanvas.paused) {
						board.lifeTime--;
					}
					if (board.lifeTime < 0) {
						board.commitAction(board.tileX, board.tileY);
					}
					break;

				case 2: // '\002'
				{
					board.offsetX += WormsCanvas.gameCanvas.meterValue << 9;
					int dx = board.tileX - board.startX;
					int dy = board.tileY - board.startY;
					int dxCopy = dx;
					int angle;
					// The heading is measured on a 4096-step circle: 0 for +x, 1024 for +y, 2048
					// for -x and 3072 for -y. Other headings come from fixedAtan of dx/dy in
					// 16.16.
					if (dy == 0) {
						angle = dxCopy > 0 ? 0 : 2048;
					} else if (dxCopy == 0) {
						angle = dy > 0 ? 1024 : 3072;
					} else {
						SpriteRenderer.mathTempA = dxCopy;
						SpriteRenderer.mathTempB = dy;
						SpriteRenderer.mathTempC = (SpriteRenderer.mathTempA << 16) / SpriteRenderer.mathTempB;
						angle = dy > 0 ? 1024 - SpriteRenderer.fixedAtan(SpriteRenderer.mathTempC) : 3072 - SpriteRenderer.fixedAtan(SpriteRenderer.mathTempC);
					}
					// Picks one of four frames, with the circle shifted by 1152. Angle 0 gives
					// 1152 >> 10 = 1, and angle 3000 gives (4152 & 4095) >> 10 = 0.
					board.elapsed = (angle + 1152 & 4095) >> 10;
					// The action commits at resultX/resultY when findPath reports a hit on the
					// travelled segment and hitTest is false at the new point.
					if (!board.hitTest(board.tileX, board.tileY) && board.findPath(board.startX, board.startY, board.tileX, board.tileY)) {
						board.commitAction(board.resultX, board.resultY);
					}
					break;
				}

				case 4: // '\004'
					// Before animating, the frame cycles 0..15. A hit starts the animation and
					// stores the hit point in blocked/hoverDelay, which the branch above then
					// holds.
					if (board.animating) {
						board.tryTimedAction(board.resultX, board.resultY);
					} else {
						board.elapsed = board.elapsed + 1 & 15;
						if (board.findPath(board.startX, board.startY, board.tileX, board.tileY)) {
							board.animating = true;
							board.blocked = board.resultX;
							board.hoverDelay = board.resultY;
						}
					}
					break;

				case 5: // '\005'
					// Holding fire sets lifeTime to -1, so the burst happens this tick.
					if (WormsCanvas.keyFire) {
						board.lifeTime = -1;
					}
					if (board.findPath(board.startX, board.startY, board.tileX, board.tileY)) {
						board.dx = board.tileX - board.startX;
						board.dy = board.tileY - board.startY;
						board.flagged = false;
						board.clickPending = false;
						if (board.findPath(board.startX, board.startY, board.startX + board.dx, board.startY)) {
							board.offsetX = -board.offsetX + (16 - WormsCanvas.nextRandom(32) << 10);
							board.flagged = true;
						}
						if (board.findPath(board.startX, board.startY, board.startX, board.startY + board.dy)) {
							board.offsetY = -board.offsetY;
							board.flagged = true;
						}
						if (!board.flagged) {
							board.offsetX = -board.offsetX + (16 - WormsCanvas.nextRandom(32) << 10);
							board.offsetY = -board.offsetY;
						}
						// Unlike type 1, a reversal keeps full speed, and both components are then
						// scaled by 3/4 through (v >> 1) + (v >> 2). For example, 65536 becomes
						// 49152.
						board.offsetX = (board.offsetX >> 1) + (board.offsetX >> 2);
						board.offsetY = (board.offsetY >> 1) + (board.offsetY >> 2);
						board.tileX = board.startX;
						board.tileY = board.startY;
						board.pixelX = board.startX << 16;
						board.pixelY = board.startY << 16;
					}
					if (board.hitTest(board.tileX, board.tileY)) {
						board.commitAction(board.tileX, board.tileY);
						break;
					}
					if (Math.abs(board.offsetY) > 65536) {
						board.elapsed = board.elapsed + 1 & 15;
					}
					if (!WormsCanvas.paused) {
						board.lifeTime--;
					}
					// On the first tick after lifeTime runs out, every history row becomes a
					// fragment 16 pixels above the burst point. Its columns are: [0],[1] position
					// in 16.16; [2] x speed of 6 pixels minus a random whole pixel amount; [3] y
					// speed -6 << 16; [4] a live marker of 60; [5] frame; [6],[7] previous
					// position. stage and tick keep the burst point.
					if (board.lifeTime < 0 && !board.dirty) {
						board.highlightCell(board.tileX, board.tileY);
						board.dirty = true;
						int startTileX = board.tileX;
						int startTileY = board.tileY;
						int x = startTileX;
						for (board.clickCount = 0; board.clickCount < board.history.length; board.clickCount++) {
							board.history[board.clickCount][0] = x << 16;
							board.history[board.clickCount][1] = startTileY - 16 << 16;
							board.history[board.clickCount][2] = 0x60000 - (WormsCanvas.nextRandom(12) << 16);
							board.history[board.clickCount][3] = -393216;
							board.history[board.clickCount][4] = 60;
							board.history[board.clickCount][5] = WormsCanvas.nextRandom(16);
							board.history[board.clickCount][6] = x << 16;
							board.history[board.clickCount][7] = startTileY - 16 << 16;
						}
						board.stage = board.tileX;
						board.tick = board.tileY;
					}
					// Each live fragment steps and takes gravity. It is marked dead (-1) when its
					// travelled segment hits, in which case that cell is highlighted, or when it
					// leaves x -256..511, y -256..383. Column [4] is never decremented, so a
					// fragment lives until one of those happens.
					if (board.dirty) {
						board.selected = false;
						for (board.clickCount = 0; board.clickCount < board.history.length; board.clickCount++) {
							if (board.history[board.clickCount][4] <= 0) {
								continue;
							}
							board.selected = true;
							board.history[board.clickCount][5] = board.history[board.clickCount][5] + 1 & 15;
							board.history[board.clickCount][6] = board.history[board.clickCount][0];
							board.history[board.clickCount][7] = board.history[board.clickCount][1];
							board.history[board.clickCount][0] += board.history[board.clickCount][2];
							board.history[board.clickCount][1] += board.history[board.clickCount][3];
							board.history[board.clickCount][3] -= TileBoard.gravity;
							if (board.findPath(board.history[board.clickCount][6] >> 16, board.history[board.clickCount][7] >> 16,
									board.history[board.clickCount][0] >> 16, board.history[board.clickCount][1] >> 16)) {
								board.history[board.clickCount][4] = -1;
								board.highlightCell(board.history[board.clickCount][0] >> 16, board.history[board.clickCount][1] >> 16);
							}
							if (board.history[board.clickCount][0] >> 16 < -256 || board.history[board.clickCount][1] >> 16 < -256
									|| board.history[board.clickCount][0] >> 16 >= 512 || board.history[board.clickCount][1] >> 16 >= 384) {
								board.history[board.clickCount][4] = -1;
							}
						}

						// Once no fragment is live, the camera is released to the burst point
						// after a 32-tick wait. The state ends at 3.
						if (!board.selected) {
							WormsCanvas.gameCanvas.state = 1;
							WormsCanvas.tileGrid.phaseTimer = 32;
							WormsCanvas.gameCanvas.beginRelease(board.tileX, board.tileY, 32);
						}
						// The shell stays pinned at the burst point with zero speed while its
						// fragments fly.
						board.tileX = board.stage;
						board.tileY = board.tick;
						board.pixelX = board.stage << 16;
						board.pixelY = board.tick << 16;
						board.offsetY = 0;
						board.offsetX = 0;
					}
					break;
				case 6: // '\006'
				case 7: // '\007'
				case 8: // '\b'
				case 9: // '\t'
				case 10: // '\n'
				case 11: // '\013'
				case 12: // '\f'
				case 13: // '\r'
				case 14: // '\016'
				case 15: // '\017'
				case 16: // '\020'
				case 17: // '\021'
				case 18: // '\022'
				case 19: // '\023'
					break;
				}
			}
			WormsCanvas.tileGrid.update();
			break;
		}

		case 3: /* '\003' */
			TileGrid.inputEnabled = false;
			if (launching) {
				// Phase one: each axis accelerates towards the target by an eighth of its limit
				// per tick, clamped to plus or minus the limit, so full speed is reached after 8
				// ticks.
				if (!reachedPoint) {
					if (currentX < targetX) {
						velocityX += deltaX >> 3;
						if (velocityX > deltaX) {
							velocityX = deltaX;
						}
					}
					if (currentX > targetX) {
						velocityX -= deltaX >> 3;
						if (velocityX < -deltaX) {
							velocityX = -deltaX;
						}
					}
					if (currentY < targetY) {
						velocityY += deltaY >> 3;
						if (velocityY > deltaY) {
							velocityY = deltaY;
						}
					}
					if (currentY > targetY) {
						velocityY -= deltaY >> 3;
						if (velocityY < -deltaY) {
							velocityY = -deltaY;
						}
					}
					fixedX += velocityX;
					fixedY += velocityY;
				} else if (Math.abs(currentX - targetX) > 8 && Math.abs(currentY - targetY) > 8) {
					if (currentX < targetX) {
						fixedX += 196608;
					}
					if (currentX > targetX) {
						fixedX -= 196608;
					}
					if (currentY < targetY) {
						fixedY += 196608;
					}
					if (currentY > targetY) {
						fixedY -= 196608;
					}
				} else {
					if (currentX < targetX) {
						fixedX += 65536;
					}
					if (currentX > targetX) {
						fixedX -= 65536;
					}
					if (currentY < targetY) {
						fixedY += 65536;
					}
					if (currentY > targetY) {
						fixedY -= 65536;
					}
				}
				currentX = fixedX >> 16;
				currentY = fixedY >> 16;
				cursorX = currentX;
				cursorY = currentY;
				distanceSq = (currentX - targetX) * (currentX - targetX) + (currentY - targetY) * (currentY - targetY);
				// The first tick inside the radius only switches phase. The flight ends only on an
				// exact match with the target.
				if (distanceSq <= arrivalRadius) {
					if (!reachedPoint) {
						reachedPoint = true;
					} else if (targetX == currentX && targetY == currentY) {
						// flightTime drops only while the camera sits exactly on the target. When
						// it runs out, play returns to state 1 with a 64-frame flash and a 60-tick
						// turn.
						flightTime--;
						cursorX = targetX;
						cursorY = targetY;
						if (flightTime <= 0) {
							state = 1;
							WormsCanvas.tileGrid.flashFrames = 64;
							WormsCanvas.tileGrid.startTurn(60);
							launching = false;
						}
					}
				}
			} else if (releasing) {
				// The release waits flightTime ticks, then moves like a launch and ends on the
				// first exact arrival.
				if (flightTime > 0) {
					flightTime--;
				} else {
					if (!reachedPoint) {
						if (currentX < targetX) {
							velocityX += deltaX >> 3;
							if (velocityX > deltaX) {
								velocityX = deltaX;
							}
						}
						if (currentX > targetX) {
							velocityX -= deltaX >> 3;
							if (velocityX < -deltaX) {
								velocityX = -deltaX;
							}
						}
						if (currentY < targetY) {
							velocityY += deltaY >> 3;
							if (velocityY > deltaY) {
								velocityY = deltaY;
							}
						}
						if (currentY > targetY) {
							velocityY -= deltaY >> 3;
							if (velocityY < -deltaY) {
								velocityY = -deltaY;
							}
						}
						fixedX += velocityX;
						fixedY += velocityY;
					} else if (Math.abs(currentX - targetX) > 8 && Math.abs(currentY - targetY) > 8) {
						if (currentX < targetX) {
							fixedX += 196608;
						}
						if (currentX > targetX) {
							fixedX -= 196608;
						}
						if (currentY < targetY) {
							fixedY += 196608;
						}
						if (currentY > targetY) {
							fixedY -= 196608;
						}
					} else {
						if (currentX < targetX) {
							fixedX += 65536;
						}
						if (currentX > targetX) {
							fixedX -= 65536;
						}
						if (currentY < targetY) {
							fixedY += 65536;
						}
						if (currentY > targetY) {
							fixedY -= 65536;
						}
					}
					currentX = fixedX >> 16;
					currentY = fixedY >> 16;
					cursorX = currentX;
					cursorY = currentY;
					distanceSq = (currentX - targetX) * (currentX - targetX) + (currentY - targetY) * (currentY - targetY);
					if (distanceSq <= arrivalRadius) {
						if (!reachedPoint) {
							reachedPoint = true;
						} else if (targetX == currentX && targetY == currentY) {
							state = 1;
							releasing = false;
							WormsCanvas.tileGrid.flashFrames = 64;
							WormsCanvas.tileGrid.startTurn(60);
							launching = false;
							releasing = false;
						}
					}
				}
			}
			WormsCanvas.tileGrid.update();
			break;

		case 4: /* '\004' */
		{
			TileGrid.inputEnabled = false;
			// Without a target, the camera centres on the x and y (indices 0 and 1) of grid cell
			// [targetCol][targetRow].
			if (!hasTarget) {
				TileGrid grid = WormsCanvas.tileGrid;
				int col = targetCol;
				int row = targetRow;
				int colIndex = col;
				TileGrid gridRef = grid;
				cursorX = grid.cells[colIndex][row][0] - (screenWidth >> 1);
				TileGrid grid2 = WormsCanvas.tileGrid;
				int col2 = targetCol;
				int row2 = targetRow;
				int colIndex2 = col2;
				TileGrid gridRef2 = grid2;
				cursorY = grid2.cells[colIndex2][row2][1] - (screenHeight >> 1);
			}
			WormsCanvas.tileGrid.update();
			// The left soft key on the end screen starts the menu music.
			if (WormsCanvas.consumeLeft()) {
				WormsCanvas.menuScreen.startMusic();
			}
			break;
		}

		case 5: // '\005'
			TileGrid.inputEnabled = false;
			WormsCanvas.tileGrid.update();
			break;

		default:
			break;
		}
		// Ages every live effect by one tick. A new effect (6) reaches 3 on its third update, and
		// only then is its circle carved, once. Circles lying wholly outside x 0..255, y 0..127
		// widened by the radius are skipped.
		GameCanvas canvas = this;
		effectIndex = 0;
		do {
			if (canvas.effectIndex >= canvas.effectTimers.length) {
				break;
			}
			if (canvas.effectTimers[canvas.effectIndex] > 0) {
				canvas.effectTimers[canvas.effectIndex]--;
				if (canvas.effectTimers[canvas.effectIndex] == 3) {
					int x = canvas.effectX[canvas.effectIndex];
					int y = canvas.effectY[canvas.effectIndex];
					int radius = canvas.effectSize[canvas.effectIndex];
					int centerY = y;
					int centerX = x;
					if (centerY >= -radius && centerX >= -radius && centerX <= 255 + radius && centerY <= 127 + radius) {
						// midpoint circle, filled span by span
						Landscape.circleDecision = 1 - radius;
						Landscape.circleDx = 0;
						Landscape.circleDy = -2 * radius;
						Landscape.circleX = 0;
						Landscape.circleY = radius;
						// The first span is the full diameter through the centre row.
						Landscape.drawSpan(centerX - radius, centerX + radius, centerY);
						// Walks x outward until it meets y, pulling y in whenever the decision is
						// non-negative. Each step fills the four rows mirrored across the octants.
						// For radius 3, the decision starts at -2. x = 1 fills rows ±3 at width ±1
						// and rows ±1 at width ±3. x = 2 steps y to 2 and fills rows ±2 at width
						// ±2, and the loop ends.
						while (Landscape.circleX < Landscape.circleY) {
							if (Landscape.circleDecision >= 0) {
								Landscape.circleY--;
								Landscape.circleDy += 2;
								Landscape.circleDecision += Landscape.circleDy;
							}
							Landscape.circleX++;
							Landscape.circleDx += 2;
							Landscape.circleDecision += Landscape.circleDx + 1;
							Landscape.drawSpan(centerX - Landscape.circleX, centerX + Landscape.circleX, centerY + Landscape.circleY);
							Landscape.drawSpan(centerX - Landscape.circleX, centerX + Landscape.circleX, centerY - Landscape.circleY);
							Landscape.drawSpan(centerX - Landscape.circleY, centerX + Landscape.circleY, centerY + Landscape.circleX);
							Landscape.drawSpan(centerX - Landscape.circleY, centerX + Landscape.circleY, centerY - Landscape.circleX);
						}
					}
				}
			}
			canvas.effectIndex++;
		} while (true);
		TileBoard board = WormsCanvas.tileBoard;
		// Phase 0 (panel closed) ends the tick here.
		switch (TileBoard.phase) {
			case 0: 
				return;

			case 1: 
				// The panel slides by a shrinking step, never below 4, until its width is under
				// 176 - 3 * cellSize. Then phase 2 takes the input.
				board.panelWidth -= board.phaseTimer;
				board.phaseTimer--;
				if (board.phaseTimer < 4) {
					board.phaseTimer = 4;
				}
				if (board.panelWidth < 176 - board.cellSize * 3) {
					TileBoard.phase = 2;
				}
				WormsCanvas.tileGrid.aiming = false;
				TileBoard.busy = false;
				// fall through

			case 2: 
				// Each key sets a pressed flag on press, and its release sets a second flag. The
				// second flag is consumed below, so the cursor moves once per press-and-release.
				// The pairs are up hintOn/loggingOn, down soundOn/debugOn, left musicOn/muted,
				// right vibrateOn/rightReleased, and fire tutorialOn/locked.
				if (WormsCanvas.keyUp) {
					TileBoard.hintOn = true;
				}
				if (WormsCanvas.keyDown) {
					TileBoard.soundOn = true;
				}
				if (WormsCanvas.keyLeft) {
					TileBoard.musicOn = true;
				}
				if (WormsCanvas.keyRight) {
					TileBoard.vibrateOn = true;
				}
				if (WormsCanvas.keyFire) {
					TileBoard.tutorialOn = true;
				}
				if (!WormsCanvas.keyUp && TileBoard.hintOn) {
					TileBoard.loggingOn = true;
				}
				if (!WormsCanvas.keyDown && TileBoard.soundOn) {
					TileBoard.debugOn = true;
				}
				if (!WormsCanvas.keyLeft && TileBoard.musicOn) {
					TileBoard.muted = true;
				}
				if (!WormsCanvas.keyRight && TileBoard.vibrateOn) {
					TileBoard.rightReleased = true;
				}
				if (!WormsCanvas.keyFire && TileBoard.tutorialOn) {
					TileBoard.locked = true;
				}
				// The cursor covers 4 columns by 2 rows with wraparound. Cell (column 3, row 1) is
				// always stepped past.
				if (TileBoard.loggingOn) {
					TileBoard.hintOn = false;
					TileBoard.loggingOn = false;
					board.cursorRow--;
					if (board.cursorRow < 0) {
						board.cursorRow = 1;
					}
					if (board.cursorRow == 1 && board.cursorCol == 3) {
						board.cursorRow = 0;
					}
				}
				if (TileBoard.debugOn) {
					TileBoard.debugOn = false;
					TileBoard.soundOn = false;
					board.cursorRow++;
					if (board.cursorRow > 1) {
						board.cursorRow = 0;
					}
					if (board.cursorRow == 1 && board.cursorCol == 3) {
						board.cursorRow = 0;
					}
				}
				if (TileBoard.muted) {
					TileBoard.muted = false;
					TileBoard.musicOn = false;
					board.cursorCol--;
					if (board.cursorCol < 0) {
						board.cursorCol = 3;
					}
					if (board.cursorRow == 1 && board.cursorCol == 3) {
						board.cursorCol = 2;
					}
				}
				if (TileBoard.rightReleased) {
					TileBoard.rightReleased = false;
					TileBoard.vibrateOn = false;
					board.cursorCol++;
					if (board.cursorCol > 3) {
						board.cursorCol = 0;
					}
					if (board.cursorRow == 1 && board.cursorCol == 3) {
						board.cursorCol = 0;
					}
				}
				// Fire picks the slot only if slotMap gives a positive code and
				// counts[lane][code][0] is non-zero. It then marks the board busy, stores the code
				// and starts closing the panel.
				if (TileBoard.locked) {
					TileBoard.locked = false;
					TileBoard.tutorialOn = false;
					if (TileBoard.slotMap[board.cursorCol][board.cursorRow] > 0 && TileBoard.counts[WormsCanvas.tileGrid.selLane][TileBoard.slotMap[board.cursorCol][board.cursorRow]][0] != 0) {
						TileBoard.busy = true;
						board.resultCode = TileBoard.slotMap[board.cursorCol][board.cursorRow];
						TileBoard.phase = 3;
						board.phaseTimer = 8;
						return;
					}
				}
				break;

			case 3: 
				// The panel slides back with a growing step until it is wider than 176 + 2 *
				// cellSize. Then the stored code is applied.
				board.panelWidth += board.phaseTimer;
				board.phaseTimer++;
				if (board.panelWidth > 176 + (board.cellSize << 1)) {
					TileBoard.phase = 0;
					if (board.resultCode == 8) {
						board.activate(WormsCanvas.tileGrid.getCurX(), WormsCanvas.tileGrid.getCurY());
					}
					// Codes 21, 23, 25 and 27 send the canvas to state 0 with targeting on for
					// that weapon.
					if (board.resultCode == 23) {
						WormsCanvas.gameCanvas.state = 0;
						TileBoard.targeting = true;
						TileBoard.weaponType = 23;
					}
					if (board.resultCode == 21) {
						WormsCanvas.gameCanvas.state = 0;
						TileBoard.targeting = true;
						TileBoard.weaponType = 21;
					}
					if (board.resultCode == 25) {
						WormsCanvas.gameCanvas.state = 0;
						TileBoard.targeting = true;
						TileBoard.weaponType = 25;
					}
					if (board.resultCode == 27) {
						WormsCanvas.gameCanvas.state = 0;
						TileBoard.targeting = true;
						TileBoard.weaponType = 27;
					}
					// Code 7 pauses the selected lane and releases the camera to the grid cursor,
					// ending in state 3.
					if (board.resultCode == 7) {
						WormsCanvas.tileGrid.slotPaused[WormsCanvas.tileGrid.selLane] = true;
						WormsCanvas.gameCanvas.state = 1;
						WormsCanvas.tileGrid.phaseTimer = 16;
						WormsCanvas.gameCanvas.beginRelease(WormsCanvas.tileGrid.getCurX(), WormsCanvas.tileGrid.getCurY(), 16);
					}
					// Code 6 writes -500 into field 13 of the selected cell and returns to state
					// 1.
					if (board.resultCode == 6) {
						WormsCanvas.tileGrid.cells[WormsCanvas.tileGrid.selLane][WormsCanvas.tileGrid.selCell][13] = -500;
						WormsCanvas.gameCanvas.state = 1;
						WormsCanvas.tileGrid.phaseTimer = 32;
					}
				}
				break;

			default: 
				break;
		}
	}

	public final void paint(Graphics graphics) {
		// Any exception is printed, and the rest of the frame is skipped.
		try {
			WormsCanvas.spriteRenderer.updateCamera(cursorX + (screenWidth >> 1), cursorY + (screenHeight >> 1));
			Graphics skyGraphics = graphics;
			GameCanvas canvas = this;
			skyGraphics.setClip(0, 0, 132, 176);
			SpriteRenderer renderer = WormsCanvas.spriteRenderer;
			int unusedIndex = 0;
			canvas.gradientTop = unusedIndex - renderer.cameraY;
			// Everything above world y 0 is filled with the bottom colour. Below it come 16 bands
			// of 8 pixels, each tinted by step * row / 16, so band 8 is base + step / 2.
			skyGraphics.setColor(Landscape.gradBottomR, Landscape.gradBottomG, Landscape.gradBottomB);
			skyGraphics.fillRect(0, 0, screenWidth, canvas.gradientTop);
			canvas.gradientRow = 0;
			do {
				if (canvas.gradientRow >= 16) {
					break;
				}
				skyGraphics.setColor(Landscape.gradBottomR + (Landscape.gradStepR * canvas.gradientRow >> 4), Landscape.gradBottomG
						+ (Landscape.gradStepG * canvas.gradientRow >> 4), Landscape.gradBottomB + (Landscape.gradStepB * canvas.gradientRow >> 4));
				skyGraphics.fillRect(0, canvas.gradientTop + (canvas.gradientRow << 3), 256, 8);
				canvas.gradientRow++;
			} while (true);
			Graphics spriteGraphics = graphics;
			GameCanvas canvas2 = this;
			canvas2.cameraX = WormsCanvas.spriteRenderer.cameraX;
			canvas2.cameraY = WormsCanvas.spriteRenderer.cameraY;
			canvas2.parallaxX = canvas2.parallaxBase;
			canvas2.parallaxY = canvas2.parallaxBase;
			spriteGraphics.setClip(0, 0, 132, 176);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			spriteGraphics.drawImage(backgroundImage, -canvas2.cameraX, -canvas2.cameraY, 20);
			// States 1, 3 and 5 skip the projectile and aim drawing but still draw the grid. State
			// 0 draws the aim pulse and then the grid. State 2 draws the projectile and then the
			// grid. State 4 draws only the grid. Any other state draws neither.
			spritesDrawn: {
				aimDrawn: {
					switch (state) {
					case 0: 
						break;

					case 1: // '\001'
					case 3: // '\003'
					case 5: // '\005'
						break aimDrawn;

					case 2: // '\002'
					{
						TileBoard board = WormsCanvas.tileBoard;
						GameCanvas other = WormsCanvas.gameCanvas;
						int tileX = board.tileX;
						int tileY = board.tileY;
						int tileXCopy = tileX;
						GameCanvas otherCopy = other;
						switch (board.actionType) {
						case 0: // '\0'
						default:
							break;

						// The projectile sprite depends on the type. Types 1 and 5 draw a radius-6
						// circle with a countdown of lifeTime / 10 + 1. Type 2 draws a directional
						// frame. Type 4 draws a lifeTime / 20 + 1 countdown until it animates.
						// Type 5 after its burst draws each live fragment instead.
						case 1: // '\001'
							WormsCanvas.spriteRenderer.drawCircle(board.tileX, board.tileY, 6, 45056);
							WormsCanvas.spriteRenderer.drawNumberAt((board.lifeTime / 10) + 1, board.tileX, board.tileY - 10, WormsCanvas.highlightColor);
							break;

						case 2: // '\002'
							WormsCanvas.spriteRenderer.drawSprite(WormsCanvas.impactFragImageId, board.tileX, board.tileY, board.elapsed, 0);
							break;

						case 4: // '\004'
							if (!board.animating) {
								WormsCanvas.spriteRenderer.drawNumberAt((board.lifeTime / 20) + 1, board.tileX, board.tileY - 10, WormsCanvas.highlightColor);
								WormsCanvas.spriteRenderer.drawSprite(WormsCanvas.atomPackImageId, board.tileX, board.tileY, 0, 0);
							}
							break;

						case 5: // '\005'
							if (board.dirty) {
								for (board.clickCount = 0; board.clickCount < board.history.length; board.clickCount++) {
									if (board.history[board.clickCount][4] > 0) {
										WormsCanvas.spriteRenderer.drawCircle(board.history[board.clickCount][0] >> 16, board.history[board.clickCount][1] >> 16, 4, 255);
									}
								}

							} else {
								WormsCanvas.spriteRenderer.drawCircle(board.tileX, board.tileY, 6, 255);
								WormsCanvas.spriteRenderer.drawNumberAt((board.lifeTime / 10) + 1, board.tileX, board.tileY - 10, WormsCanvas.highlightColor);
							}
							break;

						case 6: // '\006'
						case 7: // '\007'
						case 8: // '\b'
						case 9: // '\t'
						case 10: // '\n'
						case 11: // '\013'
						case 12: // '\f'
						case 13: // '\r'
						case 14: // '\016'
						case 15: // '\017'
						case 16: // '\020'
						case 17: // '\021'
						case 18: // '\022'
						case 19: // '\023'
							break;
						}
						break;
					}

					case 4: // '\004'
						WormsCanvas.tileGrid.draw();
						break spritesDrawn;

					default: 
						break spritesDrawn;
					}
					// The pulse is green (0x00FF00) or red (0xFF0000), and weapon 27 gets none.
					// Inside bounds it is red. For weapons 21 and 25, the scan climbs from the aim
					// point while it stays out of bounds: reaching the top gives green, and
					// meeting an in-bounds pixel gives red. Other weapons are green whenever the
					// aim point is out of bounds.
					if (state == 0 && TileBoard.weaponType != 27) {
						if (!TileGrid.isInBounds(WormsCanvas.spriteRenderer.screenX, WormsCanvas.spriteRenderer.screenY)) {
							if (TileBoard.weaponType == 21 || TileBoard.weaponType == 25) {
								for (scanY = WormsCanvas.spriteRenderer.screenY; !TileGrid.isInBounds(WormsCanvas.spriteRenderer.screenX, scanY)
										&& scanY >= 0; scanY--) {
								}

								if (scanY < 1) {
									WormsCanvas.spriteRenderer.drawPulse(16, 8, 65280);
								} else {
									WormsCanvas.spriteRenderer.drawPulse(16, 8, 16711680);
								}
							} else {
								WormsCanvas.spriteRenderer.drawPulse(16, 8, 65280);
							}
						} else {
							WormsCanvas.spriteRenderer.drawPulse(16, 8, 16711680);
						}
					}
				}
				WormsCanvas.tileGrid.draw();
			}
			// Each live effect is drawn as a white circle with effectSize << 1 as its size
			// argument.
			GameCanvas canvas3 = this;
			effectIndex = 0;
			do {
				if (canvas3.effectIndex >= canvas3.effectTimers.length) {
					break;
				}
				if (canvas3.effectTimers[canvas3.effectIndex] > 0) {
					WormsCanvas.spriteRenderer.drawCircle(canvas3.effectX[canvas3.effectIndex], canvas3.effectY[canvas3.effectIndex], canvas3.effectSize[canvas3.effectIndex] << 1, 16777215);
				}
				canvas3.effectIndex++;
			} while (true);
			// The water surface is at screen y waterLevel - cursorY. With cursorY 0, the fill
			// starts at 115 and is 61 pixels tall. Wave tiles sit 12 pixels above the surface,
			// every 12 pixels from -12, shifted by waveOffset. The extra tile on the left covers
			// the shift.
			if (cursorY + screenHeight > waterLevel - 16) {
				graphics.setColor(50, 137, 251);
				graphics.fillRect(0, screenHeight - ((cursorY + screenHeight) - waterLevel), screenWidth, (cursorY + screenHeight) - waterLevel);
				waveOffset = cursorX % 12;
				for (waveScrollX = -12; waveScrollX < 140; waveScrollX += 12) {
					graphics.drawImage(waterTile, waveScrollX - waveOffset, screenHeight - ((cursorY + screenHeight) - waterLevel) - 12, 20);
				}

			}
			Graphics hudGraphics = graphics;
			GameCanvas canvas4 = this;
			if (state != 4) {
				// (66 + 33 - 16) gives an 83-pixel meter on the 132-pixel screen.
				canvas4.meterWidth = (screenWidth >> 1) + (screenWidth >> 2) - (screenWidth >> 3);
				// Slots flank the meter: the left one shows getCellState() and the right one is
				// drawn over with a black square and two red bars.
				WormsCanvas.tileBoard.drawSlot(hudGraphics, canvas4.meterX - (canvas4.meterWidth >> 1) - 22, canvas4.meterY - (canvas4.meterHeight >> 1) - 8, WormsCanvas.tileGrid.getCellState(), 1);
				WormsCanvas.tileBoard.drawSlot(hudGraphics, canvas4.meterX + (canvas4.meterWidth >> 1) + 3, canvas4.meterY - (canvas4.meterHeight >> 1) - 8, 0, 1);
				hudGraphics.setColor(0);
				hudGraphics.fillRect(canvas4.meterX + (canvas4.meterWidth >> 1) + 5, canvas4.meterY - (canvas4.meterHeight >> 1) - 6, 16, 16);
				hudGraphics.setColor(255, 0, 0);
				hudGraphics.fillRect(canvas4.meterX + (canvas4.meterWidth >> 1) + 8, canvas4.meterY - (canvas4.meterHeight >> 1) - 3, 3, 10);
				hudGraphics.fillRect(canvas4.meterX + (canvas4.meterWidth >> 1) + 15, canvas4.meterY - (canvas4.meterHeight >> 1) - 3, 3, 10);
				hudGraphics.setColor(0);
				hudGraphics.fillRect(canvas4.meterX - (canvas4.meterWidth >> 1), canvas4.meterY - (canvas4.meterHeight >> 1) - 4, canvas4.meterWidth, 4);
				TileGrid grid;
				// Lane bars are drawn only with exactly two lanes: lane 0 in red across the left
				// half, lane 1 in green from the centre.
				switch ((grid = WormsCanvas.tileGrid).laneCount) {
				case 2: // '\002'
					TileGrid grid2 = WormsCanvas.tileGrid;
					int lane = 0;
					TileGrid gridRef = grid2;
					canvas4.drawShadowedBar(hudGraphics, grid2.laneAlive[lane], canvas4.meterWidth >> 1, (canvas4.meterX - (canvas4.meterWidth >> 1)) + 1, canvas4.meterY - (canvas4.meterHeight >> 1) - 3,
							16711680);
					TileGrid grid3 = WormsCanvas.tileGrid;
					int lane2 = 1;
					TileGrid gridRef2 = grid3;
					canvas4.drawShadowedBar(hudGraphics, grid3.laneAlive[lane2], canvas4.meterWidth >> 1, (canvas4.meterX - 0) + 1, canvas4.meterY - (canvas4.meterHeight >> 1) - 3, 65280);
					break;

				case 3: // '\003'
				case 4: // '\004'
				default:
					break;
				}
				canvas4.meterScale = (canvas4.meterWidth << 15) / 100;
				canvas4.meterX = screenWidth >> 1;
				canvas4.meterY = screenHeight - (canvas4.meterHeight + 2);
				// While frozen, the seconds left before deadlineMillis are drawn at y 26, so 4300
				// ms shows 4. Otherwise the grid's own seconds are drawn at y 8.
				if (WormsCanvas.tileGrid.getSecondsLeft() > 0) {
					if (timeFrozen) {
						if (deadlineMillis - System.currentTimeMillis() > 0L) {
							WormsCanvas.spriteRenderer.drawNumber((int) ((deadlineMillis - System.currentTimeMillis()) / 1000L), (screenWidth - canvas4.timerOffset) + 8, 26, WormsCanvas.selectedColor);
						}
					} else {
						WormsCanvas.spriteRenderer.drawNumber(WormsCanvas.tileGrid.getSecondsLeft(), (screenWidth - canvas4.timerOffset) + 8, 8, WormsCanvas.normalColor);
					}
				}
				// A negative value fills leftwards from the centre. For -50, -50 * 27197 >> 16 =
				// -21 (the shift floors), so the fill starts 21 pixels left of the centre with
				// width 21.
				if (canvas4.meterValue < 0) {
					hudGraphics.setColor(canvas4.fillColor);
					hudGraphics.fillRect(canvas4.meterX + (canvas4.meterValue * canvas4.meterScale >> 16), canvas4.meterY - (canvas4.meterHeight >> 1), -(canvas4.meterValue * canvas4.meterScale >> 16),
							canvas4.meterHeight);
				} else {
					hudGraphics.setColor(canvas4.fillColor);
					hudGraphics.fillRect(canvas4.meterX, canvas4.meterY - (canvas4.meterHeight >> 1), canvas4.meterValue * canvas4.meterScale >> 16, canvas4.meterHeight);
				}
				hudGraphics.setClip(0, 0, screenWidth, screenHeight);
				if (canvas4.charging) {
					if (!canvas4.chargeHeld) {
						canvas4.chargeLevel += 6;
					}
					// The cap of 200 gives 200 * 27197 >> 16 = 82 pixels, close to the full
					// 83-pixel meter measured from its left edge.
					if (canvas4.chargeLevel > 200) {
						canvas4.chargeLevel = 200;
					}
					hudGraphics.setColor(canvas4.chargeColor);
					hudGraphics.fillRect(canvas4.meterX - (canvas4.meterWidth >> 1), canvas4.meterY - (canvas4.meterHeight >> 1), canvas4.chargeLevel * canvas4.meterScale >> 16, canvas4.meterHeight);
				}
				hudGraphics.setColor(canvas4.centerMarkColor);
				hudGraphics.fillRect(canvas4.meterX - 1, canvas4.meterY - (canvas4.meterHeight >> 1), 2, canvas4.meterHeight);
				hudGraphics.setColor(canvas4.centerMarkShadowColor);
				hudGraphics.fillRect(canvas4.meterX - 1, canvas4.meterY - (canvas4.meterHeight >> 2), 2, canvas4.meterHeight >> 2);
				// The shadow border is offset by one pixel, down and to the right, under the main
				// border.
				hudGraphics.setColor(canvas4.borderShadowColor);
				hudGraphics.drawRect((canvas4.meterX - (canvas4.meterWidth >> 1)) + 1, (canvas4.meterY - (canvas4.meterHeight >> 1)) + 1, canvas4.meterWidth, canvas4.meterHeight);
				hudGraphics.setColor(canvas4.borderColor);
				hudGraphics.drawRect(canvas4.meterX - (canvas4.meterWidth >> 1), canvas4.meterY - (canvas4.meterHeight >> 1), canvas4.meterWidth, canvas4.meterHeight);
			}
			if (state == 4) {
				// Each end-screen text is drawn twice, first in black 2 pixels down and right as a
				// shadow, then in its colour. The soft-key label 61 moves to the other corner when
				// swapSoftKeys is set.
				WormsCanvas.textRenderer.drawText(graphics, 23, (screenWidth >> 1) + 2, (screenHeight >> 2) + 2, 17, 0);
				WormsCanvas.textRenderer.drawText(graphics, 23, screenWidth >> 1, screenHeight >> 2, 17, WormsCanvas.normalColor);
				if (hasTarget) {
					WormsCanvas.textRenderer.drawText(graphics, 29, (screenWidth >> 1) + 2, (screenHeight >> 1) + 2, 17, 0);
					WormsCanvas.textRenderer.drawText(graphics, 29, screenWidth >> 1, screenHeight >> 1, 17, WormsCanvas.normalColor);
				}
				if (WormsCanvas.swapSoftKeys) {
					WormsCanvas.textRenderer.drawText(graphics, 61, 0, 178, 36, 0);
					WormsCanvas.textRenderer.drawText(graphics, 61, 2, 176, 36, WormsCanvas.highlightColor);
				} else {
					WormsCanvas.textRenderer.drawText(graphics, 61, 132, 178, 40, 0);
					WormsCanvas.textRenderer.drawText(graphics, 61, 130, 176, 40, WormsCanvas.highlightColor);
				}
			}
			TileBoard board = WormsCanvas.tileBoard;
			Graphics gridGraphics = graphics;
			TileBoard boardAlias = board;
			// The panel is drawn in phases 1 to 3, at its current width.
			switch (TileBoard.phase) {
			case 0: // '\0'
				return;

			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
				boardAlias.drawPanel(gridGraphics, boardAlias.panelX, boardAlias.panelWidth);
				break;

			default:
				break;
			}
		} catch (Exception ex) {
			Exception error = ex;
			ex.printStackTrace();
		}
	}
}
