/*
 * Declares an empty public class with no fields or methods.
 */
package com.garnevik.backcountrynavigator.library;

public class UnusedStub {
}
