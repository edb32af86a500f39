/*
 * Hosts a PlacesPhotoFragment that shows a place's photos. Only when the container holds no
 * fragment yet does it copy the photo metadata list, and the GeoPlace if present, from the
 * launching intent into the fragment's arguments and add it. After recreation the restored
 * fragment is kept, so nothing is added twice. The Up button goes back.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.ui.PlacesPhotoFragment;

import app.chatbot.MapUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.albetia.route_lib.model.GeoPlace;

public class PlacesPhotoActivity extends BaseActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_places_photo);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.places_photo_fragment);
        // A fragment already present was restored by the FragmentManager with its own arguments,
        // so it is kept as it is.
        if (fragment == null) {
            Intent intent = getIntent();

            Bundle args = null;
            // Arguments are built only when the photo metadata extra exists; without it the
            // fragment gets no arguments, even if a GeoPlace was sent.
            if (intent.hasExtra("com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.photoMetadatas")) {
                args = new Bundle();
                GeoPlace geoPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(intent,
                        "com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.geoPlace", GeoPlace.class);
                // The place is optional and is only put into the arguments when it could be read.
                if (geoPlace != null)
                    args.putParcelable("com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.geoPlace", geoPlace);

                // The fragment arguments use the same keys as the intent extras.
                args.putParcelableArrayList(
                        "com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.photoMetadatas",
                        MapUtils.getParcelableArrayListExtraCompat(getIntent(),
                                "com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.photoMetadatas",
                                PhotoMetadata.class));
            }
            Fragment baseFragment = new PlacesPhotoFragment();
            if (args != null)
                baseFragment.setArguments(args);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.places_photo_fragment, baseFragment, null);
            transaction.commit();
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
