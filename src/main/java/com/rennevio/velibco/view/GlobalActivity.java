/*
 * Shows the launcher list of stations and lets a tap on a row add or remove that station as a
 * favourite through DataManager.switchFavoris. The activity never fills the list itself: it
 * registers a local broadcast receiver in onCreate, and notifications from DataManager make it
 * reload the adapter or select one row. Location tracking starts right away when fine location is
 * already granted, or later in onRequestPermissionsResult. The two options menu entries ask
 * DataManager for the nearest station with a bike or a free stand, and the answer comes back as a
 * "ShowStation" broadcast carrying the station "id".
 */
package com.rennevio.velibco.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.manager.LocManager;
import com.rennevio.velibco.manager.MenuManager;
import com.rennevio.velibco.model.StationItem;

/**
 * Activité de lancement : liste des stations (un appui ajoute ou retire un favori),
 * et recherche de la station la plus proche avec vélo ou place libre.
 */
public class GlobalActivity extends Activity {

	private static final int MENU_NEAREST_VELO = 1;

	private static final int MENU_NEAREST_PLACE = 2;

	private DataManager dataManager;

	private ListView listView;

	private StationAdapter adapter;

	/**
	 * Every action in the filter other than "ShowStation" (general data loaded, loaded from cache,
	 * or favourites changed) rebuilds the whole list, so a favourite toggle also redraws its star.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ShowStation".equals(intent.getAction()))
				showStation(intent.getStringExtra("id"));
			else
				refreshList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context appContext = getApplicationContext();
		// The application context, not the activity, goes to the managers and to
		// LocalBroadcastManager, and onDestroy unregisters the receiver from that same
		// LocalBroadcastManager instance.
		dataManager = DataManager.getInstance(appContext);
		MenuManager.getInstance(appContext).initMenu();

		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new StationAdapter();
		listView.setAdapter(adapter);
		// The row only shows its new star once DataManager sends NOTIF_REFRESH_FAV and the
		// receiver rebuilds the list.
		listView.setOnItemClickListener((parent, view, position, id) -> DataManager.switchFavoris(adapter.getItem(position)));
		setContentView(listView);

		IntentFilter filter = new IntentFilter(DataManager.NOTIF_GENERAL_OK);
		filter.addAction(DataManager.NOTIF_GENERAL_CACHE);
		filter.addAction(DataManager.NOTIF_REFRESH_FAV);
		filter.addAction("ShowStation");
		LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);

		// When permission is missing, tracking waits for the user's answer in
		// onRequestPermissionsResult, which ignores the request code 0 used here.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			LocManager.start(appContext);
		else
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);

		// The receiver is registered before this request is started, so the notifications the
		// request sends reach it.
		dataManager.launchMasterRequest(false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults can be empty when the request is interrupted, so the length is checked
		// before index 0.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			LocManager.start(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the ids the tests click with clickMenuItem.
		menu.add(Menu.NONE, MENU_NEAREST_VELO, Menu.NONE, R.string.menuNearestVelo);
		menu.add(Menu.NONE, MENU_NEAREST_PLACE, Menu.NONE, R.string.menuNearestPlace);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids are passed to the superclass and keep its return value, and only the two
		// entries defined here return true.
		if (item.getItemId() == MENU_NEAREST_VELO)
			dataManager.getNearestVelo();
		else if (item.getItemId() == MENU_NEAREST_PLACE)
			dataManager.getNearestPlace();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/** Redessine la liste depuis les stations chargées */
	private void refreshList() {
		// clear then addAll replaces the rows with DataManager's current list, whether it came
		// from the API or from the cache.
		adapter.clear();
		adapter.addAll(dataManager.getListStations());
	}

	/** Sélectionne la station donnée dans la liste */
	private void showStation(String id) {
		// Linear search on the id text. If no row matches, for example because the list is not
		// loaded yet, the selection is left as it was.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getId().equals(id)) {
				listView.setItemChecked(i, true);
				listView.setSelection(i);
				return;
			}
		}
	}

	/** Ligne : nom court (étoile si favori), vélos et places colorés */
	private class StationAdapter extends ArrayAdapter<StationItem> {

		/**
		 * The layout is given to ArrayAdapter, but getView below inflates and fills each row
		 * itself.
		 */
		StationAdapter() {
			super(GlobalActivity.this, R.layout.station_row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, and every field is overwritten below, so nothing
			// from the previous station remains.
			View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.station_row, parent, false);
			StationItem item = getItem(position);
			// getFavorisIndex returns -1 for a station that is not a favourite. A favourite whose
			// short name is "X" shows as "★ X".
			String favori = DataManager.getFavorisIndex(item.getId()) != -1 ? "★ " : "";
			((TextView) row.findViewById(R.id.nom)).setText(favori + item.getTitleCourt(GlobalActivity.this));
			setCount(row.findViewById(R.id.numberVelo), item.getNumberAvailableBikes(), R.string.textVelo);
			setCount(row.findViewById(R.id.numberPark), item.getNumberAvailableBikesStands(), R.string.textPlace);
			return row;
		}

		/**
		 * The text is the count, a space and the label string. The colour comes from
		 * DataManager.getTextColor, so for example 0 bikes is shown in COLOR_ROUGE.
		 */
		private void setCount(TextView view, int count, int label) {
			view.setText(count + " " + getString(label));
			view.setTextColor(DataManager.getTextColor(count));
		}
	}
}
