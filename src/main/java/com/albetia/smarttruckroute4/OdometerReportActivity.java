/*
 * Shows a trip statistics fragment under a toolbar whose up arrow is handled as back.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.ui.TripStatsFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.ActionBar;

public class OdometerReportActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only when the container is empty; after recreation the restored
        // one is kept instead of a second copy being stacked on it.
        if(fm.findFragmentById(R.id.fragment_container)==null) {
            TripStatsFragment tripStatsFragment = new TripStatsFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, tripStatsFragment, null);
            ft.commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow goes to dispatchBack; every other item falls through to the base class.
        if (id == android.R.id.home) {
            dispatchBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
