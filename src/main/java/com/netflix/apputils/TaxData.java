/*
 * Plain data holder for one tax result: an integer amount, a rate, a string field, a geo code and
 * a reference ID, each read and written through getters and setters.
 */
package com.netflix.apputils;

public class TaxData {
    /**
     * Fields are package-private, so classes in this package can read and set them without the
     * accessors.
     */
    int taxAmt;
    Double taxRate;
    String taxCnty;
    Long geoCode;
    Long taxReferenceID;

    /**
     * Leaves taxAmt at 0 and every other field null.
     */
    public TaxData(){
    }

    public TaxData ( int taxAmt, Double taxRate, String taxCnty, Long geoCode, Long taxReferenceID ){
        this.taxAmt = taxAmt;
        this.taxRate = taxRate;
        this.taxCnty = taxCnty;
        this.geoCode = geoCode;
        this.taxReferenceID = taxReferenceID;
    }

    public int getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt ( int taxAmt ){
        this.taxAmt = taxAmt;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate( Double taxRate ){
        this.taxRate = taxRate;
    }

    public String getTaxCnty (){
        return taxCnty;
    }

    public void setTaxCnty ( String taxCnty ){
        this.taxCnty = taxCnty;
    }

    public Long getGeoCode() {
        return geoCode;
    }

    public void setGeoCode ( Long geoCode ){
        this.geoCode = geoCode;
    }

    public Long getTaxReferenceID(){
        return taxReferenceID;
    }

    public void setTaxReferenceID () {
        taxReferenceID = taxReferenceID;
    }

    public void setTaxReferenceID ( Long taxReferenceID ){
        this.taxReferenceID = taxReferenceID;
    }

}
