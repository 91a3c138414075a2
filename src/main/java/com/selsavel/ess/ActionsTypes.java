package com.selsavel.ess;

/** A vacation type; its spinner shows the text. */
public class ActionsTypes {
    private final String id;
    private final String text;
    private final String fullDay;

    public ActionsTypes(String id, String text, String fullDay) {
        this.id = id;
        this.text = text;
        this.fullDay = fullDay;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}
