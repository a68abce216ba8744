/*
 * Stand-in for android.support.v7.widget.Toolbar (appcompat-v7, not served): the framework
 * Toolbar, so that Activity.setActionBar can take it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the framework Toolbar here, unlike appcompat, whose Toolbar extends ViewGroup directly.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
