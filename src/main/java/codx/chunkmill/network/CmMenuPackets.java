/*
 * Defines the custom payloads of the ChunkMill menu, each with a type id under the chunkmill
 * namespace and a StreamCodec. Request and OpenMenu carry no fields and use unit codecs that put
 * no bytes on the wire. Every other payload writes its fields through a private write method and
 * rebuilds them in a private static read that must consume the same fields in the same order.
 * String lists travel through writeStrings and readStrings as a VarInt count followed by the
 * strings.
 */
package codx.chunkmill.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Menu payloads shared by client and server.
// State carries the whole menu snapshot and is re-sent after every menu request.
public final class CmMenuPackets {
	private CmMenuPackets() {
	}

	/**
	 * Builds the type id as chunkmill:<path>; for example, "menu_request" gives
	 * chunkmill:menu_request. Client and server can tell payloads apart only while every path
	 * passed here stays distinct.
	 */
	private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> mkType(String path) {
		return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("chunkmill", path));
	}

	// C2S: player wants the menu.
	public record Request() implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Request> TYPE = mkType("menu_request");
		/**
		 * StreamCodec.unit encodes nothing and decodes to this one shared instance, which works
		 * because the record holds no state.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.unit(new Request());

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	// S2C: server tells the client to open the menu screen.
	public record OpenMenu() implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<OpenMenu> TYPE = mkType("menu_open");
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenMenu> CODEC = StreamCodec.unit(new OpenMenu());

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	// S2C: menu snapshot; tasks and rules are pipe-encoded string lists.
	public record State(boolean engineEnabled, boolean autoPause, boolean scheduler, String timezone,
		String throttleMode, int mspt, int chunksPerTick, int maxConcurrent, boolean canEdit,
		List<String> tasks, List<String> rules, List<String> dimensions, List<String> queue,
		String runTask, long runCompleted, long runTotal, boolean runPaused, double runRate,
		long runEta) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<State> TYPE = mkType("menu_state");
		/**
		 * ofMember pairs the instance write method as encoder with the static read method as
		 * decoder.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.ofMember(
			(state, buf) -> state.write(buf),
			buf -> read(buf));

		/**
		 * The field order here is the wire format: read must take the same nineteen values in
		 * exactly this sequence, or every later field decodes from the wrong bytes.
		 */
		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeBoolean(engineEnabled);
			buf.writeBoolean(autoPause);
			buf.writeBoolean(scheduler);
			buf.writeUtf(timezone);
			buf.writeUtf(throttleMode);
			// VarInt encoding keeps small non-negative values short, so a value such as 50 fits in
			// one byte, while a negative value takes five.
			buf.writeVarInt(mspt);
			buf.writeVarInt(chunksPerTick);
			buf.writeVarInt(maxConcurrent);
			buf.writeBoolean(canEdit);
			writeStrings(buf, tasks);
			writeStrings(buf, rules);
			writeStrings(buf, dimensions);
			writeStrings(buf, queue);
			buf.writeUtf(runTask);
			buf.writeVarLong(runCompleted);
			buf.writeVarLong(runTotal);
			buf.writeBoolean(runPaused);
			// The rate is written as a full 8-byte double because it is fractional, unlike the
			// VarLong counters around it.
			buf.writeDouble(runRate);
			buf.writeVarLong(runEta);
		}

		/**
		 * Java evaluates constructor arguments left to right, so each read lines up with the field
		 * at the same position in write. Reordering the record components on one side only shifts
		 * every later value.
		 */
		private static State read(RegistryFriendlyByteBuf buf) {
			return new State(
				buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readUtf(), buf.readUtf(),
				buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
				readStrings(buf), readStrings(buf), readStrings(buf), readStrings(buf),
				buf.readUtf(), buf.readVarLong(), buf.readVarLong(), buf.readBoolean(),
				buf.readDouble(), buf.readVarLong());
		}

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	// C2S: settings changed in the menu.
	public record Settings(boolean engineEnabled, boolean autoPause, boolean scheduler, String timezone,
		String throttleMode, int mspt, int chunksPerTick, int maxConcurrent) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Settings> TYPE = mkType("menu_settings");
		public static final StreamCodec<RegistryFriendlyByteBuf, Settings> CODEC = StreamCodec.ofMember(
			(p, buf) -> p.write(buf),
			buf -> read(buf));

		/**
		 * Uses the same order and encodings as the first eight fields of State.
		 */
		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeBoolean(engineEnabled);
			buf.writeBoolean(autoPause);
			buf.writeBoolean(scheduler);
			buf.writeUtf(timezone);
			buf.writeUtf(throttleMode);
			buf.writeVarInt(mspt);
			buf.writeVarInt(chunksPerTick);
			buf.writeVarInt(maxConcurrent);
		}

		private static Settings read(RegistryFriendlyByteBuf buf) {
			return new Settings(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readUtf(),
				buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
		}

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * C2S: creates a task. The shape travels as a string and is turned into a Shape only on the
	 * server.
	 */
	public record AddTask(String name, String dimension, String shape, int centerX, int centerZ,
		int radius) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<AddTask> TYPE = mkType("menu_task_add");
		public static final StreamCodec<RegistryFriendlyByteBuf, AddTask> CODEC = StreamCodec.ofMember(
			(p, buf) -> p.write(buf),
			buf -> read(buf));

		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeUtf(name);
			buf.writeUtf(dimension);
			buf.writeUtf(shape);
			buf.writeVarInt(centerX);
			buf.writeVarInt(centerZ);
			buf.writeVarInt(radius);
		}

		private static AddTask read(RegistryFriendlyByteBuf buf) {
			return new AddTask(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readVarInt(),
				buf.readVarInt(), buf.readVarInt());
		}

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * C2S: removes the task with this name.
	 */
	public record RemoveTask(String name) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<RemoveTask> TYPE = mkType("menu_task_remove");
		public static final StreamCodec<RegistryFriendlyByteBuf, RemoveTask> CODEC = StreamCodec.ofMember(
			(p, buf) -> p.write(buf),
			buf -> read(buf));

		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeUtf(name);
		}

		private static RemoveTask read(RegistryFriendlyByteBuf buf) {
			return new RemoveTask(buf.readUtf());
		}

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * C2S: starts the named task.
	 */
	public record RunTask(String name) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<RunTask> TYPE = mkType("menu_task_run");
		public static final StreamCodec<RegistryFriendlyByteBuf, RunTask> CODEC = StreamCodec.ofMember(
			(p, buf) -> p.write(buf),
			buf -> read(buf));

		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeUtf(name);
		}

		private static RunTask read(RegistryFriendlyByteBuf buf) {
			return new RunTask(buf.readUtf());
		}

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	// action: pause | resume | cancel.
	public record Control(String action) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Control> TYPE = mkType("menu_control");
		public static final StreamCodec<RegistryFriendlyByteBuf, Control> CODEC = StreamCodec.ofMember(
			(p, buf) -> p.write(buf),
			buf -> read(buf));

		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeUtf(action);
		}

		private static Control read(RegistryFriendlyByteBuf buf) {
			return new Control(buf.readUtf());
		}

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * C2S: adds a schedule rule. All four parts are sent as raw strings and are checked only on
	 * the server.
	 */
	public record AddRule(String time, String action, String task, String days) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<AddRule> TYPE = mkType("menu_rule_add");
		public static final StreamCodec<RegistryFriendlyByteBuf, AddRule> CODEC = StreamCodec.ofMember(
			(p, buf) -> p.write(buf),
			buf -> read(buf));

		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeUtf(time);
			buf.writeUtf(action);
			buf.writeUtf(task);
			buf.writeUtf(days);
		}

		private static AddRule read(RegistryFriendlyByteBuf buf) {
			return new AddRule(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf());
		}

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * C2S: removes a rule by the numeric id that State sends as the first pipe-separated field of
	 * each rule string.
	 */
	public record RemoveRule(int id) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<RemoveRule> TYPE = mkType("menu_rule_remove");
		public static final StreamCodec<RegistryFriendlyByteBuf, RemoveRule> CODEC = StreamCodec.ofMember(
			(p, buf) -> p.write(buf),
			buf -> read(buf));

		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeVarInt(id);
		}

		private static RemoveRule read(RegistryFriendlyByteBuf buf) {
			return new RemoveRule(buf.readVarInt());
		}

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Writes the count before the entries so the reader knows how many strings follow. An empty
	 * list writes only a single VarInt 0.
	 */
	private static void writeStrings(RegistryFriendlyByteBuf buf, List<String> values) {
		buf.writeVarInt(values.size());
		for (String value : values) {
			buf.writeUtf(value);
		}
	}

	/**
	 * Reads the count first, then exactly that many strings. For example, a count of 2 followed by
	 * "a" and "b" yields [a, b], and a count of 0 yields an empty list.
	 */
	private static List<String> readStrings(RegistryFriendlyByteBuf buf) {
		int count = buf.readVarInt();
		// The list is presized to the count taken from the buffer.
		List<String> values = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			values.add(buf.readUtf());
		}
		return values;
	}

}
