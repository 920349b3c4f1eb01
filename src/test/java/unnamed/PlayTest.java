/*
 * Plays level 6, reached by setting levelIndex to 5 before the new game, with one game shared by
 * all tests. Each test lays its own field with Phone.field, which resets the grid, the hero's
 * column and what he holds. It then grabs or throws with FIRE and moves with walk. Checks are made
 * on column heights, the held count and type, and the score.
 */
package unnamed;

import static org.junit.Assert.*;

import MAIN.CMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play at level 6, where dynamite, bombs and stones come. */
public class PlayTest {

	static BlockDropCanvas game;

	@BeforeClass
	public static void startLevelSix() {
		MenuCanvas menu = Phone.start();
		CMIDlet.instance.levelIndex = 5;
		game = Phone.play(Phone.newGame(menu));
		// Level 6 must give non-zero rates for all three special boxes.
		assertTrue(game.dynamiteRate > 0 && game.bombRate > 0 && game.stoneRate > 0);
	}

	@Test
	public void walksAColumnAndStopsAtTheEdges() {
		Phone.field(game, 1);
		Phone.walk(game, Canvas.LEFT, 2000);
		assertEquals(0, game.playerColumn);
		// A second walk into the edge lasts its full 800 ms without moving him.
		Phone.walk(game, Canvas.LEFT, 800);
		assertEquals(0, game.playerColumn);
		game.playerColumn = game.columns - 2;
		Phone.walk(game, Canvas.RIGHT, 2000);
		assertEquals(game.columns - 1, game.playerColumn);
		Phone.walk(game, Canvas.RIGHT, 800);
		assertEquals(game.columns - 1, game.playerColumn);
	}

	@Test
	public void cannotWalkUnderAColumnTooFullForWhatHeHolds() {
		Phone.field(game, 5, "4:232323232323232323232", "5:2300");
		// Grabbing the two 0s at the bottom of column 5 leaves him holding two, which column 4's
		// 21 boxes have no room for.
		Phone.fire(game);
		assertEquals(2, game.heldCount);
		// 21 boxes in column 4 leave room for one
		Phone.walk(game, Canvas.LEFT, 800);
		assertEquals(5, game.playerColumn);
		// Once empty-handed, he can pass under the full column.
		Phone.fire(game);
		assertEquals(0, game.heldCount);
		Phone.walk(game, Canvas.LEFT, 2000);
		assertEquals(4, game.playerColumn);
	}

	@Test
	public void aRowCanLeaveNoRoomToThrowWhatHeHolds() {
		Phone.field(game, 5, "5:23232323232323232323000");
		Phone.fire(game);
		assertEquals(3, game.heldCount);
		// Sets the drop timer 50 ms short of dropInterval seconds, so a new row comes almost at
		// once.
		game.dropProgress = game.dropInterval * 1000 - 50;
		// The grab leaves 20 boxes in column 5, and the new row makes 21.
		Phone.waitFor("a new row", () -> Phone.height(game, 5) == 21);
		// three more would go past the bottom row: he keeps them
		Phone.fire(game);
		assertEquals(3, game.heldCount);
		assertEquals(21, Phone.height(game, 5));
	}

	@Test
	public void grabsUpToThreeOfAColourButNoBombOrStone() {
		// Column 5 ends in four 0s, column 6 in a stone and column 7 in a bomb, so only the grab
		// in column 5 succeeds.
		Phone.field(game, 5, "5:320000", "6:32S", "7:23B");
		Phone.fire(game);
		assertEquals(3, game.heldCount);
		assertEquals(0, game.heldType);
		assertEquals(3, Phone.height(game, 5));
		// thrown back: with the fourth red they vanish at 100 a box
		long score = game.score;
		Phone.fire(game);
		assertEquals(0, game.heldCount);
		assertEquals(2, Phone.height(game, 5));
		assertEquals(score + 400, game.score);
		game.playerColumn = 6;
		// FIRE under the stone and under the bomb takes nothing and leaves both columns at 3.
		Phone.fire(game);
		assertEquals(0, game.heldCount);
		assertEquals(3, Phone.height(game, 6));
		game.playerColumn = 7;
		Phone.fire(game);
		assertEquals(0, game.heldCount);
		assertEquals(3, Phone.height(game, 7));
	}

	@Test
	public void boxesBelowAGapMoveUpAndAVanishThatMakesIsACombo() {
		// a red thrown under column 5 joins the three reds of column 6; its greens move up and join the green of column 5
		Phone.field(game, 5, "5:3210", "6:23000111");
		long score = game.score;
		Phone.fire(game);
		assertEquals(1, game.heldCount);
		Phone.fire(game);
		assertEquals(score + 400, game.score);
		// The second vanish, after the greens move up, adds another 400, and comboCount is back to
		// 0 once the chain ends.
		Phone.waitFor("the combo", () -> game.score == score + 800);
		assertEquals(2, Phone.height(game, 5));
		assertEquals(2, Phone.height(game, 6));
		assertEquals(0, game.comboCount);
	}

	@Test
	public void thrownDynamiteClearsAroundWhereItLands() {
		Phone.field(game, 5, "5:32D");
		Phone.fire(game);
		// Dynamite is index 8 in Phone.field's symbol string, which is the heldType after the
		// grab.
		assertEquals(8, game.heldType);
		assertEquals(1, game.heldCount);
		Phone.fire(game);
		// Thrown back, it empties column 5 and takes one box from each neighbour, dropping them
		// from 6 to 5, while column 3 keeps its 6.
		assertEquals(0, Phone.height(game, 5));
		assertEquals(5, Phone.height(game, 4));
		assertEquals(5, Phone.height(game, 6));
		assertEquals(6, Phone.height(game, 3));
		assertNotNull(game.explosions[0]);
	}

	@Test
	public void boxesThrownOntoABombSetItOff() {
		// He grabs the 1 at the bottom of column 6, walks under column 5 and throws it onto the
		// bomb. The blast empties column 5 and takes one box from each neighbour, so column 6 goes
		// from 3 to 2.
		Phone.field(game, 6, "5:32B", "6:2321");
		Phone.fire(game);
		assertEquals(1, game.heldCount);
		Phone.walk(game, Canvas.LEFT, 2000);
		assertEquals(5, game.playerColumn);
		Phone.fire(game);
		assertEquals(0, game.heldCount);
		assertEquals(0, Phone.height(game, 5));
		assertEquals(5, Phone.height(game, 4));
		assertEquals(2, Phone.height(game, 6));
	}
}
