/*
 * Serializable holder for a list of tooltips, null until a caller assigns it.
 */
package com.fenvebex.common;

import java.io.Serializable;
import java.util.ArrayList;

public class FenvebexTooltipWrapper implements Serializable
{
	public ArrayList<FenvebexTooltip> Tooltips=null;
}
