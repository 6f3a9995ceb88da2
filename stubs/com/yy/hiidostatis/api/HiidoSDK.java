/*
 * Stand-in for the Hiido statistics SDK, which no package registry serves: it prints each event
 * that it is given and sends nothing.
 */
package com.yy.hiidostatis.api;

public class HiidoSDK {

    /**
     * Takes one event: its act name and its key-value content.
     */
    public void aefg(String act, dkf content) {
        System.out.println("hiido event " + act + ": " + content);
    }
}
