/*
 * Runs the units of a round: units sit in lanes of slots inside one shared record array, fireLane
 * drops them onto the landscape, update advances the post-shot damage sequence, physics, states,
 * keys and scripted play each frame, and draw renders sprites, numbers and the crosshair.
 * Explosions and strikes only queue damage in each unit's pending field, and update later visits
 * those units one at a time, waiting for the renderer to reach each before applying it. The
 * selected lane and slot, the static pendingAction script step and phaseTimer tie these paths
 * together. reset must run before fireLane places anything, since cellsPerLane starts at zero.
 */
package unnamed;

// Game grid model for lanes of units, physics, aiming, and rendering
public final class TileGrid {
  /**
   * Unit records indexed [lane][slot][field]: 0 and 1 position, 2 facing (1 after walking left, 0
   * after walking right), 3 animation frame, 4 health (clamped to 0..100, -100000 marks a removed
   * unit), 5 and 6 velocity, 7 sprite, 8 frame count, 9 state, 10 dying counter, 11 shot type
   * passed to launchShot, 12 label timer, 13 pending damage, 14 and 15 label values for draw.
   */
  int[][][] cells = new int[4][16][20];

  /**
   * Slots filled per lane by fireLane, capped at 8; draw walks only this many, while update and
   * updateAim walk cellsPerLane.
   */
  private int[] slotCount = new int[4];
  /**
   * True for a lane whose selected unit is driven by the pendingAction script instead of keys.
   */
  private boolean[] slotLocked = new boolean[4];
  /**
   * Paused lanes count no living units in countAliveLanes, get an extra marker sprite in draw, and
   * the turn rotation skips one of them.
   */
  boolean[] slotPaused = new boolean[4];

  // pendingAction: 0=pick target, 1=turn aim, 2=charge shot, 3=release, 4=fire toward target, 5=no target
  static int pendingAction = 0;
  /**
   * Sprite set per lane; resetLane sets it to the lane itself, and every setCellState call in
   * update picks the lane's sprites through it.
   */
  static int[] slotOwner = new int[4];

  /**
   * Added to each unit's vertical velocity every frame.
   */
  static int gravityStep = 2;
  /**
   * Cleared while phaseTimer runs the damage sequence, set again when a new turn is chosen or
   * aiming ends; keys and scripted steps act only while it is true.
   */
  static boolean inputEnabled = true;

  /**
   * Static per-lane totals fed by damage sums from updateAim and the short-range strike.
   */
  private static int[] laneTimers = new int[8];
  private int packedCell;

  /**
   * Scratch values for the placement search in fireLane; probeStep is the row being tested.
   */
  private int scanRow;
  private int scanCol;
  int aimDx;
  int aimDy;
  private int probeIndex;
  private int probeX;
  private int probeY;
  private int probeStep;
  private int probeDist;

  private boolean probeFound = false;

  /**
   * A nonzero value starts the post-shot sequence in update: it counts down to 1, then phase picks
   * the step each frame until the sequence sets it back to 0.
   */
  public int phaseTimer;
  private int phase;
  private int scanI;
  private int scanJ;
  private boolean foundTarget = false;

  private int targetX;
  private int targetY;
  private int targetLane;
  private int targetSlot;

  private int curX;
  private int curY;
  private int nextX;
  private int nextY;

  private boolean launching = false;
  private boolean firing = false;

  /**
   * Charge of the shot being aimed; copied from the canvas while charging and passed to launchShot
   * as the shot's power.
   */
  private int chargeLevel;
  /**
   * Frames, counted in state 0, before another jump is allowed.
   */
  private int fireDelay = 0;
  private int updLane;
  private int updCell;
  private int updStage;

  /**
   * Set by reset; the per-unit loops of update, updateAim and countAliveLanes run over these
   * counts.
   */
  int laneCount;
  int cellsPerLane;

  private int[] laneDir = new int[4];
  /**
   * Last slot given a turn in each lane; the turn rotation advances it cyclically.
   */
  private int[] laneCursor = new int[4];

  int spawnWeightA;
  int spawnWeightB;
  int spawnWeightC;
  int spawnWeightD;
  int spawnWeightE;
  int spawnWeightF;

  /**
   * Frames left for the bobbing arrow over the selected unit; draw lowers it once per frame it
   * draws the arrow.
   */
  int flashFrames = 64;

  private int countLane;
  private int countCell;
  /**
   * Living units per lane as last counted by countAliveLanes; only slots with health 0 or more
   * count.
   */
  int[] laneAlive = new int[4];
  private int aliveLanes;

  /**
   * Set by countAliveLanes when no more than one lane still has a living unit, or by the turn
   * rotation after too many empty lanes.
   */
  private boolean levelOver = false;

  /**
   * Misses while looking for the next living unit: idleCount counts dead slots in the current
   * lane, idleRounds counts lanes given up on.
   */
  private int idleCount = 0;
  private int idleRounds = 0;

  private int drawLane;
  private int drawCell;
  private int drawColor;

  /**
   * Switches a unit to a sprite and derives its frame count from sprite table entry 5, halved when
   * entry 6 is positive (10 becomes 5). When entry 5 is below 3 the frame restarts at 0, and a
   * frame above the new count is reset, so the frame stays usable after the switch.
   */
  private void setCellState(int lane, int cell, int spriteIndex) {
    cells[lane][cell][7] = spriteIndex;
    if (WormsCanvas.spriteRenderer.spriteInfo[spriteIndex][6] > 0) {
      cells[lane][cell][8] = WormsCanvas.spriteRenderer.spriteInfo[spriteIndex][5] >> 1;
    }
    else {
      cells[lane][cell][8] = WormsCanvas.spriteRenderer.spriteInfo[spriteIndex][5];
    }
    if (WormsCanvas.spriteRenderer.spriteInfo[spriteIndex][5] < 3) {
      cells[lane][cell][3] = 0;
    }
    if (cells[lane][cell][3] > cells[lane][cell][8]) {
      cells[lane][cell][3] = 0;
    }
  }

  /**
   * Advances the unit's frame by one and wraps to 0 at the frame count, so a count of 4 runs
   * 0,1,2,3,0; nothing changes while the canvas is paused.
   */
  private void tickCellTimer(int lane, int cell) {
    if (!WormsCanvas.paused) {
      cells[lane][cell][3] = cells[lane][cell][3] + 1;
      if (cells[lane][cell][3] >= cells[lane][cell][8]) {
        cells[lane][cell][3] = 0;
      }
    }
  }

  /**
   * Clears a lane before fireLane refills it: no slots, unlocked, unpaused, timer zero and its own
   * sprite set.
   */
  public final void resetLane(int lane) {
    slotCount[lane] = 0;
    slotLocked[lane] = false;
    slotPaused[lane] = false;
    laneTimers[lane] = 0;
    slotOwner[lane] = lane;
    scanCol = 0;
    // Marks the first eight slots removed, with no pending damage or label, so countAliveLanes
    // treats them as dead until fireLane fills them.
    do {
      cells[lane][scanCol][4] = -100000;
      cells[lane][scanCol][12] = 0;
      cells[lane][scanCol][13] = 0;
      scanCol++;
    }
    while (scanCol < 8);
  }

  /**
   * Places cellsPerLane units of a lane at random columns, each with health 100, zero frame and
   * label, shot type 2 and the lane's moving sprite; locked picks scripted control. Units beyond
   * slot 8 are not stored, though the placement search still runs for them.
   */
  public final void fireLane(int lane, boolean locked) {
    slotLocked[lane] = locked;
    slotPaused[lane] = false;
    probeIndex = 0;
    while (probeIndex < cellsPerLane) {
      probeFound = false;
      // Retries random columns until one has a positive ridge height and yields an accepted row;
      // there is no attempt limit, so the landscape must offer at least one such column.
      while (!probeFound) {
        probeX = WormsCanvas.nextRandom(254) + 1;
        if (Landscape.ridgeHeights[probeX] > 0) {
          probeStep = 0;
          // Scans rows down from 0 while the column and both neighbours all fail isInBounds,
          // stopping at 400; rows past 127 always fail, so a column with no zero cell in range
          // runs to the cap.
          while (!isInBounds(probeX + 1, probeStep) && probeStep < 400
              && !isInBounds(probeX - 1, probeStep) && probeStep < 400
              && !isInBounds(probeX, probeStep) && probeStep < 400) {
            probeStep++;
          }
          // Steps back to the last row where all three columns failed; only rows 1..93 are
          // accepted, so a search that hit the cap (399 after this step) or stopped at row 0 is
          // retried.
          probeStep--;
          probeDist = 255 * 255 + 16129;
          if (probeStep > 0 && probeStep < 94 && probeDist >= 256) {
            probeY = probeStep;
            probeFound = true;
          }
        }
      }
      if (slotCount[lane] < 8) {
        // Slot in the low four bits and lane above them: lane 2, slot 3 gives 3 | 32 = 35.
        packedCell = slotCount[lane] | lane << 4;
        cells[lane][slotCount[lane]][0] = probeX;
        cells[lane][slotCount[lane]][1] = probeY;
        cells[lane][slotCount[lane]][2] = WormsCanvas.nextRandom(1);
        cells[lane][slotCount[lane]][3] = 0;
        cells[lane][slotCount[lane]][9] = 0;
        cells[lane][slotCount[lane]][4] = 100;
        cells[lane][slotCount[lane]][11] = 2;
        cells[lane][slotCount[lane]][14] = -1;
        cells[lane][slotCount[lane]][15] = 0;
        setCellState(lane, slotCount[lane],
            WormsCanvas.moveSprites[slotOwner[lane]]);
        slotCount[lane] = slotCount[lane] + 1;
      }
      probeIndex++;
    }
  }

  private int hitRadiusSq;
  private int distSq;
  private int altDistSq;
  private int outerRadiusSq;
  private boolean selectedHit;

  /**
   * Applies a blast at (hitX, hitY). Each unit is tested at its position and 12 rows above,
   * against the radius squared and against the square of one and a half radii, so radius 16 gives
   * 256 and 576. Inside the inner circle a unit gets a strong throw and 2*radius plus a random
   * amount queued as damage; in the outer ring a weaker throw and radius/2 plus a random amount.
   * Damage only goes to field 13; update applies it later in phase 2.
   */
  public final void updateAim(int hitX, int hitY, int radius) {
    hitRadiusSq = radius * radius;
    // radius >> 1 rounds down: radius 5 gives an outer radius of 7, squared 49.
    outerRadiusSq = (radius + (radius >> 1)) * (radius + (radius >> 1));
    laneIndex = 0;
    laneShift = 0;
    selectedHit = false;
    // laneShift is cleared only once per call, so each lane's timer is credited with the running
    // total over that lane and every lane before it.
    while (laneIndex < laneCount) {
      cellIndex = 0;
      while (cellIndex < cellsPerLane) {
        distSq = (cells[laneIndex][cellIndex][0] - hitX)
                * (cells[laneIndex][cellIndex][0] - hitX)
            + (cells[laneIndex][cellIndex][1] - hitY)
                * (cells[laneIndex][cellIndex][1] - hitY);
        altDistSq = (cells[laneIndex][cellIndex][0] - hitX)
                * (cells[laneIndex][cellIndex][0] - hitX)
            + (cells[laneIndex][cellIndex][1] - 12 - hitY)
                * (cells[laneIndex][cellIndex][1] - 12 - hitY);
        // Either test point inside the inner circle counts as a direct hit; the outer ring is
        // checked only when both points are outside it.
        if (distSq > hitRadiusSq && altDistSq > hitRadiusSq) {
          if (distSq <= outerRadiusSq || altDistSq <= outerRadiusSq) {
            // The push is away from the blast: units left of it move left, others, including one
            // directly above, move right.
            if (cells[laneIndex][cellIndex][0] < hitX) {
              cells[laneIndex][cellIndex][5] = -1 - WormsCanvas.nextRandom(1);
            }
            else {
              cells[laneIndex][cellIndex][5] = 1 + WormsCanvas.nextRandom(1);
            }
            cells[laneIndex][cellIndex][6] = -2 - WormsCanvas.nextRandom(2);
            // State 4 plays the knocked sprite until physics brings both velocities to zero.
            cells[laneIndex][cellIndex][9] = 4;
            if (laneIndex == selLane && cellIndex == selCell) {
              selectedHit = true;
            }
            // Removed units, with negative health, are still thrown but take no damage.
            if (cells[laneIndex][cellIndex][4] >= 0) {
              hitDamage = WormsCanvas.nextRandom(5) + (radius >> 1);
              cells[laneIndex][cellIndex][13] -= hitDamage;
              // Damage to other lanes counts up; damage to the selected unit's own lane counts
              // down.
              if (laneIndex != selLane) {
                laneShift += hitDamage;
              }
              else {
                laneShift -= hitDamage;
              }
            }
          }
        }
        else {
          if (cells[laneIndex][cellIndex][0] < hitX) {
            cells[laneIndex][cellIndex][5] = -1 - WormsCanvas.nextRandom(2);
          }
          else {
            cells[laneIndex][cellIndex][5] = 1 + WormsCanvas.nextRandom(2);
          }
          cells[laneIndex][cellIndex][6] = -4 - WormsCanvas.nextRandom(4);
          cells[laneIndex][cellIndex][9] = 4;
          if (laneIndex == selLane && cellIndex == selCell) {
            selectedHit = true;
          }
          if (cells[laneIndex][cellIndex][4] >= 0) {
            hitDamage = (radius << 1) + WormsCanvas.nextRandom(5);
            cells[laneIndex][cellIndex][13] -= hitDamage;
            if (laneIndex != selLane) {
              laneShift += hitDamage;
            }
            else {
              laneShift -= hitDamage;
            }
          }
          if (WormsCanvas.nextRandom(100) > 50) {
            WormsCanvas.nextRandom(1);
          }
        }
        cellIndex++;
      }
      laneTimers[laneIndex] += laneShift * 94761;
      laneIndex++;
    }
    // Catching the selected unit ends its turn: input state 1, the post-shot sequence after 16
    // frames, and the view released at its position.
    if (selectedHit) {
      WormsCanvas.gameCanvas.state = 1;
      phaseTimer = 16;
      WormsCanvas.gameCanvas.beginRelease(
          cells[selLane & 0xf][selCell & 0xf][0],
          cells[selLane & 0xf][selCell & 0xf][1],
          16);
    }
  }

  private int chargeMax;
  private int chargeTarget;
  private int lastAim = 0;
  /**
   * Runs one frame: first the post-shot sequence driven by phaseTimer and phase, then physics,
   * state handling and input for every unit. Exceptions in the first part are printed and skipped;
   * an exception in one unit's step is recorded on the canvas with a packed location, and the loop
   * moves on to the next unit.
   */
  public final void update() {
    try {
      if (phaseTimer > 0 && phaseTimer != 0) {
        inputEnabled = false;
        // While more than one frame is left the timer only counts down and forces phase 1, so the
        // sequence always begins with a scan.
        if (phaseTimer > 1) {
          phaseTimer--;
          phase = 1;
        }
        else {
          switch (phase) {
            default:
              break;
            case 1:
              // Phase 1 finds the first unit, lane by lane, with pending damage, shows its label
              // for 16 frames and sends the view there; scanI and scanJ are left on that unit for
              // phase 2.
              foundTarget = false;
              scanI = 0;
              while (scanI < laneCount) {
                scanJ = 0;
                while (scanJ < cellsPerLane) {
                  if (cells[scanI][scanJ][13] != 0) {
                    foundTarget = true;
                    cells[scanI][scanJ][12] = 16;
                    targetX = cells[scanI][scanJ][0];
                    targetY = cells[scanI][scanJ][1];
                    targetLane = scanI;
                    targetSlot = scanJ;
                    WormsCanvas.gameCanvas.beginLaunch(targetX, targetY, 20);
                    phase = 2;
                    if (WormsCanvas.nextRandom(100) > 50) {
                      WormsCanvas.nextRandom(5);
                    }
                    break;
                  }
                  scanJ++;
                }
                if (foundTarget) {
                  // The inner break only leaves the slot loop, so the flag stops the lane loop too
                  // and keeps scanI on the target's lane.
                  break;
                }
                scanI++;
              }
              // No pending damage is left: the sequence ends, input returns, alive counts are
              // refreshed and either the next turn or the end of the level is chosen.
              if (!foundTarget) {
                TileGrid soldiers = WormsCanvas.tileGrid;
                if (TileBoard.isIdle()) {
                  WormsCanvas.tileBoard.clearHit();
                }
                WormsCanvas.gameCanvas.reset();
                inputEnabled = true;
                soldiers.phaseTimer = 0;
                soldiers.firing = false;
                soldiers.countAliveLanes();
                WormsCanvas.gameCanvas.setMeterValue(WormsCanvas.nextRandom(200) - 100);
                soldiers.countAliveLanes();
                // Hand the turn to the next living unit; the outcome is only announced when the game is over
                turnPicked:
                {
                  gameOver:
                  {
                    if (!soldiers.levelOver) {
                      soldiers.idleCount = 0;
                      soldiers.idleRounds = 0;
                      nextLane:
                      while (soldiers.selLane < soldiers.laneCount) {
                        soldiers.selLane++;
                        if (soldiers.selLane >= soldiers.laneCount)
                          soldiers.selLane = 0;
                        if (soldiers.slotPaused[soldiers.selLane]) {
                          soldiers.selLane++;
                          if (soldiers.selLane >= soldiers.laneCount)
                            soldiers.selLane = 0;
                        }
                        // Walks the lane's cursor round its slots to the next unit with health 0
                        // or more and gives it the turn with shot type 2; each dead slot visited
                        // counts, and after 101 misses the next lane is tried.
                        do {
                          if (soldiers.laneCursor[soldiers.selLane] >= soldiers.cellsPerLane)
                            continue nextLane;
                          soldiers.laneCursor[soldiers.selLane] = soldiers.laneCursor[soldiers.selLane] + 1;
                          if (soldiers.laneCursor[soldiers.selLane] >= soldiers.cellsPerLane)
                            soldiers.laneCursor[soldiers.selLane] = 0;
                          if (soldiers.cells[soldiers.selLane][soldiers.laneCursor[soldiers.selLane]][4] >= 0) {
                            soldiers.selCell = soldiers.laneCursor[soldiers.selLane];
                            soldiers.cells[soldiers.selLane][soldiers.selCell][11] = 2;
                            break nextLane;
                          }
                          soldiers.idleCount++;
                        }
                        while (soldiers.idleCount <= 100);
                        soldiers.idleRounds++;
                        soldiers.idleCount = 0;
                        // More than ten lanes in a row without a living unit end the level as won,
                        // and the jump skips the state-10 marking below.
                        if (soldiers.idleRounds > 10) {
                          soldiers.levelOver = true;
                          soldiers.levelWon = true;
                          break gameOver;
                        }
                      }
                      break turnPicked;
                    }
                    // Reached when countAliveLanes has already reported the level over: every unit
                    // is put in state 10 with a random frame before the result is reported.
                    soldiers.countLane = 0;
                    while (soldiers.countLane < soldiers.laneCount) {
                      soldiers.countCell = 0;
                      while (soldiers.countCell < soldiers.cellsPerLane) {
                        soldiers.cells[soldiers.countLane][soldiers.countCell][9] = 10;
                        soldiers.cells[soldiers.countLane][soldiers.countCell][3] = WormsCanvas.nextRandom(4);
                        soldiers.countCell++;
                      }
                      soldiers.countLane++;
                    }
                  }
                  // soloLane and soloCell name the last lane standing and a unit in it, or
                  // soloLane is -1 when no lane is left.
                  WormsCanvas.gameCanvas.setTarget(soldiers.levelWon, soldiers.soloLane, soldiers.soloCell);
                }
                // Runs both for a new turn and for a finished level, releasing the view at the now
                // selected unit.
                WormsCanvas.gameCanvas.beginRelease(getCurX(), getCurY(), 24);
                phaseTimer = 0;
              }
              break;
            case 2:
              // Phase 2 waits until the renderer's screen position is within 4 pixels of the
              // target on both axes, then counts the label timer down.
              if (WormsCanvas.gameCanvas.state != 3) {
                phase = 3;
              }
              SpriteRenderer sprites;
              SpriteRenderer sprites2;
              if (Math.abs((sprites = WormsCanvas.spriteRenderer).screenX - targetX) < 4
                  && Math.abs((sprites2 = WormsCanvas.spriteRenderer).screenY - targetY) < 4) {
                cells[scanI][scanJ][12]--;
                if (cells[scanI][scanJ][12] == 0) {
                  // Applies the queued damage and clamps health to 0..100: health 40 with pending
                  // -55 gives -15, clamped to 0, and the unit starts dying in state 7; health 90
                  // with -30 gives 60 and the scan resumes in phase 1.
                  cells[scanI][scanJ][4] += cells[scanI][scanJ][13];
                  cells[scanI][scanJ][13] = 0;
                  if (cells[scanI][scanJ][4] > 100)
                    cells[scanI][scanJ][4] = 100;
                  if (cells[scanI][scanJ][4] < 0)
                    cells[scanI][scanJ][4] = 0;
                  if (cells[scanI][scanJ][4] == 0) {
                    phase = 3;
                    cells[targetLane][targetSlot][10] = 0;
                    cells[targetLane][targetSlot][9] = 7;
                    WormsCanvas.gameCanvas.beginLaunch(targetX, targetY, 20);
                    // Phase 3 counts this cooldown down and then marks the dying unit removed.
                    cooldown = 20;
                  }
                  else {
                    phase = 1;
                  }
                }
              }
              break;
            case 3:
              cooldown--;
              if (cooldown < 1) {
                phase = 1;
                // The removal marker keeps the unit out of turn rotation and alive counts, and
                // update then shows it as a tombstone.
                cells[targetLane][targetSlot][4] = -100000;
              }
              break;
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    updLane = 0;
    while (updLane < laneCount) {
      updCell = 0;
      while (updCell < cellsPerLane) {
        // Leave aim mode once the selected unit is no longer aiming
        if (aiming && cells[selLane][selCell][9] != 3) {
          cells[selLane][selCell][9] = 0;
          pendingAction = 0;
          aiming = false;
          inputEnabled = true;
          WormsCanvas.gameCanvas.upPressed = false;
          WormsCanvas.gameCanvas.downPressed = false;
          WormsCanvas.gameCanvas.leftPressed = false;
          WormsCanvas.gameCanvas.rightPressed = false;
          WormsCanvas.gameCanvas.firePressed = false;
          WormsCanvas.gameCanvas.bonusKey = false;
          WormsCanvas.gameCanvas.cancelKey = false;
        }
        try {
          updStage = 0;
          // Units in states 14 and 16 skip physics.
          if (cells[updLane][updCell][9] != 14 && cells[updLane][updCell][9] != 16) {
            curX = cells[updLane][updCell][0];
            curY = cells[updLane][updCell][1];

            // When the unit's own cell passes isInBounds it is nudged to the first of the next one
            // or two rows that fails it, downward while rising and upward otherwise; if both pass,
            // it stays.
            if (isInBounds(curX, curY)) {
              if (cells[updLane][updCell][6] < 0) {
                if (!isInBounds(curX, curY + 1)) {
                  curY++;
                }
                else if (!isInBounds(curX, curY + 2)) {
                  curY += 2;
                }
              }
              else {
                if (!isInBounds(curX, curY - 1)) {
                  curY--;
                }
                else if (!isInBounds(curX, curY - 2)) {
                  curY -= 2;
                }
              }
            }

            // A result of exactly 1 is raised to 2, so vertical speed never rests at 1: -1 plus 2
            // becomes 2.
            cells[updLane][updCell][6] += gravityStep;
            if (cells[updLane][updCell][6] == 1) {
              cells[updLane][updCell][6] = 2;
            }

            nextX = curX + cells[updLane][updCell][5];
            nextY = curY + cells[updLane][updCell][6];

            // Handle units drowning in water
            updStage = 1;
            // Below the water level the unit is removed at once and its pending damage cleared, so
            // phase 1 never visits it; if it was selected the post-shot sequence starts.
            if (nextY > GameCanvas.waterLevel && cells[updLane][updCell][9] != 8) {
              cells[updLane][updCell][9] = 8;
              cells[updLane][updCell][3] = 0;
              cells[updLane][updCell][4] = -100000;
              cells[updLane][updCell][13] = 0;
              cells[updLane][updCell][12] = 0;
              cells[updLane][updCell][14] = -1;
              cells[updLane][updCell][15] = 0;
              if (updLane == selLane && updCell == selCell) {
                WormsCanvas.tileGrid.phaseTimer = 16;
                WormsCanvas.gameCanvas.beginRelease(getCurX(), getCurY(), 16);
              }
            }

            // updStage records how far this unit got, for the error code built in the catch.
            updStage = 2;
            // Stop on terrain contact; a hard landing costs health
            if (WormsCanvas.tileBoard.findPath(curX, curY, nextX, nextY)) {
              // A downward speed above 24 on impact is queued as damage of the same size, so 30
              // costs 30; units at health 0 or below take none.
              if (cells[updLane][updCell][6] > 24 && cells[updLane][updCell][4] > 0) {
                cells[updLane][updCell][13] -= cells[updLane][updCell][6];
                if (updLane == selLane && updCell == selCell) {
                  WormsCanvas.gameCanvas.state = 1;
                  phaseTimer = 16;
                  WormsCanvas.gameCanvas.beginRelease(getCurX(), getCurY(), 16);
                }
              }
              // Contact stops all motion and snaps the unit to the point tileBoard found along the
              // step.
              cells[updLane][updCell][5] = 0;
              cells[updLane][updCell][6] = 0;
              isInBounds(WormsCanvas.tileBoard.resultX, WormsCanvas.tileBoard.resultY);
              cells[updLane][updCell][0] = WormsCanvas.tileBoard.resultX;
              cells[updLane][updCell][1] = WormsCanvas.tileBoard.resultY;
              cells[updLane][updCell][19] = 0;
            }
            else {
              int savedVy = cells[updLane][updCell][6];
              // No contact: the unit takes the full step.
              cells[updLane][updCell][0] = nextX;
              cells[updLane][updCell][1] = nextY;
            }
          }

          updStage = 3;
          switch (cells[updLane][updCell][9]) {
            default:
              break;
            // State 0 is standing or walking; fireDelay drops once for every unit in this state
            // each frame, and only here.
            case 0:
              if (fireDelay > 0) {
                fireDelay--;
              }
              setCellState(updLane, updCell, WormsCanvas.moveSprites[slotOwner[updLane]]);
              if (updLane == selLane && updCell == selCell) {
                if (inputEnabled) {
                  // A locked lane ignores keys: they are cleared and the pendingAction script
                  // presses them instead.
                  if (slotLocked[updLane]) {
                    WormsCanvas.gameCanvas.upPressed = false;
                    WormsCanvas.gameCanvas.downPressed = false;
                    WormsCanvas.gameCanvas.leftPressed = false;
                    WormsCanvas.gameCanvas.rightPressed = false;
                    WormsCanvas.gameCanvas.firePressed = false;
                    WormsCanvas.gameCanvas.bonusKey = false;
                    WormsCanvas.gameCanvas.cancelKey = false;
                    switch (pendingAction) {
                      default:
                        break;
                      // Script step 0 looks for a target within 1024 of the unit; without one,
                      // pendingAction stays 5 and the script does nothing more.
                      case 0: {
                        WormsCanvas.gameCanvas.setMeterValue(0);
                        pendingAction = 5;
                        WormsCanvas.nextRandom(5);
                        WormsCanvas.gameCanvas.upPressed = false;
                        WormsCanvas.gameCanvas.downPressed = false;
                        WormsCanvas.gameCanvas.leftPressed = false;
                        WormsCanvas.gameCanvas.rightPressed = false;
                        WormsCanvas.gameCanvas.firePressed = false;
                        WormsCanvas.gameCanvas.bonusKey = false;
                        WormsCanvas.gameCanvas.cancelKey = false;
                        cells[updLane][updCell][11] = 2;
                        if (WormsCanvas.nearestFinder.findTarget(cells[updLane][updCell][0], cells[updLane][updCell][1], updLane, 1024)) {
                          // The goal angle is taken down from 3700 for a target to the right and
                          // up from 2200 otherwise; a goal under 3072 makes the unit face 1 and
                          // start turning from 2048, otherwise it faces 0 and starts from 4095.
                          chargeMax = 75 + WormsCanvas.nextRandom(50);
                          if (WormsCanvas.nearestFinder.foundX > cells[updLane][updCell][0]) {
                            chargeTarget = 3700 - WormsCanvas.nextRandom(400);
                          }
                          else {
                            chargeTarget = 2200 + WormsCanvas.nextRandom(400);
                          }
                          if (chargeTarget < 3072) {
                            aimAngle = 2048;
                            cells[updLane][updCell][2] = 1;
                          }
                          else {
                            aimAngle = 4095;
                            cells[updLane][updCell][2] = 0;
                          }
                          // Pressing up puts the unit into aim state 3, where applyChargeMode
                          // carries the script on.
                          pendingAction = 1;
                          WormsCanvas.gameCanvas.upPressed = true;
                        }
                        break;
                      }
                      case 4:
                        // Step 4 faces the nearest target within 10, or faces 1 when none is
                        // found, and presses fire.
                        if (WormsCanvas.nearestFinder.findTarget(cells[updLane][updCell][0], cells[updLane][updCell][1], updLane, 10)) {
                          if (cells[updLane][updCell][0] - WormsCanvas.nearestFinder.foundX < 0) {
                            cells[updLane][updCell][2] = 0;
                            WormsCanvas.gameCanvas.firePressed = true;
                          }
                          else {
                            cells[updLane][updCell][2] = 1;
                            WormsCanvas.gameCanvas.firePressed = true;
                          }
                        }
                        else {
                          cells[updLane][updCell][2] = 1;
                          WormsCanvas.gameCanvas.firePressed = true;
                        }
                        pendingAction = 0;
                        break;
                    }
                  }
                  // Only a unit under key control reacts to consumeLeft: the board hit is cleared,
                  // input state becomes 1 and the weapon type 2.
                  if (updLane == selLane && updCell == selCell && inputEnabled && !slotLocked[updLane] && WormsCanvas.consumeLeft()) {
                    WormsCanvas.tileBoard.clearHit();
                    WormsCanvas.gameCanvas.state = 1;
                    TileBoard.weaponType = 2;
                  }
                  // While the board is idle and busy the unit takes its next shot type from it;
                  // keys below act only while the board is not idle.
                  if (TileBoard.isIdle()) {
                    if (TileBoard.busy) {
                      cells[updLane][updCell][11] = WormsCanvas.tileBoard.nextShot();
                    }
                  }
                  else {
                    // Up or down enters aim state 3.
                    if (WormsCanvas.gameCanvas.upPressed || WormsCanvas.gameCanvas.downPressed) {
                      cells[updLane][updCell][9] = 3;
                    }
                    // Walking left faces 1, animates and steps one column, then climbs: the first
                    // of heights y..y-4 where isInBounds fails becomes the new position, so the
                    // unit can step up four rows; if all five pass, it stays where physics left
                    // it.
                    if (WormsCanvas.gameCanvas.leftPressed) {
                      aimAngle = 2048;
                      tickCellTimer(updLane, updCell);
                      cells[updLane][updCell][2] = 1;
                      nextX--;
                      if (!isInBounds(nextX, nextY)) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY;
                      }
                      else if (!isInBounds(nextX, nextY - 1)) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY - 1;
                      }
                      else if (!isInBounds(nextX, nextY - 2)) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY - 2;
                      }
                      else if (!isInBounds(nextX, nextY - 3)) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY - 3;
                      }
                      else if (!(isInBounds(nextX, nextY - 4))) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY - 4;
                      }
                    }
                    // Walking right mirrors the left case with facing 0 and angle 0.
                    if (WormsCanvas.gameCanvas.rightPressed) {
                      aimAngle = 0;
                      tickCellTimer(updLane, updCell);
                      nextX++;
                      cells[updLane][updCell][2] = 0;
                      if (!isInBounds(nextX, nextY)) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY;
                      }
                      else if (!isInBounds(nextX, nextY - 1)) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY - 1;
                      }
                      else if (!isInBounds(nextX, nextY - 2)) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY - 2;
                      }
                      else if (!isInBounds(nextX, nextY - 3)) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY - 3;
                      }
                      else if (!(isInBounds(nextX, nextY - 4))) {
                        cells[updLane][updCell][0] = nextX;
                        cells[updLane][updCell][1] = nextY - 4;
                      }
                    }

                    if (WormsCanvas.gameCanvas.firePressed) {
                      // Shot types 26, 20 and 4 fire at once at angle 3072 with zero power from 16
                      // rows above the unit; types 20 and 4 also return the unit to state 0.
                      if (cells[updLane][updCell][11] == 26) {
                        WormsCanvas.gameCanvas.state = 2;
                        WormsCanvas.tileBoard.launchShot(
                            cells[selLane][selCell & 0xf][11],
                            cells[selLane][selCell & 0xf][0],
                            cells[selLane][selCell & 0xf][1] - 16,
                            3072,
                            0);
                      }
                      // Shot type 3 uses one from the lane's count and strikes, within 12 of the
                      // unit, only units on the side it faces: facing 0 hits those to the right,
                      // facing 1 those to the left, and the striker itself is skipped.
                      if (cells[updLane][updCell][11] == 3 && TileBoard.counts[selLane][3][0] > 0) {
                        TileBoard.counts[selLane][3][0]--;
                        int originX = cells[selLane][selCell & 0xf][0];
                        int originY = cells[selLane][selCell & 0xf][1];
                        int facing = cells[updLane][updCell][2];
                        int radius = 12;
                        int side = facing;
                        int centerY = originY;
                        int centerX = originX;
                        TileGrid self = this;
                        hitRadiusSq = 144;
                        self.outerRadiusSq = 324;
                        self.laneIndex = 0;
                        self.laneShift = 0;
                        // Short-range hit on units in front of the selected unit
                        while (self.laneIndex < self.laneCount) {
                          self.cellIndex = 0;
                          while (self.cellIndex < self.cellsPerLane) {
                            if (self.cellIndex != self.selCell || self.laneIndex != self.selLane) {
                              self.distSq = (self.cells[self.laneIndex][self.cellIndex][0] - centerX) * (self.cells[self.laneIndex][self.cellIndex][0] - centerX) + (self.cells[self.laneIndex][self.cellIndex][1] - centerY) * (self.cells[self.laneIndex][self.cellIndex][1] - centerY);
                              if (self.distSq <= self.hitRadiusSq) {
                                self.scanRow = self.cells[self.laneIndex][self.cellIndex][0] - centerX;
                                if (side == 0 && self.scanRow > 0 || side == 1 && self.scanRow < 0) {
                                  if (self.cells[self.laneIndex][self.cellIndex][0] < centerX) {
                                    self.cells[self.laneIndex][self.cellIndex][5] = -1 - WormsCanvas.nextRandom(2);
                                  }
                                  else {
                                    self.cells[self.laneIndex][self.cellIndex][5] = 1 + WormsCanvas.nextRandom(2);
                                  }
                                  self.cells[self.laneIndex][self.cellIndex][6] = -4 - WormsCanvas.nextRandom(4);
                                  self.cells[self.laneIndex][self.cellIndex][9] = 4;
                                  if (self.cells[self.laneIndex][self.cellIndex][4] >= 0) {
                                    // Damage is 6 plus a random amount, queued like a blast's.
                                    self.hitDamage = 6 + WormsCanvas.nextRandom(5);
                                    self.cells[self.laneIndex][self.cellIndex][13] -= self.hitDamage;
                                    if (self.laneIndex != self.selLane) {
                                      self.laneShift += self.hitDamage;
                                    }
                                    else {
                                      self.laneShift -= self.hitDamage;
                                    }
                                  }
                                  if (WormsCanvas.nextRandom(100) > 50) {
                                    WormsCanvas.nextRandom(1);
                                  }
                                }
                              }
                            }
                            self.cellIndex++;
                          }
                          laneTimers[self.laneIndex] += self.laneShift * 94761;
                          self.laneIndex++;
                        }
                        // The strike ends the turn the same way as being caught by a blast.
                        WormsCanvas.gameCanvas.state = 1;
                        phaseTimer = 16;
                        WormsCanvas.gameCanvas.beginRelease(
                            cells[selLane & 0xf][selCell & 0xf][0],
                            cells[selLane & 0xf][selCell & 0xf][1],
                            16);
                      }
                      if (cells[updLane][updCell][11] == 20) {
                        WormsCanvas.gameCanvas.state = 2;
                        WormsCanvas.tileBoard.launchShot(
                            cells[selLane][selCell & 0xf][11],
                            cells[selLane][selCell & 0xf][0],
                            cells[selLane][selCell & 0xf][1] - 16,
                            3072,
                            0);
                        cells[updLane][updCell][9] = 0;
                      }
                      if (cells[updLane][updCell][11] == 4) {
                        WormsCanvas.gameCanvas.state = 2;
                        WormsCanvas.tileBoard.launchShot(
                            cells[selLane][selCell & 0xf][11],
                            cells[selLane][selCell & 0xf][0],
                            cells[selLane][selCell & 0xf][1] - 16,
                            3072,
                            0);
                        cells[updLane][updCell][9] = 0;
                      }
                    }

                    // The bonus key jumps toward the facing side and the cancel key away from it,
                    // both at horizontal speed 4 and upward speed 12; fireDelay then blocks
                    // another jump, and the first 12 rows of the rise are checked against terrain
                    // straight away.
                    if (WormsCanvas.gameCanvas.bonusKey && fireDelay == 0) {
                      if (cells[updLane][updCell][2] > 0) {
                        cells[updLane][updCell][5] = -4;
                      }
                      else {
                        cells[updLane][updCell][5] = 4;
                      }
                      cells[updLane][updCell][6] = -12;
                      launching = true;
                      cells[updLane][updCell][9] = 1;
                      fireDelay = 32;
                      if (WormsCanvas.tileBoard.findPath(cells[updLane][updCell][0], cells[updLane][updCell][1], cells[updLane][updCell][0], cells[updLane][updCell][1] + cells[updLane][updCell][6])) {
                        cells[updLane][updCell][0] = WormsCanvas.tileBoard.resultX;
                        cells[updLane][updCell][1] = WormsCanvas.tileBoard.resultY;
                      }
                      else {
                        cells[updLane][updCell][1] += cells[updLane][updCell][6];
                      }
                    }
                    if (WormsCanvas.gameCanvas.cancelKey && fireDelay == 0) {
                      if (cells[updLane][updCell][2] > 0) {
                        cells[updLane][updCell][5] = 4;
                      }
                      else {
                        cells[updLane][updCell][5] = -4;
                      }
                      cells[updLane][updCell][6] = -12;
                      launching = true;
                      cells[updLane][updCell][9] = 1;
                      fireDelay = 32;
                      if (WormsCanvas.tileBoard.findPath(cells[updLane][updCell][0], cells[updLane][updCell][1], cells[updLane][updCell][0], cells[updLane][updCell][1] + cells[updLane][updCell][6])) {
                        cells[updLane][updCell][0] = WormsCanvas.tileBoard.resultX;
                        cells[updLane][updCell][1] = WormsCanvas.tileBoard.resultY;
                      }
                      else {
                        cells[updLane][updCell][1] += cells[updLane][updCell][6];
                      }
                    }
                  }
                }
                break;
              }
              if (WormsCanvas.nextRandom(10000) > 9995) {
                WormsCanvas.nextRandom(4);
              }
              break;
            case 1:
              // State 1 is a jump, which ends once physics brings both velocities to zero.
              setCellState(updLane, updCell, WormsCanvas.jumpSprites[slotOwner[updLane]]);
              if (cells[updLane][updCell][5] == 0 && cells[updLane][updCell][6] == 0) {
                cells[updLane][updCell][9] = 0;
                cells[updLane][updCell][10] = 0;
              }
              break;
            case 3:
              // State 3 is aiming, handled only for the selected unit; angles wrap modulo 4096,
              // and an angle strictly between 1024 and 3072 means facing 1.
              if (updLane == selLane && updCell == selCell) {
                if (aimAngle > 1024 && aimAngle < 3072) {
                  cells[updLane][updCell][2] = 1;
                }
                else {
                  cells[updLane][updCell][2] = 0;
                }
                // While charging, chargeLevel mirrors the canvas; otherwise the keys or the script
                // steer the aim.
                if (firing) {
                  chargeLevel = WormsCanvas.gameCanvas.chargeLevel;
                }
                else {
                  firing = false;
                  WormsCanvas.gameCanvas.reset();
                  chargeLevel = 0;
                  if (updLane == selLane && updCell == selCell && inputEnabled) {
                    if (slotLocked[updLane]) {
                      WormsCanvas.gameCanvas.upPressed = false;
                      WormsCanvas.gameCanvas.downPressed = false;
                      WormsCanvas.gameCanvas.leftPressed = false;
                      WormsCanvas.gameCanvas.rightPressed = false;
                      WormsCanvas.gameCanvas.firePressed = false;
                      WormsCanvas.gameCanvas.bonusKey = false;
                      WormsCanvas.gameCanvas.cancelKey = false;
                      applyChargeMode();
                    }
                    else if (WormsCanvas.consumeLeft()) {
                      cells[updLane][updCell][9] = 0;
                      WormsCanvas.tileBoard.clearHit();
                      WormsCanvas.gameCanvas.state = 1;
                      TileBoard.weaponType = 2;
                    }
                    if (TileBoard.isIdle()) {
                      if (TileBoard.busy) {
                        cells[updLane][updCell][11] = WormsCanvas.tileBoard.nextShot();
                      }
                    }
                    else {
                      // Up turns the aim by 32 a frame: with facing 1 it rises and stops at 3071;
                      // with facing 0 it falls and wraps, and is pushed to 3073 if it enters
                      // 1024..3072, so 0 becomes 4064.
                      if (WormsCanvas.gameCanvas.upPressed) {
                        if (cells[updLane][updCell][2] == 1) {
                          aimAngle = aimAngle + 32;
                          aimAngle = aimAngle & 0xfff;
                          if (aimAngle >= 3072) {
                            aimAngle = 3071;
                          }
                        }
                        else {
                          aimAngle = aimAngle - 32;
                          aimAngle = aimAngle & 0xfff;
                          if (aimAngle <= 3072 && aimAngle >= 1024) {
                            aimAngle = 3073;
                          }
                        }
                        aimAngle = aimAngle & 0xfff;
                        aiming = true;
                        cells[updLane][updCell][3] = 0;
                      }
                      // Down turns the other way and keeps each facing in its own range: facing 0
                      // stops at 1023 and facing 1 at 1025, so facing 1 covers 1025..3071 and
                      // facing 0 the wrapped rest.
                      if (WormsCanvas.gameCanvas.downPressed) {
                        if (cells[updLane][updCell][2] == 0) {
                          aimAngle = aimAngle + 32;
                          aimAngle = aimAngle & 0xfff;
                          if (aimAngle <= 3072 && aimAngle >= 1024) {
                            aimAngle = 1023;
                          }
                        }
                        else {
                          aimAngle = aimAngle - 32;
                          aimAngle = aimAngle & 0xfff;
                          if (aimAngle <= 1024) {
                            aimAngle = 1025;
                          }
                        }
                        aimAngle = aimAngle & 0xfff;
                        aiming = true;
                        cells[updLane][updCell][3] = 0;
                      }
                      // Walking leaves aiming and returns to state 0 with the angle at 3072.
                      if (WormsCanvas.gameCanvas.leftPressed || WormsCanvas.gameCanvas.rightPressed) {
                        cells[updLane][updCell][9] = 0;
                        aiming = false;
                        aimAngle = 3072;
                      }
                    }
                  }

                  // Crosshair offset from the aim angle, read by draw.
                  offsetX = Landscape.sin(aimAngle) >> 11;
                  offsetY = Landscape.cos(aimAngle) >> 11;
                }
                if (inputEnabled) {
                  if (slotLocked[updLane]) {
                    applyChargeMode();
                  }
                  // A fire press starts charging from zero; shot type 28 instead fires at once
                  // with zero power and leaves aiming.
                  if (WormsCanvas.gameCanvas.firePressed && !firing) {
                    firing = true;
                    ((WormsCanvas.gameCanvas)).charging = true;
                    WormsCanvas.gameCanvas.chargeLevel = 0;
                    chargeLevel = 0;
                    if (cells[updLane][updCell][11] == 28) {
                      WormsCanvas.gameCanvas.state = 2;
                      WormsCanvas.tileBoard.launchShot(
                          cells[selLane][selCell & 0xf][11],
                          cells[selLane][selCell & 0xf][0],
                          cells[selLane][selCell & 0xf][1] - 16,
                          aimAngle,
                          chargeLevel);
                      aiming = false;
                      aimAngle = 3072;
                      chargeLevel = 0;
                      firing = false;
                      WormsCanvas.gameCanvas.chargeHeld = true;
                    }
                  }
                  // Letting go of fire, or a charge of exactly 200, launches the shot with the
                  // current angle and charge and returns the unit to state 0.
                  if (!WormsCanvas.gameCanvas.firePressed && firing || chargeLevel == 200) {
                    firing = false;
                    WormsCanvas.gameCanvas.chargeHeld = true;
                    WormsCanvas.gameCanvas.state = 2;
                    WormsCanvas.tileBoard.launchShot(
                        cells[selLane][selCell & 0xf][11],
                        cells[selLane][selCell & 0xf][0],
                        cells[selLane][selCell & 0xf][1] - 16,
                        aimAngle,
                        chargeLevel);
                    cells[updLane][updCell][9] = 0;
                    aiming = false;
                    aimAngle = 3072;
                    chargeLevel = 0;
                    setCellState(updLane, updCell, WormsCanvas.moveSprites[slotOwner[updLane]]);
                  }
                }
              }
              break;
            case 4:
              // State 4, set by hits, plays the knocked sprite, cancels the script step for the
              // selected unit and ends once the unit stops.
              setCellState(updLane, updCell, WormsCanvas.fallSpritesAlt[slotOwner[updLane]]);
              tickCellTimer(updLane, updCell);
              if (updLane == selLane && updCell == selCell) {
                pendingAction = 0;
              }
              if (cells[updLane][updCell][5] == 0 && cells[updLane][updCell][6] == 0) {
                cells[updLane][updCell][9] = 0;
                if (updLane == selLane && updCell == selCell) {
                  pendingAction = 0;
                }
                cells[updLane][updCell][10] = 0;
              }
              break;
            case 7:
              setCellState(updLane, updCell, WormsCanvas.moveSpritesAlt[slotOwner[updLane]]);
              // State 7 is dying: the counter over four is the frame, so at a count of 12 the
              // frame reaches 3 and the unit is removed, leaving a blast of radius 16 that can
              // throw and damage others and restarts the sequence after 32 frames.
              cells[updLane][updCell][10] = cells[updLane][updCell][10] + 1;
              cells[updLane][updCell][3] = cells[updLane][updCell][10] >> 2;
              if (cells[updLane][updCell][3] > 2) {
                cells[updLane][updCell][9] = 8;
                cells[updLane][updCell][3] = 0;
                cells[updLane][updCell][4] = -100000;
                cells[updLane][updCell][14] = -1;
                cells[updLane][updCell][15] = 0;
                WormsCanvas.gameCanvas.addEffect(cells[updLane][updCell][0], cells[updLane][updCell][1], 16);
                updateAim(cells[updLane][updCell][0], cells[updLane][updCell][1], 16);
                SpriteRenderer sprites = WormsCanvas.spriteRenderer;
                int shake = 16;
                SpriteRenderer sprites2 = sprites;
                (sprites).shakeTimer = 16;
                WormsCanvas.gameCanvas.state = 1;
                phaseTimer = 32;
                WormsCanvas.gameCanvas.beginRelease(cells[updLane][updCell][0], cells[updLane][updCell][1], 32);
              }
              break;
            case 8:
              setCellState(updLane, updCell, WormsCanvas.tombstoneImageId);
              break;
            case 10:
              setCellState(updLane, updCell, WormsCanvas.moveSprites[slotOwner[updLane]]);
              break;
            case 15:
              setCellState(updLane, updCell, WormsCanvas.celebrateSpritesAlt[slotOwner[updLane]]);
              break;
          }

          updStage = 10;
          // Any negative health, including the removal marker, shows a tombstone each frame and
          // clears the label.
          if (cells[updLane][updCell][4] < 0) {
            cells[updLane][updCell][9] = 8;
            cells[updLane][updCell][14] = -1;
            cells[updLane][updCell][15] = 0;
            setCellState(updLane, updCell, WormsCanvas.tombstoneImageId);
          }

          curX = cells[updLane][updCell][0];
          curY = cells[updLane][updCell][1];
          nextX = curX;
          nextY = curY;

          // The jump flag is cleared and the moving sprite restored once horizontal motion stops
          // and fire is not held.
          if (launching && cells[updLane][updCell][5] == 0 && !WormsCanvas.gameCanvas.firePressed) {
            launching = false;
            setCellState(updLane, updCell, WormsCanvas.moveSprites[slotOwner[updLane]]);
          }

          updCell++;
        }
        catch (Exception e) {
          // Stage in the low 8 bits, lane from bit 8 and slot from bit 16: stage 3, lane 1, slot 2
          // gives 3 + 256 + 131072 = 131331.
          int location = updStage + (updLane << 8) + (updCell << 16);
          Exception error = e;
          int errorIndex = location;
          WormsCanvas.state = 7;
          WormsCanvas.errorCode = errorIndex;
          WormsCanvas.lastError = error;
          e.printStackTrace();
          // The slot still advances, so one failing unit does not stall the loop.
          updCell++;
        }
      }
      updLane++;
    }
  }

  /**
   * Drives the scripted aim of a locked lane by pressing keys: step 1 holds up until the aim
   * reaches the goal angle, step 2 holds fire until the charge nears chargeMax, step 3 lets go and
   * returns to step 0. It reads the unit through updLane and updCell, so it must run inside
   * update's unit loop.
   */
  private void applyChargeMode() {
    switch (pendingAction) {
      case 0:
        lastAim = 0;
        break;
      case 1:
        break;
      case 2:
        WormsCanvas.gameCanvas.upPressed = false;
        ((WormsCanvas.gameCanvas)).downPressed = false;
        ((WormsCanvas.gameCanvas)).leftPressed = false;
        ((WormsCanvas.gameCanvas)).rightPressed = false;
        ((WormsCanvas.gameCanvas)).firePressed = true;
        // With chargeMax 100 a charge of 98 snaps to 100 and moves to the release step, where
        // letting go of fire launches the shot.
        if (chargeLevel >= chargeMax - 2) {
          chargeLevel = chargeMax;
          pendingAction = 3;
          return;
        }
        return;
      case 3:
        WormsCanvas.gameCanvas.upPressed = false;
        ((WormsCanvas.gameCanvas)).downPressed = false;
        ((WormsCanvas.gameCanvas)).leftPressed = false;
        ((WormsCanvas.gameCanvas)).rightPressed = false;
        ((WormsCanvas.gameCanvas)).firePressed = false;
        ((WormsCanvas.gameCanvas)).bonusKey = false;
        ((WormsCanvas.gameCanvas)).cancelKey = false;
        pendingAction = 0;
        return;
      default:
        return;
    }
    // Turn the aim toward the target angle
    WormsCanvas.gameCanvas.upPressed = true;
    ((WormsCanvas.gameCanvas)).downPressed = false;
    ((WormsCanvas.gameCanvas)).leftPressed = false;
    ((WormsCanvas.gameCanvas)).rightPressed = false;
    ((WormsCanvas.gameCanvas)).firePressed = false;
    ((WormsCanvas.gameCanvas)).bonusKey = false;
    ((WormsCanvas.gameCanvas)).cancelKey = false;
    // Goals in 1024..3072 mean facing 1; the aim jumps to the goal once it passes it in the
    // turning direction, or at once if it has not moved since the last call, as when held at a
    // clamp.
    if (chargeTarget >= 1024 && chargeTarget <= 3072) {
      cells[updLane][updCell][2] = 1;
    }
    else {
      cells[updLane][updCell][2] = 0;
    }
    if (cells[updLane][updCell][2] == 0) {
      if (aimAngle < chargeTarget) {
        pendingAction = 2;
        aimAngle = chargeTarget;
      }
    }
    else if (aimAngle > chargeTarget) {
      pendingAction = 2;
      aimAngle = chargeTarget;
    }
    if (lastAim == aimAngle) {
      pendingAction = 2;
      aimAngle = chargeTarget;
    }
    lastAim = aimAngle;
  }

  private long startMillis = 0;
  private long endMillis = 0;
  private long remainingMillis = 0;
  private long pauseStartMillis = 0;
  private long pauseThreshold = 1000L;
  /**
   * Starts the turn countdown from now; the length is fixed at sixty seconds.
   */
  public final void startTurn(int seconds) {
    startMillis = System.currentTimeMillis();
    pauseStartMillis = startMillis;
    endMillis = startMillis + 60 * 1000;
    remainingMillis = endMillis - startMillis;
  }

  /**
   * A gap over one second since the last call is added to the deadline, so it does not use up turn
   * time: calls 1500 ms apart leave the time left unchanged, while calls 500 ms apart take 500 ms
   * off it.
   */
  public final void advance() {
    startMillis = System.currentTimeMillis();
    if (startMillis - pauseStartMillis > pauseThreshold) {
      endMillis = endMillis + (startMillis - pauseStartMillis);
    }
    remainingMillis = endMillis - startMillis;
    pauseStartMillis = startMillis;
  }

  public final int getSecondsLeft() {
    // Truncates toward zero: 59999 ms gives 59, and -500 ms gives 0.
    return (int) (remainingMillis / 1000);
  }

  /**
   * True only inside 0..255 by 0..127 where the landscape cell reads zero; every probe, climb and
   * physics test goes through this.
   */
  public static boolean isInBounds(int x, int y) {
    if (x > 255 || x < 0)
      return false;
    if (y > 127 || y < 0)
      return false;
    return Landscape.getCell(x, y) == 0;
  }

  public final int getCurX() {
    // The 0xf mask keeps the slot index under 16, the size of the slot dimension.
    return (cells[selLane][selCell & 0xf][0]);
  }

  public final int getCurY() {
    return (cells[selLane][selCell & 0xf][1]);
  }

  /**
   * Shot type of the selected unit, or 0 if the lookup throws.
   */
  public final int getCellState() {
    try {
      return cells[selLane][selCell][11];
    }
    catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Sets up two lanes of three units each, with every alive count at 3, lane directions 0, 1, -1,
   * -1 and all turn cursors at the first slot.
   */
  public final void reset(int seedA, int seedB, int seedC, int seedD, int seedE, int seedF) {
    firing = false;
    laneCount = 2;
    cellsPerLane = 3;
    laneAlive[0] = 3;
    laneAlive[1] = 3;
    laneAlive[2] = 3;
    laneAlive[3] = 3;
    laneDir[0] = 0;
    laneCursor[0] = 0;
    laneDir[1] = 1;
    laneCursor[1] = 0;
    laneDir[2] = -1;
    laneCursor[2] = 0;
    laneDir[3] = -1;
    laneCursor[3] = 0;
  }

  /**
   * Recounts living units (health 0 or more) per unpaused lane and decides the level: no lane left
   * means over and won, exactly one lane left means over, not won, with that lane reported through
   * soloLane.
   */
  private void countAliveLanes() {
    laneAlive[0] = 0;
    laneAlive[1] = 0;
    laneAlive[2] = 0;
    laneAlive[3] = 0;
    aliveLanes = 0;
    countCell = 0;
    soloLane = -1;
    levelWon = false;
    levelOver = false;
    countLane = 0;
    while (countLane < laneCount) {
      if (!slotPaused[countLane]) {
        countCell = 0;
        while (countCell < cellsPerLane) {
          if (cells[countLane][countCell][4] >= 0) {
            laneAlive[countLane] = laneAlive[countLane] + 1;
          }
          countCell++;
        }
      }
      if (laneAlive[countLane] > 0) {
        aliveLanes++;
        lastAliveLane = countLane;
      }
      countLane++;
    }
    if (aliveLanes == 0) {
      levelWon = true;
      levelOver = true;
    }
    if (aliveLanes == 1) {
      levelOver = true;
      soloLane = lastAliveLane;
      // soloCell becomes the highest of slots 0..3 with positive health; a unit at exactly 0
      // counts as alive but is never chosen, and soloCell keeps its old value if none qualifies.
      if (cells[soloLane][0][4] > 0) {
        soloCell = 0;
      }
      if (cells[soloLane][1][4] > 0) {
        soloCell = 1;
      }
      if (cells[soloLane][2][4] > 0) {
        soloCell = 2;
      }
      if (cells[soloLane][3][4] > 0) {
        soloCell = 3;
      }
    }
  }

  /**
   * Draws in two passes: all unit sprites first, then the crosshair, and after them arrows, labels
   * and numbers, so text stays on top of every sprite.
   */
  public final void draw() {
    drawLane = 0;
    while (drawLane < laneCount) {
      drawCell = 0;
      while (drawCell < slotCount[drawLane]) {
        // Paused lanes get sprite 0 drawn 12 rows above each unit.
        if (slotPaused[drawLane]) {
          WormsCanvas.spriteRenderer.drawSprite(0, cells[drawLane][drawCell][0], cells[drawLane][drawCell][1] - 12, 0, 0);
        }
        WormsCanvas.spriteRenderer.drawSprite(cells[drawLane][drawCell][7], cells[drawLane][drawCell][0], cells[drawLane][drawCell][1], cells[drawLane][drawCell][3], cells[drawLane][drawCell][2]);
        drawCell++;
      }
      drawLane++;
    }
    if (aiming) {
      WormsCanvas.spriteRenderer.drawSprite(WormsCanvas.crosshairImageId, (cells[selLane][selCell & 0xf][0]) + offsetX, (cells[selLane][selCell & 0xf][1]) + offsetY, 0, 0);
    }

    drawLane = 0;
    while (drawLane < laneCount) {
      drawCell = 0;
      while (drawCell < slotCount[drawLane]) {
        if (drawLane == selLane && selCell == drawCell && flashFrames > 0) {
          // Subtraction binds before &, so the bob is (16 - flashFrames) & 7: 64 gives 0, 63 gives
          // 1, 62 gives 2, cycling through 0..7.
          WormsCanvas.spriteRenderer.drawSprite(WormsCanvas.arrowImageId, cells[drawLane][drawCell][0], cells[drawLane][drawCell][1] - 24 - (16 - flashFrames & 7), 0, 0);
          switch (drawLane) {
            default:
              break;
            case 0:
              drawColor = WormsCanvas.selectedColor;
              break;
            case 1:
              drawColor = WormsCanvas.normalColor;
              break;
            case 2:
              drawColor = WormsCanvas.highlightColor;
              break;
            case 3:
              drawColor = WormsCanvas.altColor;
              break;
          }
          flashFrames--;
        }
        // The label sits 26 to the right when facing 0, 16 otherwise; values under 16 pick frame
        // value >> 2, larger ones draw frame 3 plus a second sprite from the low 16 bits of field
        // 15.
        if (cells[drawLane][drawCell][14] > 0) {
          if (cells[drawLane][drawCell][2] == 0) {
            labelOffset = 26;
          }
          else {
            labelOffset = 16;
          }
          if (cells[drawLane][drawCell][14] < 16) {
            WormsCanvas.spriteRenderer.drawSprite(0, cells[drawLane][drawCell][0] + labelOffset, cells[drawLane][drawCell][1] - 16, cells[drawLane][drawCell][14] >> 2, 0);
          }
          else {
            WormsCanvas.spriteRenderer.drawSprite(0, cells[drawLane][drawCell][0] + labelOffset, cells[drawLane][drawCell][1] - 16, 3, 0);
            WormsCanvas.spriteRenderer.drawSprite(0, cells[drawLane][drawCell][0] + labelOffset, cells[drawLane][drawCell][1] - 25, cells[drawLane][drawCell][15] & 65535, 0);
          }
        }
        switch (drawLane) {
          default:
            break;
          case 0:
            drawColor = WormsCanvas.selectedColor;
            break;
          case 1:
            drawColor = WormsCanvas.normalColor;
            break;
          case 2:
            drawColor = WormsCanvas.highlightColor;
            break;
          case 3:
            drawColor = WormsCanvas.altColor;
            break;
        }
        // State 14 shows a number computed from the current time.
        if (cells[drawLane][drawCell][9] == 14) {
          WormsCanvas.spriteRenderer.drawNumberAt((int) ((0L - System.currentTimeMillis()) / 1000), cells[drawLane][drawCell][0] + 16, cells[drawLane][drawCell][1] - 8, WormsCanvas.selectedColor);
        }
        if (cells[drawLane][drawCell][4] >= 0) {
          WormsCanvas.spriteRenderer.drawNumberAt(cells[drawLane][drawCell][4], cells[drawLane][drawCell][0], cells[drawLane][drawCell][1] - 24, drawColor);
        }
        // The pending damage label rises as its timer counts down: 16 draws it at y, 1 at y - 45.
        if (cells[drawLane][drawCell][12] > 0) {
          WormsCanvas.spriteRenderer.drawNumberAt(cells[drawLane][drawCell][13], cells[drawLane][drawCell][0], cells[drawLane][drawCell][1] - (48 - cells[drawLane][drawCell][12] * 3), WormsCanvas.highlightColor);
        }
        drawCell++;
      }
      drawLane++;
    }
  }

  private int cellIndex = 0;
  private int laneIndex = 0;
  /**
   * Running damage total for one updateAim call or strike, fed to the lane timers.
   */
  private int laneShift = 0;
  private int hitDamage = 0;
  private int cooldown;
  private int offsetX;
  private int offsetY;
  /**
   * Aim angle shared by the aim keys, the script and launchShot; set to 3072 whenever aiming ends.
   */
  int aimAngle;
  /**
   * While true, draw shows the crosshair and update drops it once the selected unit leaves state
   * 3.
   */
  boolean aiming = false;
  private int lastAliveLane;
  private boolean levelWon = false;
  private int soloLane = -1;
  private int soloCell = -1;
  private int labelOffset;
  /**
   * Lane and slot whose turn it is; set only by the turn rotation in update.
   */
  int selLane = 0;
  int selCell = 0;
}
