/*
 * Opens the menu on the client only after the server replies with state. requestAndOpen marks an
 * open as pending and sends a Request, and each incoming State either refreshes an open
 * CmMenuScreen or, if an open is pending, creates one. install must run first, because it
 * registers both handlers.
 */
package codx.chunkmill.client;

import codx.chunkmill.network.CmClientHook;
import codx.chunkmill.network.CmMenuPackets;
import codx.codxlib.api.network.CodxNetwork;

import net.minecraft.client.Minecraft;

public final class CmMenuClient {
    /**
     * A State that arrives unrequested while no menu is open is ignored.
     */
    private static boolean awaitingOpen;

    private CmMenuClient() {}

    public static void install() {
        CmClientHook.setHandler(CmMenuClient::onState);
        CmClientHook.setOpenHandler(CmMenuClient::requestAndOpen);
    }

    public static void requestAndOpen() {
        awaitingOpen = true;
        CodxNetwork.sendToServer(new CmMenuPackets.Request());
    }

    private static void onState(CmMenuPackets.State state) {
        Minecraft mc = Minecraft.getInstance();
        // Screen changes are deferred to the client thread through Minecraft.execute.
        mc.execute(() -> {
            if (mc.screen instanceof CmMenuScreen screen) {
                screen.applyState(state);
            } else if (awaitingOpen) {
                awaitingOpen = false;
                // The screen that was open becomes the menu's parent.
                mc.setScreen(new CmMenuScreen(mc.screen, state));
            }
        });
    }
}
