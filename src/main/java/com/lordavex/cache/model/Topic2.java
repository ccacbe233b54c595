package com.lordavex.cache.model;

/**
 * A topic as the local cache keeps it: its id and the time of its last post, as text.
 */
public class Topic2 {
    private int id;
    private String lastPostAddedDate;

    public Topic2(int id, String lastPostAddedDate) {
        this.id = id;
        this.lastPostAddedDate = lastPostAddedDate;
    }

    public int getId() {
        return id;
    }

    public String getLastPostAddedDate() {
        return lastPostAddedDate;
    }
}
