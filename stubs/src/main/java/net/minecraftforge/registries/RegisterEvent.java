// Stand-in for Forge 47's net.minecraftforge.registries.RegisterEvent (host, not served here): posted by the host on the mod bus,
// it makes every DeferredRegister create its entries and put them into their registries.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
