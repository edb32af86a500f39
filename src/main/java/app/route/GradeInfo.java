package app.route;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A steep grade ahead on the route, as RouteManager.findGrade finds it. The two route shape ids
 * bound the grade: the navigation panel compares them with the shape the vehicle is on.
 */
public final class GradeInfo implements Parcelable {
    /**
     * The average grade in percent: positive uphill, negative downhill.
     */
    public final double gradePercent;
    /**
     * The route shape id where the grade ends; once the vehicle is past it the grade is behind.
     */
    public final int minDistance;
    /**
     * The route shape id where the grade starts.
     */
    public final int distanceToStart;
    /**
     * Metres along the route from the given shape to the start of the grade.
     */
    public final double distanceToStartText;
    /**
     * The length of the grade in metres.
     */
    public final double gradeLength;

    public GradeInfo(final double gradePercent, final int minDistance, final int distanceToStart, final double distanceToStartText, final double gradeLength) {
        this.gradePercent = gradePercent;
        this.minDistance = minDistance;
        this.distanceToStart = distanceToStart;
        this.distanceToStartText = distanceToStartText;
        this.gradeLength = gradeLength;
    }

    public GradeInfo(final Parcel in) {
        this(in.readDouble(), in.readInt(), in.readInt(), in.readDouble(), in.readDouble());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeDouble(gradePercent);
        dest.writeInt(minDistance);
        dest.writeInt(distanceToStart);
        dest.writeDouble(distanceToStartText);
        dest.writeDouble(gradeLength);
    }

    public static final Parcelable.Creator<GradeInfo> CREATOR = new Parcelable.Creator<GradeInfo>() {
        @Override
        public GradeInfo createFromParcel(final Parcel source) {
            return new GradeInfo(source);
        }

        @Override
        public GradeInfo[] newArray(final int size) {
            return new GradeInfo[size];
        }
    };
}
