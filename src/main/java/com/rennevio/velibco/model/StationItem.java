package com.rennevio.velibco.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Station telle que décrite par l'API VLS v1 (JCDecaux).
 * L'ordre naturel place la station la plus proche en premier (voir {@link #setDistance(float)}).
 */
public class StationItem implements Serializable, Comparable<StationItem> {

	/** Numéro de la station, sous forme texte */
	private final String id;

	/** Nom complet, tel que "042 - PLACE ROYALE" */
	private final String name;

	private final double latitude;

	private final double longitude;

	private final int availableBikes;

	private final int availableBikeStands;

	/** Date de dernière mise à jour (ms) */
	private final long lastUpdate;

	/** Distance à la position courante (m) */
	private float distance;

	/**
	 * @param json Station au format de l'API ; une station nulle ou incomplète lève une exception
	 */
	public StationItem(JSONObject json) throws JSONException {
		id = String.valueOf(json.getInt("number"));
		name = json.getString("name");
		JSONObject position = json.getJSONObject("position");
		latitude = position.getDouble("lat");
		longitude = position.getDouble("lng");
		availableBikes = json.getInt("available_bikes");
		availableBikeStands = json.getInt("available_bike_stands");
		lastUpdate = json.getLong("last_update");
	}

	/**
	 * @return La station au format de l'API, relu par {@link #StationItem(JSONObject)}
	 */
	public JSONObject getJsonCache() throws JSONException {
		return new JSONObject()
				.put("number", Integer.parseInt(id))
				.put("name", name)
				.put("position", new JSONObject().put("lat", latitude).put("lng", longitude))
				.put("available_bikes", availableBikes)
				.put("available_bike_stands", availableBikeStands)
				.put("last_update", lastUpdate);
	}

	public String getId() {
		return id;
	}

	/**
	 * @return Le nom sans son numéro ("PLACE ROYALE" pour "042 - PLACE ROYALE")
	 */
	public String getTitleCourt(Context context) {
		return name.replaceFirst("^\\d+\\s*-\\s*", "");
	}

	public int getNumberAvailableBikes() {
		return availableBikes;
	}

	public int getNumberAvailableBikesStands() {
		return availableBikeStands;
	}

	/**
	 * @return L'heure de dernière mise à jour, au format court
	 */
	public String getDateStringOnly() {
		return new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date(lastUpdate));
	}

	public LatLng getLocation() {
		return new LatLng(latitude, longitude);
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	@Override
	public int compareTo(StationItem other) {
		return Float.compare(distance, other.distance);
	}
}
