/*
 * Abstract base whose subclasses must implement the single cacheUselessClear hook; it holds no
 * state.
 */
package com.zw.eureka809.manager;

public abstract class Manager {

    public abstract void cacheUselessClear();
}
