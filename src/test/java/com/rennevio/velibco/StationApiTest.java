/*
 * Tests DataManager against the local HTTP server from TestSupport.startApi, which is stopped
 * after each test. They cover loading all stations and caching them, falling back to the cache
 * when the server is down, fetching one station, finding the nearest station from the menu, the
 * toast shown without a location, and the colour bounds. TestSupport.record captures the local
 * broadcasts, and actions reduces them to their action names so their order can be compared.
 */
package com.rennevio.velibco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.rennevio.velibco.manager.CacheManager;
import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.model.StationItem;
import com.rennevio.velibco.view.GlobalActivity;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Stations from the API stand-in: all of them, one, the nearest, and their colours. */
@RunWith(RobolectricTestRunner.class)
public class StationApiTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer api;
	private DataManager dataManager;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		api = TestSupport.startApi();
		dataManager = DataManager.getInstance(app);
	}

	@After
	public void tearDown() {
		api.stop(0);
	}

	/**
	 * Keeps the broadcasts in the order they were received, so the assertions also check the
	 * order.
	 */
	private static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents)
			actions.add(intent.getAction());
		return actions;
	}

	@Test
	public void allStationsComeFromTheApiAndAreCached() {
		List<Intent> sent = TestSupport.record(DataManager.NOTIF_GENERAL_OK, DataManager.NOTIF_GENERAL_ERR);
		// A successful load sends only NOTIF_GENERAL_OK. The six stations end up both in memory
		// and in the General cache, and a nonzero "date" is stored in the "Global" preferences.
		dataManager.launchMasterRequest(false);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(DataManager.NOTIF_GENERAL_OK), actions(sent));
		assertEquals(6, dataManager.getListStations().size());
		// Index 1 is station 7, so the order served by the API is kept.
		assertEquals("GARE CENTRALE", dataManager.getListStations().get(1).getTitleCourt(app));
		assertEquals(6, CacheManager.loadCacheArray(TestSupport.CACHE_DIR, "General").length());
		assertNotEquals(0, app.getSharedPreferences("Global", Context.MODE_PRIVATE).getLong("date", 0));
	}

	@Test
	public void serverDownKeepsTheCacheAndFailsTheFavourites() throws Exception {
		// The server is stopped first, so every HTTP call fails and ApiManager returns null.
		api.stop(0);
		CacheManager.createCache(new JSONArray().put(TestSupport.station(15, 4).getJsonCache()), TestSupport.CACHE_DIR, "General");
		DataManager.switchFavoris(TestSupport.station(15, 4));
		List<Intent> sent = TestSupport.record(DataManager.NOTIF_GENERAL_CACHE, DataManager.NOTIF_GENERAL_OK,
				DataManager.NOTIF_GENERAL_ERR, DataManager.NOTIF_STATION_ERR);

		// The expected order is the cache notification, then the error for favourite 15 (the
		// intent at index 1 carries that station), then the general error.
		dataManager.launchMasterRequest(true);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(DataManager.NOTIF_GENERAL_CACHE, DataManager.NOTIF_STATION_ERR, DataManager.NOTIF_GENERAL_ERR),
				actions(sent));
		assertEquals("15", ((StationItem) sent.get(1).getSerializableExtra("item")).getId());
		// The failed request does not clear the station loaded from the cache.
		assertEquals(1, dataManager.getListStations().size());
	}

	@Test
	public void oneStationBringsItsNewCounts() throws Exception {
		List<Intent> sent = TestSupport.record(DataManager.NOTIF_STATION_OK, DataManager.NOTIF_STATION_ERR);
		// The station is created with 0 bikes, but the result has 4 bikes and 6 stands from the
		// server, and the widget id 5 comes back in "idWidget".
		dataManager.launchStationRequest(TestSupport.station(15, 0), 5);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(DataManager.NOTIF_STATION_OK), actions(sent));
		StationItem item = (StationItem) sent.get(0).getSerializableExtra("item");
		assertEquals(4, item.getNumberAvailableBikes());
		assertEquals(6, item.getNumberAvailableBikesStands());
		assertEquals(5, sent.get(0).getIntExtra("idWidget", -1));

		sent.clear();
		// The server does not know station 999, so the one-argument call ends in
		// NOTIF_STATION_ERR.
		dataManager.launchStationRequest(TestSupport.station(999, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataManager.NOTIF_STATION_ERR, sent.get(0).getAction());
	}

	@Test
	public void menuEntriesSelectTheNearestStationWithABikeOrAStand() {
		// The permission is granted before the activity is built, so onCreate starts LocManager
		// instead of asking the user.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GlobalActivity activity = Robolectric.buildActivity(GlobalActivity.class).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// Beside station 42, which has neither bikes nor stands; 7 has bikes but no stand, 15 both.
		here.setLatitude(50.8424);
		here.setLongitude(4.3601);
		// The simulated fix reaches LocManager's listener, which stores it as the current
		// location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = TestSupport.list(activity);
		List<Intent> shown = TestSupport.record("ShowStation");

		// Entry 1 is the nearest station with a bike. Station 42 has none, so the closest one is
		// 7. Entry 2 asks for a free stand, and 7 has none, so the answer is 15.
		shadowOf(activity).clickMenuItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("7", shown.get(0).getStringExtra("id"));
		assertEquals("7", ((StationItem) list.getItemAtPosition(list.getCheckedItemPosition())).getId());

		shadowOf(activity).clickMenuItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15", shown.get(1).getStringExtra("id"));
		assertEquals("15", ((StationItem) list.getItemAtPosition(list.getCheckedItemPosition())).getId());
	}

	@Test
	public void nearestWithoutLocationSaysSo() {
		// No activity is built and no permission is granted here, so location tracking never
		// starts and getNearestVelo can only report that the location is off.
		dataManager.launchMasterRequest(false);
		shadowOf(Looper.getMainLooper()).idle();
		dataManager.getNearestVelo();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(com.rennevio.velibco.view.R.string.toastLocDesac), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void colourFollowsTheSelectColorBounds() {
		// Default bounds: 0 is red, 1 to 3 is orange, 4 and above is green.
		assertEquals(DataManager.COLOR_ROUGE, DataManager.getTextColor(0));
		assertEquals(DataManager.COLOR_ORANGE, DataManager.getTextColor(1));
		assertEquals(DataManager.COLOR_ORANGE, DataManager.getTextColor(3));
		assertEquals(DataManager.COLOR_GREEN, DataManager.getTextColor(4));

		// With left 2 and right 5, values up to 2 are red, 3 to 5 are orange and 6 is green.
		// commit writes synchronously, so the next calls read the new bounds.
		app.getSharedPreferences("SelectColor", Context.MODE_PRIVATE).edit().putInt("left", 2).putInt("right", 5).commit();
		assertEquals(DataManager.COLOR_ROUGE, DataManager.getTextColor(2));
		assertEquals(DataManager.COLOR_ORANGE, DataManager.getTextColor(3));
		assertEquals(DataManager.COLOR_ORANGE, DataManager.getTextColor(5));
		assertEquals(DataManager.COLOR_GREEN, DataManager.getTextColor(6));
	}
}
