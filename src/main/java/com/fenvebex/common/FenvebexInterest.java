/*
 * Serializable record of one interest catalogue entry: its ids, name, group, radio group and group
 * sort order, plus a search flag.
 */
package com.fenvebex.common;

import java.io.Serializable;

/**
 * One entry of the interest catalogue.
 */
public class FenvebexInterest implements Serializable
{
    public String identifier        =null;
    public Integer InterestId       =null;
    public String Name              =null;
    public String Group             =null;
    public String RadioGroup        =null;
    public Integer GroupSortOrder   =null;
    /**
     * Starts false, so an entry is not searchable until this is set.
     */
    public boolean SearchEnabled    =false;
}
