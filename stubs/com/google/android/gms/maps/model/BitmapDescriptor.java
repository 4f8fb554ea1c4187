package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Maps' BitmapDescriptor (not served): a drawable resource or a bitmap. */
public final class BitmapDescriptor {

	final int resourceId;
	final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	public int getResourceId() {
		return resourceId;
	}
}
