package unnamed;

import static org.junit.Assert.*;

import MAIN.CMIDlet;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashThenMainMenuWithNewGameSelected() {
		Phone.start();
		// the menu is up, the splash over; a first start has no store, so "НАЧАТЬ" is the last item and selected
		MenuCanvas menu = (MenuCanvas) Phone.current();
		assertFalse(CMIDlet.instance.resumed);
		assertEquals(5, menu.lastItem);
		assertEquals("НАЧАТЬ", menu.menuItems[menu.selectedItem]);
	}
}
