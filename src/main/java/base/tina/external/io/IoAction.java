/*
 * Names the three kinds of I/O step: connect, write and close.
 */
package base.tina.external.io;

public enum IoAction {
	CONNECT, WRITE, CLOSE
}
