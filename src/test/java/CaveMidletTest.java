import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the game in MicroEmulator with no window: each test makes a new CaveMidlet, works it as the
 * menus do and reads the screen that Display holds, the record store and the score server stand-in.
 */
public class CaveMidletTest
{
	private CaveMidlet m;
	private Display display;
	/**
	 * Screen that fire last acted on; next skips it, otherwise a test would get back the same list
	 * before the midlet has replaced it.
	 */
	private Displayable used;
	private HttpServer server;

	@BeforeClass
	public static void phone()
	{
		// Started once per class; Display and RecordStore need the emulator running, and "--rms
		// memory" keeps the record stores off disk.
		org.microemu.app.Headless.main(new String[]{"--rms", "memory"});
	}

	@Before
	public void fresh() throws Exception
	{
		try {
			// Removing the store gives each test the defaults; the exception when no store exists
			// yet is ignored.
			RecordStore.deleteRecordStore("A7");
		} catch (Exception e) {}
		// Port 0 lets the system pick a free port, read back below for the proxy and for
		// topScores.
		server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		m = new CaveMidlet();
		display = Display.getDisplay(m);
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Waits for a screen of the given type, other than the one last acted on. */
	private Displayable next(Class<?> type) throws Exception
	{
		// Up to 100 polls 50 ms apart, about five seconds, before the test fails and reports which
		// screen is showing.
		for (int i = 0; i < 100; i++)
		{
			Displayable d = display.getCurrent();
			if (type.isInstance(d) && d != used)
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no new " + type.getSimpleName() + ", showing " + display.getCurrent());
	}

	private static Object call(Object o, Class<?> c, String method) throws Exception
	{
		// getDeclaredMethod finds only methods declared on c itself, so callers pass the declaring
		// class; the method must take no arguments.
		Method f = c.getDeclaredMethod(method);
		f.setAccessible(true);
		return f.invoke(o);
	}

	/**
	 * MIDP command types start at 1, so no command matches 0 and fire falls back to
	 * List.SELECT_COMMAND.
	 */
	private static final int SELECT = 0;

	/** Fires the screen's command of that type, or the list's select command, as the phone does. */
	private void fire(Displayable d, int type) throws Exception
	{
		// Set before firing so that the following next call waits for a different screen.
		used = d;
		Command command = List.SELECT_COMMAND;
		// The last command of the requested type wins; with no match the list's select command is
		// sent.
		for (Object c : (Vector<?>) call(d, Displayable.class, "getCommands"))
			if (((Command) c).getCommandType() == type)
				command = (Command) c;
		((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(command, d);
	}

	/**
	 * Gives "title:first,second,…", for example "High scores:Classic score,Collector score", so a
	 * whole menu can be checked in one assert.
	 */
	private static String labels(List l)
	{
		String s = l.getTitle() + ":";
		for (int i = 0; i < l.size(); i++)
			s += (i > 0 ? "," : "") + l.getString(i);
		return s;
	}

	private void choose(String... path) throws Exception
	{
		for (String label : path)
		{
			List l = (List) next(List.class);
			// Searches from the end, so the last entry with that label is chosen; i reaches -1
			// when it is missing, and the assert message lists the menu.
			int i = l.size() - 1;
			while (i >= 0 && !l.getString(i).equals(label))
				i--;
			assertTrue(label + " in " + labels(l), i >= 0);
			// Marks the entry as selected, as the phone's cursor would, before the select command
			// is fired.
			l.setSelectedIndex(i, true);
			fire(l, SELECT);
		}
	}

	private String menu() throws Exception
	{
		return labels((List) next(List.class));
	}

	private static String text(Displayable d) throws Exception
	{
		// Joins the text of each item, so every item of the form must be a StringItem or the cast
		// fails.
		if (d instanceof Form)
		{
			String s = "";
			for (int i = 0; i < ((Form) d).size(); i++)
				s += ((StringItem) ((Form) d).get(i)).getText();
			return s;
		}
		// Any other screen is taken to be a MessageCanvas; the toString of its private texts field
		// gives the "[Top score, 42]" form that the tests compare.
		Field f = MessageCanvas.class.getDeclaredField("texts");
		f.setAccessible(true);
		return f.get(d).toString();
	}

	private static int[] header(Canvas c)
	{
		// Paints the canvas off screen at its own size and keeps only the top 32 rows, width * 32
		// ints, so two headers can be compared pixel for pixel.
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		int[] rgb = new int[c.getWidth() * 32];
		if (c instanceof CaveCanvas)
			((CaveCanvas) c).paint(img.getGraphics());
		else
			((ScoreCanvas) c).paint(img.getGraphics());
		img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), 32);
		return rgb;
	}

	/** Paints the game until it ends, as its own loop does on a phone. */
	private void playToEnd() throws Exception
	{
		// Each paint call advances the game one step; the loop ends once the midlet drops this
		// canvas, or after 1000 paints.
		CaveCanvas c = m.gameCanvas;
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		for (int i = 0; i < 1000 && m.gameCanvas == c; i++)
			c.paint(img.getGraphics());
		assertNull("game over", m.gameCanvas);
	}

	private String topScores(int mode) throws Exception
	{
		URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/games/topscore.php?mode=" + mode);
		// NO_PROXY makes the request reach the server directly rather than through the proxy
		// properties set for the game.
		try (InputStream in = url.openConnection(java.net.Proxy.NO_PROXY).getInputStream())
		{
			// "\\A" matches only at the start of input, so one token is the whole answer body.
			return new Scanner(in).useDelimiter("\\A").next();
		}
	}

	private String[] record() throws Exception
	{
		// false opens an existing store only and throws if none exists; record 1 holds
		// newline-separated fields: 0 the start time, 2 the collector top score, 5 the name, 6 the
		// location.
		RecordStore rs = RecordStore.openRecordStore("A7", false);
		String s = new String(rs.getRecord(1));
		rs.closeRecordStore();
		return s.split("\n");
	}

	@Test
	public void startShowsSplashThenMainMenu() throws Exception
	{
		m.startApp();
		next(MessageCanvas.class);
		assertEquals(128, m.splashImage.getWidth());
		assertEquals("Cave 2:New game,Options,Instructions,High scores,About,Quit", menu());
	}

	@Test
	public void newGameEndsWithTopScoreKeptThenLastView() throws Exception
	{
		m.showMenuOrResume();
		choose("New game");
		next(CaveCanvas.class);
		playToEnd();
		assertTrue(m.topScoreCollector > 0);
		assertEquals("[Top score, " + m.topScoreCollector + "]", text(next(MessageCanvas.class)));
		assertTrue(menu().startsWith("Cave 2:Last view,New game"));
		assertEquals("" + m.topScoreCollector, record()[2]);

		choose("Last view");
		ScoreCanvas last = (ScoreCanvas) next(ScoreCanvas.class);
		last.keyPressed(last.getKeyCode(Canvas.FIRE));
		assertTrue(menu().startsWith("Cave 2:Last view"));
	}

	@Test
	public void heldKeyMakesTheWormRise() throws Exception
	{
		int[] y = new int[2];
		m.showMenuOrResume();
		for (int held = 0; held < 2; held++)
		{
			m.showGame();
			CaveCanvas c = m.gameCanvas;
			if (held == 1)
				c.keyPressed(c.getKeyCode(Canvas.FIRE));
			Image img = Image.createImage(c.getWidth(), c.getHeight());
			for (int i = 0; i < 3; i++)
				c.paint(img.getGraphics());
			c.stopGame();
			// Column 46 of the game's buffer; y counts rows from the top until the first pixel
			// whose RGB part is zero, and mask 0xffffff drops alpha.
			int[] column = new int[c.getBufferImage().getHeight()];
			c.getBufferImage().getRGB(column, 0, 1, 46, 0, 1, column.length);
			while ((column[y[held]] & 0xffffff) != 0)
				y[held]++;
		}
		// A held key must leave that row at least six pixels higher than without it.
		assertTrue("worm at " + y[1] + " with a key held, " + y[0] + " without", y[1] < y[0] - 5);
	}

	@Test
	public void headerAndLastViewShowTheGameModesTopScore() throws Exception
	{
		m.showMenuOrResume();
		m.topScoreClassic = m.topScoreCollector = 900;
		m.gameMode = 0;
		m.showGame();
		int[] shows900 = header(m.gameCanvas);
		playToEnd();
		choose("Last view");
		ScoreCanvas last = (ScoreCanvas) next(ScoreCanvas.class);
		int[] lastShows900 = header(last);

		// Checks that the last view's header shows the top score of the current game mode: 900 for
		// Classic with Collector at 1, then again with the values swapped and mode 1.
		m.topScoreCollector = 1;
		assertArrayEquals("Last view, Classic", lastShows900, header(last));
		m.gameMode = 1;
		m.topScoreClassic = 1;
		m.topScoreCollector = 900;
		assertArrayEquals("Last view, Collector", lastShows900, header(last));

		for (int mode = 0; mode < 2; mode++)
		{
			m.gameMode = mode;
			m.topScoreClassic = mode == 0 ? 900 : 1;
			m.topScoreCollector = mode == 0 ? 1 : 900;
			m.showGame();
			assertArrayEquals("game header, mode " + mode, shows900, header(m.gameCanvas));
			m.gameCanvas.stopGame();
		}
	}

	@Test
	public void optionsAreSavedAndReadBack() throws Exception
	{
		m.showMenuOrResume();
		choose("Options", "Game mode", "Classic mode");
		choose("Sound", "Sound off");
		choose("Submit options", "Never submit");
		choose("Identity", "My name");
		Form name = (Form) next(Form.class);
		((TextField) name.get(0)).setString("Zed");
		fire(name, Command.BACK);
		choose("My location");
		Form location = (Form) next(Form.class);
		((TextField) location.get(0)).setString("Leeds");
		fire(location, Command.BACK);
		fire(next(List.class), Command.BACK);
		choose("Level");
		LevelSelectCanvas level = (LevelSelectCanvas) next(LevelSelectCanvas.class);
		// One UP then OK moves the default level 5 to 6 and keeps it; the second UP is left with
		// BACK, so the level stays 6.
		level.keyPressed(level.getKeyCode(Canvas.UP));
		fire(level, Command.OK);
		choose("Level");
		level = (LevelSelectCanvas) next(LevelSelectCanvas.class);
		level.keyPressed(level.getKeyCode(Canvas.UP));
		fire(level, Command.BACK);
		next(List.class);

		// A second midlet reads back what the first one saved in the store.
		CaveMidlet again = new CaveMidlet();
		again.loadRecords();
		assertEquals(0, again.getGameMode());
		assertEquals(1, again.getSoundIndex());
		assertEquals("off", again.soundStatus);
		assertEquals(CaveMidlet.SUBMIT_NEVER, again.getSubmitMode());
		assertEquals(6, again.level);
		assertEquals("Zed", record()[5]);
		assertEquals("Leeds", record()[6]);
	}

	@Test
	public void missingRecordGivesDefaults() throws Exception
	{
		m.loadRecords();
		assertEquals(-1, m.startTime);
		assertEquals(5, m.level);
		assertEquals(1, m.getGameMode());
		assertEquals(0, m.getSoundIndex());
		assertEquals(CaveMidlet.SUBMIT_MY_NAME, m.getSubmitMode());
		m.saveRecords();
		assertArrayEquals(new String[]{"-1", "0", "0", "5", "1", "Unknown", "Unknown", "on", "1"}, record());
	}

	@Test
	public void levelStaysWithinOneToNine() throws Exception
	{
		m.showMenuOrResume();
		m.level = 8;
		// UP is 1 and DOWN is 6 in MIDP, so the step of 5 gives exactly two passes: UP, then DOWN.
		for (int key = Canvas.UP; key <= Canvas.DOWN; key += Canvas.DOWN - Canvas.UP)
		{
			m.showLevelSelect();
			LevelSelectCanvas level = (LevelSelectCanvas) next(LevelSelectCanvas.class);
			// Nine presses from 8 would pass 9, and nine more from 9 would pass 1, so these pin
			// the level to the range 1 to 9.
			for (int i = 0; i < 9; i++)
				level.keyPressed(level.getKeyCode(key));
			fire(level, Command.OK);
			assertEquals(key == Canvas.UP ? 9 : 1, m.level);
		}
	}

	@Test
	public void instructionsFollowGameModeAndNetwork() throws Exception
	{
		m.showMenuOrResume();
		choose("Instructions");
		Form instructions = (Form) next(Form.class);
		assertEquals(CaveMidlet.INSTRUCTIONS_COLLECT_TEXT + CaveMidlet.VIEW_SCORES_TEXT, text(instructions));
		fire(instructions, Command.BACK);
		m.gameMode = 0;
		m.networkAware = false;
		choose("Instructions");
		assertEquals(CaveMidlet.INSTRUCTIONS_TEXT, text(next(Form.class)));
	}

	@Test
	public void localHighScores() throws Exception
	{
		m.showMenuOrResume();
		m.topScoreClassic = 42;
		choose("High scores", "Classic score");
		assertEquals("[Top score, 42]", text(next(MessageCanvas.class)));
		assertEquals("High scores:Classic score,Collector score,Global scores", menu());
	}

	@Test
	public void submittedBestShowsInGlobalScores() throws Exception
	{
		m.showMenuOrResume();
		// The '&' and the space in the name must survive encoding and the server's decoding to
		// come back intact in the score list.
		m.saveInput(CaveMidlet.NAME_TEXT, "A&B c");
		next(List.class);
		m.showGame();
		playToEnd();
		next(MessageCanvas.class);
		next(List.class);
		choose("High scores", "Global scores", "Collector");
		assertEquals("[Collector, 1. A&B c (Unknown) " + m.topScoreCollector + ", 2. -]", text(next(MessageCanvas.class)));
		assertEquals("Global scores:Classic,Collector", menu());
		m.showScoreList(0);
		assertEquals("[Classic, 1. -, 2. -]", text(next(MessageCanvas.class)));
		next(List.class);
	}

	@Test
	public void eachSubmitModeSendsWhatItSays() throws Exception
	{
		m.showMenuOrResume();
		int[][] cases = {
			// submit mode, score (the top score is 50), scores the server then holds
			{CaveMidlet.SUBMIT_NEVER, 60, 0},
			{CaveMidlet.SUBMIT_MY_NAME, 10, 0},
			{CaveMidlet.SUBMIT_MY_NAME, 70, 1},
			{CaveMidlet.SUBMIT_ALWAYS, 20, 2},
		};
		for (int[] c : cases)
		{
			m.topScoreCollector = 50;
			m.setSubmitMode(c[0]);
			next(List.class);
			// With the top score at 50, a higher score shows the top-score screen and a lower one
			// a "Game over" alert.
			m.onGameOver(c[1], null);
			if (c[1] > 50)
				assertEquals("[Top score, " + c[1] + "]", text(next(MessageCanvas.class)));
			else
				assertEquals("Game over:\n" + c[1], ((Alert) next(Alert.class)).getString());
			next(List.class);
			String top = topScores(1);
			// Splitting on "(Unknown)", the default location, counts the stored entries: with
			// SUBMIT_MY_NAME, 10 (below 50) is not sent and 70 is; with SUBMIT_ALWAYS, 20 is sent,
			// giving 0, 0, 1 and 2.
			assertEquals(top, c[2], top.split("\\(Unknown\\)").length - 1);
		}
		assertTrue(topScores(1).contains(" 70\n2. Unknown (Unknown) 20\n"));
	}

	@Test
	public void submissionEncodesValues()
	{
		assertEquals("A%26B+c.%2f%e9", ScoreSubmitter.urlEncode("A&B c./\u00e9"));
	}

	@Test
	public void scoreAnswersAreShownOrNotAvailable() throws Exception
	{
		m.showMenuOrResume();
		m.showScores("Title\nFirst\nSecond\n");
		assertEquals("[Title, First, Second]", text(next(MessageCanvas.class)));
		next(List.class);
		m.showScores("FAIL\n");
		// A "FAIL" answer shows the not-available text rather than the answer's lines.
		assertEquals("[Scores, not, available]", text(next(MessageCanvas.class)));
		next(List.class);
		// With the server stopped the request fails, and the same not-available text follows.
		server.stop(0);
		m.showScoreList(1);
		assertEquals("[Scores, not, available]", text(next(MessageCanvas.class)));
		assertEquals("Global scores:Classic,Collector", menu());
	}

	@Test
	public void aboutNamesLicenseeAndDaysLeft() throws Exception
	{
		m.versionString = "1.2";
		m.showMenuOrResume();
		choose("About");
		Form about = (Form) next(Form.class);
		assertEquals("Cave 2 (1.2)\n" + CaveMidlet.COPYRIGHT_TEXT + CaveMidlet.NON_COMMERCIAL_TEXT, text(about));
		fire(about, Command.BACK);
		m.licenseeName = "Acme";
		m.lifetimeHours = "72";
		// startTime is counted in minutes; started 60 minutes ago with 72 hours of life, 71 hours
		// remain, shown as 2 day(s).
		m.startTime = System.currentTimeMillis() / 60000 - 60;
		choose("About");
		assertTrue(text(next(Form.class)).endsWith(" by Acme. Game expires in 2 day(s)"));
	}

	@Test
	public void gamePastItsLifetimeDoesNotStart() throws Exception
	{
		m.showMenuOrResume();
		m.lifetimeHours = "-1";
		// With lifetime "-1" the game screen still appears, but no start time is recorded.
		m.showGame();
		((CaveCanvas) next(CaveCanvas.class)).stopGame();
		assertEquals(-1, m.startTime);
		m.lifetimeHours = "2";
		m.showGame();
		m.gameCanvas.stopGame();
		assertEquals("" + m.startTime, record()[0]);
		// 121 minutes back is past the 120-minute lifetime, so showGame gives the Expired menu.
		m.startTime -= 121;
		m.showGame();
		assertEquals("Cave 2:Expired,Quit", menu());
		choose("Expired");
		assertTrue(text(next(Form.class)).endsWith("expires in 0 day(s)"));
	}

	@Test
	public void networkUnawareHidesNetworkEntries() throws Exception
	{
		m.networkAwareProperty = "false";
		m.showMenuOrResume();
		choose("Options");
		assertEquals("Options:Game mode,Level,Sound", menu());
		// The Options list was already read by menu(), so the command is fired on the current
		// screen directly.
		fire(display.getCurrent(), Command.BACK);
		choose("High scores");
		assertEquals("High scores:Classic score,Collector score", menu());
	}

	@Test
	public void backReturnsOneLevel() throws Exception
	{
		m.showMenuOrResume();
		choose("Options", "Sound");
		fire(next(List.class), Command.BACK);
		assertEquals("Options", menu().split(":")[0]);
		fire(display.getCurrent(), Command.BACK);
		assertEquals("Cave 2", menu().split(":")[0]);
		choose("High scores", "Global scores");
		fire(next(List.class), Command.BACK);
		assertEquals("High scores", menu().split(":")[0]);
		fire(display.getCurrent(), Command.BACK);
		assertEquals("Cave 2", menu().split(":")[0]);
	}

	@Test
	public void quitLeavesTheGame() throws Exception
	{
		m.showMenuOrResume();
		choose("Quit");
		// Gives the emulator time to finish leaving the midlet before the check.
		Thread.sleep(300);
		assertNotSame("the phone went back to its launcher", m, MIDletBridge.getCurrentMIDlet());
	}
}
