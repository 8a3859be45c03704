/*
 * Field-less marker event; its type alone signals a successful signup.
 */
package io.lookback.awesome.ddp.event;

public class SignupSucceededEvent {
}
