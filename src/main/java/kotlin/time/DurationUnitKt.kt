/*
 * Defines a memberless Base subclass that only its own code can construct.
 */
package kotlin.time

import r1.Base

public class DurationUnitKt private constructor() : Base()
