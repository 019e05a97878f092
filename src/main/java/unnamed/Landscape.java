/*
 * Generates a random 256-by-128 landscape into a shared background image and keeps a per-pixel
 * occupancy map beside it. The map is an 8-by-4 grid of 32-pixel tiles: cellFlags holds each
 * tile's packed state, and cellBits holds one int per tile row with one bit per pixel column.
 * step() runs the build one stage per call: sky gradient, tile setup, bit fill, two passes of
 * overlapping textured circles chosen by a random level, then a scan that records each column's
 * surface row and paints a grass edge. drawSegment paints texture and clears bits, drawSpan
 * repaints sky colour and sets bits, and getCell reads the result; sin and cos give drawRidge its
 * angle lookups.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Landscape {
   /**
    * Tile state indexed [bank][column][row], with column = x >> 5 and row = y >> 5; only bank 1 is
    * read. Bits 0-7 hold a packed tile value and bits 8-11 the state getCell checks: 0 reads as
    * all ones, 2 as all zeros, and any other value reads from cellBits.
    */
   private static int[][][] cellFlags = new int[2][8][4];
   /**
    * Per-tile pixel rows indexed [x >> 5][y >> 5][y & 31], where bit (x & 31) of each int is one
    * pixel; the fill stage writes only the first 32 row slots.
    */
   private static int[][][] cellBits = new int[8][4][33];
   /**
    * Per column, the first row at which getCell turns to 0, written by stage 14; 0 means no such
    * row was found or drawSpan dropped it.
    */
   public static int[] ridgeHeights = new int[256];
   private static int columnIndex;
   private static int tileCol;
   private static int tileRow;
   private static int subCol;
   private static int subRow;
   private static int scanX;
   private static int scanY;
   private int fillIndex;
   /**
    * Index into GameCanvas.spriteImages that drawSegment uses as its texture; stage 2 sets it to
    * 13 and packs it into bits 4-7 of every tile.
    */
   private static int tileSet = 1;
   /**
    * Next build stage run by step(); setSection(5) resets it to 0 to rebuild.
    */
   int state = 0;
   /**
    * Layout picked by WormsCanvas.nextRandom(8) in stage 0; stages 5 and 6 have layouts for 0
    * through 7.
    */
   private static int level = 0;
   private int offsetX;
   private int offsetY;
   private int angle;
   private int angleStep;
   private int scanBase;
   private int scanOffset;
   private long scanLimit = 0L;
   private int scanStep;
   /**
    * Sky gradient: the gradBottom values are the colour of band 0 at the top of the image, and the
    * gradStep values are the full change across 16 bands, so band i adds step * i >> 4. drawSpan
    * reuses them so that repainted sky matches the band it falls in.
    */
   static int gradBottomR;
   static int gradBottomB;
   static int gradBottomG;
   private static int gradTopR;
   private static int gradTopB;
   private static int gradTopG;
   static int gradStepR;
   static int gradStepB;
   static int gradStepG;
   private static int gradIndex;
   private static int gradValue;
   private static int prevValue;
   private static int gradDelta;
   private static int columnBit;
   private static int cellState;
   private static int ridgeMask;
   private static int ridgeValue;
   private static int spanHead;
   private static int spanTail;
   private static int spanMiddle;
   private static Graphics graphics;
   private static int blockX;
   private static int blockY;
   static int circleDecision;
   static int circleDx;
   static int circleDy;
   static int circleX;
   static int circleY;
   private static int spanStart;
   private static int spanLeft;
   private static int spanRight;
   /**
    * Quarter-wave table of 1024 entries read by sin and cos; drawRidge shifts products right by
    * 16, treating entries as fixed-point fractions with 16 fractional bits.
    */
   public static int[] sinTable = new int[1024];
   private static int angleIndex;
   private static int sinIndex;
   private static int sinValue;
   static int tableIndex;
   static int tableStep = 25735;
   static int termIndex = 0;
   static int termCount = 5;
   static int loopIndex;
   static long termSign;
   static long termPower;
   static long seriesSum;
   static int tableAngle = 0;
   static long factor = 0L;
   static long product = 0L;

   /**
    * Stamps one blob: a circle at the scaled centre plus eight smaller circles around its rim.
    * Inputs are in quarter pixels and shifted right by 2, so drawRidge(400, 500, 128, 2) gives
    * centre (100, 125) and radius 32; each rim circle then gets radius 16 + nextRandom(16) - 8.
    */
   private void drawRidge(int x, int y, int size, int unusedArg) {
      this.offsetX = 0;
      this.offsetY = 0;
      int centerX = x >> 2;
      int centerY = y >> 2;
      int radius = size >> 2;
      this.angleStep = 512;
      fillCircle(centerX, centerY, radius);

      // 4096 angle units make a full turn, so steps of 512 visit 0, 512, ..., 3584: eight rim
      // circles 45 degrees apart.
      for(this.angle = 0; this.angle < 4096; this.angle += this.angleStep) {
         // Multiplying by the table value and shifting right by 16 turns the fixed-point fraction
         // into a pixel offset scaled by radius.
         this.offsetX = radius * sin(this.angle) >> 16;
         this.offsetY = radius * cos(this.angle) >> 16;
         fillCircle(centerX + this.offsetX, centerY + this.offsetY, (radius >> 1) + WormsCanvas.nextRandom(radius >> 1) - (radius >> 2));
      }

   }

   /**
    * Fills a disc with horizontal drawSegment rows using the integer midpoint circle algorithm,
    * each step mirroring one octant point into four rows. The nested tests return early when the
    * disc lies wholly outside the 256-by-128 area.
    */
   private static void fillCircle(int centerX, int centerY, int radius) {
      if (centerY >= -radius) {
         if (centerX >= -radius) {
            if (centerX <= 255 + radius) {
               if (centerY <= 127 + radius) {
                  // circleDecision tracks whether the next point falls outside the circle, and
                  // circleDx and circleDy are its running increments. Trace for radius 2: decision
                  // starts at -1, so x becomes 1 with y still 2 (decision 2); on the next pass y
                  // drops to 1 and x becomes 2, which ends the loop.
                  circleDecision = 1 - radius;
                  circleDx = 0;
                  circleDy = -2 * radius;
                  circleX = 0;
                  circleY = radius;
                  // Centre row spans the full diameter; drawSegment skips zero-width rows, so a
                  // radius of 0 paints nothing.
                  drawSegment(centerX - radius, centerX + radius, centerY);

                  while(circleX < circleY) {
                     if (circleDecision >= 0) {
                        --circleY;
                        circleDy += 2;
                        circleDecision += circleDy;
                     }

                     ++circleX;
                     circleDx += 2;
                     circleDecision += circleDx + 1;
                     // Four rows per step cover all eight octants; rows drawn twice near the
                     // diagonal only repeat the same paint and clears.
                     drawSegment(centerX - circleX, centerX + circleX, centerY + circleY);
                     drawSegment(centerX - circleX, centerX + circleX, centerY - circleY);
                     drawSegment(centerX - circleY, centerX + circleY, centerY + circleX);
                     drawSegment(centerX - circleY, centerX + circleY, centerY - circleX);
                  }

               }
            }
         }
      }
   }

   // Builds the landscape one stage per call; returns true once the last stage has passed.
   public final boolean step() {
      // Any exception from a stage is swallowed here, and the state still advances, so a failed
      // stage is skipped rather than retried.
      try {
         // Only stages 0, 1, 2, 4, 5, 6 and 14 do work; 3, 7-13 and 15-19 fall to default and just
         // use up a call. Order matters: stage 4 fills only tiles that stage 2 marked, the circles
         // of stages 5 and 6 clear bits that stage 4 set, and stage 14 reads the result.
         switch(this.state) {
         case 0:
            // The graphics context is taken only when the image is first created; later rebuilds
            // draw through the same static context.
            if (GameCanvas.backgroundImage == null) {
               GameCanvas.backgroundImage = Image.createImage(256, 128);
               graphics = GameCanvas.backgroundImage.getGraphics();
            }

            level = WormsCanvas.nextRandom(8);
            gradBottomR = 240;
            gradBottomG = 240;
            gradBottomB = 32;
            gradTopR = 192;
            gradTopG = 64;
            gradTopB = 0;
            // Each step is top minus bottom, e.g. red 192 - 240 = -48; blue uses 0 because
            // gradTopB is 0.
            gradStepR = gradTopR - gradBottomR;
            gradStepG = gradTopG - gradBottomG;
            gradStepB = 0 - gradBottomB;

            // Sixteen 8-pixel bands cover the 128 rows; band 8 (rows 64-71) gets red 240 + (-384
            // >> 4) = 216, green 240 - 88 = 152 and blue 32 - 16 = 16.
            for(gradIndex = 0; gradIndex < 16; ++gradIndex) {
               graphics.setColor(gradBottomR + (gradStepR * gradIndex >> 4), gradBottomG + (gradStepG * gradIndex >> 4), gradBottomB + (gradStepB * gradIndex >> 4));
               graphics.fillRect(0, gradIndex << 3, 256, 8);
            }

            // Heights are cleared before stage 14 refills them, so columns with no surface stay 0.
            for(this.fillIndex = 0; this.fillIndex < 256; ++this.fillIndex) {
               ridgeHeights[this.fillIndex] = 0;
            }

            break;
         case 1:
            try {
               // Both banks are zeroed, which puts every tile in state 0 until stage 2 runs.
               for(tileRow = 0; tileRow < 4; ++tileRow) {
                  for(tileCol = 0; tileCol < 8; ++tileCol) {
                     cellFlags[0][tileCol][tileRow] = 0;
                     cellFlags[1][tileCol][tileRow] = 0;
                  }
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            break;
         case 2:
            tileSet = 13;

            for(subRow = 0; subRow < 4; ++subRow) {
               for(subCol = 0; subCol < 8; ++subCol) {
                  // Packs the tile: bits 0-1 hold column & 3, bits 2-3 row & 3, bits 4-7 the
                  // tileset, and 512 sets state 2. Example for column 5, row 2: 1 + 8 + 208 + 512
                  // = 729.
                  cellFlags[1][subCol][subRow] = (subCol & 3) + ((subRow & 3) << 2) + (tileSet << 4) + 512;
               }
            }

            break;
         case 4:
            try {
               // The three loops visit x = 0, 32, ..., 224 and y = 0, 32, 64, 96, one point per
               // tile, so all 32 tiles are reached.
               for(this.scanBase = 0; this.scanBase < 255; this.scanBase += 128) {
                  for(this.scanStep = 0; this.scanStep < 128; this.scanStep += 32) {
                     this.scanLimit = 127L;

                     for(this.scanOffset = 0; this.scanOffset < this.scanLimit; this.scanOffset += 32) {
                        int x = this.scanBase + this.scanStep;
                        int y = this.scanOffset;
                        if (y <= 127 && y >= 0 && x >= 0 && x <= 255) {
                           try {
                              // Tiles with any nonzero state get all 32 row words set to -1 (every
                              // bit 1) and move to state 1, so getCell then reads real bits.
                              if (cellFlags[1][x >> 5][y >> 5] >> 8 != 0) {
                                 for(columnBit = 0; columnBit < 32; ++columnBit) {
                                    cellBits[x >> 5][y >> 5][columnBit] = -1;
                                 }

                                 cellFlags[1][x >> 5][y >> 5] = cellFlags[1][x >> 5][y >> 5] & 255 | 256;
                              }
                           } catch (Exception ignored) {
                           }
                        }
                     }
                  }
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            break;
         case 5:
            try {
                // Layouts are in quarter pixels, so x = 900 maps to column 225 of 256; each case
                // stamps two to five blobs.
                switch(level) {
                    case 0 -> {
                        this.drawRidge(400, 500, 128, 2);
                        this.drawRidge(256, 300, 128, 2);
                    }
                    case 1 -> {
                        this.drawRidge(100, 300, 50, 2);
                        this.drawRidge(300, 300, 50, 2);
                        this.drawRidge(500, 200, 50, 2);
                        this.drawRidge(700, 300, 50, 2);
                        this.drawRidge(900, 300, 50, 2);
                    }
                    case 2 -> {
                        this.drawRidge(300, 350, 128, 2);
                        this.drawRidge(800, 250, 128, 2);
                    }
                    case 3 -> {
                        this.drawRidge(300, 300, 128, 2);
                        this.drawRidge(600, 500, 128, 2);
                    }
                    case 4 -> {
                        this.drawRidge(100, 300, 30, 2);
                        this.drawRidge(300, 300, 30, 2);
                        this.drawRidge(500, 200, 30, 2);
                        this.drawRidge(700, 300, 30, 2);
                        this.drawRidge(900, 300, 30, 2);
                    }
                    case 5 -> {
                        this.drawRidge(220, 350, 50, 2);
                        this.drawRidge(300, 300, 50, 2);
                        this.drawRidge(500, 200, 50, 2);
                        this.drawRidge(700, 300, 50, 2);
                        this.drawRidge(830, 350, 50, 2);
                    }
                    case 6 -> {
                        this.drawRidge(200, 300, 100, 2);
                        this.drawRidge(700, 300, 25, 2);
                        this.drawRidge(500, 450, 50, 2);
                    }
                    case 7 -> {
                        this.drawRidge(100, 300, 25, 2);
                        this.drawRidge(300, 350, 25, 2);
                        this.drawRidge(500, 200, 25, 2);
                        this.drawRidge(700, 300, 25, 2);
                        this.drawRidge(900, 300, 25, 2);
                    }
                }

            } catch (Exception ex) {
               ex.printStackTrace();
            }

            break;
         case 6:
            try {
                // Second pass for the same level; its blobs add to those of stage 5, because
                // drawSegment only clears bits and never sets them.
                switch (level) {
                    case 0 -> {
                        this.drawRidge(600, 500, 128, 2);
                        this.drawRidge(768, 300, 128, 2);
                    }
                    case 1 -> {
                        this.drawRidge(200, 400, 100, 2);
                        this.drawRidge(400, 250, 50, 2);
                        this.drawRidge(600, 250, 50, 2);
                        this.drawRidge(800, 400, 100, 2);
                    }
                    case 2 -> {
                        this.drawRidge(700, 350, 128, 2);
                    }
                    case 3 -> {
                        this.drawRidge(300, 500, 128, 2);
                        this.drawRidge(750, 300, 128, 2);
                    }
                    case 4 -> {
                        this.drawRidge(200, 450, 50, 2);
                        this.drawRidge(400, 250, 30, 2);
                        this.drawRidge(600, 250, 30, 2);
                        this.drawRidge(800, 450, 50, 2);
                        this.drawRidge(500, 450, 50, 2);
                    }
                    case 5 -> {
                        this.drawRidge(200, 450, 50, 2);
                        this.drawRidge(400, 250, 50, 2);
                        this.drawRidge(600, 250, 50, 2);
                        this.drawRidge(800, 450, 50, 2);
                        this.drawRidge(500, 450, 50, 2);
                    }
                    case 6 -> {
                        this.drawRidge(600, 250, 25, 2);
                        this.drawRidge(800, 200, 100, 2);
                    }
                    case 7 -> {
                        this.drawRidge(200, 300, 25, 2);
                        this.drawRidge(400, 150, 25, 2);
                        this.drawRidge(600, 250, 25, 2);
                        this.drawRidge(800, 100, 25, 2);
                        this.drawRidge(500, 450, 50, 2);
                    }
                }

            } catch (Exception ex) {
               ex.printStackTrace();
            }

            break;
         case 14:
            try {
               // For each column, walks down from row 1 and stops at the first row whose value
               // changes to 0 from the row above; that row is stored as the column's surface.
               for(scanX = 0; scanX < 256; ++scanX) {
                  prevValue = getCell(scanX, 0);

                  for(scanY = 1; scanY < 128; ++scanY) {
                     if ((gradValue = getCell(scanX, scanY)) != prevValue) {
                        if (gradValue == 0) {
                           ridgeHeights[scanX] = (short)scanY;
                           break;
                        }
                     }

                     prevValue = gradValue;
                  }
               }

               // Columns 1-254 that have a surface get a 6-row grass edge made of three 2-row
               // lines, darkest at the bottom. drawLine includes both ends, so each later, lighter
               // line overwrites the row it shares with the line before.
               prevValue = ridgeHeights[0];

               for(columnIndex = 1; columnIndex < 255; ++columnIndex) {
                  gradDelta = (gradValue = ridgeHeights[columnIndex]) - prevValue;
                  if (gradValue != 0) {
                     graphics.setColor(32, 64, 0);
                     graphics.drawLine(columnIndex, gradValue + 4, columnIndex, gradValue + 6);
                     graphics.setColor(96, 164, 16);
                     graphics.drawLine(columnIndex, gradValue + 2, columnIndex, gradValue + 4);
                     graphics.setColor(128, 192, 32);
                     graphics.drawLine(columnIndex, gradValue, columnIndex, gradValue + 2);
                  }

                  ridgeHeights[columnIndex] = gradValue;
                  prevValue = gradValue;
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            break;
         default:
            break;
         }
      } catch (Exception ignored) {
      }

      // Returns true only on the call that ran stage 19; later calls see state 21 and up and
      // return false until state is reset.
      ++this.state;
      if (this.state == 20) {
         return true;
      }

      return false;
   }

   /**
    * Reads the occupancy value at (x, y): 0 outside the 256-by-128 area, 1 for a state-0 tile, 0
    * for a state-2 tile, and otherwise bit (x & 31) of the tile's row word. Example: (70, 40)
    * reads tile [2][1], row word 8, bit 6.
    */
   public static int getCell(int x, int y) {
      if (y > 127) {
         return 0;
      } else if (y < 0) {
         return 0;
      } else if (x < 0) {
         return 0;
      } else if (x > 255) {
         return 0;
      } else {
         try {
            // Bits 8-11 of the packed value choose how the tile is read; the low 8 bits play no
            // part here.
            if ((cellState = cellFlags[1][x >> 5][y >> 5] >> 8 & 15) == 0) {
               return 1;
            } else if (cellState == 2) {
               return 0;
            } else {
               return cellBits[x >> 5][y >> 5][y & 31] >> (x & 31) & 1;
            }
         } catch (Exception ex) {
            return 0;
         }
      }
   }

   /**
    * Sets one pixel's bit to 0 and moves its tile to state 1, keeping the low 8 bits, so getCell
    * reads bits from then on; points outside 256-by-128 are ignored.
    */
   private static void clearCell(int x, int y) {
      if (y > 127) {
         return;
      }

      if (y < 0) {
         return;
      }

      if (x < 0) {
         return;
      }

      if (x > 255) {
         return;
      }

      try {
         // -1 - (1 << n) equals ~(1 << n), a mask with only bit n clear; for n = 31 it is
         // Integer.MAX_VALUE, which clears just the sign bit.
         cellBits[x >> 5][y >> 5][y & 31] = cellBits[x >> 5][y >> 5][y & 31] & -1 - (1 << (x & 31));
         cellFlags[1][x >> 5][y >> 5] = cellFlags[1][x >> 5][y >> 5] & 255 | 256;
      } catch (Exception ignored) {
      }
   }

   /**
    * Repaints one row from fromX to toX in the sky colour of its band, sets the matching occupancy
    * bits to 1, and drops the surface record of any column whose surface lies 0-19 rows above this
    * row. Ends are clamped to 0-256 and may come in either order; equal ends draw nothing.
    */
   public static void drawSpan(int fromX, int toX, int y) {
      if (fromX == toX) {
         return;
      }

      // Row 128 is accepted: it is drawn in the band-0 colour but skips the bit writes, which need
      // rows 0-127.
      if (y < 0) {
         return;
      } else if (y > 128) {
         return;
      } else {
         if (fromX < 0) {
            fromX = 0;
         }

         if (toX < 0) {
            toX = 0;
         }

         if (fromX > 256) {
            fromX = 256;
         }

         if (toX > 256) {
            toX = 256;
         }

         if (fromX > toX) {
            spanLeft = toX;
            spanRight = fromX;
         } else {
            spanLeft = fromX;
            spanRight = toX;
         }

         if (y >= 0 && y <= 127) {
            graphics.setColor(gradBottomR + (gradStepR * (y >> 3) >> 4), gradBottomG + (gradStepG * (y >> 3) >> 4), gradBottomB + (gradStepB * (y >> 3) >> 4));
         } else {
            graphics.setColor(gradBottomR, gradBottomG, gradBottomB);
         }

         // drawLine includes spanRight, one pixel more than the bit loop below, which stops before
         // spanRight.
         graphics.drawLine(spanLeft, y, spanRight, y);

         for(spanStart = spanLeft; spanStart < spanRight; ++spanStart) {
            int x = spanStart;
            int row = y;
            if (row <= 127 && row >= 0 && x >= 0 && x <= 255) {
               try {
                  // Tiles in state 0 are left untouched, since getCell already reads them as 1.
                  if (cellFlags[1][x >> 5][row >> 5] >> 8 != 0) {
                     cellBits[x >> 5][row >> 5][row & 31] = cellBits[x >> 5][row >> 5][row & 31] | 1 << (x & 31);
                     cellFlags[1][x >> 5][row >> 5] = cellFlags[1][x >> 5][row >> 5] & 255 | 256;
                  }
               } catch (Exception ignored) {
               }
            }

            // A span at or up to 19 rows below a column's recorded surface resets that column's
            // height to 0. Example: surface 60 and y = 75 give 15, so the record is dropped.
            ridgeMask = (ridgeValue = ridgeHeights[spanStart]) & 127;
            if (y - ridgeMask >= 0) {
               if (y - ridgeMask <= 19) {
                  ridgeHeights[spanStart] = 0;
               }
            }
         }

      }
   }

   /**
    * Paints one row of texture from spriteImages[tileSet] between fromX and toX under a
    * one-pixel-high clip, and clears the matching occupancy bits. Rows outside 0-127 and
    * zero-width rows are ignored; ends are clamped to 0-256 and may come in either order.
    */
   private static void drawSegment(int fromX, int toX, int y) {
      if (fromX == toX) {
         return;
      }

      if (y < 0) {
         return;
      } else if (y >= 128) {
         return;
      } else {
         try {
            if (fromX < 0) {
               fromX = 0;
            }

            if (toX < 0) {
               toX = 0;
            }

            if (fromX > 256) {
               fromX = 256;
            }

            if (toX > 256) {
               toX = 256;
            }

            if (fromX > toX) {
               spanLeft = toX;
               spanRight = fromX;
            } else {
               spanLeft = fromX;
               spanRight = toX;
            }

            // The image is drawn at the corner of the 32-pixel block holding the row, so the
            // texture lines up with tile boundaries; anchor 20 is TOP | LEFT.
            blockX = spanLeft >> 5 << 5;
            blockY = y >> 5 << 5;
            graphics.setClip(spanLeft, y, spanRight - spanLeft, 1);
            graphics.drawImage(GameCanvas.spriteImages[tileSet], blockX, blockY, 20);
            // When the span reaches a later block, the image is also drawn at the next two block
            // positions.
            if (spanRight >> 5 << 5 != blockX) {
               graphics.drawImage(GameCanvas.spriteImages[tileSet], blockX + 32, blockY, 20);
               graphics.drawImage(GameCanvas.spriteImages[tileSet], blockX + 64, blockY, 20);
            }

            // Spans under 32 pixels are cleared bit by bit. Longer ones split into a head up to
            // the end of the first block, whole middle blocks, and a tail in the last partial
            // block.
            if (spanRight - spanLeft < 32) {
               for(spanStart = spanLeft; spanStart < spanRight; ++spanStart) {
                  clearCell(spanStart, y);
               }
            } else {
               spanHead = 31 - (spanLeft & 31);
               spanTail = spanRight & 31;
               // The distance from the last head pixel to the start of the tail is 32m + 1, and
               // the mask keeps bit 0 and bits 5 up, so the value is unchanged. Example for
               // spanLeft 10, spanRight 100: head 21 clears 10-31, the tail starts at 96 with 4
               // pixels, middle 96 - 31 = 65 covers blocks 32 and 64, and the tail clears 96-99.
               spanMiddle = spanRight - spanTail - (spanLeft + spanHead) & 0xffffe1;

               for(spanStart = spanLeft; spanStart <= spanLeft + spanHead; ++spanStart) {
                  clearCell(spanStart, y);
               }

               // whole 32-pixel blocks are cleared one row word at a time
               for(spanStart = spanLeft + spanHead + 1; spanStart < spanLeft + spanHead + spanMiddle; spanStart += 32) {
                  int x = spanStart;
                  int row = y;
                  if (row <= 127 && row >= 0 && x >= 0 && x <= 255) {
                     try {
                        cellBits[x >> 5][row >> 5][row & 31] = 0;
                        cellFlags[1][x >> 5][row >> 5] = cellFlags[1][x >> 5][row >> 5] & 255 | 256;
                     } catch (Exception ignored) {
                     }
                  }
               }

               for(spanStart = spanRight - spanTail; spanStart < spanRight; ++spanStart) {
                  clearCell(spanStart, y);
               }
            }

            // Restores the full-image clip so later drawing through the shared context is not
            // limited to this row.
            graphics.setClip(0, 0, 256, 128);
         } catch (Exception ignored) {
         }

      }
   }

   /**
    * Returns the negation of cos(rawAngle - 1024), the same wave shifted back a quarter turn; &
    * 4095 folds any angle, negatives included, into one 4096-unit turn.
    */
   public static int sin(int rawAngle) {
      sinIndex = (angleIndex = rawAngle - 1024 & 4095) & 1023;
      if (angleIndex < 1024) {
         sinValue = -sinTable[sinIndex];
      } else if (angleIndex < 2048) {
         sinValue = -sinTable[1023 - sinIndex];
      } else if (angleIndex < 3072) {
         sinValue = sinTable[sinIndex];
      } else if (angleIndex < 4096) {
         sinValue = sinTable[1023 - sinIndex];
      }

      return sinValue;
   }

   /**
    * Picks a quarter from angleIndex and mirrors the 1024-entry table: forward in quarters 0 and
    * 2, reversed (1023 - index) in quarters 1 and 3, and negated in the second half. Example:
    * angle 1500 is quarter 1 with index 476 and returns sinTable[547]. The result passes through
    * the static fields angleIndex, sinIndex and sinValue.
    */
   public static int cos(int rawAngle) {
      sinIndex = (angleIndex = rawAngle & 4095) & 1023;
      if (angleIndex < 1024) {
         sinValue = sinTable[sinIndex];
      } else if (angleIndex < 2048) {
         sinValue = sinTable[1023 - sinIndex];
      } else if (angleIndex < 3072) {
         sinValue = -sinTable[sinIndex];
      } else if (angleIndex < 4096) {
         sinValue = -sinTable[1023 - sinIndex];
      }

      return sinValue;
   }
}
