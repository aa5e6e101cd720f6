/*
 * Declares the permission name string under which the app receives Maps data.
 */
package com.alsanix.android;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.alsanix.android.app1033.permission.MAPS_RECEIVE";
  }
}
