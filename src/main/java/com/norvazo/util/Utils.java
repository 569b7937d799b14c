/*
 * Declares an empty final class with no fields or methods.
 */
package com.norvazo.util;

public final class Utils {
}
