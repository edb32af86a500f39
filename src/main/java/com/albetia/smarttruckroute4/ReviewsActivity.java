/*
 * Hosts a ReviewsFragment for one place, reusing the photo activity's layout and its
 * places_photo_fragment container. The GeoPlace from the launching intent is kept in geoPlace and
 * handed to a new fragment, which is only added when the container is empty, so recreation keeps
 * the restored one. The Up button goes back.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.ui.ReviewsFragment;

import app.chatbot.MapUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.albetia.route_lib.model.GeoPlace;

public class ReviewsActivity extends BaseActivity {

    public GeoPlace geoPlace;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_places_photo);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Intent extras = getIntent();
        // geoPlace stays null when the intent lacks the place extra.
        if (extras != null) {
            geoPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(extras,
                    "com.albetia.smarttruckroute4.ReviewsActivity.extra.geoplace", GeoPlace.class);
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.places_photo_fragment) == null) {
            // The fragment always gets an arguments bundle, which is empty when no place was read.
            Bundle args = new Bundle();
            if (geoPlace != null)
                args.putParcelable("com.albetia.smarttruckroute4.ReviewsFragment.extra.geoplace", geoPlace);
            FragmentTransaction ft = fm.beginTransaction();
            Fragment baseFragment = new ReviewsFragment();
            baseFragment.setArguments(args);
            ft.add(R.id.places_photo_fragment, baseFragment, null);
            ft.commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            dispatchBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
