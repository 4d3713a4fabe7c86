// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (host, not served here): the camera perspective, settable by the host.
package net.minecraft.client;

public class Options {
    public CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() {
        return cameraType;
    }
}
