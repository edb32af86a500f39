/*
 * Holds a work-library Clock so it can be passed around as one value.
 */
package app.storage

import androidx.work.Clock

    class ClockHolder(val clock: Clock)
