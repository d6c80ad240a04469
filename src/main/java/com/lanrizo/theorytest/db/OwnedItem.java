package com.lanrizo.theorytest.db;

/**
 * One purchase recorded in owned_items: the product name, its unique purchase id and the user.
 */
public class OwnedItem {

    private long id;
    private String name;
    private String uniqueId;
    private String userId;

    public OwnedItem(long id, String name, String uniqueId, String userId) {
        this.id = id;
        this.name = name;
        this.uniqueId = uniqueId;
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
