/*
 * Drives the main menu with key presses on one MIDlet, started once for the whole class. It covers
 * selection wrapping, the sound toggle, and the About, Help and Records screens. The @After check
 * requires each test to leave screen 0 as the current display, because every test reuses the same
 * static menu.
 */
package unnamed;

import static org.junit.Assert.*;

import MAIN.CMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuCanvasTest {

	static MenuCanvas menu;

	@BeforeClass
	public static void startMidlet() {
		menu = Phone.start();
	}

	@After
	public void backOnTheMainMenu() {
		assertEquals(0, menu.screen);
		assertSame(menu, Phone.current());
	}

	/**
	 * Moves to the item by DOWN presses, opens it with FIRE and asserts the screen number it
	 * opened.
	 */
	void open(int item, int screen) {
		Phone.select(menu, item);
		Phone.menuAction(menu, Canvas.FIRE);
		assertEquals(screen, menu.screen);
	}

	@Test
	public void upAndDownWrapAround() {
		// UP from 5 wraps to 0 and DOWN from 0 wraps to 5, so DOWN lowers the index and UP raises
		// it, wrapping at both ends of the six items.
		Phone.select(menu, 5);
		Phone.menuAction(menu, Canvas.UP);
		assertEquals(0, menu.selectedItem);
		Phone.menuAction(menu, Canvas.DOWN);
		assertEquals(5, menu.selectedItem);
		Phone.menuAction(menu, Canvas.DOWN);
		assertEquals(4, menu.selectedItem);
		Phone.menuAction(menu, Canvas.UP);
		assertEquals(5, menu.selectedItem);
	}

	@Test
	public void soundTurnsOffAndOn() {
		CMIDlet midlet = CMIDlet.instance;
		assertEquals(Player.STARTED, midlet.music.getState());
		Phone.select(menu, 4);
		// Counts font pixels in the selected item's area on the right half near the bottom, to
		// compare with the label after the toggle.
		int on = Phone.count(Phone.draw(menu::paint), 120, 238, 120, 18, Phone.FONT);
		Phone.menuAction(menu, Canvas.FIRE);
		assertFalse(midlet.soundEnabled);
		assertNull(midlet.music);
		// "ЗВУК : ВЫКЛ." is wider than "ЗВУК : ВКЛ."
		int off = Phone.count(Phone.draw(menu::paint), 120, 238, 120, 18, Phone.FONT);
		assertTrue(off > on);
		Phone.menuAction(menu, Canvas.FIRE);
		assertTrue(midlet.soundEnabled);
		assertEquals(Player.STARTED, midlet.music.getState());
	}

	@Test
	public void aboutShowsThePictureThenTheCredits() {
		open(1, 1);
		Image about = Phone.draw(menu::paint);
		// The whole 200x120 area at (20, 100) must be in the picture's single colour.
		assertEquals(200 * 120, Phone.count(about, 20, 100, 200, 120, 0x60A060));
		// FIRE goes from screen 1 to the credits on screen 2, and the last FIRE returns to screen
		// 0, as @After expects.
		Phone.menuAction(menu, Canvas.FIRE);
		assertEquals(2, menu.screen);
		assertTrue(Phone.count(Phone.draw(menu::paint), 0, 30, 240, 240, Phone.FONT) > 300);
		Phone.menuAction(menu, Canvas.FIRE);
	}

	@Test
	public void helpScrollsUpAndStopsAtItsEnd() {
		open(2, 3);
		// This ends once scrollY is below -320 and has not moved over a 200 ms pause, which means
		// the scrolling has stopped.
		Phone.waitFor("the end of the help", () -> {
			int y = menu.scrollY;
			Phone.pause(200);
			return y < -320 && y == menu.scrollY;
		});
		Phone.menuAction(menu, Canvas.FIRE);
	}

	@Test
	public void recordsShowSevenScoresAndDashes() {
		open(3, 4);
		Image records = Phone.draw(menu::paint);
		// rows at (i + 2) * 320 / 9: 127200 first, "-" for the empty sixth and seventh
		int first = Phone.count(records, 60, 71 - 6, 120, 13, Phone.FONT);
		int sixth = Phone.count(records, 60, 248 - 6, 120, 13, Phone.FONT);
		int seventh = Phone.count(records, 60, 284 - 6, 120, 13, Phone.FONT);
		assertTrue(sixth > 0 && sixth == seventh);
		assertTrue(first > 5 * sixth);
		Phone.menuAction(menu, Canvas.FIRE);
	}
}
