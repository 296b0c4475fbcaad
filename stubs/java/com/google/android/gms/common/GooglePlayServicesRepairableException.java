package com.google.android.gms.common;

/** Stand-in for Google Play services' error: the services need a repair (not rebuilt). */
public class GooglePlayServicesRepairableException extends Exception {
}
