/*
 * Holds one checklist answer: the question, whether it was ticked and its priority text, all set
 * once in the constructor.
 */
package com.caldaro.loginmanager.model;

/**
 * One checklist question and whether it was ticked. priority is the record's priority text;
 * "3" marks a critical question.
 */
public class QuestionAnswer {
    /**
     * Public and mutable, unlike the other fields, which have only getters.
     */
    public int ID;
    private String question;
    private boolean answer;
    private String priority;

    public QuestionAnswer(int ID, String question, boolean answer, String priority) {
        this.ID = ID;
        this.question = question;
        this.answer = answer;
        this.priority = priority;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isAnswer() {
        return answer;
    }

    public String getPriority() {
        return priority;
    }
}
