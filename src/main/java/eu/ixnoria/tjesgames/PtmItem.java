/*
 * A turn button whose image shows the ptm_white or ptm_black drawable for JNI.side(), and whose
 * tap calls delegate.actionPtm when a delegate is set. setSide must be called after the side
 * changes to refresh the button and, if one is attached, the menu item icon.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

public class PtmItem {
	private int[] ptmImage = new int[2];
	public MenuItem menuItem;
	public ImageButton imageButton;
	public PtmDelegate delegate;
	
	public PtmItem(Context context) {
		ptmImage[0] = R.drawable.ptm_white;
		ptmImage[1] = R.drawable.ptm_black;

		// The side value indexes ptmImage, so it must be 0 or 1.
		int side = JNI.side();
		imageButton = new ImageButton(context);
	    imageButton.setBackgroundColor(0);
		imageButton.setImageResource(ptmImage[side]);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleTouch();
			}
		});
		delegate = null;
	}
	public void setSide() {
		int side = JNI.side();
		imageButton.setImageResource(ptmImage[side]);
    	// menuItem is assigned from outside and may still be null.
    	if (menuItem != null) {
			menuItem.setIcon(ptmImage[side]);
    	}
    }
    public void handleTouch() {
    	if (delegate != null) {
    		delegate.actionPtm();
    	}
    }  
}
