package com.obtefen.aurora;

/**
 * Permission names declared in the application manifest.
 */

public final class Manifest {

    public static final class permission {
        /**
         * Must match the permission name declared in the manifest exactly.
         */
        public static final String C2D_MESSAGE = "com.obtefen.aurora.permission.C2D_MESSAGE";
    }

}
