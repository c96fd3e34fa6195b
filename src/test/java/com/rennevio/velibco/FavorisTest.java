/*
 * Robolectric tests for favourites. The first test taps the only listed station, then checks the
 * refresh broadcast, the star, and that the favourite is still there or gone after the static
 * listFavoris field is cleared. The second test checks that the external backup is exactly the
 * stored Favoris cache text, that a restore brings the favourite back with a success toast, and
 * that an invalid backup is refused. Each test starts from TestSupport.reset().
 */
package com.rennevio.velibco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevio.velibco.manager.CacheManager;
import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.view.GlobalActivity;
import com.rennevio.velibco.view.R;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Favourites, toggled from the list and kept across a restart, and their backup. */
@RunWith(RobolectricTestRunner.class)
public class FavorisTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private static int favourites() {
		return DataManager.getFavoris().size();
	}

	@Test
	public void aTapTogglesAFavouriteThatOutlivesARestart() throws Exception {
		// A General cache holding only station 15 gives the activity a single row at position 0,
		// and that station's short name is "X".
		CacheManager.createCache(new JSONArray().put(TestSupport.station(15, 4).getJsonCache()), TestSupport.CACHE_DIR, "General");
		GlobalActivity activity = Robolectric.buildActivity(GlobalActivity.class).setup().get();
		// Idling the main looper delivers the pending local broadcasts, so the list is filled
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = TestSupport.list(activity);
		// Recording starts before the tap, so only the refresh caused by that tap is counted.
		List<Intent> refreshed = TestSupport.record(DataManager.NOTIF_REFRESH_FAV);

		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, refreshed.size());
		assertEquals("★ X", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nom)).getText().toString());

		// Clearing the static list makes the next getFavoris reload the favourites from storage,
		// as a restarted process would.
		ReflectionHelpers.setStaticField(DataManager.class, "listFavoris", null);
		assertEquals("15", DataManager.getFavoris().get(0).getId());

		// The second tap removes the favourite. The count is still 0 after another reload, so the
		// removal was also stored.
		list.performItemClick(null, 0, 0);
		assertEquals(0, favourites());
		ReflectionHelpers.setStaticField(DataManager.class, "listFavoris", null);
		assertEquals(0, favourites());
	}

	@Test
	public void backupRestoresTheFavourites() throws Exception {
		DataManager dataManager = DataManager.getInstance(app);
		DataManager.switchFavoris(TestSupport.station(15, 4));
		// The backup must equal the Favoris cache file's text encoded in UTF-8, byte for byte.
		byte[] backup = dataManager.sauvegardeExterne();
		assertArrayEquals(CacheManager.loadCacheArray(TestSupport.CACHE_DIR, "Favoris").toString().getBytes(StandardCharsets.UTF_8), backup);
		// Toggling the same station again removes it, so the favourite afterwards can only come
		// from the restore.
		DataManager.switchFavoris(TestSupport.station(15, 4));
		assertEquals(0, favourites());

		assertTrue(dataManager.restaurationExterne(backup));
		assertEquals("15", DataManager.getFavoris().get(0).getId());
		assertEquals(app.getString(R.string.ToastRestaurationOk), ShadowToast.getTextOfLatestToast());

		// "{}" is a JSON object, not an array, so the restore is refused with the error toast and
		// the one restored favourite stays.
		assertFalse(dataManager.restaurationExterne("{}".getBytes(StandardCharsets.UTF_8)));
		assertEquals(app.getString(R.string.ToastRestaurationErr), ShadowToast.getTextOfLatestToast());
		assertEquals(1, favourites());
	}
}
