package app.storage

import common.Clock

    /**
     * Wraps one Clock; the reference cannot be reassigned after construction.
     */
    class ClockHolder(val clock: Clock)
