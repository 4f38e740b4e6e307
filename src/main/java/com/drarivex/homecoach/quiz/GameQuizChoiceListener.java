/*
 * Receives a quiz choice's clicks and its first finished layout, identified by choice index.
 */
package com.drarivex.homecoach.quiz;

public interface GameQuizChoiceListener {
    void userClickedQuizChoice(int index);

    public void choiceLayoutCompleted(int index);
}
