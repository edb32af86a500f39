/*
 * Runs route work on the JobIntentService background thread: building a route, resolving
 * destination entrances, computing a preview and switching to an alternate route. Each job reports
 * its progress and result as local broadcasts that share one action and carry an event number.
 * enqueueRoute queues a create-route intent only while no routing is in progress, and onHandleWork
 * dispatches on the intent action. The static routing and cancelRequested flags are shared across
 * threads under their own locks; the work methods poll cancelRequested between RouteManager steps
 * and turn the result into code -1 when it is set.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import app.billing.CrashHandler;

import app.route.RouteManager;

import app.settings.NavigationSettingsFragment;
import app.settings.SettingsPrefs;

import app.location.ServiceState;

import app.chatbot.MapUtils;
import app.chatbot.TimeConstants;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import app.intents.IntentFactory;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.GeoPlaceEntrances;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.RouteEntrance;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RouteJobIntentService extends JobIntentService {
	
	/**
	 * JobIntentService requires the same job id on every enqueueWork call for this class, so all
	 * work goes through this one id.
	 */
	private static final int JOB_ID = 2147470647;
	
	/**
	 * onHandleWork dispatches on these actions; enqueueRoute sets ACTION_CREATE_ROUTE.
	 */
	private static final String ACTION_CREATE_ROUTE = "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.action.create_route";
	private static final String ACTION_CREATE_ROUTE_STAGE_2 = "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.action.create_route_stage_2";
	private static final String ACTION_ROUTE_PREVIEW = "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.action.route_preview";
	private static final String ACTION_SWITCH_TO_ALT_ROUTE = "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.action.switch_to_alt_route";
	/**
	 * Sent in EXTRA_EVENT. The values are not consecutive (ENTRANCES_FINISHED is 16), so receivers
	 * must match exact numbers.
	 */
	private static final int EVENT_ROUTE_LOAD_STARTED = 3;
	private static final int EVENT_ROUTE_LOAD_FINISHED = 4;
	private static final int EVENT_ROUTE_FINISHED = 5;
	private static final int EVENT_ROUTE_REQUEST_STARTED = 6;
	private static final int EVENT_ROUTE_REQUEST_FINISHED = 7;
	private static final int EVENT_ROUTE_PREVIEW_FINISHED = 8;
	private static final int EVENT_ROUTE_ENTRANCES_AVAILABLE = 9;
	private static final int EVENT_ROUTE_ENTRANCES_FINISHED = 16;
	/**
	 * Sent under EXTRA_HINT, not EXTRA_EVENT, so sharing the value 8 with
	 * EVENT_ROUTE_PREVIEW_FINISHED causes no clash; it also lies outside the 1 to 7 recalculation
	 * hints that onHandleWork checks.
	 */
	private static final int HINT_SWITCH_ALT_ROUTE = 8;
	/**
	 * Every broadcast from this service uses this action, and each extra key below is prefixed
	 * with it.
	 */
	private static final String BROADCAST_INTENT_NAME = "com.albetia.smarttruckroute4.services.broadcast.route_intent_service";
	private static final String EXTRA_EVENT = BROADCAST_INTENT_NAME + ".extra_event";
	private static final String EXTRA_CODE = BROADCAST_INTENT_NAME + ".extra_code";
	private static final String EXTRA_HINT = BROADCAST_INTENT_NAME + ".extra_hint";
	private static final String EXTRA_BOUNDS = BROADCAST_INTENT_NAME + ".extra_bounds";
	private static final String EXTRA_TYPE = BROADCAST_INTENT_NAME + ".extra_type";
	private static final String EXTRA_RESULTS_DISTANCE = BROADCAST_INTENT_NAME + ".extra_results_distance";
	private static final String EXTRA_RESULTS_TIME = BROADCAST_INTENT_NAME + ".extra_results_time";
	private static final String EXTRA_ROUTE_ENTRANCES = BROADCAST_INTENT_NAME + ".extra.route_entrances";
	private static final String EXTRA_ROUTE_ENTRANCES_BUNDLE = BROADCAST_INTENT_NAME + ".extra.route_entrances_bundle";
	/**
	 * PARAM keys carry a job's inputs into the service, while the ORIG keys below echo inputs back
	 * on the finished events.
	 */
	private static final String EXTRA_PARAM_ROUTE = BROADCAST_INTENT_NAME + ".extra.param_route";
	private static final String EXTRA_PARAM_VEHICLE = BROADCAST_INTENT_NAME + ".extra.param_vehicle";
	private static final String EXTRA_PARAM_SPEED = BROADCAST_INTENT_NAME + ".extra.param_speed";
	private static final String EXTRA_PARAM_HEADING = BROADCAST_INTENT_NAME + ".extra.param_heading";
	private static final String EXTRA_PARAM_HINT = BROADCAST_INTENT_NAME + ".extra.param_hint";
	private static final String EXTRA_PARAM_EXCEPTION_COUNT = BROADCAST_INTENT_NAME + ".extra.param_exception_count";
	private static final String EXTRA_ORIG_ROUTE = BROADCAST_INTENT_NAME + ".extra.orig_route";
	private static final String EXTRA_ORIG_VEHICLE = BROADCAST_INTENT_NAME + ".extra.orig_vehicle";
	private static final String EXTRA_ORIG_SPEED = BROADCAST_INTENT_NAME + ".extra.orig_speed";
	private static final String EXTRA_ORIG_HEADING = BROADCAST_INTENT_NAME + ".extra.orig_heading";
	private static final String EXTRA_ORIG_HINT = BROADCAST_INTENT_NAME + ".extra.orig_hint";
	private static final String EXTRA_ORIG_EXCEPTION_COUNT = BROADCAST_INTENT_NAME + ".extra.orig_exception_count";
	
	/**
	 * Guards cancelRequested, which onHandleWork clears at the start of each create-route job and
	 * which the work methods poll after each RouteManager step.
	 */
	public static final Object cancelLock = new Object();
	public static boolean cancelRequested;
	/**
	 * routing is true while a recalculation or alternate-route switch runs; isIdle then returns
	 * false, and both enqueueRoute and onHandleWork drop new work. The plain createRoute path does
	 * not set it.
	 */
	public static final Object routingLock = new Object();
	public static boolean routing;
	
	/**
	 * Does not interrupt a RouteManager call in progress; the running job notices the flag only at
	 * its next check and reports code -1.
	 */
	public static void requestCancel() {
		synchronized (cancelLock) {
			cancelRequested = true;
		}
	}

	public static boolean isIdle() {
		synchronized (RouteJobIntentService.routingLock) {
			return RouteJobIntentService.routing == false;
		}
	}

	public static boolean isCancelRequested() {
		synchronized (RouteJobIntentService.cancelLock) {
			return RouteJobIntentService.cancelRequested;
		}
	}
	
	/**
	 * Silently drops the request when not idle. Null boxed arguments become absent extras, so
	 * onHandleWork can rebuild null apart from zero: for example, speed null adds no extra and is
	 * read back as null, while speed 0f adds 0 and is read back as Float 0.
	 */
	public static void enqueueRoute(Context caller, Route route, Vehicle vehicle, Float speed, Float heading, Integer hint, Integer exceptionCount) {
		if (isIdle()) {
			// Uses the application context, so the queued intent and job do not hold the caller.
			Context context = caller.getApplicationContext();
			Intent intent = new Intent(context, RouteJobIntentService.class)
				.setAction(ACTION_CREATE_ROUTE)
				.putExtra(EXTRA_PARAM_ROUTE, route)
				.putExtra(EXTRA_PARAM_VEHICLE, vehicle);
	        if (speed != null) {
	        	intent.putExtra(EXTRA_PARAM_SPEED, speed.floatValue());
	        }
	        if (heading != null) {
	        	intent.putExtra(EXTRA_PARAM_HEADING, heading.floatValue());
	        }
	        if (hint != null) {
	        	intent.putExtra(EXTRA_PARAM_HINT, hint.intValue());
	        }
	        if (exceptionCount != null) {
	        	intent.putExtra(EXTRA_PARAM_EXCEPTION_COUNT, exceptionCount.intValue());
	        }
	        enqueueWork(context, RouteJobIntentService.class, JOB_ID, intent);
		}
	}

	/**
	 * Checks idleness again because routing may have started between enqueue and execution; such
	 * work is dropped without any broadcast.
	 */
	@Override
	public final void onHandleWork(Intent intent) {
		if (!isIdle()) {
			return;
		}
		
        try {
	        final String action = intent.getAction();
	        if (ACTION_CREATE_ROUTE.equals(action)) {
	    		// A missing route or vehicle ends the job here, and no finished event is
	    		// broadcast.
	    		Route route = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_ROUTE, Route.class);
	    		Vehicle vehicle = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_VEHICLE, Vehicle.class);
	    		if (route == null || vehicle == null) {
	    			return;
	    		}
	    		// hasExtra keeps an absent value apart from the default 0 that getFloatExtra would
	    		// return.
	    		Float speed = intent.hasExtra(EXTRA_PARAM_SPEED)
	    			? Float.valueOf(intent.getFloatExtra(EXTRA_PARAM_SPEED, 0))
	    			: null;
            	Float heading = intent.hasExtra(EXTRA_PARAM_HEADING)
            		? Float.valueOf(intent.getFloatExtra(EXTRA_PARAM_HEADING, 0))
            		: null;
	    		Integer hint = intent.hasExtra(EXTRA_PARAM_HINT)
	    			? Integer.valueOf(intent.getIntExtra(EXTRA_PARAM_HINT, 0))
	    			: null;
	    		Integer exceptionCount = intent.hasExtra(EXTRA_PARAM_EXCEPTION_COUNT)
	        		? Integer.valueOf(intent.getIntExtra(EXTRA_PARAM_EXCEPTION_COUNT, 0))
	        		: null;
	    		// Cleared before either branch runs, so a cancel aimed at an earlier job does not
	    		// abort this one.
	    		synchronized (RouteJobIntentService.cancelLock) {
	    			RouteJobIntentService.cancelRequested = false;
	    		}
	    		// hints 1 to 7 recalculate the route; hint 1 is skipped while the last fetch is recent
	    		if (hint != null && 
	    			(hint.intValue() == 1
	    			|| hint.intValue() == 2
	    			|| hint.intValue() == 3
	    			|| hint.intValue() == 4
	    			|| hint.intValue() == 5
	    			|| hint.intValue() == 6
	    			|| hint.intValue() == 7
	    			)) {
	    			// Hint 1 is throttled against the last fetch time stored by
	    			// runRouteCalculation. Other paths store 0, and then the difference equals the
	    			// device uptime, so the check only blocks while uptime is below the timeout.
	    			if (hint.intValue() == 1
	    				&& SystemClock.elapsedRealtime() - Application.getLastFetchTime() < TimeConstants.requestTimeoutMillis) {
	    				return;
	    			}
	    			// Set before the call because runRouteCalculation expects routing to be marked
	    			// already and clears it in its finally block.
	    			synchronized (RouteJobIntentService.routingLock) {
	    				RouteJobIntentService.routing = true;
	    			}
	    			runRouteCalculation(route, vehicle, speed, heading, hint);
        		}
        		else {
        			// A null hint or any hint outside 1 to 7 takes the full createRoute path,
        			// which also uses exceptionCount.
        			createRoute(route, vehicle, speed, heading, hint, exceptionCount);
        		}
	        } else if (ACTION_CREATE_ROUTE_STAGE_2.equals(action)) {
	            final Route route = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_ROUTE, Route.class);
	            final Vehicle vehicle = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_VEHICLE, Vehicle.class);
	            if (route == null || vehicle == null) {
	            	return;
	            }
	            loadRouteEntrances(route, vehicle);
	        } else if (ACTION_ROUTE_PREVIEW.equals(action)) {
	        	// Only the route is required for a preview; the vehicle may be null and is passed
	        	// on unchanged.
	        	final Route route = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_ROUTE, Route.class);
	        	if (route == null) {
	        		return;
	        	}
	        	final Vehicle vehicle = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_VEHICLE, Vehicle.class);
	        	calculateRoutePreview(route, vehicle);
	        } else if (ACTION_SWITCH_TO_ALT_ROUTE.equals(action)) {
	        	switchToAltRoute();
	        }
        } catch (BadParcelableException e) {
        	CrashHandler handler = new CrashHandler(this);
        	handler.collectDeviceInfo();
        	handler.saveCrashLog(e, true);
        }
	}
	
    /**
     * Handle action createRoute in the provided background thread with the provided
     * parameters.
     */
    public final void createRoute(Route route, Vehicle vehicle, Float speed, Float heading, Integer hint, Integer exceptionCount) {
    	LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(this);

    	// type and multistop are taken from the route as received, before its vias are resolved,
    	// and are passed on in ServiceState.
    	int type = route.type;
    	// Any non-zero hazmat counts as simulating.
    	boolean simulating = (vehicle.hazmat != 0);
    	boolean multistop = route.hasVia();
    	
    	// Starts at -1, so an exception or early return before any assignment reports -1 in the
    	// finally broadcast.
    	int code = -1;
    	try {
    		// if we are offline, we cannot create a route
    		if (MapUtils.isOffline(this)) {
    			// The offline case reports code 8 in EVENT_ROUTE_FINISHED without calling
    			// RouteManager.
    			code = 8;
    			return;
    		}
    		if (multistop) {
    			// first need to resolve coordinates for via points
    			Route.Builder routeBuilder = new Route.Builder(route);
    			// Each via with no roadLatLon is looked up through StreetViewJobIntentService;
    			// when the lookup returns null, the via is kept unchanged. Order is preserved, and
    			// every via is queued for a history update.
    			List<GeoPlace> vias = Collections.unmodifiableList(route.viaPlaces);
    			List<GeoPlace> origVias = new ArrayList<GeoPlace>(vias.size());
    			for (GeoPlace viaPlace : vias) {
    				if (viaPlace.roadLatLon == null) {
    					LatLon location = StreetViewJobIntentService.getStreetViewLocation(this, viaPlace);
    					if (location != null) {
    						GeoPlace.Builder builder = new GeoPlace.Builder(viaPlace);
    						builder.roadLatLon = location;
    						viaPlace = builder.build();
    					}
    				}
    				origVias.add(viaPlace);
    				GeoPlacesJobIntentService.enqueueUpdateHistory(this, viaPlace, null);
    			}
    			routeBuilder.viaPlaces = new ArrayList<GeoPlace>(origVias);
    			route = routeBuilder.build();
    		}
    		// The destination is resolved the same way and then re-read below, because route may
    		// have been rebuilt.
    		GeoPlace dest = route.endPosition;
    		if (dest.roadLatLon == null) {
				LatLon location = StreetViewJobIntentService.getStreetViewLocation(this, dest);
				if (location != null) {
					Route.Builder builder = new Route.Builder(route);
					GeoPlace.Builder builder2 = new GeoPlace.Builder(dest);
					builder2.roadLatLon = location;
					builder.endPosition = builder2.build();
					route = builder.build();
				}
			}
    		dest = route.endPosition;
			GeoPlacesJobIntentService.enqueueUpdateHistory(this, dest, null);
			boolean[] batching = new boolean[]{true};
			final RouteManager routeManager = RouteManager.getInstance2();
			String oldRoadsName = NavigationSettingsFragment.minRunDistance;
			// The request uses the entrances setting and a ServiceState holding the broadcaster;
			// any non-zero code ends the job, and the finally block reports it.
			code = routeManager.requestRouteFresh(route, vehicle, speed, heading, hint, exceptionCount, null, SettingsPrefs.isUseEntrances(this), new ServiceState(localBroadcasts, simulating, type, multistop, batching));
			// A cancel overrides even a successful result with -1.
			if (isCancelRequested()) {
				code = -1;
				return;
			}
			if (code != 0) {
				return;
			}
			
			// The bounds cover start, destination and every via, using latLon rather than
			// roadLatLon, and are sent with EVENT_ROUTE_LOAD_STARTED.
			LatLonBounds.Builder latLonBoundsBuilder = new LatLonBounds.Builder();
			latLonBoundsBuilder.include(route.startPosition.latLon);
			latLonBoundsBuilder.include(dest.latLon);
			if (multistop) {
				for (GeoPlace via : Collections.unmodifiableList(route.viaPlaces)) {
					latLonBoundsBuilder.include(via.latLon);
				}
			}
			// broadcast progress
			localBroadcasts.sendBroadcast(new Intent(BROADCAST_INTENT_NAME)
				.putExtra(EXTRA_EVENT, EVENT_ROUTE_LOAD_STARTED)
				.putExtra(EXTRA_BOUNDS, latLonBoundsBuilder.build()));

			// Loading and then committing each run only after the previous step returned 0, and a
			// cancel is checked after each step.
			code = routeManager.loadRouteFromFile();
			if (isCancelRequested()) {
				code = -1;
			}
			else if (code == 0) {
				localBroadcasts.sendBroadcast(new Intent(BROADCAST_INTENT_NAME)
					.putExtra(EXTRA_EVENT, EVENT_ROUTE_LOAD_FINISHED));

				code = routeManager.commitTempRoute();
				if (isCancelRequested()) {
					code = -1;
				}
			}
    	} finally {
    		// Runs on success, failure and exception alike: it clears the current place and the
    		// last fetch time, then sends EVENT_ROUTE_FINISHED with the final code and the route
    		// as resolved, plus any optional inputs that were given.
    		Application.setCurrentPlace(null, 0);
    		Application.setLastFetchTime(0);
			Intent intentEvent = IntentFactory.buildEventIntent(
				BROADCAST_INTENT_NAME, EXTRA_EVENT, EVENT_ROUTE_FINISHED, 
				EXTRA_CODE, code)
				.putExtra(EXTRA_ORIG_ROUTE, route)
				.putExtra(EXTRA_ORIG_VEHICLE, vehicle);
	        if (speed != null) {
	        	intentEvent.putExtra(EXTRA_ORIG_SPEED, speed.floatValue());
	        }
	        if (heading != null) {
	        	intentEvent.putExtra(EXTRA_ORIG_HEADING, heading.floatValue());
	        }
	        if (hint != null) {
	        	intentEvent.putExtra(EXTRA_ORIG_HINT, hint);
	        }
	        if (exceptionCount != null) {
	        	intentEvent.putExtra(EXTRA_ORIG_EXCEPTION_COUNT, exceptionCount);
	        }
	        localBroadcasts.sendBroadcast(intentEvent);
    	}
    }

    /**
     * Reads every row of route_entrances with no selection and turns each row into a RouteEntrance
     * holding a name, a place position and an entrance position.
     */
    public final void loadRouteEntrances(Route route, Vehicle vehicle) {
    	RouteManager routeManager = RouteManager.getInstance2();
    	ArrayList<RouteEntrance> loadedEntrances = new ArrayList<RouteEntrance>();
    	Cursor cursor = routeManager.dbHelper.getReadableDatabase()
    		.query("route_entrances", new String[]{"_rdata2", "_rdata3", "_rdata18", "_rdata19", "_rdata20"}, null,
    		null, null, null, null);
    	if (cursor != null) {
    		try {
    			// An empty table leaves no entrances, so the method skips to the final broadcast
    			// with the route unchanged.
    			if (MapUtils.moveToFirstSafely(cursor)) {
    				int placeLatIndex = cursor.getColumnIndexOrThrow("_rdata2");
    				int placeLonIndex = cursor.getColumnIndexOrThrow("_rdata3");
    				int nameIndex = cursor.getColumnIndexOrThrow("_rdata18");
    				int entranceLatIndex = cursor.getColumnIndexOrThrow("_rdata19");
    				int entranceLonIndex = cursor.getColumnIndexOrThrow("_rdata20");
    				do {
    					// Rows with malformed numbers are skipped; any other exception propagates,
    					// and the finally block still closes the cursor.
    					try {
    						String name = cursor.getString(nameIndex);
    						LatLon placeLatLon = new LatLon(cursor.getDouble(placeLatIndex), cursor.getDouble(placeLonIndex));
    						LatLon entranceLatLon = new LatLon(cursor.getDouble(entranceLatIndex), cursor.getDouble(entranceLonIndex));
    						loadedEntrances.add(new RouteEntrance(name, placeLatLon, entranceLatLon));
    					} catch (NumberFormatException e) {
    						// skip rows with malformed values
    					}
    				} while (cursor.moveToNext());
    			}
    		} finally {
    			cursor.close();
    		}
    	}
    	List<RouteEntrance> mapEntrances = Collections.unmodifiableList(loadedEntrances);
		Route routeToUse = null;
		// Each via, and then the destination, collects every entrance whose roofTop exactly equals
		// the place's roadLatLon or latLon, taking the name from category.
		if (!mapEntrances.isEmpty()) {
        	ArrayList<GeoPlaceEntrances> compositeEntrances = new ArrayList<GeoPlaceEntrances>();
			boolean haveVias = false;
			if (route.hasVia()) {
				for (GeoPlace place : Collections.unmodifiableList(route.viaPlaces)) {
					GeoPlaceEntrances.Builder builder = new GeoPlaceEntrances.Builder(place);
					for (RouteEntrance entrance : mapEntrances) {
						if (entrance.roofTop.equals(place.roadLatLon) || entrance.roofTop.equals(place.latLon)) {
			    			builder.names.add(entrance.category);
			    			builder.entranceLatLons.add(entrance.entrance);
			        	}
			        }
			        GeoPlaceEntrances compositeEntrance = builder.build();
			        compositeEntrances.add(compositeEntrance);
			        // haveVias becomes true when any via matched more than one entrance.
			        if (!haveVias && compositeEntrance.entranceLatLons.size() > 1) {
			        	haveVias = true;
			        }
			    }
			}
		    GeoPlace origGeoPlace = route.endPosition;
			GeoPlaceEntrances.Builder builder = new GeoPlaceEntrances.Builder(origGeoPlace);
			for (RouteEntrance entrance : mapEntrances) {
		        if (entrance.roofTop.equals(origGeoPlace.roadLatLon) || entrance.roofTop.equals(origGeoPlace.latLon)) {
		        	builder.names.add(entrance.category);
		        	builder.entranceLatLons.add(entrance.entrance);
		        }
		    }
		    GeoPlaceEntrances compositeEntrance = builder.build();
	    	// The destination's entry is appended last, after all vias.
	    	compositeEntrances.add(builder.build());
	        // if any place has several entrances, let the user choose
	    	if (haveVias || compositeEntrance.entranceLatLons.size() > 1) {
		        Bundle bundle = new Bundle();
		        bundle.putParcelable(EXTRA_ORIG_ROUTE, route);
		        bundle.putParcelable(EXTRA_ORIG_VEHICLE, vehicle);
		        bundle.putParcelableArrayList(EXTRA_ROUTE_ENTRANCES, compositeEntrances);
		        LocalBroadcastManager.getInstance(this)
			    	.sendBroadcast(new Intent(BROADCAST_INTENT_NAME)
					.putExtra(EXTRA_EVENT, EVENT_ROUTE_ENTRANCES_AVAILABLE)
					.putExtra(EXTRA_ROUTE_ENTRANCES_BUNDLE, bundle));
				return;
	        }
	        // otherwise use the single entrance of the destination, if any
	        for (GeoPlaceEntrances compositeEntrance2 : compositeEntrances) {
	        	if (!origGeoPlace.equals(compositeEntrance2.place)) {
	        		continue;
	        	}
	        	List<LatLon> newDestinations = compositeEntrance2.entranceLatLons;
	        	if (newDestinations.size() <= 0) {
	        		break;
	        	}
				Route.Builder routeBuilder = new Route.Builder(route);
				GeoPlace.Builder placeBuilder = new GeoPlace.Builder(origGeoPlace);
				placeBuilder.roadLatLon = newDestinations.get(0);
				routeBuilder.endPosition = placeBuilder.build();
				routeToUse = routeBuilder.build();
	        	break;
	        }
	        // Vias are resolved the same way and built on top of routeToUse, so a destination
	        // change made above is kept; a route is rebuilt only if some via matched.
	        if (route.hasVia()) {
	        	final List<GeoPlace> arrayList = new ArrayList<GeoPlace>();
	        	boolean viasChanged = false;
	        	for (GeoPlace origVia : Collections.unmodifiableList(route.viaPlaces)) {
	        		GeoPlace resolvedVia = null;
	        		for (GeoPlaceEntrances compositeEntrance2 : compositeEntrances) {
	                	if (!origVia.equals(compositeEntrance2.place)) {
	                		continue;
	                	}
	                	List<LatLon> newDestinations = compositeEntrance2.entranceLatLons;
	                	if (newDestinations.size() <= 0) {
	                		break;
	                	}
	                	GeoPlace.Builder placeBuilder = new GeoPlace.Builder(origVia);
	                	placeBuilder.roadLatLon = newDestinations.get(0);
						resolvedVia = placeBuilder.build();
	                	break;
	                }
	        		if (resolvedVia == null) {
	        			arrayList.add(origVia);
	        		}
	        		else {
	        			arrayList.add(resolvedVia);
	        			viasChanged = true;
	        		}
	        	}
	        	if (viasChanged) {
	        		if (routeToUse == null) {
	        			routeToUse = route;
	        		}
	        		Route.Builder routeBuilder = new Route.Builder(routeToUse);
	        		routeBuilder.viaPlaces = new ArrayList<GeoPlace>(arrayList);
	        		routeToUse = routeBuilder.build();
	        	}
	        }
        }
        // Sends the adjusted route, or the original one when there were no entrances or nothing
        // matched.
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_ORIG_ROUTE, routeToUse != null ? routeToUse : route);
        bundle.putParcelable(EXTRA_ORIG_VEHICLE, vehicle);
        LocalBroadcastManager.getInstance(this)
    		.sendBroadcast(new Intent(BROADCAST_INTENT_NAME)
    		.putExtra(EXTRA_EVENT, EVENT_ROUTE_ENTRANCES_FINISHED)
			.putExtra(EXTRA_ROUTE_ENTRANCES_BUNDLE, bundle));
    }
    
    /**
     * Recalculates the route for the given hint and reports the result.
     */
	public final void runRouteCalculation(final Route route, final Vehicle vehicle, final Float speed, final Float heading, final Integer hint) {
		int code = -1;
        LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(this);
        try {
        	// broadcast progress
	        localBroadcasts.sendBroadcast(new Intent(BROADCAST_INTENT_NAME)
	    		.putExtra(EXTRA_EVENT, EVENT_ROUTE_REQUEST_STARTED)
	    		.putExtra(EXTRA_HINT, hint)
	    		.putExtra(EXTRA_TYPE, route.type));
	        RouteManager routeManager = RouteManager.getInstance2();
			// For alternate-route display, the shape cache is built before the request, and views
			// are repaired only after a successful commit.
			if (route.showAlternate) {
				routeManager.buildShapeCache();
			}
			Boolean autoRemovePass = SettingsPrefs.isAutoRemoveVia(this);
			String oldRoadsName = NavigationSettingsFragment.minRunDistance;
			// Unlike createRoute, passes no exception count and no ServiceState, and passes the
			// auto-remove-via setting.
			code = routeManager.requestRouteFresh(route, vehicle, speed, heading, hint, null, autoRemovePass, SettingsPrefs.isUseEntrances(this), null);
			if (isCancelRequested()) {
				code = -1;
				return;
			}
			if (code != 0) {
				return;
			}
			// Same chain as createRoute: load, then commit, each only after code 0, with a cancel
			// check after each step that sets -1.
			code = routeManager.loadRouteFromFile();
			if (isCancelRequested()) {
				code = -1;
				return;
			}
			if (code == 0) {
				code = routeManager.commitTempRoute();
				if (isCancelRequested()) {
					code = -1;
				}
				if (code == 0 && route.showAlternate) {
					routeManager.repairViewsIfStale();
				}
			}
			else {
				return;
			}
		} finally {
			// Clears routing even on exception. Only hint 1 records the current time, which feeds
			// the throttle in onHandleWork; every other hint resets the time to 0.
			synchronized (routingLock) {
				routing = false;
			}
			if (hint.intValue() == 1) {
				Application.setLastFetchTime(SystemClock.elapsedRealtime());
			}
			else {
				Application.setLastFetchTime(0);
			}
			// The hint is echoed under EXTRA_HINT; no exception count is added.
			Intent intentEvent = IntentFactory.buildEventIntent(
				BROADCAST_INTENT_NAME, EXTRA_EVENT, EVENT_ROUTE_REQUEST_FINISHED, 
				EXTRA_CODE, code)
				.putExtra(EXTRA_HINT, hint)
				.putExtra(EXTRA_ORIG_ROUTE, route)
				.putExtra(EXTRA_ORIG_VEHICLE, vehicle);
            if (speed != null) {
            	intentEvent.putExtra(EXTRA_ORIG_SPEED, speed.floatValue());
            }
            if (heading != null) {
            	intentEvent.putExtra(EXTRA_ORIG_HEADING, heading.floatValue());
            }
            localBroadcasts.sendBroadcast(intentEvent);
    	}
    }
    
    /**
     * Calculates distance and time of a route preview and reports them.
     */
	public final void calculateRoutePreview(Route route, Vehicle vehicle) {
        int code = -1;
        double[] results = new double[]{-1, -1};
        LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(this);
    	try {
			RouteManager routeManager = RouteManager.getInstance2();
    		if (route.hasVia()) {
    			// first need to resolve coordinates for via points
    			Route.Builder routeBuilder = new Route.Builder(route);
    			List<GeoPlace> vias = Collections.unmodifiableList(route.viaPlaces);
    			List<GeoPlace> origVias = new ArrayList<GeoPlace>(vias.size());
    			for (GeoPlace viaPlace : vias) {
    				if (viaPlace.roadLatLon == null) {
    					LatLon location = StreetViewJobIntentService.getStreetViewLocation(this, viaPlace);
    					if (location != null) {
    						GeoPlace.Builder builder = new GeoPlace.Builder(viaPlace);
    						builder.roadLatLon = location;
    						viaPlace = builder.build();
    					}
    				}
    				origVias.add(viaPlace);
    				GeoPlacesJobIntentService.enqueueUpdateHistory(this, viaPlace, null);
    			}
    			routeBuilder.viaPlaces = new ArrayList<GeoPlace>(origVias);
    			route = routeBuilder.build();
    		}
            GeoPlace dest = route.endPosition;
            // make sure lat-lon exists
            if (dest.roadLatLon == null) {
				LatLon location = StreetViewJobIntentService.getStreetViewLocation(this, dest);
				if (location != null) {
					Route.Builder builder = new Route.Builder(route);
					GeoPlace.Builder builder2 = new GeoPlace.Builder(route.endPosition);
					builder2.roadLatLon = location;
					builder.endPosition = builder2.build();
					route = builder.build();
				}
			}
			GeoPlacesJobIntentService.enqueueUpdateHistory(this, route.endPosition, null);
			String oldRoadsName = NavigationSettingsFragment.minRunDistance;
			// Throwing here still reaches the finally block, which broadcasts code -1 with both
			// results at -1.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new IllegalStateException("Don't run this on the UI thread!");
			}
			// The previous preview result is cleared under the RouteManager's own monitor before
			// the new request.
			synchronized (routeManager) {
				routeManager.previewResult = null;
			}
			
			code = routeManager.requestRoutePreview(route, vehicle, results);
			if (isCancelRequested()) {
	    		code = -1;
	    	}
		} finally {
	        // Sent after every attempt, with the route as resolved rather than as received.
	        localBroadcasts.sendBroadcast(new Intent(BROADCAST_INTENT_NAME)
	        	.putExtra(EXTRA_EVENT, EVENT_ROUTE_PREVIEW_FINISHED)
	        	.putExtra(EXTRA_RESULTS_DISTANCE, results[0])
	        	.putExtra(EXTRA_RESULTS_TIME, results[1])
	    		.putExtra(EXTRA_CODE, code)
	    		.putExtra(EXTRA_ORIG_ROUTE, route)
	    		.putExtra(EXTRA_ORIG_VEHICLE, vehicle));
		}
	}

    /**
     * Switches to the alternative route and reports the result.
     */
	public final void switchToAltRoute() {
        LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(this);
    	int code;
    	try {
    		synchronized (routingLock) {
    			RouteJobIntentService.routing = true;
    		}
        	// broadcast progress
	        localBroadcasts.sendBroadcast(new Intent(BROADCAST_INTENT_NAME)
	    		.putExtra(EXTRA_EVENT, EVENT_ROUTE_REQUEST_STARTED)
	    		.putExtra(EXTRA_HINT, HINT_SWITCH_ALT_ROUTE));
	        // Waits 250 ms between the started broadcast and the rebuild; an interrupt only ends
	        // the wait early.
	        try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// ignored
			}
			code = RouteManager.getInstance2().rebuildViews();
    	}
    	catch (Throwable e) {
    		synchronized (RouteJobIntentService.routingLock) {
    			RouteJobIntentService.routing = false;
    		}
    		localBroadcasts.sendBroadcast(
        		IntentFactory.buildEventIntent(
        			BROADCAST_INTENT_NAME, EXTRA_EVENT, EVENT_ROUTE_REQUEST_FINISHED, 
        			EXTRA_CODE, -1)
            	.putExtra(EXTRA_HINT, HINT_SWITCH_ALT_ROUTE));
    		throw e;
    	}
		// Success path: clears routing and then reports the rebuildViews code with the switch
		// hint.
		synchronized (RouteJobIntentService.routingLock) {
			RouteJobIntentService.routing = false;
		}
        localBroadcasts.sendBroadcast(
    		IntentFactory.buildEventIntent(
    			BROADCAST_INTENT_NAME, EXTRA_EVENT, EVENT_ROUTE_REQUEST_FINISHED, 
    			EXTRA_CODE, code)
        	.putExtra(EXTRA_HINT, HINT_SWITCH_ALT_ROUTE));
	}
}
