package com.elmetia.activity;

import com.elmetia.model.PhotoItem;

import java.util.ArrayList;

/** Told which photos the user picked. */
public interface PhotoPickListener {
    void onPhotosPicked(ArrayList<PhotoItem> photos);
}
