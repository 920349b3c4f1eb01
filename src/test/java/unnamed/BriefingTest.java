/*
 * Starts a game from the main menu and checks the level briefing. It checks that the briefing is
 * drawn, that its text still wraps with a word wider than the line, and that only 5 leaves it.
 * Play then begins with the level's initial rows filled in every column.
 */
package unnamed;

import static org.junit.Assert.*;

import MAIN.CMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BriefingTest {

	@Test
	public void fiveStartsTheLevelWithItsInitialRows() {
		BlockDropCanvas game = Phone.newGame(Phone.start());
		assertTrue(game.showingBriefing);
		assertEquals(0, CMIDlet.instance.levelIndex);
		assertTrue(game.briefingText.startsWith("СОБИРАЙТЕ"));
		Image briefing = Phone.draw(game::paint);
		assertTrue("УРОВЕНЬ #1 and the text", Phone.count(briefing, 0, 0, 240, 60, Phone.FONT) > 300);
		// The two colours together must fill the whole 238x18 strip at x 1, y 291, which shows the
		// bar is full once Phone.briefing has waited for loadProgress 100.
		assertEquals("the loading bar at 100", 238 * 18, Phone.count(briefing, 1, 291, 240 - 2, 18, 0x9696C8) + Phone.count(briefing, 1, 291, 240 - 2, 18, Phone.FONT));
		// a word wider than the line, of fewer letters than the line's width / 6
		game.briefingText = "ЧЕТЫРЁХСОТПЯТИДЕСЯТИЛЕТНИЙ ДЕД";
		// Text must still appear in rows 24 to 63, so the over-long word is drawn and not dropped.
		assertTrue(Phone.count(Phone.draw(game::paint), 0, 24, 240, 40, Phone.FONT) > 300);
		// another key doesn't start
		game.keyPressed(Canvas.KEY_NUM1);
		// The pause gives the game's loop time to act on the key before the check.
		Phone.pause(500);
		assertTrue(game.showingBriefing);
		Phone.play(game);
		assertFalse(game.showingBriefing);
		assertEquals(7, game.initialRows);
		// Phone.height counts boxes from row 0 up to the first gap, so each column must hold
		// exactly initialRows boxes.
		for (int x = 0; x < game.columns; x++) assertEquals(game.initialRows, Phone.height(game, x));
	}
}
