package com.rennevio.velibco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.view.R;
import com.rennevio.velibco.widget.AppWidgetConfigure;
import com.rennevio.velibco.widget.GlobalAppWidgetProvider;
import com.rennevio.velibco.widget.UpdateWidgetService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The home-screen widget, its set-up, and its refresh through UpdateWidgetService and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;
	private HttpServer api;
	/** Station requests wait here until the test lets the stand-in answer them. */
	private final PausedExecutorService requests = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// This must follow reset(), which installs an inline executor; after it, requests queue
		// until released.
		ShadowPausedAsyncTask.overrideExecutor(requests);
		api = TestSupport.startApi();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		DataManager.getInstance(app);
		// Counts the stand-in will correct: station 15 has 4 bikes and 6 free stands there.
		DataManager.switchFavoris(TestSupport.station(15, 0));
		DataManager.switchFavoris(TestSupport.station(999, 0));
	}

	@After
	public void tearDown() {
		api.stop(0);
	}

	private void bind(int widgetId, String stationId) {
		// commit() writes at once, so the binding is in place before the widget is created or
		// refreshed.
		app.getSharedPreferences("Widget", Context.MODE_PRIVATE).edit().putString(widgetId + "+Id", stationId).commit();
	}

	/** Runs the service from the start request it was sent, as Android would. */
	private UpdateWidgetService runStartedService() {
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), start.getComponent().getClassName());
		// Each run uses start id 1.
		return Robolectric.buildService(UpdateWidgetService.class, start).create().startCommand(0, 1).get();
	}

	private void answerRequests() {
		requests.runAll();
		// Runs the queued requests, then lets their results, posted to the main looper, reach the
		// widgets.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private int visibility(int widgetId, int viewId) {
		return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility();
	}

	@Test
	public void setUpListsTheFavouritesAndBindsThePick() {
		int widgetId = widgets.createWidget(GlobalAppWidgetProvider.class, R.layout.appwidget);
		// Creating the widget already sends a start request; clearing it means the request read at
		// the end comes from the pick.
		shadowOf(app).clearStartedServices();
		Activity activity = Robolectric.buildActivity(AppWidgetConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		ListView list = TestSupport.list(activity);
		// The two favourites stored in setUp.
		assertEquals(2, list.getAdapter().getCount());

		// Position 0 is favourite 15, as the preference check below shows.
		list.performItemClick(null, 0, 0);
		assertEquals("15", app.getSharedPreferences("Widget", Context.MODE_PRIVATE).getString(widgetId + "+Id", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(widgetId, start.getIntExtra("appId", 0));
	}

	@Test
	public void widgetShowsItsStationAndRefreshesFromItsButton() {
		bind(1, "15");
		// With no earlier widget, ids start at 1, so id 1 is the one bound just above.
		int[] ids = widgets.createWidgets(GlobalAppWidgetProvider.class, R.layout.appwidget, 2);
		assertEquals(1, ids[0]);
		runStartedService();
		assertEquals("X", text(1, R.id.nom));
		// Before any reply, the widget shows the stored favourite's name with its loading
		// indicator.
		assertEquals(View.VISIBLE, visibility(1, R.id.load));

		answerRequests();
		assertEquals("SABLON", text(1, R.id.nom));
		assertEquals("4 vélos", text(1, R.id.numberVelo));
		assertEquals("6 places", text(1, R.id.numberPark));
		assertEquals(DataManager.COLOR_GREEN, ((TextView) widgets.getViewFor(1).findViewById(R.id.numberPark)).getCurrentTextColor());
		assertTrue(text(1, R.id.ilya).matches("\\d\\d:\\d\\d"));
		assertEquals(View.INVISIBLE, visibility(1, R.id.load));
		// The second widget has no binding and gets no name.
		assertEquals("", text(ids[1], R.id.nom));

		bind(ids[1], "15");
		widgets.getViewFor(1).findViewById(R.id.refresh).performClick();
		// Idling delivers the click to the app, which sends a new start request.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		assertEquals(View.VISIBLE, visibility(1, R.id.load));
		// A refresh from widget 1 leaves widget ids[1] untouched, even though it is now bound.
		assertEquals("", text(ids[1], R.id.nom));
		answerRequests();
		assertEquals(View.INVISIBLE, visibility(1, R.id.load));
	}

	@Test
	public void stationUnknownToTheApiStillEndsTheLoading() {
		bind(1, "999");
		widgets.createWidget(GlobalAppWidgetProvider.class, R.layout.appwidget);
		runStartedService();
		answerRequests();
		// The 404 for 999 keeps the stored name, yet hides the indicator and shows the refresh
		// button.
		assertEquals("X", text(1, R.id.nom));
		assertEquals(View.INVISIBLE, visibility(1, R.id.load));
		assertEquals(View.VISIBLE, visibility(1, R.id.refresh));
	}

	@Test
	public void serviceStopsOnceEveryWidgetHasItsReply() {
		widgets.createWidget(GlobalAppWidgetProvider.class, R.layout.appwidget);
		// With no bound widget, the service stops right away.
		assertTrue(shadowOf(runStartedService()).isStoppedBySelf());

		bind(1, "15");
		bind(2, "999");
		widgets.createWidget(GlobalAppWidgetProvider.class, R.layout.appwidget);
		UpdateWidgetService service = runStartedService();
		// Ids 1 and 2 are bound, so two requests wait; releasing one is not enough to stop the
		// service.
		requests.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(service).isStoppedBySelf());
		answerRequests();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
