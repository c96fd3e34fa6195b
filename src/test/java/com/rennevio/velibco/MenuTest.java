/*
 * Tests MenuManager on the side menu. initMenu reads the items from the raw resource and writes
 * each icon into STORAGE_DIRECTORY, under "on" or "off". parseMenu keeps an icon file that is
 * already stored unless its second argument is true, filters items by their dates and minimum
 * version, and downloads icons given as http URLs. The helpers build one menu item as JSON and
 * read the first four bytes of a stored icon.
 */
package com.rennevio.velibco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennevio.velibco.manager.MenuManager;
import com.rennevio.velibco.model.HideMenuItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The side menu from res/raw/menuconfigandroid.json, its rules and its stored icons. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * This constant is compared with the first four bytes of a stored icon, which tells written
	 * image data apart from the test's own text "old!".
	 */
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};
	private MenuManager menu;

	@Before
	public void setUp() {
		TestSupport.reset();
		menu = MenuManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Joins the private static STORAGE_DIRECTORY, read by reflection, with the state folder and
	 * the name, for example icon("on", "menu_favoris_on").
	 */
	private static File icon(String state, String name) {
		return new File(ReflectionHelpers.<String>getStaticField(MenuManager.class, "STORAGE_DIRECTORY") + state + "/" + name);
	}

	/**
	 * Reads the whole file and keeps its first four bytes. A file shorter than four bytes throws.
	 */
	private static byte[] start(File file) throws Exception {
		byte[] start = new byte[4];
		System.arraycopy(Files.readAllBytes(file.toPath()), 0, start, 0, 4);
		return start;
	}

	/**
	 * Both icons come from one name plus the "_on" or "_off" suffix, so item("x", 0, 0, 0) gives
	 * ictelon 'x_on' and icteloff 'x_off'. A date of 0 means no end for date_fin.
	 */
	private static String item(String icon, long start, long end, int version) {
		return "{ictelon:'" + icon + "_on',icteloff:'" + icon + "_off',date_debut:" + start + ",date_fin:" + end + ",version:" + version + "}";
	}

	@Test
	public void menuLoadsFromItsResourceAndStoresItsIcons() throws Exception {
		menu.initMenu();
		// The resource defines three items, and the second one's "on" icon is stored as
		// menu_favoris_on.
		assertEquals(3, menu.getItemsMenu().size());
		assertEquals("menu_favoris_on", menu.getItemsMenu().get(1).getImgNameOn());
		assertArrayEquals(PNG_SIGNATURE, start(icon("on", "menu_favoris_on")));
		assertArrayEquals(PNG_SIGNATURE, start(icon("off", "menu_favoris_off")));

		// A stored icon is kept, unless the new menu is forced.
		Files.write(icon("on", "menu_favoris_on").toPath(), "old!".getBytes());
		JSONObject json = new JSONObject("{MENU:[" + item("menu_favoris", 0, 0, 0) + "]}");
		// With false, the existing file still starts with "old!".
		menu.parseMenu(json, false);
		assertEquals("old!", new String(start(icon("on", "menu_favoris_on"))));
		// With true, the icon is written again from its drawable, and the menu now holds only the
		// single parsed item.
		menu.parseMenu(json, true);
		assertArrayEquals(PNG_SIGNATURE, start(icon("on", "menu_favoris_on")));
		assertEquals(1, menu.getItemsMenu().size());
	}

	@Test
	public void itemsOutsideTheirDatesOrAboveTheVersionAreLeftOut() throws Exception {
		// Traced one by one: "shown" started yesterday and has no end, so it is kept. "later" only
		// starts tomorrow and "ended" stopped yesterday, so both are left out. "current" ends
		// tomorrow with version 273 and is kept. "newer" has version 274 and is left out.
		long now = System.currentTimeMillis();
		long day = 24 * 3600 * 1000L;
		menu.parseMenu(new JSONObject("{MENU:[" + item("shown", now - day, 0, 0) + "," + item("later", now + day, 0, 0) + ","
				+ item("ended", 0, now - day, 0) + "," + item("current", 0, now + day, 273) + ","
				+ item("newer", 0, 0, 274) + "]}"), false);
		List<String> kept = new ArrayList<>();
		for (HideMenuItem item : menu.getItemsMenu())
			kept.add(item.getIctelon());
		assertEquals(List.of("shown_on", "current_on"), kept);
	}

	@Test
	public void iconsFromAnHttpUrlAreDownloaded() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/menu_stations_on.png"));
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path under /img/ answers 200 with the same image bytes, so both carte_on and
		// carte_off receive them.
		images.createContext("/img/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		images.start();
		try {
			String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/img/carte";
			// The download has to finish inside parseMenu, because the finally block stops the
			// server right after. The stored name is the last URL segment, as getImgNameOn returns
			// it.
			menu.parseMenu(new JSONObject("{MENU:[" + item(url, 0, 0, 0) + "]}"), true);
		} finally {
			images.stop(0);
		}
		// The icon is stored under "carte_on", the part after the last slash.
		assertArrayEquals(PNG_SIGNATURE, start(icon("on", "carte_on")));
		assertArrayEquals(PNG_SIGNATURE, start(icon("off", "carte_off")));
	}
}
