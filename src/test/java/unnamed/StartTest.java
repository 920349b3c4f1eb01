package unnamed;

import static org.junit.Assert.*;

import MAIN.CMIDlet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashThenMainMenuWithNewGameSelected() {
		Phone.launch();
		// Only the menu is awaited, not firstLaunch, so the splash is caught while it shows.
		Phone.waitFor("the menu", () -> Phone.current() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) Phone.current();
		// the splash: ms.png, then product.png, then the menu
		Image ms = menu.splashImage;
		assertNotNull(ms);
		assertTrue(CMIDlet.instance.firstLaunch);
		// The splash image is swapped for product.png.
		Phone.waitFor("product.png", () -> menu.splashImage != ms);
		assertNotNull(menu.splashImage);
		Phone.waitFor("the main menu", () -> !CMIDlet.instance.firstLaunch);
		// a first start has no store, so "НАЧАТЬ" is the last item and selected
		assertFalse(CMIDlet.instance.resumed);
		assertEquals(5, menu.lastItem);
		assertEquals("НАЧАТЬ", menu.menuItems[menu.selectedItem]);
		// drawn with its images and the font
		assertNotNull(menu.logoImage);
		assertNotNull(menu.titleImage);
		assertNotNull(menu.turnFrames[7]);
		assertEquals(13, BitmapFont.getFontHeight(101));
		Image screen = Phone.draw(menu::paint);
		// These are font pixels in the lower right, where the items are drawn.
		assertTrue("menu items drawn", Phone.count(screen, 120, 230, 120, 90, Phone.FONT) > 100);
		assertNotNull(NumberRenderer.digits[11]);
	}
}
