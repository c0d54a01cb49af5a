/*
 * Static helpers that keep per-entry click counts and favourite flags, plus named integer flags,
 * in the app's default SharedPreferences obtained through App.getContext(). Entry keys are a
 * prefix followed by the entry's id, for example "clicks_link_" plus "abc" for clicks and
 * "fav_link_" plus "abc" for the favourite flag, so entries are only as distinct as their ids.
 * Flags store 1 for on and 0 for off, and readers treat a missing key as 0.
 */
package com.talvario.prensaoman;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class TitularDao {

   public static String CLICKS_TITULAR = "clicks_link_";
   
   public static String FAVORITO_TITULAR = "fav_link_";   

   public static int getClicksTitular(Titular aTitular) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      int clicks = preferences.getInt(CLICKS_TITULAR + aTitular.getId(), 0);

      return clicks;
   }

   /**
    * Copies the stored count, or 0 when none is stored, into the entry object.
    */
   public static void recoverClicksTitular(Titular aTitular) {
      aTitular.setClicks(getClicksTitular(aTitular));
   }

   public static void persistClicksTitular(Titular aTitular) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(CLICKS_TITULAR + aTitular.getId(), aTitular.getClicks());

      SharedPreferencesCompat.apply(editor);
   }
   
   public static void persistTitularFavorito(Titular aTitular) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(FAVORITO_TITULAR + aTitular.getId(), 1);

      SharedPreferencesCompat.apply(editor);
   }
   
   public static void activarSharedProperty(String aNombreProperty) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(aNombreProperty, 1);

      SharedPreferencesCompat.apply(editor);
   }
   
   public static void desactivarSharedProperty(String aNombreProperty) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(aNombreProperty, 0);

      SharedPreferencesCompat.apply(editor);
   }
   
   /*
    * Busca en el sharedPreferences si hay algun link marcado como favorito
    */
   public static boolean hayFavoritos() {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      
      Map<String, ?> map = preferences.getAll();
      
      boolean found = false;
      for(Map.Entry<String, ?> e: map.entrySet()) {
         // Scans every key in the default preferences. A favourite prefix with a non-zero value
         // counts, while an entry that was unfavourited keeps its key with 0 and is skipped.
         if((e.getKey().startsWith(FAVORITO_TITULAR) && ((Integer) e.getValue()) != 0)) {
             found = true;
             break;
         }
      }

      return found;
   }  
   
   
   public static void persistTitularNoFavorito(Titular aTitular) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(FAVORITO_TITULAR + aTitular.getId(), 0);

      // Unlike the other writers, this save uses commit, which writes synchronously.
      editor.commit();
   }   

   public static int getTitularFavorito(Titular aTitular) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      int favorito = preferences.getInt(FAVORITO_TITULAR + aTitular.getId(), 0);

      return favorito;
   }   
   
   /**
    * Reads the same default file that activarSharedProperty and desactivarSharedProperty write, so
    * it sees the favoritosActivo flag they set.
    */
   public static int getSharedProperty(String aNombreProperty) {
      SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(App.getContext());
      return preferencias.getInt(aNombreProperty, 0);
   }
}
