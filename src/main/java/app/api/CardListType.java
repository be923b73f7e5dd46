package app.api;

import reflect.TypeHolder;

import java.util.ArrayList;

import app.model.FleetCardData;

/**
 * A named subclass fixes ArrayList<FleetCardData> in its superclass signature, where the element
 * type survives erasure for Gson.
 */
class CardListType extends TypeHolder<ArrayList<FleetCardData>> {
}
