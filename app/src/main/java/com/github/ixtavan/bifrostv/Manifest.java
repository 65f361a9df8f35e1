/*
 * Holds one permission name string as a compile-time constant, nested under permission.
 */
package com.github.ixtavan.bifrostv;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.github.ixtavan.bifrostv.permission.C2D_MESSAGE";
    }
}
