/*
 * Edits a saved favourite place in an editing fragment, under a toolbar with a favourite star and
 * a delete action. The launching intent supplies a place, its marker and its id, which become the
 * fragment's arguments only when all three are present. The favorite field, changed through
 * setFavorite, decides three things: the star's tint, whether the star saves or only shows a hint,
 * and whether back asks before leaving. The static helpers leave through the base back handling,
 * skipping that question.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import app.billing.BaseActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.EditFavoriteFragment;
import app.ui.FavoriteDialogClickListener;
import app.ui.FavoriteEditorHost;

import app.chatbot.MapMarker;
import app.chatbot.MapUtils;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.route_lib.model.GeoPlace;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

public class EditFavoriteActivity extends BaseActivity implements FavoriteEditorHost {

    /**
     * Set on every path through onCreate, either to a new fragment or to the restored one, so menu
     * and back handlers can call save() on it.
     */
    public EditFavoriteFragment         editFragment;
    /**
     * Null until onCreateOptionsMenu runs; setFavorite checks for this.
     */
    public MenuItem                    favoriteMenuItem;

    public boolean favorite = false;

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

        Intent data = getIntent();

        GeoPlace    geoPlace    = (GeoPlace) MapUtils.getParcelableExtraCompat(data, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace", GeoPlace.class);
        MapMarker   favorite    = (MapMarker) MapUtils.getParcelableExtraCompat(data, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", MapMarker.class);
        // -1 is the default when the extra is missing, and it stops the arguments from being
        // built.
        long        geoPlaceId  = data.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1);

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.settings_fragment_view);

        // A restored editing fragment is kept. A fragment of any other type sits in the container
        // and is replaced, while an empty container gets a plain add.
        if (!(fragment instanceof EditFavoriteFragment)) {
            Bundle arguments = null;

            // Only a complete set of id, place and marker becomes arguments; otherwise the
            // fragment starts without any.
            if (geoPlaceId != -1 && geoPlace != null && favorite != null) {
                arguments = new Bundle();
                arguments.putLong("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", geoPlaceId);
                arguments.putParcelable("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace", geoPlace);
                arguments.putParcelable("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
            }

            editFragment = new EditFavoriteFragment();

            if (arguments != null) {
                editFragment.setArguments(arguments);
            }

            if (fragment == null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.settings_fragment_view, editFragment, null);
                ft.commit();
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.settings_fragment_view, editFragment, null);
                ft.commit();
            }
        } else {
            editFragment = (EditFavoriteFragment)fragment;
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_favorite, menu);
        favoriteMenuItem = menu.findItem(R.id.action_favorite);
        // The accent colour is used when favourite; otherwise null is passed as the tint colour.
        Integer color = favorite ? ContextCompat.getColor(this, R.color.accent) : null;
        Drawable icon = MapUtils.getTintedDrawable(this, R.drawable.ic_button_favorite, color, PorterDuff.Mode.SRC_IN);
        if (icon != null) {
            favoriteMenuItem.setIcon(icon);
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            dispatchBack();
        } else if (itemId == R.id.action_favorite) {
            // The star saves only while the favorite flag is set; otherwise it just shows a hint
            // toast.
            if (favorite) {
                editFragment.save();
            } else {
                Toast.makeText(this, R.string.title_add_to_favorites, Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.action_delete) {
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
            b.setMessage(R.string.message_delete_current_favorite);
            b.setPositiveButton(R.string.action_delete, new FavoriteDialogClickListener(this ,0 ));
            b.setNegativeButton(android.R.string.cancel, null);
            MapUtils.showDialog(b.create());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void handleBack() {
        // While the flag is set, back asks first: discard uses listener code 2, save uses code 1,
        // and cancel stays on the screen.
        if (favorite) {
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
            b.setMessage(R.string.message_cancel_current_favorite);
            b.setPositiveButton(R.string.action_discard_changes, new FavoriteDialogClickListener(this, 2));
            b.setNegativeButton(android.R.string.cancel, null);
            b.setNeutralButton(R.string.action_save_changes, new FavoriteDialogClickListener(this, 1));
            MapUtils.showDialog(b.create());
        } else {
            super.handleBack();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Hides the soft keyboard from whichever view has focus when the screen is paused.
        View current = getCurrentFocus();
        if (current != null) {
            MapUtils.hideKeyboard(this, current);
        }
    }

    public static void invokeSuperOnBack(EditFavoriteActivity instance) {
        instance.superHandleBack();
    }

    public static void finishIfConfirmed(EditFavoriteActivity instance) {
        // If save() returns false the screen stays open; only a successful save leaves.
        if (instance.editFragment.save()) {
            instance.superHandleBack();
        }
    }

    // Goes back without the unsaved-changes prompt of handleBack()
    private void superHandleBack() {
        super.handleBack();
    }

    public final void setFavorite(boolean favorite) {
        // Setting the same value does nothing. Before the menu exists only the field changes, and
        // onCreateOptionsMenu later tints the star from it.
        if (favorite != this.favorite) {
            if (favoriteMenuItem != null) {
                Integer color = favorite ? ContextCompat.getColor(this, R.color.accent) : null;
                Drawable icon = MapUtils.getTintedDrawable(this, R.drawable.ic_button_favorite, color, PorterDuff.Mode.SRC_IN);
                if (icon != null) {
                    favoriteMenuItem.setIcon(icon);
                }
            }

            this.favorite = favorite;
        }
    }
}
