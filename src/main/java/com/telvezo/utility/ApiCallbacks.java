/*
 * Three callbacks for a task's progress, end and failure, each tagged with a source string.
 */
package com.telvezo.utility;

public interface ApiCallbacks {
    void taskProgress(String fromApi, int progress);

    void taskEnd(String fromApi, String result);

    void taskFail(String fromApi, String result);
}
