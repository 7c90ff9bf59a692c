package com.fenvebex.common;

import java.io.Serializable;

/**
 * Base of the objects the server hands out: its id and the wall row type it is shown as.
 */
public class FenvebexObject implements Serializable
{
    public String identifier    =null;
    public int WallType         =PublicWallTypes.TYPE_DEFAULT;
}
