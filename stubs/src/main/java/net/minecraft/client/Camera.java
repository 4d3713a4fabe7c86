// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera (host, not served here): the view things are drawn from; nothing
// draws here.
package net.minecraft.client;

public class Camera {
}
