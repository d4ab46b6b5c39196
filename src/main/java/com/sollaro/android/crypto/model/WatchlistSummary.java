/*
 * Holds a watchlist's id, name, sort settings, hidden flag, column and record count as a plain
 * data holder. The constructor stores every argument as given, with no checks, and each field has
 * a matching getter and setter with no side effects.
 */
package com.sollaro.android.crypto.model;

public class WatchlistSummary {
    private String id;
    private String name;
    /**
     * Kept separately from the sortOrder string. Nothing here ties the two values together.
     */
    private int sortOrderID;
    private boolean hidden;
    private int column;
    private String sortOrder;
    private int totalRecords;

    public WatchlistSummary(String id, String name, int sortOrderID, boolean hidden, int column, String sortOrder, int totalRecords) {
        this.id = id;
        this.name = name;
        this.sortOrderID = sortOrderID;
        this.hidden = hidden;
        this.column = column;
        this.sortOrder = sortOrder;
        this.totalRecords = totalRecords;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrderID() {
        return sortOrderID;
    }

    public void setSortOrderID(int sortOrderID) {
        this.sortOrderID = sortOrderID;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }
}
