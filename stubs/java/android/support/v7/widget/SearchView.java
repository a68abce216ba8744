/*
 * Stand-in for android.support.v7.widget.SearchView (appcompat-v7, not served): the framework
 * SearchView, with the constructors that menu and layout inflation use.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the framework SearchView here, unlike appcompat, whose SearchView extends
 * LinearLayoutCompat.
 */
public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
