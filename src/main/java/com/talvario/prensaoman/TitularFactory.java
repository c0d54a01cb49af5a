/*
 * Builds the list of headlines from a raw text resource. Lines are trimmed, and blank or "//"
 * lines are skipped. A record is either one "url,title" line, an "@id" line followed by title and
 * URL lines, or a title line followed by a URL line. Each headline gets a favicon URL and its
 * saved clicks, and is kept when the favourites flag is 0, or when it is 1 and the headline is a
 * favourite. Any exception ends reading and returns what was gathered.
 */
package com.talvario.prensaoman;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TitularFactory {

	// Leer el fichero de noticias para cargar el array
	@SuppressLint("DefaultLocale")
	public static List<Titular> titularesBase() {
		
		// Fixed at "S", so every branch uppercases its title.
		String mayusculas = "S";
		List<Titular> listFeeds = new ArrayList<Titular>();
		InputStream fstream = App.getContext().getResources().openRawResource(R.raw.links);
		String strLine;
		Titular titular;
		
		//Read File Line By Line
		try {
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.trim();
				if (strLine.equals("")  || strLine.startsWith("//")) // blanks or comments
				{
					continue;
				}
				if (strLine.startsWith("http")) {
					// A line with no comma makes part[1] throw, which ends loading.
					String[] part = strLine.split(",");
					String url = part[0].trim();
					String titulo = part[1].trim();
					String urlfavicon = getURLFavicon(url);
					if (mayusculas.equals("S")) {
						titulo = titulo.toUpperCase();
					}
					titular = new Titular(titulo, url, urlfavicon);
				} 
				else if (strLine.startsWith("@")) {
					String idTitular = strLine.substring(1);
					// At end of file readLine gives null, so trim throws and loading stops.
					String titulo = br.readLine().trim();
					String url = br.readLine().trim();
					String urlfavicon = getURLFavicon(url);
					if (mayusculas.equals("S")) {
						titulo = titulo.toUpperCase();
					}
					titular = new Titular(idTitular, titulo, url, urlfavicon);
				}
				else {
					String titulo = strLine;
					String url = br.readLine().trim();
					String urlfavicon = getURLFavicon(url);
					if (mayusculas.equals("S")) {
						titulo = titulo.toUpperCase();
					}
					titular = new Titular(titulo, url, urlfavicon);
				}
				// Recuperar los clics guardados del titular
				TitularDao.recoverClicksTitular(titular);
				
				// Cargar el titular si los favoritos no estan activos, o si lo estan y el titular es favorito
				int esFavorito = TitularDao.getTitularFavorito(titular);
				int favActivo = TitularDao.getSharedProperty("favoritosActivo");
				if (favActivo == 0  || (favActivo == 1 && esFavorito == 1)) {
					listFeeds.add(titular);
				}
			}
			in.close();
		}
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	    return listFeeds;
	}
	
	private static String getURLFavicon(String anURLFavicon) {
		return ("http://www.google.com/s2/favicons?domain=" + anURLFavicon.replaceFirst("^https?://", "")).replace("mobile.", "www.").replace("money.", "www.");
	} 
}
