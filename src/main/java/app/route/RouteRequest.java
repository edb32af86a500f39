package app.route;

/**
 * The type of MainActivity's routeRequest field. Nothing in the tree reads or writes that field,
 * so no member of this class is known.
 */
public final class RouteRequest {
}
