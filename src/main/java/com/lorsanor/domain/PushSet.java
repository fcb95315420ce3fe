/*
 * Holds a timeFrom/timeTo pair of ints and three boolean switches named open, sound and vibrate,
 * in a plain mutable holder. Everything starts at 0 or false, and nothing checks the order or
 * range of the pair.
 */
package com.lorsanor.domain;

public class PushSet {
    private int timeFrom;
    private int timeTo;
    private boolean open;
    private boolean sound;
    private boolean vibrate;

    public int getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(int timeFrom) {
        this.timeFrom = timeFrom;
    }

    public int getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(int timeTo) {
        this.timeTo = timeTo;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

}
