package com.eldalia.android.ozshop.tasks;

import android.graphics.drawable.Drawable;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds one remotely loaded image and marks when loading has finished.
 */
public class DownloadableImage implements DownloadImageTask.ImageDownloader {

    private boolean complete;
    private Drawable image;
    private String url;

    public DownloadableImage(String urlIn) {
        url = urlIn;
    }

    /*
        Starts pulling the image url.
        The image is available via getDrawable
        when loading is complete.
     */
    public void start() {
        // A null URL, or one shorter than 6 characters, is treated as having no image. It is
        // marked complete at once with a null drawable.
        if (url == null || url.length() < 6) {
            complete = true;
        }
        else {
            try {
                URL imageURL = new URL(url);
                // The download runs asynchronously. imageLoaded is called back when it finishes.
                new DownloadImageTask(this).execute(imageURL);
            } catch (MalformedURLException e) {
                complete = true;
            }
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public Drawable getDrawable() {
        return image;
    }

    public void imageLoaded(String errorStr, Drawable drawableImage) {
        // An error longer than 3 characters keeps no image; the load is complete either way.
        if (errorStr == null || errorStr.length() <= 3) {
            image = drawableImage;
        }
        complete = true;
    }

}
