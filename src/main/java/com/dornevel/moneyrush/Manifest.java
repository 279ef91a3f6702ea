/*
 * Holds the package-qualified C2D_MESSAGE permission name as a constant.
 */
package com.dornevel.moneyrush;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.dornevel.moneyrush.permission.C2D_MESSAGE";
    };
}
