/*
 * Declares an empty abstract base class with no members.
 */
package com.syvanex.view;

public abstract class SourceBase {}
