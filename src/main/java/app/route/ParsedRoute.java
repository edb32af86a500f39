package app.route;

import com.albetia.route_lib.model.LatLon;

import java.util.ArrayList;

/**
 * One route as RouteKmlHandler reads it from a KML Document: the path, the steps in path order and
 * the route-wide lists. The lists hold what the document gave, in its order.
 */
public final class ParsedRoute {
    /**
     * The path points of every LineString, in document order.
     */
    public final ArrayList<LatLon> coordinates = new ArrayList<>();
    public final ArrayList<Placemark> maneuvers = new ArrayList<>();
    public final ArrayList<String> regions = new ArrayList<>();
    public final ArrayList<Integer> speedSigns = new ArrayList<>();
    public final ArrayList<Double> elevations = new ArrayList<>();
    public final ArrayList<Double> distances = new ArrayList<>();
    /**
     * The path index where the stop line starts, already one lower than the document's value;
     * null when the document has none.
     */
    public Integer stopLine;
}
