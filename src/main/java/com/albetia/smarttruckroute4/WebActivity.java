/*
 * Shows a WebFragment under a toolbar with an up arrow. The URL and optional flags from the
 * launching Intent are passed as fragment arguments, and an optional title extra becomes the
 * activity title.
 */
package com.albetia.smarttruckroute4;

import web.WebFragment;
import app.billing.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.ActionBar;

public class WebActivity extends BaseActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558439);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment, so a new one is
        // created and added only on first launch; this prevents a duplicate.
        Fragment fragment = fm.findFragmentById(R.id.dialog_fragment);
        if (fragment == null) {
            final Bundle arguments;
            // Without a URL extra the fragment gets no arguments at all. The two flags are copied
            // only when present, so the fragment can tell an absent flag from an explicit false.
            if (intent.hasExtra("PARAMS_URL")) {
                arguments = new Bundle();
                arguments.putString("PARAMS_URL", intent.getStringExtra("PARAMS_URL"));
                if (intent.hasExtra("PARAMS_ENABLE_JAVASCRIPT")) {
                    arguments.putBoolean("PARAMS_ENABLE_JAVASCRIPT",
                            intent.getBooleanExtra("PARAMS_ENABLE_JAVASCRIPT", false));
                }
                if (intent.hasExtra("PARAMS_OPEN_LINK_IN_NEW_WINDOW")) {
                    arguments.putBoolean("PARAMS_OPEN_LINK_IN_NEW_WINDOW",
                            intent.getBooleanExtra("PARAMS_OPEN_LINK_IN_NEW_WINDOW", false));
                }
            } else {
                arguments = null;
            }
            fragment = new WebFragment();
            if (arguments != null) fragment.setArguments(arguments);
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.dialog_fragment, fragment, null);
            ft.commit();
        }

        // Runs on every creation, including after recreation, whenever the title extra is present.
        if (intent.hasExtra("PARAMS_TITLE")) setTitle(intent.getStringExtra("PARAMS_TITLE"));
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow is handled like a back press via dispatchBack; all other items
            // go to the base class.
            case android.R.id.home:
                dispatchBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
