// Stand-in for the Mixin framework that Forge runs: applies the mod's mixins (see MixinApplier below) as its classes load.
package host;

/** For now the mod's classes load as they are. */
final class MixinApplier {
    private MixinApplier() {
    }

    static ClassLoader loader(ClassLoader parent) {
        return parent;
    }
}
