/*
 * Declares an empty public class with no fields or methods.
 */
package com.garnevik.parse;

public class ParseObjManager {}
