package com.lanrizo.theorytest.practice.list;

// This class is used to provide data for viewholder of single category item
public class CategoryItem extends PracticeListItem {
    private long id;
    private long topicIndex;
    private boolean locked;
    /**
     * Starts at -1 but the constructor always overwrites it, so the initializer never survives
     * construction.
     */
    private int correct = -1;
    private int answered;

    /**
     * The id is stored but has no getter here; title and subtitle are kept by PracticeListItem.
     */
    public CategoryItem(long id, long topicIndex, String title, String subtitle, boolean locked, int correct, int answered) {
        super(title, subtitle);
        this.id = id;
        this.topicIndex = topicIndex;
        this.locked = locked;
        this.correct = correct;
        this.answered = answered;
    }

    public long getTopicIndex() {
        return topicIndex;
    }

    // The topic index, the id that selections hand to retrieveQuestionsForCategories
    public long getId() {
        return topicIndex;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getCorrect() {
        return correct;
    }

    public int getAnswered() {
        return answered;
    }

    /**
     * Only the answered count can change after construction; topic index, correct and locked stay fixed.
     */
    public void setAnswered(int answered) {
        this.answered = answered;
    }
}
