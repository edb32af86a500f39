/*
 * Hosts a list of itineraries and, above it, a detail view of one itinerary in the same container,
 * and keeps the toolbar's search field in step with which of the two is showing. The list is added
 * without a back-stack entry. A detail, opened either by showItinerary or from a bundle in the
 * launching intent, replaces the list with a back-stack entry and hides the search toolbar.
 * handleBack then removes one layer per press. The two fragment fields are the shared state that
 * onCreate restores and handleBack reads to tell which layer is on screen.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.ui.ActionClickListener3;
import app.ui.ItineraryFragment;
import app.ui.ItineraryListener;
import app.ui.ItinerariesFragment;
import app.ui.SearchTextWatcher;

import app.chatbot.MapUtils;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class ItinerariesActivity extends BaseActivity implements ItineraryListener {
    public static final int NO_VALUE = 0;

    public ItinerariesFragment itineraryListFragment;
    /**
     * Non-null only while a detail fragment is on screen; handleBack checks it to decide whether
     * back should pop the detail or act on the search field.
     */
    public ItineraryFragment itineraryDetailFragment;
    public View toolbarContainer;
    public EditText searchField;

    /**
     * Kept as one instance so that onDestroy can remove the same watcher that onCreate registered.
     */
    public final SearchTextWatcher searchWatcher = new SearchTextWatcher(this, 1);

    @Override
    public final void handleBack() {
        if(itineraryDetailFragment != null) {
            toolbarContainer.setVisibility(View.VISIBLE);
            getSupportFragmentManager().popBackStack();
            // Cleared after the pop so that the next press falls through to the search and default
            // branches.
            itineraryDetailFragment = null;
        } else if(searchField.getText().length() > 0) {
            MapUtils.hideKeyboard(this, searchField);
            searchField.setText(null);
        } else {
            MapUtils.hideKeyboard(this, searchField);
            super.handleBack();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itineraries);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new ActionClickListener3(this, 1));

        // The search field lives inside this toolbar child, which is hidden whenever a detail
        // covers the list.
        toolbarContainer = toolbar.findViewById(R.id.filter2);
        searchField = toolbarContainer.findViewById(R.id.search_edittext);

        // The tinted icon may be null, and then the field is left without a leading drawable.
        Drawable icon = MapUtils.getTintedDrawable(this, R.drawable.ic_search_black_24dp, null, PorterDuff.Mode.SRC_IN);
        if (icon != null) {
            searchField.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(this, icon), null, null, null);
        }

        searchField.addTextChangedListener(searchWatcher);

        FragmentManager fm = getSupportFragmentManager();
        // A non-null fragment means the activity is being recreated and the container was already
        // restored, so no new fragments are added.
        Fragment fs = fm.findFragmentById(R.id.itineraries_container);
        if(fs==null) {
            itineraryListFragment = new ItinerariesFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.itineraries_container, itineraryListFragment, "itineraries");
            Intent intent = getIntent();
            // The launching intent may carry a bundle with both a label key and a list key, which
            // opens the activity straight into that itinerary's detail.
            if (intent != null && intent.hasExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle")) {
                Bundle itineraryBundle = intent.getBundleExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle");
                if (itineraryBundle != null && itineraryBundle.containsKey("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_label") &&
                        itineraryBundle.containsKey("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list")) {
                    // commit the list fragment immediately, without adding it to the back stack
                    ft.commitNow();

                    // The list is in place at this point, so the replace below sits on top of it
                    // and a pop returns to it.
                    MapUtils.hideKeyboard(this, searchField);
                    toolbarContainer.setVisibility(View.GONE);

                    ItineraryFragment detailFragment = new ItineraryFragment();
                    // The intent's bundle is handed to the detail unchanged; unlike showItinerary,
                    // no copy of the list is added under the _orig key here.
                    detailFragment.setArguments(itineraryBundle);
                    itineraryDetailFragment = detailFragment;

                    FragmentManager detailFm = getSupportFragmentManager();
                    FragmentTransaction detailFt = detailFm.beginTransaction();
                    detailFt.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
                    detailFt.replace(R.id.itineraries_container, itineraryDetailFragment, null);
                    detailFt.addToBackStack(null);
                    // commitAllowingStateLoss lets the transaction run even after state has been
                    // saved, at the cost of losing it if the activity is then restored.
                    detailFt.commitAllowingStateLoss();
                } else {
                    // The bundle lacks the label or the list, so only the list is shown.
                    ft.commit();
                }
            } else {
                ft.commit();
            }
        } else {
            // On recreation the top fragment decides which field is set. When a detail is on top,
            // the list is found by its "itineraries" tag and the toolbar is hidden again so that
            // it matches the detail.
            if (fs instanceof ItinerariesFragment) {
                itineraryListFragment = (ItinerariesFragment) fs;
            } else if (fs instanceof ItineraryFragment) {
                itineraryDetailFragment = (ItineraryFragment) fs;
                itineraryListFragment = (ItinerariesFragment) fm.findFragmentByTag("itineraries");
                toolbarContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if(searchField!=null) {
            // Removed under a guard because searchField stays null if onCreate never reached the
            // view lookup.
            searchField.removeTextChangedListener(searchWatcher);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            dispatchBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The elements of itinerary must be Parcelable at run time, because the raw list is copied
     * into Parcelable lists for the Bundle. Two separate copies go in, one under the list key and
     * one under the _orig key. A null label or a null list leaves its key out.
     */
    public final void showItinerary(String label, ArrayList itinerary) {
        MapUtils.hideKeyboard(this, searchField);
        toolbarContainer.setVisibility(View.GONE);

        Bundle args = new Bundle();
        if(label != null) {
            args.putString("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_label", label);
        }
        if(itinerary != null) {
            args.putParcelableArrayList("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", new ArrayList<Parcelable>(itinerary));
            args.putParcelableArrayList("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list_orig", new ArrayList<Parcelable>(itinerary));
        }

        itineraryDetailFragment = new ItineraryFragment();
        itineraryDetailFragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        // The arguments are enter, exit, pop-enter and pop-exit, so going back slides the detail
        // out in the opposite direction.
        ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        ft.replace(R.id.itineraries_container, itineraryDetailFragment, null);
        // This back-stack entry is what handleBack pops to return to the list.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

}
