/*
 * Callback interface that receives a single value of type T through accept.
 */
package com.syvanex.view;

public interface Listener<T> {
	void accept(T value);
}
