package com.rennevio.velibco.manager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** Appels GET à l'API ; toute erreur, ou une réponse autre que 200, donne null. */
public class ApiManager {

	/**
	 * @return L'objet JSON renvoyé par l'URL, ou null
	 */
	public static JSONObject callAPI(String url) {
		try {
			return new JSONObject(get(url));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return Le tableau JSON renvoyé par l'URL, ou null
	 */
	public static JSONArray callAPIJsonArray(String url) {
		try {
			return new JSONArray(get(url));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return Le corps de la réponse, ou null
	 */
	private static String get(String url) {
		// Même client que MenuManager.downloadBitmap : 10 s pour se connecter, 10 s entre deux lectures.
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		final HttpClient client = new DefaultHttpClient(httpParameters);
		final HttpGet getRequest = new HttpGet(url);
		try {
			HttpResponse response = client.execute(getRequest);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null)
				return null;
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			getRequest.abort();
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
