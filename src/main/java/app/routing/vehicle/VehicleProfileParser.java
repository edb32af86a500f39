/*
 * Reads vehicle profiles from a streaming JSON reader into Android Bundles, each holding a label
 * and a vehicle serialized through the routing library's builders. parseVehicles walks a category
 * object and descends into its "list" array. For each vehicle object it collects the fields and
 * hands dimension objects to parseDimension, which folds mixed units into one total per
 * measurement system. A value with an unexpected token type is skipped instead of failing, so a
 * malformed field only leaves its vehicle incomplete. Both methods read names straight away, so
 * the caller must already have opened the enclosing object and must close it afterwards.
 */
package app.routing.vehicle;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public abstract class VehicleProfileParser {

  /**
   * Returns {inches, centimetres}: feet count 12 each and metres count 100 each, added into the
   * same slot as their smaller unit. For {"ft":13,"in":6,"m":4} the result is {162, 400}. A unit
   * that is absent or not a number adds 0, and a repeated key adds again instead of replacing.
   */
  public static int[] parseDimension(final JsonReader reader)
      throws IOException {
    final int[] dimension = {0, 0}; // ft/in, m/cm

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "ft":
          if (reader.peek() == JsonToken.NUMBER) dimension[0] += reader.nextInt() * 12;
          else reader.skipValue();
          break;

        case "in":
          if (reader.peek() == JsonToken.NUMBER) dimension[0] += reader.nextInt();
          else reader.skipValue();
          break;

        case "m":
          if (reader.peek() == JsonToken.NUMBER) dimension[1] += reader.nextInt() * 100;
          else reader.skipValue();
          break;

        case "cm":
          if (reader.peek() == JsonToken.NUMBER) dimension[1] += reader.nextInt();
          else reader.skipValue();
          break;

        default:
          // Unknown keys are skipped so the reader stays positioned at the next name.
          reader.skipValue();
      }
    }

    return dimension;
  }

  /**
   * Returns the accepted vehicles of one category, or null when the category label is missing or
   * empty, even if vehicles parsed. Each Bundle carries "label", "vehicle" (JSON text),
   * "category_label" and "alwaysAskBeforeRoute".
   */
  public static ArrayList<Bundle> parseVehicles(final JsonReader reader)
      throws IOException {
    final ArrayList<Bundle> vehicles = new ArrayList<>();

    // Category fields are held until the object ends, so they reach every vehicle whether they
    // appear before or after "list".
    String categoryLabel = null;
    boolean alwaysAskBeforeRoute = false;

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "category_label":
          if (reader.peek() == JsonToken.STRING) categoryLabel = reader.nextString();
          else reader.skipValue();
          break;

        case "alwaysAskBeforeRoute":
          if (reader.peek() == JsonToken.BOOLEAN) alwaysAskBeforeRoute = reader.nextBoolean();
          else reader.skipValue();
          break;

        case "list":
          if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            break;
          }

          reader.beginArray();

          while (reader.hasNext()) {
            // Non-object entries in the array produce no vehicle.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
              reader.skipValue();
              continue;
            }

            reader.beginObject();

            Bundle vehicleBundle = null;

            String label = null;
            int[] height = null;
            int[] length = null;
            int[] width = null;
            int[] grossWeight = null;
            // Nullable wrappers let the check below tell a missing field apart from a value of 0.
            Integer trailers = null;
            Integer axles = null;
            Integer hazMatClassFlag = null;
            Integer hazmat = null;
            Boolean fifthWheel = null;

            while (reader.hasNext()) {
              switch (reader.nextName()) {
                case "label":
                  if (reader.peek() == JsonToken.STRING) label = reader.nextString();
                  else reader.skipValue();
                  break;

                case "height":
                  if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    height = parseDimension(reader);
                    reader.endObject();
                  } else reader.skipValue();
                  break;

                case "length":
                  if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    length = parseDimension(reader);
                    reader.endObject();
                  } else reader.skipValue();
                  break;

                case "width":
                  if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    width = parseDimension(reader);
                    reader.endObject();
                  } else reader.skipValue();
                  break;

                case "gross_weight":
                  if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();

                    // Unlike parseDimension, these slots are assigned, so a repeated "lb" or "kg"
                    // keeps its last value and no unit conversion happens.
                    grossWeight = new int[]{0, 0}; // lb, kg

                    while (reader.hasNext()) {
                      switch (reader.nextName()) {
                        case "lb":
                          if (reader.peek() == JsonToken.NUMBER) grossWeight[0] = reader.nextInt();
                          else reader.skipValue();
                          break;

                        case "kg":
                          if (reader.peek() == JsonToken.NUMBER) grossWeight[1] = reader.nextInt();
                          else reader.skipValue();
                          break;

                        default:
                          reader.skipValue();
                      }
                    }

                    reader.endObject();
                  } else reader.skipValue();
                  break;

                case "trailers":
                  if (reader.peek() == JsonToken.NUMBER) trailers = reader.nextInt();
                  else reader.skipValue();
                  break;

                case "axles":
                  if (reader.peek() == JsonToken.NUMBER) axles = reader.nextInt();
                  else reader.skipValue();
                  break;

                case "hazMatClassFlag":
                  if (reader.peek() == JsonToken.NUMBER) hazMatClassFlag = reader.nextInt();
                  else reader.skipValue();
                  break;

                case "hazmat":
                  if (reader.peek() == JsonToken.NUMBER) hazmat = reader.nextInt();
                  else reader.skipValue();
                  break;

                case "5th_wheel":
                  if (reader.peek() == JsonToken.BOOLEAN) fifthWheel = reader.nextBoolean();
                  else reader.skipValue();
                  break;

                default:
                  reader.skipValue();
              }
            }

            // Every field must be present, with hazard data from either "hazmat" or
            // "hazMatClassFlag". A dimension object with no usable units still yields {0, 0},
            // which the zero checks below reject.
            if (!TextUtils.isEmpty(label)
                && height != null
                && length != null
                && width != null
                && grossWeight != null
                && axles != null
                && trailers != null
                && (hazmat != null || hazMatClassFlag != null)
                && fifthWheel != null) {
              // Imperial values are preferred; metric is used only when imperial ones are incomplete
              final boolean isImperial =
                  height[0] != 0 && length[0] != 0 && width[0] != 0 && grossWeight[0] != 0;
              // Example: height, length and width given in feet but no "lb" weight makes
              // isImperial false, so the vehicle survives only if all four metric values are
              // non-zero.
              final boolean isMetric = !isImperial
                  && height[1] != 0 && length[1] != 0 && width[1] != 0 && grossWeight[1] != 0;

              // Vehicles with neither complete imperial nor complete metric values are dropped
              if (isImperial || isMetric) {
                // The same flag picks index 1 (cm, kg) over index 0 (inches, lb) for every
                // measurement below.
                Vehicle.Builder vehicleBuilder = isMetric ? new MetricVehicle.Builder()
                    : new SAEVehicle.Builder();

                try {
                  vehicleBundle = new Bundle();
                  vehicleBundle.putString("label", label);
                  vehicleBuilder.height = isMetric ? height[1] : height[0];
                  vehicleBuilder.length = isMetric ? length[1] : length[0];
                  vehicleBuilder.width = isMetric ? width[1] : width[0];
                  vehicleBuilder.weight = isMetric ? grossWeight[1] : grossWeight[0];
                  vehicleBuilder.axles = axles;
                  vehicleBuilder.trailers = trailers;
                  vehicleBuilder.hazmat = hazMatClassFlag == null ? 0 : hazMatClassFlag.intValue();
                  // The result ORs the raw class flag with the value Vehicle.hazmatFlag derives
                  // from "hazmat"; whichever is absent contributes 0.
                  vehicleBuilder.hazmat =
                      (hazmat == null ? 0 : Vehicle.hazmatFlag(hazmat)) | vehicleBuilder.hazmat;
                  vehicleBuilder.fifthWheel = fifthWheel;
                  vehicleBundle.putString("vehicle", vehicleBuilder.build().toJson().toString());
                } catch (JSONException e) {
                  // A serialization failure discards the whole vehicle, including the label
                  // already stored.
                  vehicleBundle = null;
                }
              }
            }

            if (vehicleBundle != null) vehicles.add(vehicleBundle);

            // The object is closed whether or not the vehicle was kept, keeping the reader in step
            // for the next entry.
            reader.endObject();
          }

          reader.endArray();
          break;

        default:
          reader.skipValue();
      }
    }

    if (!TextUtils.isEmpty(categoryLabel)) {
      for (final Bundle vBundle : vehicles) {
        vBundle.putString("category_label", categoryLabel);
        vBundle.putBoolean("alwaysAskBeforeRoute", alwaysAskBeforeRoute);
      }
      return vehicles;
    }

    // A missing category label discards all vehicles parsed for this category.
    return null;
  }
}
