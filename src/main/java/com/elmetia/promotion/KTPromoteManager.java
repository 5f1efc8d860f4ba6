package com.elmetia.promotion;

import java.util.HashMap;

/** The promotion positions, one per id. */
public class KTPromoteManager {
    private static final HashMap<String, KTPromotePosition> POSITIONS = new HashMap<String, KTPromotePosition>();

    public static synchronized KTPromotePosition positionById(String id) {
        KTPromotePosition position = POSITIONS.get(id);
        if (position == null) {
            position = new KTPromotePosition(id);
            POSITIONS.put(id, position);
        }
        return position;
    }
}
