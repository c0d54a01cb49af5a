/*
 * Stand-in for Google Mobile Ads' AdView, which is not on Maven Central: a plain banner that shows
 * the word "Anuncio" once a request is loaded, and nothing after destroy.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

   public AdView(Context context) {
      super(context);
   }

   public void setAdSize(AdSize adSize) {
   }

   public void setAdUnitId(String adUnitId) {
   }

   /**
    * Shows a child at once; the library loads asynchronously.
    */
   public void loadAd(AdRequest adRequest) {
      TextView banner = new TextView(getContext());
      banner.setText("Anuncio");
      addView(banner);
   }

   public void destroy() {
      removeAllViews();
   }
}
