/*
 * Holds int-coded matching criteria: age and height as from/to bounds, plus location, education
 * and income codes. All of them are 0 until set, and none is range-checked. clone() returns a copy
 * that can be edited on its own.
 */
package com.lorsanor.domain;

public class ChooseMate implements Cloneable {
    private int ageFrom;
    private int ageTo;
    private int location;
    private int heightFrom;
    private int heightTo;
    private int education;
    private int income;

    public int getAgeFrom() {
        return ageFrom;
    }

    public void setAgeFrom(int ageFrom) {
        this.ageFrom = ageFrom;
    }

    public int getAgeTo() {
        return ageTo;
    }

    public void setAgeTo(int ageTo) {
        this.ageTo = ageTo;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getHeightFrom() {
        return heightFrom;
    }

    public void setHeightFrom(int heightFrom) {
        this.heightFrom = heightFrom;
    }

    public int getHeightTo() {
        return heightTo;
    }

    public void setHeightTo(int heightTo) {
        this.heightTo = heightTo;
    }

    public int getEducation() {
        return education;
    }

    public void setEducation(int education) {
        this.education = education;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    /**
     * Copies field by field through Object.clone, and since every field is a primitive int the
     * copy shares no state with the original. The class implements Cloneable, so the catch cannot
     * fire and is rethrown as an AssertionError.
     */
    @Override
    public ChooseMate clone() {
        try {
            return (ChooseMate) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
