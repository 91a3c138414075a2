/*
 * Holds a request's id, name and owning department's id, all fixed at construction; toString gives
 * the name to adapters.
 */
package com.selsavel.ess;

/** A help-desk request of one department; its spinner shows the name. */
public class OrderRequest {
    private final String id;
    private final String name;
    private final String departmentId;

    public OrderRequest(String id, String name, String departmentId) {
        this.id = id;
        this.name = name;
        this.departmentId = departmentId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Lets a list of requests be matched to the department each one belongs to.
     */
    public String getDepartmentId() {
        return departmentId;
    }

    @Override
    public String toString() {
        return name;
    }
}
