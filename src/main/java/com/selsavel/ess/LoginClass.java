package com.selsavel.ess;

/** Created by the tasks; nothing of it is used. */
public class LoginClass {

    public LoginClass() {
    }
}
