package com.lanrizo.theorytest.practice.list;

// This class is used to provide data for viewholder of flagged questions item
public class FlaggedQuestionsItem extends PracticeListItem {
    /**
     * -1 is returned by getCount until setCount is called, which lets callers tell "not loaded
     * yet" apart from zero flagged questions.
     */
    private int count = -1;

    public FlaggedQuestionsItem(String title, String subtitle) {
        super(title, subtitle);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
