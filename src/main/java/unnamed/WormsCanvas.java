/*
 * Runs a MIDP game's frame loop, input handling and screen flow from one canvas, and shares almost
 * all of its state through static fields. run() keeps asking for repaints at a paced rate, and
 * paint() serves as both the update step and the draw step, choosing by state among the loading
 * splash, a pre-load option screen, the main menu with match setup, the game itself and an error
 * screen. Key events only set held flags, which paint() reads and clears. Assets load one stage
 * per frame while loading runs. playMusic and stopMusic create, start and tear down a single
 * looping MIDI player.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import worms2008.NovusMidlet;

public final class WormsCanvas extends Canvas implements Runnable
{
	/**
	 * When true, the left soft flag means select and the right means back; when false the two are
	 * swapped. The static block sets it to true.
	 */
	public static boolean swapSoftKeys;
	/**
	 * Milliseconds to sleep after a repaint request that took 50 ms or longer.
	 */
	private static int frameDelay;
	public static Thread gameThread;
	public static boolean running;
	public static boolean needsRedraw;
	public static MenuScreen menuScreen;
	public static ScrollList scrollList;
	public static TextRenderer textRenderer;
	public static GameCanvas gameCanvas;
	public static Landscape landscape;
	/**
	 * Holds -1 until run() first starts; after that it records when run() was last entered, and
	 * the suspension check reads it.
	 */
	private long lastTickTime = -1L;
	/**
	 * The match-building progress screen sets this, so the next entry to run() does not treat a
	 * long gap as a suspension. run() clears it each time it is entered.
	 */
	public static boolean busy;
	private static boolean wasSuspended;
	/**
	 * Screen state read by paint(): 1 main menu, 2 game, 4 loading, 5 first frame, 6 option screen
	 * shown before loading, 7 error screen.
	 */
	public static int state;
	public static SpriteRenderer spriteRenderer;
	public static TileGrid tileGrid;
	public static NearestFinder nearestFinder;
	public static TileBoard tileBoard;
	public static boolean paused;
	public static int errorCode;
	public static Exception lastError;
	/**
	 * Guards paint() against re-entry. A call that arrives while a paint is still running returns
	 * at once.
	 */
	private static boolean painting;
	private static Random random;
	static boolean keyLeft;
	static boolean keyRight;
	static boolean keyUp;
	static boolean keyDown;
	static boolean keyFire;
	static boolean key0;
	static boolean key1;
	static boolean key7;
	static boolean key9;
	/**
	 * Soft-key flags that are set on press and cleared by the consume methods, so each press is
	 * acted on once.
	 */
	private static boolean softLeftHeld;
	private static boolean softRightHeld;
	private static int gameAction;
	private static int lastKeyCode;
	static int arrowImageId;
	static int crosshairImageId;
	static int moveSprites[];
	static int moveSpritesAlt[];
	static int fallSprites[];
	static int fallSpritesAlt[];
	private static int aimSprites[];
	private static int aimSpritesAlt[];
	static int jumpSprites[];
	private static int jumpSpritesAlt[];
	private static int fireSprites[];
	private static int fireSpritesAlt[];
	private static int deathSprites[];
	private static int deathSpritesAlt[];
	private static int celebrateSprites[];
	static int celebrateSpritesAlt[];
	private static int idleSprites[];
	static int tombstoneImageId;
	static int impactFragImageId;
	static int atomPackImageId;
	static int waterIconIds[];
	static int normalColor;
	static int selectedColor;
	static int highlightColor;
	static int altColor;
	static int colorIndex;
	/**
	 * paint() advances this by one per frame during loading. It picks the loader case and also
	 * sets the splash screen and the bar width.
	 */
	private int loadStage = 0;
	private int loadStageCount = 100;
	/**
	 * Set by hideNotify. The next main-menu frame reads it and switches to section 8, the resume
	 * screen.
	 */
	static boolean resumePending;
	private static InputStream themeStream;
	private static Player themePlayer;

	/**
	 * Called when the game thread starts. It paces frames until running goes false, then destroys
	 * the MIDlet.
	 */
	public final void run()
	{
		// This check runs only on entry to run(). If more than 1.5 s have passed since the last
		// entry, and neither loading nor match building is underway, the gap is treated as a
		// suspension and the music stops.
		if ( state != 4 && !busy && lastTickTime > 0L
				&& System.currentTimeMillis() - lastTickTime > 1500L )
		{
			stopMusic();
			wasSuspended = true;
			hideNotify();
		}
		if ( wasSuspended && state == 1 )
		{
			wasSuspended = false;
		}
		lastTickTime = System.currentTimeMillis();
		busy = false;
		// While the MIDlet is paused, the loop body is skipped and no repaint is requested.
		while ( running )
		{
			if ( !NovusMidlet.paused )
			{
				try
				{
					final long frameStart = System.currentTimeMillis();
					final long elapsed;
					// Canvas.repaint() only queues a paint request and returns, so elapsed
					// measures the request, and most frames sleep the rest of the 50 ms.
					repaint();
					if ( ( elapsed = System.currentTimeMillis() - frameStart ) < 50L )
					{
						// For example, if 10 ms have elapsed, this sleeps 40 ms. The extra 25 ms
						// sleep below then gives a frame of at least about 75 ms.
						Thread.sleep( 50L - elapsed );
					} else
					{
						Thread.sleep( frameDelay );
					}
					Thread.yield();
					Thread.sleep( 25L );
					Thread.yield();
				} catch ( Exception ex )
				{
				}
			}
		}
		// Reached once a menu action or the error screen clears running.
		NovusMidlet.instance.destroyApp( true );
	}

	/**
	 * Serves as the per-frame update and draw. Each call runs one step of the current state and
	 * then draws it, so game logic advances only as fast as repaints arrive.
	 */
	public final void paint( final Graphics g )
	{
		try
		{
			if ( painting )
			{
				return;
			}
			painting = true;
			// The shared Graphics is published so that SpriteRenderer can draw with the context of
			// this paint call.
			SpriteRenderer.graphics = g;
			// errorCode starts at -1. Any positive code overrides the current state with the error
			// screen.
			if ( errorCode > 0 )
			{
				state = 7;
			}
			switch ( state )
			{
				// Game frame: the game canvas is updated once with paused cleared and once with it
				// set, and then drawn.
				case 2: // '\002'
					paused = false;
					gameCanvas.update();
					paused = true;
					gameCanvas.update();
					gameCanvas.paint( g );
					break;

				// Splash and loading. Frames 0 to 34 and 35 to 69 show two text screens, and
				// frames from 70 on show the title with a progress bar. The bar is loadStage
				// pixels wide inside a 102-pixel frame, so stage 99 draws a 99-pixel bar.
				case 4: // '\004'
					if ( loadStage < 35 )
					{
						g.setColor( 0xffffff );
						g.fillRect( 0, 0, getWidth(), getHeight() );
						g.setColor( 0 );
						// Anchor 33 is HCENTER|BOTTOM, so the text sits centred on x = 66, half of
						// the 132-pixel width.
						g.drawString( "ACME MOBILE \256", 66, 88, 33 );
					} else if ( loadStage < 70 )
					{
						g.setColor( 0, 0, 0 );
						g.fillRect( 0, 0, getWidth(), getHeight() );
						g.setColor( 255, 255, 255 );
						g.drawString( "BLUE STUDIO", 66, 88, 33 );
					} else
					{
						g.setColor( 0, 0, 0 );
						g.fillRect( 0, 0, getWidth(), getHeight() );
						g.setColor( 255, 255, 255 );
						g.drawString( "WORMS 2008", 66, 88, 33 );
						g.setColor( 3355392 );
						g.fillRect( 15, 160, 102, 8 );
						g.setColor( 0xffff00 );
						g.fillRect( 16, 161, loadStage, 6 );
					}
					// One loader stage runs per frame. After the last stage the collector is run,
					// the main menu opens and the theme starts if music is on.
					if ( loadAssetStep() )
					{
						System.gc();
						state = 1;
						System.out.println( "play music 5-------------------------" );
						playMusic();
					}
					break;

				// The first frame goes straight to the option screen.
				case 5: // '\005'
					state = 6;
					break;

				// The option screen shown before loading. Menu state 0 picks one of five entries,
				// and the index is later used as the language at load stage 79. Menu state 1 picks
				// whether music is on.
				case 6: // '\006'
					int selectedState;
					switch ( ( selectedState = menuScreen.menuState ) )
					{
						case 0: // '\0'
							if ( keyUp )
							{
								keyUp = false;
								// Up and down wrap within 0..4. For example, up from 0 gives 4.
								if ( --MenuScreen.selected < 0 )
								{
									MenuScreen.selected = 4;
								}
							} else if ( keyDown )
							{
								keyDown = false;
								if ( ++MenuScreen.selected > 4 )
								{
									MenuScreen.selected = 0;
								}
							}
							// Either select or fire confirms the entry and moves on to the music
							// question. Clearing keyFire stops the same press from answering that
							// question too.
							if ( keyFire || consumeSelect() )
							{
								keyFire = false;
								menuScreen.menuState = 1;
								selectedState = 0;
							} else
							{
								selectedState = 0;
							}
							break;

						case 1:
							// Select turns music on. Back or fire turns it off. Either answer
							// starts loading on this frame.
							if ( consumeSelect() )
							{
								MenuScreen.musicOn = true;
								selectedState = 1;
							} else
							{
								if ( consumeBack() || keyFire )
								{
									keyFire = false;
									MenuScreen.musicOn = false;
									selectedState = 1;
								} else
								{
									selectedState = 0;
								}
							}
							break;

						default:
							selectedState = 0;
							break;
					}
					if ( selectedState != 0 )
					{
						state = 4;
					} else
					{
						menuScreen.paint( g );
					}
					break;

				// The main menu is handled by section. It moves the selection, builds a match step
				// by step, reacts to select and back, and redraws only when something changed.
				case 1:
					MenuScreen mainMenu = menuScreen;
					// A hide/show cycle diverts the menu to section 8 and remembers the section to
					// return to. A second cycle while already in section 8 does not overwrite it.
					if ( resumePending && mainMenu.section != 8 )
					{
						mainMenu.resumeSection = mainMenu.section;
						mainMenu.setSection( 8 );
						resumePending = false;
					}
					// holdFrames counts frames down to 0. The music toggle works only once it
					// reaches 0.
					if ( mainMenu.holdFrames > 0 )
					{
						mainMenu.holdFrames--;
					}
					switch ( mainMenu.section )
					{
						default:
							// A first item id of -1 marks a section with no item list, and such a
							// section ignores up and down. Selection wraps at both ends of the
							// section's list.
							if ( mainMenu.sectionItems[mainMenu.section][0] != -1 )
							{
								if ( keyUp )
								{
									keyUp = false;
									if ( --mainMenu.selectedItem < 0 )
									{
										mainMenu.selectedItem = mainMenu.sectionItems[mainMenu.section].length - 1;
									}
									mainMenu.dirty = true;
								} else if ( keyDown )
								{
									keyDown = false;
									if ( ++mainMenu.selectedItem >= mainMenu.sectionItems[mainMenu.section].length )
									{
										mainMenu.selectedItem = 0;
									}
									mainMenu.dirty = true;
								}
							}
							break;

						// The list sections hand scrolling to ScrollList. Up or down only marks
						// the screen for redraw.
						case 2: // '\002'
						case 3: // '\003'
							if ( keyUp || keyDown )
							{
								mainMenu.dirty = true;
							}
							ScrollList.updateScroll();
							break;

						// Match building runs one setupStep per frame, so the progress bar can
						// advance between steps. Step 1 repeats until the landscape reports that
						// it is done.
						case 5: // '\005'
							gameCanvas.active = false;
							TileBoard.phase = 0;
							switch ( gameCanvas.setupStep )
							{
								case 0: // '\0'
									if ( !gameCanvas.pressedLatched )
									{
										gameCanvas.pressedLatched = true;
									}
									tileGrid.resetLane( 0 );
									tileGrid.resetLane( 1 );
									tileGrid.resetLane( 2 );
									tileGrid.resetLane( 3 );
									nextRandom( 8 );
									gameCanvas.levelSwitched = false;
									TileBoard.gravity = 0xffff0000;
									TileGrid.gravityStep = 2;
									// nextRandom(5) gives 0..4, and the switch below maps it to 3r
									// + 1. For example, r = 2 gives 7, so the result is always 1,
									// 4, 7, 10 or 13.
									GameCanvas.musicState = nextRandom( 5 );
									for ( gameCanvas.effectIndex = 0 ; gameCanvas.effectIndex < gameCanvas.effectTimers.length ; gameCanvas.effectIndex++ )
									{
										gameCanvas.effectTimers[gameCanvas.effectIndex] = 0;
										gameCanvas.effectX[gameCanvas.effectIndex] = 0;
										gameCanvas.effectY[gameCanvas.effectIndex] = 0;
										gameCanvas.effectSize[gameCanvas.effectIndex] = 0;
									}

									TileGrid.pendingAction = 0;
									tileGrid.phaseTimer = 0;
									gameCanvas.skipInput = false;
									switch ( GameCanvas.musicState )
									{
										case 0: // '\0'
											GameCanvas.musicState = 1;
											break;

										case 1: // '\001'
											GameCanvas.musicState = 4;
											break;

										case 2: // '\002'
											GameCanvas.musicState = 7;
											break;

										case 3: // '\003'
											GameCanvas.musicState = 10;
											break;

										case 4: // '\004'
											GameCanvas.musicState = 13;
											break;
									}
									gameCanvas.setupStep++;
									break;

								case 1: // '\001'
									if ( landscape.step() )
									{
										gameCanvas.setupStep++;
									}
									break;

								// Lanes are reset again after landscape generation. Each game mode
								// then sets lane flags: modes 0, 1, 6 and 7 fire both lanes with
								// false, modes 2 to 4 fire lane 1 with true, and mode 5 fires both
								// with true. Other mode values skip the grid reset.
								case 2: // '\002'
									tileGrid.resetLane( 0 );
									tileGrid.resetLane( 1 );
									tileGrid.resetLane( 2 );
									tileGrid.resetLane( 3 );
									switch ( GameCanvas.gameMode )
									{
										case 0: // '\0'
										case 1: // '\001'
											tileGrid.reset( 2, 3, 0, 1, -1, -1 );
											tileGrid.fireLane( 0, false );
											tileGrid.fireLane( 1, false );
											break;

										case 2: // '\002'
											tileGrid.reset( 2, 3, 0, 1, -1, -1 );
											tileGrid.fireLane( 0, false );
											tileGrid.fireLane( 1, true );
											break;

										case 3: // '\003'
											tileGrid.reset( 2, 3, 0, 1, -1, -1 );
											tileGrid.fireLane( 0, false );
											tileGrid.fireLane( 1, true );
											break;

										case 4: // '\004'
											tileGrid.reset( 2, 3, 0, 1, -1, -1 );
											tileGrid.fireLane( 0, false );
											tileGrid.fireLane( 1, true );
											break;

										case 5: // '\005'
											tileGrid.reset( 2, 3, 0, 1, -1, -1 );
											tileGrid.fireLane( 0, true );
											tileGrid.fireLane( 1, true );
											break;

										case 6: // '\006'
											tileGrid.reset( 2, 3, 0, 1, -1, -1 );
											tileGrid.fireLane( 0, false );
											tileGrid.fireLane( 1, false );
											break;

										case 7: // '\007'
											tileGrid.reset( 2, 3, 0, 1, -1, -1 );
											tileGrid.fireLane( 0, false );
											tileGrid.fireLane( 1, false );
											break;
									}
									tileGrid.selLane = 0;
									tileGrid.selCell = 0;
									gameCanvas.hasTarget = false;
									gameCanvas.exitRequested = false;
									gameCanvas.state = 1;
									// The cursor starts 100 units above the current lane cell. The
									// camera is aimed at the cursor plus half the screen size in
									// each axis.
									gameCanvas.cursorX = tileGrid.getCurX();
									gameCanvas.cursorY = tileGrid.getCurY() - 100;
									gameCanvas.beginLaunch( tileGrid.getCurX(),
											tileGrid.getCurY(), 1 );
									spriteRenderer.updateCamera( gameCanvas.cursorX
											+ ( GameCanvas.screenWidth >> 1 ),
											gameCanvas.cursorY
													+ ( GameCanvas.screenHeight >> 1 ) );
									TileBoard.setEntry( 0, 2, -1 );
									TileBoard.setEntry( 0, 5, 1 );
									TileBoard.setEntry( 0, 1, 1 );
									TileBoard.setEntry( 0, 4, 0 );
									TileBoard.setEntry( 0, 3, 2 );
									TileBoard.setEntry( 1, 2, -1 );
									TileBoard.setEntry( 1, 5, 1 );
									TileBoard.setEntry( 1, 1, 1 );
									TileBoard.setEntry( 1, 4, 0 );
									TileBoard.setEntry( 1, 3, 2 );
									gameCanvas.hasTarget = false;
									gameCanvas.exitRequested = false;
									gameCanvas.targetCol = -1;
									GameCanvas.tickCounter = 0;
									gameCanvas.setupStep++;
									break;
							}
							// Step 3 means setup is finished, so the game state starts on the next
							// frame and the menu music stops. Until then, each frame adds one to
							// the progress count that the bar draws.
							if ( gameCanvas.setupStep == 3 )
							{
								state = 2;
								stopMusic();
							} else
							{
								mainMenu.buildProgress++;
								mainMenu.dirty = true;
							}
							break;

						case 6: // '\006'
						case 7: // '\007'
							if ( keyUp || keyDown )
							{
								mainMenu.dirty = true;
							}
							ScrollList.updateScroll();
							break;
					}
					// Select or fire acts on the current section and item. keyFire is cleared so
					// that a held fire key does not act again on the next frame.
					if ( consumeSelect() || keyFire )
					{
						keyFire = false;
						switch ( mainMenu.section )
						{
							case 0: // '\0'
							{
								switch ( mainMenu.selectedItem )
								{
									// Items 0 and 1 both begin building a match, with game modes 2
									// and 6. buildProgress is reset so the bar starts empty.
									case 0: // '\0'
									{
										mainMenu.setSection( 5 );
										mainMenu.buildProgress = 0;
										GameCanvas.gameMode = 2;
										break;
									}

									case 1: // '\001'
									{
										mainMenu.setSection( 5 );
										mainMenu.buildProgress = 0;
										GameCanvas.gameMode = 6;
										break;
									}

									case 2: // '\002'
									{
										mainMenu.setSection( 1 );
										break;
									}

									case 3: // '\003'
									{
										MenuScreen.showList();
										ScrollList.addItem( 67, 0 );
										mainMenu.setSection( 2 );
										break;
									}

									case 4: // '\004'
									{
										MenuScreen.showList();
										ScrollList.addItem( 64, 0 );
										mainMenu.setSection( 3 );
										break;
									}

									case 5: // '\005'
									{
										mainMenu.setSection( 6 );
										break;
									}
								}
								break;
							}

							case 7: // '\007'
								state = 1;
								mainMenu.startMusic();
								break;

							// Clearing running ends the run loop, and the MIDlet is then
							// destroyed.
							case 6: // '\006'
								running = false;
								break;

							// Section 4 is the pause menu. Item 0 returns to the saved state,
							// stops the music and resets tickCounter.
							case 4: // '\004'
								switch ( mainMenu.selectedItem )
								{
									case 0: // '\0'
										resumePending = false;
										state = mainMenu.resumeState;
										stopMusic();
										GameCanvas.tickCounter = 0;
										break;

									case 1: // '\001'
										MenuScreen.showList();
										ScrollList.addItem( 64, 0 );
										mainMenu.setSection( 3 );
										break;

									case 2: // '\002'
									{
										mainMenu.setSection( 1 );
										break;
									}

									case 3: // '\003'
									{
										mainMenu.setSection( 7 );
										break;
									}

								}
								break;

							case 1: // '\001'
								mainMenu.dirty = true;
								switch ( mainMenu.selectedItem )
								{
									case 0: // '\0'
										// The toggle is debounced: after a flip, 25 frames must
										// pass before the next flip is accepted.
										if ( mainMenu.holdFrames == 0 )
										{
											MenuScreen.musicOn = !MenuScreen.musicOn;
											if ( MenuScreen.musicOn )
											{
												System.out
														.println( "play music 2------------------------" );
												playMusic();
											} else
											{
												stopMusic();
											}
											mainMenu.holdFrames = 25;
										}
										break;
								}
								break;

							// Leaving the resume screen returns to the remembered section. The
							// theme is restarted with a fresh player after a 200 ms gap.
							case 8: // '\b'
								mainMenu.dirty = true;
								mainMenu.section = mainMenu.resumeSection;
								System.out
										.println( "play music 1-------------------------" );
								stopMusic();
								try
								{
									Thread.sleep( 200L );
									playMusic();
								} catch ( Exception ex6 )
								{
								}
								mainMenu.selectedItem = 0;
								// Centres the list vertically. Shift binds more loosely than
								// minus, so this is (200 - n*14) >> 1; for example, 5 items give
								// 65.
								mainMenu.listTop = 200 - mainMenu.sectionItems[mainMenu.section].length * 14 >> 1;
								break;
						}
					} else
					{
						// Back goes up one level. Sections 1, 3 and 7 return to lastSection, 2 and
						// 6 return to the top menu, and 4 resumes the game.
						if ( consumeBack() )
						{
							switch ( mainMenu.section )
							{
								case 1: // '\001'
									mainMenu.setSection( mainMenu.lastSection );
									break;

								case 2: // '\002'
									mainMenu.setSection( 0 );
									break;

								case 3: // '\003'
									mainMenu.setSection( mainMenu.lastSection );
									break;

								case 6: // '\006'
									mainMenu.setSection( 0 );
									break;

								case 4: // '\004'
									resumePending = false;
									state = mainMenu.resumeState;
									stopMusic();
									GameCanvas.tickCounter = 0;
									break;

								case 7: // '\007'
									mainMenu.setSection( mainMenu.lastSection );
									break;

							}
						}
					}
					if ( mainMenu.dirty || needsRedraw )
					{
						mainMenu.dirty = false;
						needsRedraw = false;
						// Skipped on the frame when building finishes, because the game draws from
						// the next frame on.
						if ( state != 2 )
						{
							g.setClip( 0, 0, 132, 176 );
							g.setColor( 0 );
							g.fillRect( 0, 0, 132, 176 );
							if ( mainMenu.sectionItems[mainMenu.section][0] != -1 )
							{
								g.setColor( 0xffffff );
								g.drawString( "W O R M S", 66, 1, 17 );
								mainMenu.row = 0;
								while ( mainMenu.row < mainMenu.sectionItems[mainMenu.section].length )
								{
									// Rows 0 and 1 of section 1 get markers on both edges,
									// coloured by the single musicOn flag, so the two rows always
									// show the same state.
									if ( mainMenu.section == 1 && mainMenu.row < 2 )
									{
										if ( MenuScreen.musicOn )
										{
											g.setColor( 65280 );
										} else
										{
											g.setColor( 16711680 );
										}
										g.fillRect( 124, mainMenu.listTop + mainMenu.row
												* 14 - 16, 6, 16 );
										g.fillRect( 2, mainMenu.listTop + mainMenu.row
												* 14 - 16, 6, 16 );
									}
									// The selected row uses selectedColor. Text id 71 uses
									// normalColor, and every other row uses highlightColor.
									if ( mainMenu.row == mainMenu.selectedItem )
									{
										textRenderer.drawText( g,
												mainMenu.sectionItems[mainMenu.section][mainMenu.selectedItem], 66,
												mainMenu.listTop + mainMenu.row * 14, 17, selectedColor );
									} else if ( mainMenu.sectionItems[mainMenu.section][mainMenu.row] == 71 )
									{
										textRenderer.drawText( g,
												mainMenu.sectionItems[mainMenu.section][mainMenu.row], 66,
												mainMenu.listTop + mainMenu.row * 14, 17, normalColor );
									} else
									{
										textRenderer.drawText( g,
												mainMenu.sectionItems[mainMenu.section][mainMenu.row], 66,
												mainMenu.listTop + mainMenu.row * 14, 17, highlightColor );
									}
									mainMenu.row++;
								}
							}
							switch ( mainMenu.section )
							{
								case 2: // '\002'
									ScrollList.drawList( g );
									g.setColor( 0xffff00 );
									g.drawString( NovusMidlet.version, 66, 174, 33 );
									mainMenu.drawIcons( g, 2, -1 );
									break;

								case 3: // '\003'
									ScrollList.drawList( g );
									mainMenu.drawIcons( g, 2, -1 );
									break;

								// The build bar is buildProgress * 4 pixels wide. Setting busy
								// stops the next entry to run() from treating the build time as a
								// suspension.
								case 5: // '\005'
									g.setColor( 8772 );
									g.fillRect( 15, 160, 102, 8 );
									g.setColor( 0xffff00 );
									g.fillRect( 16, 161, mainMenu.buildProgress << 2, 6 );
									mainMenu.drawIcons( g, -1, -1 );
									busy = true;
									break;

								case 6: // '\006'
								case 7: // '\007'
									textRenderer.drawText( g, 62, 66, 88, 17, normalColor );
									mainMenu.drawIcons( g, 1, 0 );
									break;

								case 8: // '\b'
									mainMenu.drawIcons( g, -1, 0 );
									break;

								case 1: // '\001'
									mainMenu.drawIcons( g, 2, 3 );
									break;

								case 4: // '\004'
									mainMenu.drawIcons( g, 2, 0 );
									break;

								case 0: // '\0'
									mainMenu.drawIcons( g, -1, 0 );
									break;
							}
						}
					}
					break;

				// Error screen. The right soft key clears running, which ends the run loop and the
				// MIDlet.
				case 7: // '\007'
					g.setColor( 255, 0, 0 );
					g.fillRect( 0, 0, 132, 176 );
					g.setColor( 0, 0, 0 );
					g.drawString( "MPSOA:", 2, 2, 20 );
					g.drawString( "Error code: " + errorCode, 16, 16, 20 );
					g.drawString( "Exception: " + lastError.getMessage(), 16, 32, 20 );
					if ( consumeRight() )
					{
						running = false;
					}
					break;
			}
			painting = false;
		} catch ( Exception ex7 )
		{
			// An exception releases the re-entry guard and the frame is dropped. The game border
			// below is still drawn.
			painting = false;
			ex7.printStackTrace();
		}
		// During play a one-pixel frame is drawn around the 132x176 screen.
		if ( state == 2 )
		{
			g.setColor( 0 );
			g.drawRect( 0, 0, 131, 175 );
		}
	}

	/**
	 * Called when the canvas is hidden. The player is only stopped, not released, and the flag set
	 * here makes the menu show the resume screen next.
	 */
	public final void hideNotify()
	{
		resumePending = true;
		try
		{
			if ( themePlayer != null )
			{
				themePlayer.stop();
			}
		} catch ( MediaException ex )
		{
		}
	}

	/**
	 * Clears the held direction, fire and number-key flags, so a key released while hidden does
	 * not stay pressed. It also forces a menu redraw.
	 */
	public final void showNotify()
	{
		needsRedraw = true;
		key0 = false;
		key1 = false;
		key7 = false;
		key9 = false;
		keyUp = false;
		keyDown = false;
		keyLeft = false;
		keyRight = false;
		keyFire = false;
	}

	/**
	 * Returns a value in 0..n-1 for positive n. The remainder of a negative nextInt() is shifted
	 * up; for example, -7 % 5 = -2 becomes 3. An n of 0 returns 0 rather than dividing by zero.
	 */
	public static int nextRandom( int n )
	{
		if ( n == 0 )
		{
			return 0;
		}
		int ret;
		if ( ( ret = random.nextInt() % n ) < 0 )
		{
			ret += n;
		}
		return ret;
	}

	/**
	 * Records held state only; paint() acts on it later. Pressing one soft key clears the other.
	 * Number keys 2, 8, 4, 6 and 5 act as up, down, left, right and fire, and codes without a
	 * mapping fall back to the device game action.
	 */
	protected final void keyPressed( int keyCode )
	{
		lastKeyCode = keyCode;
		switch ( lastKeyCode )
		{
			case -1:
				softLeftHeld = true;
				softRightHeld = false;
				break;

			case -4:
				softRightHeld = true;
				softLeftHeld = false;
				break;

			default:
				gameAction = getGameAction( lastKeyCode );
				switch ( lastKeyCode )
				{
					case -1:
						softLeftHeld = true;
						softRightHeld = false;
						break;

					case -4:
						softLeftHeld = false;
						softRightHeld = true;
						break;

					case 35: // '#'
						break;

					case 42: // '*'
						break;

					case 48: // '0'
						key0 = true;
						break;

					case 50: // '2'
						keyUp = true;
						break;

					case 56: // '8'
						keyDown = true;
						break;

					case 52: // '4'
						keyLeft = true;
						break;

					case 54: // '6'
						keyRight = true;
						break;

					case 49: // '1'
						key1 = true;
						break;

					case 57: // '9'
						key9 = true;
						break;

					case 55: // '7'
						key7 = true;
						break;

					case 53: // '5'
						keyFire = true;
						break;

					case 51: // '3'
						break;

					default:
						// MIDP game actions: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE.
						switch ( gameAction )
						{
							default:
								break;

							case 6: // '\006'
								keyDown = true;
								break;

							case 2: // '\002'
								keyLeft = true;
								break;

							case 5: // '\005'
								keyRight = true;
								break;

							case 1: // '\001'
								keyUp = true;
								break;

							case 8: // '\b'
								keyFire = true;
								break;

						}
						break;
				}
				break;

		}
	}

	/**
	 * Mirrors keyPressed by clearing the same flags. Releasing either soft key clears both soft
	 * flags.
	 */
	protected final void keyReleased( int keyCode )
	{
		lastKeyCode = keyCode;
		switch ( lastKeyCode )
		{
			case -4:
				softLeftHeld = false;
				softRightHeld = false;
				break;

			case -1:
				softLeftHeld = false;
				softRightHeld = false;
				break;

			default:
				gameAction = getGameAction( lastKeyCode );
				switch ( lastKeyCode )
				{
					case -1:
						softLeftHeld = false;
						softRightHeld = false;
						break;

					case -4:
						softLeftHeld = false;
						softRightHeld = false;
						break;

					case 35: // '#'
						break;

					case 42: // '*'
						break;

					case 48: // '0'
						key0 = false;
						break;

					case 50: // '2'
						keyUp = false;
						break;

					case 56: // '8'
						keyDown = false;
						break;

					case 52: // '4'
						keyLeft = false;
						break;

					case 54: // '6'
						keyRight = false;
						break;

					case 49: // '1'
						key1 = false;
						break;

					case 57: // '9'
						key9 = false;
						break;

					case 55: // '7'
						key7 = false;
						break;

					case 53: // '5'
						keyFire = false;
						break;

					case 51: // '3'
						break;

					default:
						switch ( gameAction )
						{
							default:
								break;

							case 6: // '\006'
								keyDown = false;
								break;

							case 2: // '\002'
								keyLeft = false;
								break;

							case 5: // '\005'
								keyRight = false;
								break;

							case 1: // '\001'
								keyUp = false;
								break;

							case 8: // '\b'
								keyFire = false;
								break;

						}
						break;
				}
				break;

		}
	}

	/**
	 * Reads the physical left soft flag and clears it, whatever swapSoftKeys says.
	 */
	public static boolean consumeLeft()
	{
		if ( softLeftHeld )
		{
			softLeftHeld = false;
			return true;
		}
		return false;
	}

	public static boolean consumeRight()
	{
		if ( softRightHeld )
		{
			softRightHeld = false;
			return true;
		}
		return false;
	}

	/**
	 * Reads and clears the soft flag that means select under swapSoftKeys. It returns true at most
	 * once per press.
	 */
	public static boolean consumeSelect()
	{
		if ( swapSoftKeys )
		{
			if ( softLeftHeld )
			{
				softLeftHeld = false;
				return true;
			}
		} else if ( softRightHeld )
		{
			softRightHeld = false;
			return true;
		}
		return false;
	}

	/**
	 * The opposite of consumeSelect: reads and clears the soft flag that currently means back.
	 */
	public static boolean consumeBack()
	{
		if ( swapSoftKeys )
		{
			if ( softRightHeld )
			{
				softRightHeld = false;
				return true;
			}
		} else if ( softLeftHeld )
		{
			softLeftHeld = false;
			return true;
		}
		return false;
	}

	/**
	 * Runs the loader case for the current stage and advances it. Stages without a case only pace
	 * the splash. It returns true once loadStage reaches loadStageCount (100). On an exception the
	 * stage is not advanced, so the same stage runs again on the next frame.
	 */
	private boolean loadAssetStep()
	{
		try
		{
			switch ( loadStage )
			{
				case 1: // '\001'
					arrowImageId = spriteRenderer.registerSprite(
							"wormsS40_arrow.png", 1, 0 );
					break;

				case 3: // '\003'
					crosshairImageId = spriteRenderer.registerSprite(
							"wormsS40_crosshair.png", 1, 0 );
					break;

				case 4: // '\004'
					// Every walk, fall, aim, jump, fire, death, celebrate and idle slot in stages
					// 5 to 18 is filled with this one sprite id.
					moveSprites[0] = spriteRenderer
							.registerSprite( "wormsS40_moveframes.png", 6, 1 );
					moveSpritesAlt[0] = moveSprites[0];
					break;

				case 5: // '\005'
					fallSprites[0] = moveSprites[0];
					fallSpritesAlt[0] = moveSprites[0];
					break;

				case 6: // '\006'
					aimSprites[0] = moveSprites[0];
					aimSpritesAlt[0] = moveSprites[0];
					break;

				case 7: // '\007'
					jumpSprites[0] = moveSprites[0];
					jumpSpritesAlt[0] = moveSprites[0];
					break;

				case 8: // '\b'
					fireSprites[0] = moveSprites[0];
					fireSpritesAlt[0] = moveSprites[0];
					break;

				case 9: // '\t'
					deathSprites[0] = moveSprites[0];
					deathSpritesAlt[0] = moveSprites[0];
					break;

				case 10: // '\n'
					celebrateSprites[0] = moveSprites[0];
					celebrateSpritesAlt[0] = moveSprites[0];
					break;

				case 11: // '\013'
					idleSprites[0] = moveSprites[0];
					moveSprites[1] = moveSprites[0];
					moveSpritesAlt[1] = moveSprites[1];
					break;

				case 12: // '\f'
					fallSprites[1] = fallSprites[0];
					fallSpritesAlt[1] = moveSprites[1];
					break;

				case 13: // '\r'
					aimSprites[1] = moveSprites[1];
					aimSpritesAlt[1] = moveSprites[1];
					break;

				case 14: // '\016'
					jumpSprites[1] = moveSprites[1];
					jumpSpritesAlt[1] = moveSprites[1];
					break;

				case 15: // '\017'
					fireSprites[1] = moveSprites[1];
					fireSpritesAlt[1] = moveSprites[1];
					break;

				case 16: // '\020'
					deathSprites[1] = fallSprites[0];
					deathSpritesAlt[1] = moveSprites[1];
					break;

				case 17: // '\021'
					celebrateSprites[1] = moveSprites[1];
					celebrateSpritesAlt[1] = moveSprites[1];
					break;

				case 18: // '\022'
					idleSprites[1] = moveSprites[1];
					break;

				case 19: // '\023'
					impactFragImageId = spriteRenderer.registerSprite(
							"wormsS40_impactfrag.png", 4, 0 );
					break;

				case 20: // '\024'
					tombstoneImageId = spriteRenderer.registerSprite(
							"wormsS40_tombstone.png", 1, 0 );
					break;

				case 21: // '\025'
					atomPackImageId = spriteRenderer.registerSprite(
							"wormsS40_atompack.png", 1, 0 );
					break;

				case 22: // '\026'
					spriteRenderer.registerSprite( "wormsS40_clusterfrag.png", 1, 0 );
					break;

				case 23: // '\027'
					spriteRenderer.registerSprite( "wormsS40_timefrag.png", 1, 0 );
					break;

				// Stages 41 to 46 fill icon slots 0 to 8 of the 10-entry array.
				case 41: // ')'
					waterIconIds[0] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px1.png", 1, 0 );
					waterIconIds[1] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px2.png", 1, 0 );
					break;

				case 42: // '*'
					waterIconIds[2] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px3.png", 1, 0 );
					waterIconIds[3] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px4.png", 1, 0 );
					break;

				case 43: // '+'
					waterIconIds[4] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px5.png", 1, 0 );
					waterIconIds[5] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px6.png", 1, 0 );
					break;

				case 45: // '-'
					waterIconIds[6] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px7.png", 1, 0 );
					waterIconIds[7] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px8.png", 1, 0 );
					break;

				case 46: // '.'
					waterIconIds[8] = spriteRenderer.registerSprite(
							"worms_wiiiconstrip16px9.png", 1, 0 );
					break;

				case 49: // '1'
					try
					{
						gameCanvas.waterTile = Image.createImage( "/wormsS40_water.png" );
					} catch ( Exception ex )
					{
						ex.printStackTrace();
					}
					break;

				case 51: // '3'
					// fills the quarter-wave sine table, summing the Taylor series of each angle in 8.24 fixed point
					for ( Landscape.tableIndex = 0 ; Landscape.tableIndex < 1024 ; Landscape.tableIndex++ )
					{
						final int[] table = Landscape.sinTable;
						final int index = Landscape.tableIndex;
						final long angle = Landscape.tableAngle;
						// Each angle restarts the series at x with the next term x^3/3!,
						// subtracted. Power and sign then step by 2 and alternate for termCount
						// terms.
						Landscape.termPower = 3L;
						Landscape.termSign = -1L;
						Landscape.seriesSum = angle;
						Landscape.termIndex = 0;
						while ( Landscape.termIndex < Landscape.termCount )
						{
							final long base = Landscape.seriesSum;
							final long sign = Landscape.termSign;
							final long n = Landscape.termPower;
							Landscape.product = angle;
							if ( n > 1L )
							{
								for ( Landscape.loopIndex = 1 ; Landscape.loopIndex < n ; Landscape.loopIndex++ )
								{
									// Multiplies in 8.24 fixed point, shifting by 24 after each
									// product to stay at that scale, so n - 1 rounds give angle^n.
									Landscape.product = Landscape.product * angle >> 24;
								}
							}
							final long term = Landscape.product;
							final long k;
							Landscape.factor = k = Landscape.termPower;
							Landscape.product = 1L;
							// Computes termPower factorial as a plain integer; for example, power
							// 3 gives 3*2*1 = 6.
							for ( Landscape.loopIndex = 0 ; Landscape.loopIndex < k ; Landscape.loopIndex++ )
							{
								Landscape.product *= Landscape.factor;
								Landscape.factor -= 1L;
							}
							Landscape.seriesSum = base + sign * ( term / Landscape.product );
							Landscape.termPower += 2L;
							Landscape.termSign = -Landscape.termSign;
							Landscape.termIndex++;
						}
						// Shifting right by 8 stores the 8.24 sum as 16.16 fixed point.
						table[index] = (int) ( Landscape.seriesSum >> 8 );
						Landscape.tableAngle += Landscape.tableStep;
					}
					break;

				case 56: // '8'
					String tileFile = "landscape5_tile.png";
					try
					{
						// The old tile image is dropped and the collector runs before the new one
						// is decoded, so both images are not held at the same time.
						if ( GameCanvas.spriteImages[13] != null )
						{
							GameCanvas.spriteImages[13] = null;
							try
							{
								Thread.sleep( 250L );
							} catch ( Exception ex3 )
							{
							}
							System.gc();
						}
						GameCanvas.spriteImages[13] = Image.createImage( "/" + tileFile );
					} catch ( Exception ex2 )
					{
						ex2.printStackTrace();
					}
					break;

				case 78: // 'N'
					colorIndex = 0;
					selectedColor = 16711680;
					normalColor = 45056;
					altColor = 65535;
					highlightColor = 16776960;
					break;

				case 79: // 'O'
					TextRenderer renderer = textRenderer;
					// The language index is the entry picked on the option screen before loading.
					textRenderer.languageIndex = MenuScreen.selected;
					String file = renderer.textFileNames[renderer.languageIndex];
					DataInputStream dis = null;
					try
					{
						final InputStream is = renderer.getClass().getResourceAsStream(
								"/" + file );
						dis = new DataInputStream( is );
						// The text resource starts with a signed short count, followed by that
						// many bytes, which are read one at a time into data.
						renderer.entryCount = dis.readShort();
						renderer.data = new byte[renderer.entryCount];
						for ( renderer.loopCount = 0 ; renderer.loopCount < renderer.entryCount ; renderer.loopCount++ )
						{
							renderer.data[renderer.loopCount] = dis.readByte();
						}

					} catch ( Exception ex )
					{
						ex.printStackTrace();
					} finally
					{
						try
						{
							dis.close();
						} catch ( Exception ex )
						{
						}
					}
					// Loads the offsets file that matches the same language index.
					renderer.loadData( renderer.textOffsetFileNames[renderer.languageIndex] );
					break;
			}
			loadStage++;
			if ( loadStage >= loadStageCount )
			{
				return true;
			}
			return false;
		} catch ( Exception e )
		{
			System.out.println( "Load exception at stage: " + loadStage );
			return false;
		}
	}

	/**
	 * Stops, releases and closes the player, then drops it, so the next playMusic builds a new
	 * one.
	 */
	public static void stopMusic()
	{
		try
		{
			if ( themePlayer != null )
			{
				themePlayer.stop();
				themePlayer.deallocate();
				themePlayer.close();
				themePlayer = null;
			}
		} catch ( MediaException ex )
		{
		}
	}

	/**
	 * Builds the looping theme player only when none exists, closing any earlier stream first. It
	 * then starts the player if musicOn is set; otherwise it tears the player down. Media and I/O
	 * errors are swallowed and leave the music silent.
	 */
	public static void playMusic()
	{
		try
		{
			if ( themePlayer == null )
			{
				if ( themeStream != null )
				{
					themeStream.close();
				}
				themeStream = NovusMidlet.instance.getClass().getResourceAsStream(
						"/theme.mid" );
				themePlayer = Manager.createPlayer( themeStream, "audio/midi" );
				themePlayer.realize();
				themePlayer.prefetch();
				// A loop count of -1 repeats the MIDI file without end. The volume is then set to
				// 60 on the 0 to 100 VolumeControl scale.
				themePlayer.setLoopCount( -1 );
				( (VolumeControl) themePlayer
						.getControl( "javax.microedition.media.control.VolumeControl" ) )
						.setLevel( 60 );
			}
		} catch ( MediaException ex )
		{
		} catch ( IOException ex2 )
		{
		}
		if ( !MenuScreen.musicOn )
		{
			stopMusic();
			return;
		}
		try
		{
			if ( themePlayer != null )
			{
				themePlayer.start();
			}
		} catch ( MediaException ex3 )
		{
		}
	}

	/**
	 * Creates the shared subsystem objects and the animation slot arrays before any instance
	 * exists. state 5 sends the first paint to the option screen, and errorCode -1 keeps the error
	 * screen off.
	 */
	static
	{
		swapSoftKeys = true;
		frameDelay = 30;
		needsRedraw = false;
		menuScreen = new MenuScreen();
		scrollList = new ScrollList();
		textRenderer = new TextRenderer();
		gameCanvas = new GameCanvas();
		landscape = new Landscape();
		busy = false;
		wasSuspended = false;
		state = 5;
		spriteRenderer = new SpriteRenderer();
		tileGrid = new TileGrid();
		nearestFinder = new NearestFinder();
		tileBoard = new TileBoard();
		paused = false;
		errorCode = -1;
		painting = false;
		Font.getFont( 0, 1, 8 );
		random = new Random( System.currentTimeMillis() | 0x0FACE0FFL );
		moveSprites = new int[2];
		moveSpritesAlt = new int[2];
		fallSprites = new int[2];
		fallSpritesAlt = new int[2];
		aimSprites = new int[2];
		aimSpritesAlt = new int[2];
		jumpSprites = new int[2];
		jumpSpritesAlt = new int[2];
		fireSprites = new int[2];
		fireSpritesAlt = new int[2];
		deathSprites = new int[2];
		deathSpritesAlt = new int[2];
		celebrateSprites = new int[2];
		celebrateSpritesAlt = new int[2];
		idleSprites = new int[2];
		waterIconIds = new int[10];
		resumePending = false;
	}
}
