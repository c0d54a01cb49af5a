/*
 * Robolectric tests for the launcher list screen, which is reached through the launch intent that
 * the manifest declares rather than through a named class. The helpers idle the main looper before
 * reading the list, so posted work has run, and read row titles by position from the list's child
 * views. Tests carry state across launches through SharedPreferences: "localPreferences" holds the
 * cookies flag, "MainListView" holds the visit counters, and the default preferences hold clicks,
 * favourites and the filter. A later launch() in the same test therefore sees what an earlier one
 * wrote. Other tests cover favicon downloads through a local HTTP server, where the banner sits,
 * and the rating prompt.
 */
package com.talvario.prensaoman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainListViewTest {

   /**
    * The five rows in the order expected when no clicks or favourites are stored.
    */
   static final List<String> ALPHABETICAL = Arrays.asList("AGENCIA DE NOTICIAS DE OMÁN", "AL WATAN", "MUSCAT DAILY",
         "OMAN OBSERVER", "TIMES OF OMAN");

   /** Starts the launcher activity that the manifest names, as the phone would. */
   static ActivityController<? extends Activity> launch() throws Exception {
      App app = (App) RuntimeEnvironment.getApplication();
      // The intent comes from the manifest's launcher entry. If there were none it would be null
      // and the next line would throw. asSubclass fails unless the named class is an Activity.
      Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      return Robolectric.buildActivity(launcher, intent).setup();
   }

   static ListView list(Activity activity) {
      // Idling runs any work posted to the main thread, such as a list refresh, before the
      // children are read.
      shadowOf(Looper.getMainLooper()).idle();
      return activity.findViewById(R.id.lstOpciones);
   }

   static List<String> rows(Activity activity) {
      ListView list = list(activity);
      List<String> titles = new ArrayList<>();
      // Only rows that have child views are read, so the tests expect every row to be laid out.
      for (int i = 0; i < list.getChildCount(); i++) {
         titles.add(((TextView) list.getChildAt(i).findViewById(R.id.lblTitulo)).getText().toString());
      }
      return titles;
   }

   static View row(Activity activity, String title) {
      // An unknown title gives index -1, and getChildAt returns null for it, so the caller then
      // fails with a NullPointerException.
      return list(activity).getChildAt(rows(activity).indexOf(title));
   }

   static void click(View view) {
      view.performClick();
      // Click handlers that post work, such as showing a dialog, starting an activity or
      // refreshing the list, have finished when click() returns.
      shadowOf(Looper.getMainLooper()).idle();
   }

   static SharedPreferences prefs(String name) {
      return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
   }

   /** The default preferences, where TitularDao keeps clicks, favourites and the filter. */
   static SharedPreferences defaultPrefs() {
      return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
   }

   @Test public void startShowsTheLinksAlphabetically() throws Exception {
      Activity activity = launch().get();
      assertTrue(activity instanceof MainListView);
      List<String> titles = rows(activity);
      System.out.println("MainListView: " + titles);
      assertEquals(ALPHABETICAL, titles);
   }

   @Test public void cookiesNoticeShowsUntilContinued() throws Exception {
      launch();
      // isFirstRunCookies is still unset on the first launch, so the notice appears.
      AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
      click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
      // The positive button opens the cookie policy page with ACTION_VIEW. The same dialog's
      // neutral button is used next.
      Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, info.getAction());
      assertEquals(RuntimeEnvironment.getApplication().getString(R.string.url_cookie_policy), info.getDataString());

      click(notice.getButton(AlertDialog.BUTTON_NEUTRAL));
      // Neutral stores false. Reading with a default of true means only a stored false can pass.
      assertFalse(prefs("localPreferences").getBoolean("isFirstRunCookies", true));
      // Clearing the recorded dialog makes the null below prove that the second launch showed no
      // notice.
      ShadowAlertDialog.reset();
      launch();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
   }

   @Test public void rowTapCountsTheClickAndOpensTheBrowser() throws Exception {
      Activity activity = launch().get();
      click(row(activity, "TIMES OF OMAN"));

      // One tap on the last row moves it to the top at once, since the list is rebuilt after the
      // click. The check on a fresh launch shows that the count was stored.
      assertEquals("TIMES OF OMAN", rows(activity).get(0));
      Intent browser = shadowOf(activity).getNextStartedActivity();
      assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
      assertEquals("http://timesofoman.com", browser.getStringExtra("url"));
      assertEquals("TIMES OF OMAN", browser.getStringExtra("titulo"));
      assertEquals("TIMES OF OMAN", rows(launch().get()).get(0));
   }

   @Test public void starMarksAndClearsAFavourite() throws Exception {
      Activity activity = launch().get();
      View row = row(activity, "AL WATAN");
      click(row.findViewById(R.id.imagenFavoritosDesactivo));
      assertEquals(View.VISIBLE, row.findViewById(R.id.imagenFavoritosActivo).getVisibility());
      // The default of 0 in this read means only a stored 1 passes. The later read uses a default
      // of 1, so only a stored 0 passes.
      assertEquals(1, defaultPrefs().getInt("fav_link_AL WATAN", 0));

      click(row.findViewById(R.id.imagenFavoritosActivo));
      assertEquals(View.VISIBLE, row.findViewById(R.id.imagenFavoritosDesactivo).getVisibility());
      assertEquals(0, defaultPrefs().getInt("fav_link_AL WATAN", 1));
   }

   @Test public void favouritesFilterNeedsAFavouriteAndSurvivesARestart() throws Exception {
      Activity activity = launch().get();
      click(activity.findViewById(R.id.imagenFavDesactivadoCabecera));
      // With no favourites stored, the header filter does not switch on and all five rows stay.
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.imagenFavActivadoCabecera).getVisibility());
      assertEquals(ALPHABETICAL, rows(activity));

      click(row(activity, "MUSCAT DAILY").findViewById(R.id.imagenFavoritosDesactivo));
      click(activity.findViewById(R.id.imagenFavDesactivadoCabecera));
      // Once one row is a favourite, the filter keeps only that row.
      assertEquals(Arrays.asList("MUSCAT DAILY"), rows(activity));

      activity = launch().get();
      // The filter state is read back from preferences on a new launch, along with the swapped
      // header icons.
      assertEquals(View.VISIBLE, activity.findViewById(R.id.imagenFavActivadoCabecera).getVisibility());
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.imagenFavDesactivadoCabecera).getVisibility());
      assertEquals(Arrays.asList("MUSCAT DAILY"), rows(activity));

      click(activity.findViewById(R.id.imagenFavActivadoCabecera));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.imagenFavDesactivadoCabecera).getVisibility());
      assertEquals(ALPHABETICAL, rows(activity));
   }

   @Test public void faviconsAreDownloadedAndAFailureKeepsThePlaceholder() throws Exception {
      // The path is relative, so the test must run from the module directory.
      byte[] icon = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
      List<String> asked = new ArrayList<>();
      // Stands in for the HTTP proxy that the tests point downloads at: every favicon but one.
      HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The handler records each request's URI. It answers 404 with no body for the one domain
      // whose favicon should fail, and 200 with the PNG for any other.
      proxy.createContext("/", exchange -> {
         String uri = exchange.getRequestURI().toString();
         // The handler runs on the server's thread while the test thread reads the list, so both
         // lock on it.
         synchronized (asked) {
            asked.add(uri);
         }
         boolean found = !uri.endsWith("alwatan.com");
         // A length of -1 tells the server that the response has no body.
         exchange.sendResponseHeaders(found ? 200 : 404, found ? icon.length : -1);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(found ? icon : new byte[0]);
         }
      });
      proxy.start();
      // Port 0 gave the server a free port. Setting it here sends plain HTTP downloads to this
      // server.
      System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
      try {
         Activity activity = launch().get();
         ImageView times = row(activity, "TIMES OF OMAN").findViewById(R.id.imagenFavicon);
         // Polls for up to 200 × 50 ms, which is 10 seconds, idling the main looper each time so a
         // download result posted back from a background thread gets applied.
         for (int i = 0; i < 200 && !(times.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
         }
         assertTrue(times.getDrawable() instanceof BitmapDrawable);
         synchronized (asked) {
            assertTrue(asked.contains("http://www.google.com/s2/favicons?domain=timesofoman.com"));
            assertTrue(asked.contains("http://www.google.com/s2/favicons?domain=alwatan.com"));
         }
         ImageView watan = row(activity, "AL WATAN").findViewById(R.id.imagenFavicon);
         // The failed download leaves the row's placeholder drawable in place.
         assertTrue(watan.getDrawable() instanceof GradientDrawable);
      } finally {
         // Resets the port so later downloads no longer reach this server, then stops it.
         System.setProperty("http.proxyPort", "9");
         proxy.stop(0);
      }
   }

   @Test public void bannerSitsBelowTheListAndIsDestroyedWithTheActivity() throws Exception {
      ActivityController<? extends Activity> controller = launch();
      ViewGroup main = controller.get().findViewById(R.id.main);
      // The banner must be the last child of the main layout, with the list just before it.
      AdView banner = (AdView) main.getChildAt(main.getChildCount() - 1);
      assertEquals(R.id.lstOpciones, main.getChildAt(main.getChildCount() - 2).getId());
      // loadAd adds one child view and destroy removes it, so a count of 0 after destroy shows
      // that the activity's teardown destroyed the banner.
      assertEquals(1, banner.getChildCount());
      controller.pause().stop().destroy();
      assertEquals(0, banner.getChildCount());
   }

   @Test public void ratingPromptShowsPastFiftyVisitsUntilOk() throws Exception {
      // Turning off the cookies notice makes the latest dialog the rating prompt. With the visit
      // counter preset at 50, that launch shows the prompt.
      prefs("localPreferences").edit().putBoolean("isFirstRunCookies", false).commit();
      prefs("MainListView").edit().putInt("visitas", 50).commit();
      Activity activity = launch().get();
      AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mensaje_market),
            shadowOf(prompt).getMessage().toString());
      click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
      // The positive button opens the app's own store page.
      assertEquals("https://market.android.com/details?id=com.talvario.prensaoman",
            shadowOf(activity).getNextStartedActivity().getDataString());

      ShadowAlertDialog.reset();
      // Even with the visit counter back at 50, no prompt appears. Pressing OK therefore stored
      // something that blocks it.
      prefs("MainListView").edit().putInt("visitas", 50).commit();
      launch();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());

      // Resetting "veces" to 0 brings the prompt back, so that key holds what OK stored.
      prefs("MainListView").edit().putInt("visitas", 50).putInt("veces", 0).commit();
      launch();
      prompt = ShadowAlertDialog.getLatestAlertDialog();
      click(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
      // The negative button only dismisses the prompt.
      assertFalse(prompt.isShowing());
   }
}
