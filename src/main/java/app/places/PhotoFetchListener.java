package app.places;

import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.NonNull;

import app.ui.PlacesPhotoFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;

/**
 * Receives one fetched place photo. It is kept in the fragment's slot for the index it was asked
 * for, and shown only while that index is still the current one.
 */
public final class PhotoFetchListener implements OnCompleteListener<FetchPhotoResponse> {
    public final PlacesPhotoFragment fragment;
    public final int index;

    public PhotoFetchListener(PlacesPhotoFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public final void onComplete(@NonNull Task<FetchPhotoResponse> task) {
        PlacesPhotoFragment fragment = this.fragment;
        // Nothing is done once the fragment is detached.
        if (fragment.getContext() == null) {
            return;
        }
        boolean current = fragment.currentIndex == this.index;
        if (current) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        if (!task.isSuccessful() || task.getResult() == null) {
            return;
        }
        Bitmap bitmap = task.getResult().getBitmap();
        fragment.photoBitmaps.set(this.index, bitmap);
        if (current) {
            fragment.photoView.setImageBitmap(bitmap);
        }
    }
}
