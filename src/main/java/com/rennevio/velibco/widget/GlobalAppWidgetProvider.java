package com.rennevio.velibco.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Widget d'écran d'accueil : chaque mise à jour, ou un appui sur son bouton d'actualisation ("VelibcoClick"),
 * lance {@link UpdateWidgetService}.
 */
public class GlobalAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		startUpdate(context, 0);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (UpdateWidgetService.widgetCLICK.equals(intent.getAction()))
			startUpdate(context, intent.getIntExtra("appId", 0));
	}

	/**
	 * Lance le service de mise à jour (au premier plan à partir d'Android 8)
	 * @param appId Widget à mettre à jour, ou 0 pour tous
	 */
	static void startUpdate(Context context, int appId) {
		Intent intent = new Intent(context, UpdateWidgetService.class).putExtra("appId", appId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}
}
