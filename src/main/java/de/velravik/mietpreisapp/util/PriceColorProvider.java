package de.velravik.mietpreisapp.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import de.velravik.mietpreisapp.R;

/**
 * Hilfsklasse für Oberflächenelemente für die farbliche Darstellung von Mietpreisen
 */
public class PriceColorProvider {

    /**
     * Liefert die Farbe, die zu einem Mietpreis gehört
     */
    public static int getColor(Context c, double price){
        int color;
        // Upper bounds are inclusive: exactly 6 is VeryLow, 6.01 to 8 is Low, and anything above
        // 14 is VeryHigh.
        if (price <= 6)
            color = ContextCompat.getColor(c, R.color.MietpreisVeryLow);
        else if (price <= 8){
            color = ContextCompat.getColor(c, R.color.MietpreisLow);}
        else if (price <= 10)
            color = ContextCompat.getColor(c, R.color.MietpreisMedium);
        else if (price <= 14)
            color = ContextCompat.getColor(c, R.color.MietpreisHigh);
        else
            color = ContextCompat.getColor(c, R.color.MietpreisVeryHigh);
        return color;
    }

    /**
     * Methode zum Einfärben von Views nach ihrem Mietpreis
     * @return true, wenn der Hintergrund eingefärbt werden konnte
     */
    public static boolean setBackgroundColorByPrice(double price, View v){

        boolean success = false;
        GradientDrawable gd = null;
        try {
            // Backgrounds of another drawable type throw ClassCastException, which leaves gd null
            // and the view unchanged. mutate() keeps the colour to this view; views with the same
            // background resource otherwise share it.
            gd = (GradientDrawable) v.getBackground().mutate();
        } catch (Exception ex) {
        }

        if (gd != null) {

            gd.setColor(getColor(v.getContext(), price));
            success = true;
        }

        return success;
    }

}
