package com.rennevio.velibco.manager;

/** Garde en mémoire les différentes URL d'API pour notre utilisation. */
public class MappingManager {

	/** Hôte de l'API : la propriété système "velibco.api.host", sinon l'hôte réel */
	public static final String API_HOST = System.getProperty("velibco.api.host", "https://api.jcdecaux.com");

	/** URL permettant de récupérer les données d'une station (__ID_STATION__) à remplacer */
	public static final String URL_STATION = API_HOST + "/vls/v1/stations/__ID_STATION__?contract=bruxelles-capitale&apiKey=YOUR_API_KEY";

	/** URL permettant de récupérer les données de toutes les stations */
	public static final String URL_GLOBAL = API_HOST + "/vls/v1/stations?contract=bruxelles-capitale&apiKey=YOUR_API_KEY";
}
