/*
 * A base for named items with a URL and an optional thumbnail download; until initThumbnail starts
 * one, isCompleteThumbnail returns false and getThumbnail returns null.
 */
package com.eldalia.android.ozshop.other;

import android.graphics.drawable.Drawable;

import com.eldalia.android.ozshop.tasks.DownloadableImage;

public class OzData {
	
	public String name;
	public String url;
	private DownloadableImage thumbnail;
	
	public OzData(String nameIn, String urlIn) {
		name = nameIn;
		url = urlIn;
	}

	public void initThumbnail(String URL) {
		thumbnail = new DownloadableImage(URL);
		thumbnail.start();
	}
	
	public boolean isCompleteThumbnail() {
		return (thumbnail == null ? false : thumbnail.isComplete());
	}
	
    public Drawable getThumbnail() {
    	return (thumbnail == null ? null : thumbnail.getDrawable());
    }
}
