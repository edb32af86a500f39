/*
 * Edits one favorite place: the view is filled from a GeoPlace and a MapMarker passed in the
 * fragment arguments, and the user can change the name, address, coordinates, notes, icon and
 * color, permanent-avoid flag and radius, toll setting and folder. Two sets of fields hold state:
 * iconRes, iconColor, permanentAvoid, avoidMiles, savedTollValue and originalFolder are the last
 * committed values, while the saved* fields are pending edits changed by the click handlers, and
 * six TextChangeWatcher instances track text edits. updateSaveButton compares pending with
 * committed state and tells the host whether anything changed. save() then enqueues an insert or
 * update job on GeoPlacesJobIntentService and copies the pending values into the committed ones.
 * Broadcast receivers registered along the way are removed in onDestroyView.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.EditFavoriteActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.DialogBuilder;
import app.chatbot.MapMarker;
import app.chatbot.MapUtils;
import app.intents.IntentFactory;
import androidx.core.content.ContextCompat;
import app.dialogs.SuggestionDialog;
import androidx.core.app.JobIntentService;
import androidx.loader.app.LoaderManager;
import app.route.RouteManager;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.app.AlertDialog;

/**
 * Handles its own clicks: onClick dispatches on view id for the icon button, the permanent-avoid
 * box, the toll box and the folder row.
 */
public class EditFavoriteFragment extends Fragment
    implements View.OnClickListener {
  /**
   * Requires the host to implement FavoriteEditorHost and rethrows a failed cast with a clearer
   * message; later code also casts listener to EditFavoriteActivity, so in practice the host must
   * be that activity.
   */
  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    try {
      listener = (FavoriteEditorHost) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          context + " must implement EditFavoriteFragment.OnEditFavoriteListener");
    }
  }

  /**
   * Builds the form, sets the committed and pending state to the same starting values, decides
   * whether most fields are locked, and starts a loader; every listener added here is removed in
   * onDestroyView.
   */
  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(2131558508, container, false /* attachToRoot */);

    Bundle arguments = getArguments();
    // Without arguments, favoriteId stays -1 and geoPlace and favorite stay null, so the form
    // starts as a new, empty favorite with default icon and color.
    if (arguments != null) {
      favoriteId =
          arguments.getLong(
              /* key= */ "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id",
              /* defaultValue= */ -1L);
      geoPlace =
          (GeoPlace) MapUtils.getParcelableFromBundle(
              arguments,
              /* key= */ "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace",
              GeoPlace.class);
      favorite =
          (MapMarker) MapUtils.getParcelableFromBundle(
              arguments,
              /* key= */ "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite",
              MapMarker.class);
    }

    iconButton = view.findViewById(2131362101);
    iconButton.setOnClickListener(this);
    permanentAvoidCheckBox = view.findViewById(2131362098);
    permanentAvoidLabel = view.findViewById(2131362100);
    avoidMilesField = view.findViewById(2131362099);
    tollCheckBox = view.findViewById(2131362105);
    folderView = view.findViewById(2131362931);
    folderView.setOnClickListener(this);
    Context context = view.getContext();
    if (favorite == null) {
      iconRes = 2131230929;
      iconColor = ContextCompat.getColor(
          context, 2131099773);
      permanentAvoid = false;
      avoidMiles = -1;
      savedTollValue = -1;
      originalFolder = "";
    } else {
      iconColor = favorite.color;
      Resources resources = context.getResources();
      // With null defType and defPackage, the stored name must be a fully qualified
      // "package:type/entry" name, which is what getResourceName in save() writes, so icons
      // round-trip; an unknown name yields 0.
      iconRes = resources.getIdentifier(
          favorite.drawableName, /* defType= */ null, /* defPackage= */ null);
      // Falls back to the default icon when the stored drawable name no longer resolves.
      if (iconRes == 0) {
        iconRes = 2131230929;
      }
      permanentAvoid = favorite.avoid;
      // A negative radius means no radius; otherwise, for example, 1609.34 m times 0.000621371
      // gives about 1.0 mile.
      if (favorite.avoidRadius < 0) {
        avoidMiles = -1;
      } else {
        // meters to miles
        avoidMiles = favorite.avoidRadius * 0.000621371;
      }
      // The toll state is carried in the marker's minZoom; -1 means off, and any other value
      // leaves the toll box checked.
      savedTollValue = favorite.minZoom;
      originalFolder = favorite.trimmedFolder();
    }

    iconButton.setImageResource(iconRes);
    iconButton.setColorFilter(iconColor);
    permanentAvoidCheckBox.setChecked(permanentAvoid);
    // When this favorite already avoids, the count is set to 0 so onClick's limit check never
    // blocks it; otherwise the real count is requested from the service.
    if (permanentAvoid) {
      permanentAvoidCount = 0;
      permanentAvoidCheckBox.setVisibility(View.VISIBLE);
      permanentAvoidLabel.setVisibility(View.VISIBLE);
      avoidMilesField.setVisibility(View.VISIBLE);
    } else {
      permanentAvoidCheckBox.setVisibility(View.GONE);
      permanentAvoidLabel.setVisibility(View.GONE);
      avoidMilesField.setVisibility(View.GONE);
      // Start query for permanent avoid count
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
      // The receiver is registered before the query job is enqueued so the count broadcast cannot
      // arrive before anyone listens.
      LocalBroadcastManager.getInstance(context).registerReceiver(countReceiver, intentFilter);
      Context applicationContext = context.getApplicationContext();
      JobIntentService.enqueueWork(
          applicationContext,
          GeoPlacesJobIntentService.class,
          2147475647,
          IntentFactory.create(
              applicationContext,
              GeoPlacesJobIntentService.class,
              "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_favorite_avoid_count"));
    }
    permanentAvoidCheckBox.setOnClickListener(this);
    tollCheckBox.setChecked(savedTollValue != -1);
    tollCheckBox.setOnClickListener(this);
    // Pending values start equal to the committed ones, so updateSaveButton reports no change
    // until the user edits something.
    savedIconRes = iconRes;
    savedIconColor = iconColor;
    savedPermanentAvoid = permanentAvoid;
    savedAvoidMiles = avoidMiles;
    savedTollSetting = savedTollValue;
    savedFolder = originalFolder;

    nameField = view.findViewById(2131362102);
    String originalName = geoPlace == null ? null : geoPlace.name;
    if (TextUtils.isEmpty(originalName)) originalName = "";
    // Clearing and then appending leaves the cursor at the end of the name instead of at the
    // start.
    nameField.setText(null);
    nameField.append(originalName);
    // Each watcher gets the text it compares against; the watchers' hasChanges flags drive both
    // updateSaveButton and the text branch of save().
    textWatchers[0] = new TextChangeWatcher(this, originalName);
    nameField.addTextChangedListener(textWatchers[0]);
    addressField = view.findViewById(2131362097);
    String originalAddress = geoPlace == null ? null : geoPlace.address;
    if (TextUtils.isEmpty(originalAddress)) originalAddress = "";
    addressField.setText(originalAddress);
    textWatchers[1] = new TextChangeWatcher(this, originalAddress);
    addressField.addTextChangedListener(textWatchers[1]);
    // Coordinates are formatted with Locale.US so the decimal separator is always a period, which
    // Double.parseDouble in save() can read back.
    String coordinateFormat =
        getString(
            2131952111);
    latitudeField = view.findViewById(2131362103);
    String originalLatitude =
        geoPlace == null
            ? null
            : String.format(
                Locale.US, coordinateFormat, geoPlace.latLon.lat);
    latitudeField.setText(originalLatitude);
    textWatchers[2] = new TextChangeWatcher(this, originalLatitude);
    latitudeField.addTextChangedListener(textWatchers[2]);
    longitudeField = view.findViewById(2131362104);
    String originalLongitude =
        geoPlace == null
            ? null
            : String.format(
                Locale.US, coordinateFormat, geoPlace.latLon.lon);
    longitudeField.setText(originalLongitude);
    textWatchers[3] = new TextChangeWatcher(this, originalLongitude);
    longitudeField.addTextChangedListener(textWatchers[3]);
    notesField = view.findViewById(2131362106);

    String notes = favorite == null ? null : favorite.notes;
    if (TextUtils.isEmpty(notes)) notes = "";
    notesField.setText(notes);
    // Turns URLs, emails, phone numbers and addresses in the notes into links.
    notesField.setAutoLinkMask(Linkify.ALL);
    textWatchers[4] = new TextChangeWatcher(this, notes);
    notesField.addTextChangedListener(textWatchers[4]);

    // The label color reflects the committed avoid flag; onClick recolors it from the pending flag
    // when the box is toggled.
    permanentAvoidLabel.setTextColor(
            ContextCompat.getColor(
                context,
                permanentAvoid
                    ? 2131099787
                    : 2131099728));
    // A radius of -1 shows an empty field; otherwise one decimal is shown, for example 0.6213
    // becomes "0.6".
    String avoidString =
        avoidMiles == -1
            ? ""
            : String.format(Locale.US, "%.1f", avoidMiles);
    avoidMilesField.setText(avoidString);
    textWatchers[5] = new TextChangeWatcher(this, avoidString);
    avoidMilesField.addTextChangedListener(textWatchers[5]);
    // The radius can only be typed while permanent avoid is on.
    avoidMilesField.setEnabled(permanentAvoid);
    folderView.setText(originalFolder);
    // Lock most fields if this geoPlace carries a favorite id or is part of
    // the current route.
    boolean isLockedItem = false;
    // A place is locked when its extras JSON has a favoriteId other than -1; for example
    // {"favoriteId":"42"} locks it, while malformed JSON or a non-numeric id leaves it unlocked.
    if (geoPlace != null && !TextUtils.isEmpty(geoPlace.extras))
      try {
        JSONObject jsonObject = new JSONObject(geoPlace.extras);
        String favoriteId =
            jsonObject.optString(
                /* name= */ "favoriteId", /* fallback= */ "-1");
        if (Long.parseLong(favoriteId) != -1) isLockedItem = true;
      } catch (JSONException | NumberFormatException ignored) {
      }
    // An unlocked place is also locked when its key matches one of the current route's via places.
    if (!isLockedItem && geoPlace != null) {
      if (RouteManager.getInstance2().hasRoute()) {
        Route route = RouteManager.getInstance2().getRoute();
        if (route != null && route.hasVia())
          for (GeoPlace place : (List<GeoPlace>) Collections.unmodifiableList(route.viaPlaces)) {
            if (geoPlace.getKey().equals(place.getKey())) {
              isLockedItem = true;
              break;
            }
          }
      }
    }
    // Locking disables every input except the icon button and the notes field, which stay
    // editable.
    if (isLockedItem) {
      nameField.setEnabled(false);
      addressField.setEnabled(false);
      latitudeField.setEnabled(false);
      longitudeField.setEnabled(false);

      permanentAvoidCheckBox.setEnabled(false);
      permanentAvoidLabel.setTextColor(
              ContextCompat.getColor(

                  context,
                  2131099728));
      avoidMilesField.setEnabled(false);
      tollCheckBox.setEnabled(false);

      folderView.setEnabled(false);

      Toast.makeText(
              context,
              "This Favorite is part of a route. Only the Icon and Notes can be edited.",
              Toast.LENGTH_LONG)
          .show();
    }
    Activity activity = getActivity();
    // The title is set only while the activity is still present.
    if (!MapUtils.isActivityGone(activity)) activity.setTitle(2131951860);
    LoaderManager loaderHelper = LoaderManager.getInstance(this);
    // Loader id 13 is destroyed with the same id in onDestroyView; forceLoad starts loading at
    // once instead of waiting for a content change.
    loaderHelper.initLoader(
        /* id= */ 13,
        null /* args */,
        new DialogBuilder(this, 20))
        .forceLoad();
    return view;
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    LoaderManager.getInstance(this).destroyLoader(/* id= */ 13);
    // Watchers are detached so they stop referring to this fragment after its view is gone.
    nameField.removeTextChangedListener(textWatchers[0]);
    addressField.removeTextChangedListener(textWatchers[1]);
    latitudeField.removeTextChangedListener(textWatchers[2]);
    longitudeField.removeTextChangedListener(textWatchers[3]);
    notesField.removeTextChangedListener(textWatchers[4]);
    avoidMilesField.removeTextChangedListener(textWatchers[5]);
    Context context = getContext();
    if (context != null) {
      // Both receivers are unregistered here, whether or not save() ever registered
      // insertReceiver.
      LocalBroadcastManager.getInstance(context).unregisterReceiver(insertReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(countReceiver);
    }
  }

  /**
   * Tells the host whether any text field, the icon, the color, the avoid flag or radius, the toll
   * setting or the folder differs from its committed value, so it can enable or disable saving.
   */
  public final void updateSaveButton() {
    ((EditFavoriteActivity) listener)
        .setFavorite(
            textWatchers[0].hasChanges
                || textWatchers[1].hasChanges
                || textWatchers[2].hasChanges
                || textWatchers[3].hasChanges
                || textWatchers[4].hasChanges
                || textWatchers[5].hasChanges
                || iconRes != savedIconRes
                || iconColor != savedIconColor
                || permanentAvoid != savedPermanentAvoid
                || avoidMiles != savedAvoidMiles
                || savedTollValue != savedTollSetting
                || !originalFolder.equals(savedFolder));
  }

  /**
   * Returns false when there is no context, when validation fails or when nothing changed. Text
   * edits take the insert path and keep the screen open; settings-only edits take the update path,
   * return a result and finish the host.
   */
  public final boolean save() {
    Context context = getContext();
    if (context == null) return false;
    Resources resources = context.getResources();
    // Any text edit, including the radius field, sends the whole place and marker through the
    // insert job.
    if (textWatchers[0].hasChanges
        || textWatchers[1].hasChanges
        || textWatchers[2].hasChanges
        || textWatchers[3].hasChanges
        || textWatchers[4].hasChanges
        || textWatchers[5].hasChanges) {
      double latitude;
      double longitude;
      try {
        // Both coordinates must parse; a blank or malformed value shows a message and aborts
        // without changing any state.
        latitude = Double.parseDouble(latitudeField.getText().toString());
        longitude = Double.parseDouble(longitudeField.getText().toString());
      } catch (NumberFormatException e) {
        Toast.makeText(
                context,
                2131953274,
            Toast.LENGTH_SHORT)
            .show();
        return false;
      }
      // The name is trimmed, so a name made only of spaces is rejected.
      String name = nameField.getText().toString().trim();
      if (TextUtils.isEmpty(name)) {
        Toast.makeText(
                context,
                2131953273,
            Toast.LENGTH_SHORT)
            .show();
        return false;
      }
      // A new GeoPlace is built from the current fields and replaces the stored one once the job
      // is enqueued.
      GeoPlace.Builder geoPlaceBuilder = new GeoPlace.Builder(0);
      geoPlaceBuilder.name = name;
      geoPlaceBuilder.address = addressField.getText().toString().trim();
      geoPlaceBuilder.latLon = new LatLon(latitude, longitude);
      GeoPlace geoPlace = geoPlaceBuilder.build();
      // The radius is re-read from the field only while avoid is on; unparsable or blank text
      // becomes -1, meaning no radius.
      if (savedPermanentAvoid) {
        try {
          savedAvoidMiles =
              Double.parseDouble(avoidMilesField.getText().toString().trim());
        } catch (NumberFormatException e) {
          savedAvoidMiles = -1;
        }
      } else savedAvoidMiles = -1;
      MapMarker favorite;
      // A new favorite gets the same creation and change time; an existing one keeps its creation
      // time and only updates the change time.
      if (this.favorite == null) {
        long timestamp = System.currentTimeMillis();
        favorite =
            new MapMarker(
                -1L,
                resources.getResourceName(savedIconRes),
                savedIconColor,
                timestamp /* dateCreated */,
                timestamp /* dateChanged */,
                notesField.getText().toString().trim(),
                savedPermanentAvoid,
                savedAvoidMiles == -1 ? -1 : savedAvoidMiles * 1609.34,
                    savedTollSetting,
                savedFolder);
      } else {
        favorite =
            new MapMarker(
                -1L,
                resources.getResourceName(savedIconRes),
                savedIconColor,
                this.favorite.dateCreated,
                System.currentTimeMillis() /* dateChanged */,
                notesField.getText().toString().trim(),
                savedPermanentAvoid,
                savedAvoidMiles == -1 ? -1 : savedAvoidMiles * 1609.34,
                    savedTollSetting,
                savedFolder);
      }
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
      // insertReceiver is registered to hear the service's reply to this insert.
      LocalBroadcastManager.getInstance(context).registerReceiver(insertReceiver, intentFilter);
      long geoPlaceId = favoriteId;
      Context applicationContext = context.getApplicationContext();
      Intent intent =
          IntentFactory.create(
              applicationContext,
              GeoPlacesJobIntentService.class,
              "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.insert_favorite");
      intent.putExtra(
          "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id",
          geoPlaceId);
      intent.putExtra(
          "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace",
          geoPlace);
      intent.putExtra(
          "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite",
          favorite);
      JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
      // The argument id is sent once, then reset to -1, so later saves in this session send -1.
      favoriteId = -1L;
      this.geoPlace = geoPlace;
      // Only the name and radius watchers get new baselines here; the radius text uses the same
      // one-decimal format as onCreateView.
      textWatchers[0].previousText = geoPlace.name;
      textWatchers[5].previousText =
          savedAvoidMiles == -1 ? "" : String.format(Locale.US, "%.1f", savedAvoidMiles);
      this.favorite = favorite;
      iconRes = savedIconRes;
      iconColor = savedIconColor;
      // Application.renderCheckDone is set whenever the avoid flag or radius differs from its
      // committed value.
      if (permanentAvoid != savedPermanentAvoid || avoidMiles != savedAvoidMiles)
        Application.renderCheckDone = true;
      permanentAvoid = savedPermanentAvoid;
      avoidMiles = savedAvoidMiles;
      savedTollValue = savedTollSetting;
      originalFolder = savedFolder;
      ((EditFavoriteActivity) listener).setFavorite(false);
    } else if (iconRes != savedIconRes
        || iconColor != savedIconColor
        || permanentAvoid != savedPermanentAvoid
        || avoidMiles != savedAvoidMiles
        || savedTollValue != savedTollSetting
        || !originalFolder.equals(savedFolder)) {
      MapMarker newFavorite;
      if (favorite == null) {
        long timestamp = System.currentTimeMillis();
        newFavorite =
            new MapMarker(
                favoriteId,
                resources.getResourceName(savedIconRes),
                savedIconColor,
                timestamp /* dateCreated */,
                timestamp /* dateChanged */,
                notesField.getText().toString().trim(),
                savedPermanentAvoid,
                savedAvoidMiles == -1 ? -1 : savedAvoidMiles * 1609.34,
                    savedTollSetting,
                savedFolder);
      } else {
        newFavorite =
            new MapMarker(
                favoriteId,
                resources.getResourceName(savedIconRes),
                savedIconColor,
                favorite.dateCreated,
                System.currentTimeMillis() /* dateChanged */,
                notesField.getText().toString().trim(),
                savedPermanentAvoid,
                savedAvoidMiles == -1 ? -1 : savedAvoidMiles * 1609.34,
                    savedTollSetting,
                savedFolder);
      }
      // Unlike the insert path, this sends the real favoriteId so the service updates the existing
      // record.
      GeoPlacesJobIntentService.enqueueUpdateFavorite(
          context, favoriteId, newFavorite);
      favorite = newFavorite;
      iconRes = savedIconRes;
      iconColor = savedIconColor;
      if (permanentAvoid != savedPermanentAvoid || avoidMiles != savedAvoidMiles)
        Application.renderCheckDone = true;
      permanentAvoid = savedPermanentAvoid;
      avoidMiles = savedAvoidMiles;
      savedTollValue = savedTollSetting;
      originalFolder = savedFolder;
      ((EditFavoriteActivity) listener).setFavorite(false);
      ((EditFavoriteActivity) listener).setResult(
          Activity.RESULT_OK,
          new Intent()
              .putExtra(
                  "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id",
                  favoriteId)
              .putExtra(
                  "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace",
                  geoPlace)
              .putExtra(
                  "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite",
                  favorite));
      ((EditFavoriteActivity) listener).finish();
    } else return false;
    return true;
  }

  @Override
  public final void onClick(View view) {
    int id = view.getId();
    // Before the icon picker opens, the keyboard is hidden from whichever input has focus, falling
    // back to the tapped view.
    if (id == 2131362101) {
      // Icon
      // Shut off soft keyboard if any
      view =
          nameField.hasFocus()
              ? nameField
              : addressField.hasFocus()
                  ? addressField
                  : latitudeField.hasFocus()
                      ? latitudeField
                      : longitudeField.hasFocus()
                          ? longitudeField
                          : notesField.hasFocus()
                              ? notesField
                              : permanentAvoidCheckBox.hasFocus()
                                  ? permanentAvoidCheckBox
                                  : avoidMilesField.hasFocus()
                                      ? avoidMilesField
                                      : tollCheckBox.hasFocus()
                                          ? tollCheckBox
                                          : view;
      MapUtils.hideKeyboard(view.getContext(), view);
      showIconPicker();
    } else if (id == 2131362098) {
      // Permanent Avoid
      boolean checked = permanentAvoidCheckBox.isChecked();
      // Turning avoid on is refused once the queried count reaches 10: the box is unchecked again
      // and a dialog is shown, leaving the pending state untouched.
      if (checked && permanentAvoidCount >= 10) {
        permanentAvoidCheckBox.setChecked(false);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(view.getContext());
        builder.setMessage("The maximum number of Permanent Avoid points has been reached.");
        builder.setPositiveButton(android.R.string.ok, null);
        MapUtils.showDialog(builder.create());
      } else {
        // Only the pending flag changes here; the radius field becomes editable or read-only to
        // match it.
        savedPermanentAvoid = checked;
        updateSaveButton();
        permanentAvoidLabel.setTextColor(
            ContextCompat.getColor(
                view.getContext(),
                savedPermanentAvoid
                    ? 2131099787
                    : 2131099728));
        avoidMilesField.setEnabled(savedPermanentAvoid);
      }
    } else if (id == 2131362105) {
      // Toll road
      if (tollCheckBox.isChecked()) {
        savedTollSetting = 2f;
      } else {
        savedTollSetting = -1;
      }
      updateSaveButton();
    } else if (id == 2131362931) {
      // Folder
      final Activity activity = requireActivity();
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
      builder.setTitle("Move to Folder");
      builder.setNegativeButton(android.R.string.cancel, null);
      builder.setPositiveButton("Move", null);
      // "Remove from folder" is offered only when the shown folder name is not blank.
      if (!TextUtils.isEmpty(folderView.getText().toString().trim())) {
        builder.setNeutralButton("Remove from folder", null);
      }
      AlertDialog dialog = builder.create();
      SuggestionDialog suggestionDialog = new SuggestionDialog(dialog);
      DialogShowListener5 evaluate = new DialogShowListener5(
              this, suggestionDialog, 1);
      Dialog dialogWindow = suggestionDialog.builder;
      dialogWindow.setOnShowListener(evaluate);
      AppCompatEditText input = suggestionDialog.input;
      input.setHint("Enter folder name");
      input.setInputType(1); // InputType.TYPE_CLASS_TEXT
      // The input starts from the pending folder, not the committed one, so an unsaved choice is
      // shown again.
      input.setText(savedFolder);
      Integer tintColor = ContextCompat.getColor(activity, /* resId= */ 2131099763);
      Drawable listIcon =
          MapUtils.getTintedDrawable(
              activity,
              /* resId= */ 2131231401,
              tintColor,
              PorterDuff.Mode.SRC_IN);
      suggestionDialog.icon = listIcon;
      suggestionDialog.setItems(folders);
      // The soft keyboard starts hidden even though the input takes focus after showing.
      dialogWindow.setCanceledOnTouchOutside(false);
      dialogWindow.getWindow()
          .setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      dialogWindow.show();
      input.requestFocus();
    }
  }

  /**
   * Shows the icon and color picker, doing nothing once the activity is gone.
   */
  public final void showIconPicker() {
    FragmentActivity activity = getActivity();
    boolean finishing = MapUtils.isActivityGone(activity);
    if (finishing) return;
    // The dialog and its view are built once and reused on later calls, so handlers are attached
    // only the first time.
    if (optionsDialog == null) {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
      builder.setTitle(2131951939);
      builder.setNegativeButton(
          android.R.string.cancel,
          new ColorDialogListener(this, /* kind= */ 0));
      optionsDialog = builder.create();
      // A single listener serves every option; each setOnClickListeners call wires two option
      // views, for 70 views over 35 calls.
      ColorOptionListener colorOptionListener = new ColorOptionListener(this, /* kind= */ 0);
      // Create the view that is inserted into the optionsDialog
      LayoutInflater layoutInflater = optionsDialog.getLayoutInflater();
      View view =
          layoutInflater.inflate(
              /* resource= */ 2131558474,
              /* root= */ new ScrollView(activity), /* attachToRoot= */ false);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362242,
          colorOptionListener,
          /* imageViewId1= */ 2131362269,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362270,
          colorOptionListener,
          /* imageViewId1= */ 2131362271,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362272,
          colorOptionListener,
          /* imageViewId1= */ 2131362274,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362275,
          colorOptionListener,
          /* imageViewId1= */ 2131362276,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362277,
          colorOptionListener,
          /* imageViewId1= */ 2131362278,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362279,
          colorOptionListener,
          /* imageViewId1= */ 2131362280,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362282,
          colorOptionListener,
          /* imageViewId1= */ 2131362283,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362284,
          colorOptionListener,
          /* imageViewId1= */ 2131362285,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362286,
          colorOptionListener,
          /* imageViewId1= */ 2131362287,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362298,
          colorOptionListener,
          /* imageViewId1= */ 2131362299,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362300,
          colorOptionListener,
          /* imageViewId1= */ 2131362301,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362302,
          colorOptionListener,
          /* imageViewId1= */ 2131362304,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362305,
          colorOptionListener,
          /* imageViewId1= */ 2131362306,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362308,
          colorOptionListener,
          /* imageViewId1= */ 2131362309,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362310,
          colorOptionListener,
          /* imageViewId1= */ 2131362311,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362273,
          colorOptionListener,
          /* imageViewId1= */ 2131362307,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362281,
          colorOptionListener,
          /* imageViewId1= */ 2131362303,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362243,
          colorOptionListener,
          /* imageViewId1= */ 2131362244,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362245,
          colorOptionListener,
          /* imageViewId1= */ 2131362246,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362247,
          colorOptionListener,
          /* imageViewId1= */ 2131362248,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362249,
          colorOptionListener,
          /* imageViewId1= */ 2131362250,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362251,
          colorOptionListener,
          /* imageViewId1= */ 2131362252,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362253,
          colorOptionListener,
          /* imageViewId1= */ 2131362254,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362255,
          colorOptionListener,
          /* imageViewId1= */ 2131362256,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362257,
          colorOptionListener,
          /* imageViewId1= */ 2131362258,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362259,
          colorOptionListener,
          /* imageViewId1= */ 2131362260,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362261,
          colorOptionListener,
          /* imageViewId1= */ 2131362262,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362263,
          colorOptionListener,
          /* imageViewId1= */ 2131362264,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362265,
          colorOptionListener,
          /* imageViewId1= */ 2131362266,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362267,
          colorOptionListener,
          /* imageViewId1= */ 2131362268,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362288,
          colorOptionListener,
          /* imageViewId1= */ 2131362289,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362290,
          colorOptionListener,
          /* imageViewId1= */ 2131362291,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362292,
          colorOptionListener,
          /* imageViewId1= */ 2131362293,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362294,
          colorOptionListener,
          /* imageViewId1= */ 2131362295,
          colorOptionListener);
      IntentFactory.setOnClickListeners(
          view,
          /* imageViewId0= */ 2131362296,
          colorOptionListener,
          /* imageViewId1= */ 2131362297,
          colorOptionListener);
      // The inflated view is placed into the already created dialog, which cannot be dismissed by
      // tapping outside it.
      optionsDialog.setView(view);
      optionsDialog.setCanceledOnTouchOutside(false);
    }
    optionsDialog.show();
  }

  /**
   * Host set in onAttach; it receives save-state changes, the result and finish.
   */
  public FavoriteEditorHost listener;
  /**
   * Kind 0 listens for the insert reply and is registered in save().
   */
  public final GeoPlaceResultReceiver insertReceiver =
      new GeoPlaceResultReceiver(this, /* kind= */ 0);
  /**
   * Kind 1 listens for the permanent-avoid count and is registered in onCreateView only when the
   * favorite does not already avoid.
   */
  public final GeoPlaceResultReceiver countReceiver =
      new GeoPlaceResultReceiver(this, /* kind= */ 1);
  public ImageButton iconButton;
  public EditText nameField;
  public EditText addressField;
  public EditText latitudeField;
  public EditText longitudeField;
  public EditText notesField;
  public CheckBox permanentAvoidCheckBox;
  public TextView permanentAvoidLabel;
  public EditText avoidMilesField;
  public CheckBox tollCheckBox;
  public TextView folderView;
  public AlertDialog optionsDialog;
  public ImageView[] iconViews;
  /**
   * Committed icon; together with the next five fields it holds the state that save() last stored.
   */
  public int iconRes;
  public int iconColor;
  public boolean permanentAvoid;
  public double avoidMiles;
  public double savedTollValue;
  public String originalFolder;
  /**
   * Pending icon; together with the next five fields it holds edits that save() copies into the
   * committed set.
   */
  public int savedIconRes;
  public int savedIconColor;
  public boolean savedPermanentAvoid;
  public double savedAvoidMiles;
  public double savedTollSetting;
  public String savedFolder;
  /**
   * Indexes 0 to 5 are name, address, latitude, longitude, notes and radius, in that order.
   */
  public final TextChangeWatcher[] textWatchers = new TextChangeWatcher[6];
  public MapMarker favorite;
  public GeoPlace geoPlace;
  /**
   * Existing permanent-avoid count, compared with 10 in onClick.
   */
  public int permanentAvoidCount;
  /**
   * Id from the arguments, or -1; save() resets it to -1 after an insert.
   */
  public long favoriteId = -1L;
  /**
   * Folder names offered as suggestions in the folder dialog.
   */
  public final ArrayList folders = new ArrayList();
  public AlertDialog pendingDialog;
}
