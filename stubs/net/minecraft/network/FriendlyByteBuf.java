// Stand-in for Minecraft's FriendlyByteBuf: game wire formats (VarInt, VarLong, UTF, BlockPos) over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;

/**
 * Wraps a netty ByteBuf and offers only these methods; Minecraft's FriendlyByteBuf itself extends
 * ByteBuf and forwards every buffer call to the wrapped one.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public String readUtf() {
        int bytes = readVarInt();
        // Each failed check in readUtf throws IllegalStateException here, where Minecraft throws
        // netty's DecoderException.
        if (bytes < 0 || bytes > MAX_STRING_LENGTH * 3) {
            throw new IllegalStateException("Encoded string length " + bytes + " out of range");
        }
        if (bytes > source.readableBytes()) {
            throw new IllegalStateException("Not enough bytes for string of length " + bytes);
        }
        String s = source.toString(source.readerIndex(), bytes, StandardCharsets.UTF_8);
        source.skipBytes(bytes);
        if (s.length() > MAX_STRING_LENGTH) {
            throw new IllegalStateException("String longer than " + MAX_STRING_LENGTH + " characters");
        }
        return s;
    }

    public FriendlyByteBuf writeUtf(String s) {
        if (s.length() > MAX_STRING_LENGTH) {
            // Minecraft throws netty's EncoderException for an over-long string; this throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public int readableBytes() {
        return source.readableBytes();
    }
}
