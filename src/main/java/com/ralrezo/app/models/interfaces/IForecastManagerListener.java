/*
 * Single-callback interface: fileTaskDone carries no arguments, so any result must be read
 * elsewhere.
 */
package com.ralrezo.app.models.interfaces;

public interface IForecastManagerListener {

    void fileTaskDone();

}
