/*
 * Shows one web page in an embedded WebView, taking its "url" and "titulo" from the launching
 * intent's extras, and offers refresh, close, back navigation, open-in-browser and share actions.
 * onCreate configures the view and attaches two inner clients. The view client calls loadingOn
 * whenever a link navigates inside the view. The chrome client feeds load progress into the
 * progress bar and calls loadingOff at 100. loadingOn and loadingOff swap the progress bar and the
 * refresh icon, and most handlers use mWebView, which onCreate assigns only when the extras carry
 * a non-null url.
 */
package com.talvario.prensaoman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class BrowserActivity extends Activity {
   private WebView mWebView;

   @SuppressLint("SetJavaScriptEnabled") @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Window features must be requested before setContentView adds content, otherwise Android
      // throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.browser);
      // get params
      Bundle extras = getIntent().getExtras();
      // set params
      if (extras != null) {
         // set title
         TextView titulo = findViewById(R.id.browser_title);
         String tmpTitulo = extras.getString("titulo");
         if (tmpTitulo != null) {
            // Long titles are cut to their first 20 characters, so a 35-character title shows
            // characters 0 to 19, and a missing title shows "default".
            if (tmpTitulo.length() > 20)
               tmpTitulo = tmpTitulo.substring(0, 20);
         } else {
            tmpTitulo = "default";
         }
         titulo.setText(tmpTitulo);
         String url = extras.getString("url");
         // init webView
         if (url != null) {
            // This is the only place mWebView is assigned, and only when a url was passed; the
            // handlers below rely on it being set.
            mWebView = findViewById(R.id.webView);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // settings
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            // client
            mWebView.setWebViewClient(new MyWebViewClient());
            // chrome
            mWebView.setWebChromeClient(new MyWebChromeClient());
            // When the activity is recreated, the saved WebView state restores its page and
            // history instead of loading url again.
            if (savedInstanceState != null) {
               mWebView.restoreState(savedInstanceState);
            } else {
               mWebView.loadUrl(url);
            }

            // The loader stays visible until the chrome client reports progress 100.
            loadingOn();
         }
      }
   }

   @Override protected void onSaveInstanceState(Bundle outState) {
      // Stores the WebView's back/forward state in the bundle that onCreate later restores.
      mWebView.saveState(outState);
   }

   private void loadingOn() {
      findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
      findViewById(R.id.imageViewRefresh).setVisibility(View.INVISIBLE);
   }

   private void loadingOff() {
      findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
      findViewById(R.id.imageViewRefresh).setVisibility(View.VISIBLE);
      // Each finished load also clears the WebView cache, including its disk files.
      mWebView.clearCache(true);
   }

   private class MyWebChromeClient extends WebChromeClient {
      @Override public void onProgressChanged(WebView view, int newProgress) {
         super.onProgressChanged(view, newProgress);

         ProgressBar pb = findViewById(R.id.progressBar1);
         pb.setProgress(newProgress);
         // Progress can be reported many times per load, and only the final 100 hides the loader.
         if (newProgress == 100) {
            loadingOff();
         }
      }
   }

   private class MyWebViewClient extends WebViewClient {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
         loadingOn();
         // Returns the default decision, so the WebView keeps handling the navigation itself while
         // the loader shows for the new page.
         return super.shouldOverrideUrlLoading(view, url);
      }
   }

   public void onClickRefresh(View view) {
      loadingOn();
      mWebView.reload();
   }

   public void onClickHome(View view) {
      finish();
   }

   @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;

      // Back first steps through the WebView's own history; only when there is none left does the
      // key fall to the default handling.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
         mWebView.goBack();

         loadingOn();

         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }

   /*
    * Go to browser
    */
   public void goBrowser(View view) {
      // getUrl is null before any page has loaded, and in that case the tap does nothing.
      if (mWebView.getUrl() != null) {
         Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
         startActivity(browserIntent);
      }
   }

   public void goShare(View view) {
      if (mWebView.getUrl() != null) {
         // The shared subject is the page title, and the text is the current url followed by a
         // fixed signature line.
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
         shareIntent.putExtra(Intent.EXTRA_TEXT, mWebView.getUrl() + "\nExample Media Studio");
         shareIntent.setType("text/plain");

         PackageManager pm = getPackageManager();
         List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

         // When no installed app accepts plain-text sends, a fixed store details page opens
         // instead of the chooser.
         if (activities.size() > 0) {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.comparte)));
         } else {
            Uri uri = Uri.parse("market://details?id=com.google.android.gm");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
         }
      }
   }

}
