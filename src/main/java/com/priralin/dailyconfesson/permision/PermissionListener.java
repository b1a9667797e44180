package com.priralin.dailyconfesson.permision;

/**
 * Told by PermissionFragment whether the user granted or denied the storage permission.
 */
public interface PermissionListener {

    void onPermissionGrant();

    void onPermissionDeny();
}
