/*
 * Keeps strong references to task objects in a set between retain and release; being a HashSet,
 * one release undoes any number of retains of an equal object.
 */
package com.mitenix.asking;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps running handlers reachable until they say they are done.
 */
public class TaskHolder {
    private final Set<Object> tasks = new HashSet<>();

    public void retain(Object task) {
        tasks.add(task);
    }

    public void release(Object task) {
        tasks.remove(task);
    }
}
