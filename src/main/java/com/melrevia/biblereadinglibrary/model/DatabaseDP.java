/*
 * An empty class with no fields, methods or constructors of its own.
 */
package com.melrevia.biblereadinglibrary.model;

public class DatabaseDP {
}
