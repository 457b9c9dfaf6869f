/*
 * Holds the filter a session is built with; Session uses it as both encoder and decoder.
 */
package base.tina.external.io;

/**
 * What a connection is opened with: the filter of its session.
 */
public class Options {

	public final ProtocolFilter filter;

	public Options(ProtocolFilter filter) {
		this.filter = filter;
	}
}
