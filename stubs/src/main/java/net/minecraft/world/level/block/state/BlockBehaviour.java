// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour (host, not served here): only its Properties, which hold hardness and blast resistance.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class Properties {
        private float destroyTime;
        private float explosionResistance;

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** strength */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }
    }
}
