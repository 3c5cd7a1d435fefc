package com.obsatia.babyzzzlite;

/**
 * Permission name constants for this package. The string must match the manifest declaration.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive Google provided C2D messages.
         */
        public static final String C2D_MESSAGE = "com.obsatia.babyzzzlite.permission.C2D_MESSAGE";
    }
}
