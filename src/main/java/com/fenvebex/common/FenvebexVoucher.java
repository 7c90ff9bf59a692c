/*
 * Serializable voucher record holding a nickname, coordinates, identifier, image, validity range
 * and description as strings, plus a display distance, a used flag that starts false, and an
 * attached place profile in poiprofile.
 */
package com.fenvebex.common;

import java.io.Serializable;

public class FenvebexVoucher extends FenvebexObject implements Serializable
{
    public  String nickname             =null;
    public  String geo_lat              =null;
    public  String geo_lng              =null;
    public  String voucherIdentifier    =null;
    public  String voucherImage         =null;
    public  String voucherValidFrom     =null;
    public  String voucherValidThru     =null;
    public  String voucherDescription   =null;
    public  String distanceString       =null;
    public  boolean used                =false;
    public FenvebexCustomer poiprofile = null;
}
