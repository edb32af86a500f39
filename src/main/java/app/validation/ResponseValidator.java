package app.validation;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Accepts an HTTP reply for an HttpFetcher (kinds 8, 10 to 13: only 200 OK counts), and stands as
 * the failure listener of the last-location lookup (kind 9), whose failure leaves the location
 * manager's fix to the caller.
 */
public final class ResponseValidator implements OnFailureListener {
    public final int kind;

    public ResponseValidator(int kind) {
        this.kind = kind;
    }

    public final boolean accept(int responseCode) {
        return responseCode == 200;
    }

    @Override
    public final void onFailure(@NonNull Exception e) {
    }
}
