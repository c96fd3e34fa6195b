package com.rennevio.velibco.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.model.StationItem;
import com.rennevio.velibco.utils.Utils;
import com.rennevio.velibco.view.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager orienté singleton permettant l'accès à nos données.
 * Les données sont partiellement persistantes entre les sessions en utilisant notre {@link CacheManager}, et les fonctions de l'API
 * permettent de mettre à jour toutes ces données
 */

public class DataManager {

    /** Notification indiquant que les stations favorites doivent être mises à jour (suite à l'ajout ou la suppression d'un favori) */
    public static final String NOTIF_REFRESH_FAV = "bruxvillo-refresh-fav";

    /** Notification indiquant qu'une mise à jour combinée de toutes les stations et favorites s'est correctement déroulée */
    public static final String NOTIF_GENERAL_OK = "bruxvillo-general-ok";

    /** Notification indiquant qu'une mise à jour combinée de toutes les stations et favorites ne s'est pas correctement déroulée */
    public static final String NOTIF_GENERAL_ERR = "bruxvillo-general-err";

    /** Notification indiquant qu'une mise à jour combinée de toutes les stations et favorites s'est faite à partir des caches */
    public static final String NOTIF_GENERAL_CACHE = "bruxvillo-general-cache";

    /** Notification indiquant qu'une mise à jour partielle (station seule) s'est correctement déroulée */
    public static final String NOTIF_STATION_OK = "bruxvillo-station-ok";

    /** Notification indiquant qu'une mise à jour partielle (station seules) ne s'est pas correctement déroulée */
    public static final String NOTIF_STATION_ERR = "bruxvillo-station-err";

    /** Contexte utilisé pour accéder aux préférences (colorisation des stations selon critères utilisateurs */
    private static Context mContext;

    /** Stockage des polices (cache) **/
    private static HashMap<String,Typeface> listFont;

    /** Référence au singleton lui-même **/
    private static DataManager instance;

    /** Flag temporaire pour la recherche de l'emplacement la plus proche */
    private boolean nearestPlace;

    /** Flag temporaire pour la recherche du vélo le plus proche */
    private boolean nearestVelo;

    /** Liste des stations en favori */
    private static List<StationItem> listFavoris;

    /** Liste des stations */
    private static List<StationItem> listStations;

    /** Flag indiquant si une requête est actuellement en cours */
    public static boolean isLoading;

    /** Clé de notre fichier de préférences */
    public static final String PREF_NAME = "PrefsName";

    /** Couleur 'rouge' définissant un état de station */
    public static final int COLOR_ROUGE = 0xfff24b46;

    /** Couleur 'orange' définissant un état de station */
    public static final int COLOR_ORANGE = 0xfffbb03b;

    /** Couleur 'vert' définissant un état de station */
    public static final int COLOR_GREEN = 0xff8cb54d;

    /** Coefficient définissant le nombre de vélos pour lesquels la couleur passe de 'rouge' à 'orange' */
    public static final int NUMBER_COLOR_ORANGE = 1;

    /** Coefficient définissant le nombre de vélos pour lesquels la couleur passe de 'orange' à 'vert' */
    public static final int NUMBER_COLOR_GREEN = 4;

    /**
     * Accesseur singleton
     * @param context (attention à ne pas faire de fuite de contexte ici, provoqué par un context d'activité. Si le singleton est initialisé
     *                par une activité, alors il est conseillé de lui envoyer son contexte applicatif (getApplicationContext()). Initialité par un
     *                service, il peut garder son contexte.
     * @return Instance singleton
     */
    public static DataManager getInstance(Context context) {
        // Lazy creation with no locking. Every static method below reads the shared static fields,
        // so the singleton adds no state of its own.
        if (instance == null)
            instance = new DataManager();
        // The font cache is created once and kept across calls, even when the context changes.
        if(listFont == null)
            listFont = new HashMap<>();
        // A non-null context replaces the one used by every static method, including toasts and
        // broadcasts. A null context keeps the previous one.
        if(context != null)
            mContext = context;
        return instance;
    }

    /**
     * @return Liste des stations
     */
    public List<StationItem> getListStations() {
        // When nothing is loaded, this returns a fresh empty list, so additions to it are lost.
        // Otherwise it returns the live list the manager itself mutates.
        if(listStations == null){
            return new ArrayList<>();
        }
        return listStations;
    }

    /**
     * @return Liste des stations en favori
     */
    public static List<StationItem> getFavoris() {

        //Liste chargée, on la renvoie telle quelle
        if(listFavoris != null)
            return listFavoris;

        //Tentative de récupérer liste dans le système de cache
        else {
            // Lazy load from the favorites cache. Any failure, including a null array making
            // length() throw, ends with an empty list. The cache is then not read again until
            // listFavoris is set back to null, as restaurationExterne does.
            try {
                List<StationItem> ret =  new ArrayList<>();
                JSONArray loadCached = CacheManager.loadCacheArray("/Android/data/com.rennevio.bruxvillo.view", "Favoris");
                for(int i = 0; i < loadCached.length(); i ++)
                    ret.add( new StationItem(loadCached.optJSONObject(i)) );
                listFavoris = ret;
                return listFavoris;
            } catch (Exception e) {
                e.printStackTrace();
                listFavoris = new ArrayList<>();
                return listFavoris;
            }
        }


    }

    /**
     * @param id Identifiant station
     * @return Index en favori
     */
    public static int getFavorisIndex(String id){
        List<StationItem> items  = getFavoris();
        if(items == null)
            return -1;
        // Linear search by id. The first match wins, and -1 means the station is not a favorite.
        for (int i = 0; i < items.size(); i++){
            if(items.get(i).getId().equals(id))
                return i;
        }
        return -1;
    }

    /**
     * @param id Identifiant station
     * @return Item Favori ( renvoie null si introuvable
     */
    public static StationItem getFavorisItem(String id){
        // Returns the stored instance itself, not a copy, so callers can use it with remove() on
        // the list.
        List<StationItem> items  = getFavoris();
        for (int i = 0; i < items.size(); i++){
            if(items.get(i).getId().equals(id))
                return items.get(i);
        }
        return null;
    }



    /**
     * Renvoie une couleur selon une comparaison utilisateur (intervalles exprimés dans les préférences)
     *
     * @param value Valeur ( typiquement le nombre de vélos)
     * @return Un résultat dans la liste {@link #COLOR_GREEN} ... etc
     */
    public static int getTextColor( int value){
        // Both stored bounds are shifted by one. With the defaults left=0 and right=3, the bounds
        // become 1 and 4: 0 bikes is red, 1 to 3 is orange, 4 or more is green.
        SharedPreferences prefs = mContext.getSharedPreferences("SelectColor", Context.MODE_PRIVATE);
        int leftInterval = prefs.getInt("left", 0) + 1;
        int rightInterval = prefs.getInt("right", 3) + 1;
        return (value >= rightInterval) ? COLOR_GREEN : (value >=leftInterval) ? COLOR_ORANGE : COLOR_ROUGE ;
    }

    /**
     * Créé une liste de stations à partir d'un JSOnArray de l'API
     *
     * @param jsonArray JSONArray à parser
     * @return Si la récupération et le parsing ont été correctement réalisées
     */
    private boolean parseListeStations(JSONArray jsonArray){

        try {
            if(jsonArray == null)
                return false;
            // The new list replaces listStations only after every entry has parsed. A
            // JSONException partway through leaves the previous list in place.
            List<StationItem> nouvelleListe = new ArrayList<>();
            // getJSONObject(0) throws on an empty array, so an empty response returns false and
            // keeps the old list.
            System.out.println("---DATA = "+jsonArray.getJSONObject(0));

            for(int i=0;i<jsonArray.length();i++){
                StationItem item = new StationItem(jsonArray.getJSONObject(i));
                // Each parsed station replaces its favorite copy and broadcasts if it is a
                // favorite. This can run on the GeneralTask background thread.
                updateFavoris(item, true);
                nouvelleListe.add(item);
            }
            listStations = nouvelleListe;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sauvegarde les favoris
     */
    public static void saveFavoris(){

        //Favoris non initialisés
        if(null == listFavoris)
            return;

        // Favorites are written with getJsonCache(), the same form getFavoris() reads back through
        // the StationItem(JSONObject) constructor. Errors are only logged, and the in-memory list
        // is unchanged.
        try {
            JSONArray res =  new JSONArray();
            for(int i=0; i < listFavoris.size(); i++){
                res.put(listFavoris.get(i).getJsonCache());
            }
            CacheManager.createCache(res, "/Android/data/com.rennevio.bruxvillo.view", "Favoris");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * génère l'envoi du signal Erreur pour tous les favoris
     */
    public static synchronized void sendFavorisErr (){
        List<StationItem> favoris = getFavoris();
        // Each favorite gets a failure broadcast carrying its current, unrefreshed item.
        for(int i=0; i < favoris.size(); i ++){
            //On ne peut pas récuperer la station, on en informe simplement tous les intéressés
            updateFavoris(favoris.get(i), false);
        }
    }

    /**
     * Cherche la station la plus proche avec place libre
     */
    public void getNearestPlace(){
        // The flag is consumed by nearestTreatment(), either right away or from
        // GeneralTask.onPostExecute after a request.
        nearestPlace = true;
        SharedPreferences prefs = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
        long lastMaj = prefs.getLong("date", 0);
        Date actuel = new Date();
        // Data fetched less than 60 000 ms ago, according to the "date" written by GeneralTask, is
        // reused. The default 0 means the first search always requests. If a request is already
        // running, launchMasterRequest starts nothing and the flag waits for that task's
        // onPostExecute.
        if(actuel.getTime() - lastMaj < 60 * 1000){
            nearestTreatment();
        }
        else{
            launchMasterRequest(true);
        }
    }


    /**
     * Cherche la station la plus proche avec vélo
     */
    public void getNearestVelo(){
        nearestVelo = true;
        SharedPreferences prefs = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
        long lastMaj = prefs.getLong("date", 0);
        Date actuel = new Date();
        if(actuel.getTime() - lastMaj < 60 * 1000){
            nearestTreatment();
        }
        else{
            launchMasterRequest(true);
        }
    }

    /**
     * Permet de lancer une mise à jour combinée des stations et des favoris
     * Si les stations sont déjà chargées, alors un message {@link #NOTIF_GENERAL_CACHE} est émis, et la requête ne se lance que si requestOnForce vaut 'true'
     * Sinon, les données sont tentées à être récupérées depuis le cache
     * Un message {@link #NOTIF_GENERAL_OK} ou {@link #NOTIF_GENERAL_ERR} est émis en conséquence à la fin de la requête
     * @param requestOnForce: Si 'true', relance une connexion API même si la liste est déjà chargée
     */
    public void launchMasterRequest( boolean requestOnForce){

        //Tentative de chargement de la liste depuis le cache
        if( listStations == null || listStations.isEmpty() ){
            // The cache is only tried when no stations are in memory. If the cache is missing or
            // fails to parse, execution falls through to the network request even when
            // requestOnForce is false.
            JSONArray jsonArray = CacheManager.loadCacheArray("/Android/data/com.rennevio.bruxvillo.view", "General");
            if (jsonArray != null && parseListeStations(jsonArray)){
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_GENERAL_CACHE));
                if(!requestOnForce)
                    return;
            }
        }else{
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_GENERAL_CACHE));
            if(!requestOnForce)
                return;
        }

        //Lancement requête
        if( ! isLoading ){
            Utils.execute(new GeneralTask());
        }

    }

    /**
     * Lance une requête de mise à jour pour une station uniquement.
     * Un message {@link #NOTIF_STATION_OK} ou {@link #NOTIF_STATION_ERR} est émis en conséquence à l'issue de la requête
     * @param stationItem Station à récupérer
     */
    public void launchStationRequest(StationItem stationItem){
        launchStationRequest(stationItem, null);
    }

        /**
         * Lance une requête de mise à jour pour une station uniquement.
         * Un message {@link #NOTIF_STATION_OK} ou {@link #NOTIF_STATION_ERR} est émis en conséquence à l'issue de la requête
         * @param stationItem Station à récupérer
         * @param idWidget Identifiant du widget demandeur, ou null
         */
    public void launchStationRequest(StationItem stationItem, Integer idWidget){
        // Widget requests bypass the loading guard; other station requests are dropped while a
        // general request runs.
        if(!isLoading || idWidget != null ){

            // StationTask reads this order: index 0 is the station and index 1 is the widget id,
            // which may be null.
            Utils.execute(new StationTask(), new Object[]{stationItem, idWidget});
        }
    }

    /**
     * Fonction émettant un message indiquant une mise à jour de favoris. La mise à jour s'appuie ensuite sur la mise à jour globale des favoris
     * @param item Station favori à jour.
     * @param success Si la station n'a pas pu être récupérée, un message {@link #NOTIF_STATION_ERR} est également émis
     */
    public static void updateFavoris(StationItem item, boolean success) {
        updateFavorisAndSend(item, success, false);
    }

        /**
         * Fonction émettant un message indiquant une mise à jour de favoris. La mise à jour s'appuie ensuite sur la mise à jour globale des favoris
         * @param item Station favori à jour.
         * @param success Si la station n'a pas pu être récupérée, un message {@link #NOTIF_STATION_ERR} est également émis
         */
    public static void updateFavorisAndSend(StationItem item, boolean success, boolean forceSend) {
        updateFavorisAndSend(item, success, forceSend,null);
    }

    /**
     * Fonction émettant un message indiquant une mise à jour de favoris. La mise à jour s'appuie ensuite sur la mise à jour globale des favoris
     * @param item Station favori à jour.
     * @param success Si la station n'a pas pu être récupérée, un message {@link #NOTIF_STATION_ERR} est également émis
     * @param forceSend Force l'envoi du message même si la station n'est pas en favori
     */
    public static synchronized void updateFavorisAndSend(StationItem item, boolean success, boolean forceSend, Integer idWidget) {
        // Only a favorite is replaced in the list, and the new object takes the place of the
        // stored one.
        int index = getFavorisIndex(item.getId());
        if(index != -1)
            getFavoris().set(index,item);
        // forceSend lets a station that is not a favorite broadcast too; StationTask always passes
        // true.
        if(index != -1 || forceSend){
            Intent intent;
            if(success ){
                intent = new Intent(NOTIF_STATION_OK);
            }else{
                // On failure, an extra NOTIF_STATION_ERR carrying the item is sent before the
                // intent built here.
                intent = new Intent(NOTIF_STATION_OK);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                        new Intent(NOTIF_STATION_ERR).putExtra("item",item));
            }
            intent.putExtra("item",item);
            // The widget id is added only when present, so receivers can tell widget requests
            // apart.
            if (idWidget != null)
                intent.putExtra("idWidget",idWidget);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }



    /**
     * Fonction permettant de changer une station de favori
     * @param item Station à ajouter ou retirer
     */
    public static synchronized void switchFavoris(StationItem item){
        // Loads the list before mutating it, so a first toggle also works before favorites were
        // ever read.
        listFavoris = getFavoris();
        StationItem stationFav = getFavorisItem(item.getId());
        if(stationFav != null){
            // Removes the stored instance found by id, so this works even when the caller passes a
            // different object for the same station.
            listFavoris.remove(stationFav);
        }else{
            listFavoris.add(item);
        }
        // The change is persisted before the refresh broadcast goes out.
        saveFavoris();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_REFRESH_FAV));
    }

    /**
     * Fonction permettant de calculer la plus proche disponible et de la sélectionner
     */
    private void nearestTreatment(){
        // Even with no stations loaded, the flags are cleared and "FindEnd" is still sent, so the
        // search always ends.
        if(listStations == null){
            nearestPlace = nearestVelo = false;
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("FindEnd"));
            return;
        }
        // Sorting a copy leaves listStations in its order. The copy is shallow, though, so
        // setDistance below updates the shared StationItem objects.
        List<StationItem> copy = new ArrayList<>(listStations);
        Location current = LocManager.getLocation();
        // A latitude or longitude of exactly 0 is treated as having no location.
        if(current == null || current.getLatitude() == 0 || current.getLongitude() == 0) {
            Toast.makeText(mContext, R.string.toastLocDesac, Toast.LENGTH_SHORT).show();
        }else {
            // Location.distanceBetween writes the distance in metres into results[0].
            float[] results = new float[1];
            for (int i = 0; i < copy.size(); i++) {
                Location.distanceBetween(copy.get(i).getLocation().latitude, copy.get(i).getLocation().longitude, current.getLatitude(), current.getLongitude(), results);
                copy.get(i).setDistance(results[0]);
            }
            // This relies on StationItem's natural ordering; the first matching station in the
            // sorted copy is the one shown.
            Collections.sort(copy);
            // If both flags are set, the free-place search wins.
            if(nearestPlace) {
                boolean trouve = false;
                for (int i = 0; i < copy.size(); i++) {
                    if (copy.get(i).getNumberAvailableBikesStands() > 0) {
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ShowStation").putExtra("id", copy.get(i).getId()));
                        trouve = true;
                        break;
                    }
                }
                if (!trouve)
                    Toast.makeText(mContext, R.string.toastSmartNotFound, Toast.LENGTH_SHORT).show();
            } else if(nearestVelo) {
                boolean trouve = false;
                for (int i = 0; i < copy.size(); i++) {
                    if (copy.get(i).getNumberAvailableBikes() > 0) {
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ShowStation").putExtra("id", copy.get(i).getId()));
                        trouve = true;
                        break;
                    }
                }
                if (!trouve)
                    Toast.makeText(mContext, R.string.toastSmartNotFound, Toast.LENGTH_SHORT).show();
            }
        }
        // Both flags are reset on every path, so a later search does not inherit an old request.
        nearestPlace = nearestVelo = false;
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("FindEnd"));
    }

    /**
     * Modifie la station donnée où est nécessaire - (sans envoi de notification)
     * @param stationItem Station modifiée
     */
    public void replaceStationInGlobal(StationItem stationItem){
        // Replaces by id without any broadcast. Nothing happens when the list is not loaded or the
        // id is absent.
        if(listStations == null)
            return;
        for(int i=0; i<listStations.size(); i++){
            if(listStations.get(i).getId().equals(stationItem.getId())) {
                listStations.set(i, stationItem);
                return;
            }
        }
    }

    /**
     * Sauvegarde manuelle du cache en externe
     * @return Contenu du cache sous forme byte[]
     */
    public byte[] sauvegardeExterne() {
        JSONArray res = null;
        try {
            // Exports the favorites cache as UTF-8 JSON text. Any failure, including a missing
            // cache, returns null.
            res = CacheManager.loadCacheArray("/Android/data/com.rennevio.bruxvillo.view", "Favoris");
            return res.toString().getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Charge les données sous forme byte[] précédemment exportée via @see #sauvegardeExterne
     * @param bytes À charger
     * @return Si la restauration a été possible
     */
    public boolean restaurationExterne(byte [] bytes) {
        JSONArray res = null;
        try {
            res = new JSONArray(new String(bytes));
            // The cache is written first, then listFavoris is nulled so getFavoris() reloads from
            // the restored cache.
            CacheManager.createCache(res, "/Android/data/com.rennevio.bruxvillo.view", "Favoris");
            DataManager.listFavoris = null;
            DataManager.getFavoris();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(DataManager.NOTIF_REFRESH_FAV));
            Toast.makeText(mContext,R.string.ToastRestaurationOk,Toast.LENGTH_LONG).show();
            return true;
        } catch (JSONException e) {
            Toast.makeText(mContext,R.string.ToastRestaurationErr,Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }

    }

    private class StationTask extends AsyncTask<Object,Object,Boolean>{

        private StationItem item;

        @Override
        protected Boolean doInBackground(Object... params) {

            // params[0] is the station to refresh and params[1] is a widget id or null.
            StationItem itemParam = (StationItem) params[0];
            String url = MappingManager.URL_STATION.replace("__ID_STATION__", itemParam.getId());
            JSONObject json = ApiManager.callAPI(url);
            try {
                item = new StationItem(json);
                updateFavorisAndSend(item, true,true, (Integer)params[1]);
                replaceStationInGlobal(item);
                return true;
            } catch (Exception e) {
                item = itemParam;
                updateFavorisAndSend(item, false,true, (Integer)params[1]);
                e.printStackTrace();
                return false;
            }
        }

    }

    /**
     * Async-task permettant la réception des données des stations et des favoris, et leur traitement
     * Émet des notifications {@link #NOTIF_GENERAL_OK} ou {@link #NOTIF_GENERAL_ERR} selon le succès ou non de la requête
     */
    private class GeneralTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // isLoading is set and cleared on the main thread, in onPreExecute and onPostExecute.
            isLoading = true;
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // La clé d'API est masquée dans le journal
            System.out.println("---URL = "+MappingManager.URL_GLOBAL.replaceAll("apiKey=[^&]*", "apiKey=***"));
            JSONArray jsonArray = ApiManager.callAPIJsonArray(MappingManager.URL_GLOBAL);
            try {
                // Parsing replaces listStations from this background thread.
                Boolean parsed =  parseListeStations(jsonArray);
                if( parsed ) {
                    // The cache and timestamp are written only on success. The timestamp drives
                    // the 60-second reuse in getNearestPlace and getNearestVelo.
                    CacheManager.createCache(jsonArray, "/Android/data/com.rennevio.bruxvillo.view", "General");
                    SharedPreferences prefs = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("date", Calendar.getInstance().getTimeInMillis());
                    edit.apply();
                } else
                    sendFavorisErr();
                return parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            isLoading = false;
            if(result)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_GENERAL_OK));
            else
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_GENERAL_ERR));
            // A pending nearest search runs after the result either way. After a failure it uses
            // whatever list is still in memory.
            if(nearestPlace || nearestVelo)
                nearestTreatment();
        }
    }

}
