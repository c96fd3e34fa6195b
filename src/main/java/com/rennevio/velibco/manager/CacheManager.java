package com.rennevio.velibco.manager;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;

/**
 * Cache de tableaux JSON, stockés en texte sur le stockage externe (même base que les dossiers de {@link MenuManager}).
 */
public class CacheManager {

	/**
	 * @param dir Dossier, relatif au stockage externe (ex. "/Android/data/...")
	 * @param name Nom du fichier
	 */
	private static File getFile(String dir, String name) {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dir, name);
	}

	/**
	 * Écrit le tableau sous forme texte, en créant les dossiers si nécessaire
	 */
	public static void createCache(JSONArray array, String dir, String name) {
		File file = getFile(dir, name);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return Le tableau stocké, ou null s'il est absent ou illisible
	 */
	public static JSONArray loadCacheArray(String dir, String name) {
		try {
			return new JSONArray(new String(Files.readAllBytes(getFile(dir, name).toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}
}
