/*
 * Forwards Fabric's command registration, player join and disconnect, server start, server
 * stopping and end-of-tick events to the loader-independent handlers in ChunkMillCommon, then logs
 * that the Fabric side has loaded.
 */
package codx.chunkmill.fabric;

import codx.chunkmill.ChunkMillCommon;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public class ChunkMillFabric implements ModInitializer {
	@Override
	public void onInitialize() {
		CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
				ChunkMillCommon.registerCommands(dispatcher));

		// The join and disconnect handlers pass on only the server, not the connecting or leaving
		// player.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				ChunkMillCommon.onPlayerJoin(server));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				ChunkMillCommon.onPlayerDisconnect(server));

		ServerLifecycleEvents.SERVER_STARTED.register(ChunkMillCommon::onServerStarted);
		// The stopping handler drops the server argument because ChunkMillCommon.onServerStopping
		// takes none.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> ChunkMillCommon.onServerStopping());
		ServerTickEvents.END_SERVER_TICK.register(ChunkMillCommon::onServerTick);

		ChunkMillCommon.logLoaded("Fabric");
	}
}
