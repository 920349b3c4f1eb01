/*
 * Plays level 1 to its goal by setting the score directly, then follows the end of the level. A
 * count down pays 500 for each empty row, then come the picture and the prompt. On 5 the next
 * level's briefing opens, with the score carried into the MIDlet and its high-score table.
 */
package unnamed;

import static org.junit.Assert.*;

import MAIN.CMIDlet;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelCompleteTest {

	@Test
	public void theGoalCountsDownTheEmptyRowsThenFiveOpensTheNextLevel() {
		BlockDropCanvas game = Phone.play(Phone.newGame(Phone.start()));
		CMIDlet midlet = CMIDlet.instance;
		// This equals rows - initialRows, the rows left empty below the initial ones, each worth
		// 500 in the count down.
		int emptyRows = game.rows - 1 - game.initialRows + 1;
		long goal = midlet.score + game.goalScore;
		// Raising game.score to the MIDlet's score plus goalScore is enough to end the level; no
		// box has to vanish.
		game.score = goal;
		Phone.waitFor("the count down", () -> game.gameState == 3);
		assertEquals(goal + 500 * emptyRows, game.score);
		Phone.waitFor("НАЖМИТЕ 5", () -> game.dropProgress == -1);
		Image prompt = Phone.draw(game::paint);
		assertEquals("the picture", 200 * 200, Phone.count(prompt, 20, 60, 200, 200, 0x406080));
		assertTrue("НАЖМИТЕ 5", Phone.count(prompt, 0, 294, 240, 16, Phone.FONT) > 100);
		game.keyPressed(Canvas.KEY_NUM5);
		Phone.waitFor("the next level", () -> Phone.current() != game);
		BlockDropCanvas next = Phone.briefing();
		assertEquals(1, midlet.levelIndex);
		// the fast level's bonus
		assertEquals(goal + 500 * emptyRows + 5000, midlet.score);
		assertEquals(midlet.score, next.score);
		assertEquals(midlet.score, midlet.highScores[3]);
		// The seven-entry table must place the new total fourth, so it has to lie between 64300
		// and 12100.
		assertEquals(Arrays.toString(new long[] {127200, 80300, 64300, midlet.score, 12100, 4100, 0}), Arrays.toString(midlet.highScores));
		assertTrue("УРОВЕНЬ #2", next.showingBriefing);
	}
}
