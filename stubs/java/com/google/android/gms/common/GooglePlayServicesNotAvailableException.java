package com.google.android.gms.common;

/** Stand-in for Google Play services' error: the services are missing (not rebuilt). */
public class GooglePlayServicesNotAvailableException extends Exception {
}
