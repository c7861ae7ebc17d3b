package com.garvotia.bluejaybirdsoundsmp3;

import android.app.Application;

/**
 * Stand-in for the AirBop push-notification service's application class: push notifications
 * are not rebuilt, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
