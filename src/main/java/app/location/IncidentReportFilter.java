/*
 * Accepts only names with the incidentReport_ prefix and the .awb suffix. The directory is
 * ignored.
 */
package app.location;

import java.io.File;
import java.io.FilenameFilter;

public final class IncidentReportFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("incidentReport_") && name.endsWith(".awb");
    }

}
