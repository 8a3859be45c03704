/*
 * Checked Throwable holding a Draft_10 and a preferred size for callers to read.
 */
package org.java_websocket.drafts;

/**
 * It is not an Exception subclass, so catch (Exception) does not catch it.
 */
class IncompleteException extends Throwable {
	private static final long serialVersionUID = 7330519489840500997L;
	final Draft_10 draft;
	private int preferedsize;
	public IncompleteException( Draft_10 draft, int preferedsize ) {
		super();
		this.draft = draft;
		this.preferedsize = preferedsize;
	}
	public int getPreferedSize() {
		return preferedsize;
	}
}
