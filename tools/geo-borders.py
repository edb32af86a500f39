#!/usr/bin/env python3
"""Makes src/main/assets/geo_borders from the U.S. Census Bureau's state borders in the npm
package us-atlas (states-10m.json: cartographic state boundaries, 2017 edition, as TopoJSON in
longitude/latitude), in the two forms RouteDbHelper reads:

- geo_borders/1.json: boxes, each {"s","w","n","e","r","c"} (south, west, north, east in degrees,
  region, country), read by importJson into the table geoborder. Each border ring of a state is cut
  into bands of BAND degrees of latitude, and each band of a state gets one box around its rings'
  parts in it, so a position far outside every state falls in no box.
- geo_borders/US_<state>: the state's border as "latitude,longitude" lines, read by containsPoint
  when a position falls in the boxes of several states. A state of several rings has them one
  after another, each closed and each followed by a return to the first ring's first point, so
  that the even-odd test that containsPoint runs over the whole list counts each ring alone.

Steps: 50 states and the District of Columbia (the territories left out), with all their islands
but those west of the antimeridian (the far Aleutians, whose box would span the globe); the arcs
decoded from the quantized TopoJSON. An arc that two states share is simplified by Douglas-Peucker
with tolerance TOLERANCE degrees and rounded to 2 decimals, once, so that both keep one border.
Every other arc (coasts, bay and lake shores, the borders with Canada and Mexico) is simplified
outwards only, so that no land of the state is cut off and the water taken in instead reaches no
other border (see coast): a point on land near a coast falls in its state, and one off the coast
may fall in it too. The result is checked by the even-odd test the app runs: each source point of
a coast and the middle of each of its lines, 0.002 degrees inland, must fall in its state's rings,
and no two lines of a state may cross; where that fails, source points there are pinned and the
coast made again. Boxes rounded outwards.

    npm pack us-atlas@3.0.1 && tar xzf us-atlas-3.0.1.tgz
    python3 tools/geo-borders.py package/states-10m.json src/main/assets/geo_borders

(npm pack fetches the package as a tarball; it unpacks into package/, which holds
states-10m.json.)
"""
import json
import math
import os
import sys

TOLERANCE = 0.03
# a coast's line lies at most COAST degrees out from the source points it stands for, and stands
# for at most REACH of them; its corners lie on a grid of 1/GRID degree (2 decimals)
COAST = 0.5
REACH = 60
GRID = 100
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


def area_signed(points):
    return sum(x0 * y1 - x1 * y0 for (x0, y0), (x1, y1) in zip(points, points[1:] + points[:1])) / 2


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


def coast(number, points, inner, others, pinned=()):
    """The arc simplified outwards (inner: 1 where the state lies left of the arc, -1 right). Its
    corners are source points, each put on the corner of its grid cell farthest into the water; a
    pinned point stays as the source has it, to 4 decimals, and the ends of an arc that meets other
    borders are rounded as those are. A line between two corners may stand for the source points
    between them only if it leaves them all on the state's side, none more than COAST degrees from
    it nor more than 0.05 degrees beyond its ends, and no point of any other border (other states,
    other rings, other parts of this one) between it and them; of such lines, the fewest are kept."""
    n = len(points) - 1
    closed = points[0] == points[n]
    pinned = {j % n for j in pinned} if closed else set(pinned)

    def out(a, b, p):
        # how far p lies on the water side of the line from a to b
        dx, dy = b[0] - a[0], b[1] - a[1]
        return -inner * (dx * (p[1] - a[1]) - dy * (p[0] - a[0])) / math.hypot(dx, dy)

    def corner(k):
        k = 0 if closed and k == n else k
        x, y = points[k]
        if k in pinned:
            return round(x, 4), round(y, 4)
        if not closed and k in (0, n):
            return round(x, 2), round(y, 2)
        (x0, y0), (x1, y1) = points[k - 1 if k else n - 1], points[k + 1]
        nx, ny = inner * (y1 - y0), inner * (x0 - x1)
        cells = [(cx / GRID, cy / GRID) for cx in (math.floor(x * GRID), math.floor(x * GRID) + 1)
                 for cy in (math.floor(y * GRID), math.floor(y * GRID) + 1)]
        cx, cy = max(cells, key=lambda c: (c[0] - x) * nx + (c[1] - y) * ny)
        return round(cx, 2), round(cy, 2)

    corners = [corner(k) for k in range(n + 1)]

    def fits(i, k):
        a, b = corners[i], corners[k]
        if a == b or any(i < j < k for j in pinned):
            return False
        dx, dy = b[0] - a[0], b[1] - a[1]
        length = math.hypot(dx, dy)
        deepest = 0.0
        for x, y in points[i:k + 1]:
            depth = -out(a, b, (x, y))
            if depth < 0 or depth > COAST or not -0.05 <= ((x - a[0]) * dx + (y - a[1]) * dy) / length <= length + 0.05:
                return False
        water = [a, b] + points[i:k + 1][::-1]
        for x, y, arc, part in others.near(a, b):
            if not (arc == number and i <= part < k) and inside(water, (x, y)):
                return False
        return True

    # for each point, the fewest lines that reach it from the first, each standing for at most
    # REACH source points
    fewest, came = [0] + [n + 1] * n, [0] * (n + 1)
    for k in range(1, n + 1):
        for i in range(max(0, k - REACH), k):
            if fewest[i] + 1 < fewest[k] and (k == i + 1 or fits(i, k)):
                fewest[k], came[k] = fewest[i] + 1, i
    kept = [n]
    while kept[-1]:
        kept.append(came[kept[-1]])
    kept.reverse()
    chords[number] = {(corners[i], corners[k]): (i, k) for i, k in zip(kept, kept[1:])}
    return [corners[k] for k in kept]


# the lines of each coast and the source points they stand for: {arc: {(corner, corner): (i, k)}}
chords = {}


class Points:
    """The source points of every border, and points every 0.02 degrees along their longer lines,
    with the arc and line they lie on, by cells of one degree."""

    def __init__(self, arcs):
        self.cells = {}
        for number, arc in enumerate(arcs):
            for line, ((x0, y0), (x1, y1)) in enumerate(zip(arc, arc[1:])):
                steps = int(math.hypot(x1 - x0, y1 - y0) / 0.02) + 1
                for step in range(steps):
                    x, y = x0 + (x1 - x0) * step / steps, y0 + (y1 - y0) * step / steps
                    self.cells.setdefault((math.floor(x), math.floor(y)), []).append((x, y, number, line))

    def near(self, a, b):
        for cx in range(math.floor(min(a[0], b[0]) - COAST), math.floor(max(a[0], b[0]) + COAST) + 1):
            for cy in range(math.floor(min(a[1], b[1]) - COAST), math.floor(max(a[1], b[1]) + COAST) + 1):
                yield from self.cells.get((cx, cy), ())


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


def inside(ring, point):
    x, y = point
    result = False
    for (x0, y0), (x1, y1) in zip(ring, ring[1:] + ring[:1]):
        if (y0 > y) != (y1 > y) and x < x0 + (y - y0) * (x1 - x0) / (y1 - y0):
            result = not result
    return result


def crossings(rings):
    """The pairs of lines of the rings that cross."""
    cells = {}
    for ring in rings:
        for line in zip(ring, ring[1:] + ring[:1]):
            for cx in range(math.floor(min(line[0][0], line[1][0]) * 4), math.floor(max(line[0][0], line[1][0]) * 4) + 1):
                for cy in range(math.floor(min(line[0][1], line[1][1]) * 4), math.floor(max(line[0][1], line[1][1]) * 4) + 1):
                    cells.setdefault((cx, cy), []).append(line)
    found = set()
    for lines in cells.values():
        for m, (a, b) in enumerate(lines):
            for c, d in lines[m + 1:]:
                if len({a, b, c, d}) == 4 and side(a, b, c) * side(a, b, d) < 0 and side(c, d, a) * side(c, d, b) < 0:
                    found.add(((a, b), (c, d)))
    return found


def side(a, b, p):
    cross = (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0])
    return (cross > 0) - (cross < 0)


def outline(state_rings, arcs):
    """The state's rings, without points repeated, those west of the antimeridian left out (the far
    Aleutians, whose box would span the globe)."""
    rings = [ring_points(ring, arcs)[:-1] for ring in state_rings]
    rings = [[p for j, p in enumerate(ring) if p != ring[j - 1]] for ring in rings]
    return [ring for ring in rings if len(ring) >= 3 and max(lon for lon, _ in ring) < 0]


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
    # The side of each arc that its state lies on: the rings wind one way (clockwise here), and an
    # arc taken backwards has the state on its other side.
    inner = {}
    for state, rings in states:
        for ring in rings:
            turn = 1 if area_signed(ring_points(ring, arcs)) > 0 else -1
            for index in ring:
                inner[index if index >= 0 else ~index] = turn if index >= 0 else -turn
    shared = {i for i in uses if len(uses[i]) > 1}
    others = Points(arcs)
    simple = [[(round(lon, 2), round(lat, 2)) for lon, lat in simplify(arc, TOLERANCE)] if i in shared
              else coast(i, arc, inner[i], others) if i in inner else arc
              for i, arc in enumerate(arcs)]
    # Each point of a coast and the middle of each of its lines, 0.002 degrees inland, must fall in
    # its state's rings by the even-odd test the app runs; where one doesn't (a point rounded onto
    # the grid across a thin spit), the source points there are pinned and the coast made again.
    pinned = {}
    while True:
        missed = {}
        for state, state_rings in states:
            rings, land = outline(state_rings, simple), outline(state_rings, arcs)
            for ring in state_rings:
                for index in ring:
                    i = index if index >= 0 else ~index
                    if i in shared:
                        continue
                    for j, ((x0, y0), (x1, y1)) in enumerate(zip(arcs[i], arcs[i][1:])):
                        length = math.hypot(x1 - x0, y1 - y0)
                        # (the lines at the ends where a coast meets a border of two states are as
                        # exact as that border)
                        if arcs[i][0] != arcs[i][-1] and j in (0, len(arcs[i]) - 2):
                            continue
                        for x, y in ((x0, y0), ((x0 + x1) / 2, (y0 + y1) / 2)):
                            point = (x - inner[i] * (y1 - y0) / length * 0.002, y + inner[i] * (x1 - x0) / length * 0.002) \
                                if length else (x, y)
                            if max(x0, x1) < 0 and sum(inside(r, point) for r in land) % 2 and \
                                    sum(inside(r, point) for r in rings) % 2 == 0:
                                missed.setdefault(i, set()).update((j, j + 1) if j not in pinned.get(i, ()) else
                                                                   range(j - 1, j + 3))
            # nor may the lines of a state cross: where two do, the source point in the middle of
            # each is pinned, so that it stands for fewer
            for pair in crossings(rings):
                for i in {index if index >= 0 else ~index for ring in state_rings for index in ring} - shared:
                    for (a, b), (j, k) in chords[i].items():
                        if (a, b) in pair or (b, a) in pair:
                            missed.setdefault(i, set()).update({(j + k) // 2} if k > j + 1 else {j, k})
        if all(missed[i] <= pinned.get(i, set()) for i in missed):
            for i in missed:
                print("not in its state near", arcs[i][min(missed[i])], file=sys.stderr)
            break
        for i in missed:
            pinned.setdefault(i, set()).update(missed[i])
            simple[i] = coast(i, arcs[i], inner[i], others, pinned[i])
    os.makedirs(target, exist_ok=True)
    rows = []
    for state, state_rings in states:
        rings = outline(state_rings, simple)
        lines = []
        boxes = {}
        for ring in rings:
            lines.extend("%g,%g" % (lat, lon) for lon, lat in ring + [ring[0]])
            if len(rings) > 1:
                lines.append("%g,%g" % (rings[0][0][1], rings[0][0][0]))
            for s, w, n, e in bands(ring):
                box = boxes.setdefault(math.floor(s / BAND), [s, w, n, e])
                boxes[math.floor(s / BAND)] = [min(box[0], s), min(box[1], w), max(box[2], n), max(box[3], e)]
        for band in sorted(boxes):
            s, w, n, e = boxes[band]
            rows.append('{"s":%g,"w":%g,"n":%g,"e":%g,"r":"%s","c":"US"}' % (
                math.floor(s * 100) / 100, math.floor(w * 100) / 100,
                math.ceil(n * 100) / 100, math.ceil(e * 100) / 100, state))
        with open(os.path.join(target, "US_" + state), "w") as out:
            out.write("\n".join(lines) + "\n")
    with open(os.path.join(target, "1.json"), "w") as out:
        out.write("[\n" + ",\n".join(rows) + "\n]\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
