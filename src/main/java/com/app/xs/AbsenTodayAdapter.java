/*
 * Declares an empty public class with no fields or methods.
 */
package com.app.xs;

public class AbsenTodayAdapter  {
}
