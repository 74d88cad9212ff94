package com.mitenix.asking;

/**
 * Told when a contact's update has ended.
 */
public class ContactUpdater {

    /**
     * Nothing in the app queues contact updates, so there is no next one to run.
     */
    public void finish(String contactTag) {
    }
}
