package unnamed;

import MAIN.CMIDlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Test helper: runs the real MIDlet in MicroEmulator's headless mode, presses its keys and waits. */
public final class Phone {

	/** Starts the MIDlet and waits for the main menu, the splash over. */
	public static MenuCanvas start(String... extra) {
		launch(extra);
		// The menu is current during the splash too; firstLaunch turning false marks the splash
		// over.
		waitFor("the main menu", () -> current() instanceof MenuCanvas && !CMIDlet.instance.firstLaunch);
		return (MenuCanvas) current();
	}

	public static void launch(String... extra) {
		// Cleared so that current() gives null until the new MIDlet sets it, and no wait matches
		// the last run's screen.
		CMIDlet.instance = null;
		// 240 by 320 is the same size that draw() paints.
		List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320"));
		args.addAll(Arrays.asList(extra));
		// The MIDlet class comes after all the options.
		args.add("MAIN.CMIDlet");
		Headless.main(args.toArray(new String[0]));
	}

	/** "НАЧАТЬ" on the menu: waits for the game's briefing, loaded to 100. */
	public static BlockDropCanvas newGame(MenuCanvas menu) {
		select(menu, 5);
		menuAction(menu, Canvas.FIRE);
		return briefing();
	}

	public static BlockDropCanvas briefing() {
		waitFor("the briefing", () -> current() instanceof BlockDropCanvas && ((BlockDropCanvas) current()).loadProgress == 100);
		return (BlockDropCanvas) current();
	}

	/** 5 on the briefing: waits until the initial rows hang and play runs. */
	public static BlockDropCanvas play(BlockDropCanvas game) {
		game.keyPressed(Canvas.KEY_NUM5);
		waitFor("the initial rows", () -> game.lastFrameTime != 0);
		return game;
	}

	/** Reaches the level's goal, waits through the count down and the picture, presses 5: the next level's briefing. */
	public static BlockDropCanvas finishLevel(BlockDropCanvas game) {
		// The goal counts on top of the score saved before the level.
		game.score = CMIDlet.instance.score + game.goalScore;
		waitFor("НАЖМИТЕ 5", () -> game.dropProgress == -1 && game.showingPrompt);
		game.keyPressed(Canvas.KEY_NUM5);
		waitFor("the next level", () -> current() != game);
		return briefing();
	}

	/**
	 * Lays a field: every column 6 boxes of blue and yellow in a checkerboard, so no
	 * group of four, but the columns given as "x:boxes" from row 0 down ('0'-'7' the
	 * colours, D dynamite, B bomb, S stone). The hero stands empty-handed under column x.
	 */
	public static void field(BlockDropCanvas game, int x, String... columns) {
		BoardUnit[][] grid = new BoardUnit[game.columns][game.rows];
		// (c + r) % 2 alternates 2 and 3 along rows and columns alike.
		for (int c = 0; c < game.columns; c++)
			for (int r = 0; r < 6; r++) grid[c][r] = new BoardUnit((c + r) % 2 == 0 ? 2 : 3, c, r, game);
		for (String column : columns) {
			int c = Integer.parseInt(column.substring(0, column.indexOf(':')));
			String boxes = column.substring(column.indexOf(':') + 1);
			// A box's type is its index in the string, so D is 8, B is 9 and S is 10. Rows past
			// the string are cleared, so "x:" empties a column.
			for (int r = 0; r < game.rows; r++)
				grid[c][r] = r < boxes.length() ? new BoardUnit("01234567DBS".indexOf(boxes.charAt(r)), c, r, game) : null;
		}
		game.heldCount = 0;
		game.playerFrame = 0;
		game.playerColumn = x;
		game.dropProgress = 0;
		// The grid is indexed [column][row] and goes in after the hero is reset.
		game.grid = grid;
	}

	public static int height(BlockDropCanvas game, int x) {
		// This counts from row 0 up to the first gap; boxes below a gap are not counted.
		int r = 0;
		while (r < game.rows && game.grid[x][r] != null) r++;
		return r;
	}

	/** Holds a direction until the hero has walked one column, or for the given time. */
	public static void walk(BlockDropCanvas game, int gameAction, long millis) {
		int code = game.getKeyCode(gameAction);
		int from = game.playerColumn;
		game.keyPressed(code);
		// The deadline lets a test hold a key where he cannot move, as at an edge.
		long deadline = System.currentTimeMillis() + millis;
		while (game.playerColumn == from && System.currentTimeMillis() < deadline) pause(10);
		game.keyReleased(code);
		// Waits until the slide and the key are done, so the next step starts with him standing.
		waitFor("the hero to stand", () -> game.slideState == 0 && game.pendingKey == 0);
	}

	/** FIRE in the game, once the hero stands. */
	public static void fire(BlockDropCanvas game) {
		gameKey(game, game.getKeyCode(Canvas.FIRE));
	}

	public static Displayable current() {
		return CMIDlet.instance == null ? null : Display.getDisplay(CMIDlet.instance).getCurrent();
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 30000);
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// An AssertionError makes a timeout fail like any other assert.
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
			pause(20);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses a game action (Canvas.UP, FIRE, ...) on the menu and waits until its loop has taken it. */
	public static void menuAction(MenuCanvas menu, int gameAction) {
		menuKey(menu, menu.getKeyCode(gameAction));
	}

	/**
	 * The item must be one the menu has, or this never returns.
	 */
	public static void select(MenuCanvas menu, int item) {
		while (menu.selectedItem != item) menuAction(menu, Canvas.DOWN);
	}

	public static void menuKey(MenuCanvas menu, int keyCode) {
		menu.keyPressed(keyCode);
		// The menu loop sets keyCode back to 0 once it has taken the key.
		waitFor("the menu to take the key", () -> menu.keyCode == 0);
	}

	/** Presses and releases a key on the game and waits until its loop has taken it. */
	public static void gameKey(BlockDropCanvas game, int keyCode) {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		// The key is released at once; pendingKey back at 0 shows the loop still took it.
		waitFor("the game to take the key", () -> game.pendingKey == 0);
	}

	/** Paints a canvas onto a 240x320 image, as the phone's screen would show it. */
	public static Image draw(Consumer<Graphics> paint) {
		Image image = Image.createImage(240, 320);
		paint.accept(image.getGraphics());
		return image;
	}

	/** How many pixels of the given colour an area of the image holds. */
	public static int count(Image image, int x, int y, int w, int h, int rgb) {
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, x, y, w, h);
		int n = 0;
		// Alpha is masked off, so only the RGB part is compared.
		for (int p : pixels) if ((p & 0xFFFFFF) == rgb) n++;
		return n;
	}

	/** The colour that fontOrange draws in. */
	public static final int FONT = 0xFF8C00;
}
