// Stand-in for NeoForge: the shared traits of a fluid (light, density, name).
package net.neoforged.neoforge.fluids;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    @Nullable
    private String descriptionId;
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    @Override
    public String toString() {
        ResourceLocation id = NeoForgeRegistries.FLUID_TYPES.getKey(this);
        return id == null ? "unregistered fluid type" : id.toString();
    }

    /**
     * These properties can set only the light level. Density, temperature and viscosity keep their
     * defaults and the description id stays null, whereas NeoForge's builder can set all of them.
     */
    public static final class Properties {
        private String descriptionId;
        private int lightLevel;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }
    }
}
