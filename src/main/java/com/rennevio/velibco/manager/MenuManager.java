package com.rennevio.velibco.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rennevio.velibco.model.HideMenuItem;
import com.rennevio.velibco.view.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager orienté singleton permettant l'accès à nos données de menu.
 * Les données du menu sont décrites au format JSON dans un fichier de nos ressources.
 */
public class MenuManager {

	/** Liste des items de menu */
	private static List<HideMenuItem> itemsMenu;

	/** Dossier de stockage des icônes de menu */
	private static final String STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.rennevio.bruxvillo.view/menus-img/";

    /** Dossier de stockage des icônes 'sélectionné' */
	private static final String LOGO_ON_DIRECTORY = STORAGE_DIRECTORY + "on/";

	/** Dossier de stockage des icônes 'non sélectionné' */
	private static final String LOGO_OFF_DIRECTORY =  STORAGE_DIRECTORY + "off/";

    /** Notification indiquant que le menu vient d'être initialisé et qu'il doit être reconstruit*/
	public static final String NOTIF_MENU_INIT = "bruxvillo-menuinit";

	/** Contexte applicatif */
	private static Context mContext;

	/** Référence au singleton lui-même **/
	private static MenuManager instance;

	/** Version actuelle du menu */
	private static int currentVersion = 0;

	/**
	 * Constructeur privé
	 */
	private MenuManager() {
	}

	/**
	 * Accesseur singleton
	 * @param context (attention à ne pas faire de fuite de contexte ici, provoqué par un context d'activité. Si le singleton est initialisé
	 *                par une activité, alors il est conseillé de lui envoyer son contexte applicatif (getApplicationContext()). Initialité par un
	 *                service, il peut garder son contexte.
	 * @return Instance singleton
	 */
	public static MenuManager getInstance(Context context) {
		// A non-null context replaces the stored one; a null context keeps it.
		if(context != null)
			MenuManager.mContext = context;
		// The first call resets the version, starts with an empty list so getItemsMenu() never
		// needs its fallback, and creates both icon folders.
		if (instance == null) {
			currentVersion = 0;
			instance = new MenuManager();
			itemsMenu = new ArrayList<>();
			dirChecker(LOGO_ON_DIRECTORY);
			dirChecker(LOGO_OFF_DIRECTORY);
		}
		return instance;
	}

	/**
	 * Permet de vérifier l'existance d'un dossier et le créer si nécessaire
	 * @param dir: Chemin du dossier à tester
	 */
	private static void dirChecker(String dir) {
		// The trailing slash is stripped before the check, turning ".../menus-img/on/" into
		// ".../menus-img/on". The result of mkdirs() is not checked.
		File f = new File(dir.substring(0, dir.length() - 1));
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * @return Liste des items de menu
	 */
	public List<HideMenuItem> getItemsMenu() {
		if (itemsMenu == null) {
			return new ArrayList<>();
		}
		return itemsMenu;
	}


    /**
	 * Permet d'ouvrir et d'initialiser le menu. Si la liste est déjà présente, cette fonction n'a aucun effet.
	 * Il est réalisé depuis notre ressource.
	 */
	public void initMenu() {
		// Once the list is non-empty this is a no-op. A parse that keeps no items leaves the list
		// empty, so the next call reads the resource again.
		if (itemsMenu != null && itemsMenu.size() != 0)
			return;
		InputStream inputStream = mContext.getResources().openRawResource(R.raw.menuconfigandroid);
		try {
			// get the size of the file
			int size = inputStream.available();
			//create a buffer that has the same size as the JSON file
			byte[] buffer = new byte[size];
			// read bytes into buffer
			// write the buffer content into a byte[]
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int byteStream;
			// Reads until end of stream instead of trusting that available() covers the whole
			// resource.
			while ((byteStream = inputStream.read(buffer)) != -1) {
				os.write(buffer, 0, byteStream);
			}
			byte[] jsonBytes = os.toByteArray();
			JSONObject jsonMenu = new JSONObject(new String(jsonBytes));
			// "MENU_VERSION" falls back to 0 when absent.
			currentVersion = jsonMenu.optInt("MENU_VERSION", 0);
			// false means icons already on disk are reused, not fetched again.
			parseMenu(jsonMenu, false);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream(inputStream);
		}
	}

	/**
	 * Ferme un flux (InputStream / OutputStream)
	 * @param temp Flux à fermer
	 */
	private static void closeStream(Closeable temp) {
		if (temp != null) {
			try {
				temp.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Fonction qui change la liste du menu à partir d'un nouvel item
	 * @param objectMenu JSONObject indiquant la liste de menu format JSON.
	 * @param forceRedownLoad Force le re-téléchargement des images même si elles sont déjà stockées
	 */
	public synchronized void parseMenu(JSONObject objectMenu, boolean forceRedownLoad) {
		if (objectMenu == null)
			return;
		// The new list replaces itemsMenu only at the end. A JSONException keeps the previous
		// menu, though icons stored before the error stay on disk.
		List<HideMenuItem> newListe = new ArrayList<>();
		try {
			// get the JSON Array
			JSONArray menuList = objectMenu.getJSONArray("MENU");
			int length = menuList.length();
			HideMenuItem item;

            //On masque les items par date
			Calendar calendar = Calendar.getInstance();
			// If the package lookup fails, appVersion stays 0, so only items with version 0 or
			// lower pass the filter below.
			int appVersion = 0;
			try {
				appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			for (int i = 0; i < length; i++) {
				item = new HideMenuItem(menuList.getJSONObject(i));

				//Stockage image si nécessaire
				if (!"".equals(item.getIcteloff()))
					storeImage(LOGO_OFF_DIRECTORY, item.getImgNameOff(), item.getIcteloff(), forceRedownLoad,(!item.getIcteloff().contains("http")));
				if (!"".equals(item.getIctelon()))
					storeImage(LOGO_ON_DIRECTORY, item.getImgNameOn(), item.getIctelon(), forceRedownLoad,(!item.getIctelon().contains("http")));

				// An item is kept when its start date is not in the future, its end date is 0 (no
				// end) or still ahead, and its required version is at most the installed
				// versionCode.
				if( (!item.getDate_debut().after(calendar.getTime())) && //Bonne date de début
						(item.getDate_fin().getTime() == 0 || item.getDate_fin().after(calendar.getTime())) && //Bonne date de fin
				        item.getVersion() <= appVersion )//Bonne version de l'application
					newListe.add(item);

			}
			itemsMenu = newListe;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stocke une image dans le dossier donné
	 *
     * @param altdir Dossier de stockage
     * @param imgname Nom du fichier après stockage (et nom de la ressource si l'image vient de nos ressources)
     * @param image URL de l'image
     * @param forceRedownLoad Force le re-téléchargement même si le fichier existe déjà
     * @param fromRes Indique si l'image doit être récupérée depuis nos ressources ou depuis une URL
     */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void storeImage(String altdir, String imgname,  String image, boolean forceRedownLoad , boolean fromRes) {
		File file = new File(altdir + imgname);
		// Si l'image n'existe pas ou
		// Si on ne veut pas faire confiance au cache, on re-télécharge
		// l'image et on la stocke à la place de l'ancienne
		if (!file.exists() || forceRedownLoad) {
			Bitmap logo = (fromRes ? getImageFromRessources(imgname) : downloadBitmap(image));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing resource or failed download leaves any existing file untouched.
			if (logo == null)
				return;
			// On transforme le fichier en byte[]
			logo.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			try {
				// createNewFile() returns false when the file exists; FileOutputStream then
				// truncates and overwrites it.
				file.createNewFile();
				try (FileOutputStream fo = new FileOutputStream(file)) {
					fo.write(bytes.toByteArray());
				}
			} catch (Exception e) {
				// A partly written icon is removed so that it is stored again next time.
				file.delete();
				e.printStackTrace();
			}

		}
	}

	/**
	 * Permet de récupérer une image dans les ressources depuis le nom la déclarant
	 * @param imgName Nom de la ressource drawable à récupérer
	 * @return Image au format {@link Bitmap}, ou null si introuvable
	 */
	public Bitmap getImageFromRessources(String imgName) {
		Bitmap image = null;
		try {
		    // The name must exactly match a field of R.drawable. Any failure is swallowed and
		    // returns null.
		    Field imgField = R.drawable.class.getField(imgName);
            int resId = imgField.getInt(null);
            image = BitmapFactory.decodeResource(mContext.getResources(), resId);
		}catch(Exception ignore){
		}
		return image;
	}

	/**
	 * Permet de télécharger une image depuis une URL
	 * @param url URL à récupérer
	 * @return Image au format {@link Bitmap}
	 */
	private static Bitmap downloadBitmap(String url) {
		// 10 s to connect and 10 s between reads; past either, the exception path returns null.
		BasicHttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// initialize the default HTTP client object
		final HttpClient client = new DefaultHttpClient(httpParameters);
		// forming a HttoGet request
		final HttpGet getRequest = new HttpGet(url);
		try {
			HttpResponse response = client.execute(getRequest);

			//check 200 OK for success
			final int statusCode = response.getStatusLine().getStatusCode();

			// Any status other than 200 returns null without reading the body.
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					// getting contents from the stream
					inputStream = entity.getContent();

					// decoding stream data back into image Bitmap that android understands
					final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

					return bitmap;
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Consuming the entity releases the connection even after a successful decode.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Aborting releases the connection when execution or decoding throws.
			getRequest.abort();
			e.printStackTrace();
		} finally {
			// When HttpClient instance is no longer needed,
			client.getConnectionManager().shutdown();
		}

		return null;
	}
}
