/*
 * Pairs a password digest with the name of the algorithm that produced it.
 */
package io.lookback.awesome.ddp.rpc;

public class Password {

    /**
     * Algorithm tag used by the CreateUser and Login builders.
     */
    public static final String SHA256_ALGORITHM = "sha-256";

    public final String digest;
    public final String algorithm;

    public Password(String digest, String algorithm) {
        this.digest = digest;
        this.algorithm = algorithm;
    }

}
