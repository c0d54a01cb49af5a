/*
 * Plain holder for one link entry: id, title, target url, favicon url and a mutable click count
 * that starts at 0 and is loaded and saved through TitularDao. The three-argument constructor
 * reuses the title as the id, so two entries with the same title share stored click and favourite
 * keys.
 */
package com.talvario.prensaoman;

public class Titular {

   private String id;

   private String titulo;

   private String url;

   private int clicks;

   private String urlFavicon;

   public Titular(String id, String titulo, String url, String urlFavicon) {
      this.id = id;
      this.titulo = titulo;
      this.url = url;
      this.urlFavicon = urlFavicon;
   }

   public Titular(String titulo, String url, String urlFavicon) {
      this(titulo, titulo, url, urlFavicon);
   }

   public String getTitulo() {
      return titulo;
   }

   public void setTitulo(String aTitulo) {
      titulo = aTitulo;
   }

   public String getUrl() {
      return url;
   }

   public String getId() {
      return id;
   }


   public int getClicks() {
      return clicks;
   }

   public void setClicks(int clicks) {
      this.clicks = clicks;
   }

   public String getUrlFavicon() {
      return urlFavicon;
   }

   public void setUrlFavicon(String urlFavicon) {
      this.urlFavicon = urlFavicon;
   }   
   

}
