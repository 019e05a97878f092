/*
 * Tracks one shot and its hit handling on a 256 by 128 Landscape grid, and draws a two-row panel
 * of inventory slots with per-lane counts. launchShot loads a shot's position in 16.16 fixed point
 * and its velocity from the aim angle, and spends one unit of the chosen slot's count. hitTest,
 * commitAction, highlightCell, activate and tryTimedAction all report hits through
 * WormsCanvas.gameCanvas and WormsCanvas.tileGrid. findPath walks a straight line over the grid
 * and leaves the cell it settles on in resultX and resultY. The static counts table is shared by
 * every instance and is indexed by tileGrid.selLane, while many instance fields are scratch
 * storage reused between calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileBoard {
    int[][] history = new int[2][8];
    int stage;
    int tick;
    int offsetX;
    int offsetY;
    int actionType;
    int pixelX;
    int pixelY;
    int tileX;
    int tileY;
    private int strength;
    int elapsed;
    int lifeTime;
    int startX;
    int startY;
    int maxTicks;
    boolean clickPending;
    boolean done;
    int dx;
    int dy;
    int blocked;
    int hoverDelay;
    boolean animating = false;
    int clickCount;
    boolean selected;
    boolean dirty = false;
    public static boolean targeting = false;
    public static int targetX;
    public static int targetY;
    public static int weaponType;
    /**
     * Indexed by slot id minus one in drawPanel, so slot 1 reads the first entry; the eight
     * entries cover slot ids 1 through 8.
     */
    private static int[] iconIds = {35, 33, 53, 49, 50, 63, 56, 43};
    private int spriteSize;
    private int fixedX;
    private int prevFixedX;
    private int fixedY;
    private int prevFixedY;
    private int walkY;
    private int walkX;
    private int walkDirX;
    private int walkDirY;
    private int slope;
    private int stepCount;
    private int innerCount;
    private boolean startBlocked;
    private int originX;
    private int originY;
    private int scanX;
    private int scanY;
    /**
     * Longest distance, in cells, that findPath's four-way scans search before reporting nothing
     * found in that direction.
     */
    private int scanLimit = 48;
    private int upDist;
    private int downDist;
    private int leftDist;
    private int rightDist;
    /**
     * Bit set naming the branches findPath took: 1 start cell not 0, 2 zero-length line, 4
     * vertical, 8 horizontal, 16 steep, 32 shallow, 256 or 512 a vertical change, 65536 or 131072
     * a horizontal change.
     */
    private int flags = 0;
    /**
     * Output of findPath; only meaningful after a call that returned true.
     */
    public int resultX;
    public int resultY;
    private int deltaX;
    private int deltaY;
    boolean flagged = false;
    /**
     * Static, so every instance shares one phase; clearHit moves it from 0 to 1 and from 2 to 3.
     */
    static int phase = 0;
    int resultCode = 0;
    static boolean busy = false;
    static boolean hintOn = false;
    static boolean soundOn = false;
    static boolean musicOn = false;
    static boolean vibrateOn = false;
    static boolean tutorialOn = false;
    static boolean loggingOn = false;
    static boolean debugOn = false;
    static boolean muted = false;
    static boolean locked = false;
    static boolean rightReleased = false;
    /**
     * Grey level used to fill an unselected slot and, as the green and blue parts, a slot with
     * stock.
     */
    private int shade = 128;
    private int drawCol;
    private int drawRow;
    int panelX;
    int panelWidth;
    private int cellDrawX;
    private int cellDrawY;
    int phaseTimer;
    /**
     * Side of one panel slot in pixels; drawPanel spaces slots at cellSize + 2, and clearHit
     * derives the panel size from it.
     */
    int cellSize = 20;
    int cursorCol;
    int cursorRow;
    private int cellState;
    static int gravity = -65536;
    /**
     * Read as slotMap[col][row] by drawPanel, giving slot ids for a 4 by 2 panel: column 0 holds
     * slots 2 and 1, column 3 holds slot 8 on top and slot 4 below.
     */
    static int[][] slotMap = {{2, 1}, {3, 7}, {6, 5}, {8, 4}};
    /**
     * Static count table indexed [lane][slot][0]; lanes 0 to 3 and slots 0 to 24 are valid, and
     * setEntry marks some slots -1.
     */
    static int[][][] counts = new int[4][25][1];

    /**
     * Type 8 only releases through activate; any other type uses up one count and sets up the shot
     * state that commitAction and other readers use later.
     */
    public final void launchShot(int type, int x, int y, int angle, int strength) {
        // While GameCanvas.timeFrozen is set the call does nothing at all, so no count is spent.
        if (!GameCanvas.timeFrozen) {
            if (type == 8) {
                this.activate(x, y);
            } else {
                // The count is decremented only when nonzero, so a slot already at 0 stays at 0
                // instead of going to -1.
                if (counts[WormsCanvas.tileGrid.selLane][type][0] != 0) {
                    --counts[WormsCanvas.tileGrid.selLane][type][0];
                }

                this.actionType = type;
                this.actionType = type;
                this.elapsed = 0;
                this.dirty = false;
                // positions are kept in 16.16 fixed point
                this.pixelX = x << 16;
                this.pixelY = y << 16;
                this.strength = strength;
                this.tileX = x;
                this.tileY = y;
                Landscape.sin(angle);
                this.lifeTime = 40;
                // Only types 1, 2, 5 and 19 get a velocity; types 4, 18, 20, 24, 28 and 29 clear
                // animating, and every other type leaves offsetX and offsetY as they were.
                switch(this.actionType) {
                case 1:
                case 2:
                case 5:
                case 19:
                    // The velocity uses tileGrid.aimAngle, not the angle argument, scaled by
                    // strength and divided by 16; for strength 16 each offset equals the sine or
                    // cosine value itself.
                    this.offsetX = this.strength * Landscape.sin(WormsCanvas.tileGrid.aimAngle) >> 4;
                    this.offsetY = this.strength * Landscape.cos(WormsCanvas.tileGrid.aimAngle) >> 4;
                    return;
                case 4:
                case 20:
                case 24:
                case 28:
                case 29:
                    this.animating = false;
                    break;
                case 18:
                    this.animating = false;
                    return;
                case 21:
                    return;
                case 25:
                    return;
                default:
                    break;
                }
            }

        }
    }

    /**
     * Reports a hit of fixed size 24 at (x, y): adds an effect, starts a 16-tick shake and updates
     * the aim, without touching game state or starting a release.
     */
    public final void highlightCell(int x, int y) {
        WormsCanvas.gameCanvas.addEffect(x, y, 24);
        WormsCanvas.spriteRenderer.shakeTimer = 16;
        WormsCanvas.tileGrid.updateAim(x, y, 24);
    }

    /**
     * Checks (x, y) against a small box around every active cell in every lane and, on the first
     * match, commits the current action there and returns true.
     */
    public final boolean hitTest(int x, int y) {
        TileGrid tg = WormsCanvas.tileGrid;
        int tx = x;
        int ty = y;
        int action;
        // TileGrid's spawnWeightA to spawnWeightF fields serve as loop counters and box bounds
        // here, so their old values are overwritten by every call.
        tg.spawnWeightA = 0;

        search:
        while(true) {
            if (tg.spawnWeightA >= tg.laneCount) {
                action = -1;
                break;
            }

            tg.spawnWeightB = 0;

            while(tg.spawnWeightB < tg.cellsPerLane) {
                // Cells whose fifth entry is negative are skipped; the first two entries hold the
                // cell's x and y.
                if ((-1 != tg.spawnWeightA || -1 != tg.spawnWeightB) && tg.cells[tg.spawnWeightA][tg.spawnWeightB][4] >= 0) {
                    // The bounds are exclusive, so for a cell at (100, 50) a hit needs x from 98
                    // to 102 and y from 37 to 52, a box reaching 13 pixels above the cell and 2
                    // below.
                    tg.spawnWeightC = tg.cells[tg.spawnWeightA][tg.spawnWeightB][0] - 3;
                    tg.spawnWeightD = tg.cells[tg.spawnWeightA][tg.spawnWeightB][1] - 14;
                    tg.spawnWeightE = tg.cells[tg.spawnWeightA][tg.spawnWeightB][0] + 3;
                    tg.spawnWeightF = tg.cells[tg.spawnWeightA][tg.spawnWeightB][1] + 3;
                    if (tx > tg.spawnWeightC && tx < tg.spawnWeightE && ty > tg.spawnWeightD && ty < tg.spawnWeightF) {
                        // Lane and cell index packed as lane * 256 + cell, e.g. lane 1, cell 3
                        // gives 259; only whether it is -1 matters below.
                        action = (tg.spawnWeightA << 8) + tg.spawnWeightB;
                        break search;
                    }
                }

                ++tg.spawnWeightB;
            }

            ++tg.spawnWeightA;
        }

        // The hit is committed at the probe point (x, y), not at the matched cell's stored
        // position.
        if (action != -1) {
            this.commitAction(x, y);
            return true;
        }

        return false;
    }

    /**
     * Starts the same release as activate only once System.currentTimeMillis() has passed
     * GameCanvas.deadlineMillis, and reports whether it did.
     */
    public final boolean tryTimedAction(int x, int y) {
        if (GameCanvas.deadlineMillis < System.currentTimeMillis()) {
            WormsCanvas.gameCanvas.state = 1;
            WormsCanvas.tileGrid.phaseTimer = 32;
            WormsCanvas.gameCanvas.beginRelease(x, y, 32);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets gameCanvas.state to 1, a 32-tick tileGrid phase timer and a release of size 32 at (x,
     * y); commitAction and tryTimedAction end with the same three steps.
     */
    public final void activate(int x, int y) {
        WormsCanvas.gameCanvas.state = 1;
        WormsCanvas.tileGrid.phaseTimer = 32;
        WormsCanvas.gameCanvas.beginRelease(x, y, 32);
    }

    /**
     * Picks an effect size from actionType (16 for types 1 and 2, 20 for type 4, 12 for any
     * other), shows the effect, shake and aim update at that size, then starts the same release as
     * activate.
     */
    public final void commitAction(int x, int y) {
        switch(this.actionType) {
        case 1:
            this.spriteSize = 16;
            break;
        case 2:
            this.spriteSize = 16;
            break;
        case 4:
            this.spriteSize = 20;
            break;
        case 5:
            this.spriteSize = 12;
            break;
        default:
            this.spriteSize = 12;
            break;
        }

        WormsCanvas.gameCanvas.addEffect(x, y, this.spriteSize);
        WormsCanvas.spriteRenderer.shakeTimer = 16;
        WormsCanvas.tileGrid.updateAim(x, y, this.spriteSize);
        WormsCanvas.gameCanvas.state = 1;
        WormsCanvas.tileGrid.phaseTimer = 32;
        WormsCanvas.gameCanvas.beginRelease(x, y, 32);
    }

    /**
     * Walks the straight line from start toward end over the 256 by 128 grid and stops at the
     * first cell whose getCell-is-zero state differs from the start's, writing the chosen cell to
     * resultX and resultY; returns false when no cell is chosen.
     */
    public final boolean findPath(int startX, int startY, int endX, int endY) {
        try {
            this.flags = 0;
            // Holds isWalkable of the start, so it is true when the start cell reads 0; every walk
            // below compares cells against this value.
            this.startBlocked = isWalkable(startX, startY);
            if (!this.startBlocked) {
                this.originX = startX;
                this.originY = startY;
                this.flags = 1;
            }

            // A start or end on or below row 127 returns that column at row 127 at once, before
            // any range check on x.
            if (startY >= 127) {
                this.resultX = startX;
                this.resultY = 127;
                return true;
            }

            if (endY >= 127) {
                this.resultX = endX;
                this.resultY = 127;
                return true;
            }

            // Both x values must lie in 0 to 254 and both y values must be non-negative; anything
            // else returns false without writing a result.
            if (startX >= 0 && startX < 255) {
                if (endX >= 0 && endX < 255) {
                    if (startY < 0 || endY < 0) {
                        return false;
                    }

                    this.deltaX = endX - startX;
                    this.deltaY = endY - startY;
                    // Start equals end: when the start cell reads 0 the method looks for the
                    // nearest nonzero or off-grid cell; otherwise the repeat test of the start
                    // cell fails and false is returned.
                    if (this.deltaX == 0 && this.deltaY == 0) {
                        this.flags |= 2;
                        if (!this.startBlocked) {
                            if (isWalkable(startX, startY)) {
                                this.resultX = startX;
                                this.resultY = startY;
                                return true;
                            }

                            return false;
                        }

                        // Neighbours are tried in the order right, left, below, above, then the
                        // four diagonals; off-grid cells count as not walkable, so a start on an
                        // edge settles on its first off-grid neighbour.
                        if (!isWalkable(startX + 1, startY)) {
                            this.resultX = startX + 1;
                            this.resultY = startY;
                            return true;
                        }

                        if (!isWalkable(startX - 1, startY)) {
                            this.resultX = startX - 1;
                            this.resultY = startY;
                            return true;
                        }

                        if (!isWalkable(startX, startY + 1)) {
                            this.resultX = startX;
                            this.resultY = startY + 1;
                            return true;
                        }

                        if (!isWalkable(startX, startY - 1)) {
                            this.resultX = startX;
                            this.resultY = startY - 1;
                            return true;
                        }

                        if (!isWalkable(startX + 1, startY + 1)) {
                            this.resultX = startX + 1;
                            this.resultY = startY + 1;
                            return true;
                        }

                        if (!isWalkable(startX + 1, startY - 1)) {
                            this.resultX = startX + 1;
                            this.resultY = startY - 1;
                            return true;
                        }

                        if (!isWalkable(startX - 1, startY + 1)) {
                            this.resultX = startX - 1;
                            this.resultY = startY + 1;
                            return true;
                        }

                        if (!isWalkable(startX - 1, startY - 1)) {
                            this.resultX = startX - 1;
                            this.resultY = startY - 1;
                            return true;
                        }

                        // Each scan starts at distance 0 and keeps scanLimit when nothing within
                        // 48 cells is found; for example, nonzero cells 5 above and 4 below with
                        // open left and right give the cell 4 below.
                        this.upDist = this.scanLimit;
                        this.downDist = this.scanLimit;
                        this.leftDist = this.scanLimit;
                        this.rightDist = this.scanLimit;

                        for(this.scanY = 0; this.scanY < this.scanLimit; ++this.scanY) {
                            if (!isWalkable(startX, startY - this.scanY)) {
                                this.upDist = this.scanY;
                                break;
                            }
                        }

                        for(this.scanY = 0; this.scanY < this.scanLimit; ++this.scanY) {
                            if (!isWalkable(startX, startY + this.scanY)) {
                                this.downDist = this.scanY;
                                break;
                            }
                        }

                        for(this.scanX = 0; this.scanX < this.scanLimit; ++this.scanX) {
                            if (!isWalkable(startX - this.scanX, startY)) {
                                this.leftDist = this.scanX;
                                break;
                            }
                        }

                        for(this.scanX = 0; this.scanX < this.scanLimit; ++this.scanX) {
                            if (!isWalkable(startX + this.scanX, startY)) {
                                this.rightDist = this.scanX;
                                break;
                            }
                        }

                        // Ties go to up, then down, then left, then right, because each test
                        // allows equality and they are checked in that order.
                        if (this.upDist != this.scanLimit || this.downDist != this.scanLimit || this.leftDist != this.scanLimit || this.rightDist != this.scanLimit) {
                            if (this.upDist <= this.downDist && this.upDist <= this.leftDist && this.upDist <= this.rightDist) {
                                this.resultX = startX;
                                this.resultY = startY - this.upDist;
                                return true;
                            }

                            if (this.downDist <= this.upDist && this.downDist <= this.leftDist && this.downDist <= this.rightDist) {
                                this.resultX = startX;
                                this.resultY = startY + this.downDist;
                                return true;
                            }

                            if (this.leftDist <= this.downDist && this.leftDist <= this.upDist && this.leftDist <= this.rightDist) {
                                this.resultX = startX - this.leftDist;
                                this.resultY = startY;
                                return true;
                            }

                            if (this.rightDist <= this.downDist && this.rightDist <= this.leftDist && this.rightDist <= this.upDist) {
                                this.resultX = startX + this.rightDist;
                                this.resultY = startY;
                                return true;
                            }

                            return false;
                        }

                        // With nothing found within 48 cells on any side, the method searches
                        // straight up for up to 127 cells; leaving the top of the grid counts as a
                        // hit.
                        for(this.scanY = 0; this.scanY < 127; ++this.scanY) {
                            if (!isWalkable(startX, startY - this.scanY)) {
                                this.resultX = startX;
                                this.resultY = startY - this.scanY;
                                return true;
                            }
                        }

                        return false;
                    }

                    // Vertical line: steps one row at a time from startY toward endY, for at most
                    // 200 steps, and endY itself is never tested.
                    if (this.deltaX == 0) {
                        this.flags |= 4;
                        if (this.deltaY > 0) {
                            this.walkDirY = 1;
                        } else {
                            this.walkDirY = -1;
                        }

                        this.walkY = startY;
                        this.innerCount = 0;

                        while(this.walkY != endY && this.innerCount < 200) {
                            // For a start (50, 10) reading 0 with end (50, 30) and a nonzero cell
                            // at (50, 18), the result is (50, 18) and flags gains 4 and 512.
                            if (isWalkable(startX, this.walkY) != this.startBlocked) {
                                if (this.startBlocked) {
                                    this.resultX = startX;
                                    this.resultY = this.walkY;
                                    this.flags |= 512;
                                    return true;
                                }

                                // When the start is nonzero, origin is reset to the start on every
                                // step, so the first cell reading 0 makes the start itself the
                                // result.
                                this.resultY = this.originY;
                                this.resultX = this.originX;
                                this.flags |= 256;
                                return true;
                            }

                            if (!this.startBlocked) {
                                this.originX = startX;
                                this.originY = startY;
                            }

                            this.walkY += this.walkDirY;
                            ++this.innerCount;
                        }

                        // A nonzero start that never meets a cell reading 0 fails; a start reading
                        // 0 that never meets a nonzero cell falls through to the four-way nearest
                        // search.
                        if (!this.startBlocked) {
                            return false;
                        }

                        this.upDist = this.scanLimit;
                        this.downDist = this.scanLimit;
                        this.leftDist = this.scanLimit;
                        this.rightDist = this.scanLimit;

                        for(this.scanY = 0; this.scanY < this.scanLimit; ++this.scanY) {
                            if (!isWalkable(startX, startY - this.scanY)) {
                                this.upDist = this.scanY;
                                break;
                            }
                        }

                        for(this.scanY = 0; this.scanY < this.scanLimit; ++this.scanY) {
                            if (!isWalkable(startX, startY + this.scanY)) {
                                this.downDist = this.scanY;
                                break;
                            }
                        }

                        for(this.scanX = 0; this.scanX < this.scanLimit; ++this.scanX) {
                            if (!isWalkable(startX - this.scanX, startY)) {
                                this.leftDist = this.scanX;
                                break;
                            }
                        }

                        for(this.scanX = 0; this.scanX < this.scanLimit; ++this.scanX) {
                            if (!isWalkable(startX + this.scanX, startY)) {
                                this.rightDist = this.scanX;
                                break;
                            }
                        }

                        if (this.upDist != this.scanLimit || this.downDist != this.scanLimit || this.leftDist != this.scanLimit || this.rightDist != this.scanLimit) {
                            if (this.upDist <= this.downDist && this.upDist <= this.leftDist && this.upDist <= this.rightDist) {
                                this.resultX = startX;
                                this.resultY = startY - this.upDist;
                                return true;
                            }

                            if (this.downDist <= this.upDist && this.downDist <= this.leftDist && this.downDist <= this.rightDist) {
                                this.resultX = startX;
                                this.resultY = startY + this.downDist;
                                return true;
                            }

                            if (this.leftDist <= this.downDist && this.leftDist <= this.upDist && this.leftDist <= this.rightDist) {
                                this.resultX = startX - this.leftDist;
                                this.resultY = startY;
                                return true;
                            }

                            if (this.rightDist <= this.downDist && this.rightDist <= this.leftDist && this.rightDist <= this.upDist) {
                                this.resultX = startX + this.rightDist;
                                this.resultY = startY;
                                return true;
                            }

                            return false;
                        }

                        for(this.scanY = 0; this.scanY < 127; ++this.scanY) {
                            if (!isWalkable(startX, startY - this.scanY)) {
                                this.resultX = startX;
                                this.resultY = startY - this.scanY;
                                return true;
                            }
                        }

                        return false;
                    }

                    // Horizontal line: the same walk as the vertical case, stepping columns from
                    // startX toward endX, with 131072 or 65536 marking which kind of change was
                    // met.
                    if (this.deltaY == 0) {
                        this.flags |= 8;
                        if (this.deltaX > 0) {
                            this.walkDirX = 1;
                        } else {
                            this.walkDirX = -1;
                        }

                        this.walkX = startX;
                        this.innerCount = 0;

                        while(this.walkX != endX && this.innerCount < 200) {
                            if (isWalkable(this.walkX, startY) != this.startBlocked) {
                                if (this.startBlocked) {
                                    this.resultX = this.walkX;
                                    this.resultY = startY;
                                    this.flags |= 131072;
                                    return true;
                                }

                                this.resultY = this.originY;
                                this.resultX = this.originX;
                                this.flags |= 65536;
                                return true;
                            }

                            if (!this.startBlocked) {
                                this.originX = startX;
                                this.originY = startY;
                            }

                            this.walkX += this.walkDirX;
                            ++this.innerCount;
                        }

                        // This nearest search repeats the zero-length case for a start reading 0
                        // that reached endX without meeting a nonzero cell.
                        if (this.startBlocked) {
                            this.upDist = this.scanLimit;
                            this.downDist = this.scanLimit;
                            this.leftDist = this.scanLimit;
                            this.rightDist = this.scanLimit;

                            for(this.scanY = 0; this.scanY < this.scanLimit; ++this.scanY) {
                                if (!isWalkable(startX, startY - this.scanY)) {
                                    this.upDist = this.scanY;
                                    break;
                                }
                            }

                            for(this.scanY = 0; this.scanY < this.scanLimit; ++this.scanY) {
                                if (!isWalkable(startX, startY + this.scanY)) {
                                    this.downDist = this.scanY;
                                    break;
                                }
                            }

                            for(this.scanX = 0; this.scanX < this.scanLimit; ++this.scanX) {
                                if (!isWalkable(startX - this.scanX, startY)) {
                                    this.leftDist = this.scanX;
                                    break;
                                }
                            }

                            for(this.scanX = 0; this.scanX < this.scanLimit; ++this.scanX) {
                                if (!isWalkable(startX + this.scanX, startY)) {
                                    this.rightDist = this.scanX;
                                    break;
                                }
                            }

                            if (this.upDist != this.scanLimit || this.downDist != this.scanLimit || this.leftDist != this.scanLimit || this.rightDist != this.scanLimit) {
                                if (this.upDist <= this.downDist && this.upDist <= this.leftDist && this.upDist <= this.rightDist) {
                                    this.resultX = startX;
                                    this.resultY = startY - this.upDist;
                                    return true;
                                }

                                if (this.downDist <= this.upDist && this.downDist <= this.leftDist && this.downDist <= this.rightDist) {
                                    this.resultX = startX;
                                    this.resultY = startY + this.downDist;
                                    return true;
                                }

                                if (this.leftDist <= this.downDist && this.leftDist <= this.upDist && this.leftDist <= this.rightDist) {
                                    this.resultX = startX - this.leftDist;
                                    this.resultY = startY;
                                    return true;
                                }

                                if (this.rightDist <= this.downDist && this.rightDist <= this.leftDist && this.rightDist <= this.upDist) {
                                    this.resultX = startX + this.rightDist;
                                    this.resultY = startY;
                                    return true;
                                }

                                return false;
                            }

                            for(this.scanY = 0; this.scanY < 127; ++this.scanY) {
                                if (!isWalkable(startX, startY - this.scanY)) {
                                    this.resultX = startX;
                                    this.resultY = startY - this.scanY;
                                    return true;
                                }
                            }

                            return false;
                        }

                        return false;
                    }

                    // The axis with the larger change is stepped one cell at a time while the
                    // other is tracked as a 16.16 fixed-point value, so the tracked axis moves by
                    // at most one cell per step.
                    if (Math.abs(this.deltaY) > Math.abs(this.deltaX)) {
                        // steep line: step along y, x advances in 16.16 fixed point
                        this.flags |= 16;
                        // For start (0, 0) and end (3, 10) the slope is 196608 / 10 = 19660, about
                        // 0.3 of a column per row.
                        this.slope = (this.deltaX << 16) / this.deltaY;
                        if (this.deltaY > 0) {
                            this.walkDirY = 1;
                        } else {
                            this.walkDirY = -1;
                            // dy is negative here, so dividing left the slope's sign inverted;
                            // negating makes x move toward endX while y counts down.
                            this.slope = -this.slope;
                        }

                        this.fixedX = startX << 16;
                        this.prevFixedX = startX << 16;
                        this.walkY = startY;
                        this.stepCount = 0;
                        this.innerCount = 0;

                        while(this.walkY != endY && this.stepCount < 200) {
                            this.innerCount = 0;

                            // Runs while the integer x stays the same; with slope 19660, rows 0 to
                            // 3 are tested at x = 0, and the value reaches column 1 at row 4
                            // (19660 * 4 = 78640), which ends this pass.
                            while(this.fixedX >> 16 == this.prevFixedX >> 16 && this.innerCount < 200 && this.walkY != endY) {
                                if (isWalkable(this.fixedX >> 16, this.walkY) != this.startBlocked) {
                                    if (this.startBlocked) {
                                        this.resultX = this.fixedX >> 16;
                                        this.resultY = this.walkY;
                                        return true;
                                    }

                                    this.resultY = this.originY;
                                    this.resultX = this.originX;
                                    return true;
                                }

                                // For a nonzero start, origin follows the last cell that was still
                                // nonzero, so a later change reports that cell rather than the
                                // first cell reading 0.
                                if (!this.startBlocked) {
                                    this.originX = this.fixedX >> 16;
                                    this.originY = this.walkY;
                                }

                                ++this.innerCount;
                                this.fixedX += this.slope;
                                this.walkY += this.walkDirY;
                            }

                            // Saving the fixed-point value starts a new inner pass on the next
                            // column; stepCount caps these passes at 200, and endY itself is never
                            // tested.
                            this.prevFixedX = this.fixedX;
                            ++this.stepCount;
                        }
                    } else {
                        // shallow line: step along x, y advances in 16.16 fixed point
                        this.flags |= 32;
                        // Shallow line: the same walk with the roles swapped, stepping x by one
                        // and advancing y by slope in 16.16 fixed point.
                        this.slope = (this.deltaY << 16) / this.deltaX;
                        if (this.deltaX > 0) {
                            this.walkDirX = 1;
                        } else {
                            this.walkDirX = -1;
                            this.slope = -this.slope;
                        }

                        this.fixedY = startY << 16;
                        this.prevFixedY = startY << 16;
                        this.walkX = startX;
                        this.stepCount = 0;
                        this.innerCount = 0;

                        while(this.walkX != endX && this.stepCount < 200) {
                            this.innerCount = 0;

                            // Tests cell (walkX, fixedY >> 16) and ends the pass when the integer
                            // y changes or walkX reaches endX.
                            while(this.fixedY >> 16 == this.prevFixedY >> 16 && this.innerCount < 200 && this.walkX != endX) {
                                if (isWalkable(this.walkX, this.fixedY >> 16) != this.startBlocked) {
                                    if (this.startBlocked) {
                                        this.resultY = this.fixedY >> 16;
                                        this.resultX = this.walkX;
                                        return true;
                                    }

                                    this.resultY = this.originY;
                                    this.resultX = this.originX;
                                    return true;
                                }

                                if (!this.startBlocked) {
                                    this.originY = this.fixedY >> 16;
                                    this.originX = this.walkX;
                                }

                                ++this.innerCount;
                                this.fixedY += this.slope;
                                this.walkX += this.walkDirX;
                            }

                            this.prevFixedY = this.fixedY;
                            ++this.stepCount;
                        }
                    }

                    // Reached when the diagonal walk ends without a change: a start reading 0 uses
                    // the four-way nearest search, and a nonzero start returns false.
                    if (this.startBlocked) {
                        this.upDist = this.scanLimit;
                        this.downDist = this.scanLimit;
                        this.leftDist = this.scanLimit;
                        this.rightDist = this.scanLimit;

                        for(this.scanY = 0; this.scanY < this.scanLimit; ++this.scanY) {
                            if (!isWalkable(startX, startY - this.scanY)) {
                                this.upDist = this.scanY;
                                break;
                            }
                        }

                        for(this.scanY = 0; this.scanY < this.scanLimit; ++this.scanY) {
                            if (!isWalkable(startX, startY + this.scanY)) {
                                this.downDist = this.scanY;
                                break;
                            }
                        }

                        for(this.scanX = 0; this.scanX < this.scanLimit; ++this.scanX) {
                            if (!isWalkable(startX - this.scanX, startY)) {
                                this.leftDist = this.scanX;
                                break;
                            }
                        }

                        for(this.scanX = 0; this.scanX < this.scanLimit; ++this.scanX) {
                            if (!isWalkable(startX + this.scanX, startY)) {
                                this.rightDist = this.scanX;
                                break;
                            }
                        }

                        if (this.upDist != this.scanLimit || this.downDist != this.scanLimit || this.leftDist != this.scanLimit || this.rightDist != this.scanLimit) {
                            if (this.upDist <= this.downDist && this.upDist <= this.leftDist && this.upDist <= this.rightDist) {
                                this.resultX = startX;
                                this.resultY = startY - this.upDist;
                                return true;
                            }

                            if (this.downDist <= this.upDist && this.downDist <= this.leftDist && this.downDist <= this.rightDist) {
                                this.resultX = startX;
                                this.resultY = startY + this.downDist;
                                return true;
                            }

                            if (this.leftDist <= this.downDist && this.leftDist <= this.upDist && this.leftDist <= this.rightDist) {
                                this.resultX = startX - this.leftDist;
                                this.resultY = startY;
                                return true;
                            }

                            if (this.rightDist <= this.downDist && this.rightDist <= this.leftDist && this.rightDist <= this.upDist) {
                                this.resultX = startX + this.rightDist;
                                this.resultY = startY;
                                return true;
                            }

                            return false;
                        }

                        for(this.scanY = 0; this.scanY < 127; ++this.scanY) {
                            if (!isWalkable(startX, startY - this.scanY)) {
                                this.resultX = startX;
                                this.resultY = startY - this.scanY;
                                return true;
                            }
                        }

                        return false;
                    }

                    return false;
                }

                return false;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            this.resultX = startX;
            this.resultY = startY;
            return true;
        }
    }

    /**
     * True only for a cell inside 0 to 255 by 0 to 127 whose Landscape.getCell value is 0; any
     * cell off the grid is false.
     */
    private static boolean isWalkable(int x, int y) {
        if (x <= 255 && x >= 0) {
            if (y <= 127 && y >= 0) {
                return Landscape.getCell(x, y) == 0;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true whenever the shared phase is not 0.
     */
    public static boolean isIdle() {
        return phase != 0;
    }

    /**
     * Opens the panel from phase 0 into phase 1 with a 32-tick timer, the cursor at the top-left
     * slot and resultCode 2; phase 2 moves on to phase 3 with 16 ticks, and any other phase is
     * left alone.
     */
    public final void clearHit() {
        if (phase == 0) {
            phase = 1;
            phaseTimer = 32;
            // Subtraction binds tighter than the shift, so with cellSize 20 this is (132 - 80) >>
            // 1 = 26, and panelWidth below is 176 + 80 = 256.
            panelX = 132 - (cellSize << 2) >> 1;
            panelWidth = 176 + (cellSize << 2);
            cursorCol = 0;
            cursorRow = 0;
            resultCode = 2;
        } else if (phase == 2) {
            phase = 3;
            phaseTimer = 16;
        }

    }

    /**
     * Clears the shared busy flag and hands back resultCode, which is 2 after clearHit has opened
     * the panel.
     */
    public final int nextShot() {
        busy = false;
        return resultCode;
    }

    /**
     * Fills one slot square at (col, row) in a colour chosen by type (0 grey, 1 cyan with stock, 2
     * red for the cursor), draws its edge and puts the slot's icon near the bottom centre.
     */
    public final void drawSlot(Graphics g, int col, int row, int slot, int type) {
        try {
            // A type 1 slot with zero stock in the selected lane is drawn as plain type 0; an
            // index or null failure here is ignored and the type is kept.
            if (type == 1 && counts[WormsCanvas.tileGrid.selLane][slot][0] == 0) {
                type = 0;
            }
        } catch (Exception ignored) {
        }

        // A type outside 0 to 2 keeps whatever colour the Graphics already holds.
        switch(type) {
        case 0:
            g.setColor(this.shade, this.shade, this.shade);
            break;
        case 1:
            g.setColor(0, this.shade, this.shade);
            break;
        case 2:
            g.setColor(192, 0, 0);
        }

        g.fillRect(col, row, this.cellSize, this.cellSize);
        switch(type) {
        case 0:
            g.setColor(192, 192, 192);
            break;
        case 1:
            g.setColor(0, 192, 192);
            break;
        case 2:
            g.setColor(255, 0, 0);
        }

        // With cellSize 20 at (0, 0), the edges run top (0,0)-(18,0), left (0,0)-(0,18), right
        // (18,2)-(18,17) and bottom (18,18)-(2,18), leaving the right-hand corners open.
        g.drawLine(col, row, col + this.cellSize - 2, row);
        g.drawLine(col, row, col, row + this.cellSize - 2);
        g.drawLine(col + this.cellSize - 2, row + 2, col + this.cellSize - 2, row + this.cellSize - 3);
        g.drawLine(col + this.cellSize - 2, row + this.cellSize - 2, col + 2, row + this.cellSize - 2);
        SpriteRenderer spr = WormsCanvas.spriteRenderer;
        // The icon comes from WormsCanvas.waterIconIds by slot id; its anchor is 10 pixels right
        // of col and 15 below row for the default size.
        int iconId = WormsCanvas.waterIconIds[slot];
        int cx = col + (this.cellSize >> 1);
        int cy = row + this.cellSize - 5;
        spr.drawSpriteAt(iconId, cx, cy, 0);
    }

    /**
     * Draws the 4 by 2 slot grid whose top-left corner lies near (startX, startY), marks the
     * cursor slot, and above it shows a box with the cursor slot's icon and, when positive, its
     * count.
     */
    public final void drawPanel(Graphics g, int startX, int startY) {
        for(this.drawRow = 0; this.drawRow < 2; ++this.drawRow) {
            for(this.drawCol = 0; this.drawCol < 4; ++this.drawCol) {
                // Slots sit cellSize + 2 apart, shifted 2 pixels left; with startX 30, column 2
                // lands at 2 * 22 + 30 - 2 = 72.
                this.cellDrawX = this.drawCol * (this.cellSize + 2) + startX - 2;
                this.cellDrawY = this.drawRow * (this.cellSize + 2) + startY;

                try {
                    // The bottom slot of the last column is never drawn, so the panel shows seven
                    // slots.
                    if (this.drawRow != 1 || this.drawCol != 3) {
                        // Every id in slotMap is nonzero, so non-cursor slots take state 1 and
                        // drawSlot downgrades those without stock to 0.
                        if (slotMap[this.drawCol][this.drawRow] == 0) {
                            this.cellState = 0;
                        } else {
                            this.cellState = 1;
                        }

                        // The cursor slot is drawn red, and its info box only appears when the
                        // selected lane's count for that slot is nonzero.
                        if (this.cursorCol == this.drawCol && this.cursorRow == this.drawRow) {
                            this.cellState = 2;

                            try {
                                if (slotMap[this.drawCol][this.drawRow] > 0 && counts[WormsCanvas.tileGrid.selLane][slotMap[this.drawCol][this.drawRow]][0] != 0) {
                                    if (counts[WormsCanvas.tileGrid.selLane][slotMap[this.drawCol][this.drawRow]][0] > 0) {
                                        g.setColor(0);
                                        // The info box is a black 124 by 38 rectangle placed 22
                                        // pixels left of and 40 pixels above the panel's top-left
                                        // corner.
                                        g.fillRect(startX - 22, startY - 40, 124, 38);
                                        ScrollList.setViewport(startX - 8, startY - 36, 113, 32);
                                        ScrollList.addItem(iconIds[slotMap[this.drawCol][this.drawRow] - 1], 0);
                                        ScrollList.drawItems(g);
                                        g.setColor(16776960);
                                        // 16776960 is pure yellow (0xFFFF00); the count is printed
                                        // at the box's top-left corner.
                                        g.drawString("" + counts[WormsCanvas.tileGrid.selLane][slotMap[this.drawCol][this.drawRow]][0], startX - 17, startY - 38, 20);
                                    } else {
                                        g.setColor(0);
                                        g.fillRect(startX - 22, startY - 40, 124, 38);
                                        ScrollList.setViewport(startX - 20, startY - 36, 118, 32);
                                        ScrollList.addItem(iconIds[slotMap[this.drawCol][this.drawRow] - 1], 0);
                                        ScrollList.drawItems(g);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        // Slots with zero stock pass slot 0 to drawSlot, so they show the icon
                        // stored for slot 0 instead of their own.
                        if (counts[WormsCanvas.tileGrid.selLane][slotMap[this.drawCol][this.drawRow]][0] == 0) {
                            this.drawSlot(g, this.cellDrawX, this.cellDrawY, 0, this.cellState);
                        } else {
                            this.drawSlot(g, this.cellDrawX, this.cellDrawY, slotMap[this.drawCol][this.drawRow], this.cellState);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Stores qty for one lane and slot, then forces slots 2, 6, 7 and 8 of that lane to -1;
     * setEntry(0, 2, 5) therefore leaves counts[0][2][0] at -1.
     */
    public static void setEntry(int lane, int slot, int qty) {
        try {
            counts[lane][slot][0] = qty;
            // An out-of-range lane or slot throws at the first store, so the -1 marks are skipped
            // as well, and the exception is only printed.
            counts[lane][8][0] = -1;
            counts[lane][2][0] = -1;
            counts[lane][6][0] = -1;
            counts[lane][7][0] = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
