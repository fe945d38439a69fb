/*
 * Image view for one seek ad. On a touch release it shows a confirmation dialog with the opponent,
 * the rating and the time control. On OK it sends a play command for the ad's number through the
 * shared FICS connection. ad must be assigned before the view is touched.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.tjesgameschess.R;

public class FICSAdView extends UIImageView
{
	private static final String FICS_UNRATED_GAME = "Unrated game";
	private static final String FICS_RATED_GAME = "Rated game";

	public FICSAd ad;

	public FICSAdView(Context context, int resId)
	{
		super(context, resId);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				final String title = ad.rated ? FICS_RATED_GAME : FICS_UNRATED_GAME;
				// For example, name abc, rating 1500, tim0 5 and tim1 2 give three lines: vs.
				// abc(1500), 5 minutes each, 2 seconds added per move.
				final String message = "vs. "+ad.name+"("+ad.rating+")"+'\n'+ad.tim0+" minutes each"+'\n'+ad.tim1+" seconds added per move";

				// OK writes "1 play " followed by ad.nr and a newline, so an ad with nr 42 sends
				// "1 play 42"; Cancel does nothing.
				new AlertDialog.Builder(this.getContext())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.kLoc_OK, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){FICS.fics.do_write("1 play "+ad.nr+"\n");}})
				.setNegativeButton(R.string.kLoc_APPLE_Cancel, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
				break;
		}
		// Every touch event is reported as handled, but only ACTION_UP has any effect.
		return true;
	}
}
