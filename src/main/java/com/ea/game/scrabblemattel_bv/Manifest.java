/*
 * Holds the push messaging permission name as a constant for this package.
 */
package com.ea.game.scrabblemattel_bv;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.ea.game.scrabblemattel_bv.permission.C2D_MESSAGE";
    }
}
