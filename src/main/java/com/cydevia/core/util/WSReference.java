package com.cydevia.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Holds a value weakly or strongly. The value is made by the creator on first use and made again
 * after a weakly held value has been collected.
 */
public class WSReference<T> {

    /**
     * Makes the value.
     */
    public interface ICreator<T> {
        T create();
    }

    /**
     * A weak reference that names its value in toString() (for the reference queue's users).
     */
    private static class NamedReference<T> extends WeakReference<T> {
        private final String name;

        NamedReference(T value, ReferenceQueue<Object> queue, String name) {
            super(value, queue);
            this.name = name;
        }

        @Override
        public String toString() {
            return String.valueOf(name);
        }
    }

    private final ReferenceQueue<Object> queue;
    private final String name;
    private final ICreator<T> creator;
    private boolean weak;
    private T strongValue;
    private NamedReference<T> weakValue;

    public WSReference(boolean weak, ICreator<T> creator) {
        this(weak, null, null, creator);
    }

    /**
     * @param queue where cleared weak references are put (may be null)
     * @param name the name that the queued references give in toString()
     */
    public WSReference(boolean weak, ReferenceQueue<Object> queue, String name, ICreator<T> creator) {
        this.weak = weak;
        this.queue = queue;
        this.name = name;
        this.creator = creator;
    }

    /**
     * The value, made by the creator if there is none.
     */
    public synchronized T get() {
        T value = peek();
        if (value == null) {
            value = creator.create();
            hold(value);
        }
        return value;
    }

    /**
     * The value, or null if it has not been made or has been collected.
     */
    public synchronized T peek() {
        return weak ? (weakValue == null ? null : weakValue.get()) : strongValue;
    }

    public synchronized boolean isWeak() {
        return weak;
    }

    /**
     * Switches the hold of the current value between weak and strong.
     */
    public synchronized void setWeak(boolean weak) {
        T value = peek();
        this.weak = weak;
        hold(value);
    }

    private void hold(T value) {
        if (weak) {
            strongValue = null;
            weakValue = value == null ? null : new NamedReference<T>(value, queue, name);
        } else {
            strongValue = value;
            weakValue = null;
        }
    }
}
