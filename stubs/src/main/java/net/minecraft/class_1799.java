// Stand-in for Minecraft's item stack (class_1799): an item and a count, decoded from NBT by its codec.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class class_1799 {

    private static final Pattern ID = Pattern.compile("(?:([a-z0-9_.-]+):)?([a-z0-9_./-]+)");

    /** Reads "id" (required, "minecraft:" when it has no namespace) and "count" (1 when absent). */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            DataResult<T> count = ops.get(input, "count");
            return ops.get(input, "id").flatMap(ops::getStringValue).flatMap(class_1799::parseId).flatMap(id ->
                    (count.isSuccess() ? count.flatMap(ops::getNumberValue) : DataResult.<Number>success(1))
                            .flatMap(n -> DataResult.success(new class_1799(new class_1792(id), n.intValue()))));
        }
    };

    private final class_1792 item;
    private final int count;

    private class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    private static DataResult<class_2960> parseId(String id) {
        var matcher = ID.matcher(id);
        if (!matcher.matches()) return DataResult.error(() -> "Not a valid item id: " + id);
        return DataResult.success(new class_2960(matcher.group(1) == null ? "minecraft" : matcher.group(1), matcher.group(2)));
    }

    public class_1792 method_7909() { return item; }

    /** The name is the id's path in title case (minecraft:iron_sword gives "Iron Sword"), a stand-in choice. */
    public class_2561 method_7964() {
        String name = Arrays.stream(item.id().path().split("_"))
                .filter(word -> !word.isEmpty())
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
        return () -> name;
    }

    public int method_7947() { return count; }
}
