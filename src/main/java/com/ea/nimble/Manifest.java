/*
 * Declares the same push messaging permission name inside the com.ea.nimble package.
 */
package com.ea.nimble;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.ea.game.scrabblemattel_bv.permission.C2D_MESSAGE";
    }
}
