/*
 * Turns use-relation bitmaps into bytes and back with Kryo: a bare RoaringBitmap for the _bit
 * tables and the solidify messages, and a whole BaseDataUseRelBit (org id and bitmap) for the
 * distributed cache. Inside the Kryo stream a bitmap is written in RoaringBitmap's own portable
 * format, preceded by its length. A null value round-trips as null, and null or empty bytes read
 * back as null. Kryo instances are not thread-safe, so each thread keeps its own.
 */
package kd.bos.bd.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import kd.bos.bd.pojo.BaseDataUseRelBit;

import org.roaringbitmap.RoaringBitmap;

/**
 * 位图序列化工具
 */
public class KryoSerializerUtils {

    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.register(RoaringBitmap.class, new RoaringBitmapSerializer());
        kryo.register(BaseDataUseRelBit.class);
        return kryo;
    });

    private KryoSerializerUtils() {
    }

    public static byte[] serRoaringBitmap(RoaringBitmap bit) {
        return write(bit, RoaringBitmap.class);
    }

    public static RoaringBitmap desRoaringBitmapByteArr(byte[] bytes) {
        return read(bytes, RoaringBitmap.class);
    }

    public static byte[] cacheSerializer(BaseDataUseRelBit relBit) {
        return write(relBit, BaseDataUseRelBit.class);
    }

    public static BaseDataUseRelBit cacheDeserializer(byte[] bytes) {
        return read(bytes, BaseDataUseRelBit.class);
    }

    private static byte[] write(Object value, Class<?> type) {
        Output output = new Output(256, -1);
        KRYO.get().writeObjectOrNull(output, value, type);
        return output.toBytes();
    }

    private static <T> T read(byte[] bytes, Class<T> type) {
        if (null == bytes || bytes.length == 0) {
            return null;
        }
        return KRYO.get().readObjectOrNull(new Input(bytes), type);
    }

    private static class RoaringBitmapSerializer extends Serializer<RoaringBitmap> {

        @Override
        public void write(Kryo kryo, Output output, RoaringBitmap bit) {
            ByteBuffer buffer = ByteBuffer.allocate(bit.serializedSizeInBytes());
            bit.serialize(buffer);
            output.writeVarInt(buffer.capacity(), true);
            output.writeBytes(buffer.array());
        }

        @Override
        public RoaringBitmap read(Kryo kryo, Input input, Class<? extends RoaringBitmap> type) {
            byte[] bytes = input.readBytes(input.readVarInt(true));
            RoaringBitmap bit = new RoaringBitmap();
            try {
                bit.deserialize(ByteBuffer.wrap(bytes));
            } catch (IOException e) {
                throw new KryoException(e);
            }
            return bit;
        }
    }
}
