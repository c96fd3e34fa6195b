/*
 * Refreshes the home-screen widgets that show a favourite station's free stands and bikes, running
 * as a foreground service. onStart picks the widgets to refresh, paints each with a loading state
 * and click targets, then asks DataManager to fetch its station, tagged with the widget id.
 * Replies come back by local broadcast to the receiver registered in onCreate, which hands them to
 * refreshView. pendingReplies is shared by onStart and refreshView, and the service stops itself
 * once no reply is awaited.
 */
package com.rennevio.velibco.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.model.StationItem;
import com.rennevio.velibco.utils.Utils;
import com.rennevio.velibco.view.GlobalActivity;
import com.rennevio.velibco.view.R;

public class UpdateWidgetService extends Service {
	/**
	 * Action of the broadcast sent by each widget's refresh button, which carries the widget id as
	 * "appId".
	 */
	final static String widgetCLICK = "VelibcoClick";
	// Widget replies still awaited; the service stops when none is left.
	private int pendingReplies = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.createNotifChannelIfNeeded(getApplicationContext());
		// The notification channel must exist before the foreground notification (id 1) that uses
		// it is posted.
		startForeground(1, Utils.getForegroundNotification(getApplicationContext()));

		// enregistre le broadcast pour les retours
		IntentFilter filter = new IntentFilter(DataManager.NOTIF_STATION_OK);
		filter.addAction(DataManager.NOTIF_STATION_ERR);
		// Registered at creation, before onStart launches any request, so no reply arrives without
		// a listener.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception while unregistering is swallowed so it cannot interrupt destruction.
		try {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ComponentName thisWidget = new ComponentName(getApplicationContext(), GlobalAppWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		// An "appId" of 0 or a missing extra means every widget of the provider is refreshed; any
		// other value narrows the loop to that widget, e.g. appId 42 gives {42}.
		int id = 0;
		if (intent != null) {
			id = intent.getIntExtra("appId", 0);
		}
		if(id != 0){
			allWidgetIds = new int[]{id};
		}

		for (int appWidgetId : allWidgetIds) {
			// Each widget's station key is stored under "<id>+Id", e.g. "42+Id". If it is missing,
			// "" is passed on, and a null item skips the widget without counting a reply.
			SharedPreferences sp = getApplicationContext().getSharedPreferences("Widget", MODE_PRIVATE);

			StationItem item = DataManager.getFavorisItem(sp.getString("" + appWidgetId + "+Id", ""));
			if (item != null) {
				RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.appwidget);
				views.setTextViewText(R.id.nom, item.getTitleCourt(getApplicationContext()));

				// "emulate" progress wheel
				views.setViewVisibility(R.id.load, View.VISIBLE);
				views.setViewVisibility(R.id.refresh, View.INVISIBLE);

				// intent pour la MainActivity
				Intent mainIntent = new Intent();
				mainIntent.setClassName(getPackageName(), GlobalActivity.class.getName());
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// intent pour l'activité de choix
				Intent widgetIntent = new Intent();
				widgetIntent.setClassName(getPackageName(), AppWidgetConfigure.class.getName());
				widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				widgetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				widgetIntent.putExtra("appId", appWidgetId);

				// Two request codes keep the widget's two activity PendingIntents from replacing
				// each other under FLAG_UPDATE_CURRENT. For widget 42, a tap on the station area
				// opens AppWidgetConfigure with code 42, and a tap on the header opens
				// GlobalActivity with code 84.
				views.setOnClickPendingIntent(R.id.layoutPlace, PendingIntent.getActivity(getApplicationContext(), appWidgetId,
						widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				views.setOnClickPendingIntent(R.id.header, PendingIntent.getActivity(getApplicationContext(), appWidgetId * 2,
						mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));

				appWidgetManager.updateAppWidget(appWidgetId, views);

				// One reply is expected for each request launched; refreshView decrements this
				// count.
				pendingReplies++;
				updateAppWidget(item, appWidgetId);
			}

		}
		// Nothing was requested, because there are no widgets or no matching favourites, so the
		// service ends at once.
		if (pendingReplies == 0)
			stopSelf();
		super.onStart(intent, startId);
	}

	public void updateAppWidget( StationItem item, int appWidgetId) {
		// The widget id travels with the request and comes back in the reply's "idWidget" extra,
		// so the answer repaints the right widget.
		DataManager.getInstance(getApplicationContext()).launchStationRequest(item, Integer.valueOf(appWidgetId));
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			StationItem item = null;
			int idWidget = -1;

			// Success and error replies are handled the same way. A reply without an item or a
			// non-negative widget id is dropped and does not decrement pendingReplies.
			if (intent.getAction().equals(DataManager.NOTIF_STATION_OK)) {
				item = (StationItem) intent.getSerializableExtra("item");
				idWidget = intent.getIntExtra("idWidget", -1);

				if (idWidget < 0 || item == null)
					return;

			} else if (intent.getAction().equals(DataManager.NOTIF_STATION_ERR)) {
				item = (StationItem) intent.getSerializableExtra("item");
				idWidget = intent.getIntExtra("idWidget", -1);

				if (idWidget < 0 || item == null)
					return;

			} else
				return;
			refreshView(idWidget, item);
		}

	};

	/**
	 * The whole view is rebuilt, because RemoteViews sent to updateAppWidget replace what was
	 * pushed earlier; this also swaps the loading view back to the refresh button.
	 */
	private void refreshView(final int appWidgetId, StationItem item) {

		RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.appwidget);
		views.setViewVisibility(R.id.load, View.INVISIBLE);
		views.setViewVisibility(R.id.refresh, View.VISIBLE);

		if (item != null) {
			views.setTextViewText(R.id.nom, item.getTitleCourt(getApplicationContext()));
			views.setViewVisibility(R.id.layoutPlace, View.VISIBLE);

			// Each count is coloured from its own value and labelled, e.g. 5 stands becomes "5 "
			// followed by the textPlace string.
			views.setTextColor(R.id.numberPark, DataManager.getTextColor(item.getNumberAvailableBikesStands()));
			views.setTextViewText(R.id.numberPark, item.getNumberAvailableBikesStands() + " " + getString(R.string.textPlace));

			views.setTextColor(R.id.numberVelo, DataManager.getTextColor(item.getNumberAvailableBikes()));
			views.setTextViewText(R.id.ilya, item.getDateStringOnly());
			views.setTextViewText(R.id.numberVelo, item.getNumberAvailableBikes() + " " + getString(R.string.textVelo));
		} else {
			views.setViewVisibility(R.id.layoutPlace, View.INVISIBLE);
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		Intent refreshIntent = new Intent(widgetCLICK);
		refreshIntent.putExtra("appId", appWidgetId);
		// The refresh button's broadcast uses the widget id as its request code, so each widget
		// keeps its own PendingIntent.
		views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, refreshIntent, 0));

		appWidgetManager.updateAppWidget(appWidgetId, views);

		// Stops the service after the last awaited reply; onDestroy then unregisters the receiver.
		if (--pendingReplies <= 0)
			stopSelf();
	}

}
