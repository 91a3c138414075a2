package com.selsavel.ess;

/** A vacation type; its spinner shows the text. Whether it is full-day is not read by the app. */
public class ActionsTypes {
    private final String id;
    private final String text;

    public ActionsTypes(String id, String text, String fullDay) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}
