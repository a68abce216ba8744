/*
 * Contract for checking and requesting fine location permission, with a callback for grants.
 */
package de.velravik.mietpreisapp;

public interface IPermissionHandling {
    boolean hasAccessFineLocationPermission();

    void requestFineLocationPermission();

    interface IOnPermissionGranted {
        void onPermissionGranted();
    }
}
