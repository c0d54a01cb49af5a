/*
 * Saves a SharedPreferences editor with apply when the runtime's Editor has that method, which is
 * looked up once by reflection into sApplyMethod. Otherwise, or when the reflective call fails, it
 * falls back to the synchronous commit.
 */
package com.talvario.prensaoman;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
   private static final Method sApplyMethod = findApplyMethod();

   private static Method findApplyMethod() {
      try {
         Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
         return cls.getMethod("apply");
      } catch (NoSuchMethodException unused) {
         // fall through
      }
      return null;
   }

   public static void apply(SharedPreferences.Editor editor) {
      if (sApplyMethod != null) {
         try {
            sApplyMethod.invoke(editor);
            return;
         } catch (InvocationTargetException unused) {
            // fall through
         } catch (IllegalAccessException unused) {
            // fall through
         }
      }
      editor.commit();
   }
}
