/*
 * Stand-in for the push backend, which cannot be had: one program that serves, on 127.0.0.1,
 * the push server's socket protocol (PushServer) and the push HTTP API with its operator
 * endpoints (ApiServer), over one in-memory state (StubState). Not part of the SDK.
 *
 * Arguments: [socketPort (5226)] [httpPort (8889)] [--plain (decline encryption)]
 */
package stubs;

public final class PushStub {

	public final StubState state = new StubState();
	public final ApiServer api = new ApiServer(state);
	public PushServer push;

	/** Port 0 takes a free port: see push.port() and api.port(). */
	public PushStub start(int socketPort, int httpPort, boolean encrypt) throws Exception {
		push = new PushServer(state, encrypt);
		push.start(socketPort);
		api.start(httpPort);
		return this;
	}

	public void stop() {
		api.stop();
		push.stop();
	}

	public static void main(String[] args) throws Exception {
		int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 5226;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8889;
		boolean encrypt = !(args.length > 2 && "--plain".equals(args[2]));
		new PushStub().start(socketPort, httpPort, encrypt);
		System.out.println("[stub] push server 127.0.0.1:" + socketPort + (encrypt ? " (encrypted)" : " (plain)")
				+ ", HTTP API and operator 127.0.0.1:" + httpPort);
	}
}
