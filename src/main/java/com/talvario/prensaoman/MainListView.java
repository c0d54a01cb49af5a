/*
 * Main screen: a ListView of link entries from TitularFactory.titularesBase, ordered by stored
 * click count, with a header toggle for a favourites filter, a banner ad, a first-run cookies
 * notice and an occasional rating prompt. obtenerDatos refills the shared datos list in place, so
 * the adapter built over it in onCreate sees the new contents after notifyDataSetChanged. Tapping
 * a row raises and persists that entry's clicks through TitularDao, re-sorts the list and opens
 * BrowserActivity with the entry's url and title. Favourites, click counts and the filter flag
 * live in the default preferences through TitularDao, while the visit counters use this activity's
 * own preferences.
 */
package com.talvario.prensaoman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MainListView extends Activity {

   private AdaptadorTitulares adaptador;

   /**
    * This is the same list instance that the adapter wraps, so after the adapter exists the list
    * must be changed in place rather than reassigned.
    */
   List<Titular> datos;

   private AdView adView;

   /**
    * On the first run, shows the cookies notice.
    */
   @Override protected void onStart() {
      // The notice appears on every start until the neutral button is pressed. Opening the policy,
      // or dismissing the dialog any other way, leaves the flag set, so the notice shows again
      // next time.
      super.onStart();
      // Reference to user preferences
      final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);

      // if its the first run after installation
      if (settings.getBoolean("isFirstRunCookies", true)) {
         AlertDialog.Builder tmpPopupCookies = new AlertDialog.Builder(this);
         tmpPopupCookies.setTitle("Cookies");
         tmpPopupCookies.setMessage(R.string.msg_cookies);
         tmpPopupCookies.setNeutralButton(R.string.continuar_cookies, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
               // Mark that its not the first run anymore, and save it
               settings.edit().putBoolean("isFirstRunCookies", false).commit();
            }
         });
         tmpPopupCookies.setPositiveButton(R.string.masinfo_cookies, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
               // se abre la politica de cookies
               Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_cookie_policy)));
               startActivity(i);
            }
         });
         tmpPopupCookies.show();
      }
   }

   /**
    * The first call adopts the factory's list, and later calls copy into the existing list so the
    * adapter keeps its reference. When the ordenar resource is "S" in any case, the list is sorted
    * alphabetically first. Collections.sort is stable, so the following click sort keeps entries
    * with equal clicks in alphabetical order.
    */
   private void obtenerDatos() {
      List<Titular> tmp = TitularFactory.titularesBase();
      // actualizamos valores
      if (datos == null) {
         datos = tmp;
      } else {
         datos.clear();
         datos.addAll(tmp);
      }

      String tmpIndOrdenar = getString(R.string.ordenar);
      if (tmpIndOrdenar != null && tmpIndOrdenar.equalsIgnoreCase("S")) {
         sortABC();
      }

      sortLinks();
   }

   /** Called when the activity is first created. */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.main);

      // Create the adView
      adView = new AdView(this);
      adView.setAdSize(AdSize.SMART_BANNER);
      adView.setAdUnitId(getString(R.string.appAdUnitId));

      // Add the adView to it
      LinearLayout layout = findViewById(R.id.main);

      // gestion de los favoritos
      ImageView tmpImagenCabeceraActivo = findViewById(R.id.imagenFavActivadoCabecera);
      ImageView tmpImagenCabeceradesactivo = findViewById(R.id.imagenFavDesactivadoCabecera);
      // A missing or 0 value in the default preferences means the filter is off.
      int tmpFavoritosActivo = TitularDao.getSharedProperty("favoritosActivo");
      if (tmpFavoritosActivo == 0) {
         // el filtro esta desactivado en el sharedProperty
         tmpImagenCabeceraActivo.setVisibility(View.INVISIBLE);
         tmpImagenCabeceradesactivo.setVisibility(View.VISIBLE);
      } else {
         // el filtro esta activado en el sharedProperty
         tmpImagenCabeceraActivo.setVisibility(View.VISIBLE);
         tmpImagenCabeceradesactivo.setVisibility(View.INVISIBLE);
      }

      // config filtro de favoritos
      tmpImagenCabeceraActivo.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            findViewById(R.id.imagenFavActivadoCabecera).setVisibility(View.INVISIBLE);
            findViewById(R.id.imagenFavDesactivadoCabecera).setVisibility(View.VISIBLE);
            // favoritos desactivo
            TitularDao.desactivarSharedProperty("favoritosActivo");

            // se obtienen los titulares de nuevo
            obtenerDatos();
            adaptador.notifyDataSetChanged();
         }
      });
      tmpImagenCabeceradesactivo.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // solo se activa el filtro si hay favoritos configurados
            if (TitularDao.hayFavoritos()) {
               findViewById(R.id.imagenFavActivadoCabecera).setVisibility(View.VISIBLE);
               findViewById(R.id.imagenFavDesactivadoCabecera).setVisibility(View.INVISIBLE);
               // favoritos activo
               TitularDao.activarSharedProperty("favoritosActivo");
               // se obtienen los titulares de nuevo
               obtenerDatos();
               adaptador.notifyDataSetChanged();
            }
         }
      });

      layout.addView(adView);


      // Initiate a generic request to load it with an ad

      AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
      adView.loadAd(adRequest);


      // Set the ad height to Wrap Content (yes, the SmartBanner ad is going to stretch horizontally)
      ViewGroup.LayoutParams params = adView.getLayoutParams();
      // The ad view has layout params here only because addView has already placed it in the
      // layout.
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      adView.setLayoutParams(params);

      obtenerDatos();

      // ahora le asociamos un adaptador
      adaptador = new AdaptadorTitulares(datos);

      // Obtenemos una referencia al ListView
      ListView lstOpciones = findViewById(R.id.lstOpciones);
      // Y le asociamos un adaptador
      lstOpciones.setAdapter(adaptador);

      // visitas grows by one on every creation, and veces is read unchanged by adding 0. Example:
      // on the 51st creation with veces 0 the prompt shows, visitas resets to 0 and veces becomes
      // 1 at once, before any button is pressed. Pressing OK then adds 10, which gives 11, so the
      // prompt never returns. Cancel leaves veces at 1, which allows one more prompt after another
      // 51 creations.
      int visitas = actualizarSharedProperty(1, "visitas");
      int veces = actualizarSharedProperty(0, "veces");

      if (visitas > 50 && veces < 2) {
         // Si tiene mas de 50 visitas
         launchMarketMessage();
         inicializarSharedProperty("visitas");
         actualizarSharedProperty(1, "veces");
      }
   }

   @Override public void onDestroy() {
      // Destroy the AdView.
      adView.destroy();
      super.onDestroy();
   }

   /**
    * Sorts by clicks, highest first: compare(a with 3, b with 7) returns 7 - 3 = 4, so a goes
    * after b.
    */
   public void sortLinks() {
      Collections.sort(datos, new Comparator<Titular>() {

         public int compare(Titular object1, Titular object2) {
            return object2.getClicks() - object1.getClicks();
         }
      });
   }

   public void sortABC() {
      Collections.sort(datos, new Comparator<Titular>() {
         public int compare(Titular object1, Titular object2) {
            // Titles are trimmed and uppercased with the Spanish locale, and compareTo then orders
            // them by raw character code rather than by a collator, so an accented capital such as
            // Á sorts after Z.
            return object1.getTitulo().trim().toUpperCase(new Locale("es", "ES"))
                  .compareTo(object2.getTitulo().trim().toUpperCase(new Locale("es", "ES")));
         }
      });
   }

   class AdaptadorTitulares extends ArrayAdapter<Titular> {
      AdaptadorTitulares(List<Titular> datos) {
         super(MainListView.this, R.layout.listitem_titular, datos);
      }

      /**
       * Reuses convertView when the list offers one, so every visible state below must be set
       * again on each bind.
       */
      @Override public View getView(int position, View convertView, ViewGroup parent) {
         View item = convertView;

         if (item == null) {
            LayoutInflater inflater = getLayoutInflater();
            item = inflater.inflate(R.layout.listitem_titular, null);
         }

         final Titular titular = getItem(position);

         final TextView lblTitulo = item.findViewById(R.id.lblTitulo);
         lblTitulo.setText(titular.getTitulo());

         final ImageView imagenFavoritosDesactivo = item.findViewById(R.id.imagenFavoritosDesactivo);
         final ImageView imagenFavoritosActivo = item.findViewById(R.id.imagenFavoritosActivo);

         // 0 means the entry is not a favourite, and any other stored value shows the active star.
         int esTitularFavorito = TitularDao.getTitularFavorito(titular);
         if (esTitularFavorito == 0) {
            // el titular no es favorito
            imagenFavoritosActivo.setVisibility(View.INVISIBLE);
            imagenFavoritosDesactivo.setVisibility(View.VISIBLE);
         } else {
            // si es favorito
            imagenFavoritosActivo.setVisibility(View.VISIBLE);
            imagenFavoritosDesactivo.setVisibility(View.INVISIBLE);
         }

         OnClickListener filaClickListener = new OnClickListener() {
            public void onClick(View v) {
               // muestra el browser y sus tonterias
               Intent viewIntent = new Intent(MainListView.this, BrowserActivity.class);
               viewIntent.putExtra("url", titular.getUrl());
               viewIntent.putExtra("titulo", titular.getTitulo());
               // se actualiza el contador de clicks del link
               titular.setClicks(titular.getClicks() + 1);
               TitularDao.persistClicksTitular(titular);

               // se ordena la lista en funcion de los clicks
               sortLinks();
               // se actualiza el valor en pantalla
               notifyDataSetChanged();

               startActivity(viewIntent);
            }
         };

         lblTitulo.setOnClickListener(filaClickListener);

         item.setOnClickListener(filaClickListener);

         // The star toggles change only the icons and the stored flag; they don't refill or redraw
         // the list, even when the filter is on.
         imagenFavoritosDesactivo.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
               // se marca el titular como favorito
               imagenFavoritosDesactivo.setVisibility(View.INVISIBLE);
               imagenFavoritosActivo.setVisibility(View.VISIBLE);

               TitularDao.persistTitularFavorito(titular);

            }
         });

         imagenFavoritosActivo.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
               // se marca el titular como no favorito
               imagenFavoritosDesactivo.setVisibility(View.VISIBLE);
               imagenFavoritosActivo.setVisibility(View.INVISIBLE);

               TitularDao.persistTitularNoFavorito(titular);
            }
         });

         // Favicons are shown only when the active_icons resource is "S" in any case.
         String tmpActivar = getString(R.string.active_icons);

         if (tmpActivar != null && "S".equalsIgnoreCase(tmpActivar)) {
            String tmpURLFavicon = titular.getUrlFavicon();
            // A reused row shows the placeholder again, and only the download for its current link
            // may set its icon.
            ImageView imagenFavicon = item.findViewById(R.id.imagenFavicon);
            imagenFavicon.setImageResource(R.drawable.favicon);
            imagenFavicon.setTag(tmpURLFavicon);
            // A new download starts on every bind, including a rebind of the same row.
            new DownloadImageTask(imagenFavicon).execute(tmpURLFavicon);
         } else {
            item.findViewById(R.id.imagenFavicon).setVisibility(View.INVISIBLE);
         }

         return item;
      }
   }

   /**
    * Loads one favicon off the UI thread. The constructor captures the view's tag, and
    * onPostExecute sets the bitmap only if the tag is unchanged, so a download for a row that has
    * since been bound to another link is dropped. A failed download returns null and leaves the
    * placeholder in place.
    */
   private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
      ImageView bmImage;
      Object urlFavicon;

      public DownloadImageTask(ImageView bmImage) {
         this.bmImage = bmImage;
         this.urlFavicon = bmImage.getTag();
      }

      protected Bitmap doInBackground(String... urls) {
         String urlIcono = urls[0];
         Bitmap icono = null;
         // try-with-resources closes the stream, and any failure is logged and turns into a null
         // result.
         try (InputStream in = new URL(urlIcono).openStream()) {
            icono = BitmapFactory.decodeStream(in);
         } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
         }
         return icono;
      }

      protected void onPostExecute(Bitmap result) {
         if (result != null && urlFavicon.equals(bmImage.getTag())) {
            bmImage.setImageBitmap(result);
         }
      }
   }

   /*
    * Actualiza el valor de visitas de una shared property
    */
   private int actualizarSharedProperty(int aNumero, String aNombreProperty) {
      // Reads this activity's own preferences file, not the default one, adds aNumero and clamps
      // at 0, so a stored 0 plus -1 saves 0. The new value is returned and saved through
      // SharedPreferencesCompat.
      SharedPreferences preferencias = getPreferences(Activity.MODE_PRIVATE);
      int property = preferencias.getInt(aNombreProperty, 0);
      property = property + aNumero;

      if (property < 0) {
         property = 0;
      }

      SharedPreferences.Editor editor = preferencias.edit();
      editor.putInt(aNombreProperty, property);
      SharedPreferencesCompat.apply(editor);

      return property;
   }

   /**
    * This reads the activity's own preferences, so it never sees the favoritosActivo flag, which
    * TitularDao.getSharedProperty reads from the default preferences.
    */
   public int getSharedProperty(String aNombreProperty) {
      SharedPreferences preferencias = getPreferences(Activity.MODE_PRIVATE);
      return preferencias.getInt(aNombreProperty, 0);
   }

   /*
    * Inicializa las visitas para que no se pida valoracion cada X visitas
    */
   private void inicializarSharedProperty(String aNombreProperty) {
      SharedPreferences preferencias = getPreferences(Activity.MODE_PRIVATE);

      SharedPreferences.Editor editor = preferencias.edit();
      editor.putInt(aNombreProperty, 0);
      SharedPreferencesCompat.apply(editor);
   }

   /**
    * Both header click handlers only hide the active favourites icon.
    */
   public void onClickCabeceraActivado(View view) {
      findViewById(R.id.imagenFavActivadoCabecera).setVisibility(View.INVISIBLE);
   }

   public void onClickCabeceradesactivado(View view) {
      findViewById(R.id.imagenFavActivadoCabecera).setVisibility(View.INVISIBLE);
   }

   /**
    * The dialog can't be cancelled with back. OK opens the store page for this package and adds 10
    * to veces, and Cancel only dismisses the dialog.
    */
   private void launchMarketMessage() {

      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setIcon(R.drawable.ic_launcher);
      builder.setTitle(getString(R.string.gracias));
      builder.setMessage(getString(R.string.mensaje_market)).setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {

                  Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://market.android.com/details?id=" + getPackageName()));

                  MainListView.this.startActivity(browserIntent);

                  actualizarSharedProperty(10, "veces");
               }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
               }
            });
      AlertDialog alert = builder.create();
      alert.show();
   }

}
