package com.rennevio.velibco.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * Entrée du menu latéral, lue depuis le tableau "MENU" de notre ressource.
 * Une icône est une URL http, ou le nom d'une ressource drawable ("" si aucune).
 */
public class HideMenuItem {

	/** Source de l'icône 'sélectionné' */
	private final String ictelon;

	/** Source de l'icône 'non sélectionné' */
	private final String icteloff;

	/** Début d'affichage */
	private final Date date_debut;

	/** Fin d'affichage (0 : aucune) */
	private final Date date_fin;

	/** Plus petite version de l'application (versionCode) qui affiche l'item */
	private final int version;

	public HideMenuItem(JSONObject json) {
		ictelon = json.optString("ictelon", "");
		icteloff = json.optString("icteloff", "");
		date_debut = new Date(json.optLong("date_debut", 0));
		date_fin = new Date(json.optLong("date_fin", 0));
		version = json.optInt("version", 0);
	}

	public String getIctelon() {
		return ictelon;
	}

	public String getIcteloff() {
		return icteloff;
	}

	/**
	 * @return Nom du fichier stocké : fin de l'URL, ou nom de la ressource drawable
	 */
	public String getImgNameOn() {
		return ictelon.substring(ictelon.lastIndexOf('/') + 1);
	}

	public String getImgNameOff() {
		return icteloff.substring(icteloff.lastIndexOf('/') + 1);
	}

	public Date getDate_debut() {
		return date_debut;
	}

	public Date getDate_fin() {
		return date_fin;
	}

	public int getVersion() {
		return version;
	}
}
