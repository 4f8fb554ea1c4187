package org.meldano.meldano_android;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.meldano.entity.Halte;

import pl.droidsonroids.gif.GifImageView;

/**
 * Shows one row per stop, with the first arriving bus of that stop's own route.
 */
public class ArrayAdapterHalte extends BaseAdapter {
	
	 private Context context;
	 private ArrayList<Halte> listHalte;

	 //Membuat instance ArrayAdapterHalte
	  public ArrayAdapterHalte(Context context, ArrayList<Halte> listHalte) {

	    this.context = context;
	    this.listHalte = listHalte;

	  }

	  @Override 
	  public int getCount() {
	    return listHalte.size(); 
	  }

	  @Override
	  public Object getItem(int position) {
	    return listHalte.get(position);
	  }

	  @Override
	  public long getItemId(int position) {
	    // The stop number serves as the stable row id.
	    return listHalte.get(position).getNoHalte();  
	  }
	  
	  //Kelas holder untuk menyimpan pointer element di ListView
	  private static class ViewHolder {
		    TextView judul;
		    TextView deskripsi;
		    TextView waktu;
		    GifImageView gif;
		    ImageView gambar;
		    View circleactive;
		    View circleinactive;
		  }

	  //Method ini yang diulang-ulang oleh Adapter setiap kali position diganti
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    Halte halte = listHalte.get(position);
		ViewHolder viewHolder;
	    // Check if an existing view is being reused, otherwise inflate the view
		     if (convertView == null) {
		        viewHolder = new ViewHolder(); 
		        convertView = LayoutInflater.from(context).inflate(R.layout.list_row_home, parent, false);
		        viewHolder.judul = (TextView) convertView.findViewById(R.id.judul);
		        viewHolder.deskripsi = (TextView) convertView.findViewById(R.id.deskripsi);
		        viewHolder.waktu = (TextView) convertView.findViewById(R.id.waktu);
		        viewHolder.gif = (GifImageView) convertView.findViewById(R.id.iconWaktuBus);
		        viewHolder.gambar = (ImageView) convertView.findViewById(R.id.iconWaktuBus1);
		        viewHolder.circleactive = convertView.findViewById(R.id.circleline);
		        viewHolder.circleinactive = convertView.findViewById(R.id.circlelineinactive);
		        convertView.setTag(viewHolder);
		      } 
		      else {
		         viewHolder = (ViewHolder) convertView.getTag();
		      }
		     
		     // A null stop keeps whatever the recycled view last showed, since nothing is reset.
		     if(halte != null){
		    	// Update text di viewholder
			     viewHolder.judul.setText(halte.getNamaHalte());
			     viewHolder.deskripsi.setText(halte.getTempatTerdekat());
			     
			     //Membuat list baru yang hanya berisi bis dengan rute yang sama dengan rute halte
			     ArrayList<BasicNameValuePair> listFilterBikun = new ArrayList<BasicNameValuePair>();
			     for(BasicNameValuePair bikun: halte.getListBikun()){
			    	 // Names are expected to look like "x-<route>". A name with no "-" throws
			    	 // ArrayIndexOutOfBounds. For example "b3-1" matches a stop whose route is 1.
			    	 if(bikun.getName().split("-")[1].equals(halte.getRute()+"")){
			    		 listFilterBikun.add(bikun);
			    	 }
			     }
		
			     //Jumlah bis perhalte == 0 (tidak ada) maka menampilkan gambar tanda X
			     if(listFilterBikun.size() == 0){
			    	 // Every visibility is set in both branches, because a recycled row may still
			    	 // carry the other state.
			    	 viewHolder.gif.setVisibility(View.GONE); 
			    	 viewHolder.gambar.setVisibility(View.VISIBLE);
			    	 viewHolder.waktu.setVisibility(View.GONE);
				     viewHolder.circleinactive.setVisibility(View.VISIBLE);
				     
			     //Jumlah bis perhalte > 0 artinya minimal ada 1 bis yang akan sampai ke halte itu
				 //Menampilkan gif dan tulisan waktu dari bis pertama di list yang telah difilter
			     }else{
			    	 viewHolder.gif.setVisibility(View.VISIBLE); 
			    	 viewHolder.gambar.setVisibility(View.GONE);
			    	 viewHolder.waktu.setVisibility(View.VISIBLE);
			    	 // Only the first matching bus is shown, so list order decides which time
			    	 // appears, for example "5 menit".
			    	 viewHolder.waktu.setText(listFilterBikun.get(0).getValue()+" menit");
			    	 viewHolder.circleinactive.setVisibility(View.GONE);
			    	 
			    	 gantiWarnaView(viewHolder.waktu, viewHolder.circleactive, halte.getRute());
			     }
		     }
		     return convertView;
	  }
	  
	  //Method untuk mengganti warna berdasarkan nilai variable rute
	  public void gantiWarnaView(TextView waktu, View circle, int rute){
	    	// Route 1 is blue and any other route is red, matching ArrayAdapterBikun and the tab
	    	// colors.
	    	if(rute == 1){
	    		waktu.setTextColor(Color.parseColor("#33b5e5"));
	  	        circle.setBackgroundResource(R.drawable.circle_active);
	    	 }else{
	    		 waktu.setTextColor(Color.parseColor("#e74c3c"));
	    		 circle.setBackgroundResource(R.drawable.circle_active_red);
	    	 }
	  }
 
}
