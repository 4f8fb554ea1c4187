/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package org.meldano.meldano_android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.meldano.gcm.permission.C2D_MESSAGE";
    }
}
