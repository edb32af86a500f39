/*
 * Runs a place search screen in which a toolbar text field, a favorites list, speech input and an
 * optional "Your location" row each lead to a GeoPlace that is returned to the caller as a Bundle
 * inside the result Intent. onCreate builds the views, reads the hint, the preset results and the
 * map center from the Intent or saved state, and registers a local broadcast receiver for geocoder
 * and POI service actions, which onDestroy unregisters. onCreateOptionsMenu must run after
 * onCreate: it finds the two menu items, sets their icons and attaches the text watcher, so any
 * text placed earlier is not seen by it. A chosen place with a numeric poiId starts a POI query
 * and keeps the screen open; other places are recorded in history and returned at once.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.dialogs.BasicDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.SearchResultListener;
import app.ui.SpeechDialogListener;
import app.ui.GeocodeResultReceiver;
import app.ui.SearchRunnable;
import app.ui.MarkerInterface;
import app.ui.ExtraInterface;
import app.ui.SearchResultAdapter;
import app.ui.SearchTextWatcher;
import app.ui.VoiceWarningDismissListener;
import app.ui.ActionClickListener3;

import app.chatbot.MapUtils;
import app.chatbot.MapMarker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import androidx.activity.result.ActivityResultLauncher;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SearchActivity extends BaseActivity implements View.OnClickListener, MarkerInterface, ExtraInterface {
	// Default search radius
	public static final float SEARCH_RADIUS = Double.valueOf(2.1565156E06).floatValue();

	static {
		// Matches a pattern like "123" or "123-456" at the start of the query
		Pattern.compile("^(\\d+(?:-\\d+)?)(?:\\s+.*)?$");
	}

	// Matches "where am I", "my location" and the like
	public static final Pattern LOCATION_PATTERN = Pattern.compile("^((where\\s+am\\s+i)|(((find\\s+)|(what'?s\\s+)|(what\\s+is\\s+))?my\\s+location))$", Pattern.CASE_INSENSITIVE);
	// Matches "nearby <Whatever>"
	public static final Pattern NEARBY_PATTERN = Pattern.compile("^nearby\\s+(.+)$", Pattern.CASE_INSENSITIVE);
	/**
	 * These category patterns are anchored at both ends and case-insensitive, so only a whole
	 * query matches; \s* lets the words run together (e.g. "truckstops") and the trailing s?
	 * accepts the plural.
	 */
	public static final Pattern TRUCK_STOP_PATTERN = Pattern.compile("^truck\\s*stops?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern TRUCK_PARKING_PATTERN = Pattern.compile("^truck\\s*parkings?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern SAFE_HAVEN_PATTERN = Pattern.compile("^safe\\s*haven\\s*truck\\s*parkings?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern REST_AREA_PATTERN = Pattern.compile("^rest\\s*areas?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern GAS_STATION_PATTERN = Pattern.compile("^gas\\s*stations?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern WEIGH_STATION_PATTERN = Pattern.compile("^weigh\\s*stations?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern BORDER_PATROL_PATTERN = Pattern.compile("^border\\s*patrol\\s*stations?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern CAT_SCALE_PATTERN = Pattern.compile("^cat\\s*scales?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern AGRICULTURAL_STATION_PATTERN = Pattern.compile("^agricultural\\s*stations?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern TRUCK_SCALE_PATTERN = Pattern.compile("^truck\\s*scales?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern RETAIL_OUTLET_PATTERN = Pattern.compile("^retail\\s*outlets?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern WALMART_PATTERN = Pattern.compile("^walmarts?$", Pattern.CASE_INSENSITIVE);
	/**
	 * The name patterns accept an optional "'s" or "s" after the name, then an optional trailing
	 * phrase such as truck stop or travel center, itself optionally plural; e.g. "pilots travel
	 * centers" matches.
	 */
	public static final Pattern PILOT_PATTERN = Pattern.compile("^pilot(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern FLYING_J_PATTERN = Pattern.compile("^flying\\s+j(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*plazas?))?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern LOVES_PATTERN = Pattern.compile("^love'?s(?:\\s+(?:truck|travel)\\s*stops?)?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern AMBEST_PATTERN = Pattern.compile("^am\\s*best(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
	/**
	 * The first branch needs the plural "travel centers" with an optional "of america"; the second
	 * accepts a short two-letter form with optional space, possessive or plural.
	 */
	public static final Pattern TRAVEL_CENTERS_PATTERN = Pattern.compile("^(?:travel\\s*centers(?:\\s+of\\s+america)?|t\\s*a(?:'s|s)?)(?:\\s+truck\\s*stops?)?$", Pattern.CASE_INSENSITIVE);
	/**
	 * The optional l lets both the five- and six-letter spellings of the first word match.
	 */
	public static final Pattern PETRO_PATTERN = Pattern.compile("^petrol?(?:'s|s)?(?:\\s+(?:truck\\s*stops?|stopping\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
	public static final Pattern ROAD_RANGER_PATTERN = Pattern.compile("^road\\s*ranger(?:'s|s)?(?:\\s+truck\\s*stops?)?$", Pattern.CASE_INSENSITIVE);

	public EditText searchEditText;
	public RecyclerView resultsList;
	public ProgressBar progressBar;

	public View emptyStateView;
	public View resultsContainer;

	public MenuItem voiceMenuItem, clearMenuItem;
	/**
	 * Hint to put in the search field; set to null once applied so that onCreate and
	 * onCreateOptionsMenu never both insert it.
	 */
	public String initialQuery;
	/**
	 * Decides in updateMenuIcons and onOptionsItemSelected whether the first menu item is a
	 * microphone or a search/clear-text action.
	 */
	public boolean speechAvailable;

	public SearchHistoryFragment historyFragment;
	/**
	 * Runnable posted on handler; onDestroy removes it so no search runs after the activity is
	 * gone.
	 */
	public SearchRunnable pendingSearch;
	/**
	 * Reset to -1 in onDestroy.
	 */
	public long pendingId;

	public GeoPlace selectedPlace;
	/** Whether the search was opened with EXTRA_SEARCH_FROM set */
	public boolean fromSearch;
	/** Search bounds around the center passed in the Intent */
	public LatLngBounds searchBounds;

	/**
	 * Both launchers are registered during field initialization because AndroidX requires
	 * registerForActivityResult to be called before the activity reaches STARTED.
	 */
	public final ActivityResultLauncher speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SearchResultListener(this, 1));
	public final ActivityResultLauncher favoritesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SearchResultListener(this, 2));
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread where the views may be
	 * touched.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Ignores everything but RESULT_OK with a non-null Intent; request code 4097 carries speech
	 * recognizer text and 4098 a bundle holding a place and an optional favorite marker.
	 */
	public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if ((resultCode == Activity.RESULT_OK) && (data != null)) {
			switch (requestCode) {
				case 4097: {
					// Only the first recognizer candidate is used; a null or empty list leaves the
					// field untouched.
					ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					if ((results != null) && (!results.isEmpty())) {
						// Get the first result immediately:
						String text = results.get(0);

						if (!TextUtils.isEmpty(text)) {
							// Clearing and then appending replaces the whole query, so text
							// listeners see one change to empty and then one insertion.
							searchEditText.setText(null);
							searchEditText.append(text);
						}
					}
					break;
				}
				case 4098: {
					if (data.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
						Bundle result = data.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");

						if (result != null) {
							GeoPlace place = (GeoPlace) MapUtils.getParcelableFromBundle(result, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);

							if (place != null) {
								// The marker may be absent from the bundle, in which case null is
								// passed through to the result.
								selectPlace(place, (MapMarker) MapUtils.getParcelableFromBundle(result, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT", MapMarker.class));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A place with a poiId starts a POI query and leaves the activity open with no result set. A
	 * poiId that is not a valid int (non-digits, or beyond int range) is handled as a plain place:
	 * the result is set and the activity finishes.
	 */
	public final void selectPlace(GeoPlace place, /* @Nullable */ MapMarker marker) {
		// For example poiId "42" starts a POI query for 42 and returns without setting a result,
		// while "12a" throws NumberFormatException and takes the catch branch.
		String placeId = place.poiId;

		if (!TextUtils.isEmpty(placeId)) {
			try {
				Objects.requireNonNull(placeId);
				PoiJobIntentService.startQueryPoi(this, Integer.parseInt(placeId), fromSearch);
			}
			catch (NumberFormatException | NullPointerException e) {
				// Invalid ID? Return the place itself instead.
				returnPlaceResult(place, marker);
				// returnPlaceResult tries to parse poiId again; since it fails again it reaches
				// the history update and setResult, and only then does this finish.
				finish();
			}
		}
		else {
			// An empty or null poiId skips the POI query, so returnPlaceResult goes straight to
			// recording the place in history.
			returnPlaceResult(place, marker);
			finish();
		}
	}

	/**
	 * Returns the place and its POI amenities to the caller and closes this activity.
	 *
	 * @param place the place that was queried for POIs
	 * @param amenities the POI amenities, if any
	 * @param poiType the POI type
	 * @param resId the resource id result
	 */
	public final void returnPoiResult(GeoPlace place, PoiAmenities amenities, int poiType, int resId) {
		// The place is queued for a history update before the result is built, so it is recorded
		// even if the caller ignores the result.
		GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);

		Intent resultIntent = new Intent();
		// Keys and values pair up by index, so the place is stored under the geoplace key and the
		// amenities under the amenities key.
		String[] bundleExtras = new String[]{"com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"};
		Object[] bundleValues = new Object[]{place, amenities};

		resultIntent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", MapUtils.createBundle(bundleExtras, bundleValues));
		// Unlike the place and amenities, the POI type and resource id travel as top-level extras
		// rather than inside the bundle.
		resultIntent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_POI_TYPE", poiType);
		resultIntent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", resId);

		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * When poiId parses as an int this starts a POI query with the from-search flag false and
	 * returns before any result is set; otherwise it records the place in history and sets a
	 * result holding place and marker, but leaves finishing to the caller.
	 */
	public final void returnPlaceResult(GeoPlace place, /* @Nullable */ MapMarker marker) {
		if (!TextUtils.isEmpty(place.poiId)) {
			try {
				String placeId = place.poiId;
				Objects.requireNonNull(placeId);
				PoiJobIntentService.startQueryPoi(this, Integer.parseInt(placeId), false);
				return;
			}
			catch (NumberFormatException | NullPointerException e) {
				// fall through
			}
		}
		GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);

		Intent resultIntent = new Intent();
		String[] bundleExtras = new String[]{"com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT"};
		Object[] bundleValues = new Object[]{place, marker};

		resultIntent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", MapUtils.createBundle(bundleExtras, bundleValues));

		setResult(Activity.RESULT_OK, resultIntent);
	}

	public final void updateResultsVisibility() {
		// Any text, even just spaces, shows the results container; only an empty field brings back
		// the empty-state hint.
		if (searchEditText.getText().length() > 0) {
			emptyStateView.setVisibility(View.GONE);
			resultsContainer.setVisibility(View.VISIBLE);
		}
		else {
			resultsContainer.setVisibility(View.GONE);
			emptyStateView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update the search activity icons based on speech availability and whether the user has typed
	 * something.
	 */
	public final void updateMenuIcons() {
		// The microphone appears only when speech is available and the field is empty; in that
		// state the clear-history item is shown too, and in every other state the first item
		// becomes a search icon that onOptionsItemSelected treats as "clear typed text".
		if (speechAvailable && (searchEditText.getText().length() <= 0)) {
			voiceMenuItem.setIcon(R.drawable.ic_action_mic);
			voiceMenuItem.setTitle(R.string.menu_speech_input);
			clearMenuItem.setVisible(true);
		}
		else {
			// Switch to the search icon:
			voiceMenuItem.setIcon(R.drawable.ic_action_search);
			voiceMenuItem.setTitle(R.string.ab_title_search);
			clearMenuItem.setVisible(false);
		}
	}

	@Override
	public final void handleBack() {
		Editable text = searchEditText.getText();
		// The keyboard is hidden on both paths; emptying the field triggers the text watcher and
		// keeps the activity open until a second back press.
		if (text.length() > 0) {
			// clear text first on first back press
			MapUtils.hideKeyboard(this, searchEditText);
			searchEditText.setText(null);
		}
		else {
			MapUtils.hideKeyboard(this, searchEditText);
			super.handleBack();
		}
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();

		if (id == R.id.search_location_favorites) {
			// Load up favorites
			Intent intent = new Intent(this, FavoritesActivity.class);

			// The result comes back through favoritesLauncher's listener.
			favoritesLauncher.launch(intent);
		}
		else if (id == R.id.search_your_location) {
			// The location is read again at click time because it may have become unavailable
			// since onCreate wired this row.
			Location lastLocation = Application.getLastLocation();

			if (lastLocation != null) {
				GeoPlace.Builder placeBuilder = new GeoPlace.Builder(lastLocation);
				placeBuilder.name = "Your location";
				// The place gets a fixed display name and a fixed keyword, and the result bundle
				// holds only the place, with no marker and no history update.
				placeBuilder.keyword = "!@YOUR_LOCATION@!";
				GeoPlace place = placeBuilder.build();

				setResult(Activity.RESULT_OK, new Intent().putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", MapUtils.singleValueBundle(place, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT")));
				finish();
			}
			else {
				// Without a fix the activity stays open and only an OK dialog is shown.
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(view.getContext());

				builder.setMessage("There is currently no GPS Fix to select \"Your location\"");
				builder.setPositiveButton(android.R.string.ok, null);
				MapUtils.showDialog(builder.create());
			}
		}
	}

	@Override
	public final void onCreate(/* @Nullable */ Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		Intent intent = getIntent();
		GeoPlace[] results = null;

		// A first start reads the hint and preset results from the Intent; a recreation reads the
		// values that onSaveInstanceState stored under the same keys.
		if (savedInstanceState == null) {
			initialQuery = intent.getStringExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_HINT");
			results = (GeoPlace[]) MapUtils.getGeoPlacesExtra(intent, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS");
		}
		else {
			initialQuery = savedInstanceState.getString("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_HINT");
			// Setting the class loader lets the saved GeoPlace parcelables be rebuilt from the
			// Bundle.
			savedInstanceState.setClassLoader(GeoPlace.class.getClassLoader());
			results = (GeoPlace[]) MapUtils.toGeoPlaceArray(Build.VERSION.SDK_INT >= 34
					? savedInstanceState.getParcelableArray("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS", GeoPlace.class)
					: savedInstanceState.getParcelableArray("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS"));
		}

		// Always read from the Intent, which survives recreation, so it is never saved in
		// outState.
		fromSearch = intent.getBooleanExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_FROM", false);
		LatLng mapCenter = null;

		// A center is used only when both coordinates are present, so the 0 defaults never apply.
		if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT") && (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON"))) {
			mapCenter = new LatLng(intent.getDoubleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", 0d), intent.getDoubleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON", 0d));
			// Calculate search bounds based on the designated radius:
			searchBounds = new LatLngBounds(MapUtils.offsetLatLng(mapCenter, 225f, SEARCH_RADIUS), MapUtils.offsetLatLng(mapCenter, 45f, SEARCH_RADIUS));
		}

		// See if recognition is available:
		speechAvailable = SpeechRecognizer.isRecognitionAvailable(this);

		// Setup the fragments:
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.fragment_history);

		// If the layout holds another fragment type, historyFragment stays null.
		if (fragment instanceof SearchHistoryFragment) {
			historyFragment = (SearchHistoryFragment) fragment;
		}

		SearchPoiFragment pois = null;

		// The POI fragment receives the map center only when the Intent supplied one.
		if (mapCenter != null) {
			Fragment poi = manager.findFragmentById(R.id.fragment_location_poi);

			if (poi instanceof SearchPoiFragment) {
				pois = (SearchPoiFragment) poi;
				pois.mapCenter = mapCenter;
			}
		}

		Toolbar toolbar = findViewById(R.id.search_toolbar);

		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new ActionClickListener3(this, 5));
		searchEditText = toolbar.findViewById(R.id.search_text);

		// _Always_ Apply accent tint to the search icon!
		Drawable drawable = MapUtils.getTintedDrawable(this, R.drawable.ic_search, null, PorterDuff.Mode.SRC_IN);
		// The tint is applied only when the drawable could be loaded; otherwise the field keeps
		// its layout drawables.
		if (drawable != null)
			 searchEditText.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(this, drawable), null, null, null);

		// Only in from-search mode is the hint replaced with text whose POI part is set in bold.
		if (fromSearch) {
			String base = getString(R.string.search_hint_poi_base);
			String pois1 = getString(R.string.search_hint_poi_pois);

			searchEditText.setHint(MapUtils.applyStyleToText(base, pois1, new android.text.style.StyleSpan(Typeface.BOLD)));
		}
		progressBar = toolbar.findViewById(R.id.search_progress_bar);

		// Offer "Your location" only when a location is available:
		if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_YOUR_LOCATION") && intent.getBooleanExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_YOUR_LOCATION", false)) {
			if (Application.getLastLocation() != null) {
				TextView yourLocation = findViewById(R.id.search_your_location);

				yourLocation.setOnClickListener(this);
				// _Always_ Apply accent tint to the location icon:
				drawable = MapUtils.getTintedDrawable(this, R.drawable.ic_action_place, null, PorterDuff.Mode.SRC_IN);
				if (drawable != null)
					yourLocation.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(this, drawable), null, null, null);
				findViewById(R.id.search_your_location_divider).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.search_your_location_divider).setVisibility(View.GONE);
		}

		TextView favorites = findViewById(R.id.search_location_favorites);

		favorites.setOnClickListener(this);
		drawable = MapUtils.getTintedDrawable(this, R.drawable.ic_star, null, PorterDuff.Mode.SRC_IN);
		if (drawable != null)
			favorites.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(this, drawable), null, null, null);
		resultsContainer = findViewById(R.id.search_results_container);
		emptyStateView = findViewById(R.id.search_empty_hint);

		resultsList = findViewById(R.id.search_results_list);
		// Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
		resultsList.setLayoutManager(new LinearLayoutManager(this, 1, false));

		resultsAdapter = new SearchResultAdapter(
				getString(R.string.of_this_word),
				new SearchResultListener(this, 0),
				new SearchResultListener(this, 0)
				);
		resultsList.setAdapter(resultsAdapter);

		IntentFilter filter = new IntentFilter();

		filter.addAction("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
		filter.addAction("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service");
		// The receiver listens for both geocoder and POI service broadcasts; onDestroy must
		// unregister it.
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
		// Restore saved results (or ones passed in the Intent):
		if ((results != null) && (!TextUtils.isEmpty(initialQuery))) {
			searchEditText.setText(null);
			searchEditText.append(initialQuery);
			resultsAdapter.updateResults(initialQuery, Arrays.asList(results));
			resultsList.setVisibility(View.VISIBLE);

			updateResultsVisibility();
			initialQuery = null;
		}
		// There might actually be POIs to prequery:
		if ((savedInstanceState == null) && (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_POI_TYPE"))) {
			int poiType = intent.getIntExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_POI_TYPE", 9522);

			// Without a map center the fragment was not looked up yet, so it is found here and
			// launched without a mapCenter.
			if (pois == null) {
				Fragment poi = manager.findFragmentById(R.id.fragment_location_poi);

				if (poi instanceof SearchPoiFragment) {
					pois = (SearchPoiFragment) poi;
					pois.launchNearbyPois(poiType, null);
				}
			}
			else
				pois.launchNearbyPois(poiType, null);
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		// Both items must be found before updateMenuIcons, which dereferences them.
		clearMenuItem = menu.findItem(R.id.menu_clear_search);
		voiceMenuItem = menu.findItem(R.id.menu_speech_input);
		// Update the icon based on what's available
		updateMenuIcons();

		// The watcher is attached before the hint is appended so that it sees the hint as a typed
		// query; when onCreate already used the hint, only the watcher is attached.
		if (!TextUtils.isEmpty(initialQuery)) {
			searchEditText.setText(null);
			searchEditText.addTextChangedListener(textWatcher);
			// Insert hint from Intent EXTRA_SEARCH_HINT, after text change listener is hooked up:
			searchEditText.append(initialQuery);
			initialQuery = null;
		}
		else
			searchEditText.addTextChangedListener(textWatcher);
		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// The field may be null if onCreate did not get that far.
		if (searchEditText != null)
			searchEditText.removeTextChangedListener(textWatcher);
		if (pendingSearch != null) {
			handler.removeCallbacks(pendingSearch);
			pendingSearch = null;
		}

		pendingId = -1L;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Handle item selection
		if (id == R.id.menu_speech_input) {
			// Same test as updateMenuIcons, so the action matches the icon shown.
			if (speechAvailable && (searchEditText.getText().length() <= 0))
				try {
					// A missing preference reads as -1, so the voice tip dialog appears instead of
					// the recognizer until that value is stored.
					if (MapUtils.getPreferences(this).getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1) == -1) {
						MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
						CharSequence message = MapUtils.applyStyleToText("You can now search for nearby truck stops by simply saying:\n\n\u00a0\u00a0\"NEARBY TRUCK STOPS\"", "\"NEARBY TRUCK STOPS\"", new StyleSpan(Typeface.BOLD_ITALIC));

						alert.setMessage(message);
						alert.setPositiveButton(android.R.string.ok, new SpeechDialogListener(this, 0));
						AlertDialog dialog = alert.create();
						BasicDialog basic = new BasicDialog(dialog);

						dialog.setOnDismissListener(new VoiceWarningDismissListener(this, basic, 1));
						basic.contentView.setText(R.string.message_speech_input_auto_pick);
						dialog.show();
					}
					else {
						try {
							// Requests free-form recognition; the transcript arrives through
							// speechLauncher's listener.
							speechLauncher.launch(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
						}
						catch (ActivityNotFoundException ex) {
							// The toast is skipped when the activity is already going away.
							if (!MapUtils.isActivityGone(this))
								Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch (ActivityNotFoundException a) {
					// Shouldn't happen since we already checked isRecognitionAvailable, but oh well...
				}
			else {
				// Clear the typed query:
				MapUtils.hideKeyboard(this, searchEditText);
				searchEditText.setText(null);
			}
		}
		else if (id == R.id.menu_clear_search) {
			// A null cursor counts as zero rows, so the toast is shown rather than the confirm
			// dialog.
			Cursor cursor = historyFragment.cursor;

			if (((cursor == null) ? 0 : cursor.getCount()) > 0) {
				MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);

				alert.setTitle(R.string.clear_search_history);
				alert.setMessage(R.string.message_clear_search_history);
				alert.setPositiveButton(android.R.string.ok, new SpeechDialogListener(this, 1));
				alert.setNegativeButton(android.R.string.cancel, null);
				MapUtils.showDialog(alert.create());
			}
			else // Don't bother showing a dialog if it's not necessary!
				Toast.makeText(this, R.string.message_search_history_empty, Toast.LENGTH_SHORT).show();
		}
		else
			return super.onOptionsItemSelected(item);
		// Reached only for the two handled items; every other item went to the superclass.
		return true;
	}

	/**
	 * Created when the activity is constructed, so onCreate can register this exact receiver and
	 * onDestroy can unregister it.
	 */
	public final GeocodeResultReceiver resultReceiver = new GeocodeResultReceiver(this);
	public final SearchTextWatcher textWatcher = new SearchTextWatcher(this, 2);
	/**
	 * Assigned in onCreate and read by onSaveInstanceState, which checks it for null.
	 */
	public SearchResultAdapter resultsAdapter;

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (searchEditText != null) {
			String value;

			// The text is trimmed and stored only when non-empty; on recreation it becomes
			// initialQuery.
			if (!(value = searchEditText.getText().toString().trim()).isEmpty())
				outState.putString("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_HINT", value);
		}
		// Every adapter item is saved; since onCreate restores results only together with a
		// non-empty query, results saved beside a blank field are dropped.
		if (resultsAdapter != null) {
			// Save prepared results only:
			int i, count = resultsAdapter.getItemCount();

			if (count > 0) {
				Parcelable[] parcelables = new Parcelable[count];

				// The index is advanced inside the store, so each slot i holds
				// resultsAdapter.getPlace(i).
				for (i = 0; i < count;) {
					GeoPlace place = resultsAdapter.getPlace(i);

					parcelables[i++] = place;
				}
				outState.putParcelableArray("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS", parcelables);
			}
		}
	}

	/**
	 * While the progress bar shows, the voice/search item is hidden, and the item returns when
	 * progress is turned off.
	 */
	public static void setProgressVisible(SearchActivity act, boolean visible) {
		act.progressBar.setVisibility((visible) ? View.VISIBLE : View.GONE);
		// Hide the search or speech commands:
		act.voiceMenuItem.setVisible(!visible);
	}
}
