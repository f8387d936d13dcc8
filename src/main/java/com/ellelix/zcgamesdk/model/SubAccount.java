package com.ellelix.zcgamesdk.model;

/** The account the player signed in with. */
public class SubAccount {
    /**
     * Fixed at construction and never changed; it may be null.
     */
    private final String id;

    public SubAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
