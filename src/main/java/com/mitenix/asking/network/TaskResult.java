/*
 * Holds a server result's numeric code and message, storing a null message as "".
 */
package com.mitenix.asking.network;

public class TaskResult {
    public int code;
    public String message;

    public TaskResult(int code, String message) {
        this.code = code;
        this.message = message != null ? message : "";
    }
}
