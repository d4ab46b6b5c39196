/*
 * Carries one notification limit as strings plus an optional Symbol, and can be passed between
 * Android components as a Parcelable. writeToParcel writes fourteen strings and then the symbol.
 * The Parcel constructor reads them back in exactly that order, so a field added to one must be
 * added at the same position in the other. preparedNfValue is not parcelled and comes back null.
 * Several setters and getters share the private nfValueString.
 */
package com.sollaro.android.crypto.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Limit implements Parcelable
{
    public String nfID = "";
    public String nfNotifyID = "";
    public String nfType = "";
    public String nfTypeExt = "";
    private String nfValueString = "";
    /**
     * Unlike the other string fields it has no default, so it stays null until setPreparedNfValue
     * is called.
     */
    private String preparedNfValue;
    public String comment = "";
    public String nfDestination = "";
    public String nfStatus = "";
    public String nfRealTime = "";
    public String nfAutoInactivate = "" ;
    public String id = "";
    public String languageID = "";
    public Symbol symbol;

    /**
     * Lower and upper values, empty by default; they are parcelled but left out of toString.
     */
    private String createValueLower = "";
    private String createValueUpper = "";

    /**
     * Leaves every field at its default: empty strings, a null symbol and a null prepared value.
     */
    public Limit ()
    {
    }

    /**
     * Reads fields in the order writeToParcel wrote them; comment follows languageID here too, not
     * where it is declared.
     */
    protected Limit(Parcel in) {
        nfID = in.readString();
        nfNotifyID = in.readString();
        nfType = in.readString();
        nfTypeExt = in.readString();
        nfValueString = in.readString();
        nfDestination = in.readString();
        nfStatus = in.readString();
        nfRealTime = in.readString();
        nfAutoInactivate = in.readString();
        id = in.readString();
        languageID = in.readString();
        comment = in.readString();
        createValueLower = in.readString();
        createValueUpper = in.readString();
        // The symbol is read last with Symbol's class loader, matching the writeValue call at the
        // end of writeToParcel.
        symbol = (Symbol) in.readValue(Symbol.class.getClassLoader());
    }

    public String getNfValueString()
    {
        return nfValueString;
    }

    public void setNfValueString(String nfValueString)
    {
        this.nfValueString = nfValueString;
    }

    public String getPreparedNfValue() {
        return preparedNfValue;
    }

    public void setPreparedNfValue(String preparedNfValue) {
        this.preparedNfValue = preparedNfValue;
    }

    public String getNfID() { return nfID; }

    public void setNfID(String nfID) { this.nfID = nfID; }

    public String getNfNotifyID() { return nfNotifyID; }

    public void setNfNotifyID(String nfNotifyID) { this.nfNotifyID = nfNotifyID; }

    public String getNfType() {
        return nfType;
    }

    public void setNfType(String nfType) {
        this.nfType = nfType;
    }

    public String getNfTypeExt() {
        return nfTypeExt;
    }

    public void setNfTypeExt(String nfTypeExt) {
        this.nfTypeExt = nfTypeExt;
    }

    public String getNfDestination() {
        return nfDestination;
    }

    public void setNfDestination(String nfDestination) {
        this.nfDestination = nfDestination;
    }

    public String getNfStatus()
    {
        return nfStatus;
    }

    public void setNfStatus(String nfStatus)
    {
        this.nfStatus = nfStatus;
    }

    public String getNfRealTime()
    {
        return nfRealTime;
    }

    public void setNfRealTime(String nfRealTime)
    {
        this.nfRealTime = nfRealTime;
    }

    public String getNfAutoInactivate()
    {
        return nfAutoInactivate;
    }

    public void setNfAutoInactivate(String nfAutoInactivate)
    {
        this.nfAutoInactivate = nfAutoInactivate;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getLanguageID()
    {
        return languageID;
    }

    public void setLanguageID(String languageID)
    {
        this.languageID = languageID;
    }

    public String getComment()
    {
         return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }


    public void setCreateValueLower(String createValueLower)
    {
        this.createValueLower = createValueLower;
    }

    public String getCreateValueLower()
    {
        return createValueLower;
    }

    public void setCreateValueUpper(String createValueUpper)
    {
        this.createValueUpper = createValueUpper;
    }

    public String getCreateValueUpper()
    {
        return createValueUpper;
    }

    /**
     * This setter and setNfValueByUserInput both store the string unchanged in nfValueString, the
     * same field read by getNfValue and getNfValueString.
     */
    public void setNfValueByTTWS(String s)
    {
        nfValueString = s;
    }

    public void setNfValueByUserInput(String s)
    {
        nfValueString = s;
    }

    public String getNfValue()
    {
        return getNfValueString();
    }

    /**
     * Prints fields separated by spaces after a "limit: " prefix; the symbol, the prepared value
     * and the create values are not included.
     */
    public String toString()
    {
        String str = "";
        str = "limit: ";
        str += nfID + " ";
        str += nfNotifyID + " ";
        str += nfType + " ";
        str += nfTypeExt + " ";
        str += nfValueString + " ";
        str += nfDestination+ " ";
        str += nfStatus + " ";
        str += nfRealTime + " "  ;
        str += nfAutoInactivate + " ";
        str += id + " " ;
        str += languageID + " ";
        str += comment;

        return str;
    }




    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nfID);
        dest.writeString(nfNotifyID);
        dest.writeString(nfType);
        dest.writeString(nfTypeExt);
        dest.writeString(nfValueString);
        dest.writeString(nfDestination);
        dest.writeString(nfStatus);
        dest.writeString(nfRealTime);
        dest.writeString(nfAutoInactivate);
        dest.writeString(id);
        dest.writeString(languageID);
        dest.writeString(comment);
        dest.writeString(createValueLower);
        dest.writeString(createValueUpper);
        // writeValue stores a null symbol as null, and readValue returns it as null.
        dest.writeValue(symbol);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are reported.
        return 0;
    }

    /**
     * Android uses this factory to rebuild a Limit through the Parcel constructor, or to make
     * typed arrays.
     */
    public static final Creator<Limit> CREATOR = new Creator<Limit>() {
        @Override
        public Limit createFromParcel(Parcel in) {
            return new Limit(in);
        }

        @Override
        public Limit[] newArray(int size) {
            return new Limit[size];
        }
    };
}
