/*
 * Gives every screen the same start-up. onCreate sets the layout through setContentView. If the
 * toolbar is enabled and present, onCreate makes it the action bar, with Up shown as
 * isParentReachable says, and then posts onDelayedAdLoad to the main looper. onPostCreate reads
 * the toolbar's background colour and passes it to onToolbarSwatchReady. Up opens the first class
 * in getParentClassNamesArray with CLEAR_TOP and always finishes the current screen. Subclasses
 * supply the layout, the toolbar switches and the class names through the abstract methods.
 */
package com.briritra.sanfara;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, puts its toolbar up as the action
 * bar with an Up arrow to the parent screen, and tells the screen the toolbar's colours and when
 * to load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called by onCreate before anything else looks up a view. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the app's screens; the first one is the home screen that Up leads to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether the toolbar shows the Up arrow to the parent screen. */
    protected abstract boolean isParentReachable();

    /**
     * When false, onCreate looks up no toolbar and sets no action bar, but onPostCreate still
     * reads the toolbar's colour if that view exists.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Gives the toolbar's background and foreground colours; -1 is a colour that is not known,
     * and a foreground of -1 leaves the screen to the toolbar theme's colours.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar skips this block, so getSupportActionBar is only
            // called after setSupportActionBar has given it a toolbar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // The screen's own onCreate runs first; the ad is loaded once it has set up its views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stays when there is no toolbar, or when its background is not a plain ColorDrawable,
        // such as a gradient or an image.
        int backgroundColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(backgroundColor, -1);
    }

    /** Loads the screen's ad; the app shows none, so the base has nothing to load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Shows the options menu that the screen has inflated with inflater; the base adds no items.
     * The screens pass false for flag, which changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Returning true lets the menu show.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up item is handled here, and only when Up is offered; every other item goes to
        // the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] classNames = getParentClassNamesArray();
            // An empty array, or a screen that is itself the first class, starts nothing and only
            // finishes. On a detail screen whose array starts with the home class, Up opens home,
            // and CLEAR_TOP drops the screens above an existing home instance.
            if (classNames.length > 0 && !classNames[0].equals(getClass().getName())) {
                Intent intent = new Intent().setClassName(this, classNames[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /**
         * Whether Up is offered: under the material theme, the AppCompat one whose toolbar carries
         * the Up arrow, when the activity runs in it.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            // Calling equals on the literal makes a null themeName give false without a separate
            // check.
            return "material".equals(themeName)
                    && activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
