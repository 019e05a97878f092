package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws sprite strips, numbers, circles and corner brackets through the shared static graphics,
 * shifting world coordinates by the camera, and also holds the fixed-point arctangent routine.
 */
public final class SpriteRenderer {


	private Image[] images = new Image[26];        // Sprite sheet storage

	// Camera and view tracking
	int screenX = 0;                               // Camera focus X (clamped, with shake)
	int screenY = 0;                               // Camera focus Y (clamped, with shake)
	int cameraX = 0;                               // Top-left X of the view
	int cameraY = 0;                               // Top-left Y of the view
	/**
	 * Each row matches the image at the same index, and a row is filled only after its image has
	 * loaded. The frame X offset in each row is rewritten on every draw.
	 */
	int[][] spriteInfo = new int[26][7];   // Sprite metadata tracking
	// [0] = frame width (image width / frame count)
	// [1] = image height
	// [2] = current frame
	// [3] = frame X offset (frame * frame width)
	// [4] = (unused)
	// [5] = frame count
	// [6] = draw mode

	private int drawX;        // Temporary X coordinate for drawing
	private int drawY;        // Temporary Y coordinate for drawing
	private int spriteCount = 0;          // Number of sprites loaded

	// Graphics context (static reference)
	public static Graphics graphics;

	/**
	 * This is static, so the pulse phase is shared by every instance and carries on from call to
	 * call.
	 */
	private static int shakeStep;                 // Pulse animation step (1-4)
	private static int shakeDirection = 1;               // Pulse animation direction
	int shakeTimer = 0;                   // Screen shake intensity
	private int shakeOffsetX = 0;                    // Random shake X offset
	private int shakeOffsetY = 0;                    // Random shake Y offset

	static long mathTempA;
	static long mathTempB;
	static long mathTempC;

	// State used by the fixed-point arctangent series
	private static long sinResult;
	/**
	 * The arctangent works entirely in these static fields, so two calls must never run at the
	 * same time.
	 */
	private static long scaledInput;
	private static long termIndex;
	private static long sign;
	private static long accumulator;
	private static long termValue;
	private static int powerIndex = 0;
	private static long powerValue = 0;

	/**
	 * Loads a sprite sheet and creates metadata for rendering.
	 *
	 * @param filename Path to sprite sheet resource
	 * @param spriteWidth Number of frames in the sheet
	 * @param drawMode Draw mode stored with the sprite
	 * @return Sprite index in metadata arrays, or -1 if the table is full or the image cannot be loaded
	 */
	public final int registerSprite(String filename, int spriteWidth, int drawMode) {
		// Up to 26 sprites
		if (spriteCount < 26) {
			// If the image fails to load, the slot stays null and getWidth throws. The outer catch
			// then returns -1 without advancing spriteCount, so the next registration reuses the
			// slot. A frame count of 0 also ends here, through division by zero.
			try {
				try {
					images[spriteCount] = Image.createImage("/" + filename);
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("registerSprite(3 args)");
				}

				// Frame width: image width divided by spriteWidth (the frame count)
				spriteInfo[spriteCount][0] = images[spriteCount].getWidth() / spriteWidth;
				// Store image height
				spriteInfo[spriteCount][1] = images[spriteCount].getHeight();
				// Store frame count
				spriteInfo[spriteCount][5] = spriteWidth;
				// Initialize to frame 0
				spriteInfo[spriteCount][2] = 0;
				// Store draw mode
				spriteInfo[spriteCount][6] = drawMode;

				// The counter moves only after every field is written, so a returned index always
				// points at a complete row.
				spriteCount++;
			} catch (Exception exception) {
				return -1;
			}

			return spriteCount - 1;
		} else {
			// Sprite table full
			return -1;
		}
	}

	/**
	 * Sets the current animation frame for a sprite.
	 * Calculates the horizontal offset for frame selection.
	 *
	 * @param spriteIndex Sprite index
	 * @param frameNumber Frame number (0 to frame_count - 1)
	 */
	private void setFrame(int spriteIndex, int frameNumber) {
		// Store current frame
		spriteInfo[spriteIndex][2] = frameNumber;
		// Calculate frame X offset: frame * frame_width
		spriteInfo[spriteIndex][3] = frameNumber * spriteInfo[spriteIndex][0];
	}

	/**
	 * Renders a number at world coordinates using a custom seven-segment-style font.
	 *
	 * @param value Number to render
	 * @param x X world coordinate
	 * @param y Y world coordinate
	 * @param color Text color (RGB)
	 */
	public final void drawNumberAt(int value, int x, int y, int color) {
		drawX = x - cameraX;
		drawY = y - cameraY;
		drawNumber(value, drawX, drawY, color);
	}

	/**
	 * Renders a sprite at specified world coordinates.
	 *
	 * @param spriteIndex Sprite to render
	 * @param x X pixel coordinate (world space, center)
	 * @param y Y pixel coordinate (world space, bottom)
	 * @param frameNumber Animation frame to display
	 * @param drawMode When positive, frames are taken from the second half of the sheet
	 *
	 * <p>Automatically applies camera offset for viewport rendering.
	 */
	public final void drawSprite(int spriteIndex, int x, int y, int frameNumber, int drawMode) {
		// Mode > 0: select from second half of the frames
		// Mode <= 0: select from first half
		if (drawMode > 0) {
			// Example: with 8 frames, frame 1 in a positive mode becomes frame 5, and the sheet is
			// shifted left by 5 frame widths.
			setFrame(spriteIndex, frameNumber + (spriteInfo[spriteIndex][5] >> 1));
		} else {
			setFrame(spriteIndex, frameNumber);
		}

		// Calculate draw position with camera offset
		// No extra screen shake offset - camera already handles it
		drawX = x - cameraX - (spriteInfo[spriteIndex][0] >> 1);
		// The +3 puts the sprite's bottom 3 pixels below y, so a 20-pixel-tall sprite at view y
		// 100 covers rows 83 to 102.
		drawY = y - cameraY - spriteInfo[spriteIndex][1] + 3;

		// The clip is one frame wide. The whole sheet is drawn shifted left by the frame offset,
		// so only the chosen frame shows through. An exception here skips the clip reset.
		try {
			// Set clipping to sprite bounds
			graphics.setClip(drawX, drawY, spriteInfo[spriteIndex][0], spriteInfo[spriteIndex][1]);
			// Draw with frame offset
			graphics.drawImage(
				images[spriteIndex],
				drawX - spriteInfo[spriteIndex][3],
				drawY,
				20  // TOP_LEFT anchor
			);
			// Reset clipping to full screen
			graphics.setClip(0, 0, 132, 176);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Renders a filled circle at specified world coordinates.
	 *
	 * @param x X pixel coordinate
	 * @param y Y pixel coordinate
	 * @param radius Circle diameter
	 * @param color Fill color (RGB)
	 */
	public final void drawCircle(int x, int y, int radius, int color) {
		drawX = x - cameraX;
		drawY = y - cameraY;

		graphics.setColor(color);
		// The radius argument is used as the full width, and halving it centres the circle on the
		// point. A value of 10 at view point 50,50 fills a 10-pixel box from 45,45.
		graphics.fillArc(drawX - (radius >> 1), drawY - (radius >> 1), radius, radius, 0, 360);
	}

	/**
	 * Renders a sprite at specified screen coordinates centered horizontally.
	 *
	 * @param sprite Sprite to render
	 * @param x X pixel coordinate (center X)
	 * @param y Y pixel coordinate (bottom Y)
	 * @param frame Animation frame to set
	 *
	 * <p>Positioning behavior:
	 * <ul>
	 * <li>X is center-anchored (centers sprite horizontally)</li>
	 * <li>Y is bottom-anchored (bottom of sprite at y)</li>
	 * </ul>
	 */
	public final void drawSpriteAt(int sprite, int x, int y, int frame) {
		// Unlike drawSprite, this ignores both the camera and the half-sheet mode, so x and y are
		// screen pixels.
		try {
			setFrame(sprite, frame);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Calculate draw coordinates: center X, bottom Y
		drawX = x - (spriteInfo[sprite][0] >> 1);  // No camera offset
		drawY = y - spriteInfo[sprite][1] + 3;  // Bottom-aligned with +3 offset

		graphics.setClip(drawX, drawY, spriteInfo[sprite][0], spriteInfo[sprite][1]);
		graphics.drawImage(
			images[sprite],
			drawX - spriteInfo[sprite][3],
			drawY,
			20  // TOP_LEFT anchor
		);
		graphics.setClip(0, 0, 132, 176);
	}

	/**
	 * Updates camera position and applies scrolling boundaries.
	 * Clamps camera to world limits and applies screen shake effect.
	 *
	 * @param x Desired X position
	 * @param y Desired Y position
	 *
	 * <p>Boundary checks:
	 * <ul>
	 * <li>X minimum: -128</li>
	 * <li>X maximum: 1152</li>
	 * <li>Y minimum: -128</li>
	 * <li>Y maximum: 640</li>
	 * </ul>
	 */
	public final void updateCamera(int x, int y) {
		// Clamp camera X to world boundaries
		if (x < -128) {
			x = -128;  // Far left boundary
		}
		if (x > 1152) {
			x = 1152;  // Far right boundary
		}

		// Clamp camera Y to world boundaries
		if (y < -128) {
			y = -128;  // Top boundary
		}
		if (y > 640) {
			y = 640;   // Bottom boundary
		}

		// Apply screen shake effect if active
		if (shakeTimer > 0) {
			// Random shake X: -shakeTimer to +shakeTimer
			shakeOffsetX = shakeTimer - WormsCanvas.nextRandom(shakeTimer << 1);
			// Random shake Y: -shakeTimer to +shakeTimer
			shakeOffsetY = shakeTimer - WormsCanvas.nextRandom(shakeTimer << 1);
			// Reduce shake over time
			shakeTimer--;
		} else {
			// Each call with a positive timer lowers it by one, so a timer of 6 shakes for six
			// calls within a shrinking range. At zero the offsets clear and the camera rests on
			// the clamped point.
			shakeOffsetX = 0;
			shakeOffsetY = 0;
		}

		// Store world screen position (clamped + shake)
		screenX = x + shakeOffsetX;
		// Shake is added after clamping, so both the focus and the camera can pass the clamp
		// limits by the shake amount.
		screenY = y + shakeOffsetY;

		// Camera position = world position - half screen + shake
		cameraX = x - (GameCanvas.screenWidth >> 1) + shakeOffsetX;
		// The camera is the top-left of the view. With a screen width of 132, focus x 200 gives
		// cameraX 134 before shake.
		cameraY = y - (GameCanvas.screenHeight >> 1) + shakeOffsetY;
	}

	/**
	 * Renders an animated pulsing frame around the screen center (66, 88).
	 *
	 * <p>Animation system:
	 * <ul>
	 * <li>4-step expanding/contracting animation</li>
	 * <li>Reverses direction when the step leaves the 1-4 range</li>
	 * <li>Two-layer drawing: black background + colored pulse</li>
	 * </ul>
	 *
	 * <p>Rendering passes:
	 * <ol>
	 * <li>Black layer (5 pixels thick)</li>
	 * <li>Colored layer (3 pixels thick)</li>
	 * </ol>
	 */
	public final void drawPulse(int x, int y, int color) {
		// Update animation step
		shakeStep += shakeDirection;

		// Reverse direction at animation limits
		if (shakeStep < 1 || shakeStep > 4) {
			// Starting from 0, the step runs 1 to 5, turns at 5, then runs down to 0 and turns
			// again, so the bracket offset spans 16 to 21. The thicker black pass is drawn first,
			// so a 2-pixel dark rim shows past the far edge of each coloured bar.
			shakeDirection = -shakeDirection;
		}

		// First pass: black background
		drawBorder(16 + shakeStep, 8 + shakeStep, 0, 5);

		// Second pass: colored pulse
		drawBorder(16 + shakeStep, 8 + shakeStep, color, 3);
	}

	/**
	 * Draws four corner brackets around the screen center (66, 88)
	 * from 8 filled rectangles.
	 *
	 * @param halfH Distance from the center to each corner
	 * @param halfW Length of each bracket arm
	 * @param color Bracket color
	 * @param thickness Line thickness
	 */
	private static void drawBorder(int halfH, int halfW, int color, int thickness) {
		// Each corner is two bars that share its outer point. Example: halfH 16, halfW 8 and
		// thickness 3 place the top-left horizontal bar at 50,72, 11 wide and 3 tall.
		graphics.setColor(color);
		graphics.fillRect(66 - halfH, 88 - halfH, halfW + thickness, thickness);                 // top
		graphics.fillRect(66 - halfH, 88 - halfH, thickness, halfW + thickness);                 // left
		graphics.fillRect(66 + (halfH - halfW), 88 + halfH, halfW + thickness, thickness);       // bottom
		graphics.fillRect(66 + halfH, 88 + (halfH - halfW), thickness, halfW + thickness);       // right
		graphics.fillRect(66 - halfH, 88 + halfH, halfW + thickness, thickness);                 // bottom2
		graphics.fillRect(66 - halfH, 88 + (halfH - halfW), thickness, halfW);                   // left2
		graphics.fillRect(66 + (halfH - halfW), 88 - halfH, halfW, thickness);                   // top2
		graphics.fillRect(66 + halfH, 88 - halfH, thickness, halfW + thickness);                 // right2
	}

	/**
	 * Calculates one term of the arctangent Taylor series in 16.16 fixed-point:
	 * (-1)^n * base^(2n+1) / (2n+1).
	 *
	 * @param base Base value (16.16 fixed-point)
	 * @param exponent Term index n
	 * @return Series term (16.16 fixed-point)
	 */
	private static long fixedPow(long base, long exponent) {
		// Odd term indexes are negative, which gives the series its alternating signs.
		if ((exponent & 1) == 1) {
			sign = -1;
		} else {
			sign = 1;
		}

		// The power is 2n+1, reached by 2n multiplications, each rescaled by >>16. Example: n 1
		// with base 32768 (0.5) goes 32768, 16384, 8192 (0.125), and the division by 3 then gives
		// 2730.
		long limit = (exponent << 1) + 1;
		powerValue = base;

		if (limit > 1) {
			powerIndex = 1;
			while (powerIndex < limit) {
				// Every step truncates. With |base| at most 65536 the product stays well inside a
				// long.
				powerValue = (powerValue * base) >> 16;
				powerIndex++;
			}
		}

		termValue = powerValue * sign;
		// Integer division truncates toward zero, so small high-order terms become 0.
		sinResult = termValue / (2 * exponent + 1);
		return sinResult;
	}

	/**
	 * Calculates arctangent using Taylor series approximation.
	 * Input is 16.16 fixed-point format.
	 *
	 * @param x Tangent value in 16.16 fixed-point format
	 * @return Arctangent result (series sum divided by 101)
	 */
	public static int fixedAtan(long x) {
		// Check if value is small enough for direct Taylor series
		if (x < -65535L || x > 65536L) {
			// Large value: calculate using reciprocal identity
			// atan(x) = PI/2 - atan(1/x)
			scaledInput = (1L << 32) / x;
			// This is the reciprocal in 16.16: x 131072 (2.0) gives 32768 (0.5). Because |x| is at
			// least 65536 here, the result is at most 1.0 in size.
			accumulator = 0;
			termIndex = 0;
			while (termIndex < 10) {
				accumulator += fixedPow(scaledInput, termIndex);
				termIndex++;
			}
			// 102944 is PI/2 in 16.16 fixed-point
			if (accumulator < 0) {
				// The sum has the sign of the reciprocal, which picks whether PI/2 is added or
				// subtracted.
				accumulator = -102944 - accumulator;
			} else {
				accumulator = 102944 - accumulator;
			}
		} else {
			// Small value: direct Taylor series (10 terms)
			accumulator = 0;
			// Inputs from -65535 to 65536 take ten series terms directly.
			termIndex = 0;
			while (termIndex < 10) {
				accumulator += fixedPow(x, termIndex);
				termIndex++;
			}
		}
		// Convert to integer, divide by constant
		return (int)(accumulator /= 101);
	}

	/**
	 * Renders a number using a custom seven-segment-style font.
	 *
	 * @param value Number to render (sign is ignored)
	 * @param x X screen coordinate of the last digit
	 * @param y Y screen coordinate
	 * @param color Text color (RGB)
	 *
	 * <p>Draws:
	 * <ul>
	 * <li>Background box sized to number magnitude</li>
	 * <li>Segment-based digits, right to left</li>
	 * <li>Color border and fill</li>
	 * </ul>
	 */
	public final void drawNumber(int value, int x, int y, int color) {
		// Only the magnitude is drawn, so a negative value shows without a sign.
		long remaining = Math.abs(value);

		// Draw background and border
		graphics.setColor(0);                           // Black background
		// Values above 999 get the same three-digit box.
		if (remaining > 99) {
			// Large numbers (3+ digits): wider box
			graphics.fillRect(x - 10, y - 2, 15, 9);
			graphics.setColor(color);
			graphics.drawRect(x - 10, y - 2, 15, 9);
		} else if (remaining > 9) {
			// Medium numbers (2 digits): medium box
			graphics.fillRect(x - 6, y - 2, 10, 9);
			graphics.setColor(color);
			graphics.drawRect(x - 6, y - 2, 10, 9);
		} else {
			// Small numbers (1 digit): narrow box
			graphics.fillRect(x - 2, y - 2, 6, 9);
			graphics.setColor(color);
			graphics.drawRect(x - 2, y - 2, 6, 9);
		}

		// Render each digit
		graphics.setColor(color);
		// The clip resets only after the box is drawn, so the box follows the caller's clip and
		// the digits do not.
		graphics.setClip(0, 0, 132, 176);

		// Process digits from right to left (least significant first)
		do {
			// Fixed-point division by 10: 1677722 is about 2^24 / 10
			long product = remaining * 1677722L;
			// Example for 47: the product is 78852934, and product>>24 gives 4. The low 24 bits,
			// 11744070, times 10 and shifted right by 24 give the digit 7.
			long fraction = (product & 0xFFFFFFL) * 10L;
			long digitValue = fraction >> 24;
			// remaining becomes the quotient. The loop tests after drawing, so a value of 0 still
			// draws one digit.
			remaining = product >> 24;

			// Extract current digit
			int digit = (int) digitValue;

			// Draw segments for this digit
			switch (digit) {
				// Each digit is 3 pixels wide and 5 tall at x,y. Stepping x left by 4 leaves a
				// one-pixel gap before the next, more significant digit.
				case 0:
					// Digit 0: all segments except middle
					graphics.drawLine(x, y, x + 2, y);           // top
					graphics.drawLine(x, y, x, y + 4);           // left
					graphics.drawLine(x + 2, y, x + 2, y + 4);   // right
					graphics.drawLine(x, y + 4, x + 2, y + 4);   // bottom
					x -= 4;
					break;
				case 1:
					// Digit 1: vertical stroke with flag and base
					graphics.drawLine(x + 1, y, x + 1, y + 4);   // vertical
					graphics.drawLine(x, y + 1, x + 1, y + 1);   // flag
					graphics.drawLine(x, y + 4, x + 2, y + 4);   // bottom
					x -= 4;
					break;
				case 2:
					// Digit 2: top, right-top, middle, left-bottom, bottom
					graphics.drawLine(x, y, x + 2, y);           // top
					graphics.drawLine(x + 2, y, x + 2, y + 2);   // right-top
					graphics.drawLine(x + 2, y + 2, x, y + 2);   // middle
					graphics.drawLine(x, y + 2, x, y + 4);       // left-bottom
					graphics.drawLine(x, y + 4, x + 2, y + 4);   // bottom
					x -= 4;
					break;
				case 3:
					// Digit 3: top, middle, bottom, right
					graphics.drawLine(x, y, x + 2, y);           // top
					graphics.drawLine(x, y + 2, x + 2, y + 2);   // middle
					graphics.drawLine(x, y + 4, x + 2, y + 4);   // bottom
					graphics.drawLine(x + 2, y, x + 2, y + 4);   // right
					x -= 4;
					break;
				case 4:
					// Digit 4: left-top, middle, right
					graphics.drawLine(x, y, x, y + 2);           // left-top
					graphics.drawLine(x, y + 2, x + 2, y + 2);   // middle
					graphics.drawLine(x + 2, y, x + 2, y + 4);   // right
					x -= 4;
					break;
				case 5:
					// Digit 5: top, left-top, middle, right-bottom, bottom
					graphics.drawLine(x, y, x + 2, y);           // top
					graphics.drawLine(x, y, x, y + 2);           // left-top
					graphics.drawLine(x, y + 2, x + 2, y + 2);   // middle
					graphics.drawLine(x + 2, y + 2, x + 2, y + 4); // right-bottom
					graphics.drawLine(x, y + 4, x + 2, y + 4);   // bottom
					x -= 4;
					break;
				case 6:
					// Digit 6: top, middle, bottom, left, right-bottom
					graphics.drawLine(x, y, x + 2, y);           // top
					graphics.drawLine(x, y + 2, x + 2, y + 2);   // middle
					graphics.drawLine(x, y + 4, x + 2, y + 4);   // bottom
					graphics.drawLine(x, y, x, y + 4);           // left
					graphics.drawLine(x + 2, y + 2, x + 2, y + 4); // right-bottom
					x -= 4;
					break;
				case 7:
					// Digit 7: top and right
					graphics.drawLine(x, y, x + 2, y);           // top
					graphics.drawLine(x + 2, y, x + 2, y + 4);   // right
					x -= 4;
					break;
				case 8:
					// Digit 8: top, bottom with cross
					graphics.drawLine(x, y, x + 2, y);           // top
					graphics.drawLine(x, y + 4, x + 2, y + 4);   // bottom
					graphics.drawLine(x, y + 1, x + 2, y + 3);   // X pattern
					graphics.drawLine(x, y + 3, x + 2, y + 1);   // X pattern
					x -= 4;
					break;
				case 9:
					// Digit 9: all except bottom-left
					graphics.drawLine(x, y, x + 2, y);           // top
					graphics.drawLine(x, y + 2, x + 2, y + 2);   // middle
					graphics.drawLine(x, y + 4, x + 2, y + 4);   // bottom
					graphics.drawLine(x, y, x, y + 2);           // left-top
					graphics.drawLine(x + 2, y, x + 2, y + 4);   // right
					x -= 4;
					break;
			}
		} while (remaining > 0);
	}

}
