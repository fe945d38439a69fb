/*
 * Keeps two parallel lists of string resource ids, one for clock type names and one for their
 * descriptions, and turns entry i of either into text through the stored context. singleton builds
 * one shared instance from the first context passed and returns that instance on later calls,
 * ignoring their context.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;

import eu.ixnoria.lib.foundation.NSArray;
import eu.ixnoria.tjesgameschess.R;

public class ClockModel
{
    static ClockModel clockModel = null;

    public static ClockModel singleton(Context context)
    {
        if (clockModel == null) {
            clockModel = new ClockModel(context);
        }

        return clockModel;
    }

    public ClockModel(Context context) {

        this.context = context;

        Number clockNames_kLoc_[] = {

            R.string.kLoc_Standard,
            R.string.kLoc_Fischer,
            R.string.kLoc_Bronstein,
            R.string.kLoc_Simple_Delay,
            R.string.kLoc_Hour_Glass,
        };

        // Both arrays must keep the same order, since name(i) and text(i) share index i and
        // count() counts only the names.
        clockNames = NSArray.arrayWithObjects_count(clockNames_kLoc_, clockNames_kLoc_.length);


        Number kLoc_clock_text_[] = {

            R.string.kLoc_clock_text_Standard,
            R.string.kLoc_clock_text_Fischer,
            R.string.kLoc_clock_text_Bronstein,
            R.string.kLoc_clock_text_Simple_Delay,
            R.string.kLoc_clock_text_Hour_Glass,
        };

        clockText = NSArray.arrayWithObjects_count(kLoc_clock_text_, kLoc_clock_text_.length);

    }
        
    Context context;

    NSArray <Number> clockText;

    NSArray <Number> clockNames;

    public int count() {
        return clockNames.count();
    }

    public String name(int i) {
        return context.getResources().getString(clockNames.objectAtIndex(i).intValue());
    }

    public String text(int i) {
        return context.getResources().getString(clockText.objectAtIndex(i).intValue());
    }

}
