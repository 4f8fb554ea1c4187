/*
 * Holds global debug switches; showMessage shows a toast and prints the message only when
 * enableDebug is set and the context is non-null.
 */
package org.meldano.debug;

import android.content.Context;
import android.widget.Toast;

public class Debug {
	public static boolean enableDebug = false;
	public static boolean enableTimer = false;
	
	public static void showMessage(Context context, String msg){
		if(enableDebug)
			if (context != null){
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				System.out.println(msg);
			}
	}
}
