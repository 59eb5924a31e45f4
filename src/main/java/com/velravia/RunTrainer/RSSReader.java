/*
 * Fetches a feed in the background through XMLfunctions and copies the first "item" element's
 * title, message, url and image fields into static fields. It downloads the image into rssImage,
 * then asks the dashboard given to ParseXML to refresh on the main thread. parsedXML becomes true
 * once the background step ends, whether or not the image loaded.
 */
package com.velravia.RunTrainer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RSSReader {
	public static String rssTitle="", rssMsg="", rssUrl="";
	public static Bitmap rssImage = null;
	public static boolean parsedXML = false;
	private static MenuDashboard dashboard;
	
	public static void ParseXML(MenuDashboard d) {
		// Kept in a static field, so updateRSS goes to the dashboard from the latest call.
		dashboard = d;
		Parser _parser = new Parser();
		_parser.execute();
	}
	
	private static class Parser extends AsyncTask<Void, Boolean, Boolean> {
		
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String xml = XMLfunctions.getXML(); 
			Document doc = XMLfunctions.XMLfromString(xml);    
			NodeList nodes = doc.getElementsByTagName("item");
			Element e = (Element)nodes.item(0);
			rssTitle = XMLfunctions.getValue(e, "title");   
			rssMsg = XMLfunctions.getValue(e, "message");   
			rssUrl = XMLfunctions.getValue(e, "url");
			String _url = XMLfunctions.getValue(e, "image");
			URL myFileUrl = null;     
			 try {
			     // A malformed image address leaves myFileUrl null and skips the download; the
			     // text fields are already set.
			     myFileUrl= new URL(_url);
		     } catch (MalformedURLException e2) {
		            e2.printStackTrace();
		     }
			 if ( myFileUrl != null ) {
			 try {
			          HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
			          conn.setDoInput(true);
			          conn.connect();
			          InputStream is = conn.getInputStream();
	     
			          rssImage = BitmapFactory.decodeStream(is);
			          is.close();
			          conn.disconnect();
			  } catch (IOException e1) {
		            e1.printStackTrace();
			  }
			 }
			  parsedXML = true;
			  return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground returns true whenever it completes, so a finished task always
			// triggers updateRSS.
			if ( result ) 
				dashboard.updateRSS();
		}
	}
}
