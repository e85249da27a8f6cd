// Stand-in for the Paper API (io.papermc.paper.datacomponent.item.CustomModelData).
package io.papermc.paper.datacomponent.item;

import java.util.List;
import org.bukkit.Color;

// The 1.21.4 custom_model_data component: lists of floats, flags, strings and colours.
public interface CustomModelData {
    static Builder customModelData() {
        return new standin.CustomModelDataImpl.BuilderImpl();
    }

    List<Float> floats();

    List<Boolean> flags();

    List<String> strings();

    List<Color> colors();

    interface Builder {
        Builder addFloat(float value);

        Builder addFlag(boolean value);

        Builder addString(String value);

        Builder addColor(Color value);

        CustomModelData build();
    }
}
