/*
 * Lets a finished contact update hand control back to the inbox queue through App.queueManager.
 */
package com.mitenix.asking;

/**
 * Told when a contact's update has ended.
 */
public class ContactUpdater {

    /**
     * Completes the contact's inbox item, so the inbox goes on with its next one.
     */
    public void finish(String contactTag) {
        App.queueManager.complete(contactTag);
    }
}
