/*
 * Decodes the image in two passes, each over a fresh connection: the first reads only the bounds,
 * and the second decodes the bitmap with the same options. Failures to open a connection or read
 * it, and running out of memory, are stored in the shared exception field. onPostExecute passes
 * that field's message to the responder along with the Drawable, which is null when nothing was
 * decoded.
 */
package com.eldalia.android.ozshop.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * Downloads an image from the given URL
 * Asynchronous task, results are returned via "imageLoaded" method of the specified ImageDownloader
 *
 */

public class DownloadImageTask extends AsyncTask<URL, Void, Drawable> {

	public interface ImageDownloader {
		void imageLoaded(String errorStr, Drawable image);
	}
	
	private ImageDownloader responder;
	private Exception exception;
	
	public DownloadImageTask(ImageDownloader responder) {
		this.responder = responder;
		// A null message means no failure was recorded during the download.
		exception = new Exception();
	}
	
	@Override
	protected Drawable doInBackground(URL... args) {
		
		// Only the first URL is used; any further arguments are ignored.
		String urlName = args[0].toString();
		Drawable image = null;

		try {
		    URL imagePath = new URL(urlName);
			BufferedInputStream imageBuffer = getRemoteImage(imagePath);

			if(imageBuffer != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
			 	BitmapFactory.decodeStream(imageBuffer, null,options);
			 	imageBuffer.close();
			 	// The first stream was consumed by the bounds pass, so a second connection is
			 	// opened to decode the pixels.
			 	imageBuffer = getRemoteImage(imagePath);			 
			 	options.inJustDecodeBounds=false;
			 	if(imageBuffer != null) {
			        Bitmap bitmap = BitmapFactory.decodeStream(imageBuffer, null, options);
			        imageBuffer.close();
			        image = new BitmapDrawable(bitmap);
			 	}
		    }
		}
        catch (IOException ioe) { exception = ioe; }
		catch(OutOfMemoryError outofmem) { System.gc(); exception = new Exception(outofmem.toString()); }
		
		return image;
	}
	
	/**
	 * Returns null instead of throwing when the connection fails and records the IOException, so
	 * callers must check for null.
	 */
	private BufferedInputStream getRemoteImage(URL aURL)
	{
		BufferedInputStream b = null;
		try
		{
			URLConnection conn   = aURL.openConnection();
			conn.connect();
			b = new BufferedInputStream(conn.getInputStream());
		}
		catch(IOException e) 
		{ 
			exception = e;
		}
		return b;
	}
	
	@Override
    protected void onPostExecute(Drawable drawableImage) {
        super.onPostExecute(drawableImage);
        
        responder.imageLoaded(exception.getMessage(), drawableImage);
    }

}
