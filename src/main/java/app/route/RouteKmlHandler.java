/*
 * Parses route KML with SAX callbacks that share one set of state fields: startElement opens a
 * ParsedRoute when a Document starts and a PlacemarkBuilder when a Placemark starts, and sets
 * flags that choose which element text is kept. characters appends text to textBuffer only while
 * collectingText is set. endElement uses that text: namespaced tags go to applyTag or the compass
 * field, and coordinates become route line points or a step position. When a pending Placemark
 * closes, normalizeStep runs and a Placemark is added to the route's maneuvers. When a Document
 * closes, the route is appended to results and the per-route state is reset.
 */
package app.route;

import android.text.TextUtils;

import app.roads.RoadPatterns;

import com.albetia.route_lib.model.LatLon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one ParsedRoute per KML Document into results. Each Placemark inside
 * becomes a Placemark, unless it carries route geometry or route-wide tags.
 */
public final class RouteKmlHandler extends DefaultHandler
{
    /**
     * Holds the text of the one element being collected; endElement's finally block clears it
     * after every end tag. Each callback returns at once when it is null.
     */
    public StringBuilder textBuffer = new StringBuilder(65536);
    /**
     * True between a Document start and its end; endElement ignores everything outside that span.
     */
    public boolean inDocument = false;
    /**
     * Heading text from tt:compass for the current placemark, read by normalizeStep; set back to
     * null when a Placemark or Document ends.
     */
    public String compass = null;
    /**
     * Builder for the open Placemark. It is non-null only from a Placemark start inside a Document
     * to that Placemark's end, and while it is set startElement handles only child elements.
     */
    public PlacemarkBuilder currentStep = null;
    /**
     * These four flags track the geometry context inside a placemark; startElement sets them only
     * in allowed combinations, and the matching end tags clear them.
     */
    public boolean inExtendedData = false;
    public boolean inPoint = false;
    public boolean inMultiGeometry = false;
    public boolean inLineString = false;
    /**
     * Set when a Placemark opens and cleared by a route-wide tag or by a LineString inside
     * MultiGeometry, which keeps that placemark out of the maneuvers list.
     */
    public boolean placemarkPending = false;
    /**
     * Set by startElement for elements whose text is wanted; characters appends only while it is
     * true, and it is reset after every end tag.
     */
    public boolean collectingText = false;
    /**
     * One ParsedRoute per closed Document, in the order they close.
     */
    public final ArrayList<ParsedRoute> results = new ArrayList<>(2);
    /**
     * The route being filled; created at Document start and moved into results at Document end.
     */
    public ParsedRoute currentRoute = null;
    /**
     * Matches only when a backslash has at least one character before it and one after it; for
     * example "I-5\\Main" matches, while a trailing "A\\" does not.
     */
    public static final Pattern backslashPattern = Pattern.compile("^(.+?)\\\\(.+)$", Pattern.CASE_INSENSITIVE);

    /**
     * Copies one trimmed tag value into the step builder or, for route-wide tags, into the route;
     * unknown names are ignored. Numeric parse failures throw NumberFormatException, which
     * endElement turns into a SAXException, except for tt:sharpTurn and tt:StopLine, which swallow
     * them.
     */
    public static void applyTag(
        final String localName, final PlacemarkBuilder builder, final String charValue, final ParsedRoute route)
    {
        switch (localName) {
            case "tt:messageCode":
                builder.type = Integer.parseInt(charValue);
                break;

            case "tt:slope":
                builder.slope = Double.parseDouble(charValue);
                break;

            case "tt:elevation":
                builder.elevation = Double.parseDouble(charValue);
                break;

            case "tt:laneInfo":
                builder.laneInfo = charValue;
                break;

            case "tt:distToDest":
                builder.distToDest = Integer.parseInt(charValue);
                break;

            case "tt:timeToDest":
                builder.timeToDest = Double.parseDouble(charValue);
                break;

            case "tt:targetName":
                if (backslashPattern.matcher(charValue).matches()) {
                    // Each backslash becomes the " / " separator that normalizeStep later splits
                    // on, and a space on either side is absorbed first. For example "I-5\\Main"
                    // and "I-5 \\ Main" both become "I-5 / Main".
                    builder.targetName = charValue.replace(" \\ ", " / ")
                        .replace(" \\", " / ").replace("\\ ", " / ").replace("\\", " / ").trim();
                } else {
                    builder.targetName = charValue;
                }
                break;

            case "tt:daymask":
                builder.dayMask = charValue;
                break;

            case "tt:monthmask":
                builder.monthMask = charValue;
                break;

            case "tt:sharpTurn":
                try {
                    // A non-numeric value leaves routeShapeId unchanged.
                    builder.routeShapeId = Integer.parseInt(charValue);
                } catch (final NumberFormatException ignored) {
                }
                break;

            case "tt:region":
                // Splits on single spaces, so "A  B" adds "A", "" and "B"; each tag adds to the
                // list rather than replacing it.
                route.regions.addAll(Arrays.asList(charValue.split(" ")));
                break;

            case "tt:speedsigns":
                // Each token is parsed in turn; a bad token throws, and the tokens before it stay
                // in the list.
                for (final String speed : charValue.split(" ")) {
                    route.speedSigns.add(Integer.parseInt(speed));
                }
                break;

            case "tt:StopLine":
                try {
                    // Converts from 1-based to 0-based, so "3" is stored as 2.
                    route.stopLine = Integer.parseInt(charValue) - 1;
                } catch (final NumberFormatException ignored) {
                }
                break;

            case "tt:exitName":
                builder.exitName = charValue;
                break;

            case "tt:exitNumber":
                // Ordinal words from first to twelfth, capitalised or lower case, map to 1 to 12,
                // and "Eight" is also accepted for 8. Any other text, such as "FIRST" or "3",
                // gives 0.
                switch (charValue) {
                    case "First":
                    case "first":
                        builder.exitOrdinal = 1;
                        break;

                    case "Second":
                    case "second":
                        builder.exitOrdinal = 2;
                        break;

                    case "Third":
                    case "third":
                        builder.exitOrdinal = 3;
                        break;

                    case "Fourth":
                    case "fourth":
                        builder.exitOrdinal = 4;
                        break;

                    case "Fifth":
                    case "fifth":
                        builder.exitOrdinal = 5;
                        break;

                    case "Sixth":
                    case "sixth":
                        builder.exitOrdinal = 6;
                        break;

                    case "Seventh":
                    case "seventh":
                        builder.exitOrdinal = 7;
                        break;

                    case "Eighth":
                    case "eighth":
                    case "Eight":
                    case "eight":
                        builder.exitOrdinal = 8;
                        break;

                    case "Ninth":
                    case "ninth":
                        builder.exitOrdinal = 9;
                        break;

                    case "Tenth":
                    case "tenth":
                        builder.exitOrdinal = 10;
                        break;

                    case "Eleventh":
                    case "eleventh":
                        builder.exitOrdinal = 11;
                        break;

                    case "Twelfth":
                    case "twelfth":
                        builder.exitOrdinal = 12;
                        break;

                    default:
                        builder.exitOrdinal = 0;
                        break;
                }
                break;

            case "tt:elevations":
                // Both lists are route-wide and only grow; a bad token ends the parse after the
                // tokens before it were added.
                for (final String elevation : charValue.split(" ")) {
                    route.elevations.add(Double.parseDouble(elevation));
                }
                break;

            case "tt:distances":
                for (final String distance : charValue.split(" ")) {
                    route.distances.add(Double.parseDouble(distance));
                }
                break;
        }
    }

    /**
     * Derives the final message code and the shield slots for the current step from the collected
     * tags. Called once per placemark, just before its Placemark is built.
     */
    public final void normalizeStep()
    {
        // The steps below run in a fixed order. A blank name is cleared before the unnamed remap,
        // and the sharp-turn remap runs before it, so type 1 with routeShapeId 1 and no name goes
        // 1 to 10000 to 280000.
        if (textBuffer == null || currentStep == null) {
            return;
        }

        // convert blank target name to null
        if (currentStep.targetName != null && TextUtils.isEmpty(currentStep.targetName.trim())) {
            currentStep.targetName = null;
        }

        // sharp turns remap message codes 1 and 3
        if (currentStep.routeShapeId != null && currentStep.routeShapeId.equals(1)) {
            // Only types 1 and 3 are changed; any other type keeps its code when routeShapeId is
            // 1.
            if (currentStep.type == 1) {
                currentStep.type = 10000;
            } else if (currentStep.type == 3) {
                currentStep.type = 30000;
            }
        }

        // steps without a target name get their own message codes
        if (currentStep.targetName == null) {
            // Types not listed keep their code. Types 8, 13 and 14 are never remapped here, so
            // they always reach the compass switch.
            switch (currentStep.type) {
                case 1:
                    currentStep.type = 28;
                    break;
                case 2:
                    currentStep.type = 29;
                    break;
                case 3:
                    currentStep.type = 30;
                    break;
                case 4:
                    currentStep.type = 31;
                    break;
                case 7:
                    currentStep.type = 18;
                    break;
                case 15:
                    currentStep.type = 23;
                    break;
                case 10000:
                    currentStep.type = 280000;
                    break;
                case 30000:
                    currentStep.type = 300000;
                    break;
                case 100:
                    currentStep.type = 102;
                    break;
                case 101:
                    currentStep.type = 103;
                    break;
            }
        }

        // compass heading refines codes 8, 14 and 13; unnamed 8 and 14 steps go on to the code 13 handling
        switch (currentStep.type) {
            // Type 8 with no compass stays 8. With a compass it takes the type 14 path: a named
            // step with "NE" becomes 140001.
            case 8:
                if (compass == null) {
                    break;
                }
                // fall through
            case 14:
                // Recognised headings give 140000 to 140007; an unrecognised heading or no compass
                // gives 8. For an unnamed step this value is then overwritten by the case 13
                // handling, so unnamed 14 with "N" ends as 130000 and with no compass as 80000.
                if (compass != null) {
                    switch (compass) {
                        case "N":
                            currentStep.type = 140000;
                            break;
                        case "NE":
                            currentStep.type = 140001;
                            break;
                        case "E":
                            currentStep.type = 140002;
                            break;
                        case "SE":
                            currentStep.type = 140003;
                            break;
                        case "S":
                            currentStep.type = 140004;
                            break;
                        case "SW":
                            currentStep.type = 140005;
                            break;
                        case "W":
                            currentStep.type = 140006;
                            break;
                        case "NW":
                            currentStep.type = 140007;
                            break;
                        default:
                            currentStep.type = 8;
                            break;
                    }
                } else {
                    currentStep.type = 8;
                }

                if (currentStep.targetName != null) {
                    break;
                }
                // fall through
            case 13:
                // Recognised headings give 130000 to 130007, an unrecognised heading gives 8, and
                // no compass gives 80000.
                if (compass != null) {
                    switch (compass) {
                        case "N":
                            currentStep.type = 130000;
                            break;
                        case "NE":
                            currentStep.type = 130001;
                            break;
                        case "E":
                            currentStep.type = 130002;
                            break;
                        case "SE":
                            currentStep.type = 130003;
                            break;
                        case "S":
                            currentStep.type = 130004;
                            break;
                        case "SW":
                            currentStep.type = 130005;
                            break;
                        case "W":
                            currentStep.type = 130006;
                            break;
                        case "NW":
                            currentStep.type = 130007;
                            break;
                        default:
                            currentStep.type = 8;
                            break;
                    }
                } else {
                    currentStep.type = 80000;
                }
                break;
        }

        // exit name takes the first shield slot
        int j = 0;
        if (currentStep.exitName != null) {
            switch (currentStep.type) {
                case 5:
                case 32:
                case 33:
                    currentStep.hwyShieldTypes[j] = 3;
                    currentStep.hwyShieldRtNums[j] = currentStep.exitName;
                    j++;
                    break;
            }
        }

        // handle shield numbers
        if (currentStep.targetName != null) {

            String routeNumber;
            Matcher m;
            // Splitting returns an empty array when the name holds only separators, such as " / ",
            // which the length check below guards against.
            final String[] subcameNameSplit = currentStep.targetName.split(" / ");

            if (subcameNameSplit.length > 0) {

                routeNumber = subcameNameSplit[0];
                if (routeNumber != null) {
                    routeNumber = routeNumber.trim();
                    // Unnamed 100 and 101 were already remapped to 102 and 103, so named 100 and
                    // 101 steps leave slot 0 empty. Either way j is 0 or 1 from here on.
                    if (currentStep.type == 100 || currentStep.type == 101) {
                        j++;
                    }

                    // Patterns are tried in a fixed order, and the first match wins: interstate
                    // gives shield type 0, US 1, county 4, state 2, and other 3. An interstate aux
                    // comes from group 3 if that group is non-empty, else from group 2. The
                    // other-route case stores the whole trimmed text. If nothing matches, the slot
                    // is left as it was.
                    m = RoadPatterns.interstateRoute.matcher(routeNumber);
                    if (m.matches()) {
                        currentStep.hwyShieldTypes[j] = 0;
                        currentStep.hwyShieldRtNums[j] = m.group(1);
                        if (TextUtils.isEmpty(m.group(3))) {
                            currentStep.hwyShieldAuxes[j] = m.group(2);
                        } else {
                            currentStep.hwyShieldAuxes[j] = m.group(3);
                        }
                        currentStep.hwyShieldHeadings[j] = m.group(4);
                    } else {

                        m = RoadPatterns.usRoute.matcher(routeNumber);
                        if (m.matches()) {

                            currentStep.hwyShieldTypes[j] = 1;
                            currentStep.hwyShieldRtNums[j] = m.group(1);
                            currentStep.hwyShieldAuxes[j] = m.group(2);
                            currentStep.hwyShieldHeadings[j] = m.group(3);
                        } else {

                            m = RoadPatterns.countyRoute.matcher(routeNumber);
                            if (m.matches()) {
                                currentStep.hwyShieldTypes[j] = 4;
                                currentStep.hwyShieldRtNums[j] = m.group(1);
                                currentStep.hwyShieldAuxes[j] = m.group(2);
                                currentStep.hwyShieldHeadings[j] = m.group(3);
                            } else {

                                m = RoadPatterns.stateRoute.matcher(routeNumber);
                                if (m.matches()) {
                                    currentStep.hwyShieldTypes[j] = 2;
                                    currentStep.hwyShieldRtNums[j] = m.group(1);
                                    currentStep.hwyShieldAuxes[j] = m.group(2);
                                    currentStep.hwyShieldHeadings[j] = m.group(3);
                                } else {

                                    m = RoadPatterns.otherRoute.matcher(routeNumber);
                                    if (m.matches()) {
                                        currentStep.hwyShieldTypes[j] = 3;
                                        currentStep.hwyShieldRtNums[j] = routeNumber;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // the second and third names use the slots after the first one
            int slot = j + 1;
            // The second name uses the same cascade but has no other-route fallback, so an
            // unrecognised second name leaves its slot unset; slot is at most 2 here.
            if (subcameNameSplit.length > 1) {
                routeNumber = subcameNameSplit[1];
                if (routeNumber != null) {
                    routeNumber = routeNumber.trim();

                    m = RoadPatterns.interstateRoute.matcher(routeNumber);
                    if (m.matches()) {
                        currentStep.hwyShieldTypes[slot] = 0;
                        currentStep.hwyShieldRtNums[slot] = m.group(1);
                        if (TextUtils.isEmpty(m.group(3))) {
                            currentStep.hwyShieldAuxes[slot] = m.group(2);
                        } else {
                            currentStep.hwyShieldAuxes[slot] = m.group(3);
                        }
                        currentStep.hwyShieldHeadings[slot] = m.group(4);
                    } else {

                        m = RoadPatterns.usRoute.matcher(routeNumber);
                        if (m.matches()) {

                            currentStep.hwyShieldTypes[slot] = 1;
                            currentStep.hwyShieldRtNums[slot] = m.group(1);
                            currentStep.hwyShieldAuxes[slot] = m.group(2);
                            currentStep.hwyShieldHeadings[slot] = m.group(3);
                        } else {

                            m = RoadPatterns.countyRoute.matcher(routeNumber);
                            if (m.matches()) {
                                currentStep.hwyShieldTypes[slot] = 4;
                                currentStep.hwyShieldRtNums[slot] = m.group(1);
                                currentStep.hwyShieldAuxes[slot] = m.group(2);
                                currentStep.hwyShieldHeadings[slot] = m.group(3);
                            } else {

                                m = RoadPatterns.stateRoute.matcher(routeNumber);
                                if (m.matches()) {
                                    currentStep.hwyShieldTypes[slot] = 2;
                                    currentStep.hwyShieldRtNums[slot] = m.group(1);
                                    currentStep.hwyShieldAuxes[slot] = m.group(2);
                                    currentStep.hwyShieldHeadings[slot] =  m.group(3);
                                }
                            }
                        }
                    }
                }
            }

            slot = j + 2;
            // The check keeps the third name at index 2 or below, so it is dropped when j is 1;
            // names after the third are never read.
            if (slot < 3 && subcameNameSplit.length > 2) {
                routeNumber = subcameNameSplit[2];
                if (routeNumber != null) {
                    routeNumber = routeNumber.trim();

                    m = RoadPatterns.interstateRoute.matcher(routeNumber);
                    if (m.matches()) {
                        currentStep.hwyShieldTypes[slot] = 0;
                        currentStep.hwyShieldRtNums[slot] = m.group(1);
                        if (TextUtils.isEmpty(m.group(3))) {
                            currentStep.hwyShieldAuxes[slot] = m.group(2);
                        } else {
                            currentStep.hwyShieldAuxes[slot] = m.group(3);
                        }
                        currentStep.hwyShieldHeadings[slot] = m.group(4);
                    } else {

                        m = RoadPatterns.usRoute.matcher(routeNumber);
                        if (m.matches()) {

                            currentStep.hwyShieldTypes[slot] = 1;
                            currentStep.hwyShieldRtNums[slot] = m.group(1);
                            currentStep.hwyShieldAuxes[slot] = m.group(2);
                            currentStep.hwyShieldHeadings[slot] = m.group(3);
                        } else {

                            m = RoadPatterns.countyRoute.matcher(routeNumber);
                            if (m.matches()) {
                                currentStep.hwyShieldTypes[slot] = 4;
                                currentStep.hwyShieldRtNums[slot] = m.group(1);
                                currentStep.hwyShieldAuxes[slot] = m.group(2);
                                currentStep.hwyShieldHeadings[slot] = m.group(3);
                            } else {

                                m = RoadPatterns.stateRoute.matcher(routeNumber);
                                if (m.matches()) {
                                    currentStep.hwyShieldTypes[slot] = 2;
                                    currentStep.hwyShieldRtNums[slot] = m.group(1);
                                    currentStep.hwyShieldAuxes[slot] = m.group(2);
                                    currentStep.hwyShieldHeadings[slot] = m.group(3);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void characters(final char[] ch, final int start, final int length)
    {
        if (textBuffer != null && collectingText) {
            // SAX may split one element's text across several calls, so the text is appended
            // rather than replaced.
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName)
        throws SAXException
    {
        if (textBuffer == null) {
            return;
        }

        // Parse failures become SAXException below. The finally block resets collection after
        // every end tag, including the early returns, so text never leaks into the next element.
        try {

            // nothing to do outside a document
            if (!inDocument) {
                return;
            }

            // end of route
            if ("Document".equals(localName)) {

                // Per-route state is reset here so the next Document starts clean; collectingText
                // is reset by the finally block.
                textBuffer.setLength(0);
                inDocument = false;
                compass = null;
                currentStep = null;
                inExtendedData = false;
                inPoint = false;
                inMultiGeometry = false;
                inLineString = false;
                placemarkPending = false;

                results.add(currentRoute);
                currentRoute = null;
                return;
            }

            // if not in a step, there is no action needed
            if (currentStep == null) {
                return;
            }

            // Tag names are matched as qNames with the literal "tt:" prefix, so the document must
            // use that prefix for the namespace. Text made only of whitespace still reaches
            // applyTag as an empty string, which the numeric tags reject.
            if (qName != null && "http://www.albetia.com/kml".equals(uri)
                && collectingText && textBuffer.length() > 0) {

                if ("tt:compass".equals(qName)) {
                    this.compass = textBuffer.toString().trim();
                } else {
                    applyTag(qName, currentStep, textBuffer.toString().trim(), currentRoute);
                }
                return;
            }

            // if not SAX local name, cannot do anything
            if (localName == null) {
                return;
            }

            switch (localName) {

                case "coordinates":

                    // An element with no collected text is skipped.
                    if (collectingText && textBuffer.length() > 0) {
                        // Tuples are "lon,lat[,alt]" and are swapped into LatLon(lat, lon);
                        // "-122.4,37.7,0" gives LatLon(37.7, -122.4), and the altitude is ignored.
                        // Tuples must be separated by single spaces; an empty token or a newline
                        // inside a token ends the parse with a SAXException.
                        if (inMultiGeometry && inLineString) {

                            // "lon,lat" pairs separated by spaces
                            final String coordinates = textBuffer.toString().trim();
                            final String[] stringCoords = coordinates.split(" ");

                            String[] coords;
                            for (final String c : stringCoords) {
                                coords = c.split(",");
                                if (coords.length > 1 && coords[0] != null && coords[1] != null) {
                                    // The points go to the route, not the step; placemarkPending
                                    // was already cleared when this LineString started.
                                    currentRoute.coordinates.add(new LatLon(
                                        Double.parseDouble(coords[1]), Double.parseDouble(coords[0])));
                                } else {
                                    throw new SAXException(
                                        "invalid coordinate in <Placemark><MultiGeometry><LineString><coordinates>");
                                }
                            }
                        } else if (inPoint) {

                            final String[] coords = textBuffer.toString().trim().split(",");
                            if (coords.length > 1 && coords[0] != null && coords[1] != null) {
                                // A Point gives the step its position; a later Point in the same
                                // placemark overwrites it.
                                currentStep.position = new LatLon(Double.parseDouble(coords[1]), Double.parseDouble(coords[0]));
                            } else {
                                throw new SAXException(
                                    "invalid coordinate in <Placemark><Point><coordinates>");
                            }
                        }
                    }
                    return;

                case "Point":
                    inPoint = false;
                    return;

                case "LineString":
                    inLineString = false;
                    return;

                case "MultiGeometry":
                    inMultiGeometry = false;
                    inLineString = false;
                    return;

                case "ExtendedData":
                    inExtendedData = false;
                    return;

                case "Placemark":
                    // normalizeStep must run first because it rewrites the type and fills the
                    // shield arrays that are passed in. Placemarks cleared by route-wide tags or
                    // line geometry add nothing.
                    if (placemarkPending) {
                        normalizeStep();
                        currentRoute.maneuvers.add(new Placemark(currentStep.targetName, currentStep.exitName, currentStep.exitOrdinal,
                            currentStep.dayMask, currentStep.monthMask, currentStep.slope, currentStep.elevation,
                            currentStep.type, currentStep.laneInfo, currentStep.distToDest, currentStep.timeToDest,
                            currentStep.position, currentStep.laneInfoTotal, 0.0F, 0.0F, null, currentStep.laneInfoStart,
                            0.0, 0.0, currentStep.laneInfoEnd, 0.0, 0.0, currentStep.laneIndex, null, currentStep.hwyShieldTypes,
                            currentStep.hwyShieldRtNums, currentStep.hwyShieldHeadings, currentStep.hwyShieldAuxes, null, null, 0,
                            currentStep.routeShapeId));
                        placemarkPending = false;
                    }
                    // These are cleared even for non-pending placemarks, so the next Placemark
                    // starts fresh.
                    compass = null;
                    currentStep = null;
                    break;
            }
        } catch (final NumberFormatException e) {
            // Only the message of the parse error is kept.
            throw new SAXException(e.getMessage());
        } finally {
            collectingText = false;
            if (textBuffer != null) {
                textBuffer.setLength(0);
            }
        }
    }

    @Override
    public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
    {
        if (textBuffer == null) {
            return;
        }

        // Inside a placemark only child elements are handled, so a nested Placemark or Document
        // start does nothing here.
        if (currentStep != null) {
            // A namespaced element inside ExtendedData never reaches the localName switch below;
            // tags not listed are not collected.
            if (inExtendedData && qName != null && "http://www.albetia.com/kml".equals(uri)) {
                switch (qName) {
                    case "tt:compass":
                    case "tt:messageCode":
                    case "tt:slope":
                    case "tt:elevation":
                    case "tt:laneInfo":
                    case "tt:distToDest":
                    case "tt:timeToDest":
                    case "tt:targetName":
                    case "tt:daymask":
                    case "tt:monthmask":
                    case "tt:sharpTurn":
                        collectingText = true;
                        break;

                    case "tt:region":
                    case "tt:StopLine":
                    case "tt:elevations":
                    case "tt:distances":
                    case "tt:speedsigns":
                        // route-wide data; this placemark yields no maneuver
                        placemarkPending = false;
                        collectingText = true;
                        break;

                    case "tt:exitName":
                        collectingText = true;
                        break;

                    case "tt:exitNumber":
                        collectingText = true;
                        break;
                }
            } else if (localName != null) {
                switch (localName) {
                    case "LineString":
                        // A LineString outside MultiGeometry is ignored, and so are its
                        // coordinates, because coordinates are collected only in a Point or
                        // LineString.
                        if (inMultiGeometry) {
                            inLineString = true;
                            placemarkPending = false;
                        }
                        break;

                    case "Point":
                        // A Point inside ExtendedData or MultiGeometry does not set a position.
                        if (!inExtendedData && !inMultiGeometry) {
                            inPoint = true;
                        }
                        break;

                    case "MultiGeometry":
                        if (!inExtendedData && !inPoint) {
                            inMultiGeometry = true;
                        }
                        break;

                    case "coordinates":
                        // Text is collected only where endElement has a use for it.
                        if (inPoint || inLineString) {
                            collectingText = true;
                        }
                        break;

                    case "ExtendedData":
                        if (!inPoint && !inMultiGeometry) {
                            inExtendedData = true;
                        }
                        break;
                }
            }
        } else if (localName != null) {
            switch (localName) {
                case "Document":
                    // A Document start while one is already open makes no new route; its content
                    // joins the open route, which the first Document end then publishes.
                    if (!inDocument) {
                        inDocument = true;
                        currentRoute = new ParsedRoute();
                    }
                    break;

                case "Placemark":
                    // A Placemark outside any Document is ignored.
                    if (inDocument) {
                        currentStep = new PlacemarkBuilder();
                        placemarkPending = true;
                    }
                    break;
            }
        }
    }
}
