/*
 * Exposes one custom permission name as a string constant in a nested permission class.
 */
package com.mellero.apps.papotownclinicdoctor;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String TT_PANGOLIN = "com.mellero.apps.papotownclinicdoctor.openadsdk.permission.TT_PANGOLIN";

        public permission() {
        }
    }
}
