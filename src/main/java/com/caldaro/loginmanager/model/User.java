/*
 * Mutable driver record filled in by setters. getName joins the two name parts, and toString
 * returns the display name used by the suggestion list.
 */
package com.caldaro.loginmanager.model;

import java.io.Serializable;

/**
 * A driver from the downloaded user list. The list is stored with ObjectSerializer, hence
 * Serializable. pWord holds the SHA-256 hex of the password.
 */
public class User implements Serializable {
    /**
     * Each field is written only through its setter; fName and lName have no getters and are read
     * only by getName.
     */
    private String uID;
    private String fName;
    private String lName;
    private String pWord;
    private String cardID;
    private String displayName;
    /**
     * Defaults to false when it is never set.
     */
    private boolean ignoreCheckList;

    public String getuID() {
        return uID;
    }

    public void setuID(String uID) {
        this.uID = uID;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public void setlName(String lName) {
        this.lName = lName;
    }

    public String getpWord() {
        return pWord;
    }

    public void setpWord(String pWord) {
        this.pWord = pWord;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean getIgnoreCheckList() {
        return ignoreCheckList;
    }

    public void setIgnoreCheckList(boolean ignoreCheckList) {
        this.ignoreCheckList = ignoreCheckList;
    }

    /**
     * First and last name, e.g. "Jane Citizen".
     */
    public String getName() {
        // A missing part prints as the word null, e.g. "Jane null".
        return fName + " " + lName;
    }

    /**
     * What the typed-user box inserts when a suggestion is picked.
     */
    @Override
    public String toString() {
        // Returns null when no display name is set.
        return displayName;
    }
}
