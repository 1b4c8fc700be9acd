package com.prisatec.missionimpossibleringtones;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's layout and toolbar up and declares the
 * hooks a screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the app's theme is of a given family, by the theme's resource name. */
    public static class ThemeHelper {
        public boolean hasTheme(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            return (theme != 0) && context.getResources().getResourceEntryName(theme).toLowerCase().contains(themeName.toLowerCase());
        }
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Once the screen is built, it learns the toolbar's colours; -1 for no accent swatch. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int primarySwatch, int accentSwatch) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called when a delayed ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Completes a screen's options menu; the screen has inflated its own items already. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }
}
