/*
 * Registers the eight serverbound menu receivers and the two clientbound payloads through
 * CodxNetwork, and assembles the State snapshot on the server. Changes to settings, tasks and
 * rules are saved with ChunkMillCommon.persistState after they succeed, whereas run and
 * pause/resume/cancel commands change only the engine's live state. sendState flattens tasks and
 * rules into pipe-joined strings, orders rules by id, lists the server's dimensions and reports
 * whether the recipient may edit.
 */
package codx.chunkmill.network;

import codx.chunkmill.ChunkMillCommon;
import codx.chunkmill.pregen.PregenEngine;
import codx.chunkmill.pregen.PregenTask;
import codx.chunkmill.pregen.Shape;
import codx.chunkmill.pregen.ThrottleMode;
import codx.chunkmill.schedule.ScheduleRule;
import codx.chunkmill.util.ModUtil;
import codx.codxlib.api.network.CodxNetwork;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.Level;

// Wires ChunkMill's menu C2S receivers and the server menu-state sender through
// CodxNetwork. Every receiver checks edit permission and answers with a fresh state.
public final class CmNetworking {
	// Command level that allows editing through the menu.
	private static final Permission OP_LEVEL = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);

	private CmNetworking() {
	}

	/**
	 * The Request receiver performs no permission check, so any player can read the state; canEdit
	 * only sets the flag that goes into it.
	 */
	public static void register() {
		CodxNetwork.registerServerbound(CmMenuPackets.Request.TYPE, CmMenuPackets.Request.CODEC,
			(payload, sender) -> sendState(sender));
		CodxNetwork.registerServerbound(CmMenuPackets.Settings.TYPE, CmMenuPackets.Settings.CODEC,
			CmNetworking::onSettings);
		CodxNetwork.registerServerbound(CmMenuPackets.AddTask.TYPE, CmMenuPackets.AddTask.CODEC,
			CmNetworking::onAddTask);
		CodxNetwork.registerServerbound(CmMenuPackets.RemoveTask.TYPE, CmMenuPackets.RemoveTask.CODEC,
			CmNetworking::onRemoveTask);
		CodxNetwork.registerServerbound(CmMenuPackets.RunTask.TYPE, CmMenuPackets.RunTask.CODEC,
			CmNetworking::onRunTask);
		CodxNetwork.registerServerbound(CmMenuPackets.Control.TYPE, CmMenuPackets.Control.CODEC,
			CmNetworking::onControl);
		CodxNetwork.registerServerbound(CmMenuPackets.AddRule.TYPE, CmMenuPackets.AddRule.CODEC,
			CmNetworking::onAddRule);
		CodxNetwork.registerServerbound(CmMenuPackets.RemoveRule.TYPE, CmMenuPackets.RemoveRule.CODEC,
			CmNetworking::onRemoveRule);

		CodxNetwork.registerClientbound(CmMenuPackets.State.TYPE, CmMenuPackets.State.CODEC, CmClientHook::onState);
		// Clientbound payloads are routed into CmClientHook, whose handlers do nothing until the
		// client installs them.
		CodxNetwork.registerClientbound(CmMenuPackets.OpenMenu.TYPE, CmMenuPackets.OpenMenu.CODEC, CmClientHook::onOpen);
	}

	/**
	 * Switches and numbers are applied as sent. Timezone and throttle mode are each wrapped in
	 * their own try block, so one invalid value is skipped without blocking the other settings.
	 */
	private static void onSettings(CmMenuPackets.Settings payload, ServerPlayer sender) {
		if (canEdit(sender)) {
			ModUtil.setEnabled(payload.engineEnabled());
			ModUtil.setAutoPauseWhilePlayersOnline(payload.autoPause());
			ModUtil.setSchedulerEnabled(payload.scheduler());
			try {
				// ZoneId.of acts only as validation here: "UTC" passes, while "not-a-zone" throws
				// and leaves the stored timezone unchanged.
				ZoneId.of(payload.timezone());
				ModUtil.setTimezone(payload.timezone());
			} catch (Exception ignored) {
			}
			try {
				ModUtil.setThrottleMode(ThrottleMode.parse(payload.throttleMode()));
			} catch (Exception ignored) {
			}
			ModUtil.setTargetMillisPerTick(payload.mspt());
			ModUtil.setChunksPerTick(payload.chunksPerTick());
			ModUtil.setMaxConcurrent(payload.maxConcurrent());
			// Saves even when the timezone or throttle value was skipped.
			ChunkMillCommon.persistState();
		}
		sendState(sender);
	}

	private static void onAddTask(CmMenuPackets.AddTask payload, ServerPlayer sender) {
		if (canEdit(sender)) {
			try {
				// An IllegalArgumentException from parsing the shape or building or storing the
				// task drops the request without saving.
				PregenEngine.putTask(new PregenTask(payload.name(), payload.dimension(), Shape.parse(payload.shape()),
					payload.centerX(), payload.centerZ(), payload.radius()));
				ChunkMillCommon.persistState();
			} catch (IllegalArgumentException ignored) {
			}
		}
		sendState(sender);
	}

	private static void onRemoveTask(CmMenuPackets.RemoveTask payload, ServerPlayer sender) {
		// Because of short-circuit evaluation, removeTask runs only for editors, and the state is
		// saved only when the engine reports that it removed something.
		if (canEdit(sender) && PregenEngine.removeTask(payload.name())) {
			ChunkMillCommon.persistState();
		}
		sendState(sender);
	}

	private static void onRunTask(CmMenuPackets.RunTask payload, ServerPlayer sender) {
		if (canEdit(sender)) {
			MinecraftServer server = sender.level().getServer();
			// Without a server the run request is skipped, and the state is still sent.
			if (server != null) {
				PregenEngine.run(server, payload.name());
			}
		}
		sendState(sender);
	}

	private static void onControl(CmMenuPackets.Control payload, ServerPlayer sender) {
		if (canEdit(sender)) {
			switch (payload.action()) {
				case "pause" -> PregenEngine.pause();
				case "resume" -> PregenEngine.resume();
				case "cancel" -> PregenEngine.cancel();
				// Any action other than the three listed is ignored.
				default -> {
				}
			}
		}
		sendState(sender);
	}

	private static void onAddRule(CmMenuPackets.AddRule payload, ServerPlayer sender) {
		if (canEdit(sender)) {
			try {
				String action = ScheduleRule.normalizeAction(payload.action());
				// A null or blank task becomes null; otherwise it is trimmed, so " nether "
				// becomes "nether".
				String task = payload.task() == null || payload.task().isBlank() ? null : payload.task().trim();
				// A "run" rule must name a task that exists; otherwise nothing is added or saved.
				if (action.equals("run") && (task == null || PregenEngine.getTask(task).isEmpty())) {
					// The state is sent here because the early return skips the send at the end of
					// the method.
					sendState(sender);
					return;
				}
				ModUtil.addRule(payload.time(), action, task, payload.days());
				ChunkMillCommon.persistState();
			} catch (IllegalArgumentException ignored) {
			}
		}
		sendState(sender);
	}

	private static void onRemoveRule(CmMenuPackets.RemoveRule payload, ServerPlayer sender) {
		if (canEdit(sender) && ModUtil.removeRule(payload.id())) {
			ChunkMillCommon.persistState();
		}
		sendState(sender);
	}

	private static void sendState(ServerPlayer player) {
		List<String> tasks = new ArrayList<>();
		for (PregenTask task : PregenEngine.getTasks()) {
			// Each entry takes the form name|dimension|shape token|centerX|centerZ|radius, for
			// example a|minecraft:overworld|<token>|0|0|100.
			tasks.add(task.name() + "|" + task.dimensionId() + "|" + task.shape().token() + "|" + task.centerX()
				+ "|" + task.centerZ() + "|" + task.radius());
		}
		List<String> rules = new ArrayList<>();
		// Rules are sorted by id so the menu order is stable. A missing task becomes an empty
		// field, so rule 3 without a task reads 3|<time>|<action>||<days>.
		ModUtil.getRules().stream()
			.sorted(Comparator.comparingInt(ScheduleRule::id))
			.forEach(rule -> rules.add(rule.id() + "|" + rule.timeString() + "|" + rule.action() + "|"
				+ (rule.taskName() == null ? "" : rule.taskName()) + "|" + rule.daysString()));
		List<String> dimensions = new ArrayList<>();
		MinecraftServer server = player.level().getServer();
		if (server != null) {
			// Dimension ids are sent as strings such as minecraft:overworld; the list stays empty
			// when there is no server.
			for (ResourceKey<Level> key : server.levelKeys()) {
				dimensions.add(key.identifier().toString());
			}
		}
		// A missing active task is sent as "" because State writes this field with writeUtf, which
		// needs a non-null string.
		String runTask = PregenEngine.getActiveTaskName();
		CmMenuPackets.State state = new CmMenuPackets.State(ModUtil.isEnabled(),
			ModUtil.isAutoPauseWhilePlayersOnline(), ModUtil.isSchedulerEnabled(), ModUtil.getTimezone(),
			ModUtil.getThrottleMode().token(), ModUtil.getTargetMillisPerTick(), ModUtil.getChunksPerTick(),
			ModUtil.getMaxConcurrent(), canEdit(player), tasks, rules, dimensions, PregenEngine.getQueue(),
			runTask == null ? "" : runTask, PregenEngine.getActiveCompleted(), PregenEngine.getActiveTotal(),
			PregenEngine.isExplicitPaused(), PregenEngine.getChunksPerSecond(), PregenEngine.getEtaSeconds());
		CodxNetwork.sendToPlayer(player, state);
	}

	// Operators may edit; so may the owner of a singleplayer world.
	private static boolean canEdit(ServerPlayer player) {
		// Players with the gamemaster command level may always edit.
		if (player.permissions().hasPermission(OP_LEVEL)) {
			return true;
		}
		MinecraftServer server = player.level().getServer();
		// Otherwise only the owner of a singleplayer world may edit, and nobody may when no server
		// is available.
		return server != null && server.isSingleplayerOwner(player.nameAndId());
	}
}
