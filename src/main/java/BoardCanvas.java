/*
 * Runs a small tapping game on a 3x3 grid of Pawn objects, together with its start menu and two
 * ten-entry high-score tables. loadResources must run before runGame, because it creates the grid,
 * images and tables that runGame and renderFrame read. runGame drives everything on the calling
 * thread: it shows the menu, lays out and animates the cells, then reads number keys until three
 * cells are gone, and finally records the score. Each frame goes through tick, which updates the
 * cells, repaints through an off-screen buffer and waits on frameLock for up to 100 ms; keyPressed
 * sets pressedKey and notifies frameLock to end that wait early. hideNotify, showNotify and the
 * soft keys set paused, and the game thread then blocks in waitWhilePaused.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardCanvas extends FullCanvas {

	// level, game state
	Pawn[][] cells;
	/**
	 * Per-cell picks for one spawnTargets round, indexed like cells; spawnTargets zeroes them on
	 * each call, and a nonzero entry marks a cell to knock down.
	 */
	int[][] counts;
	/**
	 * score counts taps on live cells; maxLife caps a cell's level; decay is added to a tapped
	 * cell's level, reset to 5 per game and lowered as the score grows, but never below 2.
	 */
	int score, maxLife = 6, decay;
	boolean hard, stopped, paused, animating, awaitingInput;

	// rendering
	Image backdrop, overlay;
	int foregroundColor = 0x000000, backgroundColor = 0xffffff;
	static Image bodySprite, faceSprite, handSprite;
	static Image[] waveSprites;
	Image gameOverImage;
	/**
	 * Static so that the static drawFrame can restore a full-screen clip; the constructor sets
	 * them.
	 */
	public static int screenWidth, screenHeight, centerX, centerY;
	String message;

	// scoreboards
	GameCanvas owner;
	Image[] scoreboards;
	Image easyScoreboard, hardScoreboard;
	Image easyTitle, hardTitle;
	Font font;
	/**
	 * Indexed [level][rank] with level 0 easy and 1 hard; rank 0 is the best, and addScore keeps
	 * each row in descending score order.
	 */
	private String[][] names = new String[2][10];
	private int[][] scores = new int[2][10];

	// system: 0 = menu, 1 = game, 2 = scores
	int screenState = -1;

	// double buffering
	Image buffer;
	Graphics bufferGraphics;

	// thread synchronization and pausing
	Object pauseLock = new Object();
	/**
	 * The first hideNotify only clears this flag and skips pausing; every later one pauses.
	 */
	boolean ignoreNextHide = true;
	/**
	 * Set when the canvas hides itself (soft key, help, end of game) so that hideNotify does not
	 * open the owner's menu a second time.
	 */
	private boolean hidden = false;

	// menu
	boolean skipMenu, gameOver;

	// animation and timer
	static long timerResolution;
	/**
	 * pressedKey holds the first key not yet consumed, with 0 meaning none; effectTimer counts
	 * down the frames of the hand effect drawn at hitCol/hitRow.
	 */
	int effectTimer, hitRow, hitCol, blinkCounter, pressedKey, gameAction;
	static Random random;
	static {
		// Spins until the clock changes, so timerResolution is one clock step; for example, a
		// clock moving in 10 ms steps gives 10. tick uses this as the shortest time a frame can
		// take.
		long t1 = System.currentTimeMillis();
		long t2;
		for (t2 = System.currentTimeMillis(); t1 == t2;) {
			t2 = System.currentTimeMillis();
		}
		timerResolution = t2 - t1;
		random = new Random(System.currentTimeMillis());
	}

	// menu
	Image[] menuHeaders;
	Image[][] menuButtons;
	/**
	 * menuSelection picks the button image row and headerIndex the header: 0 for the first menu
	 * screen, 1 for the level screen.
	 */
	int menuSelection, headerIndex;
	/**
	 * selectingStart picks the highlighted half of the button image (the upper half when true);
	 * blink toggles on each idle 500 ms wait.
	 */
	boolean selectingStart, blink;
	/**
	 * tick and waitForKeyTimeout wait on this lock, and keyPressed notifies it so that a key cuts
	 * the wait short.
	 */
	Object frameLock = new Object();

	// game object array
	private Pawn[] sortedCells = new Pawn[9];

	/**
	 * Creates a screen-sized off-screen buffer that paint renders into before copying it to the
	 * display.
	 */
	BoardCanvas(GameCanvas owner) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		this.owner = owner;
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
	}

	// -----[ MULTITHREADING SUPPORT ]-----

	protected void pause() {
		// Only sets the flag; the game thread blocks at its next tick or waitForKeyTimeout.
		paused = true;
	}

	protected void resume() {
		paused = false;
		// The notify wakes a thread in waitWhilePaused at once instead of after its 500 ms
		// timeout.
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}

	protected void stop() {
		stopped = true;
	}

	/**
	 * Uses timed waits so that stopped and paused are rechecked even if a notify is missed; an
	 * interrupt ends the wait early.
	 */
	protected void waitWhilePaused() {
		try {
			while (!stopped && paused) {
				synchronized (pauseLock) {
					pauseLock.wait(500);
				}
			}
		} catch (InterruptedException ie) { /*ignore*/
		}
	}

	/**
	 * The owner's menu opens only when the hide was not caused by the canvas itself and the game
	 * is still running.
	 */
	public void hideNotify() {
		if (!hidden && !stopped)
			owner.showMenu(this);
		if (ignoreNextHide) {
			ignoreNextHide = false;
			return;
		}
		pause();
	}

	public void showNotify() {
		hidden = false;
		resume();
	}

	// -----[ DATA LOADING ]-----

	public Image[] getScoreboards() {
		return scoreboards;
	}

	/**
	 * Makes exactly twenty incrementProgress calls to match setMaxProgress(20); keep both counts
	 * in step when adding a resource.
	 */
	public void loadResources() throws Exception {
		GameCanvas.setMaxProgress(20);

		// build default high-scores
		for (int i = 0; i < 10; i++) {
			// Defaults are a placeholder name with scores 10 down to 1 per level; loadScores
			// overwrites them when a saved record reads back.
			names[0][i] = "MrG";
			names[1][i] = "MrG";
			scores[0][i] = 10 - i;
			scores[1][i] = 10 - i;
		}
		// build level matrix
		cells = new Pawn[3][3];
		// cells is indexed [col][row]; every cell starts as a Pawn that layoutCells later
		// positions.
		counts = new int[3][3];
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++)
				cells[x][y] = new Pawn(false);
		// load frames
		bodySprite = GameUtils.loadImage("kro");
		GameCanvas.incrementProgress();
		faceSprite = GameUtils.loadImage("naa");
		GameCanvas.incrementProgress();
		waveSprites = new Image[4];
		for (int i = 0; i < 4; i++) {
			waveSprites[i] = GameUtils.loadImage("w" + i);
			GameCanvas.incrementProgress();
		}
		// load menu images, scoreboards
		easyTitle = GameUtils.loadImage("tte");
		GameCanvas.incrementProgress();
		hardTitle = GameUtils.loadImage("tth");
		GameCanvas.incrementProgress();
		gameOverImage = GameUtils.loadImage("go");
		GameCanvas.incrementProgress();
		handSprite = GameUtils.loadImage("hnd");
		GameCanvas.incrementProgress();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The width is the title width, clipped to the screen. The height fits the title plus ten
		// rows; for example, a 20 px title and a 12 px font give 20+3+14*10 = 163.
		easyScoreboard = Image.createImage((screenWidth > easyTitle.getWidth()) ? easyTitle.getWidth() : screenWidth,
				easyTitle.getHeight() + 3 + (font.getHeight() + 2) * 10);
		GameCanvas.incrementProgress();
		hardScoreboard = Image.createImage(easyScoreboard.getWidth(), easyScoreboard.getHeight());
		GameCanvas.incrementProgress();
		scoreboards = new Image[2];
		scoreboards[0] = easyScoreboard;
		scoreboards[1] = hardScoreboard;
		menuHeaders = new Image[2];
		menuHeaders[0] = GameUtils.loadImage("start_h");
		GameCanvas.incrementProgress();
		menuHeaders[1] = GameUtils.loadImage("level_h");
		GameCanvas.incrementProgress();
		menuButtons = new Image[2][2];
		menuButtons[0][0] = GameUtils.loadImage("start_off");
		GameCanvas.incrementProgress();
		menuButtons[0][1] = GameUtils.loadImage("start_on");
		GameCanvas.incrementProgress();
		menuButtons[1][0] = GameUtils.loadImage("level_off");
		GameCanvas.incrementProgress();
		menuButtons[1][1] = GameUtils.loadImage("level_on");
		GameCanvas.incrementProgress();

		// Must come before refreshScoreboards, which draws the loaded tables into the board images
		// created above.
		loadScores();
		refreshScoreboards();
		GameCanvas.incrementProgress();
		// load sound effects
		SoundEffects.loadSounds();
		GameCanvas.incrementProgress();
	}

	// -----[ GAME FLOW AND EVENTS ]-----

	void skipNextMenu() {
		skipMenu = true;
	}

	public int runGame() {
		stopped = false;
		try {
			// build game table, set misc values, draw background
			if (!skipMenu)
				hard = runMenu();
			else
				hard = false;
			skipMenu = false;
			// Setting hidden keeps a following hideNotify from reopening the owner's menu.
			if (stopped) {
				hidden = true;
				return -1;
			}
			screenState = 1; // game
			// Resets positions, levels, score and decay, and already runs one spawnTargets round.
			layoutCells();
			message = "Press any key";
			// Slides the cells in; a key press ends the slide early and snaps every cell into
			// place.
			if (!stopped)
				animateIntro(false);
			SoundEffects.playSound(4);
			message = "Hello!";
			// game loop
			for (int i = 0; i < 10; i++) {
				tick();
				if (stopped) {
					hidden = true;
					return -1;
				}
			}
			message = null;
			while (!stopped && !gameOver) {
				awaitingInput = true;
				waitForKey();
				awaitingInput = false;
				int col = -1, row = -1;
				// Key k selects cells[(k-1)%3][(k-1)/3]. For example, KEY_NUM6 selects cells[2][1].
				switch (pressedKey) {
				case Canvas.KEY_NUM1:
					col = 0;
					row = 0;
					break;
				case Canvas.KEY_NUM2:
					col = 1;
					row = 0;
					break;
				case Canvas.KEY_NUM3:
					col = 2;
					row = 0;
					break;
				case Canvas.KEY_NUM4:
					col = 0;
					row = 1;
					break;
				case Canvas.KEY_NUM5:
					col = 1;
					row = 1;
					break;
				case Canvas.KEY_NUM6:
					col = 2;
					row = 1;
					break;
				case Canvas.KEY_NUM7:
					col = 0;
					row = 2;
					break;
				case Canvas.KEY_NUM8:
					col = 1;
					row = 2;
					break;
				case Canvas.KEY_NUM9:
					col = 2;
					row = 2;
					break;
				default:
					break;
				}
				// Only keys 1 to 9 reach this block. The order is: score the tap, knock down
				// random cells, check for the end, then draw one frame. gameOver ends the loop and
				// makes renderFrame show gameOverImage.
				if (col >= 0 && row >= 0) {
					tickleCell(col, row);
					spawnTargets();
					if (isRoundOver()) {
						gameOver = true;
						SoundEffects.playSound(3);
					}
					tick();
				}
			}
			// Keeps the game-over image up for about a second before the score screen.
			for (int i = 0; i < 10; i++)
				tick();
		} catch (Exception e) {
			System.out.println("\n" + e.toString() + "\n");
		}
		screenState = 2; // scores
		hidden = true;
		// A stopped game records nothing; table 1 is hard and table 0 is easy.
		if (!stopped)
			addScore(hard ? 1 : 0, score);
		hidden = true;
		return stopped ? -1 : hard ? 1 : 0;
	}

	/**
	 * serviceRepaints blocks until paint has run, so each frame is drawn before the game thread
	 * moves on.
	 */
	private void repaintAndYield() {
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	void layoutCells() {
		// vInc is three quarters of a cell's height minus 2, so the rows overlap; a 40 px cell
		// gives rows 28 px apart.
		int hInc = cells[0][0].getWidth(), vInc = cells[0][0].getHeight() * 3 / 4 - 2;
		// The first row sits one vInc above the centre plus 8 px, and each row starts one cell
		// width left of the centre so that the middle column is centred.
		int vPos = (getHeight() >> 1) - vInc + 5 + 3;
		int hPos;
		for (int y = 0; y < 3; y++) {
			hPos = (getWidth() >> 1) - hInc;
			for (int x = 0; x < 3; x++) {
				int cellx;
				// Start positions form one line at or left of x=0, spaced width+5 apart: row 2
				// nearest, then row 0, then row 1 reversed. With a 20 px width, cells[0][0] has
				// cellx -3 and starts at x -75.
				if (y != 1)
					cellx = -(((y + 1) % 3) * 3 + x);
				else
					cellx = -(((y + 1) % 3) * 3 + (2 - x));
				cells[x][y].posX = cellx * (cells[0][0].getWidth() + 5);
				cells[x][y].posY = (getHeight() >> 1) + 10;
				// nextRandom()&1 adds 0 or 1 px of jitter to each target.
				cells[x][y].targetX = hPos + (nextRandom() & 1);
				cells[x][y].targetY = vPos + (nextRandom() & 1);
				cells[x][y].level = maxLife;
				cells[x][y].state = 0;
				cells[x][y].timer = 0;
				hPos += hInc;
			}
			vPos += vInc;
		}

		gameOver = false;
		stopped = false;
		score = 0;
		decay = 5;

		spawnTargets();

		repaintAndYield();
	}

	/**
	 * Clears counts, then picks one or two cells in both modes (nextRandom is never negative, so
	 * %2 and &1 both give 0 or 1). It knocks each picked cell down one level, and then lets
	 * animateCells remove any cell that reached zero.
	 */
	void spawnTargets() {
		// reset
		int count;
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++)
				counts[x][y] = 0;

		if (hard) {
			count = 1 + nextRandom() % 2;
		} else {
			count = 1 + (nextRandom() & 1);
		}

		for (int i = 0; i < count; i++) {
			int x = nextRandom() % 3, y = nextRandom() % 3;
			// Draws again while the cell is already picked and still alive; a dead cell may be
			// picked twice, but it is hit only once below.
			while ((counts[x][y] != 0) && (cells[x][y].level > 0)) {
				x = nextRandom() % 3;
				y = nextRandom() % 3;
			}
			counts[x][y]++;
		}
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++)
				if (counts[x][y] != 0)
					hitCell(x, y);
		animateCells();
	}

	/**
	 * Counts emptied (0) and removed (-1) cells alike; three such cells end the round.
	 */
	boolean isRoundOver() {
		int count = 0;
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				if (cells[x][y].level <= 0)
					count++;
				if (count >= 3)
					return true;
			}
		}
		return false;
	}

	/**
	 * Removes one level only from a live cell, playing a tone on reaching zero if sound is on.
	 * Off-grid neighbours throw and are ignored, so callers may pass unchecked coordinates.
	 */
	void hitCell(int col, int row) {
		try {
			if (cells[col][row].level > 0) {
				cells[col][row].level--;
				if (cells[col][row].level == 0)
					if (GameCanvas.soundOn)
						GameUtils.playTone(50, 1000);
			}
		} catch (IndexOutOfBoundsException ioobe) { /*ignore*/
		}
	}

	/**
	 * Each cell at exactly level 0 picks one of four directions at random and hits the neighbour
	 * behind it. It holds state 5 for six frames, then moves up to three cell heights forward,
	 * giving one level to each live, non-full cell it passes. Finally it slides off screen and is
	 * set to -1. For example, xd=-1 hits col+1, raises col-1 and col-2, and leaves past the left
	 * edge.
	 */
	void animateCells() {
		for (int col = 0; col < 3; col++) {
			for (int row = 0; row < 3; row++) {
				if (cells[col][row].level == 0) {
					int xd = 0, yd = 0;
					int dir = nextRandom() % 2, rev = nextRandom() % 2;
					if (dir == 0) {
						xd = 0;
						yd = (rev == 0) ? -1 : 1;
					} else {
						xd = (rev == 0) ? -1 : 1;
						yd = 0;
					}
					try {
						hitCell(col - xd, row - yd);
					} catch (IndexOutOfBoundsException ioobe) { /*ignore*/
					}
					cells[col][row].state = 5;
					cells[col][row].targetX = cells[col][row].posX + cells[col][row].getHeight() * xd;
					cells[col][row].targetY = cells[col][row].posY + cells[col][row].getHeight() * yd;
					cells[col][row].moveToward(1);
					for (int i = 0; i < 6; i++)
						tick();
					cells[col][row].state = -1;
					int i = 1;
					try {
						// Indexing past the grid edge throws and ends the travel early; the exit
						// slide below still runs.
						for (; i < 4; i++) {
							cells[col][row].targetX = cells[col][row].posX + cells[col][row].getHeight() * xd;
							cells[col][row].targetY = cells[col][row].posY + cells[col][row].getHeight() * yd;
							// Ticks frames until moveToward returns true for this step.
							while (!cells[col][row].moveToward(4))
								tick();
							if ((cells[col + (xd * i)][row + (yd * i)].level < maxLife)
									&& (cells[col + (xd * i)][row + (yd * i)].level > 0))
								cells[col + (xd * i)][row + (yd * i)].level++;
						}
					} catch (IndexOutOfBoundsException ioobe) { /*ignore*/
					}
					if (xd < 0) {
						cells[col][row].targetX = -(cells[col][row].getWidth() >> 1);
						cells[col][row].targetY = cells[col][row].posY;
						while (!cells[col][row].moveToward(4))
							tick();
					} else if (xd > 0) {
						cells[col][row].targetX = getWidth() + (cells[col][row].getWidth() >> 1);
						cells[col][row].targetY = cells[col][row].posY;
						while (!cells[col][row].moveToward(4))
							tick();
					} else if (yd < 0) {
						cells[col][row].targetX = cells[col][row].posX;
						cells[col][row].targetY = -(cells[col][row].getHeight() >> 1);
						while (!cells[col][row].moveToward(4))
							tick();
					} else if (yd > 0) {
						cells[col][row].targetX = cells[col][row].posX;
						cells[col][row].targetY = getHeight() + (cells[col][row].getHeight() >> 1);
						while (!cells[col][row].moveToward(4))
							tick();
					}
					// A level of -1 keeps the cell out of the level==0 check here and the level>0
					// checks in hitCell and tickleCell, so it is never used again.
					cells[col][row].level = -1;
				}
			}
		}
	}

	/**
	 * A tap on a dead cell does nothing. On a live cell it adds decay to the level, capped at
	 * maxLife; for example, level 2 with decay 5 gives 7, which is capped to 6 and so triggers
	 * startAttack. decay drops by one every 50 points on hard or every 100 on easy.
	 */
	void tickleCell(int col, int row) {
		if (cells[col][row].level > 0) {
			score++;
			// level
			cells[col][row].level += decay;
			if (cells[col][row].level > maxLife)
				cells[col][row].level = maxLife;
			// decay
			if (hard) {
				if (score % 50 == 0)
					decay -= 1;
			} else {
				if (score % 100 == 0)
					decay -= 1;
			}
			if (decay < 2)
				decay = 2;
			// attack
			if (cells[col][row].level == maxLife) {
				cells[col][row].startAttack();
			}
			// sound
			SoundEffects.playSound(4 + nextRandom() % 4);
			SoundEffects.vibrate(65);
			// animation
			hitRow = row;
			hitCol = col;
			effectTimer = 4;
			while (effectTimer > 0) {
				// Keys pressed during the effect are discarded here, and waitForKey clears any
				// that remain.
				pressedKey = 0;
				tick();
				effectTimer--;
			}
			// Knocks down the four orthogonal neighbours; hitCell ignores any that fall off the
			// grid.
			hitCell(col, row - 1);
			hitCell(col + 1, row);
			hitCell(col, row + 1);
			hitCell(col - 1, row);
			animateCells();
		}
	}

	/**
	 * Moves every cell toward its target until all have arrived, a key is pressed, or the game
	 * stops. Arrived cells switch to state 0. Unless fast is set, all cells then snap to their
	 * targets, which also covers an early key exit.
	 */
	void animateIntro(boolean fast) {
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++)
				cells[x][y].state = -1;
		boolean done = false;
		// Cleared first, so only a key pressed during the intro cuts it short.
		pressedKey = 0;
		while ((!done) && (pressedKey == 0) && (!stopped)) {
			done = true;
			for (int x = 0; x < 3; x++) {
				for (int y = 0; y < 3; y++) {
					if (!cells[x][y].moveToward(4))
						done = false;
					else
						cells[x][y].state = 0;
				}
			}
			tick();
		}
		if (!fast && !stopped) {
			for (int x = 0; x < 3; x++) {
				for (int y = 0; y < 3; y++) {
					cells[x][y].posX = cells[x][y].targetX;
					cells[x][y].posY = cells[x][y].targetY;
					cells[x][y].state = 0;
				}
			}
			tick();
		}
	}

	/**
	 * Frames keep running, so the cells stay animated while the game waits for a key.
	 */
	void waitForKey() {
		pressedKey = 0;
		while ((pressedKey == 0) && (!stopped))
			tick();
	}

	// -----[ FPS-regulated game loop ]-----

	boolean tick() {
		// Runs one frame: waits out a pause, updates all nine cells, draws them, then waits out
		// the rest of the frame. It returns whether a key is pending.
		if (stopped)
			return false;
		if (paused)
			waitWhilePaused();
		long t1 = System.currentTimeMillis();
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++)
				cells[x][y].update();
		repaintAndYield();
		long t2 = System.currentTimeMillis();
		// The frame budget is 100 ms minus the larger of the elapsed time and one clock step. For
		// example, 30 ms of work leaves a 70 ms wait, while 130 ms of work leaves none.
		long tdiff = 100 - ((t2 - t1 < timerResolution) ? timerResolution : (t2 - t1));
		if (tdiff < 0)
			tdiff = 0;
		// if possible, wait for key or elapsed time
		if (tdiff > 0) {
			synchronized (frameLock) {
				try {
					frameLock.wait(tdiff);
				} catch (InterruptedException ie) {/*ignore*/
				}
			}
		}
		return pressedKey != 0;
	}

	// -----[ RENDERING ]-----

	private void sortByDepth(Pawn[] a, int size) {
		// Bubble sort on posY, ascending, so cells lower on screen are drawn later and appear on
		// top. It stops after the first pass that makes no swap.
		boolean swap;
		for (int p = size; --p >= 0;) {
			swap = false;
			for (int q = 0; q < p; q++) {
				if (a[q].posY > a[q + 1].posY) { // swapping just with indexes
					Pawn tmp = a[q];
					a[q] = a[q + 1];
					a[q + 1] = tmp;
					swap = true;
				}
			}
			if (!swap)
				break;
		}
	}

	/**
	 * Renders the whole frame off screen first, so the display only ever receives complete frames.
	 */
	public void paint(Graphics g) {
		renderFrame(bufferGraphics);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void renderFrame(Graphics g) {
		// screenState 1 draws the game and 0 the menu; any other value (scores, or -1 before the
		// first menu) draws a blank background.
		if (screenState == 1) { // game
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (!gameOver) {
				int i = 0;
				for (int x = 0; x < 3; x++)
					for (int y = 0; y < 3; y++)
						sortedCells[i++] = cells[x][y];
				// The cells are sorted again every frame because they move.
				sortByDepth(sortedCells, 9);
				for (i = 0; i < 9; i++)
					sortedCells[i].draw(g);
				g.setColor(foregroundColor);
				// Draws a 25x24 frame from handSprite, 5 px left of the hit cell. effectTimer
				// values 4,3,2,1 select source rows 0,24,0,24, which makes the two frames
				// alternate.
				if (effectTimer > 0)
					drawFrame(handSprite, 0, (effectTimer & 1) * 24, 25, 24, g, cells[hitCol][hitRow].posX - 5,
							cells[hitCol][hitRow].posY);
				g.setClip(0, 0, screenWidth, screenHeight);
				// While waiting for input, blinkCounter cycles 0 to 8 and the score shows only
				// when bit 2 is set (values 4 to 7). Otherwise the counter is held at 4, so the
				// score stays visible.
				if (awaitingInput) {
					blinkCounter++;
					if (blinkCounter > 8)
						blinkCounter = 0;
				} else {
					blinkCounter = 4;
				}
				if (message != null)
					g.drawString(message, centerX, 0, Graphics.HCENTER | Graphics.TOP);
				else if ((blinkCounter & 4) != 0)
					g.drawString(Integer.toString(score), centerX, 0, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.drawImage(gameOverImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
			}
		} else if (screenState == 0) { // menu
			drawMenu(g);
		} else { // scores
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	// ----------- [ USER INTERFACE ] ---------

	private boolean waitForKeyTimeout(int timeout) throws Exception {
		// Waits out a pause both before and after the timed wait. It returns true only if
		// keyPressed stored a key during the wait; an interrupt propagates to the caller.
		if (paused)
			waitWhilePaused();
		pressedKey = 0;
		synchronized (frameLock) {
			frameLock.wait(timeout);
		}
		if (paused)
			waitWhilePaused();
		return pressedKey != 0;
	}

	public void keyPressed(int keycode) {
		// Hide in background if soft key is pressed
		if (GameUtils.isSoftKey(keycode)) {
			hidden = true;
			pause();
			owner.showMenu(this);
			return;
		}

		// Register key
		if (pressedKey == 0) {
			pressedKey = keycode;
			gameAction = getGameAction(keycode);
		}
		synchronized (frameLock) {
			frameLock.notifyAll();
		}
	}

	// -----[ UTILITIES ]-----

	static int nextRandom() {
		// The unsigned shift clears the sign bit and gives 0 to 2^31-1, so % and & results can be
		// used directly as indices.
		return random.nextInt() >>> 1;
	}

	/**
	 * Must be called after any table change, because the boards are pre-rendered images.
	 */
	void refreshScoreboards() {
		drawScoreboard(easyScoreboard, easyTitle, names[0], scores[0]);
		drawScoreboard(hardScoreboard, hardTitle, names[1], scores[1]);
	}

	void drawScoreboard(Image board, Image title, String[] names, int[] scores) {
		Graphics g = board.getGraphics();
		g.setFont(font);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, board.getWidth(), board.getHeight());
		g.setColor(foregroundColor);
		g.drawImage(title, board.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		// Rank numbers end right-aligned at nameX, names start one pixel after it, and scores end
		// right-aligned 8 px from the right edge. Rows start at 17 plus the baseline and step by
		// the font height plus 2.
		int nameX = font.stringWidth("10.") + 2, scoreX = board.getWidth() - 8;
		for (int i = 0, y = 17 + font.getBaselinePosition(); i < 10; i++, y += font.getHeight() + 2) {
			g.drawString(Integer.toString(i + 1) + ".", nameX, y, Graphics.BASELINE | Graphics.RIGHT);
			g.drawString(names[i], nameX + 1, y, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Integer.toString(scores[i]), scoreX, y, Graphics.BASELINE | Graphics.RIGHT);
			int endx = scoreX - font.stringWidth(Integer.toString(scores[i])) - 2;
			int startx = nameX + 7 + font.stringWidth(names[i]);
			// Rounds the start down to a multiple of 5 so that the dot leaders line up across
			// rows; for example, 63 becomes 60.
			startx = (startx / 5) * 5;
			if (startx < endx)
				for (; startx < endx; startx += 5)
					g.drawLine(startx, y, startx, y);
		}
	}

	/**
	 * Inserts at the first rank whose score is at most newScore, so ties go above the older entry,
	 * and the tenth entry falls off. With scores 10 down to 1, a new 5 takes index 5 and the old 1
	 * is dropped. It returns false when the score ranks below all ten.
	 */
	private boolean addScore(int level, int newScore) {
		for (int i = 0; i < names[level].length; i++) {
			if (scores[level][i] <= newScore) {
				for (int j = names[level].length - 1; j > i; j--) {
					names[level][j] = names[level][j - 1];
					scores[level][j] = scores[level][j - 1];
				}
				names[level][i] = owner.askHighScoreName("New high score!", "Enter your name:");
				scores[level][i] = newScore;
				refreshScoreboards();
				try {
					saveScores();
				} catch (Exception e) {/*ignore*/
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes level 0 and then level 1, ten name-and-score pairs each; loadScores reads them back
	 * in the same order.
	 */
	private void saveScores() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(os);
			for (int i = 0; i < names.length; i++) {
				for (int j = 0; j < names[i].length; j++) {
					dout.writeUTF(names[i][j]);
					dout.writeInt(scores[i][j]);
				}
			}
			GameUtils.saveRecord("Scores", os.toByteArray());
		} catch (Exception e) {/*ignore*/
		}
	}

	/**
	 * Any exception stops reading. Entries read before it keep their loaded values, and the rest
	 * keep the defaults.
	 */
	private void loadScores() {
		try {
			byte[] contents = GameUtils.loadRecord("Scores");
			ByteArrayInputStream is = new ByteArrayInputStream(contents);
			DataInputStream din = new DataInputStream(is);
			for (int i = 0; i < names.length; i++) {
				for (int j = 0; j < names[i].length; j++) {
					names[i][j] = din.readUTF();
					scores[i][j] = din.readInt();
				}
			}
		} catch (Exception e) {/*ignore*/
		}
	}

	/**
	 * The first screen has Start in the upper half and, in the lower half, an entry that opens the
	 * owner's help. Confirming Start moves to the level screen, where the lower half returns true,
	 * which runGame uses as hard. KEY_NUM5 or FIRE confirms, any other key switches halves, and a
	 * stop returns false.
	 */
	private boolean runMenu() {
		try {
			selectingStart = true;
			menuSelection = 0;
			headerIndex = 0;
			screenState = 0; // menu
			repaintAndYield();
			for (;;) {
				if (!waitForKeyTimeout(500)) {
					blink = !blink;
					repaintAndYield();
				} else { // key pressed
					if (pressedKey == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
						GameCanvas.playStartTone();
						if (selectingStart) { // starting game
							menuSelection = 1;
							headerIndex = 1;

							for (;;) {
								if (!waitForKeyTimeout(500)) {
									blink = !blink;
									repaintAndYield();
								} else { // key pressed
									if (pressedKey == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
										GameCanvas.playStartTone();
										screenState = 1; // game
										return !selectingStart;
									} else { // move cursor
										GameCanvas.playBeep();
										selectingStart = !selectingStart;
										blink = true;
										repaintAndYield();
									}
								}
								if (stopped)
									return false;
							}
						} else {
							// After help the loop continues on the first screen, with hidden set
							// so that the hide does not reopen the menu.
							hidden = true;
							owner.showHelp();
						}
					} else { // move cursor
						GameCanvas.playBeep();
						selectingStart = !selectingStart;
						blink = true;
						repaintAndYield();
					}
				}
				if (stopped)
					return false;
			}
		} catch (Exception ex) {/*ignore*/
		}
		// Reached only after an exception, and returns the half selected at that moment.
		return !selectingStart;
	}

	private void drawMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Centres the header and button pair vertically, never starting above the top of the
		// screen.
		int y = (getHeight() - (menuHeaders[0].getHeight() + menuButtons[0][0].getHeight())) >> 1;
		if (y < 0)
			y = 0;
		g.drawImage(menuHeaders[headerIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
		y += menuHeaders[headerIndex].getHeight();
		g.drawImage(menuButtons[menuSelection][0], centerX, y, Graphics.TOP | Graphics.HCENTER);
		int hh = menuButtons[menuSelection][0].getHeight() >> 1;
		// The "on" image is drawn over the "off" one, clipped to the upper or lower half, so only
		// the selected option is highlighted.
		if (blink) {
			if (selectingStart)
				g.setClip(0, y, screenWidth + 1, hh + 1);
			else
				g.setClip(0, y + hh, screenWidth + 1, hh + 1);
			g.drawImage(menuButtons[menuSelection][1], centerX, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// -----[ SPRITE DRAWING ]-----
	public static void drawFrame(Image img, int fx, int fy, int w, int h, Graphics g, int x, int y) {
		// Shows the w x h region at (fx,fy) of a sprite sheet by clipping to (x,y) and offsetting
		// the image. It then resets the clip to the full screen, replacing any clip set earlier.
		g.setClip(x, y, w + 1, h + 1);
		g.drawImage(img, x - fx, y - fy, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

}
