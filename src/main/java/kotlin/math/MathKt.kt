/*
 * Declares an empty Base subclass whose private constructor blocks construction from outside.
 */
package kotlin.math

import r1.Base

public class MathKt private constructor() : Base()
