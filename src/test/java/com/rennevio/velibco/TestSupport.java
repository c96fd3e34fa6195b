package com.rennevio.velibco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.manager.LocManager;
import com.rennevio.velibco.manager.MenuManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric keeps the app's classes from one test to the next: their static state starts anew here. */
final class TestSupport {

	static final String CACHE_DIR = "/Android/data/com.rennevio.bruxvillo.view";

	static void reset() {
		for (String field : new String[]{"instance", "mContext", "listStations", "listFavoris"})
			ReflectionHelpers.setStaticField(DataManager.class, field, null);
		DataManager.isLoading = false;
		ReflectionHelpers.setStaticField(MenuManager.class, "instance", null);
		ReflectionHelpers.setStaticField(MenuManager.class, "itemsMenu", null);
		ReflectionHelpers.setStaticField(LocManager.class, "location", null);
		// AsyncTasks run in the calling thread; their results still wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** @return The local broadcasts of these actions, as they arrive */
	static List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
