/*
 * Abstract base whose execute() is a no-op unless a subclass overrides it.
 */
package com.syvanex.view;

public abstract class Task2 {
    public void execute() {
    }
}
