/*
 * Payload holding the name for a new team in one private field.
 */
package io.lookback.awesome.ddp.rpc;

public class NewTeam {

    private final String name;

    public NewTeam(String name) {
        this.name = name;
    }

}
