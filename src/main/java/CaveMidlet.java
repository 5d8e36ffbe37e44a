/*
 * Runs a worm-through-a-cave game as a MIDlet. It shows a splash canvas, then menus built by
 * MenuScreen, and each menu selection comes back through handleMenuAction to open the game canvas,
 * an info form, an option setter, a score message canvas or a network score fetch. Settings and
 * the two per-mode top scores live in fields. They are saved as one newline-separated text record,
 * read once on the first menu display and rewritten by every setter. A finished game reports
 * through onGameOver, which records a new best and decides on submission, and the pendingScreen
 * marker then tells onScoreDismissed which menu to return to.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class CaveMidlet extends MIDlet
{
	private MenuScreen menu = null;
	private ConnectingCanvas scoreScreen = null;
	private ScoreFetcher scoreLoader = null;
	private String gameTitle = "Cave 2";
	/**
	 * Static defaults that loadResources overwrites with the descriptor values when those
	 * properties are defined.
	 */
	public static String licensee= "NONE";
	public static String version= "X";
	public static final String TOP_SCORE_URL = "http://www.scores.example/topscore.php?mode=";

	public static final String SUBMIT_URL = "http://www.scores.example/submit.php";

	private boolean expiredFlag = false;	
	private Image gameImage = null;
	private Image iconImage;
	private Alert alert = null;

	/*
	 * Preferences vars
	 */
	private String playerName = "";
	private String playerLocation = "";
	
	private Display display = null;
	private final String recordStoreName = "A7";
	public int topScoreCollector = 0;
	public int topScoreClassic = 0;
	public String soundStatus = "";
	/**
	 * Minutes since the epoch, stamped at the first expiry check, or -1 until then; persisted as
	 * the first record field so the lifetime keeps counting across restarts.
	 */
	public long startTime = -1;
	private boolean soundOn = true;
	public int level = 5;
	public int gameMode = CaveCanvas.MODE_COLLECTOR;
	
	public static final int SUBMIT_ALWAYS = 0;
	public static final int SUBMIT_MY_NAME= 1;
	public static final int SUBMIT_NEVER= 2;
	/**
	 * Holds one of the SUBMIT_ values, which also equals the row of that choice in the Submit
	 * scores menu.
	 */
	private int submitMode= SUBMIT_MY_NAME;

	/**
	 * Score of the last finished game, kept so a new best can be submitted when its message is
	 * dismissed.
	 */
	public int currentScore= 0;
	public CaveCanvas gameCanvas = null;
	/**
	 * Set to one of the SCORE_ markers by the screen that shows a score, and -1 before any. It is
	 * never cleared, so onScoreDismissed sees the last marker set.
	 */
	private int pendingScreen = -1;

	public static final int SCORE_NEW_BEST= 1;
	public static final int SCORE_LOCAL= 2;
	public static final int SCORE_GLOBAL= 3;	
	/*
	 * Technical vars
	 */	
	public String licenseeName = this.getAppProperty("Atatio-Licencee-Name");
	public String versionString = this.getAppProperty("MIDlet-Version");
	public String lifetimeHours = this.getAppProperty("Atatio-Game-Lifetime");
	public String networkAwareProperty = this.getAppProperty("Atatio-Network-Aware");
	public boolean networkAware = true;

	

	
	Image splashImage = null;
	


	/*
	 * Text strings
	 */
	public static final String INSTRUCTIONS_TEXT =
		"Guide the worm through the ever narrowing cave, avoiding the blocks. " +
		"Hold any key to make the worm rise, and release all keys to let the worm fall.";
	public static final String INSTRUCTIONS_COLLECT_TEXT =
			"Guide the worm through the ever narrowing cave, avoiding the blocks. " +
			"Collect the rings as you pass them to make things easier for yourself. Hold any key to make the worm rise, " +
			"and release all keys to let the worm fall.";
	
	public static final String VIEW_SCORES_TEXT =
		" View high scores at www.scores.example";
	
	public static final String COPYRIGHT_TEXT =
		"Copyright Example Ltd. 2002. All rights reserved.";
	public static final String NON_COMMERCIAL_TEXT =
		" For non-commercial use only. info@scores.example";
	public static final String LICENCE_TEXT =
		" Distributed under licence by ";
	public static final String PERIOD = ".";
	public static final String EXPIRY_TEXT =
		" Game expires in ";
	public static final String DAYS_SUFFIX =
		" day(s)";
	
	public static final String DONE_TEXT = "Done";
	public static final String TOP_SCORE_TEXT = "Top score";
	public static final String SCORES_TEXT = "Scores";
	public static final String NOT_TEXT= "not";
	public static final String AVAILABLE_TEXT= "available";
	public static final String NAME_TEXT= "Name";
	public static final String LOCATION_TEXT= "Location";
	public static final String GAME_OVER_TEXT = "Game over:\n";
	public static final String OK_TEXT = "OK";
	public static final String BACK_TEXT = "Back";	
	public static final String IDENTITY_TEXT = "Identity";
	public static final String LEVEL_TEXT = "Level";
	public static final String CONNECTING_TEXT = "Connecting...";
	public static final String ON_TEXT = "on";
	public static final String OFF_TEXT = "off";
	public static final String UNKNOWN_TEXT = "Unknown";
	public static final String UNKNOWN_NAME_TEXT = "Unknown";

	
	public CaveMidlet()
	{
		display = Display.getDisplay(this);
	}
	/**
	 * True until loadResources runs; showMenuOrResume checks it so images and records are loaded
	 * only once.
	 */
	boolean firstRun = true;

	Image logoImage = null;
	Image titleImage = null;
	public void loadResources()
	{

		// Releasing first means a reload starts with no cached screens held.
		releaseResources();
		
		// An image that fails to load leaves its field null; the exception is ignored.
		try {			
			
			titleImage = loadImage("/a.01b");
			System.gc();
			logoImage = loadImage("/b.01b");
			System.gc();
		
		} catch (Exception e)
		{}
		
		
		// Fills settings and top scores from the store, or falls back to defaults.
		loadRecords();	
		System.gc();
		// Cleared so later menus skip loading. Network features below turn off only when the
		// property is exactly the string false; an absent or other value keeps them on.
		firstRun = false;
		
		/*
		 * Sets licensee
		 */		

		if (networkAwareProperty != null && networkAwareProperty.equals("false"))
			networkAware = false;
		
		if (licenseeName != null)
			licensee = licenseeName;
		
		if (versionString != null)
			version = versionString;
	}
	
	/**
	 * Stops any connecting screen and score fetcher, and drops the alert with its image, the game
	 * canvas reference and the last-view canvas. gameImage is kept, so Last view still works
	 * afterwards. showMenu calls this before every menu it shows.
	 */
	public void releaseResources()
	{
		iconImage = null;
		splashImage = null;
		if (scoreScreen != null)
		{
			scoreScreen.stop();
		}
		scoreScreen = null;
		if (scoreLoader != null)
			scoreLoader.stop();	
		scoreLoader = null;
		
		if (alert != null)
		{
			alert.setImage(null);
		}
		alert = null;
		
		if (gameCanvas != null)
			gameCanvas = null;

		lastViewScreen = null;
		System.gc();
	}
	
	/**
	 * Restores every persisted value to its start value; used when the store lacks exactly one
	 * record or reading it throws.
	 */
	public void resetDefaults()
	{
		topScoreCollector = 0;
		topScoreClassic = 0;
		level = 5;
		gameMode = CaveCanvas.MODE_COLLECTOR;
		playerName = UNKNOWN_NAME_TEXT;
		playerLocation = UNKNOWN_TEXT;
		soundStatus = ON_TEXT;
		submitMode = SUBMIT_MY_NAME;
		startTime = -1;

	}
	
	/**
	 * Lifetime is a count of hours, and -1 or an absent property means no expiry. The first check
	 * stamps startTime and saves it, returning false. Later checks compare elapsed minutes with
	 * hours * 60: for 48 hours the limit is 2880 minutes, so at 2881 minutes the game is expired.
	 * expiredFlag then makes the next MenuScreen built show only Expired and Quit.
	 */
	public boolean isExpired()
	{
		if (lifetimeHours != null && !lifetimeHours.equals("-1"))
		{
			if (startTime == -1)
			{
				startTime = System.currentTimeMillis() / (1000 * 60);
				saveRecords();
			}
			else
			{
				if (((System.currentTimeMillis() / (1000 * 60)) - startTime) > (Integer.parseInt(lifetimeHours) * 60))
				{
					expiredFlag = true;
					return true;
				}
			}
		}
				
		return false;
	}
	public String getGameTitle()
	{
		return gameTitle;
	}
	/**
	 * Drops the menu and score objects before play. Because menu is now null, the expired path
	 * makes showMenu build a new MenuScreen that picks up expiredFlag.
	 */
	public void showGame()
	{		
		// clear menu
		menu = null;
		// clear score objects
		if (scoreScreen != null)
		{
			scoreScreen.stop();
		}
		scoreScreen = null;
		if (scoreLoader != null)
			scoreLoader.stop();	
		scoreLoader = null;
		System.gc();
		
		if (isExpired())
		{
			showMenuOrResume();
		}
		else
		{
			// A held canvas is reused. Mode, difficulty and sound are applied before it becomes
			// current and starts.
			if (gameCanvas == null)
				gameCanvas = new CaveCanvas(this, display);
			gameCanvas.setMode(gameMode);
			gameCanvas.setDifficulty(level);
			gameCanvas.setSoundOn(soundOn);
			display.setCurrent(gameCanvas);
			gameCanvas.startGame();
		}
	}
	
	/**
	 * Classic mode gets the plain text and collector mode the text about rings; the score site
	 * line is added only when network features are on.
	 */
	public void showInstructions()
	{
		Form form = new InfoForm(this, gameTitle);
		if (gameMode == CaveCanvas.MODE_CLASSIC)
		{
			form.append(INSTRUCTIONS_TEXT);
		}
		else
		{
			form.append(INSTRUCTIONS_COLLECT_TEXT);
		}
		if (networkAware)
			form.append(VIEW_SCORES_TEXT);
		display.setCurrent(form);
	}
	

	
	
	public void showAbout()
	{
		String info = COPYRIGHT_TEXT;
		
		if (licenseeName == null)
		{
			info = info + NON_COMMERCIAL_TEXT;
		}
		else
		{
			info = info + LICENCE_TEXT + licenseeName + PERIOD;
		}

		if (lifetimeHours != null && !lifetimeHours.equals("-1"))
		{
			long days = -1;
			long mins = System.currentTimeMillis() / (1000 * 60);
			days =  (mins - startTime);
			// calculate the days remaining
			days = ((Integer.parseInt(lifetimeHours) * 60) - days) / (24 * 60);
			if (days < 0)
				days = 0;
			info += EXPIRY_TEXT + days + DAYS_SUFFIX;
		}
			
			
		
		Form form = new InfoForm(this, gameTitle);
		form.append(gameTitle + " (" + versionString + ")\n");
		form.append(info);
		display.setCurrent(form);
	}
	
	/**
	 * Saves, then shows a 2 second confirmation followed by the Options list (MENU_PLAY). Relies
	 * on menu being set, which holds when this is reached from a menu selection.
	 */
	public void setSound(boolean flag)
	{
		soundOn = flag;
		if (soundOn)
			soundStatus = ON_TEXT;
		else
			soundStatus = OFF_TEXT;
		saveRecords();
		alert = new Alert(gameTitle, DONE_TEXT, null, AlertType.CONFIRMATION);
		alert.setTimeout(2000);
		menu.showMenu(MenuScreen.MENU_PLAY);
		display.setCurrent(alert, menu.getList());						
	}
	
	public void showLevelSelect()
	{
		LevelSelectCanvas lsc = new LevelSelectCanvas(this, level);
		display.setCurrent(lsc);
	}
	/**
	 * Static so one last-view canvas exists at a time; releaseResources drops it.
	 */
	private static ScoreCanvas lastViewScreen = null;
	/**
	 * Shows gameImage, the frame handed over at game over.
	 */
	public void showLastView()
	{		
		lastViewScreen = new ScoreCanvas(this, gameImage);
		display.setCurrent(lastViewScreen);		
	}
	
	public void showMenuOrResume()
	{
		/*
		 * Check if this is the first run
		 * if so, load the resources
		 */
		if (firstRun)
		{
			loadResources();
		}
		showMenu(MenuScreen.MENU_MAIN);
	}
	
	/**
	 * A MenuScreen is created only when none is held, and a new one takes expiredFlag. getList is
	 * read after showMenu because every rebuild makes a new List.
	 */
	public void showMenu(int aMenuId)
	{
		releaseResources();
		if (menu == null) 
		{
			menu = new MenuScreen(this, display);
			menu.setExpired(expiredFlag);
		}

		menu.showMenu(aMenuId);
		display.setCurrent(menu.getList());
		System.gc();
	}
	/**
	 * The ids follow the order of MenuScreen's label table, so changing that table needs the same
	 * change here. MenuScreen's Back handling also passes 2 and 4 here to reach Options and High
	 * scores.
	 */
	public void handleMenuAction(int actionId) {
		// actionId is the index of the selected menu label
		switch (actionId)
		{
			case 0: // Last view
				showLastView();
			
			break;
			case 5: // About
				showAbout();
			break;
			case 3: // Instructions
				showInstructions();
			break;
			case 9: // Level
				showLevelSelect();
			break;
			case 1: // New game
				showGame();
			break;
			case 7: // Expired
				showAbout();
			break;
			case 2: // Options
				showMenu(MenuScreen.MENU_PLAY);
			break;
			case 10: // Game mode
				showMenu(MenuScreen.MENU_OPTIONS);
			break;
			case 8: // Sound
				showMenu(MenuScreen.MENU_SOUND);
			break;
			case 11: // Submit options
				showMenu(MenuScreen.MENU_SUBMIT);
			break;
			case 12: // Identity
				showMenu(MenuScreen.MENU_IDENTITY);
			break;
			case 15: // Sound on
				setSound(true);
			break;
			case 16: // Sound off
				setSound(false);
			break;
			case 14: // Collector mode
				setGameMode(CaveCanvas.MODE_COLLECTOR);
			break;
			case 13: // Classic mode
				setGameMode(CaveCanvas.MODE_CLASSIC);
			break;
			case 6: // Quit
				quit();
			break;
			case 17: // Classic score
				showClassicScore();
			break;
			case 18: // Collector score
				showCollectorScore();
			break;
			case 4: // High scores
				showMenu(MenuScreen.MENU_SCORES);
			break;
			case 19: // Global scores
				showMenu(MenuScreen.MENU_GLOBAL);
			break;
			case 20: // Classic
			showScoreList(CaveCanvas.MODE_CLASSIC);
			break;
			case 21: // Collector
				showScoreList(CaveCanvas.MODE_COLLECTOR);
				break;
			case 22: // All scores
				setSubmitMode(SUBMIT_ALWAYS);
				break;
			case 23: // My top scores
				setSubmitMode(SUBMIT_MY_NAME);
			break;
			case 24: // Never submit
				setSubmitMode(SUBMIT_NEVER);
			break;
			case 25: // My name
				showNameInput();
				break;
			case 26: // My location
				showLocationInput();
			break;
		}
	}

	/**
	 * Same save, confirm and return-to-Options steps as setSound, with the same reliance on menu.
	 */
	public void setGameMode(int mode)
	{
		gameMode = mode;
		saveRecords();
		alert = new Alert(gameTitle, DONE_TEXT, null, AlertType.CONFIRMATION);
		alert.setTimeout(2000);
		menu.showMenu(MenuScreen.MENU_PLAY);
		display.setCurrent(alert, menu.getList());						
	}
	public int getSubmitMode()
	{
		return submitMode;
	}
	/**
	 * The icon sits bottom-right with a 5 pixel margin: on a 128-wide canvas with a 20-wide icon,
	 * x = 128 - 20 - 5 = 103.
	 */
	public void showTopScore(int aScore)
	{
		try {
			iconImage = loadImage("/d.01b");
		} catch (Exception e)
		{}
		System.gc();
		/*
		 * Show top score
		 */
		MessageCanvas mc = new  MessageCanvas(this, display);				
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);										
		mc.setFont(f);
		mc.addImage(mc.getWidth() - iconImage.getWidth() - 5, mc.getHeight() - iconImage.getHeight() - 5, iconImage, Graphics.TOP | Graphics.LEFT);						
		mc.addText(2, 2, TOP_SCORE_TEXT, Graphics.TOP | Graphics.LEFT);
		mc.addText(2, 20, "" + aScore, Graphics.TOP | Graphics.LEFT);
		// SCORE_LOCAL is the marker for returning to the scores menu after
		// viewing any local top score.
		pendingScreen = SCORE_LOCAL;
		
		mc.setTimeout(2000);
		mc.displayMode= 0;
		mc.start();
		display.setCurrent(mc);	
	}
	

	public void showClassicScore()
	{
		showTopScore(topScoreClassic);
	}
	public void showCollectorScore()
	{
		showTopScore(topScoreCollector);
	}
	
	/**
	 * Stops the connecting screen and fetcher before showing the result. A null response or one
	 * reading FAIL becomes Scores / not / available.
	 */
	public void showScores(String aScoreText)
	{
		if (scoreScreen != null)
		{
				scoreScreen.stop();
		}
		scoreScreen = null;
		if (scoreLoader != null)
			scoreLoader.stop();
		scoreLoader = null;
		try {
			iconImage = loadImage("/d.01b");
		} catch (Exception e)
		{}
		System.gc();
		
	
		String title = "";
		String scoreA = "";
		String scoreB = "";
		if (aScoreText == null || aScoreText.trim().equals("FAIL"))
		{
			title = SCORES_TEXT;
			scoreA = NOT_TEXT;
			scoreB = AVAILABLE_TEXT;
			
		}
		else
		{	
			// Other responses hold three newline-terminated lines: title, first score and second
			// score. Lines that are missing show empty.
			aScoreText += "\n\n\n";
			// The appended newlines make each indexOf succeed. For Top\n100\n the text becomes
			// Top\n100\n\n\n\n, which gives the title Top, a first score of 100 and an empty
			// second score.
			int ix1 = aScoreText.indexOf('\n');
			title = aScoreText.substring(0, ix1);
			int ix2 = aScoreText.indexOf('\n', ix1+1);
			scoreA = aScoreText.substring(ix1+ 1, ix2);
			int ix3 = aScoreText.indexOf('\n', ix2+ 1);
			scoreB = aScoreText.substring(ix2+ 1, ix3);		
			
		}
		/*
		 * Show scores
		 */
		
		MessageCanvas mc = new  MessageCanvas(this, display);
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);										
		mc.setFont(f);
		mc.addImage(mc.getWidth() - iconImage.getWidth() - 5, mc.getHeight() - iconImage.getHeight() - 5, iconImage, Graphics.TOP | Graphics.LEFT);						
		mc.addText(2, 2, title, Graphics.TOP | Graphics.LEFT);
		mc.addText(2, 18, scoreA, Graphics.TOP | Graphics.LEFT);
		mc.addText(2, 34, scoreB, Graphics.TOP | Graphics.LEFT);
		// Dismissal returns to the Global scores menu.
		pendingScreen = SCORE_GLOBAL;		
		/*
		 * timeout after 3 secs
		 */
		mc.setTimeout(3000);
		mc.displayMode= 0;
		mc.start();
		display.setCurrent(mc);
	}
	/**
	 * Same save, confirm and return-to-Options steps as setSound; the index is one of the SUBMIT_
	 * values.
	 */
	public void setSubmitMode(int anIndex)
	{
		submitMode = anIndex;
		saveRecords();
		alert = new Alert(gameTitle, DONE_TEXT, null, AlertType.CONFIRMATION);
		alert.setTimeout(2000);
		menu.showMenu(MenuScreen.MENU_PLAY);
		display.setCurrent(alert, menu.getList());
	}
	

	/*
	 * score list management
	 */

	public void showScoreList(int mode)
	{
		if (scoreScreen == null)
			scoreScreen = new ConnectingCanvas();
		scoreScreen.start();
		display.setCurrent(scoreScreen);	
		if (scoreLoader == null)
			scoreLoader = new ScoreFetcher(this, mode);
		scoreLoader.start();			
	}	
	public void showNameInput()
	{
		IdentityForm iForm = new IdentityForm(this, NAME_TEXT, playerName);
		display.setCurrent(iForm);	
	}
	public void showLocationInput()
	{
		IdentityForm iForm = new IdentityForm(this, LOCATION_TEXT, playerLocation);
		display.setCurrent(iForm);	
	}

	/**
	 * Saves the level at once, without a confirmation or a screen change.
	 */
	public void setLevel(int aLevel)
	{
		level = aLevel;
		saveRecords();
	}
	public int getGameMode() {
		return gameMode;
		
	}
	/**
	 * Returns the row of the current setting in the Sound menu: 0 for on, 1 for off.
	 */
	public int getSoundIndex() {
		if (soundOn)
			return 0;
		
		return 1;
	}

	/**
	 * Any state-change exception is ignored, so notifyDestroyed always runs.
	 */
	public void quit()
	{
		try {
			destroyApp(false);
		} catch (MIDletStateChangeException e)
		{}
		notifyDestroyed();
	}

	/**
	 * The key decides which field receives the input; any other key saves nothing new but
	 * still stores the records.
	 */
	public void saveInput(String key, String value)
	{
		if (key.equals(NAME_TEXT))
			playerName = value;
		else if (key.equals(LOCATION_TEXT))
			playerLocation = value;
			
		saveRecords();
		
		alert = new Alert(gameTitle, DONE_TEXT, null, AlertType.CONFIRMATION);
		alert.setTimeout(2000);
		menu.showMenu(MenuScreen.MENU_IDENTITY);
		display.setCurrent(alert, menu.getList());
	}
	
	/**
	 * pendingScreen decides where to go after a message canvas times out; SCORE_NEW_BEST marks a
	 * new personal best from a finished game.
	 */
	public void onScoreDismissed()
	{		
		if (pendingScreen == SCORE_NEW_BEST)
		{
			/*
			 * Submit
			 */
			if (networkAware && !(submitMode == SUBMIT_NEVER))
			{
				ScoreSubmitter submitter = new ScoreSubmitter(
						playerName, 
						playerLocation, 
						level, 
						getGameMode(), 
						currentScore);
				submitter.submit();	
			}			
			showMenuOrResume();
		}
		else if (pendingScreen == SCORE_LOCAL)
		{
			showMenu(MenuScreen.MENU_SCORES);
		}
		else if (pendingScreen == SCORE_GLOBAL)
		{
			showMenu(MenuScreen.MENU_GLOBAL);
		}
		else
		{
			showMenuOrResume();
		}
	}

	/**
	 * Stops and drops the game canvas, and keeps the final frame for Last view and the score for
	 * later submission. A new main menu with Last view is built first, because the alert path
	 * needs its list as the next screen.
	 */
	public void onGameOver(int aScore, Image anImage)
	{
		try {
			iconImage = loadImage("/d.01b");
		} catch (Exception e)
		{}

		if (gameCanvas != null)
			gameCanvas.stopGame();
		gameCanvas = null;		
		System.gc();
		gameImage = anImage;
		currentScore = aScore;
		
	    menu = new MenuScreen(this, display);		
		menu.showMenu(MenuScreen.MENU_MAIN);
		menu.setHasLastView(true);
		boolean isGreatestScore = false;
		int currentTopScore = 0;
		if (gameMode == CaveCanvas.MODE_CLASSIC)
			currentTopScore = topScoreClassic;
		else
			currentTopScore = topScoreCollector;
		
		// Only a strictly higher score counts: with a stored top of 120, a score of 120 is not a
		// new best and 121 is saved.
		if (aScore > currentTopScore)
		{
			isGreatestScore = true;
			if (gameMode == CaveCanvas.MODE_CLASSIC)
				topScoreClassic = aScore;
			else
				topScoreCollector = aScore;
				
			saveRecords();
		}

		
		// A new best shows a message canvas and leaves submission to onScoreDismissed. Any other
		// score gets a 2 second alert leading to the main menu.
		if (isGreatestScore)
		{
			MessageCanvas mc = new  MessageCanvas(this, display);										
			mc.addImage(mc.getWidth() - iconImage.getWidth() - 5, mc.getHeight() - iconImage.getHeight() - 5, iconImage, Graphics.TOP | Graphics.LEFT);						
			mc.addText(2, 2, TOP_SCORE_TEXT, Graphics.TOP | Graphics.LEFT);
			mc.addText(2, 20, "" + aScore, Graphics.TOP | Graphics.LEFT);
			pendingScreen = SCORE_NEW_BEST;
			
			mc.setTimeout(2000);
			mc.displayMode= 0;
			mc.start();
			display.setCurrent(mc);		
		}
		else
		{
			alert = new Alert(gameTitle, GAME_OVER_TEXT + aScore, null, AlertType.INFO);
			alert.setTimeout(2000);	
			display.setCurrent(alert, menu.getList());
		
			/*
			 * Submit
			 */
			if (networkAware && (submitMode == SUBMIT_ALWAYS))
			{
				ScoreSubmitter submitter = new ScoreSubmitter(
						playerName, 
						playerLocation, 
						level, 
						getGameMode(), 
						aScore);
				submitter.submit();	
			}
		}
	}
	
	protected void pauseApp()
	{
	}
	
	/*
	 * Called by application manager on startup/restart
	 */
	protected void startApp() throws MIDletStateChangeException
	{		
		if (display.getCurrent() == null)
		{
			try {
				splashImage = loadImage("/e.01b");

			} catch (Exception e)
			{}		
			System.gc();
			
			
			MessageCanvas mc = new  MessageCanvas(this, display);
			mc.addImage(0,0, splashImage, Graphics.TOP | Graphics.LEFT);
			mc.setTimeout(3000);
			mc.displayMode = 1;
			mc.start();
	        display.setCurrent(mc);	        
	        
		}
		else
		{
			showMenuOrResume();		
		}
	}

	/*
	 * Called by application manager on terminate.
	 */
	protected void destroyApp(boolean arg0)
    		throws MIDletStateChangeException 
	{}

	/**
	 *  Loads an image resource
	 */
	public Image loadImage(String aName) throws Exception
	{
		InputStream is = this.getClass().getResourceAsStream(aName);
		DataInputStream dis = new DataInputStream(is);
		dis.skipBytes(6);
		int width = dis.readInt();
		int height = dis.readInt();    
		dis.skipBytes(2);
		  
		//read in pixels
		short[] data = new short[width * height];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (short) dis.readUnsignedShort();
		}		
		dis.close();
		dis = null;
		is = null;
		System.gc();		
		Image image = Image.createImage(width, height);
		DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(data, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);		
		data = null;
		System.gc();
		return image;
	}
	
	
	/**
	 * Load the preferences from persistent record store
	 */
	public void loadRecords()
	{
		String textValue = null;
		
		RecordStore rs = null;
		int t = -1;
		
		try
		{
			rs = RecordStore.openRecordStore(recordStoreName, true);
			if (rs.getNumRecords() == 1)
			{
				byte[] p = rs.getRecord(1);
				int n = 1;
				textValue = new String(p);
				int index = -1;
				t = 0;

				// n is the 1-based field number; for example, a fourth field of 5 sets level to 5.
				while((index = textValue.indexOf('\n', t)) != -1)
				{
					String value = textValue.substring(t, index);
					
					switch(n)
					{
						case 1:
								startTime = Long.parseLong(value);
							break;								
						case 2:
							topScoreClassic = Integer.parseInt(value);
							break;
						case 3:
							topScoreCollector= Integer.parseInt(value);
							break;
						case 4:
							level= Integer.parseInt(value);
							break;
						case 5:
							gameMode = Integer.parseInt(value);	
							break;
						case 6:
							playerName = value;
							break;
						case 7:
							playerLocation = value;
							break;
						case 8:
							// Sound is on only when the trimmed text equals on.
							soundOn = value.trim().equals(ON_TEXT);
							if (soundOn)
								soundStatus = ON_TEXT;
							else
								soundStatus = OFF_TEXT;	
							break;
						case 9:
							submitMode = Integer.parseInt(value.trim());
							break;
					}		
					value = null;
					t = index + 1;
					n++;
					p= null;
					System.gc();
				}
				
			}else
				resetDefaults();
			
			rs.closeRecordStore();
		}
		catch(Exception rre)
		{
			resetDefaults();
		}
		textValue = null;
		System.gc();
	}
	
	/*
	 * Saves the preferences to persistent storage
	 */	
	public void saveRecords()
	{
		try
		{
			byte[] b = null;
			String s = null;
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			
			//write to record
			s = 	startTime +"\n" 
					+ topScoreClassic + "\n" 
					+ topScoreCollector + "\n" 
					+ level + "\n"
					+ gameMode + "\n"
					+ playerName + "\n"
					+ playerLocation + "\n"
					+ soundStatus + "\n"
					+ submitMode + "\n";

			b = s.getBytes();
			if (rs.getNumRecords() < 1)
			{
				rs.addRecord(b, 0, b.length);
			}
			else
			{
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		}
		catch(Exception rre){}
		System.gc();
	}

	
}
