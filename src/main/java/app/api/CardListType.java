/*
 * Subclasses TypeToken so Gson can read a JSON array into an ArrayList of FleetCardData.
 */
package app.api;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.model.FleetCardData;

class CardListType extends TypeToken<ArrayList<FleetCardData>> {
}
