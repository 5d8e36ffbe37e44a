/*
 * Runs a side-scrolling cave game. startGame starts a worker thread that repaints at a delay set
 * by the difficulty, and each paint call plays one frame. Each frame scrolls an off-screen buffer
 * four pixels left and moves the worm by a velocity that a held key pushes up and gravity pulls
 * down. It then steers and narrows the gap, draws a new right-hand column with an optional
 * obstacle and pickup, and writes that column's bounds into arrays that scroll with the picture.
 * The worm is tested against the bounds stored for its column. After a loss, the next paint stops
 * the thread and hands the score and buffer to the midlet.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CaveCanvas extends FullCanvas implements Runnable {

    private Display display = null;
    private CaveMidlet midlet = null;

    private int width;
    private int height;

    private boolean thrustHeld = false;
    private int score = 0;
    private long tick = 0;

    /**
     * -1 means no pickup is scheduled. A positive value counts the frames still to wait, and 0
     * places a pickup on this frame.
     */
    private int pickupCountdown = -1;
    /**
     * Set to the starting gap height on the first frame. Collected pickups widen the gap again,
     * but only up to this value.
     */
    private int gapLimit = -1;

    public static final int MODE_CLASSIC = 0;
    public static final int MODE_COLLECTOR = 1;

    private int mode = MODE_COLLECTOR;
    private boolean soundOn = true;

    private int difficulty = 5;

    private int columnCount = 24;
    private int remainder = 0;

    private int areaHeight = 65;

    /**
     * Screen Y at which the play area is drawn. The status strip sits above it, and the
     * constructor sets this to 32.
     */
    private int yOffset = 0;
    private int playerX = 32;

    /**
     * Index into the per-column arrays for the column under playerX. It is recomputed on the first
     * frame, for example 44/4 = 11.
     */
    private int playerColumn = 8;

    private int scrollOffset = 0;

    /**
     * Carries score in tenths of a point between frames, so that difficulties below 5 earn
     * fractional points per frame.
     */
    private long tickAccum = 0;

    /**
     * True only during tick 1, so the full status strip is drawn once per game rather than every
     * frame.
     */
    private boolean firstFrame = false;

    private Sound beep = null;

    // State
    private int gapTop;
    private int gapHeight;
	private int gapDY;
	private int wormY;
	private int lastWormY;
	private int dy;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Random random = new Random();

    private int wallColor = 0xcccc99;

    /**
     * Row 0 holds the gap top, row 1 the gap bottom, and row 2 the obstacle top or -1. Index 0 is
     * the left edge of the screen and the last index is the newest column.
     */
    private int[][] gapBounds;
    /**
     * Y of the pickup ring in each column, or -1 when the column has none. Only used in collector
     * mode.
     */
    private int[] pickups;

    private boolean gameOver = false;

    private Image ringImage = null;
    private Image backgroundImage = null;
    private Image scrollImage = null;
    /**
     * Static, so it is shared by every canvas and created only once, at the size of the first
     * canvas.
     */
    private static Image tileImage = null;
    private String scoreText = null;

    private int obstacleHeight = 8;
    private String soundText;
    private String difficultyText;
    private String topScoreText;

    private int frameDelay = 100;

    private volatile Thread thread = null;
    private static Image bufferImage = null;

    /**
     * Frame delay in milliseconds, indexed by difficulty. Levels 1 to 9 map from 124 down to 76
     * ms, so higher levels run faster.
     */
    int[] delayTable = new int[]{
        -1,
        124,
        118,
        112,
        106,
        100,
        94,
        88,
        82,
        76
    };

    public CaveCanvas(CaveMidlet m, Display d) {
        display = d;
        midlet = m;
        width = getWidth();
        height = getHeight();
        ringImage = createRingImage();

        // Each column is 4 pixels wide, so a 128-pixel screen gives 32 columns.
        columnCount = (width / 4);
        remainder = width % 4;

        // top, bottom, obstacle
		gapBounds = new int[3][columnCount];

		// pickups
		pickups = new int[columnCount];

        setDifficulty(5);


        // Tone data for the sound played when a pickup is collected.
        byte[] data = {2,74,58,105,-116,-23,113,-103,-67,-55,-43,-75,-71,-68,4,0,16,-39,101,19,-126,76,64,-116,9,-60,0};
        beep = new Sound(data, 1);
		beep.init(data, 1);
		data = null;

		backgroundImage = midlet.logoImage;
		scrollImage = midlet.titleImage;
		yOffset = 32;
		
		// These values override the defaults above before the static buffers are sized, so both
		// buffers are 96 pixels tall.
		areaHeight = 96;
		playerX = 44;
		
        // init double buffering
        if (CaveCanvas.bufferImage == null) {
            // Created only when still null. Later canvases reuse the existing images even if their
            // own width or area height differ.
            CaveCanvas.bufferImage = Image.createImage(width, areaHeight);
        }
        if (CaveCanvas.tileImage == null) {
            CaveCanvas.tileImage = Image.createImage(4, areaHeight);
        }

        System.gc();
    }

    public void setMode(int m) {
        mode = m;
    }

	public int getMode(){
		return mode;
	}

    public void setDifficulty(int d) {
        difficulty = d;
        // d must lie between 0 and 9, or the array lookup throws.
        frameDelay = delayTable[difficulty];
    }

	public void paint(Graphics g) {
        // Before startGame or after stopGame, paint only clears the screen to white.
        if (thread == null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            return;
        }

		// The flag is set at the end of the previous frame, so the losing frame is shown before
		// the score screen.
		if (gameOver) {
			stopGame();
			this.midlet.onGameOver(score, getBufferImage());
			return;
		}

        tick++;
        
		Graphics b = bufferImage.getGraphics();
		// Drawing the buffer onto itself 4 pixels to the left scrolls the scene by one column. The
		// right-most 4 pixels are redrawn further down.
		b.drawImage(bufferImage, -4, 0, Graphics.TOP | Graphics.LEFT);

        firstFrame = false;

        // startGame resets tick to 0, so this block runs on the first frame of each game and sets
        // up the gap, the worm and the column arrays.
        if (tick == 1) {
            firstFrame = true;
			
			playerColumn = (playerX/4); // Integer division

            // draw the columns for the first time
			gapTop = 6;
			score = 0;
			tickAccum = 0;

            gapHeight = 45;
			gapLimit = gapHeight;

            gapDY = 0;

            // worm's Y position
            wormY = lastWormY = (gapHeight/2)+gapTop+5;
            // starting velocity
			dy = -5;
            
			// draw the initial scenery
            for (int x=0; x < columnCount; x++) {
                drawScrollingTile(b,x*4,0,4,areaHeight);
				
				// columns
				fillColumn(b, x*4, gapTop, 4, gapHeight);
                gapBounds[0][x] = gapTop;
				gapBounds[1][x] = gapTop + gapHeight;
				gapBounds[2][x] = -1;
            }
            // pickups
			if (mode == MODE_COLLECTOR) {
				for (int x=0; x < columnCount; x++) {
					// clear
                    pickups[x] = -1;
                }
			}
        }
		
		// Score increments
		tickAccum += (5 + difficulty);
		// At difficulty 5 each frame adds 10, which is one point per frame. At difficulty 1 it
		// adds 6, which is 3 points every 5 frames.
		while (tickAccum >= 10) {
            score++;
            tickAccum -= 10;
        }
		
		// update the position of the worm
		if (thrustHeld) {
            // Power of the fingers
            dy--;
        }else{
            // Gravity
            dy++;
        }
		// Keeps the vertical speed within -8 to 8 pixels per frame.
		if (dy < -8) {
			dy = -8;
		}else if (dy > 8) {
			dy = 8;
		}
		wormY += dy;


		// Number of frames between one-pixel narrowings of the gap. Narrow gaps shrink more
		// slowly: above 30 every 20 frames, 27 to 30 every 30, 24 to 26 every 40, and below 24
		// every 50.
		int stretch = 20;
		if (gapHeight >= 27 && gapHeight <= 30) {
			stretch = 30;
		}else if (gapHeight >= 24 && gapHeight <= 26) {
			stretch = 40;
		}else if (gapHeight < 24) {
			stretch = 50;
		}

		if (tick % stretch == 0) {
			gapHeight--;
		}

        // update the position of the gap
		int newDY = randomInt(100);
		// randomInt(100) lies between -99 and 99, and only values 1 to 9 change the drift. 1–2
		// give 0, 3–5 give 1, 6–8 give 2 and 9 gives 3. The new value is never negative, so the
		// gap moves upward only after bouncing off the bottom.
		if (newDY > 0 && newDY < 10) {
            // drift of at most 3 pixels per frame
			gapDY = newDY / 3;
		}
		gapTop += gapDY;
		// Keeps a 1-pixel margin at the top and reverses upward drift when the gap touches it.
		if (gapTop < 1) {
			gapTop = 1;
			if (gapDY < 0) {
				gapDY *= -1;
			}

		}
		// The same rule applies at the bottom, so the whole gap stays inside areaHeight.
		if (gapTop > areaHeight - gapHeight-1){
			gapTop = areaHeight - gapHeight-1;
			if (gapDY > 0) {
				gapDY *= -1;
			}
		}


		// move the existing columns to the left
		for (int x=0; x < columnCount-1; x++) {
            for (int i=0; i < 3; i++) {
                gapBounds[i][x] = gapBounds[i][x+1];

            }
		}
		
		if (mode == MODE_COLLECTOR) {
			for (int x=0; x < columnCount-1; x++) {
                pickups[x] = pickups[x+1];
            }
			// clear the far-end, set clear
			pickups[columnCount-1] = -1;
		}
		
		
        // detect a pickup at the player's column
		if (mode == MODE_COLLECTOR && pickups[playerColumn] != -1) {
            // The hit window covers the worm from 5 pixels above to 1 below, extended in the
            // direction it is moving this frame.
            int hitBottom = wormY + 1;
            int hitTop = wormY - 5;
            if (dy > 0) {
                hitBottom += dy;
            }else {
                hitTop += dy;
            }
            // For example, with wormY 40 and dy 3 the window runs from 35 to 44.
            if ((pickups[playerColumn] <= hitBottom && pickups[playerColumn] >= hitTop)) {
                if (soundOn) {
                    try {
                        beep.play(1);
                    }catch (Exception e) {
                        System.out.println("Sound! " +e);
                    }
                }

				// widen the gap again
                if (gapHeight < gapLimit) {
                    // Each collected pickup regrows the gap by one pixel.
                    gapHeight += 1;
                }

                // Paints over the ring at the worm's column in the wall colour, so the pickup
                // vanishes from the picture.
                fillHitMarker(b, playerX, pickups[playerColumn], 4, 4);
            }
        }
		
		// paint the player
        b.setColor(0x000000);
        // Three parallel lines join the last and current worm positions, so the drawn trail
        // follows the vertical speed.
        b.drawLine((playerX-2), (lastWormY-1), (playerX+2), (wormY-1));
        b.drawLine((playerX-2), lastWormY, (playerX+2), wormY);
        b.drawLine((playerX-2), (lastWormY+1), (playerX+2), (wormY+1));


        // paint the right-most column
        drawScrollingTile(b,width-4,0,4,areaHeight);
		// The gap is painted in wallColor on top of the scrolled background tile. Outside the gap,
		// the tile shows as rock.
		fillColumn(b, width-4, gapTop, 4, gapHeight);
		gapBounds[0][columnCount-1] = gapTop;
		gapBounds[1][columnCount-1] = gapTop + gapHeight;

		// Every 14th frame the new column gets a black obstacle block.
		if (tick % 14 == 0) {

			// create obstacle
			int obstacleOffset = randomInt(100);
			if (obstacleOffset < 0) {
                obstacleOffset *= -1;
            }
            // Scales the offset so the block fits inside the gap. For example, a gap of 40 and a
            // raw value of 50 give 50 * 32 / 100 = 16.
            obstacleOffset = (obstacleOffset * (gapHeight - obstacleHeight) / 100);
			
			int obstacleY = gapTop+obstacleOffset;
            b.setColor(0);
			
			b.fillRect(width-4, obstacleY, 4, obstacleHeight);
			gapBounds[2][columnCount-1] = obstacleY;
			 
			
			if (mode == MODE_COLLECTOR) {
				// schedule the next pickup
				pickupCountdown = randomInt(7);
				if (pickupCountdown < 0) {
					pickupCountdown *= -1;
				}
				pickupCountdown += 2;
			}
		 }else{
			 // No obstacle
			 gapBounds[2][columnCount-1] = -1;
		 }


		// When the countdown reaches 0 a pickup is placed and the countdown goes back to -1, so
		// one pickup follows each obstacle.
		if (mode == MODE_COLLECTOR) {
			if (pickupCountdown > 0) {
				// Wait
				pickupCountdown--;

			}else if (pickupCountdown == 0) {
				// place a pickup
				pickupCountdown = -1;
				int pickupOffset = randomInt(100);
				if (pickupOffset < 0) {
                    pickupOffset *= -1;
                }
				// Keeps the 4-pixel pickup inside the gap: pickupY runs from gapTop+1 to roughly
				// gapTop+gapHeight-5.
				pickupOffset = (pickupOffset * (gapHeight-5)/100);
				// For example, gapTop 10, gapHeight 40 and a raw value of 50 give 50 * 35 / 100 =
				// 17, so pickupY is 28.
				int pickupY = 1 + gapTop + pickupOffset;
				
				// draw
                b.setColor(0);
				b.drawImage(ringImage, width-4, pickupY, Graphics.TOP | Graphics.LEFT);
				pickups[columnCount-1] = pickupY;

			}else {
                // No pickup
				pickups[columnCount-1] = -1;
            }
		}


		// Kept so that the next frame's trail starts where this one ends.
		lastWormY = wormY;

        g.setColor(0xffffff);
		// Only the play area is cleared and copied to the screen. The status strip above it is
		// left to drawStatus.
		g.fillRect(0, yOffset, width, areaHeight);
		g.drawImage(bufferImage, 0, yOffset, Graphics.TOP | Graphics.LEFT);
        
	    drawStatus(g, firstFrame);
		
		// Lost when the worm is above or below the gap at its column, or strictly inside that
		// column's obstacle.
		if ((wormY < gapBounds[0][playerColumn])
			|| (gapBounds[1][playerColumn] < wormY)
			|| ((gapBounds[2][playerColumn] != -1)
				&& (gapBounds[2][playerColumn] < wormY) && (wormY < gapBounds[2][playerColumn] + obstacleHeight))) {
			
			// Only the flag is set here. The next paint call ends the game and reports the score.
			gameOver = true;
		}
	 }

    /**
     * Draws the logo and the top-score, sound and difficulty texts, centred at x 15, 47 and 78,
     * only when refresh is true. The score is redrawn every call.
     */
    public void drawStatus(Graphics g, boolean refresh) {
        if (refresh) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            g.setColor(0);

			g.drawString(topScoreText, 15, 17, Graphics.HCENTER | Graphics.TOP);
			g.drawString(soundText, 47, 17, Graphics.HCENTER | Graphics.TOP);
            g.drawString(difficultyText, 78, 17, Graphics.HCENTER | Graphics.TOP);
        }
        drawScore(g);
    }

    /**
     * Erases a 30 by 14 box at x 97 in the strip's background colour, then centres the new score
     * at x 112.
     */
    public void drawScore(Graphics g) {
        scoreText = Integer.toString(score);

        g.setFont(font);

        // clear the previous score
        g.setColor(0xcccc99);
        g.fillRect(97, 14, 30, 14);
        g.setColor(0);
        g.drawString(scoreText, 112, 17, Graphics.HCENTER | Graphics.TOP);
    }
 
    /**
     * Copies a slice of scrollImage that starts at scrollOffset into tileImage and draws it at x,
     * y. The offset then advances by the offset argument and wraps to 0 once past the image width
     * minus offset, so the background repeats.
     */
    public void drawScrollingTile(Graphics g, int x, int y, int offset, int height) {
        tileImage.getGraphics().drawImage(scrollImage, (scrollOffset * -1), 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
        scrollOffset += offset;
        if (scrollOffset > (scrollImage.getWidth() - offset)) {
            scrollOffset = 0;
        }
    }

    public void fillColumn(Graphics g, int x, int y, int width, int height) {
		g.setColor(wallColor);
        g.fillRect(x, y, width, height);
    }

    /**
     * Paints in the wall colour, the same colour as the gap, to hide a collected ring.
     */
    public void fillHitMarker(Graphics g, int x, int y, int width, int height) {
		g.setColor(wallColor);
		g.fillRect(x, y, width, height);
	}
	
    public Image getBufferImage() {
        return bufferImage;
    }
	
	/**
	 * The remainder keeps the sign of nextInt, so results lie between -(cap-1) and cap-1. Callers
	 * that need a non-negative value negate it.
	 */
	public int randomInt(int cap) {
		return(random.nextInt() % cap);
	}

    public void setSoundOn(boolean on) {
        soundOn = on;
    }

    /**
     * Resets the per-game counters. Setting tick to 0 makes the next paint run the first-frame
     * setup. The status texts are captured here, so sound or difficulty changes appear only when
     * the next game starts.
     */
    public void startGame() {
        if (thread != null) {
            stopGame();
        }
        
		thrustHeld = false;
		gameOver = false;
        tick = 0;
        scrollOffset = 0;
        score = 0;
        tickAccum = 0;

        if (soundOn) {
            soundText = CaveMidlet.ON_TEXT;
        }else {
            soundText = CaveMidlet.OFF_TEXT;
        }
		
		if(mode == MODE_CLASSIC){
			topScoreText = "" + midlet.topScoreClassic;
		}else{
			topScoreText = "" + midlet.topScoreCollector;
		}
		
        difficultyText = Integer.toString(difficulty);

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing the field makes the run loop exit at its next check. The method does not wait for
     * the thread to finish.
     */
    public void stopGame() {
        thread = null;
    }

    /**
     * Loops while the field still points to this thread. serviceRepaints runs paint synchronously,
     * so one loop is one frame. A frame faster than frameDelay is followed by a wait of the full
     * frameDelay, not just the remainder.
     */
    public void run(){
        Thread currentThread = Thread.currentThread();
        
        try{

            while (currentThread == thread) {
                long frameStart = System.currentTimeMillis();
				repaint();
                serviceRepaints();
                System.gc();
                if ((System.currentTimeMillis() - frameStart) < frameDelay) {
                    synchronized(this){
                        wait(frameDelay);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Any key acts as thrust while it is held down.
     */
    public void keyPressed(int keyCode) {
		thrustHeld = true;
    }

	protected void keyReleased(int keyCode) {
		thrustHeld = false;
	}
	
	/**
	 * Builds a 4 by 4 yellow square whose black edges leave out the corners, forming a small ring.
	 */
	private Image createRingImage() {
		Image ring = Image.createImage(4, 4);
		Graphics g = ring.getGraphics();
		g.setColor(0xffff00);
		g.fillRect(0, 0, 4, 4);
		g.setColor(0x000000);
		g.fillRect(0, 1, 1, 2);
		g.fillRect(1, 0, 2, 1);
		g.fillRect(3, 1, 1, 2);
		g.fillRect(1, 3, 2, 1);
		return ring;
	}
}
