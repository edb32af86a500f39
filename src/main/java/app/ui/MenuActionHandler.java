/*
 * Builds, updates and handles the options menus of six screens through one MenuProvider, picking
 * each screen's branch from kind and casting target to that screen's type. onCreateMenu inflates
 * the matching menu resource and stores the found items in fields of the screen. When that
 * screen's sync preference is on, it also marks the refresh item busy and enqueues a background
 * sync. onPrepareMenu recomputes visibility and enabled state before each display.
 * onMenuItemSelected maps item ids to actions, and most actions first show a
 * MaterialAlertDialogBuilder dialog whose OK listener does the work. The handler holds only its
 * two final fields, but it reads and writes fields on the target, so kind and target must agree or
 * each callback throws ClassCastException.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.MapUtils;
import app.files.FileProviderUtil;
import app.location.Review;
import app.intents.IntentFactory;
import androidx.core.view.MenuProvider;
import app.settings.SettingsPrefs;
import app.settings.VehicleDialogClickListener;
import app.settings.VehicleSettingsFragment;

import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import androidx.core.app.JobIntentService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Menu provider shared by several screens; {@code kind} selects the screen held in {@code target}.
 */
public final class MenuActionHandler implements MenuProvider {
   /**
    * Screen the menu belongs to; its runtime type must match kind: FavoritesActivity for 0,
    * ItinerariesFragment for 1, ItineraryFragment for 2, TripStatsFragment for 3, ReviewsFragment
    * for 4, VehicleSettingsFragment for any other value.
    */
   public final Object target;
   /**
    * Selects the branch in every switch below; values outside 0 to 4 fall to the default
    * vehicle-settings branch rather than being rejected.
    */
   public final int kind;

   /**
    * Stores both values without checking them; a mismatch between kind and target only surfaces as
    * a ClassCastException when the menu is first built.
    */
   public MenuActionHandler(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Nothing needs undoing on close, because the item references kept on the targets are
    * overwritten the next time the menu is created or prepared.
    */
   @Override
   public final void onMenuClosed(Menu menu) {
   }

   // No-op menu callbacks.
   private void onMenuDismissed(Menu menu) {
   }

   private void onMenuHidden(Menu menu) {
   }

   private void onMenuReleased(Menu menu) {
   }

   private void onMenuDetached(Menu menu) {
   }

   private void onMenuCleared(Menu menu) {
   }

   private void onMenuReset(Menu menu) {
   }

   private void onMenuFinished(Menu menu) {
   }

   private void onMenuDone(Menu menu) {
   }

   private void onMenuEnded(Menu menu) {
   }

   private void onMenuLeft(Menu menu) {
   }

   @Override
   public final void onCreateMenu(Menu menu, MenuInflater inflater) {
      // Each case inflates its own menu resource, so the items looked up afterwards exist only in
      // that branch's menu.
      switch (this.kind) {
         case 0:
            FavoritesActivity favorites = (FavoritesActivity) this.target;
            inflater.inflate(R.menu.favorites, menu);
            // The item is kept on the activity so later code can change its busy state.
            favorites.progressItem = menu.findItem(R.id.refreshFavoriteMenuItem);
            // With favorites sync on, the refresh item is marked busy and a sync job is enqueued
            // each time the menu is created; with it off, the item is reset through
            // updateProgressItem(false, false, ...).
            if (SettingsPrefs.isUseSyncFavorites(favorites)) {
               FavoritesActivity.updateProgressItem(true, true, favorites.progressItem);
               GeoPlacesJobIntentService.enqueueSync(favorites, 246);
            } else {
               FavoritesActivity.updateProgressItem(false, false, favorites.progressItem);
            }
            break;
         case 1:
            ItinerariesFragment itineraries = (ItinerariesFragment) this.target;
            inflater.inflate(R.menu.itineraries, menu);
            // Stored on the fragment so its state can be changed after the menu exists.
            itineraries.menuItem = menu.findItem(R.id.refreshItinerariesMenuItem);
            Context itinerariesContext = itineraries.requireContext();
            // Same pattern as favorites: a sync preference that is on sets the item busy and
            // enqueues an itinerary sync, otherwise the item is reset.
            if (SettingsPrefs.isUseSyncItineraries(itinerariesContext)) {
               ItinerariesFragment.setMenuLoading(true, true, itineraries.menuItem);
               GeoPlacesJobIntentService.enqueueSyncItineraries(itinerariesContext);
            } else {
               ItinerariesFragment.setMenuLoading(false, false, itineraries.menuItem);
            }
            break;
         case 2:
            ItineraryFragment itinerary = (ItineraryFragment) this.target;
            inflater.inflate(R.menu.itineraryitem, menu);
            itinerary.menuItem = menu.findItem(R.id.doneMenuItem);
            // The done item may be absent, so every access is guarded.
            if (itinerary.menuItem != null) {
               ItineraryAdapter adapter = itinerary.adapter;
               // Done is enabled only when an adapter exists, it holds at least one row and
               // hasChanges() is true; for example 3 rows with no changes leaves it disabled and
               // shows plainIcon.
               itinerary.menuItem.setEnabled(adapter != null && adapter.getItemCount() > 0 && itinerary.hasChanges());
               // The icon is swapped only when both drawables are loaded, so a missing one leaves
               // the inflated icon in place.
               if (itinerary.coloredIcon != null && itinerary.plainIcon != null) {
                  itinerary.menuItem.setIcon(itinerary.menuItem.isEnabled() ? itinerary.coloredIcon : itinerary.plainIcon);
               }
            }
            break;
         case 3:
            TripStatsFragment tripStats = (TripStatsFragment) this.target;
            inflater.inflate(R.menu.tripstats, menu);
            // The history refresh item is forced visible whatever the menu resource declares.
            menu.findItem(R.id.refreshHistoryMenuItem).setVisible(true);
            tripStats.syncMenuItem = menu.findItem(R.id.refreshOdometerMenuItem);
            Context tripStatsContext = tripStats.requireContext();
            // With odometer sync on, the sync item is shown busy and a sync is enqueued; otherwise
            // updateSyncMenuItem resets it.
            if (SettingsPrefs.isUseSyncOdometer(tripStatsContext)) {
               TripStatsFragment.updateSyncMenuItem(true, true, tripStats.syncMenuItem);
               TripStatsJobIntentService.enqueueEnableSync(tripStatsContext);
            } else {
               TripStatsFragment.updateSyncMenuItem(false, false, tripStats.syncMenuItem);
            }
            break;
         case 4:
            ReviewsFragment reviewsFragment = (ReviewsFragment) this.target;
            // Four menus are chosen from two facts: whether the review form is shown (visibility 0
            // is View.VISIBLE) and whether editIndex is set. Hidden form with no index gives
            // reviews, hidden with an index gives delete_settings, visible with no index gives
            // review_form, visible with an index gives save_settings.
            if (reviewsFragment.reviewForm == null || reviewsFragment.reviewForm.getVisibility() != 0) {
               if (reviewsFragment.editIndex == null) {
                  inflater.inflate(R.menu.reviews, menu);
               } else {
                  inflater.inflate(R.menu.delete_settings, menu);
               }
            } else if (reviewsFragment.editIndex == null) {
               inflater.inflate(R.menu.review_form, menu);
            } else {
               inflater.inflate(R.menu.save_settings, menu);
            }
            break;
         default:
            VehicleSettingsFragment vehicleSettings = (VehicleSettingsFragment) this.target;
            inflater.inflate(R.menu.vehicle_settings, menu);
            // The loadMenuItem field holds the delete item, which is enabled only while a saved
            // vehicle is selected (vehicleId not null).
            vehicleSettings.loadMenuItem = menu.findItem(R.id.deleteMenuItem);
            vehicleSettings.loadMenuItem.setEnabled(vehicleSettings.vehicleId != null);
            vehicleSettings.saveMenuItem = menu.findItem(R.id.saveMenuItem);
            break;
      }
   }

   @Override
   public final void onPrepareMenu(Menu menu) {
      // Runs before each display, so state that changes while the screen is open is recomputed
      // here rather than only at creation.
      switch (this.kind) {
         case 0:
            FavoritesActivity favorites = (FavoritesActivity) this.target;
            MenuItem showItem = menu.findItem(R.id.showFavoritesMenuItem);
            MenuItem hideItem = menu.findItem(R.id.hideFavoritesMenuItem);
            boolean showFavorites = true;
            // A stored value that is not a boolean throws ClassCastException, which is swallowed
            // so the default of showing favorites stays in force.
            try {
               showFavorites = MapUtils.getPreferences(favorites).getBoolean("PREFS_SHOW_FAVORITES", true);
            } catch (ClassCastException ignored) {
            }
            // Exactly one of the two items is visible, and it is the one that switches to the
            // other state.
            if (showFavorites) {
               showItem.setVisible(false);
               hideItem.setVisible(true);
            } else {
               showItem.setVisible(true);
               hideItem.setVisible(false);
            }
            break;
         case 1:
            break;
         case 2:
            ItineraryFragment itinerary = (ItineraryFragment) this.target;
            // Looks the item up again and repeats the enable and icon rule from onCreateMenu, so
            // edits made since creation are reflected each time the menu opens.
            itinerary.menuItem = menu.findItem(R.id.doneMenuItem);
            if (itinerary.menuItem != null) {
               ItineraryAdapter adapter = itinerary.adapter;
               itinerary.menuItem.setEnabled(adapter != null && adapter.getItemCount() > 0 && itinerary.hasChanges());
               if (itinerary.coloredIcon != null && itinerary.plainIcon != null) {
                  itinerary.menuItem.setIcon(itinerary.menuItem.isEnabled() ? itinerary.coloredIcon : itinerary.plainIcon);
               }
            }
            break;
         default:
            break;
      }
   }

   @Override
   public final boolean onMenuItemSelected(MenuItem item) {
      // Returning true marks the item as consumed; false passes it on to other handlers.
      switch (this.kind) {
         case 0:
            FavoritesActivity favorites = (FavoritesActivity) this.target;
            int favoritesItemId = item.getItemId();
            // The home (up) button goes to dispatchBack; every other id is matched below, and
            // unknown ids return false.
            if (favoritesItemId != android.R.id.home) {
               if (favoritesItemId == R.id.refreshFavoriteMenuItem) {
                  // Refreshing needs favorites sync on; the confirm dialog's OK runs
                  // FavoritesDialogClickListener action 0, otherwise showPermissionDialog is shown
                  // instead.
                  if (SettingsPrefs.isUseSyncFavorites(favorites)) {
                     MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(favorites);
                     builder.setMessage(R.string.refresh_favorites_msg);
                     builder.setPositiveButton(android.R.string.ok, new FavoritesDialogClickListener(favorites, 0));
                     builder.setNegativeButton(android.R.string.cancel, null);
                     MapUtils.showDialog(builder.create());
                  } else {
                     favorites.showPermissionDialog();
                  }
               } else if (favoritesItemId == R.id.showFavoritesMenuItem) {
                  MapUtils.getPreferences(favorites).edit().putBoolean("PREFS_SHOW_FAVORITES", true).apply();
               } else if (favoritesItemId == R.id.hideFavoritesMenuItem) {
                  MapUtils.getPreferences(favorites).edit().putBoolean("PREFS_SHOW_FAVORITES", false).apply();
               } else if (favoritesItemId == R.id.refreshGeoPlacesMenuItem) {
                  // With sync on, OK runs listener action 1; with it off, only a short toast
                  // (duration 0 is Toast.LENGTH_SHORT) is shown and nothing is refreshed.
                  if (SettingsPrefs.isUseSyncFavorites(favorites)) {
                     MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(favorites);
                     builder.setMessage(R.string.refresh_geoplaces_msg);
                     builder.setPositiveButton(android.R.string.ok, new FavoritesDialogClickListener(favorites, 1));
                     builder.setNegativeButton(android.R.string.cancel, null);
                     MapUtils.showDialog(builder.create());
                  } else {
                     Toast.makeText(favorites, R.string.process_running, 0).show();
                  }
               } else if (favoritesItemId == R.id.importFiles) {
                  try {
                     // Opens the system document picker for openable CSV files; flags 64 and 1 are
                     // FLAG_GRANT_PERSISTABLE_URI_PERMISSION and FLAG_GRANT_READ_URI_PERMISSION,
                     // and the result comes back through importFileLauncher.
                     favorites.importFileLauncher.launch(new Intent().setAction("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/comma-separated-values").addFlags(64).addFlags(1));
                  } catch (ActivityNotFoundException e) {
                     // With no picker app, the exception text is toasted unless the activity is
                     // already gone.
                     if (!MapUtils.isActivityGone(favorites)) {
                        Toast.makeText(favorites, e.getMessage(), 0).show();
                     }
                  }
               } else if (favoritesItemId == R.id.exportFiles) {
                  Context applicationContext = favorites.getApplicationContext();
                  // Export runs in the background by enqueueing the export action on
                  // GeoPlacesJobIntentService with a fixed job id; the application context is used
                  // so the work is not tied to this activity.
                  JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                        IntentFactory.create(applicationContext, GeoPlacesJobIntentService.class,
                              "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.export_csv"));
               } else if (favoritesItemId == R.id.deleteItems) {
                  // The count stays 0 when the list has no RecyclerView or adapter, and then no
                  // erase prompt appears.
                  int itemCount = 0;
                  if (favorites.listFragment.recyclerView != null) {
                     CursorPlaceAdapter placeAdapter = (CursorPlaceAdapter) favorites.listFragment.recyclerView.getAdapter();
                     itemCount = placeAdapter != null ? placeAdapter.getItemCount() : 0;
                  }
                  // The erase confirmation appears only when at least one row is listed; OK runs
                  // listener action 2.
                  if (itemCount > 0) {
                     MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(favorites);
                     builder.setMessage(R.string.erase_all_items);
                     builder.setPositiveButton(android.R.string.ok, new FavoritesDialogClickListener(favorites, 2));
                     builder.setNegativeButton(android.R.string.cancel, null);
                     MapUtils.showDialog(builder.create());
                  }
               } else {
                  return false;
               }
            } else {
               favorites.dispatchBack();
            }

            return true;
         case 1:
            ItinerariesFragment itineraries = (ItinerariesFragment) this.target;
            int itinerariesItemId = item.getItemId();
            // A new itinerary is opened by passing nulls to the hosting ItinerariesActivity, so
            // the fragment's listener must be that activity.
            if (itinerariesItemId == R.id.newItineraryMenuItem) {
               ((ItinerariesActivity) itineraries.listener).showItinerary(null, null);
            } else if (itinerariesItemId == R.id.refreshItinerariesMenuItem) {
               Context itinerariesContext = itineraries.requireContext();
               // With sync on, confirmation runs SyncDisableClickListener action 0; otherwise
               // showErrorDialog explains instead.
               if (SettingsPrefs.isUseSyncItineraries(itinerariesContext)) {
                  MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(itinerariesContext);
                  builder.setMessage(R.string.refresh_itineraries_msg);
                  builder.setPositiveButton(android.R.string.ok, new SyncDisableClickListener(itineraries, 0));
                  builder.setNegativeButton(android.R.string.cancel, null);
                  MapUtils.showDialog(builder.create());
               } else {
                  itineraries.showErrorDialog(itinerariesContext);
               }
            } else {
               return false;
            }

            return true;
         case 2:
            ItineraryFragment itinerary = (ItineraryFragment) this.target;
            int itineraryItemId = item.getItemId();
            if (itineraryItemId == R.id.doneMenuItem) {
               // Done opens the label dialog rather than saving directly.
               itinerary.showLabelDialog();
            } else if (itineraryItemId == R.id.cancelMenuItem) {
               FragmentActivity cancelActivity = itinerary.getActivity();
               // Each dialog is built only while the activity is alive, since the builder needs it
               // as context.
               if (!MapUtils.isActivityGone(cancelActivity)) {
                  MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(cancelActivity);
                  builder.setMessage("Revert changes?");
                  builder.setNegativeButton(android.R.string.cancel, null);
                  // OK on the revert prompt runs DialogClickHandler action 2 on the fragment.
                  builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(itinerary, 2));
                  MapUtils.showDialog(builder.create());
               }
            } else {
               // Only the tip id is left to handle; anything else is not consumed.
               if (itineraryItemId != R.id.tip) {
                  return false;
               }

               FragmentActivity tipActivity = itinerary.getActivity();
               if (!MapUtils.isActivityGone(tipActivity)) {
                  MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(tipActivity);
                  builder.setMessage(R.string.manage_via_info);
                  builder.setPositiveButton(android.R.string.ok, null);
                  MapUtils.showDialog(builder.create());
                  // Showing the tip clears MANAGE_VIA_FIRST_TIME so it is treated as seen.
                  MapUtils.getPreferences(tipActivity).edit().putBoolean("MANAGE_VIA_FIRST_TIME", false).apply();
               }
            }

            return true;
         case 3:
            TripStatsFragment tripStats = (TripStatsFragment) this.target;
            int tripStatsItemId = item.getItemId();
            if (tripStatsItemId == R.id.refreshHistoryMenuItem) {
               tripStats.showSyncDialog();
            } else if (tripStatsItemId == R.id.refreshOdometerMenuItem) {
               Context tripStatsContext = tripStats.requireContext();
               // As with the other screens, the odometer refresh confirms through
               // OdometerSyncClickListener action 9 when sync is on, otherwise showInfoDialog is
               // shown.
               if (SettingsPrefs.isUseSyncOdometer(tripStatsContext)) {
                  MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(tripStatsContext);
                  builder.setMessage(R.string.refresh_odometer_msg);
                  builder.setPositiveButton(android.R.string.ok, new OdometerSyncClickListener(tripStats, 9));
                  builder.setNegativeButton(android.R.string.cancel, null);
                  MapUtils.showDialog(builder.create());
               } else {
                  tripStats.showInfoDialog(tripStatsContext);
               }
            } else {
               // Apart from the CSV export, only erase_pois is handled here; it confirms with
               // listener action 10 and every other id returns false.
               if (tripStatsItemId != R.id.exportLastHistoryToCsv) {
                  if (tripStatsItemId == R.id.erase_pois) {
                     MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(tripStats.requireContext());
                     builder.setMessage(R.string.erase_pois);
                     builder.setPositiveButton(android.R.string.ok, new OdometerSyncClickListener(tripStats, 10));
                     builder.setNegativeButton(android.R.string.cancel, null);
                     MapUtils.showDialog(builder.create());
                     return true;
                  }

                  return false;
               }

               // Writes the trip history summary to a CSV file and offers to share it.
               Context context = tripStats.requireActivity();
               // Every outcome below, including each error toast, still returns true, so the item
               // counts as handled.
               Cursor cursor = tripStats.cursor;
               if (cursor == null) {
                  Toast.makeText(context, R.string.error_creating_cvs_file, 0).show();
               } else {
                  // When lastSpeed is not cached yet, it is read from the _data7 column of the
                  // last row and used as the 100% reference.
                  if (tripStats.lastSpeed == null && cursor.moveToLast()) {
                     tripStats.lastSpeed = tripStats.cursor.getDouble(tripStats.cursor.getColumnIndexOrThrow("_data7"));
                  }

                  // Export needs a nonzero reference value, which also keeps the percentage
                  // division below from dividing by zero.
                  if (tripStats.lastSpeed == null || tripStats.lastSpeed == 0.0) {
                     Toast.makeText(context, R.string.previous_conditions_needed, 0).show();
                  } else {
                     // The row count is read before rewinding so the last row can be recognised by
                     // position count - 1.
                     int count = tripStats.cursor.getCount();
                     if (!MapUtils.moveToFirstSafely(tripStats.cursor)) {
                        Toast.makeText(context, R.string.error_creating_cvs_file, 0).show();
                     } else {
                        // The file goes to the external cache directory under a name taken from
                        // string resources and is overwritten on each export.
                        File file = new File(context.getExternalCacheDir(), tripStats.getString(R.string.summary_filename));
                        OutputStreamWriter writer = null;

                        try {
                           writer = new OutputStreamWriter(MapUtils.openOutputStream(file));
                           writer.write(tripStats.getString(R.string.summary_title) + "\r\n");
                           // total is the cached reference; for example total 200 and a row value
                           // of 50 gives 25% for that row.
                           double total;
                           if (tripStats.lastSpeed != null) {
                              total = tripStats.lastSpeed;
                           } else {
                              total = 0.0;
                           }

                           // A do-while over the cursor: the row at the current position is
                           // written first, then moveToNext ends the loop after the last row.
                           while (true) {
                              double value = tripStats.cursor.getDouble(tripStats.cursor.getColumnIndexOrThrow("_data7"));
                              String label;
                              String distanceText;
                              String altDistanceText;
                              String percentText;
                              // Rows before the last get their label from _data10, falling back to
                              // the unknown string when it is empty, and a percentage of total.
                              if (tripStats.cursor.getPosition() != count - 1) {
                                 label = tripStats.cursor.getString(tripStats.cursor.getColumnIndexOrThrow("_data10"));
                                 if (TextUtils.isEmpty(label)) {
                                    label = tripStats.getString(R.string.unknown);
                                 }

                                 // Each value is formatted twice with the second flag flipped,
                                 // giving the two distance columns of the summary line.
                                 distanceText = MapUtils.formatDistance(context, value, true, true, true).toString();
                                 altDistanceText = MapUtils.formatDistance(context, value, false, true, true).toString();
                                 percentText = "";
                                 if (total > 0.0) {
                                    percentText = tripStats.getString(R.string.percent_format, (value / total) * 100.0);
                                 }
                              } else {
                                 // The last row is labelled current and shows 100% when its value
                                 // is positive, without dividing by total.
                                 label = tripStats.getString(R.string.current);
                                 distanceText = MapUtils.formatDistance(context, value, true, true, true).toString();
                                 altDistanceText = MapUtils.formatDistance(context, value, false, true, true).toString();
                                 percentText = value > 0.0 ? "100%" : "";
                              }

                              // Lines end in CRLF.
                              writer.write(tripStats.getString(R.string.summary_line, label, distanceText, altDistanceText, percentText) + "\r\n");
                              if (!tripStats.cursor.moveToNext()) {
                                 break;
                              }
                           }
                           writer.flush();
                        } catch (IOException e) {
                           // A write failure shows the error toast and returns before any share
                           // attempt; the finally block still closes the writer.
                           Toast.makeText(context, R.string.error_creating_cvs_file, 0).show();
                           return true;
                        } finally {
                           // The writer is null when opening the stream failed, and close errors
                           // are ignored so they cannot hide the result above.
                           if (writer != null) {
                              try {
                                 writer.close();
                              } catch (IOException ignored) {
                              }
                           }
                        }

                        // The file is shared as a stream extra using the URI from
                        // FileProviderUtil.getContentUri, with the summary title as both subject
                        // and text.
                        Intent shareIntent = new Intent().setAction("android.intent.action.SEND").putExtra("android.intent.extra.SUBJECT", tripStats.getString(R.string.summary_title)).putExtra("android.intent.extra.TEXT", tripStats.getString(R.string.summary_title)).putExtra("android.intent.extra.STREAM", FileProviderUtil.getContentUri(context, file)).setType("text/plain");

                        try {
                           // Sent through a chooser; when no app can receive it, a toast says so.
                           tripStats.startActivity(Intent.createChooser(shareIntent, tripStats.getString(R.string.new_itinerary_via_address)));
                        } catch (ActivityNotFoundException e) {
                           Toast.makeText(context, R.string.no_application_available, 0).show();
                        }
                     }
                  }
               }

               return true;
            }

            return true;
         case 4:
            ReviewsFragment reviewsFragment = (ReviewsFragment) this.target;
            int reviewsItemId = item.getItemId();
            if (reviewsItemId == R.id.newReviewMenuItem) {
               reviewsFragment.showNewReviewForm();
            } else {
               // Edit applies only while editIndex is set and then opens that review; without an
               // index the id falls through to the checks below and ends unconsumed.
               if (reviewsItemId == R.id.editReviewMenuItem) {
                  Integer editIndex = reviewsFragment.editIndex;
                  if (editIndex != null) {
                     reviewsFragment.showEditForm((Review) reviewsFragment.reviews.get(editIndex));
                     return true;
                  }
               }

               if (reviewsItemId == R.id.submitReviewMenuItem) {
                  reviewsFragment.submitReview();
               } else if (reviewsItemId == R.id.deleteReviewMenuItem) {
                  FragmentActivity reviewActivity = reviewsFragment.getActivity();
                  // Delete confirmation is built only on a live activity; OK runs
                  // DialogClickHandler2 action 10 with both the fragment and the activity.
                  if (!MapUtils.isActivityGone(reviewActivity)) {
                     MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(reviewActivity);
                     builder.setMessage("Your review will be deleted.");
                     builder.setNegativeButton(android.R.string.cancel, null);
                     builder.setPositiveButton(android.R.string.ok, new DialogClickHandler2(10, reviewsFragment, reviewActivity));
                     MapUtils.showDialog(builder.create());
                  }
               } else {
                  return false;
               }
            }

            return true;
         default:
            VehicleSettingsFragment vehicleSettings = (VehicleSettingsFragment) this.target;
            FragmentActivity vehicleActivity = vehicleSettings.getActivity();
            // While the hosting activity is gone, every item is reported unhandled.
            if (MapUtils.isActivityGone(vehicleActivity)) {
               return false;
            } else {
               int vehicleItemId = item.getItemId();
               if (vehicleItemId == R.id.loadMenuItem) {
                  vehicleSettings.loadSavedConfig();
               } else {
                  // Saving takes the activity as context and returns at once.
                  if (vehicleItemId == R.id.saveMenuItem) {
                     vehicleSettings.updateSavedVehicle(vehicleActivity);
                     return true;
                  }

                  if (vehicleItemId == R.id.deleteMenuItem) {
                     // Deleting asks for confirmation, titled with the vehicle label, only when a
                     // saved vehicle is selected; otherwise the item is consumed with no effect.
                     if (vehicleSettings.vehicleId != null) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(vehicleActivity);
                        builder.setTitle(vehicleSettings.vehicleLabel);
                        builder.setMessage("Delete this configuration?");
                        // OK runs VehicleDialogClickListener action 2 on this fragment.
                        builder.setPositiveButton(android.R.string.ok, new VehicleDialogClickListener(vehicleSettings, 2));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        MapUtils.showDialog(builder.create());
                     }
                  } else {
                     return false;
                  }
               }

               return true;
            }
      }
   }
}
