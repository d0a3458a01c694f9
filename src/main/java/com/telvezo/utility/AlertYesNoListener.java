/*
 * Callback for dialog buttons, where from tells the handler which dialog answered.
 */
package com.telvezo.utility;

public interface AlertYesNoListener {
    void onYesClick(String from);

    void onNoClick(String from);
}
