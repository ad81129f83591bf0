/*
 * An offer record built on OzData's name and thumbnail URL, holding the server's fields, the
 * stores where it can be redeemed, and three image downloads (gallery, full, barcode). Each image
 * follows one pattern: an init method creates and starts a DownloadableImage, the isComplete
 * method reports false until one exists, and the getter returns null until then. Barcode kinds are
 * stored as an int in barcode_type and turned into a BarcodeType by fromInt.
 */
package com.eldalia.android.ozshop.other;

import android.graphics.drawable.Drawable;

import com.eldalia.android.ozshop.tasks.DownloadableImage;

import java.util.ArrayList;
import java.util.Comparator;

public class Offer extends OzData{
	
	public int offer_id;
	public String expires;
	public String details;
	public int price;
	public long user_offer_id;
	public int shared_by;
	public String friendWhoShared;
	public boolean selected;
	public boolean golden_offer;
	public boolean redeemed;
	public String galleryImageURL;
	public String fullImageURL;
	public int barcode_type;
	public String barcodeURL;
	public String barcode_text;
	public boolean toBeDeleted;
	public ArrayList<Store> localStoreObjs;
	public int trinkets;
	private DownloadableImage galleryImage;
	private DownloadableImage fullImage;
	private DownloadableImage barcodeImage;
	public long barcodeUPC;
	public long barcodeQR;
	
	public enum BarcodeType {DETAILS, IMAGE, UPC, QR, HTML, UNKNOWN}
	
	/**
	 * Orders offers by shared_by, lowest first; equal values compare as 0, so a stable sort keeps
	 * their incoming order.
	 */
	public static class SharedOfferComparator implements Comparator<Offer> {

		@Override
        public int compare(Offer o1, Offer o2) {
        	if (o1.shared_by < o2.shared_by) {
        		return -1;
        	} else if (o1.shared_by == o2.shared_by) {
        		return 0;
        	} else {
        		return 1;
        	}
        }//compare

	}
	
	/**
	 * Maps 0 to 4 onto DETAILS, IMAGE, UPC, QR and HTML in that order; any other value, such as -1
	 * or 7, gives UNKNOWN.
	 */
	public static BarcodeType fromInt(int value)
	{
		BarcodeType result;
		switch (value) {
		
		case 0: result = BarcodeType.DETAILS;
		break;
		
		case 1: result = BarcodeType.IMAGE;
		break;
		
		case 2: result = BarcodeType.UPC;
		break;
		
		case 3: result = BarcodeType.QR;
		break;
		
		case 4: result = BarcodeType.HTML;
		break;
		
		default: result = BarcodeType.UNKNOWN;
		
		}//switch
		
		return result;
	}
	
	public Offer(int id, String description, String thumbNailImageURL, 
			     String exp, String deets, int worth) {
		super(description, thumbNailImageURL);
		offer_id = id;
		expires = exp;
		details = deets;
		price = worth;
	}
	
	/**
	 * True only once friendWhoShared has been set; a null name means the offer is not treated as a
	 * header.
	 */
	public boolean headerItem() {
		return (friendWhoShared != null);
	}
		
	/**
	 * Each call replaces the previous barcode download with a new, already started one.
	 */
	public void initBarcodeImage(String URL) {
		barcodeImage = new DownloadableImage(URL);
		barcodeImage.start();
	}
	
	/**
	 * False both before initBarcodeImage is called and while the started download is still
	 * running.
	 */
	public boolean isCompleteBarcodeImage() {
		return (barcodeImage == null ? false : barcodeImage.isComplete());
	}
	
    public Drawable getBarcodeImage() {
    	return (barcodeImage == null ? null : barcodeImage.getDrawable());
    }
	
	public void initGalleryImage(String URL) {
		galleryImage = new DownloadableImage(URL);
		galleryImage.start();
	}
	
	public boolean isCompleteGalleryImage() {
		return (galleryImage == null ? false : galleryImage.isComplete());
	}
	
    public Drawable getGalleryImage() {
    	return (galleryImage == null ? null : galleryImage.getDrawable());
    }
    
    public void initFullImage(String URL) {
		fullImage = new DownloadableImage(URL);
		fullImage.start();
	}
	
	public boolean isCompleteFullImage() {
		return (fullImage == null ? false : fullImage.isComplete());
	}
	
    public Drawable getFullImage() {
    	return (fullImage == null ? null : fullImage.getDrawable());
    }

}//Offer
