/*
 * Tracks one pushed symbol: its id, bar mode, a subscription state that starts at INIT, and a
 * field mask with a flag that records when the mask changed.
 */
package com.sollaro.android.crypto.model;

public class PushSymbol {
    public enum PushSymbolState{
        SUBSCRIPTION_REQUESTED,
        SUBSCRIPTION_REQUEST_SENT,
        SUBSCRIBED,
        UNSUBSCRIPTION_REQUESTED,
        UNSUBSCRIPTION_REQUEST_SENT,
        INIT,
    }

    private String symbolId;
    private boolean barMode;
    private PushSymbolState state;
    private int fidsMask = 32736;
    private boolean fidsChanged;

    public PushSymbol(String sid, boolean barMode, int fidsMask)
    {
        this.symbolId = sid;
        this.barMode = barMode;
        this.state = PushSymbolState.INIT;
        fidsChanged = false;
        // This runs after fidsChanged is cleared, so the flag is true right after construction
        // when the passed mask differs from the 32736 default, and false when it equals it.
        setFidsMask(fidsMask);
    }

    public String getSymbolId() {
        return symbolId;
    }

    public void setSymbolId(String symbolId) {
        this.symbolId = symbolId;
    }

    public PushSymbolState getState() {
        return state;
    }

    public void setState(PushSymbolState state) {
        this.state = state;
    }

    public boolean isBarMode() {
        return barMode;
    }

    public void setBarMode(boolean barMode) {
        this.barMode = barMode;
    }

    public String toString()
    {
        return symbolId + " " + barMode + " " + state + " " + fidsMask;
    }

    public int getFidsMask() {
        return fidsMask;
    }

    public void setFidsMask(int fidsMask) {
        // Setting the same mask again leaves the flag as it is; only setFidsChanged clears it.
        if(this.fidsMask!=fidsMask) {
            this.fidsMask = fidsMask;
            fidsChanged = true;
        }
    }

    public boolean isFidsChanged() {
        return fidsChanged;
    }

    public void setFidsChanged(boolean fidsChanged) {
        this.fidsChanged = fidsChanged;
    }
}
