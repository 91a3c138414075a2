/*
 * Mutable holder for one row of data: a TEL_NUM string and six WAGE strings, each with a plain
 * getter and setter. There is no validation, so any field may be null until it is set.
 * PhoneAdapter reads all seven fields when it binds a list row.
 */
package com.selsavel.ess.Helpers;

public class Phone {

    private String TEL_NUM;
    /**
     * WAGE1 to WAGE6 are kept as text rather than numbers, so PhoneAdapter shows whatever
     * formatting they carry unchanged.
     */
    private String WAGE1;
    private String WAGE2;
    private String WAGE3;
    private String WAGE4;
    private String WAGE5;
    private String WAGE6;

    public String getTEL_NUM() {
        return TEL_NUM;
    }

    public void setTEL_NUM(String TEL_NUM) {
        this.TEL_NUM = TEL_NUM;
    }

    public String getWAGE1() {
        return WAGE1;
    }

    public void setWAGE1(String WAGE1) {
        this.WAGE1 = WAGE1;
    }

    public String getWAGE2() {
        return WAGE2;
    }

    public void setWAGE2(String WAGE2) {
        this.WAGE2 = WAGE2;
    }

    public String getWAGE3() {
        return WAGE3;
    }

    public void setWAGE3(String WAGE3) {
        this.WAGE3 = WAGE3;
    }

    public String getWAGE4() {
        return WAGE4;
    }

    public void setWAGE4(String WAGE4) {
        this.WAGE4 = WAGE4;
    }

    public String getWAGE5() {
        return WAGE5;
    }

    public void setWAGE5(String WAGE5) {
        this.WAGE5 = WAGE5;
    }

    public String getWAGE6() {
        return WAGE6;
    }

    public void setWAGE6(String WAGE6) {
        this.WAGE6 = WAGE6;
    }
}
