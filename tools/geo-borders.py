#!/usr/bin/env python3
"""Makes src/main/assets/geo_borders from the U.S. Census Bureau's state borders in the npm
package us-atlas (states-10m.json: cartographic state boundaries, 2017 edition, as TopoJSON in
longitude/latitude), in the two forms RouteDbHelper reads:

- geo_borders/1.json: boxes, each {"s","w","n","e","r","c"} (south, west, north, east in degrees,
  region, country), read by importJson into the table geoborder. Each border ring of a state is cut
  into bands of BAND degrees of latitude, and each band gets the box of the ring's part in it, so
  a position far outside every state falls in no box.
- geo_borders/US_<state>: the state's border as "latitude,longitude" lines, read by containsPoint
  when a position falls in the boxes of several states. A state of several rings has them one
  after another, each closed and each followed by a return to the first ring's first point, so
  that the even-odd test that containsPoint runs over the whole list counts each ring alone.

Steps: 50 states and the District of Columbia (the territories left out); the arcs decoded from
the quantized TopoJSON and each simplified by Douglas-Peucker with tolerance TOLERANCE degrees
where two states share it, TOLERANCE_OUTER elsewhere, and rounded to 2 decimals; a
state's rings of less than MIN_AREA square degrees dropped but its largest (small islands), and the
rings west of the antimeridian (the far Aleutians, whose box would span the globe); boxes rounded
outwards.

    cd /tmp && npm pack us-atlas && tar xzf us-atlas-3.0.1.tgz
    python3 tools/geo-borders.py /tmp/package/states-10m.json src/main/assets/geo_borders
"""
import json
import math
import os
import sys

TOLERANCE = 0.03
# borders with no other state (coasts, lakes, the borders with Canada and Mexico) only keep a
# position off the coast out of a state, and are simplified further
TOLERANCE_OUTER = 0.15
MIN_AREA = 0.1
BAND = 2.0

# FIPS state code -> postal code
POSTAL = {
    "01": "AL", "02": "AK", "04": "AZ", "05": "AR", "06": "CA", "08": "CO", "09": "CT", "10": "DE",
    "11": "DC", "12": "FL", "13": "GA", "15": "HI", "16": "ID", "17": "IL", "18": "IN", "19": "IA",
    "20": "KS", "21": "KY", "22": "LA", "23": "ME", "24": "MD", "25": "MA", "26": "MI", "27": "MN",
    "28": "MS", "29": "MO", "30": "MT", "31": "NE", "32": "NV", "33": "NH", "34": "NJ", "35": "NM",
    "36": "NY", "37": "NC", "38": "ND", "39": "OH", "40": "OK", "41": "OR", "42": "PA", "44": "RI",
    "45": "SC", "46": "SD", "47": "TN", "48": "TX", "49": "UT", "50": "VT", "51": "VA", "53": "WA",
    "54": "WV", "55": "WI", "56": "WY",
}


def decode_arcs(topology):
    sx, sy = topology["transform"]["scale"]
    tx, ty = topology["transform"]["translate"]
    arcs = []
    for arc in topology["arcs"]:
        x = y = 0
        points = []
        for dx, dy in arc:
            x += dx
            y += dy
            points.append((x * sx + tx, y * sy + ty))
        arcs.append(points)
    return arcs


def ring_points(ring, arcs):
    points = []
    for index in ring:
        arc = arcs[index] if index >= 0 else arcs[~index][::-1]
        points.extend(arc if not points else arc[1:])
    return points


def area(points):
    return abs(sum(x0 * y1 - x1 * y0 for (x0, y0), (x1, y1) in zip(points, points[1:] + points[:1]))) / 2


def simplify(points, tolerance):
    if len(points) < 3:
        return points
    first, last = points[0], points[-1]
    best, index = 0.0, 0
    for i in range(1, len(points) - 1):
        d = distance_to_segment(points[i], first, last)
        if d > best:
            best, index = d, i
    if best <= tolerance:
        return [first, last]
    return simplify(points[:index + 1], tolerance)[:-1] + simplify(points[index:], tolerance)


def distance_to_segment(p, a, b):
    (px, py), (ax, ay), (bx, by) = p, a, b
    dx, dy = bx - ax, by - ay
    if dx == 0 and dy == 0:
        return math.hypot(px - ax, py - ay)
    t = max(0.0, min(1.0, ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy)))
    return math.hypot(px - ax - t * dx, py - ay - t * dy)


def bands(ring):
    """(south, west, north, east) of the ring's part in each band of latitude."""
    bottom = min(lat for _, lat in ring)
    north = max(lat for _, lat in ring)
    south = math.floor(bottom / BAND) * BAND
    edges = list(zip(ring, ring[1:] + ring[:1]))
    boxes = []
    while south < north:
        top = south + BAND
        lons = [lon for lon, lat in ring if south <= lat <= top]
        for (lon0, lat0), (lon1, lat1) in edges:
            for cut in (south, top):
                if (lat0 - cut) * (lat1 - cut) < 0:
                    lons.append(lon0 + (cut - lat0) * (lon1 - lon0) / (lat1 - lat0))
        if lons:
            boxes.append((max(south, bottom), min(lons), min(top, north), max(lons)))
        south = top
    return boxes


def main(source, target):
    topology = json.load(open(source))
    arcs = decode_arcs(topology)
    states = []
    for geometry in sorted(topology["objects"]["states"]["geometries"], key=lambda g: g["id"]):
        if geometry["id"] in POSTAL:
            polygons = geometry["arcs"] if geometry["type"] == "MultiPolygon" else [geometry["arcs"]]
            states.append((POSTAL[geometry["id"]], [ring for polygon in polygons for ring in polygon]))
    # Each arc is simplified once, so that two states that share it keep one border, without gaps.
    uses = {}
    for state, rings in states:
        for ring in rings:
            for index in ring:
                uses.setdefault(index if index >= 0 else ~index, set()).add(state)
    arcs = [[(round(lon, 2), round(lat, 2)) for lon, lat in simplify(arc, TOLERANCE if len(uses.get(i, ())) > 1 else TOLERANCE_OUTER)]
            for i, arc in enumerate(arcs)]
    os.makedirs(target, exist_ok=True)
    rows = []
    for state, state_rings in states:
        rings = [ring_points(ring, arcs)[:-1] for ring in state_rings]
        rings = [ring for ring in rings if len(ring) >= 3 and max(lon for lon, _ in ring) < 0]
        largest = max(rings, key=area)
        rings = [ring for ring in rings if ring is largest or area(ring) >= MIN_AREA]
        lines = []
        for ring in rings:
            lines.extend("%g,%g" % (lat, lon) for lon, lat in ring + [ring[0]])
            if len(rings) > 1:
                lines.append("%g,%g" % (rings[0][0][1], rings[0][0][0]))
            for s, w, n, e in bands(ring):
                rows.append('{"s":%g,"w":%g,"n":%g,"e":%g,"r":"%s","c":"US"}' % (
                    math.floor(s * 100) / 100, math.floor(w * 100) / 100,
                    math.ceil(n * 100) / 100, math.ceil(e * 100) / 100, state))
        with open(os.path.join(target, "US_" + state), "w") as out:
            out.write("\n".join(lines) + "\n")
    with open(os.path.join(target, "1.json"), "w") as out:
        out.write("[\n" + ",\n".join(rows) + "\n]\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
