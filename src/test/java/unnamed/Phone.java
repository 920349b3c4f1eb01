package unnamed;

import MAIN.CMIDlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
		waitFor("the main menu", () -> current() instanceof MenuCanvas && !CMIDlet.instance.soundEnabled);
		return (MenuCanvas) current();
	}

	public static void launch(String... extra) {
		CMIDlet.instance = null;
		List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320"));
		args.addAll(Arrays.asList(extra));
		args.add("MAIN.CMIDlet");
		Headless.main(args.toArray(new String[0]));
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

	public static void menuKey(MenuCanvas menu, int keyCode) {
		menu.keyPressed(keyCode);
		waitFor("the menu to take the key", () -> menu.keyCode == 0);
	}

	/** Presses and releases a key on the game and waits until its loop has taken it. */
	public static void gameKey(BlockDropCanvas game, int keyCode) {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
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
		for (int p : pixels) if ((p & 0xFFFFFF) == rgb) n++;
		return n;
	}

	/** The colour that fontOrange draws in. */
	public static final int FONT = 0xFF8C00;
}
