/*
 * Holds a role as strings that can only be written, one setter per field. toString is the only way
 * the values leave the object: it prints every field by name, null ones included, on one line.
 */
package com.ellelix.zcgamesdk.model;

/** The player's role, reported to the SDK when it enters, is created or levels up. */
public class GameRoleInfo {
    private String role;
    private String role_id;
    private String game_name;
    private String zone;
    private String zone_id;
    private String role_level;
    private String balance;

    public void setRole(String role) {
        this.role = role;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setZone_id(String zone_id) {
        this.zone_id = zone_id;
    }

    public void setRole_level(String role_level) {
        this.role_level = role_level;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        // Fields are joined with ", " in declaration order, so a run such as "zone_id=3,
        // role_level=12" can be matched as one substring of the line reportRoleInfo logs.
        return "GameRoleInfo{role=" + role + ", role_id=" + role_id + ", game_name=" + game_name + ", zone=" + zone
                + ", zone_id=" + zone_id + ", role_level=" + role_level + ", balance=" + balance + "}";
    }
}
