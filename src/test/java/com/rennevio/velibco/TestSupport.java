package com.rennevio.velibco;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.manager.LocManager;
import com.rennevio.velibco.manager.MappingManager;
import com.rennevio.velibco.model.StationItem;
import com.rennevio.velibco.manager.MenuManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.VlsApiStub;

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
		// Receivers of earlier tests' screens and services are dropped with their manager.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// AsyncTasks run in the calling thread; their results still wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Starts the API stand-in where MappingManager's URLs point (velibco.api.host, set in the pom). */
	static HttpServer startApi() throws IOException {
		return VlsApiStub.start(Paths.get("stubs/stations-bruxelles.jsonl"), URI.create(MappingManager.API_HOST).getPort());
	}

	/** @return A station "number - X" with these bikes and no free stand */
	static StationItem station(int number, int bikes) throws JSONException {
		return new StationItem(new JSONObject("{number:" + number + ",name:'" + number + " - X',position:{lat:50.8,lng:4.3},"
				+ "available_bikes:" + bikes + ",available_bike_stands:0,last_update:0}"));
	}

	/** @return The list an activity of the app shows as its whole content */
	static ListView list(Activity activity) {
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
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
