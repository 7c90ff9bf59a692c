/*
 * Serializable tooltip record with its text, a URL and a transparency value, all as strings.
 */
package com.fenvebex.common;

import java.io.Serializable;

public class FenvebexTooltip extends FenvebexObject implements Serializable
{
    public String ITooltip;
    public String Url;
    public String Transparency;
}
