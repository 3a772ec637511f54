/*
 * Callback told which ResourceType was just set, so one listener can serve several types.
 */
package com.ralrezo.app.models.interfaces;

import com.ralrezo.app.models.SharedResources;

public interface SharedResourceListener {
    public void onResourceLoaded(SharedResources.ResourceType type);
}
