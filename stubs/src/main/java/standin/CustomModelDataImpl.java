// Stand-in implementation of Paper's io.papermc.paper.datacomponent.item.CustomModelData (immutable) and its builder.
package standin;

import io.papermc.paper.datacomponent.item.CustomModelData;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Color;

public final class CustomModelDataImpl implements CustomModelData {
    private final List<Float> floats;
    private final List<Boolean> flags;
    private final List<String> strings;
    private final List<Color> colors;

    public CustomModelDataImpl(List<Float> floats, List<Boolean> flags, List<String> strings, List<Color> colors) {
        this.floats = List.copyOf(floats);
        this.flags = List.copyOf(flags);
        this.strings = List.copyOf(strings);
        this.colors = List.copyOf(colors);
    }

    /** The component that ItemMeta#setCustomModelData(n) stands for: floats = [n]. */
    public static CustomModelDataImpl ofInt(int value) {
        return new CustomModelDataImpl(List.of((float) value), List.of(), List.of(), List.of());
    }

    @Override
    public List<Float> floats() {
        return floats;
    }

    @Override
    public List<Boolean> flags() {
        return flags;
    }

    @Override
    public List<String> strings() {
        return strings;
    }

    @Override
    public List<Color> colors() {
        return colors;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomModelDataImpl c && c.floats.equals(floats) && c.flags.equals(flags)
                && c.strings.equals(strings) && c.colors.equals(colors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(floats, flags, strings, colors);
    }

    /**
     * Has only the single-value adders; Paper's builder also takes whole lists through addFloats,
     * addFlags, addStrings and addColors.
     */
    public static final class BuilderImpl implements CustomModelData.Builder {
        private final List<Float> floats = new ArrayList<>();
        private final List<Boolean> flags = new ArrayList<>();
        private final List<String> strings = new ArrayList<>();
        private final List<Color> colors = new ArrayList<>();

        @Override
        public BuilderImpl addFloat(float value) {
            floats.add(value);
            return this;
        }

        @Override
        public BuilderImpl addFlag(boolean value) {
            flags.add(value);
            return this;
        }

        @Override
        public BuilderImpl addString(String value) {
            strings.add(value);
            return this;
        }

        @Override
        public BuilderImpl addColor(Color value) {
            colors.add(value);
            return this;
        }

        @Override
        public CustomModelDataImpl build() {
            return new CustomModelDataImpl(floats, flags, strings, colors);
        }
    }
}
