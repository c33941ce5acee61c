package codx.chunkmill.network;

// Client-side hook through which received S2C menu packets are handed on.
// The handlers do nothing until the client sets them.
// Kept free of Minecraft imports.
public final class CmClientHook {

	@FunctionalInterface
	public interface StateHandler {
		void accept(CmMenuPackets.State state);
	}

	@FunctionalInterface
	public interface OpenHandler {
		void open();
	}

	private static volatile StateHandler handler = state -> {
	};
	private static volatile OpenHandler openHandler = () -> {
	};

	private CmClientHook() {
	}

	public static void setHandler(StateHandler newHandler) {
		handler = newHandler;
	}

	public static void setOpenHandler(OpenHandler newHandler) {
		openHandler = newHandler;
	}

	public static void onState(CmMenuPackets.State state) {
		handler.accept(state);
	}

	public static void onOpen(CmMenuPackets.OpenMenu payload) {
		openHandler.open();
	}
}
