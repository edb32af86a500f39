/*
 * Hosts the account fragment inside the shared settings layout, under a toolbar whose home arrow
 * acts as back. On first creation it builds the fragment and copies at most one boolean extra from
 * the launching intent into its arguments. On recreation the fragment manager already holds the
 * fragment, so nothing is added again.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.ui.AccountFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

public class AccountActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.settings_fragment_view);

        // The fragment is only null on first creation; after a configuration change the restored
        // fragment is reused, so it is not added twice.
        if (fragment == null) {
            Bundle arguments = null;
            // The two extras are checked in order, so if the intent carries both, only show_plans
            // is forwarded and show_restore is dropped.
            if (getIntent().hasExtra("com.albetia.smarttruckroute4.accountfragment.extra.show_plans")) {
                arguments = new Bundle();
                arguments.putBoolean("com.albetia.smarttruckroute4.accountfragment.extra.show_plans", getIntent().getBooleanExtra("com.albetia.smarttruckroute4.accountfragment.extra.show_plans", false));
            } else if (getIntent().hasExtra("com.albetia.smarttruckroute4.accountfragment.extra.show_restore")) {
                arguments = new Bundle();
                arguments.putBoolean("com.albetia.smarttruckroute4.accountfragment.extra.show_restore", getIntent().getBooleanExtra("com.albetia.smarttruckroute4.accountfragment.extra.show_restore", false));
            }

            fragment = new AccountFragment();

            if (arguments != null) {
                fragment.setArguments(arguments);
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.settings_fragment_view, fragment, null);
            ft.commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow goes through dispatchBack, the same path as the back key, and
        // returning true marks the item as consumed.
        if (item.getItemId() == android.R.id.home) {
            dispatchBack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
