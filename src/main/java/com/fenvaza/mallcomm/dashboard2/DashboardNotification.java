/*
 * Carries the id, title and subtitle of one stream entry for display on the dashboard, copied from
 * a DBStream when it is constructed.
 */
package com.fenvaza.mallcomm.dashboard2;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;

public class DashboardNotification {

    private int id = 0;
    private String name = "";
    private String description = "";

    /**
     * Only reachable inside this class; the fields keep their defaults of 0 and empty strings.
     */
    private DashboardNotification() {
        super();
    }

    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    public DashboardNotification(DBStream stream) {
        super();

        name = stream.getTitle();
        description = stream.getSubtitle();
        id = stream.getId();
    }
}
