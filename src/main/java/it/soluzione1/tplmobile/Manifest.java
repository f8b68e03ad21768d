/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package it.soluzione1.tplmobile;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="it.soluzione1.tplmobile.permission.C2D_MESSAGE";
  }
}
