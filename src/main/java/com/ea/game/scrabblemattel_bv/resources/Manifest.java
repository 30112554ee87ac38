/*
 * Holds the package-scoped C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.ea.game.scrabblemattel_bv.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ea.game.scrabblemattel_bv.permission.C2D_MESSAGE";
    }
}
