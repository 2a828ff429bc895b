/*
 * Holds the C2D_MESSAGE permission name for this package as a string constant.
 */
package com.valberix.voicememos;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valberix.voicememos.permission.C2D_MESSAGE";
    }
}
