/*
 * Declares an empty final class with no fields, methods or explicit constructors.
 */
package com.valdelix.input;

public final class PlaceholderJ {}
