/*
 * Holds one checklist's answers as four QuestionAnswer lists, together with the ids of a vehicle
 * and two trailers and a long date. The constructor creates every list empty, so callers can add
 * answers straight away.
 */
package com.caldaro.loginmanager.model;

import java.util.ArrayList;
import java.util.List;

public class CheckListQnnaire {
    public List<QuestionAnswer> defaultList;
    public List<QuestionAnswer> vehicleList;
    public List<QuestionAnswer> trailerAList;
    public List<QuestionAnswer> trailerBList;

    public String vehicleId;
    public String trailerAId;
    public String trailerBId;

    public long date;

    public CheckListQnnaire() {

        // Set up the lists
        defaultList = new ArrayList<>();
        vehicleList = new ArrayList<>();
        trailerAList = new ArrayList<>();
        trailerBList = new ArrayList<>();

    }
}
