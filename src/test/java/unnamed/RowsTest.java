/*
 * Checks how new rows enter level 1, with one game reused across the tests. Before each test, play
 * is started again if needed, because a game over brings back the level's briefing. A new row
 * enters at row 0 and pushes the boxes one row down, as the top box moving from grid[0][0] to
 * grid[0][1] shows.
 */
package unnamed;

import static org.junit.Assert.*;

import MAIN.CMIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RowsTest {

	static BlockDropCanvas game;

	@BeforeClass
	public static void startLevelOne() {
		Phone.newGame(Phone.start());
	}

	@Before
	public void playing() {
		game = Phone.briefing();
		// After a game over, the current canvas is a new briefing, so 5 is pressed again.
		if (game.showingBriefing) Phone.play(game);
	}

	@Test
	public void aRowComesInWhenTheTimerRunsOut() {
		Phone.field(game, 5);
		BoardUnit top = game.grid[0][0];
		// Leaves the drop timer 50 ms short of a full interval, so the row comes almost at once.
		game.dropProgress = game.dropInterval * 1000 - 50;
		Phone.waitFor("a new row", () -> Phone.height(game, 0) == 7);
		assertSame(top, game.grid[0][1]);
		assertNotSame(top, game.grid[0][0]);
	}

	@Test
	public void rowsComeInWhileTheFieldIsNearlyEmpty() {
		String[] oneRow = new String[game.columns];
		for (int x = 0; x < game.columns; x++) oneRow[x] = x + ":" + (x % 2 == 0 ? "2" : "3");
		Phone.field(game, 5, oneRow);
		// until row 3 is no longer half empty
		Phone.waitFor("rows down to row 3", () -> Phone.height(game, game.columns - 1) == 4);
		// The pause shows no further row arrives once every column holds four.
		Phone.pause(300);
		for (int x = 0; x < game.columns; x++) assertEquals(4, Phone.height(game, x));
	}

	@Test
	public void aRandomSlideDueAsTheFieldEmptiesLeavesRoomForARow() {
		String[] empty = new String[game.columns];
		for (int x = 0; x < game.columns; x++) empty[x] = x + ":";
		// Zeroing the event timer and its interval makes an event due at once on the empty field,
		// and a row must still arrive within 5 s.
		game.nextEventTime = 0;
		game.eventInterval = 0;
		Phone.field(game, 5, empty);
		Phone.waitFor("a row in the empty field", () -> Phone.height(game, 0) == 1, 5000);
	}

	@Test
	public void aRowPastTheBottomLosesAndTheLevelStartsAgain() {
		// A column of 23 boxes is full enough that the next row goes past the bottom, setting
		// gameState to 2.
		Phone.field(game, 5, "0:23232323232323232323232");
		game.dropProgress = game.dropInterval * 1000 - 50;
		Phone.waitFor("the game over", () -> game.gameState == 2);
		assertTrue("ПОПРОБУЙТЕ ЕЩЁ РАЗ", Phone.count(Phone.draw(game::paint), 0, 150, 240, 20, Phone.FONT) > 150);
		Phone.waitFor("the level again", () -> Phone.current() != game);
		assertTrue(Phone.briefing().showingBriefing);
		assertEquals(0, CMIDlet.instance.levelIndex);
	}
}
