package com.sollaro.android.crypto.model;

import java.math.BigDecimal;
import java.util.StringTokenizer;

/**
 * Storing single data record (bar, row) of chart, table, etc
 */
public class DataBar
{
    public String date;
    public float close;

    public int currentXPositioin = -1; // zero can be a valid position

    private float[] allValues;

    /**
     * values holds open, high, low and close at indexes 0 to 3, so it needs at least four entries.
     */
    public DataBar(String date, float[] values)
    {
        this.date = date;
        close = values[3];

        allValues = values;
    }

    /**
     * Text before the point of the plain (non-exponent) form of close, e.g. 12.5f gives "12" and
     * 1.0E7f gives "10000000".
     */
    public String getCloseInteger()
    {
        String f = plainClose();
        return f.substring(0, f.indexOf("."));
    }

    /**
     * Keeps the point, so 12.5f gives ".5" and a whole number gives ".0".
     */
    public String getCloseDecimal()
    {
        String f = plainClose();
        return f.substring(f.indexOf("."), f.length());
    }

    private String plainClose()
    {
        BigDecimal d = new BigDecimal(Float.toString(close)).stripTrailingZeros();
        if (d.scale() < 1) d = d.setScale(1);
        return d.toPlainString();
    }

    public float getOpen() { return allValues[0]; }
    public float getHigh() { return allValues[1]; }
    public float getLow(){ return allValues[2];  }
    public float getClose(){ return allValues[3]; }

    public String toString()
    {
        String st = "";
        st = "date >" + date + "< ";
        st +=	"close= >" + close + "<";

        return st;
    }

    public boolean isCorrect()
    {
        // A bar is usable only with a non-blank date and a non-zero close.
        if (!date.toString().trim().equals("") && close != 0) return true;

        return false;
    }

    /**
     * Parses "date;v;v;...". With only a date it returns null. Non-numeric values throw. Fewer
     * than five values after the date leave close at 0. More than seven overflow the six-slot
     * array.
     */
    public static DataBar makeBarFromString(String bar) throws Exception
    {
        StringTokenizer st = new StringTokenizer(bar, ";");
        int i = 0;
        String t, date;
        float[] values = new float[6]; // default full capacity

        date = st.nextToken();

        int allTokensInBar = st.countTokens();
        if(allTokensInBar == 0)  return null;

        // the last token after the date is not parsed
        while (i < allTokensInBar - 1)
        {
            t = st.nextToken();
            values[i] = new Float(t); // throws exception ... and everybody should know
            i++;
        }

        DataBar nbar = new DataBar(date, values);
        return nbar;
    }
}
