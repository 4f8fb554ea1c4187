/*
 * Supplies the two pager pages, each a new TabFragment whose "rute" argument is 1 for position 0
 * and 2 for position 1.
 */
package org.meldano.meldano_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabsPagerAdapter extends FragmentPagerAdapter{
	
	public TabsPagerAdapter(FragmentManager fm){
		super(fm);
		
	}
	
	@Override
	public Fragment getItem(int position) {
		
		Bundle bundle;
		Fragment frag = null;
		// Positions other than 0 and 1 return null; getCount keeps the pager from requesting them.
		switch (position) {
        case 0:
        	bundle = new Bundle();
            bundle.putInt("rute", 1);
            
        	frag = new TabFragment();
        	
        	frag.setArguments(bundle);
            break;
        case 1:
        	bundle = new Bundle();
            bundle.putInt("rute", 2);
            
        	frag = new TabFragment();
        	
        	frag.setArguments(bundle);
            break;
        
        }
		return frag;
	}

	@Override
	public int getCount() {
		return 2;
	}
	
	
}
