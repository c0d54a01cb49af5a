package com.talvario.prensaoman;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have no activity at hand.
 */
public class App extends Application {

   private static Context context;

   @Override public void onCreate() {
      super.onCreate();
      // Null until onCreate runs, which Android does before any activity starts.
      context = this;
   }

   public static Context getContext() {
      return context;
   }
}
