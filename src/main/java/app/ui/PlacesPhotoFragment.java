/*
 * Shows a place's photos one at a time, with previous and next buttons, an "n / total" counter and
 * attribution text. The photo metadata and the place come from the fragment arguments. Bitmaps are
 * cached per index in photoBitmaps, whose size is kept equal to the metadata count. showPhoto
 * shows a cached bitmap or starts a Places API fetch handled by PhotoFetchListener with the same
 * index. Across recreation only the current index and a list of empty slots are saved, so photos
 * are fetched again.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.chatbot.MapUtils;
import app.places.PhotoFetchListener;

public class PlacesPhotoFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the arguments; stays null when the fragment has no arguments.
     */
    public ArrayList<PhotoMetadata> photoMetadatas;
    /**
     * One slot per photo, holding null until that photo's bitmap is available.
     */
    public ArrayList<Bitmap> photoBitmaps;
    public final RelativeSizeSpan attributionSpan = new RelativeSizeSpan(0.7f);
    public Button nextButton;
    public TextView counterView;
    /**
     * Set from photoMetadatas.size() in onCreateView and used as the counter's total.
     */
    public int photoCount = 0;
    public TextView attributionView;
    public ProgressBar progressBar;
    public ImageView photoView;
    /**
     * Zero-based, so the counter shows currentIndex + 1.
     */
    public int currentIndex = 0;
    public Button prevButton;
    public GeoPlace geoPlace;

    @Override
    public final void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.prev) {
            // For example, at index 1 this moves to 0, shows it and re-enables next. The check
            // below then disables prev, because 0 - 1 < 0.
            int index = currentIndex - 1;
            if (index >= 0) {
                currentIndex = index;
                showPhoto(photoMetadatas.get(index), currentIndex);
                nextButton.setEnabled(true);
            }
            if (currentIndex - 1 < 0) {
                prevButton.setEnabled(false);
            }
        } else if (id == R.id.next) {
            // For example, with 3 photos at index 1 this moves to 2. Then 2 + 1 >= 3 disables
            // next.
            if (currentIndex + 1 < photoMetadatas.size()) {
                ++currentIndex;
                showPhoto(photoMetadatas.get(currentIndex), currentIndex);
                prevButton.setEnabled(true);
            }
            if (currentIndex + 1 >= photoMetadatas.size()) {
                nextButton.setEnabled(false);
            }
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.fragment_places_photo, container, false);
        Bundle extras = getArguments();
        // Both values are read only when arguments exist; otherwise nothing is shown.
        if (extras != null) {
            photoMetadatas = MapUtils.getParcelableListFromBundle(extras, "com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.photoMetadatas", PhotoMetadata.class);
            geoPlace = (GeoPlace) MapUtils.getParcelableFromBundle(extras, "com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.geoPlace", GeoPlace.class);
        }
        photoView = inflate.findViewById(R.id.photoView);
        progressBar = inflate.findViewById(R.id.progress);
        attributionView = inflate.findViewById(R.id.attributionView);
        prevButton = inflate.findViewById(R.id.prev);
        counterView = inflate.findViewById(R.id.numberView);
        nextButton = inflate.findViewById(R.id.next);
        // Without metadata the buttons get no listener and keep their default state.
        if (photoMetadatas != null) {
            prevButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            photoCount = photoMetadatas.size();
            if (photoCount > 0) {
                if (savedInstanceState != null) {
                    // A restored index outside 0 to photoCount - 1 is reset to 0.
                    final ArrayList<Bitmap> list = MapUtils.getParcelableListFromBundle(savedInstanceState, "photoBitmaps", Bitmap.class);
                    photoBitmaps = list;
                    currentIndex = savedInstanceState.getInt("currentIndex");
                    if (currentIndex < 0 || currentIndex >= photoCount) {
                        currentIndex = 0;
                    }
                }
                // A missing cache, or one whose size differs from the metadata count, is rebuilt
                // as null slots, and the view goes back to the first photo.
                if (photoBitmaps == null || photoBitmaps.size() != photoCount) {
                    photoBitmaps = new ArrayList<Bitmap>(photoCount);
                    for (int i = 0; i < photoCount; ++i) {
                        photoBitmaps.add(null);
                    }
                    currentIndex = 0;
                }
                // Button states are set before the first photo is shown. A single photo disables
                // both buttons.
                if (currentIndex == 0) {
                    prevButton.setEnabled(false);
                }
                if (currentIndex + 1 >= photoCount) {
                    nextButton.setEnabled(false);
                }
                showPhoto(photoMetadatas.get(currentIndex), currentIndex);
            } else {
                // An empty metadata list disables both buttons and shows no photo.
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
            }
        }
        return inflate;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The activity title is set to the place's name each time the fragment resumes.
        if (geoPlace != null) {
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.setTitle(geoPlace.getName(true));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The index is restored in onCreateView and clamped there.
        savedInstanceState.putInt("currentIndex", currentIndex);
        if (photoBitmaps != null) {
            // Only null slots matching the cache size are stored, so the restored cache keeps its
            // size and the bitmaps are fetched again.
            savedInstanceState.putParcelableArrayList("photoBitmaps", new ArrayList<Bitmap>(Collections.nCopies(photoBitmaps.size(), (Bitmap) null)));
        }
    }

    /**
     * Returns at once when the fragment is detached. Otherwise it sets the attribution text and
     * the counter, then either shows the cached bitmap for this index or starts fetching it.
     */
    public final void showPhoto(final PhotoMetadata photoMetadata, final int index) {
        final Context context = this.getContext();
        if (context == null) {
            return;
        }
        // With no attributions only the notice is set, and the view's visibility is left as it
        // was.
        if (TextUtils.isEmpty(photoMetadata.getAttributions())) {
            attributionView.setText(MapUtils.applyStyleToText("(Images may be subject to copyright.)", "(Images may be subject to copyright.)", this.attributionSpan));
        }
        else {
            // Html.fromHtml with a mode flag exists from API 24 on, so older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT < 24) {
                attributionView.setText(Html.fromHtml(photoMetadata.getAttributions()));
            }
            else {
                attributionView.setText(Html.fromHtml(photoMetadata.getAttributions(), Html.FROM_HTML_MODE_LEGACY));
            }
            attributionView.append("\n");
            attributionView.append(MapUtils.applyStyleToText("(Images may be subject to copyright.)", "(Images may be subject to copyright.)", this.attributionSpan));
            // Makes the links in the attribution HTML clickable.
            attributionView.setMovementMethod(LinkMovementMethod.getInstance());
            attributionView.setVisibility(View.VISIBLE);
        }
        try {
            // A cache shorter than the index throws IndexOutOfBoundsException, which is swallowed
            // so the code falls through to a fetch.
            final Bitmap bitmap = photoBitmaps.get(index);
            if (bitmap != null) {
                progressBar.setVisibility(View.GONE);
                photoView.setImageBitmap(bitmap);
                counterView.setText(String.format(Locale.getDefault(), "%d / %d", index + 1, photoCount));
                return;
            }
        }
        catch (IndexOutOfBoundsException ex) {}
        // Photo not cached yet: show progress and fetch it
        progressBar.setVisibility(View.VISIBLE);
        // The Places SDK is set up lazily with the key from resources, because a client cannot be
        // created before initialization.
        if (!Places.isInitialized()) {
            Places.initialize(context, this.getString(R.string.google_server_key));
        }
        counterView.setText(String.format(Locale.getDefault(), "%d / %d", index + 1, photoCount));
        // Each call creates a new Places client. The completion listener is given the index so the
        // result can be matched to this photo.
        Places.createClient(context).fetchPhoto(FetchPhotoRequest.builder(photoMetadata).build()).addOnCompleteListener(new PhotoFetchListener(this, index));
    }
}
