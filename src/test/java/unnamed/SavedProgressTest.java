/*
 * Runs the game twice against record stores kept as files under a temporary user.home, to check
 * that progress survives a restart. The tests share the static menu and the running MIDlet and
 * depend on one another, so they run in name order. t1 saves and restarts, t2 continues from the
 * saved level, and t3 resets progress through the new-game confirmation.
 */
package unnamed;

import static org.junit.Assert.*;

import MAIN.CMIDlet;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** MicroEmulator keeps its record stores in files under user.home, as between two starts of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedProgressTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	static MenuCanvas menu;

	@BeforeClass
	public static void inAnEmptyHome() {
		// This must be set before the first start, so the store files land in the empty folder.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	static MenuCanvas start() {
		return Phone.start("--rms", "file");
	}

	static MenuCanvas pauseMenu(BlockDropCanvas game) {
		game.keyPressed(Canvas.KEY_POUND);
		Phone.waitFor("the pause menu", () -> Phone.current() instanceof MenuCanvas);
		return (MenuCanvas) Phone.current();
	}

	@Test
	public void t1QuitAndStartAgainReadsTheStoreBack() {
		menu = start();
		CMIDlet first = CMIDlet.instance;
		Phone.select(menu, 4);
		Phone.menuAction(menu, Canvas.FIRE);
		assertFalse("sound off", first.soundEnabled);
		// Finishes level 1 and starts level 2, so the saved state holds levelIndex 1 and a score
		// above zero.
		BlockDropCanvas game = Phone.play(Phone.finishLevel(Phone.play(Phone.newGame(menu))));
		long score = first.score;
		String highScores = Arrays.toString(first.highScores);
		// "ВЫХОД" from the pause menu
		MenuCanvas pause = pauseMenu(game);
		// One UP from the pause menu's starting selection reaches the exit item.
		Phone.menuAction(pause, Canvas.UP);
		assertEquals("ВЫХОД", pause.menuItems[pause.selectedItem]);
		Phone.menuAction(pause, Canvas.FIRE);
		// A change in the bridge's current MIDlet shows the first instance has closed.
		Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != first);

		menu = start();
		CMIDlet midlet = CMIDlet.instance;
		assertNotSame(first, midlet);
		assertEquals(1, midlet.levelIndex);
		assertEquals(score, midlet.score);
		assertEquals(highScores, Arrays.toString(midlet.highScores));
		assertFalse(midlet.soundEnabled);
		// With a store present, the menu has one more item, lastItem 6 instead of 5 on a first
		// start, and the continue item starts selected.
		assertEquals("ПРОДОЛЖИТЬ", menu.menuItems[menu.selectedItem]);
		assertEquals(6, menu.lastItem);
	}

	@Test
	public void t2ContinueOpensTheSavedLevel() {
		long score = CMIDlet.instance.score;
		assertTrue(score > 0);
		// FIRE on the selected continue item opens level 2 with the saved score.
		Phone.menuAction(menu, Canvas.FIRE);
		BlockDropCanvas game = Phone.briefing();
		assertEquals("УРОВЕНЬ #2", "УРОВЕНЬ #" + (CMIDlet.instance.levelIndex + 1));
		assertEquals(score, game.score);
	}

	@Test
	public void t3NewGameAsksBeforeItStartsOver() {
		CMIDlet midlet = CMIDlet.instance;
		long score = midlet.score;
		BlockDropCanvas game = Phone.play(Phone.briefing());
		MenuCanvas pause = pauseMenu(game);
		Phone.select(pause, 5);
		Phone.menuAction(pause, Canvas.FIRE);
		// Choosing a new game asks first, with the negative answer selected, and FIRE on it closes
		// the question and changes nothing.
		assertTrue(pause.confirmMode);
		assertEquals("НЕТ", pause.confirmLabels[pause.selectedItem]);
		Phone.menuAction(pause, Canvas.FIRE);
		assertFalse(pause.confirmMode);
		assertSame(pause, Phone.current());
		assertEquals(score, midlet.score);
		assertEquals(1, midlet.levelIndex);

		Phone.select(pause, 5);
		Phone.menuAction(pause, Canvas.FIRE);
		Phone.menuAction(pause, Canvas.DOWN);
		assertEquals("ДА", pause.confirmLabels[pause.selectedItem]);
		// Confirming must open a different game and reset both the level and the score to zero.
		pause.keyPressed(pause.getKeyCode(Canvas.FIRE));
		Phone.waitFor("level 1", () -> Phone.current() instanceof BlockDropCanvas && Phone.current() != game);
		BlockDropCanvas level1 = Phone.briefing();
		assertEquals(0, midlet.levelIndex);
		assertEquals(0, midlet.score);
		assertEquals(0, level1.score);
	}
}
