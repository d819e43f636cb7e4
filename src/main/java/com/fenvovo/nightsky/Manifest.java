/*
 * Holds the maps receive permission name as a string constant.
 */
package com.fenvovo.nightsky;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.fenvovo.thenightskylite.permission.MAPS_RECEIVE";
  }
}
