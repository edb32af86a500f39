package com.albetia.smarttruckroute4;

import colors.ContextColorHelper;

import geocoder.GeocoderHelper;

import app.billing.BaseActivity;
import app.billing.LoadingDialog;
import app.billing.MapHost;

import builders.AlertDialogBuilder;

import alerts.AppAlertDialog;
import alerts.DialogParams;

import app.route.RouteManager;
import app.route.Placemark;
import app.storage.GeoMath;
import app.ui.ActivityHost;
import app.ui.EntranceSurveyTask;
import app.ui.NavPanelClickListener2;
import app.ui.MainActivityClickListener;
import app.ui.DelayedTaskRunnable;

import app.maplayers.FcmLayerListener;
import app.maplayers.GradeInfo;

import app.settings.DialogDismissListener;
import app.settings.SettingsPrefs;

import app.location.LocationOverlayBinder;
import app.location.RouteBinder;
import app.core.MultiTypeHolder;
import app.core.WorkRequestBuilder;
import app.dialogs.BasicDialog;
import app.chatbot.MapUtils;
import app.chatbot.MapOverlayItem;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;

import launchers.ActivityLauncher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity
		extends BaseActivity
		implements GeocoderHelper, MapHost, FcmLayerListener, GradeInfo, NavPanelClickListener2, ActivityHost {

	public GoogleMap googleMap;
	public boolean flagB;
	public boolean immersiveMode;
	public boolean fullScreen;
	public boolean flagJ;
	public MultiTypeHolder markerRegistry;
	public boolean flagM;
	public NavPanelFragment navPanelFragment;
	public Point screenSize;
	public boolean hourMarkersVisible;
	public NavigationView navigationView;
	public View pendingReportsView;
	public LocationOverlayBinder locationOverlay;
	public TextView pendingReportsText;
	public RouteBinder mapTaskRunner;
	public ActivityLauncher settingsLauncher;
	public View topPanelView;
	public Handler uiHandler;
	public ActivityLauncher searchLauncher;
	public View bottomPanelView;
	public ActivityLauncher permissionLauncher;
	public ActivityLauncher placeLauncher;
	public LoadingDialog loadingDialog;
	public ActivityLauncher routeLauncher;
	public ActivityLauncher reportLauncher;
	public ActivityLauncher accountLauncher;
	public ActivityLauncher historyLauncher;
	public float lastCameraBearing = -1.0F;
	/**
	 * Collects the dotted stop-connector polylines drawn by drawRouteMarkers.
	 */
	public final ArrayList stopPolylines = new ArrayList<>();
	public boolean flagF1 = false;
	public boolean flagH1 = false;
	public boolean flagI1 = false;
	public boolean pendingReportsEnabled = false;
	public boolean pendingReportWarningShown = false;
	public Cursor pendingReportsCursor = null;
	public final DelayedTaskRunnable delayedRunnable = new DelayedTaskRunnable(this, 2);
	public boolean flagT1 = false;
	public boolean flagV1 = false;
	/**
	 * Shared bitmap cache for hour labels and turn icons, both keyed by string.
	 */
	public final HashMap iconCache = new HashMap<>();
	public boolean locationDialogShown = false;
	public BasicDialog pendingReportDialog = null;
	public final EntranceSurveyTask entranceSurveyTask = new EntranceSurveyTask(this);

	public final void refreshLayout () {
		final int mapTopPx, mapBottomPx;

		if (!fullScreen) {
			mapTopPx = screenSize.y / 3 + screenSize.y;
			// Bottom padding follows the panel only while its header bar is visible. Full screen
			// drops all padding.
			final int dynBottom = navPanelFragment.headerBar.getVisibility() == View.VISIBLE
					? navPanelFragment.lastStateFlag
					: 0;
			mapBottomPx = dynBottom;
		}
		else {
			mapTopPx = 0;
			mapBottomPx = 0;
		}
		setMapPadding(0, mapTopPx, 0, mapBottomPx);

		getWindow().setStatusBarColor(ContextColorHelper.getColor(MainActivity.this, 2131099712));
		navigationView.n.g.getChildAt(0).setBackgroundResource(2131231041);

		navPanelFragment.resetPanel();

		// With an active route, analyze from the last known location
		if (RouteManager.getInstance2().hasRoute()) {
			final Location location = Application.getLastLocation();
			if (location != null) {
				AnalyzeJobIntentService.busy(this, location);
			}
		}

		// An IllegalStateException from the window flags or the panel transaction is ignored,
		// leaving the layout as already set.
		try {
			if (immersiveMode) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						);
			}
			FragmentManager supportFragmentManager = getSupportFragmentManager();
			BackStackRecord transaction = new BackStackRecord(supportFragmentManager);
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
			transaction.l(navPanelFragment);
			transaction.h(true);

		} catch (IllegalStateException e) {
			// Ignored when the transaction cannot be committed.
		}
	}

	public final void addWaypointMarker (Placemark placemark) {
		Marker marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(placemark.latLon)).draggable(false)
				.alpha(0.9F).visible(SettingsPrefs.isWaypointsVisible(this))
				.icon(MapUtils.getMarkerIcon(this, 2131231179, 32, 32, null)).anchor(0.5F, -0.1F).zIndex(100.0F)
				.flat(false));
		// addMarker may return null, and only non-null markers are registered.
		if (marker != null) {
			markerRegistry.put(marker.getId(), new MapOverlayItem(marker, 2131231179, placemark));
		}
	}

	public final void updatePendingReports () {
		if (pendingReportsEnabled) {
			if (this.pendingReportsCursor == null) {
				// Clearing the flag when the cursor is null or empty lets the warning appear again
				// for the next set of pending reports.
				pendingReportWarningShown = false;
			}
			// The flag is reset before this check, so the reset happens even while the activity is
			// finishing.
			if (MapUtils.isActivityFinishing(this)) {
				return;
			}
			Cursor cursor = this.pendingReportsCursor;
			int count;
			if (cursor == null) {
				pendingReportsText.setText(null);
				count = 0;
			} else {
				count = cursor.getCount();
				if (count == 0) {
					pendingReportWarningShown = false;
				} else if (!pendingReportWarningShown && !Application.isOfflineMode()) {
					pendingReportWarningShown = true;
					if (!MapUtils.getPreferences(this).getBoolean("DoNotShowWarningHavePendingReport", false)) {
						String quantityString = getResources().getQuantityString(2131820566, count, "!@PLACEHOLDER@!");
						int indexOf = TextUtils.indexOf(quantityString, "!@PLACEHOLDER@!");
						SpannableString message = new SpannableString(quantityString);
						Drawable drawable = MapUtils.getTintedDrawable(this, 2131231442,
								ContextColorHelper.getColor(this, 2131099712), PorterDuff.Mode.SRC_IN);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						// Replace the placeholder text with the icon
						message.setSpan(new ImageSpan(drawable, 0), indexOf, indexOf + 15, 33);
						AlertDialogBuilder builder = new AlertDialogBuilder(this);
						DialogParams params = (DialogParams) builder.params;
						params.message = message;
						builder.setPositiveButton("Open first location", new MainActivityClickListener(this, 8));
						builder.setNegativeButton(2131951816, null);
						params.onDismissListener = new DialogDismissListener(this, 7);
						AppAlertDialog dialog = builder.create();
						pendingReportDialog = new BasicDialog(dialog);
						pendingReportDialog.optionView.setText(2131953254);
						pendingReportDialog.dialog.show();
					}
				}
				pendingReportsText.setText(getString(2131952346, Integer.valueOf(count)));
			}
			// The row is visible only when online with at least one pending report.
			pendingReportsView.setVisibility(!Application.isOfflineMode() && count != 0 ? View.VISIBLE : View.GONE);
		}
	}

	public final void addAreaMarkers (List list) {
		// A missing map, or a null or empty list, adds nothing.
		if (googleMap != null && list != null && !list.isEmpty()) {
			int fillColor = ContextColorHelper.getColor(this, 2131099709);
			int strokeColor = ContextColorHelper.getColor(this, 2131099710);
			float radius = 70.0F;
			for (GeoPlace place : (List<GeoPlace>) list) {
				Marker marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(place.latLon))
						.icon(MapUtils.getMarkerIcon(this, 2131231483, 24, 24, null)).anchor(0.5F, 0.5F).alpha(0.9F)
						.flat(false).draggable(false).zIndex(22.0F).visible(true));
				if (marker != null) {
					// The circle has a radius of 70 metres. Its z-index of 21.5 is just below the
					// marker's 22, so it draws underneath the icon. It is added only when the
					// marker was created, and both are stored under the marker id.
					Circle circle = googleMap.addCircle(new CircleOptions().center(marker.getPosition()).radius(radius)
							.fillColor(fillColor).strokeColor(strokeColor)
							.strokeWidth(getResources().getDisplayMetrics().density).zIndex(21.5F).visible(true));
					markerRegistry.put(marker.getId(), new MapOverlayItem(marker, 2131231483, null, circle, place));
				}
			}
		}
	}

	public final void enableLocationOverlay () {
		LocationOverlayBinder overlay = this.locationOverlay;
		if (overlay != null) {
			overlay.setEnabled(true);
			// Shown once per activity instance
			if (SettingsPrefs.getLocationSetting(this) == -1 && !locationDialogShown) {
				locationDialogShown = true;
				AlertDialogBuilder builder = new AlertDialogBuilder(this);
				builder.setTitle(2131953256);
				builder.setMessage(2131953255);
				builder.setPositiveButton(android.R.string.ok, null);
				MapUtils.showDialog(builder.create());
			}
		}
	}

	public final void addHourMarkers (List list) {
		if (googleMap != null && list != null && !list.isEmpty()) {
			int fillColor = ContextColorHelper.getColor(this, 2131099788);
			int strokeColor = ContextColorHelper.getColor(this, 2131099729);
			LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
			if (inflater == null) {
				return;
			}
			View view = inflater.inflate(2131558473, new FrameLayout(this), false);
			TextView label = (TextView) view.findViewById(2131362225);
			WorkRequestBuilder iconGenerator = new WorkRequestBuilder(this);
			iconGenerator.setBackground(new ColorDrawable(0));
			iconGenerator.setContentView(view);
			boolean zoomedIn = googleMap.getCameraPosition().zoom >= 5.4F;
			int hour = 0;
			for (LatLon latLon : (List<LatLon>) list) {
				Locale locale = Locale.getDefault();
				hour++;
				// Hours count from 1. The shared label view is updated before makeIcon, so each
				// icon shows its own hour.
				String text = getString(2131952293, String.format(locale, "%d", Integer.valueOf(hour)));
				label.setText(text);
				// Icons are cached by label text, so the same hour reuses its bitmap across calls.
				String key = text + "_hourmarker";
				HashMap map = iconCache;
				BitmapDescriptor descriptor = (BitmapDescriptor) map.get(key);
				if (descriptor == null) {
					descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon());
					map.put(key, descriptor);
				}
				MarkerOptions options = new MarkerOptions().position(MapUtils.toLatLng(latLon)).icon(descriptor)
						.anchor(0.5F, 0.5F);
				// When zoomed out only every second hour is shown
				int parity = hour % 2;
				Marker marker = googleMap.addMarker(options.alpha(parity == 0 ? 0.9F : 0.91F).flat(false).draggable(false)
						.zIndex(24.0F).visible(hourMarkersVisible && (zoomedIn || parity == 0)));
				if (marker != null) {
					Circle circle = googleMap.addCircle(new CircleOptions().center(marker.getPosition()).radius(0.0)
							.fillColor(fillColor).strokeColor(strokeColor)
							.strokeWidth(getResources().getDisplayMetrics().density).zIndex(9.0F)
							.visible(hourMarkersVisible && zoomedIn));
					markerRegistry.put(marker.getId(), new MapOverlayItem(marker, circle, latLon));
				}
			}
		}
	}

	public final void scheduleEntranceSurvey (GeoPlace place) {
		EntranceSurveyTask task = entranceSurveyTask;
		GeoPlace current = task.place;
		// Asking again for the same place does nothing, so a survey already waiting is not
		// restarted. A null place cancels any pending survey and schedules nothing.
		if (current == null || !current.equals(place)) {
			MainActivity activity = task.activity;
			Handler handler = activity.uiHandler;
			if (handler != null) {
				// The pending callback is removed first, so at most one survey waits at a time.
				handler.removeCallbacks(task);
			}
			task.place = place;
			boolean enabled = true;
			try {
				enabled = MapUtils.getPreferences(activity).getBoolean("PREFS_SURVEY_PARTICIPATION_ENTRANCE", true);
			} catch (ClassCastException e) {
				// A value of another type counts as enabled.
			}
			if (enabled && place != null) {
				long lastSurvey = MapUtils.getPreferences(activity).getLong("PREFS_LAST_ENTRANCE_SURVEY", 0L);
				// A stored time of 0 means no survey has run yet, so the first one is never held
				// back. After that, surveys are at least 12 hours apart.
				if (System.currentTimeMillis() >= TimeUnit.HOURS.toMillis(12L) + lastSurvey) {
					Handler delayHandler = activity.uiHandler;
					if (delayHandler != null) {
						delayHandler.postDelayed(task, task.delayMillis);
					}
				}
			}
		}
	}

	public final void drawRouteMarkers (GeoPlace place, List list) {
		if (googleMap == null) {
			return;
		}
		// Place info is shown only while a location overlay exists. A null map draws nothing at
		// all.
		if (locationOverlay != null) {
			showPlaceInfo(place);
		}
		Placemark previous = null;
		for (Placemark placemark : (List<Placemark>) list) {
			int type = placemark.type;
			LatLon position = placemark.latLon;
			GeoPlace linked = placemark.linkedPlace;
			Marker marker = null;
			int iconId;
			switch (type) {
				case 8:
				case 130000:
				case 130001:
				case 130002:
				case 130003:
				case 130004:
				case 130005:
				case 130006:
				case 130007:
				case 140000:
				case 140001:
				case 140002:
				case 140003:
				case 140004:
				case 140005:
				case 140006:
				case 140007:
					marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(position)).draggable(false)
							.alpha(0.9F).visible(false).icon(MapUtils.getMarkerIcon(this, 2131231490, 32, 32, null))
							.anchor(0.5F, 1.0F).zIndex(100.0F).flat(false));
					iconId = 2131231490;
					break;
				case 12:
					// The stop before this one also gets a waypoint marker, but only when its
					// linked-place distance is at most 400.0.
					if (previous != null && previous.linkedPlaceDistance <= 400.0) {
						addWaypointMarker(previous);
					}
					addWaypointMarker(placemark);
					marker = googleMap.addMarker(new MarkerOptions()
							.position(linked == null ? MapUtils.toLatLng(position) : MapUtils.toLatLng(linked.latLon))
							.draggable(false).alpha(0.9F).visible(true)
							.icon(MapUtils.getMarkerIcon(this, 2131231495, 32, 32, null))
							.anchor(0.5F, 1.0F).zIndex(50.0F).flat(false));
					if (linked != null) {
						PolylineOptions options = new PolylineOptions()
								.color(ContextColorHelper.getColor(this, 2131099696)).width(getStrokePixels(lastCameraBearing))
								.geodesic(true).zIndex(0.7F).add(MapUtils.toLatLng(position))
								.add(MapUtils.toLatLng(linked.latLon)).pattern(getDotPattern(lastCameraBearing));
						stopPolylines.add(googleMap.addPolyline(options));
					}
					iconId = 2131231495;
					break;
				case 9:
				case 90000:
				case 90001:
					// A stop at the given place itself gets the pin at its own position and no
					// connector. Any other stop of these types falls through and gets the pin at
					// the place position, with a dotted line from its position to the linked
					// place.
					if (place.latLon.equals(position)) {
						if (previous != null && previous.distance <= 400.0) {
							addWaypointMarker(previous);
						}
						addWaypointMarker(placemark);
						marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(position))
								.draggable(false).alpha(0.9F).visible(true)
								.icon(MapUtils.getMarkerIcon(this, 2131231484, 32, 32, null))
								.anchor(0.109375F, 0.96857F).zIndex(100.0F).flat(false));
						iconId = 2131231484;
						break;
					}
					// fall through
				case 90002:
				case 90003:
				case 90004:
				case 90005:
				case 90006:
				case 90007:
				case 90008:
				case 90009:
				case 90010:
					if (previous != null && previous.distance <= 400.0) {
						addWaypointMarker(previous);
					}
					addWaypointMarker(placemark);
					marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(place.latLon))
							.draggable(false).alpha(0.9F).visible(true)
							.icon(MapUtils.getMarkerIcon(this, 2131231484, 32, 32, null))
							.anchor(0.109375F, 0.96857F).zIndex(100.0F).flat(false));
					PolylineOptions options = new PolylineOptions().color(ContextColorHelper.getColor(this, 2131099696))
							.width(getStrokePixels(lastCameraBearing)).geodesic(true).zIndex(0.7F)
							.add(MapUtils.toLatLng(position)).add(MapUtils.toLatLng(linked.latLon))
							.pattern(getDotPattern(lastCameraBearing));
					stopPolylines.add(googleMap.addPolyline(options));
					iconId = 2131231484;
					break;
				case 500:
				case 501:
				case 1000:
				case 1003:
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1008:
					marker = buildMarker(this, placemark);
					iconId = 2131230906;
					break;
				default: {
					// This marker is registered here with the generic icon. The turn marker built
					// below is then registered separately after the switch, so one placemark can
					// own two registry entries.
					Marker placeMarker = buildMarker(this, placemark);
					if (placeMarker != null) {
						markerRegistry.put(placeMarker.getId(), new MapOverlayItem(placeMarker, 2131230906, placemark));
					}
					// Turn icon built from the incoming and outgoing bearings, cached per bearing pair
					float inBearing = placemark.inBearing;
					float outBearing = placemark.outBearing;
					// The key is built from the raw bearings before the sideways adjustment below,
					// so each original bearing pair gets its own cached icon.
					String key = Integer.toString(Float.floatToIntBits(inBearing)) + Float.floatToIntBits(outBearing);
					HashMap map = iconCache;
					BitmapDescriptor descriptor = (BitmapDescriptor) map.get(key);
					if (descriptor == null) {
						int inArrowId;
						int inTailId;
						// A bearing in (45,135] or (225,315] points mostly sideways. It is turned
						// back by 90 degrees and drawn with the sideways drawables, so a drawable
						// is never rotated more than about 45 degrees. For example, an incoming
						// bearing of 100 becomes 10 and is drawn with the sideways arrow tilted by
						// 10.
						if (45.0F < inBearing && inBearing <= 135.0F || 225.0F < inBearing && inBearing <= 315.0F) {
							inBearing = GeoMath.normalizeDegrees(inBearing - 90.0F);
							inArrowId = 2131231494;
							inTailId = 2131231493;
						} else {
							inArrowId = 2131231492;
							inTailId = 2131231491;
						}
						int outArrowId;
						int outTailId;
						if (45.0F < outBearing && outBearing <= 135.0F || 225.0F < outBearing && outBearing <= 315.0F) {
							outBearing = GeoMath.normalizeDegrees(outBearing - 90.0F);
							outArrowId = 2131231488;
							outTailId = 2131231487;
						} else {
							outArrowId = 2131231486;
							outTailId = 2131231485;
						}
						PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
						Drawable inArrow = MapUtils.getTintedDrawable(this, inArrowId, null, mode);
						// Each drawable is loaded only if the one before it loaded. If any is
						// missing, no icon is built, nothing is cached and no turn marker is
						// added, so a later call tries again.
						Drawable outArrow = inArrow == null ? null : MapUtils.getTintedDrawable(this, outArrowId, null, mode);
						Drawable inTail = outArrow == null ? null : MapUtils.getTintedDrawable(this, inTailId, null, mode);
						Drawable outTail = inTail == null ? null : MapUtils.getTintedDrawable(this, outTailId, null, mode);
						if (outTail != null) {
							// The icon is 56 dp square. At density 2.0 that is 112 px, with
							// rotation about its centre at 56.
							int size = (int) (getResources().getDisplayMetrics().density * 56.0F);
							float center = size * 0.5F;
							inArrow.setBounds(0, 0, size, size);
							outArrow.setBounds(0, 0, size, size);
							inTail.setBounds(0, 0, size, size);
							outTail.setBounds(0, 0, size, size);
							Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							int save = canvas.save();
							// Arrows are drawn first and tails after them, so the tails sit on
							// top. Each rotation is undone before the next layer is drawn.
							canvas.rotate(inBearing, center, center);
							inArrow.draw(canvas);
							canvas.restoreToCount(save);
							int save1 = canvas.save();
							canvas.rotate(outBearing, center, center);
							outArrow.draw(canvas);
							canvas.restoreToCount(save1);
							int save2 = canvas.save();
							canvas.rotate(inBearing, center, center);
							inTail.draw(canvas);
							canvas.restoreToCount(save2);
							int save3 = canvas.save();
							canvas.rotate(outBearing, center, center);
							outTail.draw(canvas);
							canvas.restoreToCount(save3);
							descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
							map.put(key, descriptor);
						}
					}
					if (descriptor != null) {
						marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(position))
								.draggable(false).icon(descriptor).anchor(0.5F, 0.5F).alpha(0.8F).visible(false)
								.flat(true));
					}
					iconId = 0;
					break;
				}
			}
			if (marker != null) {
				markerRegistry.put(marker.getId(), new MapOverlayItem(marker, iconId, placemark));
			}
			previous = placemark;
		}
		// The bearing goes back to -1, its starting value, after the polylines above have used it
		// for width and pattern, and before the zoom callback runs.
		lastCameraBearing = -1.0F;
		onCameraZoomChanged(googleMap.getCameraPosition());
	}
}
