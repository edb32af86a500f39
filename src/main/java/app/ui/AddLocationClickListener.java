/*
 * Dialog button handler that puts the device's last known location into a via-point list. Without
 * a fix it only shows a message. With one it builds a GeoPlace from that location, inserts it into
 * the owner's ViaAdapter and then removes the entry at the clicked position.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.text.style.StyleSpan;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.Application;

public final class AddLocationClickListener implements DialogInterface.OnClickListener {
  public final ViaRemoveClickListener owner;
  public final View view;
  public final int position;

  public AddLocationClickListener(final ViaRemoveClickListener owner, final View view, final int position) {
    this.owner = owner;
    this.view = view;
    this.position = position;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    final ViaRemoveClickListener owner;
    final ViaAdapter adapter;
    final Location location;
    final GeoPlace.Builder builder;
    final MaterialAlertDialogBuilder alert_builder;
    final String text;
    owner = this.owner;
    adapter = owner.viaAdapter;
    location = Application.getLastLocation();
    // A null last location means there is no fix, so the list is left unchanged and the user is
    // told why, with "Your location" shown in bold.
    if (location == null) {
      alert_builder = new MaterialAlertDialogBuilder(this.view.getContext());
      text = "Unable to add Your location. There is currently no GPS fix.";
      alert_builder.setMessage(MapUtils.applyStyleToText(text, "Your location", new StyleSpan(Typeface.BOLD)));
      alert_builder.setPositiveButton(android.R.string.ok, null);
      MapUtils.showDialog(alert_builder.create());
    } else {
      builder = new GeoPlace.Builder(location);
      builder.address = "Your location";
      // marker identifying the current-location entry
      builder.keyword = "!@YOUR_LOCATION@!";
      // The insert at index 1 happens before removeItem runs, so the stored position is applied to
      // the list after that insertion.
      adapter.items.add(1, builder.build());
      adapter.removeItem(this.position);
    }
  }
}
