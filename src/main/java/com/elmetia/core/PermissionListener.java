package com.elmetia.core;

/** Told whether a runtime permission was granted (explanation: whether the user should be told why it is needed). */
public abstract class PermissionListener {
    private final String permission;

    public PermissionListener(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    public abstract void onResult(boolean granted, boolean explanation);
}
