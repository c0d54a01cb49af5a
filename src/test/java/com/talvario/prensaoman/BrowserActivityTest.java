/*
 * Robolectric tests for the in-app browser screen, reached the way a user reaches it. open()
 * launches the list, taps a row and builds BrowserActivity from the intent that tap started, so
 * these tests depend on the list's titles and links. The helpers read the web view, fake a
 * followed link by pushing two entries into the shadow web view's history, find toolbar buttons by
 * their visible text, and send a whole back key press. The tests cover the cut title, the swap
 * between spinner and refresh button, back navigation, leaving for another app, sharing, and
 * history surviving recreation.
 */
package com.talvario.prensaoman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

   /** Opens the browser with the intent that a tap on the row sends. */
   static ActivityController<BrowserActivity> open(String title) throws Exception {
      // click() idles the main looper after the tap, so the intent the row started is already
      // recorded when it is read below.
      Activity list = MainListViewTest.launch().get();
      MainListViewTest.click(MainListViewTest.row(list, title));
      // getNextStartedActivity takes the queued intent off the shadow, and setup() runs create,
      // start and resume so the first page load has been requested. The controller is returned,
      // not the activity, so recreationRestoresTheHistory can recreate it.
      return Robolectric.buildActivity(BrowserActivity.class, shadowOf(list).getNextStartedActivity()).setup();
   }

   static WebView web(Activity activity) {
      return activity.findViewById(R.id.webView);
   }

   /** Walks the web view as if the user had followed a link from the first page. */
   static void followLink(Activity activity) {
      // Two entries leave the second page current with one page behind it, so one back press moves
      // within the web view and a second finds no history left.
      shadowOf(web(activity)).pushEntryToHistory("http://alwatan.com");
      shadowOf(web(activity)).pushEntryToHistory("http://alwatan.com/deportes");
   }

   static int visibility(Activity activity, int id) {
      return activity.findViewById(id).getVisibility();
   }

   /** Taps the toolbar button that shows this word. */
   static void tap(Activity activity, String word) {
      ArrayList<View> found = new ArrayList<>();
      // Matching is on the views' text and ignores case. get(0) throws if no view shows the word,
      // so a renamed label fails here rather than in an assertion.
      activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
      found.get(0).performClick();
   }

   static void back(Activity activity) {
      // A full press, down then up, is sent so the activity sees back whether it acts on key down
      // or on key up.
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
   }

   @Test public void showsTheCutTitleAndLoadsThePageWithASpinner() throws Exception {
      BrowserActivity activity = open("AGENCIA DE NOTICIAS DE OMÁN").get();
      // The 27-character title is cut to its first 20 characters, which keeps the trailing space
      // after NOTICIAS.
      assertEquals("AGENCIA DE NOTICIAS ", ((TextView) activity.findViewById(R.id.browser_title)).getText().toString());
      ShadowWebView web = shadowOf(web(activity));
      assertEquals("http://omannews.gov.om", web.getLastLoadedUrl());
      // Before any progress callback the spinner shows and the refresh button is hidden; INVISIBLE
      // still keeps its place in the layout.
      assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar1));
      assertEquals(View.INVISIBLE, visibility(activity, R.id.imageViewRefresh));

      // No real page loads here, so the test calls the chrome client the activity installed, with
      // 100 standing for a finished load.
      web.getWebChromeClient().onProgressChanged(web(activity), 100);
      assertEquals(View.INVISIBLE, visibility(activity, R.id.progressBar1));
      assertEquals(View.VISIBLE, visibility(activity, R.id.imageViewRefresh));

      // Refresh calls reload exactly once and brings the spinner back until the next progress
      // callback.
      activity.findViewById(R.id.imageViewRefresh).performClick();
      assertEquals(1, web.getReloadInvocations());
      assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar1));
   }

   @Test public void titleIsDefaultWithoutOne() {
      // The intent carries a url but no title extra, and the activity is built directly rather
      // than through a row tap.
      Intent intent = new Intent().putExtra("url", "http://alwatan.com");
      Activity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
      assertEquals("default", ((TextView) activity.findViewById(R.id.browser_title)).getText().toString());
   }

   @Test public void backWalksTheHistoryThenCloses() throws Exception {
      BrowserActivity activity = open("AL WATAN").get();
      followLink(activity);
      back(activity);
      // The first back press goes back within the web view and leaves the activity open; only the
      // second, with no history left, finishes it.
      assertEquals("http://alwatan.com", web(activity).getUrl());
      assertFalse(activity.isFinishing());
      back(activity);
      assertTrue(activity.isFinishing());
   }

   @Test public void homeCloses() throws Exception {
      BrowserActivity activity = open("AL WATAN").get();
      tap(activity, "Inicio");
      assertTrue(activity.isFinishing());
   }

   @Test public void openInBrowserHandsTheUrlOn() throws Exception {
      BrowserActivity activity = open("AL WATAN").get();
      tap(activity, "Navegador");
      // No link was followed, so the URL handed to ACTION_VIEW is the page first loaded from the
      // row.
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("http://alwatan.com", view.getDataString());
   }

   @Test public void shareOpensAChooserOrTheMailAppPage() throws Exception {
      BrowserActivity activity = open("AL WATAN").get();
      tap(activity, "Compartir");
      // When no installed app handles a text/plain send, the share button falls back to a store
      // details page for a mail app.
      assertEquals("market://details?id=com.google.android.gm", shadowOf(activity).getNextStartedActivity().getDataString());

      Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain");
      ResolveInfo mail = new ResolveInfo();
      mail.activityInfo = new android.content.pm.ActivityInfo();
      mail.activityInfo.packageName = "mail";
      mail.activityInfo.name = "Send";
      // Registering one resolver for ACTION_SEND with text/plain makes the share branch find an
      // app, so the second tap starts a chooser.
      shadowOf(activity.getPackageManager()).addResolveInfoForIntent(text, mail);
      tap(activity, "Compartir");
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      // The chooser wraps the send intent in EXTRA_INTENT. The subject is the page title, and the
      // text is the URL, a newline, then a fixed signature line.
      Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(web(activity).getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
      assertEquals("http://alwatan.com\nExample Media Studio", share.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test public void recreationRestoresTheHistory() throws Exception {
      ActivityController<BrowserActivity> controller = open("AL WATAN");
      followLink(controller.get());
      // recreate() destroys the activity and rebuilds it with its saved state. The new web view
      // must come back on the second history entry, not reload the URL from the intent.
      controller.recreate();
      WebView web = web(controller.get());
      assertEquals("http://alwatan.com/deportes", web.getUrl());
      // Going back proves the first entry was restored as well, not only the current page.
      web.goBack();
      assertEquals("http://alwatan.com", web.getUrl());
   }
}
