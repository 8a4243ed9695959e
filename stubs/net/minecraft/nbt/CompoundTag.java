// Stand-in for the game's CompoundTag, for the host stand-in in stubs/: not the game.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Named saved values; written to and read from JSON for the world's save. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return 10;
    }

    /** putString */
    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    /** putBoolean */
    public void m_128379_(String key, boolean value) {
        // Kept as a Boolean; the game stores booleans as a byte tag of 1 or 0.
        values.put(key, value);
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        values.put(key, value);
    }

    /** put */
    public void m_128365_(String key, Tag tag) {
        values.put(key, tag);
    }

    /** contains */
    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /** getString, "" when absent */
    public String m_128461_(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    /** getBoolean, false when absent */
    public boolean m_128471_(String key) {
        Object value = values.get(key);
        return value instanceof Boolean bool ? bool : value instanceof Number number && number.intValue() != 0;
    }

    /** getInt, 0 when absent */
    public int m_128451_(String key) {
        return values.get(key) instanceof Number number ? number.intValue() : 0;
    }

    /** getFloat, 0 when absent */
    public float m_128457_(String key) {
        return values.get(key) instanceof Number number ? number.floatValue() : 0F;
    }

    /** getList: the list stored there when its elements are of that type, else an empty list */
    public ListTag m_128437_(String key, int type) {
        if (values.get(key) instanceof ListTag list && list.stream().allMatch(tag -> tag.getId() == type)) {
            return list;
        }
        return new ListTag();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        values.forEach((key, value) -> {
            if (value instanceof ListTag list) {
                JsonArray array = new JsonArray();
                list.forEach(tag -> array.add(((StringTag) tag).value()));
                json.add(key, array);
            } else if (value instanceof String string) {
                json.addProperty(key, string);
            } else if (value instanceof Boolean bool) {
                json.addProperty(key, bool);
            } else {
                json.addProperty(key, (Number) value);
            }
        });
        return json;
    }

    public static CompoundTag fromJson(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (entry.getValue() instanceof JsonArray array) {
                ListTag list = new ListTag();
                array.forEach(element -> list.add(StringTag.m_129297_(element.getAsString())));
                tag.values.put(entry.getKey(), list);
            } else {
                JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                tag.values.put(entry.getKey(), value.isString() ? value.getAsString() : value.isBoolean() ? value.getAsBoolean() : value.getAsNumber());
            }
        }
        return tag;
    }

    @Override
    public String toString() {
        // Prints JSON, whereas the game's tag prints its own SNBT text form.
        return toJson().toString();
    }
}
