package codx.chunkmill.fabric;

import codx.chunkmill.client.CmMenuClient;

import net.fabricmc.api.ClientModInitializer;

// Client entry point: installs the ChunkMill menu client.
public class ChunkMillFabricClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		CmMenuClient.install();
	}
}
