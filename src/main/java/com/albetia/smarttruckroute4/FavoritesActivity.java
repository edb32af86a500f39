/*
 * Shows the saved-places list in a FavoritesFragment, with a search field in the toolbar and a
 * menu item that shows sync progress. Results from the sync-permission, edit and file-import
 * screens come back through three launchers whose listeners are told apart by the codes 0 to 2.
 * Import and sync requests are queued to GeoPlacesJobIntentService. Its broadcasts reach
 * geoPlacesReceiver, which is registered in onCreate and unregistered in onDestroy. Back first
 * clears the search text, then leaves search mode, then closes the screen.
 */
package com.albetia.smarttruckroute4;

import androidx.core.app.JobIntentService;

import app.receivers.DelegatingReceiver;

import app.billing.BaseActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.FavoritesActionListener;
import app.ui.FavoritesClickListener;
import app.ui.FavoritesDialogClickListener;
import app.ui.MenuActionHandler;
import app.ui.SearchTextWatcher;
import app.ui.FavoritesListener;
import app.ui.FavoritesFragment;

import app.settings.SettingsPrefs;

import app.chatbot.DriveHelper;
import app.chatbot.MapMarker;
import app.chatbot.MapUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import androidx.activity.result.ActivityResultLauncher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FavoritesActivity extends BaseActivity implements FavoritesListener {

    public static final int NO_REQUEST = 0;

    public EditText searchField;
    public MenuItem progressItem;
    public FavoritesFragment listFragment;
    public ImageView searchIcon;

    /**
     * Set by setSearchMode. When it is true and the field is empty, back returns the fragment to
     * its root instead of closing.
     */
    public boolean searchActive;

    /**
     * The launchers are created as field initializers, so they are registered before the activity
     * starts, which registerForActivityResult requires.
     */
    public final ActivityResultLauncher permissionLauncher =
            registerForActivityResult( new ActivityResultContracts.StartIntentSenderForResult(), 
                    new FavoritesActionListener(this, 0));
    public final ActivityResultLauncher editFavoriteLauncher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), 
                    new FavoritesActionListener(this, 1));
    public final ActivityResultLauncher importFileLauncher =
            registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), 
                    new FavoritesActionListener(this, 2));

    public final SearchTextWatcher searchWatcher = new SearchTextWatcher(this, 0);
    public final DelegatingReceiver geoPlacesReceiver = 
            new DelegatingReceiver(this, 3);

    /**
     * A null item is ignored. When enabled, the item shows a layout chosen by ready and is
     * disabled against repeat taps. When disabled, the layout is removed, an icon chosen by ready
     * is set, and the item is tapable again.
     */
    public static void updateProgressItem( boolean enable, boolean ready, MenuItem item ) {
        if ( item == null )
            return;

        if ( enable ) {
            item.setActionView( ready ? 2131558479 : 2131558478 );
        }
        else {
            item.setActionView( null );
            item.setIcon( ready ? 2131231375 : 2131231377 );
        }
        item.setEnabled( !enable );
    }

    @Override
    public final void handleBack() {
        // Back clears the text first. Unlike clearSearchText, the watcher stays attached here, so
        // it sees the cleared text.
        if ( searchField.getText().length() > 0 ) {
            // Clear search text if not empty
            MapUtils.hideKeyboard( this, searchField );
            searchField.setText( null );
        } else if ( searchActive ) {
            listFragment.navigateToRoot();
        } else {
            MapUtils.hideKeyboard( this, searchField );
            super.handleBack();
        }
    }

    public final void onImportResult( int req, int result, Intent data ) {
        // Results arriving after the activity is gone are dropped.
        if (MapUtils.isActivityGone( this )) return;

        // Only the request codes 241 and 243 are handled; any other code is ignored.
        switch( req ) {
            case 241:
                // hand the authorization result over and start syncing on success
                if (DriveHelper.handleAuthorizationResult(this, data)) {
                    updateProgressItem(true, false, progressItem);
                    GeoPlacesJobIntentService.enqueueSync(this, 244);
                }
                else {
                    SettingsPrefs.setUseSyncFavorites( this, false );
                    updateProgressItem(false, false, progressItem);
                }
                break;

            case 243:
                // import the chosen CSV file
                if ( result == RESULT_OK && data != null ) {
                    Uri uri = data.getData();
                    if ( uri != null ) {

                        // The persistable read grant keeps access to the chosen file after this
                        // activity ends, so the queued service can still open it.
                        getContentResolver().takePersistableUriPermission( uri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        Context applicationContext = getApplicationContext();
                        Intent intent = new Intent( applicationContext, GeoPlacesJobIntentService.class );
                        intent.setAction( "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.import_csv" );
                        intent.putExtra( "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_uri",
                                uri );
                        // A fixed job id is passed each time; JobIntentService expects the same id
                        // for all work queued to one service.
                        JobIntentService.enqueueWork( applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent );

                    }
                }
                break;
        }
    }

    public final void showPermissionDialog() {
        // The dialog only appears while favourite syncing is off. Confirming is handled by the
        // listener built with code 3.
        if ( !SettingsPrefs.isUseSyncFavorites( this )) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder( this );
            builder.setMessage( 2131952017 );
            builder.setPositiveButton( android.R.string.ok,
                    new FavoritesDialogClickListener( this, 3 ) );
            builder.setNegativeButton( android.R.string.cancel, null );
            MapUtils.showDialog( builder.create() );
        }
    }

    public final void setSearchMode( boolean active ) {
        // Besides clearing the text, this hides the keyboard before switching search mode.
        MapUtils.hideKeyboard( this, searchField );
        clearSearchText();
        searchActive = active;
    }

    /**
     * marker must be non-null, since its id is read. The edit screen's result returns through
     * editFavoriteLauncher.
     */
    public final void openEditFavorite( GeoPlace place, MapMarker marker ) {
        Intent intent = new Intent(
                this, EditFavoriteActivity.class )
                .putExtra( "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id",
                        marker.id )
                .putExtra( "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace",
                        place )
                .putExtra( "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite",
                        marker );
        editFavoriteLauncher.launch( intent );
    }

    public final void clearSearchText() {
        TextView field = this.searchField;
        // The watcher is removed while the text is cleared so the change does not reach it, then
        // added back.
        field.removeTextChangedListener( searchWatcher );
        this.searchField.setText( null );
        this.searchField.addTextChangedListener( searchWatcher );
    }

    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( 2131558431 );

        // Setup Toolbar

        Toolbar tb = (Toolbar)findViewById( R.id.toolbar );
        setSupportActionBar( tb );
        // The navigation icon and the search button share the listener type, told apart by the
        // codes 0 and 1.
        tb.setNavigationOnClickListener( new FavoritesClickListener( this, 0 ));

        // Find Search View

        searchField = (EditText)tb.findViewById( R.id.search );

        Drawable draw = MapUtils.getTintedDrawable( this,
                2131231449, null, PorterDuff.Mode.SRC_IN );
        if ( draw != null ) {
            // The search icon goes at the start of the field only when the tinted drawable could
            // be created.
            searchField.setCompoundDrawablesWithIntrinsicBounds( MapUtils.tintToAccent( this, draw ),
                    null, null, null );
        }
        searchField.addTextChangedListener( searchWatcher );

        searchIcon = (ImageView)tb.findViewById( R.id.search_button );
        searchIcon.setOnClickListener( new FavoritesClickListener( this, 1 ) );

        addMenuProvider( new MenuActionHandler(this, 0));

        FragmentManager fm = getSupportFragmentManager();

        // A fragment restored after recreation is reused; a new one is added only on first
        // creation.
        listFragment = (FavoritesFragment) fm.findFragmentById( R.id.favorites_container );
        if ( listFragment == null ) {
            // Create the list fragment and add it as our sole content.
            listFragment = new FavoritesFragment();
            FragmentTransaction ft = fm.beginTransaction();
            // 1 is the add operation
            ft.add( R.id.favorites_container, listFragment, null );
            ft.commit();
        }

        // Put Geo Places Receiver

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(
                "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service" );
        // Listens for the geo places service's broadcast action for as long as the activity
        // exists.
        LocalBroadcastManager.getInstance( this )
                .registerReceiver( geoPlacesReceiver, intentFilter );
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregisters what onCreate registered, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( geoPlacesReceiver );

        if ( searchField != null ) {
            searchField.removeTextChangedListener( searchWatcher );
        }
    }

}
