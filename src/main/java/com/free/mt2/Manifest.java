/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.free.mt2;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.free.mt2.permission.C2D_MESSAGE";
    }
}
