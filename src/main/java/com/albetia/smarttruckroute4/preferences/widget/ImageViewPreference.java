/*
 * Persists a drawable's full resource name, not its numeric id, and shows that drawable in an
 * ImageView of the preference layout, faded while the preference is disabled. setImageResourceId
 * and onSetInitialValue store the name and refresh the row. onBindViewHolder turns the name back
 * into an id each time the row is bound.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;

import androidx.preference.PreferenceViewHolder;

public class ImageViewPreference extends Preference {

    /**
     * Full resource name as returned by getResourceName; null until a value is set.
     */
    public String imageResourceName;
    /**
     * Id of the ImageView in the preference layout, read from the unnamespaced imageViewId XML
     * attribute. It is 0 when the attribute is absent or no attributes were given, and then no
     * image view is found.
     */
    public int imageViewId;

    public ImageViewPreference(Context context) {
        super(context);
    }

    public ImageViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public ImageViewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(attrs);
    }

    public ImageViewPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setAttributes(attrs);
    }

    private void setAttributes(AttributeSet attrs) {
        imageViewId = attrs != null ? attrs.getAttributeResourceValue(null
                , "imageViewId", 0) : 0;
    }

    /**
     * Unknown ids are ignored through the caught NotFoundException. Nothing is persisted or
     * notified when the name equals the current one, so repeated calls with the same id cause no
     * redraw.
     */
    public final void setImageResourceId(int resourceId) {
        try {
            final String resourceName = getContext().getResources().getResourceName(resourceId);
            if (resourceName != null && (imageResourceName == null || !(imageResourceName.equals(resourceName)))) {
                imageResourceName = resourceName;
                persistString(resourceName);
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final ImageView image = (ImageView) holder.findViewById(imageViewId);
        if (image != null) {
            // getIdentifier returns 0 when the stored name no longer resolves, and the image view
            // is then left unchanged.
            final int resourceId = imageResourceName != null ? getContext().getResources().getIdentifier(imageResourceName, null, null)
                    : 0;
            if (resourceId != 0) {
                if (isEnabled()) {
                    image.setImageResource(resourceId);
                } else {
                    // Disabled preferences show a faded image
                    final Drawable drawable = ContextCompat.getDrawable(image.getContext(), resourceId);
                    if (drawable != null) {
                        // mutate keeps the alpha change on this drawable alone rather than on
                        // others sharing its state; 31 of 255 leaves the image at about 12%
                        // opacity.
                        drawable.mutate().setAlpha(31);
                        image.setImageDrawable(drawable);
                    } else {
                        image.setImageDrawable(null);
                    }
                }
            }
        }
    }

    @Override
    public final Object onGetDefaultValue(final TypedArray a, final int index) {
        // The XML default is read as a string, the form this preference stores.
        return a.getString(index);
    }

    @Override
    public final void onSetInitialValue(final Object defaultValue) {
        // With no default the persisted name is used; a given default that differs from the
        // current name is also written to storage.
        final String resourceName = defaultValue == null ? getPersistedString(null) : (String) defaultValue;
        if (resourceName != null && (imageResourceName == null || !(imageResourceName.equals(resourceName)))) {
            imageResourceName = resourceName;
            persistString(resourceName);
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }
}
