package com.lanrizo.theorytest.practice.list;

// a base class which is extended by classes used as data for viewholder objects
public class PracticeListItem {
    private String title;
    private String subtitle;

    /**
     * Title and subtitle are fixed at construction; subclasses add their own mutable state.
     */
    public PracticeListItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
