package com.lanrizo.theorytest.auxiliary;

import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.questions.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the personal trainer's question set: questions that need review first (lowest correct
 * attempts first), then the unanswered ones in random order. Both come from unlocked categories
 * only, so the set is empty only when no unlocked question exists.
 */
public class QuestionLoader {

    public static List<Question> loadQuestions(TheoryDatabase database) {
        List<Question> questions = new ArrayList<>(database.questionsNeedingReview());
        questions.addAll(database.randomUnansweredQuestions());
        return questions;
    }
}
