/*
 * Binds an array of DummyBikun entries to list rows, each showing a bus id and its time. A row
 * inflated for the first time stores a ViewHolder in its tag, so recycled rows skip the view
 * lookups. The route field picks a blue or red icon and text colour, and no row can be selected.
 */
package org.meldano.meldano_android;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.meldano.entity.DummyBikun;

public class ArrayAdapterBikun extends ArrayAdapter<DummyBikun>{
	
	//Membuat instance ArrayAdapterBikun
	public ArrayAdapterBikun(Context context, DummyBikun[] data) {
		super(context, R.layout.list_row_bus, data);
	}

	/**
	 * Caches the three child views of one row; it is saved as the row's tag and read back when the
	 * row is recycled.
	 */
	private static class ViewHolder {
	    TextView id;
	    TextView waktu;
	    ImageView iconBus2;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
		DummyBikun bikun = getItem(position);
		ViewHolder viewHolder;
        // Check if an existing view is being reused, otherwise inflate the view
	     if (convertView == null) {
	        viewHolder = new ViewHolder(); 
	        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_bus, parent, false);
	        viewHolder.id = (TextView) convertView.findViewById(R.id.idBus2);
	        viewHolder.waktu = (TextView) convertView.findViewById(R.id.waktu2);
	        viewHolder.iconBus2 = (ImageView) convertView.findViewById(R.id.iconBus2);
	        convertView.setTag(viewHolder);
	      } 
	      else {
	         viewHolder = (ViewHolder) convertView.getTag();
	      }
	      // Both texts are set on every call, because a recycled row would otherwise still show
	      // the previous item's values.
	      viewHolder.id.setText(bikun.id);
	      viewHolder.waktu.setText(bikun.waktu);
	      
	      // Only rute 1 gets the blue bus and #33b5e5 text; any other value, for example 2 or 0,
	      // gets the red bus and #e74c3c. Both branches set the icon and the colour, so a recycled
	      // row never keeps the look of its old route.
	      if(bikun.rute == 1){
	    	viewHolder.iconBus2.setImageResource(R.drawable.ic_busbiru);
	    	viewHolder.waktu.setTextColor(Color.parseColor("#33b5e5"));
	      }else{
	    	viewHolder.iconBus2.setImageResource(R.drawable.ic_busmerah);
	    	viewHolder.waktu.setTextColor(Color.parseColor("#e74c3c"));  
	      }
	      return convertView;
	}

	//Method ini untuk membuat setiap row di list view tidak clickable
	@Override
	public boolean isEnabled(int position)
	{
	    return false;
	}

}
