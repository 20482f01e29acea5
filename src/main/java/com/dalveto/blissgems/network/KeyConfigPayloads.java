package com.dalveto.blissgems.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Networking payloads for re-keying and ability triggers.
 *
 * <p>C2S: {@link KeyBindApplyC2S}, {@link AbilityTriggerC2S}, plus the keybind-menu open
 * requests ({@link KeyMenuRequestC2S} client→server, {@link OpenRequestS2C}
 * server→client), and {@link ClientReadyC2S} (client handshake). S2C:
 * {@link KeyMenuStateS2C}.
 */
public final class KeyConfigPayloads {
    private KeyConfigPayloads() {}

    /** Four slot values, one unsigned byte each. */
    static StreamCodec<ByteBuf, int[]> slotsCodec() {
        // The encoder writes every element it is given, but the decoder always reads exactly four.
        // Callers must therefore pass four-element arrays, or every field after the slots is read
        // from the wrong bytes. Each value keeps only its low 8 bits and is read back unsigned, so
        // 0 to 255 round-trip and -1 arrives as 255.
        return StreamCodec.of(
                (buf, slots) -> { for (int s : slots) buf.writeByte(s); },
                buf -> {
                    int[] slots = new int[4];
                    for (int i = 0; i < slots.length; i++) slots[i] = buf.readUnsignedByte();
                    return slots;
                });
    }

    /** C2S — ask the server for a fresh keybind-menu state. */
    public record KeyMenuRequestC2S() implements CustomPacketPayload {
        public static final Type<KeyMenuRequestC2S> TYPE =
                CustomPacketPayload.createType("blissgems/keymenu/request");
        /**
         * A unit codec writes no bytes, and decoding yields the one shared instance.
         */
        public static final StreamCodec<ByteBuf, KeyMenuRequestC2S> CODEC =
                StreamCodec.unit(new KeyMenuRequestC2S());

        @Override public Type<KeyMenuRequestC2S> type() { return TYPE; }
    }

    /** S2C — the server tells the client to open the keybind screen. */
    public record OpenRequestS2C() implements CustomPacketPayload {
        public static final Type<OpenRequestS2C> TYPE = CustomPacketPayload.createType("blissgems/keymenu/open");
        public static final StreamCodec<ByteBuf, OpenRequestS2C> CODEC = StreamCodec.unit(new OpenRequestS2C());

        @Override public Type<OpenRequestS2C> type() { return TYPE; }
    }

    /** C2S — client handshake carrying a flags byte. */
    public record ClientReadyC2S(int flags) implements CustomPacketPayload {
        public static final Type<ClientReadyC2S> TYPE = CustomPacketPayload.createType("blissgems/client/ready");
        /**
         * Flags travel as a single byte, so values above 255 lose their high bits.
         */
        public static final StreamCodec<ByteBuf, ClientReadyC2S> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeByte(p.flags),
                buf -> new ClientReadyC2S(buf.readUnsignedByte()));

        @Override public Type<ClientReadyC2S> type() { return TYPE; }
    }

    /** C2S — trigger the slot-indexed ability. */
    public record AbilityTriggerC2S(int slot) implements CustomPacketPayload {
        public static final Type<AbilityTriggerC2S> TYPE = CustomPacketPayload.createType("blissgems/ability/trigger");
        /**
         * The slot is cut to its low byte and read back unsigned, so 300 arrives as 44.
         */
        public static final StreamCodec<ByteBuf, AbilityTriggerC2S> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeByte(p.slot),
                buf -> new AbilityTriggerC2S(buf.readUnsignedByte()));

        @Override public Type<AbilityTriggerC2S> type() { return TYPE; }
    }

    /** C2S — the four slot keys the player entered to re-key. */
    public record KeyBindApplyC2S(int[] slots) implements CustomPacketPayload {
        public static final Type<KeyBindApplyC2S> TYPE = CustomPacketPayload.createType("blissgems/keybind/apply");
        public static final StreamCodec<ByteBuf, KeyBindApplyC2S> CODEC =
                StreamCodec.composite(slotsCodec(), KeyBindApplyC2S::slots, KeyBindApplyC2S::new);

        @Override public Type<KeyBindApplyC2S> type() { return TYPE; }
    }

    /**
     * S2C — the server's current slot keys, the four ability names and the gem name,
     * so the client screen can show live data.
     */
    public record KeyMenuStateS2C(int[] slots, String ability0, String ability1,
                                  String ability2, String ability3, String gemName)
            implements CustomPacketPayload {
        public static final Type<KeyMenuStateS2C> TYPE = CustomPacketPayload.createType("blissgems/keymenu/state");
        /**
         * The wire order follows the argument order here: slots, the four ability names, then the
         * gem name, each string length-prefixed. Changing the order changes the format both sides
         * must agree on.
         */
        public static final StreamCodec<ByteBuf, KeyMenuStateS2C> CODEC = StreamCodec.composite(
                slotsCodec(), KeyMenuStateS2C::slots,
                ByteBufCodecs.STRING_UTF8, KeyMenuStateS2C::ability0,
                ByteBufCodecs.STRING_UTF8, KeyMenuStateS2C::ability1,
                ByteBufCodecs.STRING_UTF8, KeyMenuStateS2C::ability2,
                ByteBufCodecs.STRING_UTF8, KeyMenuStateS2C::ability3,
                ByteBufCodecs.STRING_UTF8, KeyMenuStateS2C::gemName,
                KeyMenuStateS2C::new);

        @Override public Type<KeyMenuStateS2C> type() { return TYPE; }
    }
}
