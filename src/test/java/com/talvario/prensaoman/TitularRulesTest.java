/*
 * Robolectric tests for the link list's rules: how TitularFactory parses the raw links file, when
 * TitularDao counts a favourite, and how stored click counts order the rows. A nested shadow
 * replaces raw resource reading, so the parsing test can supply its own file text. The other tests
 * use the real file and write counts into the default preferences before they read.
 */
package com.talvario.prensaoman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TitularRulesTest {

   /** Serves the links file that a test sets in place of res/raw/links. */
   @Implements(Resources.class)
   public static class ShadowLinks extends ShadowResources {
      static String links;

      @Implementation protected InputStream openRawResource(int id) {
         // Every raw resource id gets the same text.
         return new ByteArrayInputStream(links.getBytes(StandardCharsets.UTF_8));
      }
   }

   @Config(shadows = ShadowLinks.class)
   @Test public void factoryReadsTheThreeLineFormsAndStopsAtAMalformedLine() {
      // Comment and blank lines are skipped. "@ato" gives the next entry its id, then a title line
      // and a URL line follow. A URL with a comma and a title forms one line, and that title is
      // trimmed. An indented URL after a title is also accepted. A URL where a title is expected
      // stops parsing, so Delta is never read.
      ShadowLinks.links = "  // comentario\n\n@ato\nAtlas\nhttp://money.atlas.om\nhttp://mobile.bay.om, Bay \nCape\n  http://cape.om\n"
            + "http://sin-titulo.om\nDelta\nhttp://delta.om\n";
      List<Titular> titulares = TitularFactory.titularesBase();
      assertEquals(3, titulares.size());
      Titular atlas = titulares.get(0), bay = titulares.get(1), cape = titulares.get(2);
      assertEquals(Arrays.asList("ato", "ATLAS", "http://money.atlas.om", "http://www.google.com/s2/favicons?domain=www.atlas.om"),
            Arrays.asList(atlas.getId(), atlas.getTitulo(), atlas.getUrl(), atlas.getUrlFavicon()));
      assertEquals(Arrays.asList("BAY", "BAY", "http://mobile.bay.om", "http://www.google.com/s2/favicons?domain=www.bay.om"),
            Arrays.asList(bay.getId(), bay.getTitulo(), bay.getUrl(), bay.getUrlFavicon()));
      assertEquals(Arrays.asList("CAPE", "http://cape.om"), Arrays.asList(cape.getTitulo(), cape.getUrl()));
   }

   @Test public void onlyASetFavouriteCountsAsOne() {
      // A click count alone is not a favourite.
      MainListViewTest.defaultPrefs().edit().putInt(TitularDao.CLICKS_TITULAR + "AL WATAN", 3).commit();
      assertFalse(TitularDao.hayFavoritos());
      // Index 4 follows the file's order, not the alphabetical order shown on screen.
      Titular watan = TitularFactory.titularesBase().get(4);
      TitularDao.persistTitularFavorito(watan);
      assertTrue(TitularDao.hayFavoritos());
      TitularDao.persistTitularNoFavorito(watan);
      assertFalse(TitularDao.hayFavoritos());
   }

   @Test public void moreClicksComeFirstAndEqualClicksStayAlphabetical() throws Exception {
      // The key for MUSCAT DAILY is its id, not its title. AL WATAN with 2 clicks comes first, the
      // two rows tied at 1 follow alphabetically, and the zero-click rows come last in
      // alphabetical order.
      MainListViewTest.defaultPrefs().edit().putInt(TitularDao.CLICKS_TITULAR + "TIMES OF OMAN", 1)
            .putInt(TitularDao.CLICKS_TITULAR + "muscatdaily", 1).putInt(TitularDao.CLICKS_TITULAR + "AL WATAN", 2).commit();
      assertEquals(Arrays.asList("AL WATAN", "MUSCAT DAILY", "TIMES OF OMAN", "AGENCIA DE NOTICIAS DE OMÁN", "OMAN OBSERVER"),
            MainListViewTest.rows(MainListViewTest.launch().get()));
   }
}
