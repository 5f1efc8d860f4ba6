package com.elmetia.res;

import com.kryptanium.util.bitmap.DisplayOptions;
import com.elmetia.core.Constants;
import com.elmetia.sdk.R;

/**
 * The images shown in place of a user's own.
 */
public class DefaultImages {

    /** An avatar: the default head until (or unless) the user's picture arrives. */
    public static DisplayOptions defaultAvatar() {
        return new DisplayOptions(R.drawable.kryptanium_default_icon_head, Constants.AVATAR_SIZE);
    }
}
