/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.elbetor.sickbricks;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elbetor.sickbricks.permission.C2D_MESSAGE";
    }
}
