/*
 * Checks the pause menu that # opens during play. Returning must resume the same game object with
 * its grid, score and held boxes unchanged. Starting a new game from the menu must replace the
 * game and let the old game's thread finish.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {

	@Test
	public void poundOpensTheMenuAndReturnGoesOnWithTheSameGame() {
		BlockDropCanvas game = Phone.play(Phone.newGame(Phone.start()));
		// Column 5 ends in four boxes of colour 0, and FIRE grabs three of them, so heldCount is 3
		// before the pause.
		Phone.field(game, 5, "5:320000");
		Phone.fire(game);
		long score = game.score;
		BoardUnit[][] grid = game.grid;
		game.keyPressed(Canvas.KEY_POUND);
		Phone.waitFor("the pause menu", () -> Phone.current() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) Phone.current();
		assertSame(game, menu.parent);
		assertEquals("ВЕРНУТЬСЯ", menu.menuItems[menu.selectedItem]);
		Phone.menuAction(menu, Canvas.FIRE);
		Phone.waitFor("the game again", () -> Phone.current() == game);
		assertEquals(0, game.gameState);
		assertSame(grid, game.grid);
		assertEquals(score, game.score);
		assertEquals(3, game.heldCount);
		// play goes on: the reds thrown back vanish
		Phone.fire(game);
		// Thrown back beside the remaining one, the four vanish at 100 each, hence the 400.
		assertEquals(score + 400, game.score);
	}

	@Test
	public void newGameFromThePauseMenuEndsThePausedGame() {
		BlockDropCanvas game = Phone.play(Phone.newGame(Phone.start()));
		game.keyPressed(Canvas.KEY_POUND);
		Phone.waitFor("the pause menu", () -> Phone.current() instanceof MenuCanvas);
		BlockDropCanvas next = Phone.newGame((MenuCanvas) Phone.current());
		assertNotSame(game, next);
		// gameThread becomes null when run() returns, which shows the paused game stops running.
		Phone.waitFor("the paused game's run() to end", () -> game.gameThread == null);
	}
}
