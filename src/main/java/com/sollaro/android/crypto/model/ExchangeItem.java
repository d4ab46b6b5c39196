package com.sollaro.android.crypto.model;

/**
 * An exchange offered to the user: its id (value) and its display text (description).
 */
public class ExchangeItem {
    private String value = "";
    private String description = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
