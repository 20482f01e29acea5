/*
 * Checks that each key payload codec writes a value into a Netty heap buffer and reads back an
 * equal value, and that decoding consumes every byte that encoding wrote.
 */
package com.dalveto.blissgems.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** The key payload codecs, encoded into a Netty buffer and decoded back. */
class KeyConfigPayloadsTest {
    private static <T> T roundTrip(StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // A byte left unread means encode and decode disagree on the layout, so the round trip
        // fails even when the fields match.
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void menuStateRoundTripsSlotsNamesAndGem() {
        // The empty second ability and the non-ASCII third one check that zero-length strings and
        // multi-byte characters survive the codec.
        var state = roundTrip(KeyConfigPayloads.KeyMenuStateS2C.CODEC, new KeyConfigPayloads.KeyMenuStateS2C(
                new int[] {3, 2, 1, 0}, "Fireball", "", "Ember Step — ü", "Meteor", "Fire"));
        assertArrayEquals(new int[] {3, 2, 1, 0}, state.slots());
        assertEquals(java.util.List.of("Fireball", "", "Ember Step — ü", "Meteor", "Fire"),
                java.util.List.of(state.ability0(), state.ability1(), state.ability2(), state.ability3(), state.gemName()));
    }

    @Test
    void slotsAndFlagsTravelAsTheirLowUnsignedByte() {
        // Only the low byte of each value travels: -1 & 0xFF = 255, 256 & 0xFF = 0, 300 = 256 + 44
        // gives 44, and 259 = 256 + 3 gives 3.
        assertArrayEquals(new int[] {255, 0, 2, 3}, roundTrip(KeyConfigPayloads.KeyBindApplyC2S.CODEC,
                new KeyConfigPayloads.KeyBindApplyC2S(new int[] {-1, 256, 2, 3})).slots());
        assertEquals(44, roundTrip(KeyConfigPayloads.AbilityTriggerC2S.CODEC, new KeyConfigPayloads.AbilityTriggerC2S(300)).slot());
        assertEquals(3, roundTrip(KeyConfigPayloads.ClientReadyC2S.CODEC, new KeyConfigPayloads.ClientReadyC2S(259)).flags());
    }
}
