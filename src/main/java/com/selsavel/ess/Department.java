/*
 * Holds a department's id and name, both fixed at construction; toString returns the name, so an
 * adapter listing these objects shows the name.
 */
package com.selsavel.ess;

/** A help-desk department; its spinner shows the name. */
public class Department {
    private final String id;
    private final String name;

    public Department(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
