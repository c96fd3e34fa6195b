/*
 * Lets the user choose which favourite station a home-screen widget shows. Favourites are listed
 * by short name, and a tap stores the station id in the "Widget" preferences under the widget id,
 * returns RESULT_OK with that id, and starts the update service for that widget only.
 * RESULT_CANCELED is set first, so leaving without a choice cancels the widget.
 */
package com.rennevio.velibco.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.model.StationItem;

import java.util.ArrayList;
import java.util.List;

/** Choix de la station favorite affichée par un widget. */
public class AppWidgetConfigure extends Activity {

	private int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sans choix, le widget n'est pas ajouté
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		// An "appId" extra takes precedence over the standard widget id extra, and the id is 0
		// when neither is present.
		appWidgetId = intent.getIntExtra("appId", intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// A copy keeps the favourites in the same order as the names, so a list position maps to
		// the matching station.
		final List<StationItem> favoris = new ArrayList<>(DataManager.getFavoris());
		List<String> noms = new ArrayList<>();
		for (StationItem item : favoris)
			noms.add(item.getTitleCourt(this));
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, noms));
		listView.setOnItemClickListener((parent, view, position, id) -> choose(favoris.get(position)));
		setContentView(listView);
	}

	/** Lie le widget à la station, puis le met à jour */
	private void choose(StationItem item) {
		// The key joins the widget id and "+Id", giving "5+Id" for widget 5.
		getSharedPreferences("Widget", MODE_PRIVATE).edit().putString(appWidgetId + "+Id", item.getId()).apply();
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		GlobalAppWidgetProvider.startUpdate(this, appWidgetId);
		finish();
	}
}
