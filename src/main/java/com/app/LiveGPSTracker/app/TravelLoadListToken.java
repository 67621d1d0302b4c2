/*
 * Captures ArrayList<TravelManager.LoadTravel> as a generic type so Gson can deserialize such
 * lists.
 */
package com.app.LiveGPSTracker.app;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class TravelLoadListToken extends TypeToken<ArrayList<TravelManager.LoadTravel>> {
}
