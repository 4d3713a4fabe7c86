// Stand-in for Forge 47's net.minecraftforge.common.capabilities.Capability (host, not served here): a named capability token.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
