/*
 * Stand-in for android.support.v7.app.ActionBarDrawerToggle (appcompat-v7, not served): the
 * toolbar's navigation button opens the start drawer when it is closed and closes it when it is
 * open. The button shows a plain solid placeholder icon.
 */
package android.support.v7.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    public void syncState() {
        // The icon is the same square whether the drawer is open or closed, unlike the library's
        // toggle, whose icon reflects the drawer's state.
        int size = Math.round(18 * activity.getResources().getDisplayMetrics().density);
        GradientDrawable icon = new GradientDrawable();
        icon.setColor(Color.DKGRAY);
        icon.setSize(size, size);
        toolbar.setNavigationIcon(icon);
        updateContentDescription();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        updateContentDescription();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        updateContentDescription();
    }

    private void updateContentDescription() {
        // the description names what a click does
        toolbar.setNavigationContentDescription(drawerLayout.isDrawerOpen(Gravity.START)
                ? closeDrawerContentDescRes : openDrawerContentDescRes);
    }
}
