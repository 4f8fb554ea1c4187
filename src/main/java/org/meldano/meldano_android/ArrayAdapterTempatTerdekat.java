package org.meldano.meldano_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.meldano.entity.TempatTerdekat;

/**
 * Shows nearby places, each as an image loaded from assets with its name.
 */
public class ArrayAdapterTempatTerdekat extends ArrayAdapter<TempatTerdekat>{
	
	//Membuat instance array adapter untuk list tempat terdekat
	public ArrayAdapterTempatTerdekat(Context context, TempatTerdekat[] data) {
		super(context, R.layout.list_tempatterdekat, data);
	}

	private static class ViewHolder {
	    ImageView gambar;
	    TextView namaTempat;
	}
	
	//Inisialisasi variable dan method setiap row
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
		TempatTerdekat tt = getItem(position);
		ViewHolder viewHolder;
        //cek apakah convertView null atau bukan
	     if (convertView == null) {
	        viewHolder = new ViewHolder(); 
	        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_tempatterdekat, parent, false);
	        viewHolder.gambar = (ImageView) convertView.findViewById(R.id.gambar1);
	        viewHolder.namaTempat = (TextView) convertView.findViewById(R.id.judultempatterdekat);
	        convertView.setTag(viewHolder);
	      } 
	      else {
	         viewHolder = (ViewHolder) convertView.getTag();
	      }
	     //set nilai variable gambar dan nama
	      viewHolder.gambar.setImageDrawable(tt.getImageFromAsset(tt.namaFile));
	      viewHolder.namaTempat.setText(tt.namaTempat);
	      return convertView;
	}

}
