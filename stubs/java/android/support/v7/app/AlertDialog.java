/*
 * Stand-in for android.support.v7.app.AlertDialog (appcompat-v7, not served): its Builder is the
 * framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    /**
     * create() here returns an android.app.AlertDialog, unlike appcompat, whose Builder builds its
     * own AlertDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
