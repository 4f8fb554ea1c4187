package org.meldano.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * A place near a stop: its name and the name of its image in the app's assets.
 */
public class TempatTerdekat {

	public String namaFile;
	public String namaTempat;
	private Context context;

	public TempatTerdekat(Context context, String namaFile, String namaTempat) {
		this.context = context;
		this.namaFile = namaFile;
		this.namaTempat = namaTempat;
	}

	//Mengambil gambar dari assets sebagai Drawable, null jika tidak ada
	public Drawable getImageFromAsset(String namaFile) {
		try {
			InputStream is = context.getAssets().open(namaFile);
			Drawable d = Drawable.createFromStream(is, namaFile);
			is.close();
			return d;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
