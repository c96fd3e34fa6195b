/*
 * Checks that the package's launch intent opens GlobalActivity, and that the activity lists
 * stations written beforehand to the General cache. With two cached stations, the list shows two
 * rows. The first row shows the short name without its number, and its zero bike count is written
 * as "0 vélos" in red.
 */
package com.rennevio.velibco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevio.velibco.manager.CacheManager;
import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.view.GlobalActivity;
import com.rennevio.velibco.view.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void launcherListsCachedStations() throws Exception {
		// Station 42 is first and has 0 bikes, which is what the row checks below rely on. Station
		// 7 has 9 bikes and 2 stands.
		CacheManager.createCache(new JSONArray("[{number:42,name:'042 - PLACE ROYALE',position:{lat:50.842,lng:4.360},"
				+ "available_bikes:0,available_bike_stands:20,last_update:1765000000000},"
				+ "{number:7,name:'007 - GARE CENTRALE',position:{lat:50.845,lng:4.357},"
				+ "available_bikes:9,available_bike_stands:2,last_update:1765000000000}]"), TestSupport.CACHE_DIR, "General");
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher entry must resolve to GlobalActivity, otherwise starting the app would open
		// another screen.
		assertEquals(GlobalActivity.class.getName(), launch.getComponent().getClassName());

		GlobalActivity activity = Robolectric.buildActivity(GlobalActivity.class, launch).setup().get();
		// Idling lets the data broadcast reach the receiver, which fills the list.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = TestSupport.list(activity);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// getTitleCourt drops the "042 - " prefix and leaves "PLACE ROYALE".
		assertEquals("PLACE ROYALE", ((TextView) row.findViewById(R.id.nom)).getText().toString());
		TextView velos = row.findViewById(R.id.numberVelo);
		// The label is the count, a space and the textVelo string. DataManager.getTextColor(0)
		// gives COLOR_ROUGE.
		assertEquals("0 vélos", velos.getText().toString());
		assertEquals(DataManager.COLOR_ROUGE, velos.getCurrentTextColor());
	}
}
